/*
 * Holds state and constants shared across the app. The mutable statics are read and written
 * directly by screens, with no locking. The endpoints are static finals, so each system property
 * is read once, when the class is initialized, and a later change has no effect. Most web
 * addresses derive from one private base, so overriding it moves them together unless one has its
 * own property. Broadcast gives the action strings one spelling for senders and receivers.
 */
package net.quanebex.lnwmobile.common;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.TimeZone;
import java.util.UUID;

/**
 * App-wide settings and state. The server's address and key and the web addresses are read from Java
 * system properties (lnwmobile.*); by default they point at the stand-in server on this machine.
 */
public final class Global {

    // Screen and contents area in pixels; 0 until MainActivity measures them.
    public static int METRICS_WIDTH = 0;
    public static int METRICS_HEIGHT = 0;
    /**
     * Anything scaled from these before they are set comes out 0; for example, half of
     * CONTENTS_WIDTH is then 0.
     */
    public static int CONTENTS_WIDTH = 0;
    public static int CONTENTS_HEIGHT = 0;

    public static float CONTENTS_FONT_SIZE = 1.0f;
    /**
     * Starts true and, as plain static state, returns to true only when the process restarts.
     */
    public static boolean IS_MENU_FIRST_SHOW = true;
    // A push's "code||value" waiting until the contents screen can handle it.
    public static String QUEUE_PUSH_VALUE = null;

