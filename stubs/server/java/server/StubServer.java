// Stand-in for the shop-admin app's backend server, which can't be had here.
// Serves the app's two Retrofit interfaces on one port: QuanolioApi under /v9/ and QuanolioShopApi
// under /shop-admin/v6/, from in-memory state seeded by stubs/server/seed.json. Uploaded and seeded
// images are served back under /files/, reserved posts as a small page under /posts/.
package server;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import server.Models.*;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static final String V9 = "/v9/";
    private static final String SHOP = "/shop-admin/v6/";
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    // Which list tab (GET conversations/{type}) shows which reservation state.
    private static final Map<String, Set<String>> TABS = Map.of(
            "open", Set.of("WAITING_FOR_SHOP", "RFP_WFS"),
            "waiting", Set.of("WAITING_FOR_GUEST", "READY_FOR_PICKUP"),
            "resolved", Set.of("PICKED_UP", "NOT_PICKED_UP", "GUEST_CANCELED", "SHOP_DECLINED"));

    // Reply actions the shop may send per state (the app's MessageAction.fromState, plus declining
    // while still waiting). Resolved conversations take no more messages.
    private static final Set<String> WAITING_ACTIONS = Set.of("ITEM_AVAILABLE", "ITEM_NOT_AVAILABLE", "SHOP_DECLINE", "SHOP_MESSAGE");
    private static final Set<String> PICKUP_ACTIONS = Set.of("PICKED_UP", "NOT_PICKED_UP", "SHOP_DECLINE", "SHOP_MESSAGE");
    private static final Map<String, Set<String>> ALLOWED = Map.of(
            "WAITING_FOR_SHOP", WAITING_ACTIONS, "WAITING_FOR_GUEST", WAITING_ACTIONS,
            "READY_FOR_PICKUP", PICKUP_ACTIONS, "RFP_WFS", PICKUP_ACTIONS);
    private static final long PICKUP_WINDOW_MS = 48L * 3_600_000L;

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final ThreadLocal<String> baseUrl = new ThreadLocal<>();
    private final List<Route> routes = new ArrayList<>();
    private final Gson json;

    // ---- in-memory state (guarded by "this")
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    private final Map<Integer, Category> postcategories = new LinkedHashMap<>();
    private final Map<Integer, Media> media = new LinkedHashMap<>();
    private final Map<Integer, Campaign> campaigns = new LinkedHashMap<>();
    private final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Integer> legacyJwts = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private int nextMediaId = 1, nextCampaignId = 1, nextPeriodId = 1, nextFieldId = 1;

    // ---- public API

    public static StubServer start(int port) {
        return start(port, Paths.get("stubs/server/seed.json"));
    }

    public static StubServer start(int port, Path seed) {
        try {
            return new StubServer(port, seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Events received by POST /v9/events, oldest first. */
    public synchronized List<Map<String, Object>> events() {
        return new ArrayList<>(events);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        StubServer server = start(port, seed);
        System.out.println("StubServer listening on http://localhost:" + server.port());
    }

    private StubServer(int port, Path seed) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ExclusionStrategy internal = new ExclusionStrategy() {
            @Override public boolean shouldSkipField(FieldAttributes f) { return f.getAnnotation(Models.Internal.class) != null; }
            @Override public boolean shouldSkipClass(Class<?> c) { return false; }
        };
        // Stored media get their URLs from the Host the app used, so an emulator (10.0.2.2) works too.
        JsonSerializer<Media> mediaJson = (m, type, ctx) -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id);
            o.addProperty("filetype", m.filetype);
            o.add("urls", ctx.serialize(m.bytes != null ? urlsFor(m) : m.urls));
            o.addProperty("width", m.width);
            o.addProperty("height", m.height);
            return o;
        };
        json = new GsonBuilder().serializeNulls().disableHtmlEscaping().setExclusionStrategies(internal)
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .registerTypeAdapter(Date.class, new DateAdapter(false))
                .registerTypeAdapter(Media.class, mediaJson).create();
        loadSeed(seed);
        defineRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    // ---- seed

    private void loadSeed(Path file) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Seed postfield contents may be written as objects; the API carries them as JSON strings.
        for (JsonElement c : root.has("campaigns") ? root.getAsJsonArray("campaigns") : new JsonArray()) {
            for (JsonElement f : c.getAsJsonObject().has("postfields") ? c.getAsJsonObject().getAsJsonArray("postfields") : new JsonArray()) {
                JsonElement content = f.getAsJsonObject().get("content");
                if (content != null && content.isJsonObject()) f.getAsJsonObject().addProperty("content", content.toString());
            }
        }
        Gson seedJson = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter(true)).create();
        Seed seed = seedJson.fromJson(root, Seed.class);

        for (Category c : seed.postcategories) postcategories.put(c.id, c);
        for (JsonElement e : seed.media) {
            JsonObject o = e.getAsJsonObject();
            Media m = new Media();
            m.id = o.get("id").getAsInt();
            m.width = o.has("width") ? o.get("width").getAsInt() : 640;
            m.height = o.has("height") ? o.get("height").getAsInt() : 480;
            m.filetype = "jpeg";
            m.bytes = paintJpeg(m.width, m.height, Color.decode(o.has("color") ? o.get("color").getAsString() : "#888888"));
            media.put(m.id, m);
            nextMediaId = Math.max(nextMediaId, m.id + 1);
        }
        for (Shop s : seed.shops) shops.put(s.id, s);
        for (User u : seed.users) {
            if (!u.shop_ids.contains(u.shop_id)) u.shop_ids.add(0, u.shop_id);
            users.put(u.id, u);
        }
        for (Campaign c : seed.campaigns) {
            c.thumbnail = c.thumbnail == null ? null : media.get(c.thumbnail.id);
            c.postcategories = resolveCategories(c.postcategories);
            for (PostPeriod p : c.postperiods) if (p.id == null || p.id <= 0) p.id = nextPeriodId++;
            for (PostField f : c.postfields) if (f.id == null || f.id <= 0) f.id = nextFieldId++;
            c.created_at = c.created_at != null ? c.created_at : new Date();
            c.updated_at = c.updated_at != null ? c.updated_at : c.created_at;
            campaigns.put(c.id, c);
        }
        for (Campaign c : campaigns.values()) {
            nextCampaignId = Math.max(nextCampaignId, c.id + 1);
            for (PostPeriod p : c.postperiods) nextPeriodId = Math.max(nextPeriodId, p.id + 1);
            for (PostField f : c.postfields) nextFieldId = Math.max(nextFieldId, f.id + 1);
        }
        for (Conversation c : seed.conversations) conversations.put(c.id, c);
        legacyJwts.putAll(seed.legacy_jwts);
    }

    private static byte[] paintJpeg(int w, int h, Color color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, color.brighter(), w, h, color.darker()));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 150));
        int r = Math.min(w, h) / 3;
        g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", out);
        return out.toByteArray();
    }

    // ---- routing

    private interface Handler { Object handle(Call c) throws IOException; }

    private static final class Route {
        final String method; final Pattern path; final boolean auth; final Handler handler;
        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method; this.path = Pattern.compile(path); this.auth = auth; this.handler = handler;
        }
    }

    private static final class Call {
        final HttpExchange exchange; final Matcher match; final byte[] body;
        User user; Shop shop; String token;
        Call(HttpExchange exchange, Matcher match, byte[] body) { this.exchange = exchange; this.match = match; this.body = body; }
        int id() { return Integer.parseInt(match.group(1)); }
        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
    }

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    /** A non-JSON response body (images, the post page). */
    private static final class Raw {
        final String type; final byte[] bytes;
        Raw(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }

    private void route(String method, String path, boolean auth, Handler h) {
        routes.add(new Route(method, path, auth, h));
    }

    private void defineRoutes() {
        route("POST", V9 + "sessions", false, this::login);
        route("POST", V9 + "sessions/migrate", false, this::migrate);
        route("POST", V9 + "sessions/logout", true, this::logout);
        route("POST", V9 + "messages", true, this::postMessage);
        route("POST", V9 + "media", true, this::uploadMedia);
        route("GET", V9 + "media/(\\d+)", true, c -> mediaById(c.id()));
        route("GET", V9 + "postcategories", true, c -> new ArrayList<>(postcategories.values()));
        route("POST", V9 + "events", true, this::postEvents);
        route("GET", SHOP + "me", true, c -> shopUser(c.user, c.shop));
        route("POST", SHOP + "consents", true, this::consent);
        route("GET", SHOP + "shops", true, this::manageableShops);
        route("DELETE", SHOP + "options", true, this::deleteOptions);
        route("GET", SHOP + "campaigns", true, c -> shopCampaigns(c.shop, false));
        route("GET", SHOP + "campaigns/unapproved", true, c -> shopCampaigns(c.shop, true));
        route("POST", SHOP + "campaigns", true, this::createCampaign);
        route("PUT", SHOP + "campaigns/(\\d+)", true, this::updateCampaign);
        route("DELETE", SHOP + "campaigns/(\\d+)", true, this::deleteCampaign);
        route("GET", SHOP + "conversations/(open|waiting|resolved)", true, this::conversationList);
        route("GET", SHOP + "conversations/(\\d+)", true, c -> conversationDetails(conversationOf(c.shop, c.id())));
        route("GET", "/files/(\\d+)\\.(\\w+)", false, this::file);
        route("GET", "/posts/(\\d+)", false, this::postPage);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            baseUrl.set("http://" + (host != null ? host : "localhost:" + port()));
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = ex.getRequestMethod().toUpperCase();
            byte[] body = ex.getRequestBody().readAllBytes();
            Route found = null;
            Matcher match = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.path.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (r.method.equals(method)) { found = r; match = m; break; }
            }
            if (found == null) throw new ApiError(pathKnown ? 405 : 404, (pathKnown ? "method not allowed: " : "no such path: ") + method + " " + path);
            Object result;
            synchronized (this) {
                Call call = new Call(ex, match, body);
                if (found.auth) authenticate(call);
                result = found.handler.handle(call);
            }
            if (result instanceof Raw raw) send(ex, 200, raw.type, raw.bytes);
            else send(ex, 200, "application/json; charset=utf-8", json.toJson(result).getBytes(StandardCharsets.UTF_8));
        } catch (ApiError e) {
            sendError(ex, e.status, e.getMessage());
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | ClassCastException e) {
            sendError(ex, 400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, 500, "server error: " + e);
        } finally {
            baseUrl.remove();
            ex.close();
        }
    }

    private void sendError(HttpExchange ex, int status, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("error", message);
        send(ex, status, "application/json; charset=utf-8", json.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private void authenticate(Call c) {
        String header = c.header("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        Integer userId = token == null ? null : sessions.get(token);
        if (userId == null) throw new ApiError(401, "missing, unknown or ended session");
        c.token = token;
        c.user = users.get(userId);
        int shopId = c.user.shop_id;
        String shopHeader = c.header("X-Shop-Id");
        if (shopHeader != null && !shopHeader.isBlank()) {
            try {
                shopId = Integer.parseInt(shopHeader.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "X-Shop-Id is not a number");
            }
        }
        if (!c.user.shop_ids.contains(shopId)) throw new ApiError(403, "user " + c.user.id + " may not manage shop " + shopId);
        c.shop = shops.get(shopId);
        if (c.shop == null) throw new ApiError(404, "no shop " + shopId);
    }

    // ---- request body helpers

    private JsonObject object(Call c) {
        JsonElement e = JsonParser.parseString(new String(c.body, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) throw new ApiError(400, "expected a JSON object body");
        return e.getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private <T> T parse(Call c, Class<T> type) {
        T value = json.fromJson(new String(c.body, StandardCharsets.UTF_8), type);
        if (value == null) throw new ApiError(400, "empty body");
        return value;
    }

    // ---- sessions

    private Object login(Call c) {
        JsonObject o = object(c);
        String email = string(o, "email"), password = string(o, "password");
        for (User u : users.values()) {
            if (email != null && u.email.equalsIgnoreCase(email.trim()) && u.password.equals(password)) return newSession(u);
        }
        throw new ApiError(401, "invalid email or password");
    }

    private Object migrate(Call c) {
        JsonObject o = object(c);
        String type = string(o, "type");
        if (type != null && !type.equals("shop-users")) throw new ApiError(400, "unsupported token type " + type);
        Integer userId = legacyJwts.get(string(o, "jwt"));
        if (userId == null || !users.containsKey(userId)) throw new ApiError(401, "unknown legacy token");
        return newSession(users.get(userId));
    }

    private Map<String, Object> newSession(User u) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, u.id);
        return Map.of("token", token);
    }

    private Object logout(Call c) {
        sessions.remove(c.token);
        return Map.of("status", "signed_out");
    }

    // ---- user, shops, options, events

    private Map<String, Object> shopUser(User u, Shop s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", u.id);
        out.put("email", u.email);
        out.put("should_consent", u.should_consent);
        out.put("shop", s);
        return out;
    }

    private Object consent(Call c) {
        c.user.should_consent = false;
        return Map.of("type", "eula");
    }

    private Object manageableShops(Call c) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int id : c.user.shop_ids) {
            Shop s = shops.get(id);
            if (s == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.id);
            m.put("name", s.name);
            m.put("logo", s.logo_media_id == null ? null : media.get(s.logo_media_id));
            out.add(m);
        }
        return out;
    }

    private Object deleteOptions(Call c) {
        JsonElement list = object(c).get("parameter_options");
        if (list == null || !list.isJsonArray()) throw new ApiError(400, "parameter_options must be a list");
        List<String> remove = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray()) remove.add(e.getAsString());
        if (c.shop.parameter_options != null) c.shop.parameter_options.removeAll(remove);
        List<String> left = c.shop.parameter_options == null ? List.of() : c.shop.parameter_options;
        return Map.of("parameter_options", left);
    }

    private Object postEvents(Call c) {
        JsonElement e = JsonParser.parseString(new String(c.body, StandardCharsets.UTF_8));
        if (!e.isJsonArray()) throw new ApiError(400, "expected a JSON list of events");
        List<Map<String, Object>> received = new ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            if (!item.isJsonObject() || !item.getAsJsonObject().has("type")) throw new ApiError(400, "each event must be an object with a type");
            received.add(json.fromJson(item, MAP_TYPE));
        }
        events.addAll(received);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", 200);
        out.put("status", "queued");
        out.put("body", received);
        return out;
    }

    // ---- media

    private Urls urlsFor(Media m) {
        Urls u = new Urls();
        u.original = baseUrl.get() + "/files/" + m.id + "." + m.filetype;
        u.large = u.original;
        u.mobile = u.original;
        u.thumbnail = u.original;
        return u;
    }

    private Media mediaById(int id) {
        Media m = media.get(id);
        if (m == null) throw new ApiError(404, "no media " + id);
        return m;
    }

    private Object uploadMedia(Call c) {
        String type = c.header("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) throw new ApiError(400, "expected multipart/form-data");
        Part file = Models.parseMultipart(c.body, type).get("file");
        if (file == null || file.data.length == 0) throw new ApiError(400, "missing part 'file'");
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(file.data));
        } catch (IOException e) {
            img = null;
        }
        if (img == null) throw new ApiError(400, "part 'file' is not a readable image");
        Media m = new Media();
        m.id = nextMediaId++;
        m.filetype = fileType(file);
        m.bytes = file.data;
        m.width = img.getWidth();
        m.height = img.getHeight();
        media.put(m.id, m);
        return m;
    }

    /** "jpeg", "png", ... from the part's file name, else its content type. */
    private static String fileType(Part p) {
        String name = p.filename == null ? "" : p.filename.toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if (name.contains(".") && ext.matches("[a-z0-9]{1,5}")) return ext;
        String type = p.contentType == null ? "" : p.contentType.toLowerCase();
        return type.matches("image/[a-z0-9]{1,5}") ? type.substring(6) : "jpeg";
    }

    private Object file(Call c) {
        Media m = media.get(c.id());
        if (m == null || m.bytes == null || !m.filetype.equalsIgnoreCase(c.match.group(2))) throw new ApiError(404, "no such file");
        String ext = m.filetype.equals("jpg") ? "jpeg" : m.filetype;
        return new Raw("image/" + ext, m.bytes);
    }

    // ---- campaigns

    private List<Campaign> shopCampaigns(Shop shop, boolean onlyUnapproved) {
        List<Campaign> out = new ArrayList<>();
        for (Campaign k : campaigns.values()) {
            if (k.shop_id == shop.id && k.deleted_at == null && (!onlyUnapproved || !k.approved)) out.add(k);
        }
        return out;
    }

    private Campaign campaignOf(Shop shop, int id) {
        Campaign k = campaigns.get(id);
        if (k == null || k.shop_id != shop.id || k.deleted_at != null) throw new ApiError(404, "no campaign " + id + " in shop " + shop.id);
        return k;
    }

    private Object createCampaign(Call c) {
        Campaign in = parse(c, Campaign.class);
        Campaign k = new Campaign();
        k.id = nextCampaignId++;
        k.shop_id = c.shop.id;
        k.author_type = in.author_type != null ? in.author_type : "ShopUser";
        k.mall_visits = 0;
        k.created_at = new Date();
        applyEdits(k, in, c.shop);
        campaigns.put(k.id, k);
        return k;
    }

    private Object updateCampaign(Call c) {
        Campaign k = campaignOf(c.shop, c.id());
        applyEdits(k, parse(c, Campaign.class), c.shop);
        return k;
    }

    private Object deleteCampaign(Call c) {
        Campaign k = campaignOf(c.shop, c.id());
        k.deleted_at = new Date();
        k.updated_at = k.deleted_at;
        return k;
    }

    /** Checks a campaign body and copies its editable parts onto the stored one (new ids for id -1). */
    private void applyEdits(Campaign k, Campaign in, Shop shop) {
        if (in.name == null || in.name.isBlank()) throw new ApiError(400, "campaign name is required");
        List<PostPeriod> periods = in.postperiods == null ? List.of() : in.postperiods;
        for (PostPeriod p : periods) {
            if (p.start == null || p.stop == null) throw new ApiError(400, "postperiod needs start and stop");
            if (p.stop.before(p.start)) throw new ApiError(400, "postperiod stops before it starts");
            if (p.id == null || p.id <= 0) p.id = nextPeriodId++;
        }
        List<PostField> fields = in.postfields == null ? List.of() : in.postfields;
        for (PostField f : fields) {
            if (f.content == null) throw new ApiError(400, "postfield content is required");
            if (f.postfieldtype_id == 6) {
                try {
                    if (!JsonParser.parseString(f.content).isJsonObject()) throw new ApiError(400, "coupon content must be a JSON object string");
                } catch (JsonParseException e) {
                    throw new ApiError(400, "coupon content is not JSON: " + e.getMessage());
                }
            }
            if (f.id == null || f.id <= 0) f.id = nextFieldId++;
        }
        Media thumb = null;
        if (in.thumbnail != null) {
            thumb = media.get(in.thumbnail.id);
            if (thumb == null && (in.thumbnail.urls == null || in.thumbnail.urls.original == null)) throw new ApiError(400, "unknown thumbnail media " + in.thumbnail.id);
            if (thumb == null) thumb = in.thumbnail;
        }
        k.name = in.name.trim();
        k.postperiods = new ArrayList<>(periods);
        k.postfields = new ArrayList<>(fields);
        k.postcategories = resolveCategories(in.postcategories);
        k.thumbnail = thumb;
        k.collectible = in.collectible;
        k.parameters = in.parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(in.parameters);
        k.approved = in.approved;
        k.updated_at = new Date();
        // Option values used in parameters join the shop's list the app offers next time.
        for (List<String> options : k.parameters.values()) {
            for (String o : options == null ? List.<String>of() : options) {
                if (shop.parameter_options == null) shop.parameter_options = new ArrayList<>();
                if (!o.isBlank() && !shop.parameter_options.contains(o)) shop.parameter_options.add(o);
            }
        }
    }

    private List<Category> resolveCategories(List<Category> given) {
        List<Category> out = new ArrayList<>();
        for (Category c : given == null ? List.<Category>of() : given) {
            Category known = postcategories.get(c.id);
            if (known == null) throw new ApiError(400, "unknown postcategory " + c.id);
            if (!out.contains(known)) out.add(known);
        }
        return out;
    }

    private Object postPage(Call c) {
        Campaign k = campaigns.get(c.id());
        if (k == null) throw new ApiError(404, "no post " + c.id());
        String text = "";
        if (!k.postfields.isEmpty()) {
            try {
                text = string(JsonParser.parseString(k.postfields.get(0).content).getAsJsonObject(), "text");
            } catch (RuntimeException ignored) {
                // not coupon JSON: show the name only
            }
        }
        String img = k.thumbnail == null ? "" : "<img style=\"max-width:100%\" src=\"" + json.toJsonTree(k.thumbnail).getAsJsonObject()
                .getAsJsonObject("urls").get("original").getAsString() + "\">";
        String html = "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(k.name)
                + "</title></head><body><h1>" + escape(k.name) + "</h1>" + img + "<p>" + escape(text == null ? "" : text) + "</p></body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- conversations

    private Conversation conversationOf(Shop shop, int id) {
        Conversation v = conversations.get(id);
        if (v == null || v.shop_id != shop.id) throw new ApiError(404, "no conversation " + id + " in shop " + shop.id);
        return v;
    }

    private static long lastActivity(Conversation v) {
        long t = 0;
        for (Message m : v.messages) if (m.updated_at != null) t = Math.max(t, m.updated_at.getTime());
        return t;
    }

    private Object conversationList(Call c) {
        Set<String> states = TABS.get(c.match.group(1));
        List<Conversation> found = new ArrayList<>();
        for (Conversation v : conversations.values()) if (v.shop_id == c.shop.id && states.contains(v.state)) found.add(v);
        found.sort(Comparator.comparingLong(StubServer::lastActivity).reversed());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Conversation v : found) {
            Campaign k = campaigns.get(v.campaign_id);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", v.id);
            r.put("guest_name", v.guest.get("first_name"));
            r.put("guest_full_name", v.guest.get("full_name"));
            r.put("post_name", k == null ? null : k.name);
            r.put("thumbnail", k == null ? null : k.thumbnail);
            r.put("state", v.state);
            r.put("pickup_deadline", v.pickup_deadline);
            out.add(r);
        }
        return out;
    }

    private Map<String, Object> conversationDetails(Conversation v) {
        Map<String, Object> guest = new LinkedHashMap<>();
        guest.put("first_name", v.guest.getOrDefault("first_name", ""));
        guest.put("full_name", v.guest.getOrDefault("full_name", ""));
        guest.put("phone", v.guest.get("phone"));
        List<Map<String, Object>> messages = new ArrayList<>();
        for (Message m : v.messages) messages.add(messageJson(m, v));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", v.id);
        out.put("state", v.state);
        out.put("guest", guest);
        out.put("messages", messages);
        return out;
    }

    private Map<String, Object> messageJson(Message m, Conversation v) {
        Map<String, Object> post = null;
        Campaign k = campaigns.get(v.campaign_id);
        if (m.with_post && k != null) {
            post = new LinkedHashMap<>();
            post.put("name", k.name);
            post.put("url", baseUrl.get() + "/posts/" + k.id);
            post.put("thumbnail", k.thumbnail);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("content", m.content);
        out.put("updated_at", m.updated_at);
        out.put("post", post);
        out.put("sender_type", m.sender_type);
        return out;
    }

    private Object postMessage(Call c) {
        JsonObject o = object(c);
        JsonElement id = o.get("conversation_id");
        if (id == null || !id.isJsonPrimitive() || !((JsonPrimitive) id).isNumber()) throw new ApiError(400, "conversation_id is required");
        String content = string(o, "content");
        if (content == null) throw new ApiError(400, "content is required");
        String action = string(o, "action") == null ? "SHOP_MESSAGE" : string(o, "action");
        if (!WAITING_ACTIONS.contains(action) && !PICKUP_ACTIONS.contains(action)) throw new ApiError(400, "unknown action " + action);
        Conversation v = conversationOf(c.shop, id.getAsInt());
        Set<String> allowed = ALLOWED.getOrDefault(v.state, Set.of());
        if (!allowed.contains(action)) throw new ApiError(409, "action " + action + " is not possible in state " + v.state);
        switch (action) {
            case "ITEM_AVAILABLE" -> {
                v.state = "READY_FOR_PICKUP";
                v.pickup_deadline = new Date(System.currentTimeMillis() + PICKUP_WINDOW_MS);
            }
            case "ITEM_NOT_AVAILABLE", "SHOP_DECLINE" -> v.state = "SHOP_DECLINED";
            case "PICKED_UP" -> v.state = "PICKED_UP";
            case "NOT_PICKED_UP" -> v.state = "NOT_PICKED_UP";
            default -> { // SHOP_MESSAGE: the shop has answered, so the guest is next
                if (v.state.equals("WAITING_FOR_SHOP")) v.state = "WAITING_FOR_GUEST";
                else if (v.state.equals("RFP_WFS")) v.state = "READY_FOR_PICKUP";
            }
        }
        Message m = new Message();
        m.content = content;
        m.updated_at = new Date();
        m.sender_type = "ShopUser";
        v.messages.add(m);
        return messageJson(m, v);
    }
}
