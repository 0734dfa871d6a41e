/*
 * Stand-in server (see README): the menu XML (LNWInterface 0x0201) made from the stored menu
 * configuration, the intro map marker (SIT000), and device registration (0xF006).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.quanebex.ozapi.OZFLNWInterface;

final class Menus {
    private static final String[] CONTAINERS = {"container-top", "container-middle", "container-menu"};

    private Menus() {
    }

    static void register(StandInServer server) {
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDSendMenuXML, call -> {
            String xml = menuXML(call.server);
            return Arrays.asList(md5(xml), xml);
        });
        server.functions.put(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationPermit, call -> {
            // [activated YES/NO, push service, language, device ID, push token, permitted codes, not at night]
            String device = call.arg(3);
            if (device.isEmpty()) {
                throw new Call.Refusal(OZFLNWInterface.OZFLNWInterfaceErrorCodeNeedItem);
            }
            Store store = call.store();
            store.update("DELETE FROM devices WHERE device_id = ?", device);
            store.insert("INSERT INTO devices (device_id, push_service, lang, push_token, permit_codes, night, user_seq) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    device, call.arg(1), call.arg(2), call.arg(4), call.arg(5).isEmpty() ? "[]" : call.arg(5), call.arg(6),
                    "YES".equals(call.arg(0)) ? call.session.userSeq : null);
            return Collections.emptyList();
        });
        server.queries.put("0SIT000", call -> call.store().table("SELECT lat, lon, flag FROM intro_marker"));
    }

    static String menuXML(StandInServer server) {
        Store store = server.store();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><lnw><specversion>MENUSPEC05</specversion><config>");
        xml.append("<android><minimum-version>").append(config(store, "minimum-version")).append("</minimum-version></android>");
        for (String name : new String[] {"staticmap", "icon-show-probability", "first-show-item-index", "deactive-background-color"}) {
            xml.append('<').append(name).append('>').append(config(store, name)).append("</").append(name).append('>');
        }
        xml.append("</config><menu>");
        for (String container : CONTAINERS) {
            xml.append('<').append(container).append('>');
            for (List<String> item : store.table("SELECT type, writer_id, category, title_en, title_ko, description_en, link_en, start_date, end_date"
                    + " FROM menu_items WHERE container = ? ORDER BY seq", container)) {
                xml.append("<item><type>").append(item.get(0)).append("</type><writer-id>").append(item.get(1))
                        .append("</writer-id><category>").append(item.get(2)).append("</category><title><en>").append(escape(item.get(3))).append("</en>");
                if (!item.get(4).isEmpty()) {
                    xml.append("<ko>").append(escape(item.get(4))).append("</ko>");
                }
                xml.append("</title><description><en>").append(escape(item.get(5))).append("</en></description>");
                String images = server.httpBase() + "image/file/";
                xml.append("<icon><link>").append(images).append("menu_icon.png</link><md5>").append(md5("icon" + item.get(0)))
                        .append("</md5><background-color>255,255,255,255</background-color></icon>");
                xml.append("<image><link>").append(images).append("menu_image.png</link><md5>").append(md5("image" + item.get(0)))
                        .append("</md5><background-color>255,255,255,255</background-color></image>");
                if ("99".equals(item.get(0))) {
                    xml.append("<link><en>").append(server.httpBase()).append(item.get(6)).append("</en></link><date><start>")
                            .append(item.get(7)).append("</start><end>").append(item.get(8)).append("</end></date>");
                }
                xml.append("</item>");
            }
            xml.append("</").append(container).append('>');
        }
        return xml.append("</menu></lnw>").toString();
    }

    private static String config(Store store, String name) {
        String value = store.value("SELECT val FROM config WHERE name = ?", name);
        return value == null ? "" : value;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(String text) {
        return Uploads.hex("MD5", text.getBytes(StandardCharsets.UTF_8));
    }
}
