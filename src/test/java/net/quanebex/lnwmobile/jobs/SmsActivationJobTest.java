/*
 * Walks activation by SMS from the settings and checks each refusal on the way. start opens the
 * activation form for the chosen way, sentCode reads the code straight from the server's
 * auth_codes table, and finish does the nickname check, the PIN pair and the wait for an activated
 * session. The test calls them in that order, with a wrong code and a taken nickname tried
 * between. The helpers are package-private, so other tests in this package can call them.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.SettingActivateClientFragment;
import net.quanebex.lnwmobile.fragment.SettingActivateFinishFragment;
import net.quanebex.lnwmobile.fragment.SettingActivateStartFragment;
import net.quanebex.lnwmobile.fragment.SettingFragment;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;

/** J24: activation by an SMS code, a new nickname and a PIN; a wrong code, a taken nickname and unequal PINs are refused. */
@RunWith(AppTestRunner.class)
public class SmsActivationJobTest {

    /**
     * way is the view id of the method button on the start screen, such as tv_activate_sms.
     */
    static View start(AppDriver app, int way) {
        app.toContents();
        app.click(app.activity.findViewById(R.id.iv_setting));
        app.click(app.waitFor(SettingFragment.class).getView().findViewById(R.id.tv_activate));
        app.click(app.waitFor(SettingActivateStartFragment.class).getView().findViewById(way));
        return app.waitFor(SettingActivateClientFragment.class).getView();
    }

    /** The code the stand-in sent, as the user reads it in the message. */
    static String sentCode(String to) {
        // First waits for any code for this target; the code returned is the newest by seq, so a
        // resent code wins.
        StandIn.waitFor("the code", () -> StandIn.server().store().value("SELECT code FROM auth_codes WHERE target = ?", to) != null);
        return StandIn.server().store().value("SELECT code FROM auth_codes WHERE target = ? ORDER BY seq DESC", to);
    }

    /** The nickname and PIN part, ending in the activation; confirm is what the second PIN field first holds. */
    static void finish(AppDriver app, View form, String nickname, String pin, String confirm) {
        ((EditText) form.findViewById(R.id.et_nickname)).setText(nickname);
        // The nickname must be reported usable before the PINs are typed.
        app.click(form.findViewById(R.id.btn_check_nickname));
        app.waitForPopup(R.string.PopupUsableNickname);
        ((EditText) form.findViewById(R.id.et_pin)).setText(pin);
        ((EditText) form.findViewById(R.id.et_pin_confirm)).setText(confirm);
        app.click(form.findViewById(R.id.tv_next));
        // When the two PINs differ the app refuses with a popup; the confirm field is then set to
        // pin and next tapped again, so finish ends activated either way.
        if (!pin.equals(confirm)) {
            app.waitForPopup(R.string.PopupNotSameNicknamePIN);
            ((EditText) form.findViewById(R.id.et_pin_confirm)).setText(pin);
            app.click(form.findViewById(R.id.tv_next));
        }

        app.waitFor(SettingActivateFinishFragment.class);
        // The session's activation is polled on its own after the finish screen appears.
        StandIn.waitFor("the session", OZFClientSessionModel.sharedInstance()::isActivated);
        assertEquals(nickname, OZFClientSessionModel.sharedInstance().getNickname());
    }

    @Test
    public void activatesByAnSmsCodeAfterRefusingAWrongCodeATakenNicknameAndUnequalPins() {
        AppDriver app = AppDriver.launch();
        View form = start(app, R.id.tv_activate_sms);
        ((EditText) form.findViewById(R.id.et_phone)).setText("5550001234");
        app.click(form.findViewById(R.id.btn_send_authcode));
        // The number was typed without a country code; the code is looked up under +1 followed by
        // the digits.
        String code = sentCode("+15550001234");

        EditText typed = (EditText) form.findViewById(R.id.et_authcode);
        StandIn.waitFor("the code field", typed::isEnabled);
        // A wrong code is six digits unlike the sent one: 000000, or 111111 if 000000 happens to
        // be the code.
        typed.setText(code.equals("000000") ? "111111" : "000000");
        // A short pause lets the app judge the wrong code; the nickname field staying disabled
        // shows it was refused.
        StandIn.pass(100);
        assertFalse(form.findViewById(R.id.et_nickname).isEnabled());
        typed.setText(code);
        StandIn.waitFor("the nickname field", form.findViewById(R.id.et_nickname)::isEnabled);

        EditText name = (EditText) form.findViewById(R.id.et_nickname);
        name.setText("WebWriter");
        app.click(form.findViewById(R.id.btn_check_nickname));
        // WebWriter is a nickname the web already has; the popup's neutral button closes it, and
        // the field must be usable again.
        app.waitForPopup(R.string.PopupWebUserNickname).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StandIn.waitFor("the nickname field again", name::isEnabled);

        // 2468 and 2469 differ, taking finish through its unequal-PIN branch.
        finish(app, form, "Newcomer", "2468", "2469");
        // The new user is stored with the full phone number.
        assertEquals("+15550001234", StandIn.server().store().value("SELECT phone FROM users WHERE nickname = ?", "Newcomer"));
    }
}
