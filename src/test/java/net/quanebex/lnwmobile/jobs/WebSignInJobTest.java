/*
 * Signs in with a web account through settings, activation start and the web login form. One form
 * serves three tries: empty fields get PopupNotInputID, a wrong password gets one of two failure
 * popups, and the right password with the save switch on activates the session. The session must
 * stay inactive after the refusal, and the web ID must be kept after the success.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.SettingActivateFinishFragment;
import net.quanebex.lnwmobile.fragment.SettingActivateStartFragment;
import net.quanebex.lnwmobile.fragment.SettingActivateWebFragment;
import net.quanebex.lnwmobile.fragment.SettingFragment;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;

/** J25: signing in with a web account from the settings; an empty ID and a wrong password are refused. */
@RunWith(AppTestRunner.class)
public class WebSignInJobTest {
    @Test
    public void aWebAccountSignsInAfterAnEmptyIdAndAWrongPasswordAreRefused() {
        AppDriver app = AppDriver.launch();
        app.toContents();
        app.click(app.activity.findViewById(R.id.iv_setting));
        app.click(app.waitFor(SettingFragment.class).getView().findViewById(R.id.tv_activate));
        app.click(app.waitFor(SettingActivateStartFragment.class).getView().findViewById(R.id.tv_login));
        View web = app.waitFor(SettingActivateWebFragment.class).getView();
        EditText id = (EditText) web.findViewById(R.id.et_userid);
        EditText password = (EditText) web.findViewById(R.id.et_password);

        // Both fields are still empty here.
        app.click(web.findViewById(R.id.tv_next));
        app.waitForPopup(R.string.PopupNotInputID);

        id.setText("webwriter");
        password.setText("not-the-password");
        app.click(web.findViewById(R.id.tv_next));
        // The main view model hears the refusal too and says so with its own popup, after or before this one.
        StandIn.waitFor("the refusal", () -> {
            // The latest dialog is read anew on each poll, and either failure message counts.
            TextView message = (TextView) app.waitForDialog().findViewById(android.R.id.message);
            return message != null && (app.activity.getString(R.string.PopupWebSignInFail).equals(message.getText().toString())
                    || app.activity.getString(R.string.PopupSignInFail).equals(message.getText().toString()));
        });
        assertFalse(OZFClientSessionModel.sharedInstance().isActivated());

        password.setText("webpass");
        ((Switch) web.findViewById(R.id.sw_save)).setChecked(true);
        // The save switch is on, which the last assertion needs for the stored web user ID.
        app.click(web.findViewById(R.id.tv_next));
        app.waitFor(SettingActivateFinishFragment.class);
        StandIn.waitFor("the session", OZFClientSessionModel.sharedInstance()::isActivated);
        // The nickname comes back with its own capitals, while the stored ID stays as typed.
        assertEquals("WebWriter", OZFClientSessionModel.sharedInstance().getNickname());
        assertEquals("webwriter", OZFModelManager.sharedInstance().getClientConfigureModel().getActivateWebUserID());
    }
}
