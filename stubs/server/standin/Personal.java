/*
 * Stand-in server (see README): a user's own things. Schedules (1SCT100-102), tickets sent with
 * LNWInterface 0x0601 (1SCT120, 1UCT120), a partner's events (1SCT007), and notifications: sent with
 * 0xF005, which stores them per device and queues their pushes in push_queue, listed, cleared and
 * removed with 0xF002-0xF004.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quanebex.ozapi.OZFLNWInterface;

final class Personal {
    private static final int NEED_ITEM = OZFLNWInterface.OZFLNWInterfaceErrorCodeNeedItem;
    private static final int SESSION = OZFLNWInterface.OZFLNWInterfaceErrorCodeSession;
    /** A schedule the user owns or that is shared with them (parameters: the user, twice). */
    private static final String VISIBLE = "(s.owner_seq = ? OR EXISTS (SELECT 1 FROM schedule_shares h WHERE h.schedule_seq = s.seq AND h.user_seq = ?))";
    private static final Pattern FIELD = Pattern.compile("\\{(\\w+)\\}");
    /** The link the app puts in a ticket's "url" (OZFUtils.convertLinkTag). */
    private static final Pattern LINK = Pattern.compile("<a href=\"https?://[^\"<>]*\">[^<>]*</a>");

    /** Ticket contents (HTML) by info code, and notification texts by message key. */
    private static final Map<String, String> TICKETS = new HashMap<>();
    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        TICKETS.put("noti_reply_message", "Your post on {board_title} has a reply.<br>{url}");
        TICKETS.put("noti_ca_message", "{writer_name} commented on your post \"{post_subject}\".<br>{url}");
        TICKETS.put("noti_cm_message", "{writer_name} mentioned you in a comment on \"{post_subject}\".<br>{url}");
        MESSAGES.put("msg_push_new_post", "New post on {board_title}: {post_subject}");
        MESSAGES.put("msg_push_reply_post", "Your post on {board_title} has a reply");
        MESSAGES.put("msg_push_new_comment", "{writer_name} commented on \"{post_subject}\" ({board_title})");
        MESSAGES.put("msg_push_cmt_mention", "{writer_name} mentioned you on \"{post_subject}\" ({board_title})");
    }

    private Personal() {
    }

    static void register(StandInServer server) {
        // Schedules: ["", rowCount, offset], then [seq, ""] for a read and its shared users.
        server.queries.put("1SCT100", call -> {
            int user = call.user(514);
            int total = Integer.parseInt(call.store().value("SELECT COUNT(*) FROM schedules s WHERE " + VISIBLE, user, user));
            return StandInServer.numbered(call.store().table("SELECT s.original_seq, s.seq, s.start_date, s.end_date,"
                    + " CASE WHEN s.end_date < ? THEN 1 ELSE 0 END, s.subject, s.text,"
                    + " (SELECT COUNT(*) FROM schedule_shares h WHERE h.schedule_seq = s.seq), s.has_file"
                    + " FROM schedules s WHERE " + VISIBLE + " ORDER BY s.start_date DESC, s.seq DESC LIMIT ? OFFSET ?",
                    Store.now(), user, user, call.intArg(1), call.intArg(2)), total, call.intArg(2));
        });
        server.queries.put("1SCT101", call -> {
            visibleSchedule(call);
            return call.store().table("SELECT s.original_seq, s.seq, s.start_date, s.end_date, CASE WHEN s.end_date < ? THEN 1 ELSE 0 END,"
                    + " s.subject, s.text, s.has_file FROM schedules s WHERE s.seq = ?", Store.now(), call.intArg(0));
        });
        server.queries.put("1SCT102", call -> call.store().table("SELECT u.nickname, u.point, u.profile_url FROM schedule_shares h"
                + " JOIN users u ON u.user_seq = h.user_seq WHERE h.schedule_seq = ? ORDER BY u.nickname", visibleSchedule(call)));

        // Tickets: [receiver nickname, info code, message JSON] from the signed-in user.
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDTicketSend, call -> {
            int sender = call.user(SESSION);
            String receiver = call.store().value("SELECT user_seq FROM users WHERE nickname = ?", call.arg(0));
            String template = TICKETS.get(call.arg(1));
            if (receiver == null || template == null) {
                throw new Call.Refusal(NEED_ITEM);
            }
            call.store().insert("INSERT INTO tickets (receiver_seq, sender_seq, info_code, content, write_date) VALUES (?, ?, ?, ?, ?)",
                    receiver, sender, call.arg(1), fill(template, call.arg(2), true), Store.now());
            return Collections.emptyList();
        });
        server.queries.put("1SCT120", call -> {
            int user = call.user(514);
            int total = Integer.parseInt(call.store().value("SELECT COUNT(*) FROM tickets WHERE receiver_seq = ?", user));
            return StandInServer.numbered(call.store().table("SELECT t.seq, t.write_date, t.read_date, t.content, t.sender_seq,"
                    + " u.user_id, u.name, u.nickname FROM tickets t JOIN users u ON u.user_seq = t.sender_seq"
                    + " WHERE t.receiver_seq = ? ORDER BY t.write_date DESC, t.seq DESC LIMIT ? OFFSET ?",
                    user, call.intArg(1), call.intArg(2)), total, call.intArg(2));
        });
        server.queries.put("1UCT120", call -> {
            int user = call.user(514);
            if (call.store().value("SELECT seq FROM tickets WHERE seq = ? AND receiver_seq = ?", call.intArg(0), user) == null) {
                throw new Call.Refusal(513);
            }
            call.store().update("UPDATE tickets SET read_date = ? WHERE seq = ? AND read_date = ''", Store.now(), call.intArg(0));
            return Collections.emptyList();
        });

        // A partner's events: [partner UUID]; each URL is the event's page on this server.
        server.queries.put("1SCT007", call -> {
            List<List<String>> rows = new ArrayList<>();
            for (List<String> event : call.store().table("SELECT seq, start_date, end_date, title_json FROM events WHERE partner_uuid = ? ORDER BY seq", call.arg(0))) {
                JsonObject urls = new JsonObject();
                for (Map.Entry<String, JsonElement> title : new JsonParser().parse(event.get(3)).getAsJsonObject().entrySet()) {
                    urls.addProperty(title.getKey(), call.server.httpBase() + "event/" + event.get(0));
                }
                rows.add(Arrays.asList(event.get(0), event.get(1), event.get(2), event.get(3), urls.toString()));
            }
            return rows;
        });

        // Notifications: [receiver nickname or "" for everyone, message key, data JSON, code, value].
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationSend, call -> {
            call.user(SESSION);
            String template = MESSAGES.get(call.arg(1));
            String receiver = call.arg(0).isEmpty() ? "" : call.store().value("SELECT user_seq FROM users WHERE nickname = ?", call.arg(0));
            if (template == null || receiver == null || call.arg(3).isEmpty()) {
                throw new Call.Refusal(NEED_ITEM);
            }
            String message = fill(template, call.arg(2), false);
            long now = System.currentTimeMillis() / 1000;
            for (List<String> device : receiver.isEmpty() ? call.store().table("SELECT device_id, permit_codes FROM devices")
                    : call.store().table("SELECT device_id, permit_codes FROM devices WHERE user_seq = ?", receiver)) {
                call.store().insert("INSERT INTO notifications (device_id, message, datetime, code, val) VALUES (?, ?, ?, ?, ?)",
                        device.get(0), message, now, call.arg(3), call.arg(4));
                if (permits(device.get(1), call.arg(3))) {
                    call.store().insert("INSERT INTO push_queue (device_id, message, code, val) VALUES (?, ?, ?, ?)",
                            device.get(0), message, call.arg(3), call.arg(4));
                }
            }
            return Collections.emptyList();
        });
        // [push service, device ID]: one JSON object per notification, newest first.
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationList, call -> {
            List<String> items = new ArrayList<>();
            for (List<String> row : call.store().table("SELECT message, datetime, code, val FROM notifications WHERE device_id = ?"
                    + " ORDER BY datetime DESC, seq DESC", device(call, 1).get(0))) {
                JsonObject item = new JsonObject();
                item.addProperty("message", row.get(0));
                item.addProperty("datetime", row.get(1));
                item.addProperty("code", row.get(2));
                item.addProperty("value", row.get(3));
                items.add(item.toString());
            }
            return items;
        });
        // ["YES"/"NO" all the user's devices, push service, device ID]
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationClear, call -> {
            for (String device : devices(call)) {
                call.store().update("DELETE FROM notifications WHERE device_id = ?", device);
            }
            return Collections.emptyList();
        });
        // ["YES"/"NO", push service, device ID, code, value]
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationRemove, call -> {
            for (String device : devices(call)) {
                call.store().update("DELETE FROM notifications WHERE device_id = ? AND code = ? AND val = ?", device, call.arg(3), call.arg(4));
            }
            return Collections.emptyList();
        });
    }

    /** The seq of argument 0 when the signed-in user may see that schedule, else a refusal. */
    private static int visibleSchedule(Call call) throws Call.Refusal {
        int user = call.user(514);
        if (call.store().value("SELECT s.seq FROM schedules s WHERE s.seq = ? AND " + VISIBLE, call.intArg(0), user, user) == null) {
            throw new Call.Refusal(513);
        }
        return call.intArg(0);
    }

    /**
     * Records the device of a notification request (its service and, when signed in, its user) and
     * gives its ID and user. A device that never registered its codes (0xF006) keeps NULL codes.
     */
    private static List<String> device(Call call, int index) throws Call.Refusal {
        String device = call.arg(index);
        if (device.isEmpty()) {
            throw new Call.Refusal(NEED_ITEM);
        }
        call.store().update("MERGE INTO devices (device_id, push_service) KEY (device_id) VALUES (?, ?)", device, call.arg(index - 1));
        if (call.session.userSeq != null) {
            call.store().update("UPDATE devices SET user_seq = ? WHERE device_id = ?", call.session.userSeq, device);
        }
        return call.store().row("SELECT device_id, user_seq FROM devices WHERE device_id = ?", device);
    }

    /** The device of a clear or remove request, or with "YES" every device of its user. */
    private static List<String> devices(Call call) throws Call.Refusal {
        List<String> device = device(call, 2);
        List<String> ids = new ArrayList<>();
        if ("YES".equals(call.arg(0)) && !device.get(1).isEmpty()) {
            for (List<String> row : call.store().table("SELECT device_id FROM devices WHERE user_seq = ?", device.get(1))) {
                ids.add(row.get(0));
            }
        } else {
            ids.add(device.get(0));
        }
        return ids;
    }

    /** Whether a device's permitted codes (a JSON array, or "" when it never sent any) allow a code. */
    private static boolean permits(String codes, String code) {
        if (codes.isEmpty()) {
            return true;
        }
        try {
            for (JsonElement permitted : new JsonParser().parse(codes).getAsJsonArray()) {
                if (code.equals(permitted.getAsString())) {
                    return true;
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            // not a list of codes: nothing permitted
        }
        return false;
    }

    /** A template with each {field} taken from the data JSON; in HTML the text is escaped, a link kept. */
    private static String fill(String template, String json, boolean html) throws Call.Refusal {
        JsonObject data;
        try {
            data = new JsonParser().parse(json).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new Call.Refusal(NEED_ITEM);
        }
        Matcher field = FIELD.matcher(template);
        StringBuffer text = new StringBuffer();
        while (field.find()) {
            JsonElement value = data.get(field.group(1));
            String plain = value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
            if (html && !("url".equals(field.group(1)) && LINK.matcher(plain).matches())) {
                plain = plain.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            }
            field.appendReplacement(text, Matcher.quoteReplacement(plain));
        }
        return field.appendTail(text).toString();
    }
}
