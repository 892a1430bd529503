/*
 * Volley request that sends files and text fields as one multipart/form-data POST and delivers the
 * raw response bytes. The constructor fills a MultipartEntityBuilder from the file and string maps
 * and builds the entity once. getBody later serialises that entity through CountingOutputStream,
 * which reports upload progress to the ProgressListener as bytes are written. getBodyContentType
 * reads the same entity, so the declared boundary matches the body.
 */
package app.photo;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.CharsetUtils;

public class MultipartRequest extends Request<byte[]> {

    public final MultipartRequest.ProgressListener progressListener;
    public final Response.Listener<byte[]> successListener;
    public final Map<String, String> stringParts;
    public final HashMap<String, File> files;
    public final Map<String, String> headers;
    public HttpEntity entity;

    /**
     * Created per instance and used only while constructing; parts added after build() do not
     * reach entity.
     */
    public MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();

    public MultipartRequest(
            String url,
            Response.ErrorListener errorListener,
            Response.Listener<byte[]> successListener,
            MultipartRequest.ProgressListener progressListener,
            HashMap<String, File> files,
            Map<String, String> stringParts,
            Map<String, String> headers) {
        super(Method.POST, url, errorListener);
        this.successListener = successListener;
        this.progressListener = progressListener;
        this.files = files;
        this.stringParts = stringParts;
        this.headers = headers;
        // Browser-compatible mode writes part headers in the simpler form browsers send.
        multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            // UTF-8 is a charset every Java platform must support, so the catch does not run in
            // practice; it governs field and file names.
            multipartBuilder.setCharset(CharsetUtils.get("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // addParts must run before build(): the built entity fixes which parts exist, so later
        // edits to the maps do not change the body, though file contents are read only when
        // getBody writes.
        addParts();
        entity = multipartBuilder.build();
    }

    @Override
    public Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is passed on unchanged, whatever its content type, with the request's own
            // cache entry rather than one parsed from response headers.
            return Response.success(response.data, getCacheEntry());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Response.success(response.data, getCacheEntry());
    }

    public final void addParts() {
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                multipartBuilder.addPart(entry.getKey(),
                        new FileBody(entry.getValue(),
                                ContentType.create("image/*"), entry.getValue().getName()));
            }
        }
        if (stringParts != null) {
            for (Map.Entry<String, String> entry : stringParts.entrySet()) {
                multipartBuilder.addTextBody(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void deliverResponse(byte[] response) {
        // Volley calls this only for successful responses; errors go to the error listener handed
        // to super.
        successListener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        // Each call writes into a new buffer through a new counting stream, so a retried request
        // reports progress from zero again.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            long totalBytes = 0;
            // Only file sizes count, so boundaries and text parts push the percentage past 100: a
            // 1000-byte file in a 1200-byte body ends at 120.
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    // File.length() gives 0 for a missing file, so with no readable file
                    // totalBytes stays 0 and progress reports 100.
                    totalBytes += entry.getValue().length();
                }
            }
            entity.writeTo(new CountingOutputStream(bos, totalBytes, progressListener));
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            // A file that cannot be read fails the request instead of posting a truncated body.
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map falls back to Volley's defaults; the empty maps the uploaders pass send no
        // extra headers.
        return headers == null ? super.getHeaders() : headers;
    }

    public interface ProgressListener {
        void onProgress(long transferredBytes, int progress);
    }

    /**
     * Wraps the body buffer and counts bytes on their way through; transferred advances only while
     * a listener is set.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        public final MultipartRequest.ProgressListener listener;
        public long transferred;
        public long totalBytes;

        public CountingOutputStream(final OutputStream out, final long length, final MultipartRequest.ProgressListener listener) {
            super(out);
            totalBytes = length;
            this.listener = listener;
            transferred = 0;
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // Forwarding the whole slice at once avoids FilterOutputStream's default of writing it
            // one byte at a time through write(int).
            out.write(b, off, len);
            if (listener != null) {
                transferred += len;
                // The product is computed as a long before the cast: 512 of 2048 bytes gives 25.
                // With totalBytes 0 (no file bytes to count) it reports 100.
                listener.onProgress(transferred, totalBytes == 0 ? 100 : (int) (transferred * 100 / totalBytes));
            }
        }

        @Override
        public void write(final int b) throws IOException {
            out.write(b);
            if (listener != null) {
                transferred += 1;
                // Same formula as the slice write, applied to a single byte.
                listener.onProgress(transferred, totalBytes == 0 ? 100 : (int) (transferred * 100 / totalBytes));
            }
        }

    }
}
