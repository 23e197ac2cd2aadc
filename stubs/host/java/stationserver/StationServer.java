// Stands in for the station's web service: the station config JSON, the station API the app's
// retrofit client calls, the socket.io live feed (LiveFeed), the live audio stream and its
// playlists, on-demand audio, pages and images. Everything it serves comes from one data file
// (stubs/host/station-data.json); what the app sends it (votes, messages, tokens) it keeps in
// memory and answers from. It listens on 127.0.0.1 only.
package stationserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StationServer {

    /** The data file used when none is named: relative to the working directory (the project root). */
    public static final String DEFAULT_DATA = "stubs/host/station-data.json";

    /** Largest photo the station takes, as the app's own limit (5 MB). */
    static final int MAX_PHOTO_BYTES = 5 * 1024 * 1024;

    /** One message the app sent to a message endpoint. */
    public static final class Message {
        /** "direct", "audio" or "photo". */
        public final String kind;
        /** Form fields or text parts, by name. */
        public final Map<String, String> fields;
        /** The uploaded file's name, type and bytes (audio and photo messages), else null. */
        public final String fileName;
        public final String fileType;
        public final byte[] file;

        Message(String kind, Map<String, String> fields, String fileName, String fileType, byte[] file) {
            this.kind = kind;
            this.fields = Collections.unmodifiableMap(fields);
            this.fileName = fileName;
            this.fileType = fileType;
            this.file = file;
        }
    }

    /** One station (radio) of the API: its info, schedule, what it played and what it plays next. */
    static final class Radio {
        final String guid;
        final JsonObject info;
        final JsonArray schedule;
        final JsonArray songs;
        final LinkedList<JsonObject> played = new LinkedList<>();
        int nextSong;
        JsonObject current;

        Radio(String guid, JsonObject data) {
            this.guid = guid;
            this.info = data.getAsJsonObject("info");
            this.schedule = data.getAsJsonArray("schedule");
            this.songs = data.getAsJsonArray("songs");
        }

        String scheduleId() {
            return info.get("schedule_id").getAsString();
        }

        String channel() {
            return info.getAsJsonObject("config").get("websocket_channel").getAsString();
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final HttpServer http;
    private final ExecutorService executor;
    private final LiveFeed liveFeed;
    private final String origin;
    private final Map<String, Radio> radios = new LinkedHashMap<>();
    private volatile boolean running = true;

    // What the app sent.
    private long playedSequence = 5000;
    private final Map<String, Map<String, String>> votes = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Map<String, String>> tokens = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    private StationServer(int port, int livePort, Path dataFile) throws IOException {
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "station-server");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        liveFeed = new LiveFeed(this, livePort);

        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)
                .replace("{base}", origin).replace("{live}", liveFeed.url());
        data = new JsonParser().parse(text).getAsJsonObject();

        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("radios").entrySet()) {
            Radio radio = new Radio(entry.getKey(), entry.getValue().getAsJsonObject());
            JsonArray history = entry.getValue().getAsJsonObject().getAsJsonArray("recently-played");
            // Oldest first, so the newest ends up at the head of the list.
            for (int i = history.size() - 1; i >= 0; i--) {
                JsonObject song = history.get(i).getAsJsonObject().deepCopy();
                long playedAt = now - song.remove("minutes_ago").getAsLong() * 60_000L;
                radio.played.addFirst(playedItem(song, playedAt));
            }
            radios.put(radio.guid, radio);
        }
        for (Radio radio : radios.values()) {
            // Each radio gets a current item before the server opens, so a client that subscribes
            // before the first tick still receives one, unless the radio has no songs.
            advance(radio);
        }

        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        try {
            liveFeed.start(data.getAsJsonObject("live").get("interval-seconds").getAsLong() * 1000L,
                    data.getAsJsonObject("live").get("max-items").getAsInt());
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
    }

    /** Starts the server on 127.0.0.1 at the given port (0: any free port) with the default data file. */
    public static StationServer start(int port) throws IOException {
        return start(port, 0, Paths.get(System.getProperty("stationserver.data", DEFAULT_DATA)));
    }

    /** Starts the server: HTTP on port, socket.io on livePort (0: any free port for either), data from dataFile. */
    public static StationServer start(int port, int livePort, Path dataFile) throws IOException {
        return new StationServer(port, livePort, dataFile);
    }

    /** Arguments: [http port] [socket.io port] [data file]. Prints the base URL, then serves until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int livePort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        Path dataFile = Paths.get(args.length > 2 ? args[2] : System.getProperty("stationserver.data", DEFAULT_DATA));
        final StationServer server = start(port, livePort, dataFile);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
        System.out.println("station config: " + server.stationUrl() + "  api: " + server.apiUrl()
                + "  guid: " + server.guid() + "  live feed: " + server.liveUrl());
        System.out.flush();
    }

    /** Stops serving: open streams end, the live feed stops. */
    public void stop() {
        running = false;
        liveFeed.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- Where it is -------------------------------------------------------------------------

    /** http://127.0.0.1:port/ (with the trailing slash). */
    public String baseUrl() {
        return origin + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The socket.io address the radio info names (websocket_url). */
    public String liveUrl() {
        return liveFeed.url();
    }

    /** The first station config (the app's stationUrl setting). */
    public String stationUrl() {
        return origin + data.getAsJsonObject("stations").keySet().iterator().next();
    }

    /** The API base of the first station config (the app's stationBaseUrl setting). */
    public String apiUrl() {
        return data.getAsJsonObject("stations").entrySet().iterator().next().getValue().getAsJsonObject()
                .getAsJsonObject("station").get("api-url").getAsString();
    }

    /** The guid of the first radio (the app's guid setting). */
    public String guid() {
        return radios.keySet().iterator().next();
    }

    // ---- What it kept ------------------------------------------------------------------------

    /** Votes on one played song: identifier to "up" or "down". */
    public synchronized Map<String, String> votes(String playedId) {
        Map<String, String> forSong = votes.get(playedId);
        return forSong == null ? Collections.<String, String>emptyMap() : new HashMap<>(forSong);
    }

    /** Messages received, oldest first. */
    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    /** Notification registrations received (token, station_guid, platform), oldest first. */
    public synchronized List<Map<String, String>> tokens() {
        return new ArrayList<>(tokens);
    }

    /** Requests received, oldest first, as "METHOD /path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** What the radio played, newest first, as recently-played items (played_id, track_id, artist, title...). */
    public synchronized List<Map<String, Object>> played(String guid) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (JsonObject item : radios.get(guid).played) {
            result.add(toMap(item));
        }
        return result;
    }

    // ---- Live feed ---------------------------------------------------------------------------

    /** The current live item of the radio on this channel (fields of the app's AiirWebsocketItem), or null. */
    synchronized Map<String, Object> currentItem(String channel) {
        for (Radio radio : radios.values()) {
            if (radio.channel().equals(channel) && radio.current != null) {
                return toMap(radio.current);
            }
        }
        return null;
    }

    /** Moves every radio on to its next item; returns channel to the new item. */
    public synchronized Map<String, Map<String, Object>> playNext() {
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        for (Radio radio : radios.values()) {
            advance(radio);
            items.put(radio.channel(), toMap(radio.current));
        }
        liveFeed.send(items);
        return items;
    }

    private void advance(Radio radio) {
        if (radio.songs.size() == 0) {
            return;
        }
        JsonObject song = radio.songs.get(radio.nextSong).getAsJsonObject();
        radio.nextSong = (radio.nextSong + 1) % radio.songs.size();
        long now = System.currentTimeMillis();
        // One counter serves all radios and starts at 5000, so the first id handed out is 5001.
        // History from the data file draws from it too when an entry has no played_id.
        String playedId = String.valueOf(++playedSequence);

        JsonObject item = new JsonObject();
        item.addProperty("type", song.get("type").getAsString());
        item.addProperty("primary_text", string(song, "artist"));
        item.addProperty("secondary_text", string(song, "title"));
        item.addProperty("image_url", string(song, "image"));
        item.addProperty("id", playedId);
        item.addProperty("track_id", string(song, "track_id"));
        item.addProperty("target", string(song, "info_url"));
        item.addProperty("played_id", playedId);
        item.addProperty("millis", song.has("seconds") ? song.get("seconds").getAsLong() * 1000L : 0L);
        item.addProperty("played_time", now / 1000.0);
        radio.current = item;

        if ("song".equals(song.get("type").getAsString())) {
            JsonObject played = song.deepCopy();
            played.remove("type");
            played.remove("seconds");
            played.addProperty("played_id", playedId);
            radio.played.addFirst(playedItem(played, now));
            // History keeps only the newest 50 songs, and a vote for a played_id that has dropped
            // off is answered with 404.
            while (radio.played.size() > 50) {
                radio.played.removeLast();
            }
        }
    }

    /** A recently-played item (the app's RecentlyPlayedItem) from a song played at the given time. */
    private JsonObject playedItem(JsonObject song, long playedAt) {
        if (!song.has("played_id")) {
            song.addProperty("played_id", String.valueOf(++playedSequence));
        }
        song.addProperty("time", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(playedAt)));
        song.addProperty("timestamp", playedAt / 1000.0);
        return song;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> toMap(JsonObject object) {
        return gson.fromJson(object, LinkedHashMap.class);
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
        }
        try {
            if (path.startsWith("/api/")) {
                api(exchange, method, path.substring("/api/".length()), query(query));
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                send(exchange, 405, "text/plain", bytes("method not allowed"));
            } else if (data.getAsJsonObject("stations").has(path)) {
                send(exchange, 200, "application/json", bytes(gson.toJson(stationConfig(path))));
            } else if (data.getAsJsonObject("audio").has(path)) {
                audio(exchange, data.getAsJsonObject("audio").getAsJsonObject(path));
            } else if (data.getAsJsonObject("playlists").has(path)) {
                send(exchange, 200, path.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl",
                        bytes(playlist(path, data.getAsJsonObject("playlists").getAsJsonObject(path))));
            } else if (data.getAsJsonObject("images").has(path)) {
                send(exchange, 200, "image/png", png(data.getAsJsonObject("images").getAsJsonObject(path)));
            } else if (page(path, query) != null) {
                send(exchange, 200, "text/html; charset=utf-8", bytes(page(path, query)));
            } else {
                send(exchange, 404, "text/plain", bytes("not found: " + path));
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    /** A station config; one that "extends" another takes it and replaces the station keys it gives. */
    private JsonObject stationConfig(String path) {
        JsonObject config = data.getAsJsonObject("stations").getAsJsonObject(path);
        if (!config.has("extends")) {
            return config;
        }
        // Only the station object is merged, key by key, over a copy of the base. Every other
        // top-level key comes from the base unchanged, and the extending config's own keys at that
        // level are ignored.
        JsonObject merged = stationConfig(config.get("extends").getAsString()).deepCopy();
        for (Map.Entry<String, JsonElement> entry : config.getAsJsonObject("station").entrySet()) {
            merged.getAsJsonObject("station").add(entry.getKey(), entry.getValue());
        }
        return merged;
    }

    private String page(String path, String query) {
        JsonObject pages = data.getAsJsonObject("pages");
        if (query != null && query.contains("daydream=1") && pages.has(path + "?daydream=1")) {
            return pages.get(path + "?daydream=1").getAsString();
        }
        if (path.equals("/")) {
            path = "/home.html";
        }
        return pages.has(path) ? pages.get(path).getAsString() : null;
    }

    private static String playlist(String path, JsonObject playlist) {
        JsonArray entries = playlist.getAsJsonArray("entries");
        String title = playlist.get("title").getAsString();
        StringBuilder text = new StringBuilder();
        if (path.endsWith(".pls")) {
            text.append("[playlist]\n");
            for (int i = 0; i < entries.size(); i++) {
                text.append("File").append(i + 1).append('=').append(entries.get(i).getAsString()).append('\n')
                        .append("Title").append(i + 1).append('=').append(title).append('\n')
                        .append("Length").append(i + 1).append("=-1\n");
            }
            text.append("NumberOfEntries=").append(entries.size()).append("\nVersion=2\n");
        } else {
            text.append("#EXTM3U\n");
            for (int i = 0; i < entries.size(); i++) {
                text.append("#EXTINF:-1,").append(title).append('\n').append(entries.get(i).getAsString()).append('\n');
            }
        }
        return text.toString();
    }

    private static byte[] png(JsonObject image) throws IOException {
        BufferedImage picture = new BufferedImage(image.get("width").getAsInt(), image.get("height").getAsInt(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(Color.decode(image.get("colour").getAsString()));
        graphics.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    // ---- API ---------------------------------------------------------------------------------

    private void api(HttpExchange exchange, String method, String route, Map<String, String> query) throws IOException {
        if (method.equals("GET") && route.startsWith("radio/")) {
            Radio radio = radios.get(route.substring("radio/".length()));
            if (radio == null) {
                json(exchange, 404, error("unknown station"));
            } else {
                json(exchange, 200, radio.info);
            }
        } else if (method.equals("GET") && (route.equals("on-air") || route.equals("recently-played"))) {
            Radio radio = bySchedule(query.get("schedule_id"));
            if (radio == null) {
                json(exchange, 404, error("unknown schedule"));
            } else if (route.equals("on-air")) {
                json(exchange, 200, onAir(radio, System.currentTimeMillis()));
            } else {
                JsonArray items = new JsonArray();
                synchronized (this) {
                    for (JsonObject item : radio.played) {
                        items.add(item);
                    }
                }
                json(exchange, 200, items);
            }
        } else if (method.equals("GET") && route.startsWith("on-demand/")) {
            JsonObject items = data.getAsJsonObject("on-demand");
            String id = route.substring("on-demand/".length());
            if (items.has(id)) {
                json(exchange, 200, items.get(id));
            } else {
                json(exchange, 404, error("unknown on-demand item"));
            }
        } else if (method.equals("POST") && route.startsWith("votes/")) {
            vote(exchange, route.substring("votes/".length()), form(exchange));
        } else if (method.equals("POST") && route.equals("messages/direct")) {
            Map<String, String> fields = form(exchange);
            if (blank(fields.get("name")) || blank(fields.get("message"))) {
                json(exchange, 422, result(false));
            } else {
                keep(new Message("direct", fields, null, null, null));
                json(exchange, 200, result(true));
            }
        } else if (method.equals("POST") && (route.equals("messages/audio") || route.equals("messages/photo"))) {
            multipartMessage(exchange, route.substring("messages/".length()));
        } else if (method.equals("POST") && route.equals("notifications/register")) {
            Map<String, String> fields = form(exchange);
            if (blank(fields.get("token"))) {
                json(exchange, 422, new JsonPrimitive(false));
            } else {
                synchronized (this) {
                    tokens.add(fields);
                }
                json(exchange, 200, new JsonPrimitive(true));
            }
        } else {
            json(exchange, 404, error("no such call: " + method + " " + route));
        }
    }

    private Radio bySchedule(String scheduleId) {
        for (Radio radio : radios.values()) {
            if (radio.scheduleId().equals(scheduleId)) {
                return radio;
            }
        }
        return null;
    }

    /** The show on air now and the one after it, with start and end in ms of today's clock. */
    static JsonArray onAir(Radio radio, long now) {
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long dayStart = midnight.getTimeInMillis();
        JsonArray shows = new JsonArray();
        // Only today and tomorrow are searched, using the server JVM's calendar. The first show
        // must cover now, and the second is the next entry that has not ended. When nothing is on
        // air now, the array stays empty.
        for (int day = 0; day < 2 && shows.size() < 2; day++) {
            for (JsonElement element : radio.schedule) {
                JsonObject entry = element.getAsJsonObject();
                long start = dayStart + day * 86_400_000L + minutes(entry.get("start").getAsString()) * 60_000L;
                long end = dayStart + day * 86_400_000L + minutes(entry.get("end").getAsString()) * 60_000L;
                if (end > now && shows.size() < 2 && (shows.size() > 0 || start <= now)) {
                    JsonObject show = new JsonObject();
                    show.addProperty("title", entry.get("title").getAsString());
                    show.addProperty("caption", entry.get("caption").getAsString());
                    show.addProperty("image", entry.get("image").getAsString());
                    show.addProperty("start", start);
                    show.addProperty("end", end);
                    shows.add(show);
                }
            }
        }
        return shows;
    }

    private static long minutes(String clock) {
        String[] parts = clock.split(":");
        return Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1]);
    }

    private void vote(HttpExchange exchange, String direction, Map<String, String> fields) throws IOException {
        String playedId = fields.get("played_id");
        String identifier = fields.get("identifier");
        if (!direction.equals("up") && !direction.equals("down") && !direction.equals("cancel")) {
            json(exchange, 404, error("no such vote"));
            return;
        }
        if (blank(playedId) || blank(identifier)) {
            json(exchange, 422, error("played_id and identifier are required"));
            return;
        }
        JsonObject answer;
        synchronized (this) {
            JsonObject song = null;
            for (Radio radio : radios.values()) {
                for (JsonObject item : radio.played) {
                    if (playedId.equals(string(item, "played_id"))) {
                        song = item;
                    }
                }
            }
            if (song == null || (fields.get("track_id") != null && !fields.get("track_id").equals(string(song, "track_id")))) {
                json(exchange, 404, error("unknown played song"));
                return;
            }
            Map<String, String> forSong = votes.get(playedId);
            if (forSong == null) {
                forSong = new HashMap<>();
                votes.put(playedId, forSong);
            }
            if (direction.equals("cancel")) {
                forSong.remove(identifier);
            } else {
                forSong.put(identifier, direction);
            }
            answer = result(true);
            answer.addProperty("played_id", playedId);
            answer.addProperty("track_id", string(song, "track_id"));
            answer.addProperty("vote", forSong.get(identifier));
            answer.addProperty("up", Collections.frequency(forSong.values(), "up"));
            answer.addProperty("down", Collections.frequency(forSong.values(), "down"));
        }
        json(exchange, 200, answer);
    }

    private void multipartMessage(HttpExchange exchange, String kind) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=")) {
            json(exchange, 415, result(false));
            return;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        Map<String, String> fields = new LinkedHashMap<>();
        String[] fileName = new String[1];
        String[] fileType = new String[1];
        byte[][] file = new byte[1][];
        parseMultipart(body, boundary, fields, fileName, fileType, file);
        boolean complete = file[0] != null && file[0].length > 0 && !blank(fields.get("name"));
        if (!complete) {
            json(exchange, 422, result(false));
        } else if (kind.equals("photo") && file[0].length >= MAX_PHOTO_BYTES) {
            json(exchange, 413, result(false));
        } else {
            keep(new Message(kind, fields, fileName[0], fileType[0], file[0]));
            json(exchange, 200, result(true));
        }
    }

    /** Splits a multipart/form-data body: text parts into fields, the part with a file name into file. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
                                       String[] fileName, String[] fileType, byte[][] file) {
        byte[] delimiter = bytes("--" + boundary);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int partStart = at + delimiter.length;
            if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, bytes("\r\n\r\n"), partStart);
            int next = indexOf(body, bytes("\r\n--" + boundary), headersEnd < 0 ? partStart : headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = headerParam(headers, "name");
            String partFileName = headerParam(headers, "filename");
            // When several parts carry a file name, each one replaces the one before, so only the
            // final file is kept.
            if (partFileName != null) {
                fileName[0] = partFileName;
                file[0] = content;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                        fileType[0] = line.substring("content-type:".length()).trim();
                    }
                }
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private static String headerParam(String headers, String param) {
        String key = " " + param + "=\"";
        int start = headers.indexOf(key);
        if (start < 0) {
            key = ";" + param + "=\"";
            start = headers.indexOf(key);
        }
        if (start < 0) {
            return null;
        }
        start += key.length();
        return headers.substring(start, headers.indexOf('"', start));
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

    private synchronized void keep(Message message) {
        messages.add(message);
    }

    private static JsonObject result(boolean value) {
        JsonObject result = new JsonObject();
        result.addProperty("result", value);
        return result;
    }

    private static JsonObject error(String message) {
        JsonObject error = result(false);
        error.addProperty("error", message);
        return error;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return query(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String text) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", bytes(gson.toJson(body)));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // ---- Audio -------------------------------------------------------------------------------

    /**
     * PCM WAV of a sine tone. Live: sizes 0xFFFFFFFF, written at real-time rate until the client
     * goes, the server stops or max-seconds pass. Finite: Content-Length and byte ranges.
     */
    private void audio(HttpExchange exchange, JsonObject spec) throws IOException {
        int rate = spec.get("rate").getAsInt();
        int channels = spec.get("channels").getAsInt();
        double hz = spec.get("tone-hz").getAsDouble();
        int frameBytes = channels * 2;
        boolean live = spec.has("live") && spec.get("live").getAsBoolean();
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if (live) {
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            // A length of 0 makes the JDK server send the body chunked, with no end announced in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(rate, channels, 0xFFFFFFFFL));
            long maxFrames = spec.get("max-seconds").getAsLong() * rate;
            long started = System.nanoTime();
            long sent = 0;
            while (running && sent < maxFrames) {
                // A second ahead of the clock, as a station's stream server sends to fill the player's buffer.
                long due = Math.min(maxFrames, (System.nanoTime() - started) / 1_000_000L * rate / 1000 + rate);
                if (due > sent) {
                    out.write(pcm(rate, channels, hz, sent * frameBytes, (int) ((due - sent) * frameBytes)));
                    out.flush();
                    sent = due;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            out.close();
            return;
        }
        long dataSize = spec.get("seconds").getAsLong() * rate * frameBytes;
        long total = 44 + dataSize;
        long first = 0;
        long last = total - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // A Range header naming several ranges is ignored, and the whole file goes out with 200.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring("bytes=".length()).split("-", -1);
            if (ends[0].isEmpty()) {
                // In the suffix form, a 1044-byte file asked for bytes=-500 gives first 544 and
                // last 1043.
                first = Math.max(0, total - Long.parseLong(ends[1]));
            } else {
                first = Long.parseLong(ends[0]);
                if (!ends[1].isEmpty()) {
                    last = Math.min(last, Long.parseLong(ends[1]));
                }
            }
            if (first >= total || first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + total);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(last - first + 1));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, last - first + 1);
        OutputStream out = exchange.getResponseBody();
        byte[] header = wavHeader(rate, channels, dataSize);
        long position = first;
        while (position <= last && running) {
            int count = (int) Math.min(65536, last - position + 1);
            byte[] chunk = new byte[count];
            int fromHeader = 0;
            // The first 44 bytes of the file come from the header and the rest from pcm. A 10-byte
            // range starting at byte 40 copies 4 header bytes and then 6 sample bytes from data
            // offset 0.
            if (position < 44) {
                fromHeader = (int) Math.min(count, 44 - position);
                System.arraycopy(header, (int) position, chunk, 0, fromHeader);
            }
            if (count > fromHeader) {
                byte[] samples = pcm(rate, channels, hz, position + fromHeader - 44, count - fromHeader);
                System.arraycopy(samples, 0, chunk, fromHeader, samples.length);
            }
            out.write(chunk);
            position += count;
        }
        out.close();
    }

    /** 44-byte RIFF/WAVE header for 16-bit PCM; a size of 0xFFFFFFFF marks an endless stream. */
    static byte[] wavHeader(int rate, int channels, long dataSize) {
        long riffSize = dataSize == 0xFFFFFFFFL ? 0xFFFFFFFFL : dataSize + 36;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(bytes("RIFF")).putInt((int) riffSize).put(bytes("WAVE"));
        header.put(bytes("fmt ")).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put(bytes("data")).putInt((int) dataSize);
        return header.array();
    }

    /** count bytes of the tone's 16-bit little-endian samples, starting at byte offset of the data. */
    static byte[] pcm(int rate, int channels, double hz, long offset, int count) {
        int frameBytes = channels * 2;
        long firstFrame = offset / frameBytes;
        int skip = (int) (offset - firstFrame * frameBytes);
        // With 2 channels (4-byte frames), offset 6 and count 5 give firstFrame 1 and skip 2. The
        // buffer then holds 2 frames (8 bytes), and bytes 2 to 6 of it are returned.
        ByteBuffer frames = ByteBuffer.allocate(((skip + count) / frameBytes + 1) * frameBytes)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (long frame = firstFrame; frames.remaining() > 0; frame++) {
            // Samples peak at ±8000, about a quarter of the 16-bit range, and every channel of a
            // frame gets the same value.
            short sample = (short) Math.round(Math.sin(2 * Math.PI * hz * frame / rate) * 8000);
            for (int channel = 0; channel < channels; channel++) {
                frames.putShort(sample);
            }
        }
        return Arrays.copyOfRange(frames.array(), skip, skip + count);
    }
}
