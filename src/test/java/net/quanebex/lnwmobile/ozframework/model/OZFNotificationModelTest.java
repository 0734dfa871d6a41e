package net.quanebex.lnwmobile.ozframework.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import standin.Store;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class OZFNotificationModelTest {

    private final OZFNotificationModel model = OZFNotificationModel.sharedInstance();
    private final List<OZFModelErrorType> results = Collections.synchronizedList(new ArrayList<>());
    private final OZFNotificationModelDelegate recorder = new OZFNotificationModelDelegate() {
        @Override
        public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel m, OZFListSectionType section, OZFModelErrorType errorType) {
            results.add(errorType);
        }

        @Override
        public void notificationModelDidReceiveSendWithErrorType(OZFNotificationModel m, OZFModelErrorType errorType) {
            results.add(errorType);
        }

        @Override
        public void notificationModelDidReceiveRemoveWithCodeValueErrorType(OZFNotificationModel m, String code, String value, OZFModelErrorType errorType) {
            results.add(errorType);
        }
    };

    private static void signIn(String nickname, String pin) {
        OZFTKInterface.sharedInstance().connect();
        StandIn.waitFor("a connection", OZFTKInterface.sharedInstance()::isConnected);
        OZFClientSessionModel.sharedInstance().requestClientSessionOfClientUserNicknameAndPIN(nickname, pin);
        StandIn.waitFor("sign-in", () -> nickname.equals(OZFClientSessionModel.sharedInstance().getNickname()));
    }

    private void answered() {
        StandIn.waitFor("an answer", () -> !results.isEmpty());
        assertEquals(OZFModelErrorType.None, results.remove(0));
    }

    private int listed() {
        model.requestNextListOfSectionTypeAndRowCount(OZFListSectionType.Common, 999);
        answered();
        return model.getListDataCountOfSectionType(OZFListSectionType.Common);
    }

    @Test
    public void aNotificationIsListedOnEachDeviceOfItsReceiverPushedWhereAllowedAndRemovedOrClearedOnAllOfThem() {
        Store store = StandIn.server().store();
        model.addDelegate(recorder);
        // Camper's tablet registered its codes (0xF006) and takes BB3 pushes only; the phone never did.
        store.insert("INSERT INTO devices (device_id, push_service, permit_codes, user_seq) SELECT ?, ?, ?, user_seq FROM users WHERE nickname = ?",
                "camper-tablet", "G", "[\"BB3\"]", "Camper");
        model.setPushServiceTokenDeviceIdentify("A", "token", "camper-phone");
        signIn("Camper", "1111");
        assertEquals(0, listed());

        signIn("Planner", "4321");
        model.requestSendWithReceiverNicknameInfoCodeDataCodeValue("Camper", "msg_push_new_comment",
                "{\"board_title\":\"Camp compass\",\"post_subject\":\"Tents\",\"writer_name\":\"Planner\"}", "BB4", "5||1||7");
        answered();
        model.requestSendWithReceiverNicknameInfoCodeDataCodeValue("Camper", "msg_push_reply_post", "{\"board_title\":\"Q&A\"}", "BB3", "2||4");
        answered();
        assertEquals(Arrays.asList(Arrays.asList("camper-phone", "BB4"), Arrays.asList("camper-phone", "BB3"), Arrays.asList("camper-tablet", "BB3")),
                store.table("SELECT device_id, code FROM push_queue WHERE delivered = '0' ORDER BY device_id, seq"));

        signIn("Camper", "1111");
        assertEquals(2, listed());
        assertEquals("Your post on Q&A has a reply", model.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 0).getMessage());
        assertEquals("Planner commented on \"Tents\" (Camp compass)", model.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 1).getMessage());
        assertEquals("5||1||7", model.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 1).getValue());

        model.requestRemoveOfCodeValueIsAllDevice("BB3", "2||4", true);
        answered();
        assertEquals(1, listed());
        assertEquals("1", store.value("SELECT COUNT(*) FROM notifications WHERE device_id = ?", "camper-tablet"));

        model.requestClearHistoryIsAllDevice(true);
        answered();
        assertEquals("0", store.value("SELECT COUNT(*) FROM notifications WHERE device_id IN (?, ?)", "camper-phone", "camper-tablet"));
    }
}
