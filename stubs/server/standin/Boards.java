/*
 * Stand-in server (see README): boards of posts (the six board types), posting through LNWInterface 0x0501-0x0503, comments, bookmarks, search and the gallery.
 */
package standin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import net.quanebex.ozapi.OZFLNWInterface;

final class Boards {
    /** Per board type 1-6: the type ID of its posts in search, bookmark and gallery rows. */
    private static final String[] PREFIX = {"", "NOTICE", "SERVICEQNA", "FAQ", "ACCUSATION", "STORY", "BLOG"};
    /** Per board type: the columns of its list and read rows, as the app's parsers count them. */
    private static final int[] LIST_COLUMNS = {0, 19, 19, 17, 20, 20, 22};
    private static final int[] READ_COLUMNS = {0, 16, 16, 14, 16, 17, 19};

    private static final String FROM = " FROM posts p JOIN posts r ON r.seq = p.root_seq JOIN users u ON u.user_seq = p.writer_seq"
            + " WHERE p.deleted = '0'";
    /** A hidden post is for its writer and the writer of its thread; takes the caller twice. */
    private static final String READABLE = " (p.hidden = '0' OR p.writer_seq = ? OR r.writer_seq = ?)";
    /** Threads newest first, each root before its replies. */
    private static final String THREADS = " ORDER BY r.write_date DESC, r.group_seq DESC, CASE WHEN p.seq = p.root_seq THEN 0 ELSE 1 END,"
            + " p.write_date, p.seq";
    private static final String COLUMNS = "SELECT p.seq, p.root_seq, p.subject, p.summary, p.img_small, p.img_large, p.views, p.write_date,"
            + " p.hidden, p.notice_date, p.writer_seq, r.writer_seq, u.nickname, u.point, u.profile_url, p.lang, p.body_html, p.type,"
            + " (SELECT COUNT(*) FROM comments c WHERE c.post_seq = p.group_seq AND c.deleted = '0'),"
            + " (SELECT COUNT(*) FROM bookmarks b WHERE b.post_seq = p.seq AND b.user_seq = ?), p.editor_xml";
    private static final String COMMENTS = "SELECT CASE WHEN c.writer_seq = ? THEN '1' ELSE '0' END, c.seq, c.text, c.write_date, c.point,"
            + " u.nickname, u.point, u.profile_url FROM comments c JOIN users u ON u.user_seq = c.writer_seq JOIN posts p ON p.seq = c.post_seq"
            + " WHERE c.deleted = '0' AND p.type = ?";

    private Boards() {
    }

    /** One stored post as the caller sees it. */
    private static final class Post {
        final String seq, root, subject, summary, small, large, views, date, notice, nickname, point, profile, lang, body, comments, xml;
        final int type;
        final boolean hidden, mine, readable, bookmarked;

        Post(List<String> row, int user) {
            seq = row.get(0);
            root = row.get(1);
            subject = row.get(2);
            summary = row.get(3);
            small = row.get(4);
            large = row.get(5);
            views = row.get(6);
            date = row.get(7);
            hidden = "1".equals(row.get(8));
            notice = row.get(9);
            mine = row.get(10).equals(String.valueOf(user));
            readable = !hidden || mine || row.get(11).equals(String.valueOf(user));
            nickname = row.get(12);
            point = row.get(13);
            profile = row.get(14);
            lang = row.get(15);
            body = row.get(16);
            type = Integer.parseInt(row.get(17));
            comments = row.get(18);
            bookmarked = !"0".equals(row.get(19));
            xml = row.get(20);
        }
    }

