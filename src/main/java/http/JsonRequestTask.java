/*
 * Posts one JSON object over HTTP from an AsyncTask. init must run before execute to set the
 * activity, listener, URL, body and verbose flag. doInBackground then writes the body, reads the
 * whole reply as UTF-8 text and passes it to deliver. Any exception during the exchange, including
 * the one getInputStream throws for an error status, leaves the reply null, and deliver turns that
 * into onIdle instead of onResponse.
 */
package http;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts a JSON object to a URL and hands the reply to the listener. With an activity, the
 * listener hears it on that activity's UI thread; without one, on the task's own thread, before
 * the tasks queued after it start.
 */
public final class JsonRequestTask extends AsyncTask<Void, Void, Void> {
    public Activity activity;
    public ResponseListener listener;
    public String url;
    public JSONObject data;
    public Boolean verbose;
    /**
     * Used only to tag log lines; empty unless the caller sets it.
     */
    public String task_id = "";

    public final void init(Activity activity, ResponseListener listener, String url, JSONObject data, Boolean verbose) {
        this.activity = activity;
        this.listener = listener;
        this.url = url;
        this.data = data;
        this.verbose = verbose;
    }

    @Override
    public final Void doInBackground(Void... params) {
        String reply = null;
        // verbose is a Boolean that is unboxed here, so init must have set it.
        if (verbose) {
            Log.i("JsonRequestTask", task_id + " posts " + data + " to " + url);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 10 seconds, which ends in the catch and so
            // in onIdle.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies in 4 KB chunks until end of stream, so a reply of any length is read
                // whole.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            reply = body.toString("UTF-8");
        } catch (Exception e) {
            Log.i("JsonRequestTask", task_id + " request to " + url + " failed: " + e);
        }
        // Copied to a final local so the lambda can capture it.
        final String response = reply;
        if (activity == null) {
            deliver(response);
        } else {
            activity.runOnUiThread(() -> deliver(response));
        }
        return null;
    }

    private void deliver(String response) {
        // Null means the request failed; an empty body still counts as a response.
        if (response == null) {
            listener.onIdle();
        } else {
            listener.onResponse(response);
        }
    }
}
