/*
 * Loads weather JSON for a WeatherRequest from a URL made out of the request, the server's shared
 * parameters and its version. After the load, the response is checked: a null response or an
 * "error" object in it finishes the task with a LoadError. The request is kept so that task
 * lookups can match on it.
 */
package yo.lib.model.weather;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log;
import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.RequestParams;
import rs.lib.n.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

import yo.lib.model.server.YoServer;

public class WeatherLoadTask extends JsonLoadTask {
	private final WeatherRequest myRequest;
	
	public WeatherLoadTask(WeatherRequest request) {
		super(createUrl(request));
		myRequest = request;
	}
	
	/**
	 * The URL parts are added in this order: request and location ids, optional provider and
	 * station, the request's own parameters, cache flags, server parameters, version, background
	 * flag. Example: "<script>?request=R&location=L&provider=P".
	 */
	private static String createUrl(WeatherRequest request) {
		YoServer server = YoServer.geti();
		String url = server.getServerScriptUrl() + "?";
		url += "request=" + request.requestId;
		url += "&location=" + request.locationId;
		
		if (request.providerId != null) {
			url += "&provider=" + request.providerId;
		}
        if (request.stationId != null) {
            url += "&station=" + request.stationId;
        }

		// The request's parameters are copied, so adding the cache flags leaves the caller's map
		// unchanged.
		Map<String, String> params = new HashMap<String, String>();
		params.putAll(request.params);
		
		if (request.ignoreServerCache) {
			params.put("force_update", "true");
		}
		
		if (request.ignoreHttpCache) {
			// A random token makes every URL different, so an HTTP cache cannot return an earlier
			// response.
			params.put("no_cache", ObjectUtils.randomToken());
		}

		for (Map.Entry<String, String> e : params.entrySet()) {
			url += "&" + e.getKey() + "=" + e.getValue();
		}

		RequestParams serverParams = server.getParams();
		for (Object key: serverParams.keys()) {
			url += "&" + key + "=" + serverParams.get(key);
		}
		
		int version = YoServer.geti().version;
		// A version of zero is left out of the URL.
		if (version != 0) {
			url += "&version=" + version;
		}
		
		if (request.background) {
			// "background" is added as a bare flag with no value.
			url += "&background";
		}

		if (Log.DEBUG) Log.info("Download weather, url=" + url);
		return url;
	}

	@Override
	protected void doJsonComplete(Object json) {
        if (json instanceof JSONArray) {
            throw new RuntimeException("JSONArray, myUrl=" + myUrl);
        }

		JSONObject j = (JSONObject) json;
		// A null response is reported to the analytics tracker with the URL, and the task then
		// fails with the generic "Update error".
		if (json == null) {
			String message = "json is null, loadTask=" + this;
			message += ", url=" + myUrl;
			Platform.get().tracker.send(new HitBuilders.EventBuilder()
      	  	.setCategory("debug")
  	  		.setAction("WeatherTask.onWeatherTaskFinish(), json is null")
  	  		.setLabel(message)
  	  		.build());
			errorFinish(new LoadError("loadError", "Update error"));
			return;
		}
		
		try {
			LoadError e = findServerSideError(j);
			if (e != null) errorFinish(e);
		} catch (JSONException e) {
			Log.error(e);
		}
		done();
	}

	
	/**
	 * Returns null when there is no "error" key. Error text longer than 2000 characters is cut and
	 * written back under "text". The message has the form "id=<id>, <text>".
	 */
	private LoadError findServerSideError(JSONObject json) throws JSONException {
		if (json == null) throw new RuntimeException("json is null");
		if (!json.has("error")) return null;
		JSONObject error = json.getJSONObject("error");
		String errorText = JsonUtil.getAttribute(error, "$t");
		if (errorText != null && errorText.length() > 2000) {
			Log.warning("Too many characters in the error text");
			errorText = errorText.substring(0, 2000);
			JsonUtil.putString(error, "text", errorText);
		}
		String id = JsonUtil.getAttribute(error, "id");
		String message = "id=" + id + ", " + errorText;
		return new LoadError("error", message);
	}
	
	public WeatherRequest getRequest() {
		return myRequest;
	}

}