    static void register(StandInServer server) {
        for (int board = 1; board <= 6; board++) {
            final int type = board;
            server.queries.put("0SCT0" + type + "0", call -> list(call, type, type == 2 || type == 4 ? "0" : "%",
                    type == 6 ? call.arg(3) : "", call.intArg(0), call.intArg(1), call.arg(2)));
            server.queries.put("0SCT0" + type + "1", call -> read(call, type));
            server.queries.put("0UCT0" + type + "0", call -> {
                call.store().update("UPDATE posts SET views = views + 1 WHERE seq = ? AND type = ?", call.intArg(0), type);
                return Collections.emptyList();
            });
            server.queries.put("0SCT00" + type, call -> search(call, type));
        }
        server.queries.put("0SCT022", call -> list(call, 2, "1", "", Integer.MAX_VALUE, 0, call.arg(0)));
        server.queries.put("0SCT043", call -> list(call, 4, "1", "", Integer.MAX_VALUE, 0, call.arg(0)));
        server.queries.put("1DCT020", call -> deletePost(call, 2));
        server.queries.put("1DCT041", call -> deletePost(call, 4));
        server.queries.put("1DCT051", call -> deletePost(call, 5));
        // The app sends the same ID and row for a blog post's delete and a blog comment's: a live
        // comment of the caller's with that seq goes first, as the smaller loss.
        server.queries.put("1DCT060", call -> deleteComment(call, 6) ? Collections.emptyList() : deletePost(call, 6));

        comments(server, 4, "0SCT042", "1ICT041", "1UCT042", "0SCT044", null);
        comments(server, 5, "0SCT052", "1ICT051", "1UCT052", "0SCT053", "0UCT051");
        comments(server, 6, "0SCT062", "1ICT060", "1UCT062", "0SCT064", "0UCT061");
        server.queries.put("1DCT040", call -> deleteComment(call, 4) ? Collections.emptyList() : refuse());
        server.queries.put("1DCT050", call -> deleteComment(call, 5) ? Collections.emptyList() : refuse());

        server.queries.put("1ICT052", call -> bookmark(call, 5));
        server.queries.put("1ICT061", call -> bookmark(call, 6));
        server.queries.put("1DCT090", call -> {
            call.store().update("DELETE FROM bookmarks WHERE user_seq = ? AND post_seq = ?", call.user(514), call.intArg(1));
            return Collections.emptyList();
        });
        server.queries.put("1SCT090", call -> {
            int user = call.user(514);
            int offset = call.intArg(2);
            String where = " FROM bookmarks b JOIN posts p ON p.seq = b.post_seq WHERE b.user_seq = ? AND p.deleted = '0'";
            int total = Integer.parseInt(call.store().value("SELECT COUNT(*)" + where, user));
            List<List<String>> page = new ArrayList<>();
            for (List<String> b : call.store().table("SELECT b.seq, b.created, p.type, p.seq, p.lang, p.subject" + where
                    + " ORDER BY b.seq DESC LIMIT ? OFFSET ?", user, call.intArg(1), offset)) {
                page.add(Arrays.asList(b.get(0), b.get(1), PREFIX[Integer.parseInt(b.get(2))] + "::" + b.get(3), b.get(3), b.get(4), b.get(5)));
            }
            return StandInServer.numbered(page, total, offset);
        });

        server.queries.put("0SCT080", call -> {
            int user = call.userOrNone();
            int offset = call.intArg(1);
            String where = " FROM post_images i JOIN posts p ON p.seq = i.post_seq JOIN posts r ON r.seq = p.root_seq"
                    + " JOIN users u ON u.user_seq = p.writer_seq WHERE p.deleted = '0' AND" + READABLE;
            int total = Integer.parseInt(call.store().value("SELECT COUNT(*)" + where, user, user));
            List<List<String>> page = new ArrayList<>();
            for (List<String> i : call.store().table("SELECT i.url_small, i.url_large, i.file_seq, p.type, p.seq, p.subject, p.write_date,"
                    + " u.nickname, u.point, u.profile_url" + where + " ORDER BY i.file_seq DESC LIMIT ? OFFSET ?", user, user, call.intArg(0), offset)) {
                page.add(Arrays.asList(image(call, i.get(0)), image(call, i.get(1)), i.get(2), PREFIX[Integer.parseInt(i.get(3))] + "::" + i.get(4),
                        i.get(4), i.get(5), i.get(6), i.get(7), i.get(8), i.get(9)));
            }
            return StandInServer.numbered(page, total, offset);
        });

        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDWriteContentXML, Boards::write);
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDReadContentXML, call -> {
            Post post = post(call, call.arg(1));
            if (!post.mine) {
                throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeNeedItem);
            }
            return Arrays.asList(post.subject, editorXML(post));
        });
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDReplyContentXML, call -> {
            Post post = post(call, call.arg(1));
            return Arrays.asList("RE: " + post.subject, editorXML(post), post.nickname);
        });
    }

    private static List<List<String>> refuse() throws Call.Refusal {
        throw new Call.Refusal(513);
    }

    private static List<Post> posts(Call call, String where, Object... params) {
        int user = call.userOrNone();
        List<Object> all = new ArrayList<>(Collections.singletonList(user));
        all.addAll(Arrays.asList(params));
        List<Post> posts = new ArrayList<>();
        for (List<String> row : call.store().table(COLUMNS + FROM + where, all.toArray())) {
            posts.add(new Post(row, user));
        }
        return posts;
    }

    /** A board's list: one row per post, in the asked language where the post has it. notice is a LIKE pattern. */
    private static List<List<String>> list(Call call, int type, String notice, String owner, int count, int offset, String lang) {
        String where = " AND p.type = ? AND p.is_notice LIKE ? AND (? = '' OR u.user_id = ?) AND p.seq = COALESCE((SELECT MIN(t.seq)"
                + " FROM posts t WHERE t.group_seq = p.group_seq AND t.lang = ? AND t.deleted = '0'), p.group_seq)";
        int total = Integer.parseInt(call.store().value("SELECT COUNT(*)" + FROM + where, type, notice, owner, owner, lang));
        List<List<String>> page = new ArrayList<>();
        for (Post p : posts(call, where + THREADS + " LIMIT ? OFFSET ?", type, notice, owner, owner, lang, count, offset)) {
            page.add(fit(Arrays.asList(p.mine ? "1" : "0", "", p.root, p.seq, p.subject, p.readable ? p.summary : "***", image(call, p.small),
                    image(call, p.large), p.views, "", "", "", "", "", p.date, p.comments, p.hidden ? "1" : "0"), LIST_COLUMNS[type] - 1));
        }
        return StandInServer.numbered(page, total, offset);
    }

    /** Every language of the post, one row each. */
    private static List<List<String>> read(Call call, int type) throws Call.Refusal {
        List<List<String>> rows = new ArrayList<>();
        for (Post p : posts(call, " AND p.type = ? AND p.group_seq = (SELECT group_seq FROM posts WHERE seq = ?) ORDER BY p.seq", type, call.intArg(0))) {
            String body = p.body.replace("src=\"file/", "src=\"" + call.server.httpBase() + "image/file/");
            rows.add(fit(Arrays.asList(p.mine ? "1" : "0", p.bookmarked ? "1" : "0", "0", p.root, p.seq, p.subject, p.readable ? body : "***",
                    p.views, p.nickname, p.point, p.profile, p.lang, languageName(p.lang), p.date, p.hidden ? "1" : "0", p.notice), READ_COLUMNS[type]));
        }
        return rows;
    }

    /** [keyword, row count, offset, language]: posts whose subject, or body where readable, holds the keyword. */
    private static List<List<String>> search(Call call, int type) throws Call.Refusal {
        int user = call.userOrNone();
        int offset = call.intArg(2);
        String like = "%" + call.arg(0).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        String where = " AND p.type = ? AND (p.subject ILIKE ? OR (" + READABLE + " AND p.body_html ILIKE ?))";
        int total = Integer.parseInt(call.store().value("SELECT COUNT(*)" + FROM + where, type, like, user, user, like));
        List<List<String>> page = new ArrayList<>();
        for (Post p : posts(call, where + " ORDER BY p.write_date DESC, p.seq DESC LIMIT ? OFFSET ?", type, like, user, user, like, call.intArg(1), offset)) {
            page.add(Arrays.asList(p.seq, p.subject, p.readable ? p.summary : "***", image(call, p.small), "", p.date, "", p.comments,
                    "", "", p.nickname, "", p.profile));
        }
        List<List<String>> rows = StandInServer.numbered(page, total, offset);
        for (List<String> row : rows) {
            row.add(0, PREFIX[type] + "::" + row.get(1));
        }
        return rows;
    }

    private static List<List<String>> deletePost(Call call, int type) throws Call.Refusal {
        if (call.store().update("UPDATE posts SET deleted = '1' WHERE group_seq = (SELECT group_seq FROM posts WHERE seq = ? AND type = ?"
                + " AND writer_seq = ? AND deleted = '0')", call.intArg(0), type, call.user(514)) == 0) {
            throw new Call.Refusal(513);
        }
        return Collections.emptyList();
    }

    private static boolean deleteComment(Call call, int type) throws Call.Refusal {
        return call.store().update("UPDATE comments SET deleted = '1' WHERE seq = ? AND writer_seq = ? AND deleted = '0'"
                + " AND post_seq IN (SELECT seq FROM posts WHERE type = ?)", call.intArg(0), call.user(514), type) > 0;
    }

    /** Comments belong to a post's language group, so every translation shows them. */
    private static void comments(StandInServer server, int type, String list, String write, String modify, String read, String refresh) {
        server.queries.put(list, call -> {
            String group = " AND c.post_seq = (SELECT group_seq FROM posts WHERE seq = ?)";
            int offset = call.intArg(3);
            int total = Integer.parseInt(call.store().value("SELECT COUNT(*) FROM comments c JOIN posts p ON p.seq = c.post_seq"
                    + " WHERE c.deleted = '0' AND p.type = ?" + group, type, call.intArg(1)));
            return StandInServer.numbered(call.store().table(COMMENTS + group + " ORDER BY c.seq DESC LIMIT ? OFFSET ?",
                    call.userOrNone(), type, call.intArg(1), call.intArg(2), offset), total, offset);
        });
        server.queries.put(read, call -> {
            List<List<String>> rows = call.store().table(COMMENTS + " AND c.seq = ?", call.userOrNone(), type, call.intArg(1));
            return StandInServer.numbered(rows, rows.size(), 0);
        });
        server.queries.put(write, call -> {
            String text = call.arg(2).trim();
            int point = Math.max(0, Math.min(5, call.intArg(3)));
            String group = call.store().value("SELECT group_seq FROM posts WHERE seq = ? AND type = ? AND deleted = '0'", call.intArg(1), type);
            if (group == null || text.isEmpty()) {
                throw new Call.Refusal(253);
            }
            int seq = call.store().insert("INSERT INTO comments (post_seq, writer_seq, text, point, write_date) VALUES (?, ?, ?, ?, ?)",
                    Integer.parseInt(group), call.user(514), text, point, Store.now());
            return Collections.singletonList(Collections.singletonList(String.valueOf(seq)));
        });
        server.queries.put(modify, call -> {
            if (call.arg(0).trim().isEmpty() || call.store().update("UPDATE comments SET text = ? WHERE seq = ? AND writer_seq = ?"
                    + " AND deleted = '0' AND post_seq IN (SELECT seq FROM posts WHERE type = ?)", call.arg(0).trim(), call.intArg(1), call.user(514), type) == 0) {
                throw new Call.Refusal(513);
            }
            return Collections.emptyList();
        });
        if (refresh != null) {
            // Ratings are counted from the comments whenever they are read, so there is nothing to recompute.
            server.queries.put(refresh, call -> {
                call.intArg(0);
                return Collections.emptyList();
            });
        }
    }

    private static List<List<String>> bookmark(Call call, int type) throws Call.Refusal {
        int user = call.user(514);
        int seq = call.intArg(1);
        if (call.store().value("SELECT seq FROM posts WHERE seq = ? AND type = ? AND deleted = '0'", seq, type) == null) {
            throw new Call.Refusal(253);
        }
        call.store().update("INSERT INTO bookmarks (user_seq, post_seq, created) SELECT ?, ?, ? WHERE NOT EXISTS"
                + " (SELECT 1 FROM bookmarks WHERE user_seq = ? AND post_seq = ?)", user, seq, Store.now(), user, seq);
        return Collections.emptyList();
    }

    /** A live post the caller may read, or a refusal. */
    private static Post post(Call call, String seq) throws Call.Refusal {
        call.user(OZFLNWInterface.OZFLNWInterfaceErrorCodeSession);
        List<Post> posts = seq.matches("[0-9]{1,9}") ? posts(call, " AND p.seq = ?", Integer.parseInt(seq)) : Collections.<Post>emptyList();
        if (posts.isEmpty() || !posts.get(0).readable) {
            throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeNeedItem);
        }
        return posts.get(0);
    }

    /** The editor XML a post was written with; a post from the web site gets one made from its summary. */
    private static String editorXML(Post post) {
        return !post.xml.isEmpty() ? post.xml : "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><document><specversion>TEXTSPEC03</specversion>"
                + "<context>" + post.summary + "</context><containers></containers></document>";
    }

    /**
     * [country, language, hidden, subject, editor XML]: a new post, a reply when the XML names a
     * parent, or a change of the caller's own post when it names one. Answers [board type, seq].
     */
    private static List<String> write(Call call) throws Call.Refusal {
        int user = call.user(OZFLNWInterface.OZFLNWInterfaceErrorCodeSession);
        Store store = call.store();
        Document xml;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            xml = factory.newDocumentBuilder().parse(new InputSource(new StringReader(call.arg(4))));
        } catch (Exception e) {
            throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeXMLTemplateFail);
        }
        String subject = call.arg(3).trim();
        if (subject.isEmpty()) {
            throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeNeedItem);
        }
        List<String> images = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        String html = html(xml, images, text, store.value("SELECT val FROM config WHERE name = 'staticmap'"));
        String summary = escape(text.toString().replaceAll("\\s+", " ").trim());
        summary = summary.substring(0, Math.min(summary.length(), 200));
        String image = images.isEmpty() ? "" : images.get(0);

        int seq;
        int type;
        if (!tag(xml, "contentsid").isEmpty()) {
            seq = tag(xml, "contentsid").matches("[0-9]{1,9}") ? Integer.parseInt(tag(xml, "contentsid")) : 0;
            // The modify screen always sends "not hidden", so a change keeps the post's own flag and language.
            if (store.update("UPDATE posts SET subject = ?, body_html = ?, summary = ?, editor_xml = ?, img_small = ?, img_large = ?"
                    + " WHERE seq = ? AND writer_seq = ? AND deleted = '0'", subject, html, summary, call.arg(4), image, image, seq, user) == 0) {
                throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeNeedItem);
            }
            store.update("DELETE FROM post_images WHERE post_seq = ?", seq);
            type = Integer.parseInt(store.value("SELECT type FROM posts WHERE seq = ?", seq));
        } else {
            Integer root = null;
            Integer parent = null;
            type = tag(xml, "boardid").matches("0?[1-6]") ? Integer.parseInt(tag(xml, "boardid")) : 0;
            if (!tag(xml, "parentid").isEmpty()) {
                // A reply goes to its parent's board and thread.
                Post post = post(call, tag(xml, "parentid"));
                parent = Integer.parseInt(post.seq);
                root = Integer.parseInt(post.root);
                type = post.type;
            }
            if (type == 0) {
                throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeNeedItem);
            }
            seq = store.insert("INSERT INTO posts (type, root_seq, parent_seq, lang, country, subject, body_html, summary, editor_xml,"
                    + " img_small, img_large, writer_seq, write_date, hidden) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    type, root, parent, call.arg(1).toLowerCase(Locale.ROOT), call.arg(0), subject, html, summary, call.arg(4),
                    image, image, user, Store.now(), "1".equals(call.arg(2)) ? "1" : "0");
            store.update("UPDATE posts SET group_seq = seq, root_seq = COALESCE(root_seq, seq) WHERE seq = ?", seq);
        }
        for (String path : images) {
            store.insert("INSERT INTO post_images (post_seq, url_small, url_large) VALUES (?, ?, ?)", seq, path, path);
        }
        return Arrays.asList(String.format(Locale.ROOT, "%02d", type), String.valueOf(seq));
    }

    /**
     * The body HTML of editor XML: text with its "[/br]" line breaks, uploaded images at their paths
     * ("file/" + source, as the app resolves them under IMAGE_URL), map cards as their static-map image.
     */
    private static String html(Document xml, List<String> images, StringBuilder text, String mapKey) {
        Map<String, Element> containers = new HashMap<>();
        NodeList list = xml.getElementsByTagName("container");
        for (int i = 0; i < list.getLength(); i++) {
            containers.put(tag((Element) list.item(i), "id"), (Element) list.item(i));
        }
        StringBuilder html = new StringBuilder("<p>");
        Node context = xml.getElementsByTagName("context").item(0);
        for (Node node = context == null ? null : context.getFirstChild(); node != null; node = node.getNextSibling()) {
            Element container = "containerid".equals(node.getNodeName()) ? containers.get(node.getTextContent().trim()) : null;
            if (node.getNodeType() == Node.TEXT_NODE) {
                html.append(escape(node.getNodeValue()).replace("[/br]", "<br>"));
                text.append(node.getNodeValue().replace("[/br]", " "));
            } else if (container != null) {
                String source = tag(container, "source");
                if ("map".equals(tag(container, "type"))) {
                    source = source.replace("staticmap?", "staticmap?key=" + (mapKey == null ? "" : mapKey) + "&");
                } else {
                    source = source.matches("https?://.*") ? source : "file/" + source;
                    images.add(source);
                }
                html.append("<img src=\"").append(escape(source)).append("\">");
                text.append(' ');
            }
        }
        return html.append("</p>").toString();
    }

    private static String tag(Document xml, String name) {
        return tag(xml.getDocumentElement(), name);
    }

    private static String tag(Element element, String name) {
        Node node = element.getElementsByTagName(name).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A stored image path as the absolute address the app loads it from. */
    private static String image(Call call, String path) {
        return path.isEmpty() || path.matches("https?://.*") ? path : call.server.httpBase() + "image/" + path;
    }

    private static String languageName(String code) {
        Locale locale = "zt".equals(code) ? Locale.TRADITIONAL_CHINESE : new Locale(code);
        return locale.getDisplayLanguage(locale);
    }

    /** The row cut or padded with "" to the given number of cells. */
    private static List<String> fit(List<String> cells, int size) {
        List<String> row = new ArrayList<>(cells.subList(0, Math.min(size, cells.size())));
        while (row.size() < size) {
            row.add("");
        }
        return row;
    }
}
