/*
 * Checks whether the installed app version is still supported by fetching a small JSON document
 * and comparing its "androidVersion" field with BuildConfig.VERSION_NAME. The background step is
 * empty, so the work starts in onPostExecute, where a Volley request is queued. Volley delivers
 * the response to listeners that parse it, store a "versionSupported" flag in the "User"
 * preferences and notify the MyEventListener. Each response or error produces one callback on that
 * listener, either onEventCompleted or onEventFailed.
 */
package com.cyrotix.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyrotix.BuildConfig;
import com.cyrotix.activity.AbstractMainActivity;

import org.json.JSONObject;

public class VerifyVersionAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Notified once per request: onEventCompleted only when the version check passes,
     * onEventFailed for an unsupported version, a parse error or a network error.
     */
    private final MyEventListener callback;
    private final Context context;
    private String TAG = "SupportVersionHelper";
    private boolean versionSupported = false;

    public VerifyVersionAsyncTask(MyEventListener callback, Context context) {
        super();
        Log.i(TAG, "MyAsyncTask is created");

        this.callback = callback;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }


    /**
     * The "-mivo" flavor suffix is split off first, so "1.3.0-mivo" becomes "1.3.0". Both strings
     * are then wrapped in CompareVersionHelper, and a compareTo result of zero or more counts as
     * supported, so an installed version equal to the minimum passes.
     */
    private boolean isCurrentVersionSupported(String minimumRequiredVersions, String versionName) {
        Log.i(TAG, "isCurrentVersionSupported is called with:");
        Log.i(TAG, "minimumRequiredVersions = " + minimumRequiredVersions);
        Log.i(TAG, "versionName = " + versionName);

        //If BuildFlavor exists, split it away
        versionName = (versionName.split("-mivo")[0] != null)
                ? versionName.split("-mivo")[0]
                : versionName;

        CompareVersionHelper versionInstalled = new CompareVersionHelper(versionName);
        CompareVersionHelper minimumVersionNeeded = new CompareVersionHelper(minimumRequiredVersions);

        Log.i(TAG, "versionInstalled = " + versionInstalled.get());
        Log.i(TAG, "minimumVersionNeeded = " + minimumVersionNeeded.get());

        if (versionInstalled.compareTo(minimumVersionNeeded) >= 0) {
            Log.i(TAG, versionName + " is supported");
            return true;
        }
        else {
            Log.i(TAG, versionName + " is not anymore supported");
            return false;
        }
    }


    @Override
    protected void onPostExecute(Void result) {
        //Do some Network Request
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://www.portal.example/.well-known/latest-supported-version.json";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The queue was created for this single request, so it is stopped as soon
                        // as a response arrives.
                        queue.stop();
                        try {
                            JSONObject obj = new JSONObject(response);
                            // A missing key or a non-string value throws here, and the catch below
                            // reports it as a failure.
                            String minimumRequiredVersion = (String)obj.get("androidVersion");
                            String extraInfo = (String) obj.get("androidExtraInfo");

                            Log.i(TAG, "minimumRequiredVersion = " + minimumRequiredVersion);
                            Log.i(TAG, "extraInfo = " + extraInfo);

                            Log.d("My App", obj.toString());
                            Log.i(TAG, "versionCode = " + BuildConfig.VERSION_CODE);
                            Log.i(TAG, "versionName = " + BuildConfig.VERSION_NAME);
                            versionSupported = isCurrentVersionSupported(minimumRequiredVersion, BuildConfig.VERSION_NAME);

                            // The flag is written on every parsed response, but apply() runs only
                            // after the callback has already been invoked.
                            SharedPreferences.Editor prefs = context.getSharedPreferences("User", Context.MODE_PRIVATE).edit();

                            if(versionSupported) {
                                Log.i(TAG, "version is supported");
                                prefs.putBoolean("versionSupported", true);
                                callback.onEventCompleted();
                            }
                            else {
                                Log.i(TAG, "version is not supported");
                                    prefs.putBoolean("versionSupported", false);
                                    callback.onEventFailed();
                            }
                            prefs.apply();

                        } catch (Throwable t) {
                            Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                            callback.onEventFailed();
                        }

                        Log.i(TAG, "Response is: "+ response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "That didn't work!");
                queue.stop();
                // A network error also leaves the stored "versionSupported" value unchanged.
                callback.onEventFailed();
            }
        });

        // The shared progress bar is hidden when the request is queued, before any response has
        // arrived.
        AbstractMainActivity.progressbar.setVisibility(View.GONE);
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


}
