/*
 * Fetches a URL on a new thread, parses the body, and hands the outcome back to the task's own
 * thread, where either errorFinish() or the subclass's doJsonComplete() runs. doStart() spawns the
 * worker and load() does the blocking HTTP read. The runnable posted back to the task's thread is
 * the only place that sets myJson.
 */
package rs.lib.n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import rs.lib.LoadError;

/**
 * Loads its URL with an HTTP GET on a worker thread and parses the reply as JSON. doJsonComplete()
 * then gets the reply (a JSONObject or JSONArray) on the task's thread and ends the task. A failed
 * connection, an HTTP error status or a reply that is not JSON ends the task with an error; the id
 * of an exception's error is its class name, for example java.net.UnknownHostException.
 */
public abstract class JsonLoadTask extends LoadTask {
    /**
     * Used for both connect and read, so a stalled request fails with an IOException after at most
     * a minute for each phase.
     */
    private static final int TIMEOUT_MS = 60000;
    private JSONObject myJson;

    public JsonLoadTask(String url) {
        super(url);
    }

    protected abstract void doJsonComplete(Object json);

    /**
     * The reply when it was a JSON object, else null.
     */
    public JSONObject getJson() {
        return myJson;
    }

    @Override
    protected void doStart() {
        // Cleared on each start, so a restarted task does not show the previous reply while it
        // loads.
        myJson = null;
        new Thread(new Runnable() {
            public void run() {
                Object json = null;
                LoadError error = null;
                try {
                    // nextValue reads only the first value, so text after it is not checked; a
                    // bare string or number gets through here and is rejected just below.
                    json = new JSONTokener(load()).nextValue();
                    if (!(json instanceof JSONObject) && !(json instanceof JSONArray)) {
                        throw new JSONException("Not a JSON object or array");
                    }
                } catch (IOException | JSONException e) {
                    error = new LoadError(e);
                } catch (LoadError e) {
                    error = e;
                }
                final Object result = json;
                final LoadError loadError = error;
                // The outcome is handed to the task's thread, so doJsonComplete() and the finish
                // signal run where the task was started.
                runOnTaskThread(new Runnable() {
                    public void run() {
                        // A task cancelled while the request was in flight drops the result here
                        // instead of calling doJsonComplete().
                        if (!isRunning()) return;
                        if (loadError != null) {
                            errorFinish(loadError);
                            return;
                        }
                        // Only objects are kept: an array reply leaves getJson() null but is still
                        // passed to doJsonComplete().
                        if (result instanceof JSONObject) myJson = (JSONObject) result;
                        // Nothing here calls done(), so the subclass must end the task itself with
                        // done() or errorFinish().
                        doJsonComplete(result);
                    }
                });
            }
        }, "JsonLoadTask " + getUin()).start();
    }

    private String load() throws IOException, LoadError {
        HttpURLConnection connection = (HttpURLConnection) new URL(myUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // For example, a 404 reply ends the task with id httpStatus and the message "HTTP
                // 404, url=" followed by the URL.
                throw new LoadError("httpStatus", "HTTP " + status + ", url=" + myUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Disconnect runs on both success and failure.
            connection.disconnect();
        }
    }
}