    public static final String SERVER_HOST = System.getProperty("lnwmobile.server.host", "127.0.0.1");
    /**
     * Integer.getInteger also falls back to 18090 when the property is set but is not a valid
     * integer.
     */
    public static final int SERVER_PORT = Integer.getInteger("lnwmobile.server.port", 18090);
    /**
     * When lnwmobile.server.key is set, its text replaces this value whole, and nothing here
     * checks its form.
     */
    public static final String SERVER_PUBLIC_KEY = System.getProperty("lnwmobile.server.key",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxC/dFvg9AQHKAlMq8mbtR5linRHR/tRM/sZSqQF3+lA98JdY3VEnakdBSlNjbL9gavPRNvcticMrciifyOc7K/Fw3riplmchtUFYaLgfSp+eH3b564UvX7LUivq36pgnlMjo85ANuuLR4LNt5QOcMnp7Ewb4eEoa1ZfGgfhfQ8zbcs4cNMVMqyFjNGQC4bV6lOz9l0QHTmmlhiT17VQHC6lmnLGG1hWVlKqkuTLKn4Bt2fOjzPZK19nhx8o1QCQi09ypJLdYv2jCsNgs3A+CBNHXZj4eWTcGooPMf8hRN/iLchzHt7qok7LeSnr1quKRbbFzcdUITGyetYm59hOkowIDAQAB");
    /**
     * This is declared after SERVER_HOST because static finals initialize in order. By default it
     * follows lnwmobile.server.host unless lnwmobile.network.check is set.
     */
    public static final String NETWORK_CHECK_SERVER = System.getProperty("lnwmobile.network.check", SERVER_HOST);
    /**
     * A fixed zone for server times, independent of the device's own zone; TimeZone.getTimeZone
     * returns GMT for an ID it does not know.
     */
    public static final TimeZone SERVER_TIMEZONE = TimeZone.getTimeZone("Asia/Seoul");

    /**
     * The derived addresses below append their paths directly, so an override must end with "/". A
     * base "x/" gives "x/www/", while "x" would give "xwww/".
     */
    private static final String HTTP_URL = System.getProperty("lnwmobile.http", "http://127.0.0.1:18091/");
    /**
     * Each address is built once from HTTP_URL; its own property, when set, replaces the whole
     * address and not just the base.
     */
    public static final String WWW_URL = System.getProperty("lnwmobile.www", HTTP_URL + "www/");
    public static final String BLOG_URL = System.getProperty("lnwmobile.blog", HTTP_URL + "blog/");
    public static final String IMAGE_URL = System.getProperty("lnwmobile.image", HTTP_URL + "image/");
    public static final String FILE_LINK = "file/";
    public static final String REQUEST_COUNT_URL = System.getProperty("lnwmobile.count", HTTP_URL + "count");
    public static final String HTTP_REQUEST_REFERER_URL = System.getProperty("lnwmobile.referer", HTTP_URL + "event/referer");
    /**
     * Defaults to the base address itself, with no path added.
     */
    public static final String GEODATA_HTTP_REQUEST_SERVER = System.getProperty("lnwmobile.geodata", HTTP_URL);
    /**
     * Not derived from HTTP_URL, so moving the base leaves this endpoint unchanged.
     */
    public static final String GEODATA_HTTP_REQUEST_MAP_URL = System.getProperty("lnwmobile.map", "http://maps.google.com/maps/api/staticmap");
    /**
     * Built from the app's package name and fixed, with no property override.
     */
    public static final String PLAY_STORE_LINK = "market://details?id=net.quanebex.lnwmobile";
    public static final String PUSH_SERVICE_INTENT = "net.quanebex.lnwmobile.PUSH_SERVICE";

    // Milliseconds before a new authentication code may be asked for.
    public static final long ACTIVATION_RETRY_REQUEST_AUTHCODE_EMAIL = 180000;
    /**
     * 90000 ms is 90 seconds, half of the 180000 ms (3 minutes) the email route waits.
     */
    public static final long ACTIVATION_RETRY_REQUEST_AUTHCODE_SMS = 90000;

    /**
     * A stable id of this device: the name-based UUID of its ANDROID_ID.
     */
    public static String getDeviceUUID(Context context) {
        // String.valueOf on a null ID yields the text "null". A device without an ANDROID_ID still
        // gets a UUID, the same one as every other such device.
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // nameUUIDFromBytes hashes the bytes into a version 3 UUID, so the same ID gives the same
        // result on each call. Fixing UTF-8 keeps the result independent of the platform's default
        // charset.
        return UUID.nameUUIDFromBytes(String.valueOf(androidID).getBytes(Charset.forName("UTF-8"))).toString();
    }

    /**
     * Actions of the app's own broadcasts.
     */
    public static final class Broadcast {
        /**
         * Every action below starts with this prefix, which keeps them in the package's own
         * namespace.
         */
        private static final String PREFIX = "net.quanebex.lnwmobile.broadcast.";

        public static final String activation_on_updated = PREFIX + "activation_on_updated";
        public static final String bookmark_on_updated = PREFIX + "bookmark_on_updated";
        public static final String comment_on_updated = PREFIX + "comment_on_updated";
        public static final String comment_refresh = PREFIX + "comment_refresh";
        public static final String content_bookmark = PREFIX + "content_bookmark";
        public static final String content_delete = PREFIX + "content_delete";
        public static final String content_no_post = PREFIX + "content_no_post";
        public static final String content_on_deleted = PREFIX + "content_on_deleted";
        public static final String content_on_updated = PREFIX + "content_on_updated";
        public static final String content_request_comment_count = PREFIX + "content_request_comment_count";
        public static final String content_setdata = PREFIX + "content_setdata";
        public static final String content_share = PREFIX + "content_share";
        public static final String content_sync_comment_count = PREFIX + "content_sync_comment_count";
        public static final String contents_back = PREFIX + "contents_back";
        public static final String contents_floating_button_update = PREFIX + "contents_floating_button_update";
        public static final String contents_front_close = PREFIX + "contents_front_close";
        public static final String contents_front_close_confirm = PREFIX + "contents_front_close_confirm";
        public static final String contents_front_on_opened = PREFIX + "contents_front_on_opened";
        public static final String contents_move = PREFIX + "contents_move";
        /**
         * The misspelling is in the action text too, so a receiver must use this constant rather
         * than retype the word.
         */
        public static final String contents_move_defualt = PREFIX + "contents_move_defualt";
        public static final String contents_on_refresh_finished = PREFIX + "contents_on_refresh_finished";
        public static final String menu_reload = PREFIX + "menu_reload";
        public static final String move = PREFIX + "move";
        public static final String notification_action = PREFIX + "notification_action";
        public static final String on_receive_push = PREFIX + "on_receive_push";
        public static final String popup = PREFIX + "popup";
        public static final String push_information_updated = PREFIX + "push_information_updated";
        public static final String qr_id_clear = PREFIX + "qr_id_clear";
        public static final String qr_id_clear_and_not_permitted = PREFIX + "qr_id_clear_and_not_permitted";
        public static final String request_capture_image = PREFIX + "request_capture_image";
        public static final String request_pick_image = PREFIX + "request_pick_image";
        public static final String response_insert_image = PREFIX + "response_insert_image";
        public static final String server_connection_status = PREFIX + "server_connection_status";
        public static final String side_close = PREFIX + "side_close";
        public static final String side_menu_updated = PREFIX + "side_menu_updated";
        public static final String side_minus_action = PREFIX + "side_minus_action";
        public static final String side_on_closed = PREFIX + "side_on_closed";
        public static final String side_on_opened = PREFIX + "side_on_opened";
        public static final String side_open = PREFIX + "side_open";
        public static final String side_plus_action = PREFIX + "side_plus_action";
        public static final String side_refresh_action = PREFIX + "side_refresh_action";
        public static final String side_set_title = PREFIX + "side_set_title";
        public static final String side_toggle = PREFIX + "side_toggle";
        public static final String side_zoom_disable = PREFIX + "side_zoom_disable";
        public static final String side_zoom_enable = PREFIX + "side_zoom_enable";
        public static final String submenu_close = PREFIX + "submenu_close";
        public static final String submenu_toggle = PREFIX + "submenu_toggle";
        public static final String ticket_read_complete = PREFIX + "ticket_read_complete";
    }
}
