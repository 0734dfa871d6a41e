package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;

/** J1: the app connects, signs in with the credentials an activation stored, and goes on to the contents. */
@RunWith(AppTestRunner.class)
public class StartJobTest {
    @Test
    public void startsConnectsAndSignsInFromStoredCredentials() {
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();

        assertTrue(OZFClientSessionModel.sharedInstance().isActivated());
        assertEquals("Planner", OZFClientSessionModel.sharedInstance().getNickname());
    }
}
