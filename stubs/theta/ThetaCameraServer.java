// Stand-in for a RICOH THETA camera ("RICOH THETA V" or "RICOH THETA Z1") on the phone's Wi-Fi, a
// device that can't be had here: a small HTTP server on 127.0.0.1 answering the THETA Web API
// requests the app sends (/osc/info, /osc/state, /osc/commands/execute and /status), with the camera's
// state (battery, storage, file format, sessions, pictures taken) kept in memory; pictures are served at
// their fileUrl. One handler method per API command;
// a new command is a new case in execute() and a new method.
// Start: java theta.ThetaCameraServer PORT [MODEL] (see README.md).
package theta;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class ThetaCameraServer {

    public static final String MODEL_V = "RICOH THETA V";
    public static final String MODEL_Z1 = "RICOH THETA Z1";

    private final HttpServer server;
    private final String model;
    /** The still formats the model offers, as fileFormat objects; the first is the default. */
    private final List<JSONObject> formats = new ArrayList<>();
    private final Set<String> sessions = new HashSet<>();
    /** Pictures taken, by the path they are served at; takePicture's command ids and their file's URL. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> takenFileUrls = new HashMap<>();

    private double batteryLevel = 0.8;
    private String batteryState = "charging";
    private long freeBytes = 19L * 1000 * 1000 * 1000;
    private JSONObject fileFormat;

    /**
     * A camera of the given model on 127.0.0.1:port (0: a free port); not yet started.
     */
    public ThetaCameraServer(int port, String model) throws IOException {
        this.model = model;
        if (MODEL_V.equals(model)) {
            formats.add(format("jpeg", 5376, 2688));
        } else if (MODEL_Z1.equals(model)) {
            formats.add(format("jpeg", 6720, 3360));
            formats.add(format("raw+", 6720, 3360));
        } else {
            throw new IllegalArgumentException("unknown model " + model);
        }
        fileFormat = formats.get(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/osc/info", exchange -> answer(exchange, 200, info()));
        server.createContext("/osc/state", exchange -> answer(exchange, 200, state()));
        server.createContext("/osc/commands/execute", this::execute);
        server.createContext("/osc/commands/status", this::status);
        server.createContext("/files/", this::file);
    }

    public static void main(String[] args) throws IOException {
        ThetaCameraServer camera = new ThetaCameraServer(Integer.parseInt(args[0]),
                args.length > 1 ? args[1] : MODEL_Z1);
        camera.start();
        System.out.println(camera.model + " stand-in on 127.0.0.1:" + camera.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The file format currently set, as the camera reports it. */
    public synchronized JSONObject getFileFormat() {
        return json(() -> new JSONObject(fileFormat.toString()));
    }

    private synchronized JSONObject info() {
        return json(() -> new JSONObject()
                .put("manufacturer", "RICOH")
                .put("model", model)
                .put("serialNumber", "00000001")
                .put("apiLevel", new JSONArray().put(1).put(2))
                .put("endpoints", new JSONObject().put("httpPort", getPort())));
    }

    private synchronized JSONObject state() {
        return json(() -> new JSONObject()
                .put("fingerprint", "FIG_0001")
                .put("state", new JSONObject()
                        .put("batteryLevel", batteryLevel)
                        .put("_batteryState", batteryState)
                        .put("_apiVersion", 2)));
    }

    /**
     * POST /osc/commands/execute: {"name": command, "parameters": {...}}. A parameters.sessionId
     * must be one that camera.startSession handed out.
     */
    private void execute(HttpExchange exchange) throws IOException {
        String name = null;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            name = request.getString("name");
            JSONObject parameters = request.optJSONObject("parameters");
            if (parameters == null) {
                parameters = new JSONObject();
            }
            JSONObject results;
            synchronized (this) {
                if (parameters.has("sessionId") && !sessions.contains(parameters.getString("sessionId"))) {
                    throw new CommandError("invalidSessionId", "unknown session");
                }
                switch (name) {
                    case "camera.startSession":
                        results = startSession(parameters);
                        break;
                    case "camera.getOptions":
                        results = getOptions(parameters);
                        break;
                    case "camera.setOptions":
                        results = setOptions(parameters);
                        break;
                    case "camera.takePicture":
                        answer(exchange, 200, takePicture());
                        return;
                    default:
                        throw new CommandError("unknownCommand", name);
                }
            }
            JSONObject response = new JSONObject().put("name", name).put("state", "done");
            if (results != null) {
                response.put("results", results);
            }
            answer(exchange, 200, response);
        } catch (CommandError | JSONException e) {
            String code = e instanceof CommandError ? ((CommandError) e).code : "invalidParameterValue";
            String command = name;
            answer(exchange, 400, json(() -> new JSONObject().put("name", command).put("state", "error")
                    .put("error", new JSONObject().put("code", code).put("message", e.getMessage()))));
        }
    }

    /**
     * Takes an equirectangular picture of the current format (at an eighth of its size: sky above,
     * ground with a stripe every 30 degrees below) and answers "inProgress" with the command's id.
     */
    private JSONObject takePicture() throws JSONException, IOException {
        int width = fileFormat.getInt("width") / 8;
        int height = fileFormat.getInt("height") / 8;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                boolean stripe = x % (width / 12) < 4;
                image.setRGB(x, y, y < height / 2 ? 0x4A90E2 : stripe ? 0xFFFFFF : 0x5D8C3A);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        String id = String.valueOf(takenFileUrls.size() + 1);
        String path = String.format("/files/100RICOH/R%07d.JPG", 10000 + takenFileUrls.size() + 1);
        files.put(path, jpeg.toByteArray());
        takenFileUrls.put(id, "http://127.0.0.1:" + getPort() + path);
        freeBytes -= (long) fileFormat.getInt("width") * fileFormat.getInt("height") / 3;
        return new JSONObject().put("name", "camera.takePicture").put("state", "inProgress").put("id", id)
                .put("progress", new JSONObject().put("completion", 0.5));
    }

    /** POST /osc/commands/status {"id"}: a picture taken is done, with its fileUrl. */
    private void status(HttpExchange exchange) throws IOException {
        String fileUrl;
        try {
            String id = new JSONObject(read(exchange.getRequestBody())).getString("id");
            synchronized (this) {
                fileUrl = takenFileUrls.get(id);
            }
        } catch (JSONException e) {
            fileUrl = null;
        }
        String url = fileUrl;
        answer(exchange, url != null ? 200 : 400, json(() -> url != null
                ? new JSONObject().put("name", "camera.takePicture").put("state", "done")
                        .put("results", new JSONObject().put("fileUrl", url))
                : new JSONObject().put("state", "error").put("error", new JSONObject().put("code", "invalidParameterValue"))));
    }

    /** GET /files/...: a picture taken. */
    private void file(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = files.get(exchange.getRequestURI().getPath());
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(bytes != null ? 200 : 404, bytes != null ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) {
                out.write(bytes);
            }
        }
    }

    private JSONObject startSession(JSONObject parameters) throws JSONException {
        String sessionId = "SID_" + (sessions.size() + 1);
        sessions.add(sessionId);
        return new JSONObject().put("sessionId", sessionId).put("timeout", 180);
    }

    /** parameters.optionNames: fileFormat, remainingPictures. */
    private JSONObject getOptions(JSONObject parameters) throws JSONException, CommandError {
        JSONArray names = parameters.getJSONArray("optionNames");
        JSONObject options = new JSONObject();
        for (int i = 0; i < names.length(); i++) {
            String option = names.getString(i);
            if (option.equals("fileFormat")) {
                options.put(option, new JSONObject(fileFormat.toString()));
            } else if (option.equals("remainingPictures")) {
                options.put(option, remainingPictures());
            } else {
                throw new CommandError("invalidParameterValue", "unsupported option " + option);
            }
        }
        return new JSONObject().put("options", options);
    }

    /** parameters.options: fileFormat, one of the model's formats. */
    private JSONObject setOptions(JSONObject parameters) throws JSONException, CommandError {
        JSONObject options = parameters.getJSONObject("options");
        JSONArray names = options.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String option = names.getString(i);
            if (!option.equals("fileFormat")) {
                throw new CommandError("invalidParameterName", "unsupported option " + option);
            }
            JSONObject wanted = options.getJSONObject(option);
            JSONObject match = null;
            for (JSONObject offered : formats) {
                if (offered.getString("type").equals(wanted.optString("type"))
                        && offered.getInt("width") == wanted.optInt("width")
                        && offered.getInt("height") == wanted.optInt("height")) {
                    match = offered;
                }
            }
            if (match == null) {
                throw new CommandError("invalidParameterValue", model + " has no format " + wanted);
            }
            fileFormat = match;
        }
        return null;
    }

    /**
     * How many pictures of the current format fit in the free storage: a JPEG takes a third of a
     * byte per pixel, raw+ adds the DNG's two bytes per pixel.
     */
    private int remainingPictures() throws JSONException {
        long pixels = (long) fileFormat.getInt("width") * fileFormat.getInt("height");
        long bytes = pixels / 3 + (fileFormat.getString("type").equals("raw+") ? pixels * 2 : 0);
        return (int) (freeBytes / bytes);
    }

    private static JSONObject format(String type, int width, int height) {
        return json(() -> new JSONObject().put("type", type).put("width", width).put("height", height));
    }

    private interface JsonBuilder {
        JSONObject build() throws JSONException;
    }

    /** Builds a JSON object whose keys are all non-null, so org.json's checked exception can't occur. */
    private static JSONObject json(JsonBuilder builder) {
        try {
            return builder.build();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static class CommandError extends Exception {
        final String code;

        CommandError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
