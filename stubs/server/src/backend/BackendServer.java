package backend;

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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Replaces the app's own back end, which can't be had here: the routes NetworkManager names under
 * "api/v2/", the terms page "<lang>/webview/terms-and-conditions" and the files the data points
 * at (images, podcast audio, document PDFs, all made on request). It also holds a plain stand-in
 * of WeChat's OAuth sign-in service ("sns/oauth2/access_token"). Its data is stubs/server/data.json,
 * held in memory and changed by calls; text given as {"en":..,"it":..} is answered in the asked
 * language, and paths starting with "/files/" are answered as URLs of this server.
 * Tests use BackendServer.start(port) and stop(); main(port) runs it alone (port 0 picks one).
 */
public class BackendServer {
    private static final String DATA_FILE = "stubs/server/data.json";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] USER_FIELDS = {"id", "first_name", "last_name", "email", "gender", "lang", "unit", "jwt"};
    private static final Set<String> AUTH_ROUTES = Set.of("user", "user/update", "user/changepwd", "user/tracker", "user/podcast/add", "user/addLoggedUserToShop");
    private static final int MP3_FRAMES = 240;
    private static final int MP3_FRAME_SIZE = 417;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String dataText;
    private final JsonObject db;
    private final HttpServer http;
    private volatile Reply next;

    private BackendServer(int port) throws IOException {
        dataText = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        db = JsonParser.parseString(dataText).getAsJsonObject();
        for (JsonElement user : db.getAsJsonArray("users")) {
            user.getAsJsonObject().addProperty("jwt", UUID.randomUUID().toString());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Gives the next request, whatever it asks, this status and body: for tests of replies the data never gives. */
    public void replyOnce(int status, String body) {
        next = new Reply(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(Integer.parseInt(args[0]));
        System.out.println("Back end at http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    /** One answer: status, content type and body bytes (sent with their Content-Length). */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply = next;
        next = null;
        try {
            if (reply == null) reply = route(exchange);
        } catch (RuntimeException e) {
            reply = fail(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());

        if (path.startsWith("/files/")) return file(path);
        if (path.equals("/sns/oauth2/access_token")) return weChatToken(query);
        if (path.matches("/\\w+/webview/terms-and-conditions")) return termsPage(path.split("/")[1], query.get("shop_id"));
        if (!path.startsWith("/api/v2/")) return fail(404, "Not found.");
        if (!exchange.getRequestMethod().equals("POST")) return fail(405, "Method not allowed.");

        String route = path.substring("/api/v2/".length());
        Map<String, String> f = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String lang = f.getOrDefault("lang", "en");
        JsonObject user = userByToken(exchange.getRequestHeaders().getFirst("Authorization"));
        if (AUTH_ROUTES.contains(route) && user == null) return fail(401, "Unauthenticated.");

        switch (route) {
            case "user/register":
                if (f.getOrDefault("email", "").isEmpty() || find("users", "email", f.get("email")) != null) {
                    return fail(422, "The email has already been taken.");
                }
                return userReply(newUser(f, "first_name", "last_name", "email", "password", "gender", "lang", "shop_id", "tour_id"));
            case "user/guestregister": {
                JsonObject guest = newUser(f, "lang", "unit", "shop_id", "tour_id");
                guest.addProperty("first_name", "Guest");
                return userReply(guest);
            }
            case "user/socialregister": {
                JsonObject social = find("users", u -> str(u, "provider").equals(f.get("provider")) && str(u, "provider_id").equals(f.get("provider_id")));
                if (social == null) {
                    social = newUser(f, "first_name", "last_name", "email", "lang", "provider", "provider_id", "shop_id", "tour_id");
                }
                return userReply(social);
            }
            case "user/login": {
                JsonObject found = find("users", "email", f.get("email"));
                if (found == null || !f.getOrDefault("password", "").equals(str(found, "password"))) {
                    return fail(422, "These credentials do not match our records.");
                }
                return userReply(found);
            }
            case "user/forgot":
                if (find("users", "email", f.get("email")) == null) return fail(422, "We can't find a user with that e-mail address.");
                return ok("We have e-mailed your password reset link.", null, lang);
            case "user/changepwd":
                if (!f.getOrDefault("old_password", "").equals(str(user, "password"))) return fail(422, "The old password is not correct.");
                user.addProperty("password", f.get("password"));
                return ok("The password has been changed.", null, lang);
            case "user/update":
                for (String key : new String[]{"first_name", "last_name", "gender", "unit", "lang"}) {
                    if (f.containsKey(key)) user.addProperty(key, f.get(key));
                }
                return userReply(user);
            case "user":
                return userReply(user);
            case "user/tracker":
                user.addProperty("device", f.get("data"));
                return ok("", null, lang);
            case "user/podcast/add":
                if (find("podcasts", "id", f.get("data")) == null) return fail(422, "Unknown podcast.");
                if (!user.has("podcasts")) user.add("podcasts", new JsonArray());
                user.getAsJsonArray("podcasts").add(Integer.parseInt(f.get("data")));
                return ok("", null, lang);
            case "user/addLoggedUserToShop": {
                JsonObject tour = find("tours", "id", f.get("tour_id"));
                if (tour == null) return fail(422, "Unknown tour.");
                user.add("tour_id", tour.get("id"));
                user.add("shop_id", tour.get("shop_id"));
                return userReply(user);
            }
            case "tour/validatepin": {
                JsonObject tour = find("tours", "pin", f.get("pin"));
                if (tour == null) return fail(422, "The PIN is not valid.");
                JsonObject shopData = new JsonObject();
                shopData.add("id", tour.get("id"));
                shopData.add("pin", tour.get("pin"));
                shopData.add("shop_id", tour.get("shop_id"));
                shopData.add("shop_name", find("shops", "id", str(tour, "shop_id")).get("name"));
                shopData.add("is_guest_allowed", tour.get("is_guest_allowed"));
                shopData.add("terms_and_conditions", find("terms", "shop_id", str(tour, "shop_id")).get("html"));
                return ok("", shopData, lang);
            }
            case "shop/hoteldemo":
                return customerFeed("1", lang);
            case "feed":
            case "feed/tour":
                return feed(route.equals("feed/tour"), f, lang);
            case "search/location":
                return ok("", select("locations", l -> str(l, "city_id").equals(query.get("city_id")) && str(l, "lang").equals(lang)), lang);
            case "documents/validate": {
                JsonObject folder = find("folders", "secure_code", f.get("secure_code"));
                if (folder == null) return fail(422, "The secure code is not valid.");
                return ok("", folderWithDocuments(folder), lang);
            }
            case "documents/fetch": {
                JsonArray folders = new JsonArray();
                for (JsonElement asked : JsonParser.parseString(f.get("data")).getAsJsonObject().getAsJsonArray("folders")) {
                    JsonObject folder = find("folders", "pin", str(asked.getAsJsonObject(), "pin"));
                    if (folder != null) folders.add(folderWithDocuments(folder));
                }
                JsonObject data = new JsonObject();
                data.add("folders", folders);
                return ok("", data, lang);
            }
            default:
                if (route.startsWith("shop/")) return customerFeed(route.substring("shop/".length()), lang);
                if (route.startsWith("services/setting/")) {
                    String key = route.substring("services/setting/".length());
                    return ok("", select("settings", s -> key.equals(str(s, "key"))), lang);
                }
                return fail(404, "Not found.");
        }
    }

    /** The feed of a tour (feed/tour) or of a shop's tours (feed): rows in lang changed after last_update. */
    private Reply feed(boolean ofTour, Map<String, String> f, String lang) {
        Set<String> cityIds = new HashSet<>();
        for (JsonElement tour : select("tours", t -> ofTour ? str(t, "id").equals(f.get("tour_id")) : str(t, "shop_id").equals(f.get("shop_id")))) {
            tour.getAsJsonObject().getAsJsonArray("city_ids").forEach(id -> cityIds.add(id.getAsString()));
        }
        if (ofTour && cityIds.isEmpty()) return fail(422, "Unknown tour.");
        Set<String> locationIds = new HashSet<>();
        select("locations", l -> cityIds.contains(str(l, "city_id"))).forEach(l -> locationIds.add(str(l.getAsJsonObject(), "id")));
        String since = f.getOrDefault("last_update", "");
        Predicate<JsonObject> fresh = row -> str(row, "lang").equals(lang) && str(row, "updated_at").compareTo(since) > 0;

        JsonObject data = new JsonObject();
        data.add("city", select("cities", c -> cityIds.contains(str(c, "id")) && fresh.test(c)));
        data.add("location", select("locations", l -> locationIds.contains(str(l, "id")) && fresh.test(l)));
        data.add("podcast", select("podcasts", p -> locationIds.contains(str(p, "location_id")) && fresh.test(p)));
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.addProperty("server_time", LocalDateTime.now().format(TIME));
        return json(200, body, lang);
    }

    /** A shop with its services, promotions, partners and events (each with its media) and its ACL. */
    private Reply customerFeed(String shopId, String lang) {
        JsonObject shop = find("shops", "id", shopId);
        if (shop == null) return fail(404, "Shop not found.");
        JsonObject data = new JsonObject();
        data.add("shop", shop);
        data.add("service", withGallery("services", "Service", shopId));
        data.add("promotions", withGallery("promotions", "Promotion", shopId));
        data.add("partners", withGallery("partners", "Partner", shopId));
        data.add("events", withGallery("events", "Event", shopId));
        JsonObject acl = new JsonObject();
        acl.add("documents", find("acl", "shop_id", shopId).get("documents"));
        JsonArray acls = new JsonArray();
        acls.add(acl);
        data.add("acl", acls);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return json(200, body, lang);
    }

    private JsonArray withGallery(String table, String model, String shopId) {
        JsonArray items = select(table, row -> str(row, "shop_id").equals(shopId));
        for (JsonElement item : items) {
            String id = str(item.getAsJsonObject(), "id");
            item.getAsJsonObject().add("gallery", select("media", m -> model.equals(str(m, "model")) && id.equals(str(m, "model_id"))));
        }
        return items;
    }

    private JsonObject folderWithDocuments(JsonObject folder) {
        JsonObject copy = folder.deepCopy();
        copy.remove("secure_code");
        copy.add("documents", select("documents", d -> str(d, "model_id").equals(str(folder, "id"))));
        return copy;
    }

    private JsonObject newUser(Map<String, String> f, String... keys) {
        JsonObject user = new JsonObject();
        JsonArray users = db.getAsJsonArray("users");
        user.addProperty("id", users.size() == 0 ? 1 : users.get(users.size() - 1).getAsJsonObject().get("id").getAsInt() + 1);
        user.addProperty("first_name", "");
        user.addProperty("last_name", "");
        user.addProperty("email", "");
        user.addProperty("gender", "M");
        user.addProperty("lang", "en");
        user.addProperty("unit", "km");
        for (String key : keys) {
            if (f.containsKey(key)) user.addProperty(key, f.get(key));
        }
        user.addProperty("jwt", UUID.randomUUID().toString());
        users.add(user);
        return user;
    }

    private JsonObject userByToken(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        return find("users", "jwt", header.substring("Bearer ".length()));
    }

    private Reply userReply(JsonObject user) {
        JsonObject shown = new JsonObject();
        for (String key : USER_FIELDS) shown.add(key, user.get(key));
        return ok("", shown, user.get("lang").getAsString());
    }

    /** The first row of a table whose key equals a non-empty value, or null. */
    private JsonObject find(String table, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        return find(table, row -> value.equals(str(row, key)));
    }

    private JsonObject find(String table, Predicate<JsonObject> match) {
        for (JsonElement row : db.getAsJsonArray(table)) {
            if (match.test(row.getAsJsonObject())) return row.getAsJsonObject();
        }
        return null;
    }

    /** Copies of the rows of a table that match. */
    private JsonArray select(String table, Predicate<JsonObject> match) {
        JsonArray result = new JsonArray();
        for (JsonElement row : db.getAsJsonArray(table)) {
            if (match.test(row.getAsJsonObject())) result.add(row.deepCopy());
        }
        return result;
    }

    private static String str(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }

    private Reply ok(String msg, JsonElement data, String lang) {
        JsonObject body = new JsonObject();
        body.addProperty("error", false);
        body.addProperty("msg", msg);
        if (data != null) body.add("data", data);
        return json(200, body, lang);
    }

    private Reply fail(int status, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("error", true);
        body.addProperty("msg", msg);
        return json(status, body, "en");
    }

    private Reply json(int status, JsonElement body, String lang) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(shown(body, lang)).getBytes(StandardCharsets.UTF_8));
    }

    /** A copy with {"en":..,"it":..} texts in lang (else en) and "/files/" paths as this server's URLs. */
    private JsonElement shown(JsonElement element, String lang) {
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            element.getAsJsonArray().forEach(e -> copy.add(shown(e, lang)));
            return copy;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("en") && object.get("en").isJsonPrimitive()) return object.has(lang) ? object.get(lang) : object.get("en");
            JsonObject copy = new JsonObject();
            object.entrySet().forEach(e -> copy.add(e.getKey(), shown(e.getValue(), lang)));
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsString().startsWith("/files/")) {
            return new JsonPrimitive("http://127.0.0.1:" + getPort() + element.getAsString());
        }
        return element;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    /** WeChat's code exchange: the openid is derived from the code. */
    private Reply weChatToken(Map<String, String> query) {
        // Only code and grant_type are checked here; appid and secret are ignored, unlike WeChat's
        // service, which rejects an unknown app or a wrong secret.
        if (query.getOrDefault("code", "").isEmpty() || !"authorization_code".equals(query.get("grant_type"))) {
            return new Reply(400, "application/json", "{\"errcode\":40029,\"errmsg\":\"invalid code\"}".getBytes(StandardCharsets.UTF_8));
        }
        // The reply has no refresh_token or scope field, unlike WeChat's, which sends both
        // alongside access_token, expires_in and openid.
        JsonObject body = new JsonObject();
        body.addProperty("access_token", "access-" + query.get("code"));
        body.addProperty("expires_in", 7200);
        body.addProperty("openid", "openid-" + query.get("code"));
        return new Reply(200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply termsPage(String lang, String shopId) {
        JsonObject terms = find("terms", "shop_id", shopId);
        if (terms == null) return new Reply(404, "text/html; charset=utf-8", "<p>Not found.</p>".getBytes(StandardCharsets.UTF_8));
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + str(find("shops", "id", shopId), "name")
                + "</title></head><body>" + shown(terms.get("html"), lang).getAsString() + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A file the data points at, made on request: silent MP3 frames, a one-colour image or a one-page PDF. */
    private Reply file(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!dataText.contains("\"" + path + "\"")) return new Reply(404, "text/plain", "Not found.".getBytes(StandardCharsets.UTF_8));
        if (name.endsWith(".mp3")) {
            byte[] audio = new byte[MP3_FRAMES * MP3_FRAME_SIZE];
            for (int i = 0; i < audio.length; i += MP3_FRAME_SIZE) {
                // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono; zero side info and data play as silence.
                audio[i] = (byte) 0xFF;
                audio[i + 1] = (byte) 0xFB;
                audio[i + 2] = (byte) 0x90;
                audio[i + 3] = (byte) 0xC4;
            }
            return new Reply(200, "audio/mpeg", audio);
        }
        if (name.endsWith(".pdf")) return new Reply(200, "application/pdf", pdf(name.substring(0, name.length() - 4)));
        boolean png = name.endsWith(".png");
        BufferedImage image = png ? new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB) : new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xFFFF) / 65536f, 0.45f, 0.85f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, png ? "png" : "jpg", out);
        return new Reply(200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    private static byte[] pdf(String title) {
        String content = "BT /F1 24 Tf 72 760 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
