/*
 * Fetches a JSON config over HTTPS on a background thread, maps its fields into a RemoteConfig,
 * and on the main thread copies that config into AppPrefs before handing it to the listener.
 * doInBackground builds the request address, skips the request when NetworkChecker reports no
 * connection, and gets the body through fetchUrl, which reads it with readStream. Every failure
 * along the way ends as a null config, which the listener still receives: no network, a non-200
 * reply, an exception or bad JSON.
 */
package app.image;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.RemoteConfig;
import app.imagecut.NetworkChecker;
import app.network.AppHostnameVerifier;

/**
 * Загрузка конфига с сервера и сохранение его значений в настройках.
 *
 * <p>Ответ парсится {@code JSONObject}'ом поле-за-полем — наличие каждого
 * поля проверяется через {@code json.has(...)}, то есть сервер может
 * присылать не все поля.
 */
public class ConfigFetchTask extends AsyncTask<String, Void, RemoteConfig> {

    /**
     * Used on both threads: for the package name and network check in the background, and for the
     * AppPrefs writes afterwards.
     */
    public Context context;
    /**
     * Called once per run from onPostExecute, whether or not a config was built, so it must be
     * non-null.
     */
    public ConfigCallback listener;

    public interface ConfigCallback {
        void onResult(RemoteConfig config);
    }

    public ConfigFetchTask(Context context, ConfigCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RemoteConfig doInBackground(String... params) {

        Log.e("KM","doInBackground");

        // Example: a base address B yields B?appid=<package name>&osversion=<SDK
        // level>&appversion=26, with the app version fixed in the string. params must hold at
        // least one element.
        String url = params[0]
                + "?appid=" + context.getPackageName()
                + "&osversion=" + Build.VERSION.SDK_INT
                + "&appversion=26";

        String data = null;

        // Without a connection no request is made, data stays null and the result is a null
        // config.
        if (NetworkChecker.isNetworkAvailable(context)) {
            data = fetchUrl(url);
        }

        RemoteConfig config = null;

        if (data != null) {
            try {
                // A JSON error, such as a reply that is not JSON, gives a null config, so nothing
                // is stored.
                config = new RemoteConfig();
                JSONObject json = new JSONObject(data);
                if (json.has("animetotal")) {
                    config.setAnimeTotal(json.getInt("animetotal"));
                }
                if (json.has("cartoonstotal")) {
                    config.setCartoonsTotal(json.getInt("cartoonstotal"));
                }
                if (json.has("rating")) {
                    config.setRating(json.getBoolean("rating"));
                }
                if (json.has("watermark")) {
                    config.setWatermark(json.getBoolean("watermark"));
                }
                if (json.has("productId")) {
                    config.setProductId(json.getString("productId"));
                }
                if (json.has("popupask")) {
                    config.setPopupAsk(json.getBoolean("popupask"));
                }
                if (json.has("tier")) {
                    config.setTier(json.getString("tier"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                config = null;
            }
        }
        return config;
    }

    @Override
    public void onPostExecute(RemoteConfig config) {
        // All seven setters run once a config exists, so a field absent from the reply is still
        // written, with whatever a fresh RemoteConfig returns for it.
        if (context != null && config != null) {
            AppPrefs.setAnimeTotal(context, config.getAnimeTotal());
            AppPrefs.setCartoonsTotal(context, config.getCartoonsTotal());
            AppPrefs.setRated(context, config.isRating());
            AppPrefs.setWatermark(context, config.isWatermark());
            AppPrefs.setProductId(context, config.getProductId());
            AppPrefs.setPopupAsked(context, config.isPopupAsk());
            AppPrefs.setTier(context, config.getTier());
        }
        listener.onResult(config);
    }
    /**
     * Returns the response body, or null on a non-200 status or any exception.
     */
    public final String fetchUrl(String address) {
        URL url;
        BufferedInputStream bis = null;
        HttpsURLConnection connection = null;
        try {
            url = new URL(address);
            // The cast needs an https address; an http URL throws ClassCastException, and null is
            // returned.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // 95000 ms, so connecting and reading may each take up to 95 seconds.
            connection.setReadTimeout(95000);
            connection.setConnectTimeout(95000);
            connection.setDoInput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Environment", "android");
            connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            // Host names are checked by AppHostnameVerifier instead of the connection's default
            // verifier.
            connection.setHostnameVerifier(new AppHostnameVerifier());
            connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            connection.connect();
            // Only status 200 yields a body; any other code returns null before the stream is
            // opened, and the finally block still disconnects.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return null;
            }
            bis = new BufferedInputStream(connection.getInputStream());
            return readStream(bis);
        } catch (Exception e) {
            return null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to the end with the default charset and appends '\n' after every line, so a non-empty
     * body ends with a newline. An IOException mid-read returns the text gathered so far, and the
     * stream passed in is closed in every case.
     */
    public final String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
