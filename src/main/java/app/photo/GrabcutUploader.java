/*
 * Posts one image file as a multipart request to a fixed endpoint, together with a unique key from
 * AutoBgRemoverNdkClass and an integer option picked by the user's saved preference. Results reach
 * the listeners passed in, and the queue made for this call stops itself once the request
 * finishes.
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

import app.imagecut.Prefs;
import app.resources.R;

public class GrabcutUploader {

    public static void postGrabcutImage(Context context,
                                        Response.ErrorListener errorListener,
                                        Response.Listener<byte[]> successListener,
                                        MultipartRequest.ProgressListener progressListener,
                                        String path) {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        File temporaryFile = new File(path);
        HashMap<String, File> fileParams = new HashMap<>();
        fileParams.put("file", temporaryFile);
        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("unique_key", AutoBgRemoverNdkClass.getUniqueString());
        try {
            // The preference is an index into background_options_values; an index out of range, or
            // any other failure here, falls back to the array's first value.
            int opt = context.getResources().getIntArray(R.array.background_options_values)[Prefs.getColorizeOption(context)];
            stringParams.put("option", opt + "");
        } catch (Exception e) {
            stringParams.put("option", context.getResources().getIntArray(R.array.background_options_values)[0] + "");
        }
        Map<String, String> headers = new HashMap<>();

        Request<byte[]> request = new MultipartRequest("https://ml.photolab.example/NewGrabcut", errorListener, successListener, progressListener, fileParams, stringParams, headers);
        // 30-second first timeout and one retry; Volley grows the timeout by itself times the 1.0
        // multiplier, so the retry waits up to 60 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // The finished listener fires for success, error and cancellation alike, so this one-off
        // queue always shuts down.
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(request);
    }
}
