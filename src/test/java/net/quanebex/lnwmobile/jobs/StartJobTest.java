package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsListFragment;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;

/** J1: the app connects, signs in with the credentials an activation of an earlier version stored, and goes on to the contents at the menu's first board. */
@RunWith(AppTestRunner.class)
public class StartJobTest {
    @Test
    public void startsConnectsAndSignsInFromStoredCredentials() {
        // An earlier version kept a PIN hint beside the credentials.
        SQLiteDatabase earlier = RuntimeEnvironment.getApplication().openOrCreateDatabase("config.sqlite3", 0, null);
        earlier.execSQL("CREATE TABLE activate (id_nick TEXT PRIMARY KEY, pw_pin TEXT, pw_hint TEXT, type INTEGER DEFAULT 0)");
        earlier.execSQL("INSERT INTO activate VALUES ('Planner', '4321', '', 1)");
        earlier.close();
        // The server names the menu's fifth board, Camp compass, as the one to show first.
        StandIn.server().store().update("UPDATE config SET val = '4' WHERE name = 'first-show-item-index'");
        AppDriver app = AppDriver.launch();
        app.toContents();
        StandIn.waitFor("Camp compass first", () -> OZFContentsType.CampCompass == ((OZFContentsElementData) app.waitFor(ContentsListFragment.class)
                .getArguments().getSerializable("contentsElementData")).mContentsType);

        assertTrue(OZFClientSessionModel.sharedInstance().isActivated());
        assertEquals("Planner", OZFClientSessionModel.sharedInstance().getNickname());
    }
}
