/*
 * Stand-in for the app's own back-end server (the one AlpcerApi talks to), which can't be had here: a
 * small HTTP server on 127.0.0.1 built on the JDK's com.sun.net.httpserver, keeping its state in memory.
 * Every path answers with the JSON of BaseAlpcerResponse, {"code", "msg", "data"}, computed from the
 * request and what earlier requests left: code 0 is success, a refused request gets a non-zero code and
 * a msg. Paths that need a signed-in user refuse a request without the token header (code 401).
 * Uploaded files are kept and served back by GET at the URL the upload returns. It also keeps projects
 * (their attributes, background music, online state and tags) and a background-music library (tracks with
 * name, tags and play count) whose audio is served like uploaded files; tests fill these with addProject,
 * addTrack and addTag. The map's data starts with a few places in Beijing (and one distribution point in
 * Tokyo, outside China); tests may change it. It keeps the meta scenes committed to it.
 *
 * Each path is one Handler: a later path is added with one route(...) line in the constructor and one
 * method. Start: main(port), or start(port) in tests (0 picks a free port; the port is returned), stop().
 */
package com.lorrabex.scan.stub;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlpcerServer {

    public static final int CODE_OK = 0;
    public static final int CODE_REFUSED = 1;
    public static final int CODE_NOT_SIGNED_IN = 401;
    public static final int CODE_NO_SUCH_PATH = 404;

    /** The header that carries the signed-in user's token (AlpcerLoginManager.ALPCER_TOKEN_HEADER). */
    public static final String TOKEN_HEADER = "token";

    /** Where uploaded files are served from. */
    private static final String FILES = "/files/";

    private static final Gson GSON = new Gson();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    /** The certification types an identity application can be made for. */
    private static final Map<Integer, String> CERTIFICATIONS = new HashMap<>();

    static {
        CERTIFICATIONS.put(47, "装修商家入驻");
        CERTIFICATIONS.put(48, "设计师入驻");
        CERTIFICATIONS.put(50, "快装联盟入驻");
    }

    /** One path's work: reads the request and the state, returns the reply's data or throws a Refusal. */
    public interface Handler {
        Object handle(Request request) throws Refusal;
    }

    /** A request the server turns down: its code (non-zero) and msg go into the reply. */
    public static class Refusal extends Exception {
        final int code;

        public Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A file sent in a multipart request. */
    public static class Part {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Part(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** What a handler reads: the token, the fields (query, form or multipart text) and the files. */
    public static class Request {
        public final String method;
        public final String path;
        /** The token header, or null when it is missing or empty. */
        public final String token;
        /** http://host:port/ as the client reached this server. */
        public final String baseUrl;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, Part> files = new LinkedHashMap<>();
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String t = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
            token = t == null || t.isEmpty() ? null : t;
            String host = exchange.getRequestHeaders().getFirst("Host");
            baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/";
            parseForm(exchange.getRequestURI().getRawQuery(), fields);
            body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (m.find()) {
                    parseMultipart(body, m.group(1), fields, files);
                }
            }
        }

        /** The field's value, or null. */
        public String field(String name) {
            return fields.get(name);
        }

        /** The field's value; a missing or blank field refuses the request. */
        public String required(String name) throws Refusal {
            String value = fields.get(name);
            if (value == null || value.trim().isEmpty()) {
                throw new Refusal(CODE_REFUSED, "缺少参数 " + name);
            }
            return value;
        }

        public int requiredInt(String name) throws Refusal {
            String value = required(name);
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new Refusal(CODE_REFUSED, "参数 " + name + " 不是整数: " + value);
            }
        }

        public Part file(String name) throws Refusal {
            Part part = files.get(name);
            if (part == null) {
                throw new Refusal(CODE_REFUSED, "缺少文件 " + name);
            }
            return part;
        }
    }

    private static class Route {
        final boolean needsToken;
        final Handler handler;

        Route(boolean needsToken, Handler handler) {
            this.needsToken = needsToken;
            this.handler = handler;
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer httpServer;

    // State, guarded by this
    /** Uploaded files by the path they are served at. */
    private final Map<String, Part> storedFiles = new LinkedHashMap<>();
    /** Identity applications in the order they came. */
    private final List<Map<String, Object>> applications = new ArrayList<>();
    /** Projects by uid: their attributes by name. */
    private final Map<Long, Map<String, Object>> projects = new LinkedHashMap<>();
    /** The background-music library in the order tracks were added. */
    private final List<Map<String, Object>> tracks = new ArrayList<>();
    /** Every project tag (in order), with the uids of the projects that have it. */
    private final Map<String, Set<Long>> tags = new LinkedHashMap<>();
    /** Committed meta scenes in the order they came. */
    private final List<Map<String, Object>> metaScenes = new ArrayList<>();
    /** Where panoramas were taken and the heat map's points: latitude, longitude in GPS (WGS-84) coordinates. */
    public final List<Map<String, Object>> distributePoints = new ArrayList<>();
    public final List<Map<String, Object>> heatmapPoints = new ArrayList<>();
    /** Areas over the map: swLatitude, swLongitude, neLatitude, neLongitude in map (GCJ-02) coordinates. */
    public final List<Map<String, Object>> mapOverlays = new ArrayList<>();
    /** Searchable places: name, category, province, city, district, latitude, longitude (map coordinates). */
    public final List<Map<String, Object>> places = new ArrayList<>();
    /** The background-music catalogue in the order it was added. */
    private final List<Bgm> bgms = new ArrayList<>();

    /** How many of a tag's most played tracks the library's top rows show. */
    private static final int TOP_BGMS = 3;

    /** A track of the background-music catalogue; its audio is served at FILES + "bgm/" + uid + ".wav". */
    private static class Bgm {
        final long uid;
        final String name;
        final int plays;
        final List<String> tags;

        Bgm(long uid, String name, int plays, String... tags) {
            this.uid = uid;
            this.name = name;
            this.plays = plays;
            this.tags = Arrays.asList(tags);
        }
    }

    public AlpcerServer() {
        route("POST", "/app/file/upload", true, this::uploadFile);
        route("POST", "/app/identity/apply", true, this::applyIdentity);
        route("POST", "/app/project/modifyOssAttr", true, this::modifyProjectOssAttr);
        route("POST", "/app/project/modifyAttr", true, this::modifyProjectAttr);
        route("GET", "/app/bgm/list", true, this::getBgms);
        route("POST", "/app/project/correlateBgm", true, this::correlateModelBgm);
        route("GET", "/app/project/tags", true, this::getAllProjectTags);
        route("POST", "/app/project/online", true, this::setProjectOnlineStatus);
        route("POST", "/app/metaScene/commit", true, this::commitMetaScenes);
        route("GET", "/app/map/distribute", true, request -> new ArrayList<>(distributePoints));
        route("GET", "/app/map/heatmap", true, request -> new ArrayList<>(heatmapPoints));
        route("GET", "/app/map/overlays", true, request -> new ArrayList<>(mapOverlays));
        route("GET", "/app/map/search", true, this::mapSearch);
        for (double[] p : new double[][]{{39.911954, 116.377817}, {39.9087, 116.3975}, {39.9900, 116.2755}, {35.68, 139.69}}) {
            distributePoints.add(entry("latitude", p[0], "longitude", p[1]));
        }
        for (double[] p : new double[][]{{39.915, 116.397}, {39.918, 116.401}, {39.921, 116.395}, {39.905, 116.391}, {39.933, 116.45}}) {
            heatmapPoints.add(entry("latitude", p[0], "longitude", p[1]));
        }
        mapOverlays.add(entry("swLatitude", 39.9087, "swLongitude", 116.3905, "neLatitude", 39.9240, "neLongitude", 116.4040));
        mapOverlays.add(entry("swLatitude", 39.8760, "swLongitude", 116.3990, "neLatitude", 39.8880, "neLongitude", 116.4160));
        places.add(place("故宫全景", "推荐", "东城区", 39.9163, 116.3972));
        places.add(place("天坛全景", "推荐", "东城区", 39.8822, 116.4066));
        places.add(place("三里屯样板间", "推荐", "朝阳区", 39.9334, 116.4551));
        places.add(place("798艺术区", "最新", "朝阳区", 39.9841, 116.4950));
        places.add(entry("name", "外滩全景", "category", "推荐", "province", "上海市", "city", "上海市",
                "district", "黄浦区", "latitude", 31.2400, "longitude", 121.4900));
        route("GET", "/app/bgm/tags", true, this::bgmTags);
        route("GET", "/app/bgm/top", true, this::topBgms);
        route("GET", "/app/bgm/tag", true, this::tagBgms);
        addBgm(new Bgm(1, "晨光", 120, "轻快"));
        addBgm(new Bgm(2, "街角咖啡", 95, "轻快", "舒缓"));
        addBgm(new Bgm(3, "夏日微风", 80, "轻快"));
        addBgm(new Bgm(4, "周末出发", 60, "轻快"));
        addBgm(new Bgm(5, "静夜", 150, "舒缓"));
        addBgm(new Bgm(6, "湖畔", 70, "舒缓"));
        addBgm(new Bgm(7, "远山", 40, "舒缓", "大气"));
        addBgm(new Bgm(8, "启航", 200, "大气"));
        addBgm(new Bgm(9, "辉煌时刻", 110, "大气"));
    }

    /** Adds a track to the catalogue with its audio: one second of a tone of its own pitch. */
    private void addBgm(Bgm bgm) {
        bgms.add(bgm);
        storedFiles.put(FILES + "bgm/" + bgm.uid + ".wav", new Part(bgm.uid + ".wav", "audio/wav", wav(220 + 55 * bgm.uid)));
    }

    /** Adds a path: method and path as the client sends them, and whether a signed-in user is needed. */
    public void route(String method, String path, boolean needsToken, Handler handler) {
        routes.put(method + " " + path, new Route(needsToken, handler));
    }

    /** Starts on 127.0.0.1:port (0: a free port) and returns the port. */
    public int start(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::dispatch);
        httpServer.start();
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** The identity applications received so far, each as stored. */
    public synchronized List<Map<String, Object>> applications() {
        return new ArrayList<>(applications);
    }

    /** Adds a project (not opened, offline, no phone, description or music). */
    public synchronized void addProject(long uid) {
        Map<String, Object> project = new LinkedHashMap<>();
        project.put("uid", uid);
        project.put("isOpened", false);
        project.put("isOnline", false);
        projects.put(uid, project);
    }

    /** Project uid's attributes as they are now (a copy), or null. */
    public synchronized Map<String, Object> project(long uid) {
        Map<String, Object> project = projects.get(uid);
        return project == null ? null : new LinkedHashMap<>(project);
    }

    /** Adds a track to the library, its audio served like an uploaded file; returns its uid. */
    public synchronized long addTrack(String songName, String fileName, byte[] audio) {
        long uid = tracks.size() + 1;
        String path = FILES + "bgm/" + uid + "/" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        storedFiles.put(path, new Part(fileName, null, audio));
        Map<String, Object> track = new LinkedHashMap<>();
        track.put("uid", uid);
        track.put("bgmSongName", songName);
        track.put("bgmFileName", fileName);
        track.put("path", path);
        track.put("bgmMd5", md5(audio));
        tracks.add(track);
        return uid;
    }

    /** Adds a tag; the projects named have it. */
    public synchronized void addTag(String tagName, long... projectUids) {
        Set<Long> owners = tags.computeIfAbsent(tagName, name -> new HashSet<>());
        for (long uid : projectUids) {
            owners.add(uid);
        }
    }

    /** The meta scenes committed so far, each as received plus its id and committer's token. */
    public synchronized List<Map<String, Object>> metaScenes() {
        return new ArrayList<>(metaScenes);
    }

    // ---- paths

    /** Multipart part "file": stores the bytes; data.url is where GET serves them back. */
    private Object uploadFile(Request request) throws Refusal {
        Part file = request.file("file");
        if (file.bytes.length == 0) {
            throw new Refusal(CODE_REFUSED, "文件为空");
        }
        String name = file.fileName == null || file.fileName.isEmpty() ? "file" : file.fileName;
        String path = FILES + (storedFiles.size() + 1) + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        storedFiles.put(path, file);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("url", request.baseUrl + path.substring(1));
        return data;
    }

    /**
     * Fields certificationId (47, 48 or 50) and content, the form as a JSON object whose 姓名 and 手机号
     * must be filled; its 证件, when present, must be the URL of an uploaded file. The application is kept
     * with the applicant's token; data is its id and status.
     */
    private Object applyIdentity(Request request) throws Refusal {
        int certificationId = request.requiredInt("certificationId");
        String certification = CERTIFICATIONS.get(certificationId);
        if (certification == null) {
            throw new Refusal(CODE_REFUSED, "未知的认证类型: " + certificationId);
        }
        Map<String, Object> content;
        try {
            content = GSON.fromJson(request.required("content"), MAP_TYPE);
        } catch (JsonSyntaxException e) {
            content = null;
        }
        if (content == null) {
            throw new Refusal(CODE_REFUSED, "申请内容不是JSON对象");
        }
        for (String key : new String[]{"姓名", "手机号"}) {
            Object value = content.get(key);
            if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
                throw new Refusal(CODE_REFUSED, "请填写" + key);
            }
        }
        Object licence = content.get("证件");
        if (licence != null && !storedFiles.containsKey(pathOf(String.valueOf(licence)))) {
            throw new Refusal(CODE_REFUSED, "证件文件不存在: " + licence);
        }
        Map<String, Object> application = new LinkedHashMap<>();
        application.put("id", applications.size() + 1);
        application.put("certificationId", certificationId);
        application.put("certificationName", certification);
        application.put("applicant", request.token);
        application.put("content", content);
        application.put("status", "审核中");
        applications.add(application);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", application.get("id"));
        data.put("status", application.get("status"));
        return data;
    }

    /** Fields uid and phoneNum (missing: clears it); a number has 3 to 20 digits or dashes. */
    private Object modifyProjectOssAttr(Request request) throws Refusal {
        Map<String, Object> project = projectOf(request);
        String phoneNum = request.field("phoneNum");
        if (phoneNum != null && !phoneNum.matches("[0-9-]{3,20}")) {
            throw new Refusal(CODE_REFUSED, "联系电话格式不正确");
        }
        project.put("phoneNum", phoneNum);
        return null;
    }

    /** Field uid; each of projectName, projectDescription, isOpened and headImgName that is sent is set. */
    private Object modifyProjectAttr(Request request) throws Refusal {
        Map<String, Object> project = projectOf(request);
        String name = request.field("projectName");
        if (name != null && name.trim().isEmpty()) {
            throw new Refusal(CODE_REFUSED, "项目名称不能为空");
        }
        String description = request.field("projectDescription");
        if (description != null && description.length() > 200) {
            throw new Refusal(CODE_REFUSED, "项目描述不能超过200字");
        }
        String isOpened = request.field("isOpened");
        if (isOpened != null && !isOpened.matches("true|false")) {
            throw new Refusal(CODE_REFUSED, "参数 isOpened 不是布尔值: " + isOpened);
        }
        for (String key : new String[]{"projectName", "projectDescription", "headImgName"}) {
            if (request.field(key) != null) {
                project.put(key, request.field(key));
            }
        }
        if (isOpened != null) {
            project.put("isOpened", Boolean.parseBoolean(isOpened));
        }
        return null;
    }

    /**
     * Fields songName (optional: songs whose name holds it), pageNum (from 1) and pageSize; data is the
     * page: list, pageNum and pages (at least 1).
     */
    private Object getBgms(Request request) throws Refusal {
        int pageNum = request.requiredInt("pageNum");
        int pageSize = request.requiredInt("pageSize");
        if (pageNum < 1 || pageSize < 1) {
            throw new Refusal(CODE_REFUSED, "分页参数不正确");
        }
        String songName = request.field("songName");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> track : tracks) {
            if (songName == null || ((String) track.get("bgmSongName")).contains(songName)) {
                found.add(track);
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(found.size(), pageNum * pageSize); i++) {
            Map<String, Object> track = new LinkedHashMap<>(found.get(i));
            track.put("bgmResourceUrl", request.baseUrl + ((String) track.remove("path")).substring(1));
            list.add(track);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", list);
        data.put("pageNum", pageNum);
        data.put("pages", Math.max(1, (found.size() + pageSize - 1) / pageSize));
        return data;
    }

    /** Fields uid and bgmUid: the track becomes the project's background music. */
    private Object correlateModelBgm(Request request) throws Refusal {
        Map<String, Object> project = projectOf(request);
        String bgmUid = request.required("bgmUid");
        for (Map<String, Object> track : tracks) {
            if (String.valueOf(track.get("uid")).equals(bgmUid)) {
                project.put("bgmUid", track.get("uid"));
                return null;
            }
        }
        throw new Refusal(CODE_REFUSED, "背景音乐不存在: " + bgmUid);
    }

    /** Field uid; data is every tag (tagName, selected when the project has it). */
    private Object getAllProjectTags(Request request) throws Refusal {
        long uid = (Long) projectOf(request).get("uid");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map.Entry<String, Set<Long>> tag : tags.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("tagName", tag.getKey());
            item.put("selected", tag.getValue().contains(uid));
            data.add(item);
        }
        return data;
    }

    /** Fields uid and online (true or false). */
    private Object setProjectOnlineStatus(Request request) throws Refusal {
        Map<String, Object> project = projectOf(request);
        String online = request.required("online");
        if (!online.matches("true|false")) {
            throw new Refusal(CODE_REFUSED, "参数 online 不是布尔值: " + online);
        }
        project.put("isOnline", Boolean.parseBoolean(online));
        return null;
    }

    /** The project named by the field uid; an unknown one refuses the request. */
    private Map<String, Object> projectOf(Request request) throws Refusal {
        String uid = request.required("uid");
        Map<String, Object> project = null;
        try {
            project = projects.get(Long.parseLong(uid.trim()));
        } catch (NumberFormatException ignored) {
            // not a project uid
        }
        if (project == null) {
            throw new Refusal(CODE_REFUSED, "项目不存在: " + uid);
        }
        return project;
    }

    /**
     * Body: a JSON array of meta scenes, each with originalUrl, sceneType (Landscape or Skyscape), latitude,
     * longitude, height and shootingTime. All are checked before any is kept; data is their new ids.
     */
    private Object commitMetaScenes(Request request) throws Refusal {
        List<Map<String, Object>> scenes;
        try {
            scenes = GSON.fromJson(new String(request.body, StandardCharsets.UTF_8),
                    new TypeToken<List<Map<String, Object>>>() { }.getType());
        } catch (JsonSyntaxException e) {
            scenes = null;
        }
        if (scenes == null || scenes.isEmpty()) {
            throw new Refusal(CODE_REFUSED, "没有元场景");
        }
        for (Map<String, Object> scene : scenes) {
            Object url = scene.get("originalUrl");
            if (!(url instanceof String) || ((String) url).trim().isEmpty()) {
                throw new Refusal(CODE_REFUSED, "缺少图片地址");
            }
            if (!"Landscape".equals(scene.get("sceneType")) && !"Skyscape".equals(scene.get("sceneType"))) {
                throw new Refusal(CODE_REFUSED, "未知的场景类型: " + scene.get("sceneType"));
            }
            Object lat = scene.get("latitude");
            Object lng = scene.get("longitude");
            if (!(lat instanceof Number) || Math.abs(((Number) lat).doubleValue()) > 90
                    || !(lng instanceof Number) || Math.abs(((Number) lng).doubleValue()) > 180
                    || !(scene.get("height") instanceof Number) || !(scene.get("shootingTime") instanceof Number)) {
                throw new Refusal(CODE_REFUSED, "位置或时间不正确");
            }
        }
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> scene : scenes) {
            scene.put("id", metaScenes.size() + 1);
            scene.put("committer", request.token);
            metaScenes.add(scene);
            ids.add(scene.get("id"));
        }
        return ids;
    }

    /**
     * Fields swLatitude, swLongitude, neLatitude, neLongitude (the area, required); keyword (in the name),
     * province, city, district and category, each applied when sent; pageNum (from 1) and pageSize
     * (default 1 and 20). data is the page: list, pages, pageNum.
     */
    private Object mapSearch(Request request) throws Refusal {
        double swLat = requiredDouble(request, "swLatitude");
        double swLng = requiredDouble(request, "swLongitude");
        double neLat = requiredDouble(request, "neLatitude");
        double neLng = requiredDouble(request, "neLongitude");
        String keyword = request.field("keyword");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> place : places) {
            double lat = (Double) place.get("latitude");
            double lng = (Double) place.get("longitude");
            boolean matches = lat >= swLat && lat <= neLat && lng >= swLng && lng <= neLng
                    && (keyword == null || ((String) place.get("name")).contains(keyword));
            for (String filter : new String[]{"province", "city", "district", "category"}) {
                String value = request.field(filter);
                matches &= value == null || value.equals(place.get(filter));
            }
            if (matches) {
                found.add(place);
            }
        }
        int pageNum = request.field("pageNum") == null ? 1 : request.requiredInt("pageNum");
        int pageSize = request.field("pageSize") == null ? 20 : request.requiredInt("pageSize");
        if (pageNum < 1 || pageSize < 1) {
            throw new Refusal(CODE_REFUSED, "分页参数错误");
        }
        int from = Math.min((pageNum - 1) * pageSize, found.size());
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("list", new ArrayList<>(found.subList(from, Math.min(from + pageSize, found.size()))));
        page.put("pages", (found.size() + pageSize - 1) / pageSize);
        page.put("pageNum", pageNum);
        return page;
    }

    private static double requiredDouble(Request request, String name) throws Refusal {
        String value = request.required(name);
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(CODE_REFUSED, "参数 " + name + " 不是数字: " + value);
        }
    }

    private static Map<String, Object> place(String name, String category, String district, double lat, double lng) {
        return entry("name", name, "category", category, "province", "北京市", "city", "北京市",
                "district", district, "latitude", lat, "longitude", lng);
    }

    private static Map<String, Object> entry(Object... keysAndValues) {
        Map<String, Object> entry = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            entry.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return entry;
    }

    /** The tags of the catalogue's tracks, each once, in the order they first appear. */
    private Object bgmTags(Request request) {
        List<Map<String, Object>> tags = new ArrayList<>();
        for (String tag : tagNames()) {
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("bgmTagName", tag);
            tags.add(bean);
        }
        return tags;
    }

    /** For every tag, its TOP_BGMS most played tracks, keyed by the tag's name. */
    private Object topBgms(Request request) {
        Map<String, Object> top = new LinkedHashMap<>();
        for (String tag : tagNames()) {
            List<Map<String, Object>> tracks = tracksOf(tag, request.baseUrl);
            top.put(tag, tracks.subList(0, Math.min(TOP_BGMS, tracks.size())));
        }
        return top;
    }

    /** Field tag: all tracks of that tag, the most played first. */
    private Object tagBgms(Request request) throws Refusal {
        String tag = request.required("tag");
        if (!tagNames().contains(tag)) {
            throw new Refusal(CODE_REFUSED, "没有这个标签: " + tag);
        }
        return tracksOf(tag, request.baseUrl);
    }

    private List<String> tagNames() {
        List<String> names = new ArrayList<>();
        for (Bgm bgm : bgms) {
            for (String tag : bgm.tags) {
                if (!names.contains(tag)) {
                    names.add(tag);
                }
            }
        }
        return names;
    }

    private List<Map<String, Object>> tracksOf(String tag, String baseUrl) {
        List<Bgm> tagged = new ArrayList<>();
        for (Bgm bgm : bgms) {
            if (bgm.tags.contains(tag)) {
                tagged.add(bgm);
            }
        }
        tagged.sort((a, b) -> Integer.compare(b.plays, a.plays));
        List<Map<String, Object>> tracks = new ArrayList<>();
        for (Bgm bgm : tagged) {
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("uid", bgm.uid);
            bean.put("bgmSongName", bgm.name);
            bean.put("bgmResourceUrl", baseUrl + FILES.substring(1) + "bgm/" + bgm.uid + ".wav");
            tracks.add(bean);
        }
        return tracks;
    }

    /** One second of a sine tone at hz as a WAV file: 8000 samples a second, 8-bit mono PCM. */
    private static byte[] wav(double hz) {
        int rate = 8000;
        ByteBuffer out = ByteBuffer.allocate(44 + rate).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate);
        for (int i = 0; i < rate; i++) {
            out.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out.array();
    }

    // ---- HTTP

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(method) && path.startsWith(FILES)) {
                serveFile(exchange, path);
                return;
            }
            Route route = routes.get(method + " " + path);
            if (route == null) {
                reply(exchange, 404, CODE_NO_SUCH_PATH, "没有这个接口: " + method + " " + path, null);
                return;
            }
            Request request = new Request(exchange);
            Object data;
            try {
                if (route.needsToken && request.token == null) {
                    throw new Refusal(CODE_NOT_SIGNED_IN, "请先登录");
                }
                synchronized (this) {
                    data = route.handler.handle(request);
                }
            } catch (Refusal refusal) {
                reply(exchange, 200, refusal.code, refusal.getMessage(), null);
                return;
            }
            reply(exchange, 200, CODE_OK, "success", data);
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        Part file;
        synchronized (this) {
            file = storedFiles.get(path);
        }
        if (file == null) {
            reply(exchange, 404, CODE_NO_SUCH_PATH, "文件不存在: " + path, null);
            return;
        }
        String type = file.contentType;
        if (type == null || type.contains("*")) {
            type = URLConnection.guessContentTypeFromName(path);
        }
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        send(exchange, 200, file.bytes);
    }

    private static void reply(HttpExchange exchange, int status, int code, String msg, Object data)
            throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String pathOf(String url) {
        try {
            return URI.create(url).getPath();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> fields) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the others to fields. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, Part> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int split = indexOf(body, headersEnd, start);
            if (next < 0 || split < 0 || split > next) {
                break;
            }
            String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, split + headersEnd.length, next - 2);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (name != null && fileName != null) {
                Matcher type = Pattern.compile("(?im)^Content-Type:\\s*(\\S+)").matcher(headers);
                files.put(name, new Part(fileName, type.find() ? type.group(1) : null, content));
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("[;\\s]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: AlpcerServer PORT");
            System.exit(2);
        }
        AlpcerServer server = new AlpcerServer();
        // Something to look at: project 1 with tags and a library of 30 one-second silent tracks
        server.addProject(1);
        server.addTag("别墅", 1);
        server.addTag("公寓");
        server.addTag("样板间", 1);
        for (int i = 1; i <= 30; i++) {
            server.addTrack("背景音乐 " + i, "bgm" + i + ".wav", silentWav());
        }
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("AlpcerServer listening on http://127.0.0.1:" + port + "/");
    }

    /** One second of silence as an 8 kHz, 8-bit mono WAV file. */
    private static byte[] silentWav() {
        int samples = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(samples).putInt(samples).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) {
            wav.put((byte) 128);
        }
        return wav.array();
    }
}
