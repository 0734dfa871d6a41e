package net.quanebex.lnwmobile.ozframework.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFLNWEventData;

@RunWith(AppTestRunner.class)
public class OZFLNWEventModelTest {

    @Test
    public void aPartnersCurrentEventsComeWithTheAddressesOfTheirPages() {
        OZFTKInterface.sharedInstance().connect();
        StandIn.waitFor("a connection", OZFTKInterface.sharedInstance()::isConnected);
        OZFClientSessionModel.sharedInstance().requestClientSessionOfClientUserNicknameAndPIN("Camper", "1111");
        StandIn.waitFor("sign-in", OZFClientSessionModel.sharedInstance()::isActivated);

        List<OZFModelErrorType> results = Collections.synchronizedList(new ArrayList<>());
        OZFLNWEventModel model = OZFLNWEventModel.createInstance();
        model.addDelegate((OZFLNWEventModelDelegate) (m, partner, errorType) -> results.add(errorType));
        model.requestLNWEventListWithPartnerUUID("partner-0001");
        StandIn.waitFor("the events", () -> !results.isEmpty());

        assertEquals(OZFModelErrorType.None, results.get(0));
        // The partner's new year market is over, and lantern night belongs to another partner.
        assertEquals(1, model.getLNWEventDataCount());
        OZFLNWEventData event = model.getLNWEventData()[0];
        assertEquals("Spring festival", event.getEventTitle());
        assertEquals(StandIn.server().httpBase() + "event/" + event.getEventSeq(), event.getEventURL());
    }
}
