package net.quanebex.lnwmobile.ozframework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsTicketListData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsTicketReadViewModel;

@RunWith(AppTestRunner.class)
public class OZFContentsTicketModelTest {

    private final OZFContentsTicketModel model = OZFModelManager.sharedInstance().getContentsTicketModel();
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());

    private static void signIn(String nickname, String pin) {
        OZFTKInterface.sharedInstance().connect();
        StandIn.waitFor("a connection", OZFTKInterface.sharedInstance()::isConnected);
        OZFClientSessionModel.sharedInstance().requestClientSessionOfClientUserNicknameAndPIN(nickname, pin);
        StandIn.waitFor("sign-in", () -> nickname.equals(OZFClientSessionModel.sharedInstance().getNickname()));
    }

    private Object next() {
        StandIn.waitFor("an answer", () -> !results.isEmpty());
        return results.remove(0);
    }

    private OZFContentsTicketListData firstTicket() {
        model.resetListDataAndRequest();
        model.requestNextListOfSectionTypeAndRowCount(OZFListSectionType.Common, 20);
        StandIn.waitFor("the tickets", () -> model.getListDataCountOfSectionType(OZFListSectionType.Common) == 1);
        return model.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 0);
    }

    @Test
    public void aTicketSentToAUserIsListedForThemAndMarkedReadOnceOpened() throws Exception {
        signIn("Planner", "4321");
        OZFTicketModel.sharedInstance().addDelegate((OZFTicketModelDelegate) (m, errorType) -> results.add(errorType));
        String message = new JSONObject().put("post_subject", "Tents & <tarps>").put("writer_name", "Planner")
                .put("url", "<a href=\"http://site.example/review/5\">http://site.example/review/5</a>").toString();
        OZFTicketModel.sharedInstance().requestSendWithReceiverNicknameInfoCodeData("Nobody", "noti_ca_message", message);
        assertEquals(OZFModelErrorType.Undefined, next());
        OZFTicketModel.sharedInstance().requestSendWithReceiverNicknameInfoCodeData("Camper", "noti_ca_message", message);
        assertEquals(OZFModelErrorType.None, next());

        signIn("Camper", "1111");
        OZFContentsTicketListData ticket = firstTicket();
        assertEquals("Planner", ticket.getSenderNickName());
        assertEquals("Planner commented on your post \"Tents &amp; &lt;tarps&gt;\".<br><a href=\"http://site.example/review/5\">http://site.example/review/5</a>",
                ticket.getContent());
        assertNull(ticket.getReadDate());

        OZFContentsTicketReadViewModel read = OZFContentsTicketReadViewModel.createInstanceWithContentsElementDataAndPostSeq(
                OZFContentsElementData.createInstanceWithContentsTypeAndWriterID(OZFContentsType.Ticket, ""), ticket.getPostSeq());
        read.setDelegate((vm, errorCode) -> results.add(errorCode));
        read.refreshData();
        assertEquals(OZFViewModelErrorCode.None, next());
        assertNotNull(firstTicket().getReadDate());
    }
}
