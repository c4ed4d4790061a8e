package com.jalnevo.task;

import android.content.Context;
import android.os.AsyncTask;

import com.jalnevo.listener.GetStateListener;
import com.jalnevo.model.MediaFormat;
import com.jalnevo.model.MediaSize;
import com.jalnevo.model.MediaType;
import com.socks.library.KLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the THETA camera at the IP given to execute ("host" or "host:port"), over its Web
 * API (/osc/state, /osc/commands/execute). The result reaches the listener on the main thread:
 * <ul>
 * <li>SURPLUS_IMAGE (1): the remaining pictures as an Integer; nothing when the camera does not answer</li>
 * <li>ELECTRITY (2): "batteryState#batteryLevel", the level a fraction (e.g. "charging#0.5"), or null</li>
 * <li>GET_MEDIA_FORMAT (3): a MediaFormat, or null</li>
 * <li>SET_MEDIA_FORMAT (4): sets type and size together; Boolean.TRUE once the camera took it</li>
 * </ul>
 * thetaVersion is the camera's Web API version: "2.0" (API level 1) runs each command in a session
 * opened with camera.startSession; later versions need none. thetaHeader, when set, is a
 * "Name: value" request header sent with every request.
 */
public class GetThetaResultTask extends AsyncTask<String, Void, Object> {

    // The request types, as TakeSettingActivity names them.
    private static final int SURPLUS_IMAGE = 1;
    private static final int ELECTRITY = 2;
    private static final int GET_MEDIA_FORMAT = 3;
    private static final int SET_MEDIA_FORMAT = 4;

    private static final String API_VERSION_WITH_SESSION = "2.0";
    private static final int TIMEOUT_MS = 5000;

    private final int requestType;
    private final MediaType mediaType;
    private final MediaSize mediaSize;
    private final GetStateListener listener;
    private final String thetaVersion;
    private final String thetaHeader;
    private String baseUrl;

    public GetThetaResultTask(Context context, int requestType, MediaType mediaType, MediaSize mediaSize,
                              GetStateListener listener, String thetaVersion, String thetaHeader) {
        this.requestType = requestType;
        this.mediaType = mediaType;
        this.mediaSize = mediaSize;
        this.listener = listener;
        this.thetaVersion = thetaVersion;
        this.thetaHeader = thetaHeader;
    }

    @Override
    protected Object doInBackground(String... ips) {
        baseUrl = "http://" + ips[0];
        try {
            switch (requestType) {
                case SURPLUS_IMAGE:
                    return getOption("remainingPictures").getInt("remainingPictures");
                case ELECTRITY:
                    JSONObject state = post("/osc/state", new JSONObject()).getJSONObject("state");
                    return state.getString("_batteryState") + "#" + state.getDouble("batteryLevel");
                case GET_MEDIA_FORMAT:
                    JSONObject format = getOption("fileFormat").getJSONObject("fileFormat");
                    return new MediaFormat(MediaType.fromValue(format.getString("type")),
                            MediaSize.fromSize(format.getInt("width"), format.getInt("height")));
                case SET_MEDIA_FORMAT:
                    JSONObject fileFormat = new JSONObject()
                            .put("type", mediaType.getValue())
                            .put("width", mediaSize.getWidth())
                            .put("height", mediaSize.getHeight());
                    execute("camera.setOptions", new JSONObject()
                            .put("options", new JSONObject().put("fileFormat", fileFormat)));
                    return Boolean.TRUE;
                default:
                    return null;
            }
        } catch (Exception e) {
            KLog.e("GetThetaResultTask", "request " + requestType + " to " + baseUrl + " failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The remaining count is unboxed by the listener and a failed set changed nothing, so
        // those two types are only reported on success.
        if (result == null && (requestType == SURPLUS_IMAGE || requestType == SET_MEDIA_FORMAT)) {
            return;
        }
        if (listener != null) {
            listener.getState(result, requestType);
        }
    }

    private JSONObject getOption(String name) throws Exception {
        JSONObject parameters = new JSONObject().put("optionNames", new JSONArray().put(name));
        return execute("camera.getOptions", parameters).getJSONObject("results").getJSONObject("options");
    }

    /**
     * Runs a command and returns its answer; a command the camera refuses throws.
     */
    private JSONObject execute(String name, JSONObject parameters) throws Exception {
        if (API_VERSION_WITH_SESSION.equals(thetaVersion)) {
            JSONObject session = post("/osc/commands/execute", new JSONObject()
                    .put("name", "camera.startSession").put("parameters", new JSONObject()));
            parameters.put("sessionId", session.getJSONObject("results").getString("sessionId"));
        }
        return post("/osc/commands/execute", new JSONObject().put("name", name).put("parameters", parameters));
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            if (thetaHeader != null && thetaHeader.indexOf(':') > 0) {
                int colon = thetaHeader.indexOf(':');
                connection.setRequestProperty(thetaHeader.substring(0, colon).trim(),
                        thetaHeader.substring(colon + 1).trim());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(read(in));
            if (code >= 400 || "error".equals(answer.optString("state"))) {
                throw new IOException("camera answered " + code + ": " + answer.optJSONObject("error"));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "{}";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
