package net.quanebex.lnwmobile.ozframework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class OZFClientSessionModelTest {

    private final OZFClientSessionModel model = OZFClientSessionModel.sharedInstance();
    private final List<OZFModelErrorType> results = new ArrayList<>();
    private final OZFClientSessionModelDelegate recorder = new OZFClientSessionModelDelegate() {
        @Override
        public void clientSessionModelDidChangedActivate(OZFClientSessionModel m, boolean isActivated) {
        }

        @Override
        public void clientSessionModelDidChangedLocationSendPermit(OZFClientSessionModel m, boolean permit) {
        }

        @Override
        public void clientSessionModelDidReceiveSessionWithErrorType(OZFClientSessionModel m, OZFModelErrorType errorType) {
            synchronized (results) {
                results.add(errorType);
            }
        }
    };

    @Before
    public void connect() {
        OZFTKInterface network = OZFTKInterface.sharedInstance();
        network.setRetry(true);
        network.connect();
        StandIn.waitFor("a connection", network::isConnected);
        model.setActivate(false);
        model.addDelegate(recorder);
    }

    @After
    public void forget() {
        model.removeDelegate(recorder);
        StandIn.server().hold(false);
    }

    private OZFModelErrorType nextResult() {
        StandIn.waitFor("a sign-in answer", () -> {
            synchronized (results) {
                return !results.isEmpty();
            }
        });
        return results.remove(0);
    }

    @Test
    public void signsInByNicknameAndPinOrByWebAccountAndSignsOut() {
        model.requestClientSessionOfClientUserNicknameAndPIN("Planner", "4321");
        assertEquals(OZFModelErrorType.None, nextResult());
        assertTrue(model.isActivated());
        assertEquals("Planner", model.getNickname());

        model.requestRemoveClientSession();
        assertFalse(model.isActivated());

        model.requestClientSessionOfWebUserIdAndPassword("webwriter", "webpass");
        assertEquals(OZFModelErrorType.None, nextResult());
        assertEquals("WebWriter", model.getNickname());
    }

    @Test
    public void aWrongPinOrAWebAccountUsedByNicknameIsRefused() {
        model.requestClientSessionOfClientUserNicknameAndPIN("Planner", "0000");
        assertEquals(OZFModelErrorType.WrongSignInValue, nextResult());
        assertFalse(model.isActivated());

        model.requestClientSessionOfClientUserNicknameAndPIN("WebWriter", "1234");
        assertEquals(OZFModelErrorType.WrongActivateType, nextResult());
        assertFalse(model.isActivated());
    }

    @Test
    public void aSignInThatGetsNoAnswerTimesOut() {
        StandIn.server().hold(true);
        model.requestClientSessionOfClientUserNicknameAndPIN("Planner", "4321");
        long start = System.currentTimeMillis();
        assertEquals(OZFModelErrorType.NetworkTimeout, nextResult());
        assertTrue(System.currentTimeMillis() - start >= 9000);
        assertFalse(model.isActivated());
    }
}
