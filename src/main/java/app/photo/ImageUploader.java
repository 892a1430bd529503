/*
 * Sends an image file to a caller-given processing URL as a multipart POST whose reply bytes go to
 * the caller's listeners. The style variant adds the unique key under "keyval" plus the style id;
 * the other adds it under "unique_key" together with a fixed "truefaceflag". Both methods return
 * as soon as the request is enqueued, and AnimeSaveTask and CartoonTask pick them up from there
 * through their callbacks.
 */
package app.photo;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.km.autobackgroundremover_native.AutoBgRemoverNdkClass;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Both methods build a multipart POST with the image in the "file" part and enqueue it on a new
 * RequestQueue created for each call, which stops once its request has finished.
 */
public class ImageUploader {

    public static void postTrueFaceStyleImage(Context context,
                                           Response.ErrorListener errorListener,
                                           Response.Listener<byte[]> successListener,
                                           MultipartRequest.ProgressListener progressListener,
                                           String path,
                                           String url,
                                           final String styleId) {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        File imageFile = new File(path);
        HashMap<String, File> params = new HashMap<>();
        HashMap<String, String> stringParts = new HashMap<>();
        // An empty but non-null map makes MultipartRequest.getHeaders return it instead of
        // Volley's default headers.
        HashMap<String, String> headers = new HashMap<>();
        params.put("file", imageFile);
        stringParts.put("keyval", AutoBgRemoverNdkClass.getUniqueString());
        // The style id is passed through from the caller, such as CartoonTask's style field.
        stringParts.put("style", styleId);
        Request<byte[]> request = new MultipartRequest(url, errorListener,
                successListener, progressListener, params, stringParts, headers);
        // 30-second first timeout and one retry, which Volley gives 60 seconds by adding the
        // timeout times the 1.0 multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // Fires for success, error and cancellation, so the per-call queue never outlives its
        // request.
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(request);
    }


    public static void postTrueFaceImage(Context context,
                                                Response.ErrorListener errorListener,
                                                Response.Listener<byte[]> successListener,
                                                MultipartRequest.ProgressListener progressListener,
                                                String path,
                                                String url) {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        File imageFile = new File(path);
        HashMap<String, File> params = new HashMap<>();
        HashMap<String, String> stringParts = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        params.put("file", imageFile);
        // This variant names the key field "unique_key", not "keyval" as in
        // postTrueFaceStyleImage.
        stringParts.put("unique_key", AutoBgRemoverNdkClass.getUniqueString());
        // The flag is always the text "1".
        stringParts.put("truefaceflag", "1");
        Request<byte[]> request = new MultipartRequest(url, errorListener, successListener, progressListener, params, stringParts, headers);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(request);
    }
}
