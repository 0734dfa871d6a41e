/*
 * Stand-in server (see README): what the app fetches over HTTP: images and uploaded files, the static map, the place lookup, view counts, event and poll pages, shared-link pages and the push polling of PinocchioService.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Web {
    /** An answer: status, content type and body. */
    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Answers the part of the path after its prefix, with the query's parameters; null is 404. */
    private interface Page {
        Answer answer(String path, Map<String, String> query) throws IOException;
    }

    /** The web addresses of the shared links and the post type each shows. */
    private static final String[][] SHARED = {
            {"www/ccenter/notice/noticeview/", "1"}, {"www/ccenter/qna/qnaview/", "2"}, {"www/ccenter/faq/faqview/", "3"},
            {"www/ccenter/report/reportview/", "4"}, {"www/community/review/review_view/", "5"}, {"blog/community/info/info_view/", "6"}};
    /** Places farther than this from every asked coordinate are not given. */
    private static final double NEAR_KM = 20;
    private static final String NO_PUSH = "[{data:\"\"}]";

    private Web() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        route(server, "/image/file/", (path, query) -> image(server, path));
        route(server, "/maps/api/staticmap", (path, query) -> map(query));
        route(server, "/geodata/restaurant/", (path, query) -> places(store, query.get("coordinates")));
        route(server, "/count/", (path, query) -> {
            Matcher m = Pattern.compile("([0-9]+)/([0-9]+)/([0-9A-Za-z]+)").matcher(path);
            if (!m.matches()) {
                return null;
            }
            store.insert("INSERT INTO view_counts (type, seq, device_hash, at) VALUES (?, ?, ?, ?)",
                    Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3), Store.now());
            return text("text/plain", store.value("SELECT COUNT(*) FROM view_counts WHERE type = ? AND seq = ?",
                    Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
        });
        route(server, "/www/", (path, query) -> path.matches("[^/]+/poll/vote/[0-9]+") ? poll(store, path) : shared(store, "www/" + path));
        route(server, "/blog/", (path, query) -> shared(store, "blog/" + path));
        route(server, "/event/", (path, query) -> {
            if ("referer".equals(path)) {
                List<String> row = store.row("SELECT p.name, e.page_title FROM events e JOIN partners p ON p.uuid = e.partner_uuid"
                        + " WHERE e.seq = ? AND e.partner_uuid = ?", number(query.get("event")), query.getOrDefault("id", ""));
                return row == null ? null : page(row.get(1), "<p>" + escape(row.get(0)) + " invites you to " + escape(row.get(1)) + ".</p>");
            }
            List<String> row = path.matches("[0-9]+") ? store.row("SELECT page_title, page_text FROM events WHERE seq = ?", Integer.parseInt(path)) : null;
            return row == null ? null : page(row.get(0), "<p>" + escape(row.get(1)) + "</p>");
        });
        route(server, "/regist/", (path, query) -> {
            if (!path.matches("[0-9a-f]{32}[0-9]{14}")) {
                return null;
            }
            if (store.value("SELECT token FROM push_tokens WHERE token = ?", path) != null) {
                return new Answer(403, "text/plain", new byte[0]);
            }
            store.insert("INSERT INTO push_tokens (token, registered) VALUES (?, ?)", path, Store.now());
            return text("text/plain", "registered");
        });
        route(server, "/gcm/recv/", (path, query) -> pushes(store, path));
    }

    private static void route(StandInServer server, String prefix, Page page) {
        server.http().createContext(prefix, exchange -> {
            Answer answer;
            try {
                String path = exchange.getRequestURI().getPath();
                answer = page.answer(path.substring(Math.min(prefix.length(), path.length())), query(exchange));
            } catch (RuntimeException e) {
                answer = new Answer(400, "text/plain", new byte[0]);
            }
            if (answer == null) {
                answer = new Answer(404, "text/plain", new byte[0]);
            }
            reply(exchange, answer);
        });
    }

    private static void reply(HttpExchange exchange, Answer answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    /** A finished upload from the files folder, else a starting image. */
    private static Answer image(StandInServer server, String path) throws IOException {
        List<String> upload = server.store().row("SELECT mime FROM files WHERE path = ? AND received = size", path);
        File file = upload != null ? new File(server.filesDir(), path)
                : path.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") ? new File(new File(server.dataDir(), "files"), path) : null;
        if (file == null || !file.isFile()) {
            return null;
        }
        String type = upload != null ? upload.get(0) : URLConnection.guessContentTypeFromName(path);
        return new Answer(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    /** A placeholder for the map: a grey PNG of the asked size with the centre marked and written on it. */
    private static Answer map(Map<String, String> query) throws IOException {
        String center = query.get("center");
        // A centre that is not two comma-separated numbers gets a 404 here, whereas the Google
        // Static Maps API also accepts a place name or address as the centre.
        if (center == null || !center.matches("-?[0-9.]+,-?[0-9.]+")) {
            return null;
        }
        // Without a size parameter this stub falls back to 500x350, while the Google Static Maps
        // API requires size and answers with an error when it is missing.
        String[] size = query.getOrDefault("size", "500x350").split("x");
        int width = Math.max(1, Math.min(640, Integer.parseInt(size[0])));
        int height = Math.max(1, Math.min(640, Integer.parseInt(size[1])));
        // No map is drawn: the Google Static Maps API returns a rendered map of the area, but this
        // stub returns only a flat grey image with a red dot in the middle and the centre's
        // coordinates written near the bottom left. Every parameter other than center and size,
        // such as zoom, markers or format, is ignored.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE5E3DF));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.RED);
        g.fillOval(width / 2 - 6, height / 2 - 6, 12, 12);
        g.setColor(Color.BLACK);
        g.drawString(center, 8, height - 8);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Answer(200, "image/png", png.toByteArray());
    }

    /** The stored places near any of the coordinates (["lat,lng",...]), nearest first. */
    private static Answer places(Store store, String coordinates) {
        List<double[]> points = new ArrayList<>();
        for (String point : new Gson().fromJson(coordinates, String[].class)) {
            String[] latLng = point.split(",");
            points.add(new double[] {Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())});
        }
        List<Object[]> near = new ArrayList<>();
        for (List<String> place : store.table("SELECT name, address, lat, lon FROM places")) {
            double nearest = Double.MAX_VALUE;
            for (double[] point : points) {
                nearest = Math.min(nearest, km(point[0], point[1], Double.parseDouble(place.get(2)), Double.parseDouble(place.get(3))));
            }
            if (nearest <= NEAR_KM) {
                near.add(new Object[] {nearest, place});
            }
        }
        near.sort(Comparator.comparingDouble(entry -> (Double) entry[0]));
        JsonArray result = new JsonArray();
        for (Object[] entry : near) {
            @SuppressWarnings("unchecked")
            List<String> place = (List<String>) entry[1];
            JsonObject item = new JsonObject();
            item.addProperty("name", place.get(0));
            item.addProperty("address", place.get(1));
            item.addProperty("latitude", place.get(2));
            item.addProperty("longitude", place.get(3));
            result.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("result", result);
        return text("application/json; charset=UTF-8", body.toString());
    }

    /** The great-circle distance in kilometres. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Answer poll(Store store, String path) {
        List<String> poll = store.row("SELECT question, answers FROM polls WHERE seq = ?", Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
        if (poll == null) {
            return null;
        }
        StringBuilder body = new StringBuilder("<p>").append(escape(poll.get(0))).append("</p><ul>");
        for (String answer : poll.get(1).split("\\|")) {
            body.append("<li>").append(escape(answer)).append("</li>");
        }
        return page(poll.get(0), body.append("</ul>").toString());
    }

    /** The page of a shared link: the stored post of the link's type, if it is there for everyone. */
    private static Answer shared(Store store, String path) {
        for (String[] link : SHARED) {
            if (path.startsWith(link[0]) && path.substring(link[0].length()).matches("[0-9]+")) {
                List<String> post = store.row("SELECT subject, body_html FROM posts WHERE seq = ? AND type = ? AND deleted = '0' AND hidden = '0'",
                        Integer.parseInt(path.substring(link[0].length())), Integer.parseInt(link[1]));
                return post == null ? null : page(post.get(0), "<h1>" + escape(post.get(0)) + "</h1>" + post.get(1));
            }
        }
        return null;
    }

    /**
     * The pushes queued for the device whose name-based UUID starts the token, handed out once each
     * in the form PushManager.dispatchPinocchioMessage reads, or NO_PUSH.
     */
    private static Answer pushes(Store store, String token) {
        if (store.value("SELECT token FROM push_tokens WHERE token = ?", token) == null) {
            return null;
        }
        String device = null;
        for (List<String> row : store.table("SELECT device_id FROM devices UNION SELECT device_id FROM push_queue")) {
            String uuid = UUID.nameUUIDFromBytes(row.get(0).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            if (token.startsWith(uuid)) {
                device = row.get(0);
            }
        }
        List<List<String>> queued = device == null ? new ArrayList<>()
                : store.table("SELECT seq, code, val, message FROM push_queue WHERE device_id = ? AND delivered = '0' ORDER BY seq", device);
        if (queued.isEmpty()) {
            return text("application/json", NO_PUSH);
        }
        String count = store.value("SELECT COUNT(*) FROM notifications WHERE device_id = ?", device);
        JsonArray list = new JsonArray();
        for (List<String> push : queued) {
            store.update("UPDATE push_queue SET delivered = '1' WHERE seq = ?", Integer.parseInt(push.get(0)));
            JsonObject data = new JsonObject();
            data.addProperty("value", push.get(1) + "||" + push.get(2));
            data.addProperty("count", count);
            data.addProperty("message", push.get(3));
            JsonObject entry = new JsonObject();
            entry.addProperty("data", data.toString());
            list.add(entry);
        }
        return text("application/json; charset=UTF-8", list.toString());
    }

    private static int number(String text) {
        return Integer.parseInt(text == null ? "" : text.trim());
    }

    /** A small HTML page; relative links (such as "file/x.png" in posts) resolve against the image address. */
    private static Answer page(String title, String body) {
        return text("text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><base href=\"/image/\"><title>"
                + escape(title) + "</title></head><body>" + body + "</body></html>");
    }

    private static Answer text(String type, String text) {
        return new Answer(200, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
