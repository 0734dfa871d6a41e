/*
 * Runs activation by e-mail through SmsActivationJobTest's shared steps: it sends a code to the
 * address, reads the code back from the server with sentCode and types it. It then finishes with a
 * nickname and a ten-digit PIN and checks the e-mail stored for that nickname.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;

/** J24: activation by an e-mail code, with a PIN of the longest length, ten digits. */
@RunWith(AppTestRunner.class)
public class EmailActivationJobTest {
    @Test
    public void activatesByAnEmailCode() {
        AppDriver app = AppDriver.launch();
        View form = SmsActivationJobTest.start(app, R.id.tv_activate_email);
        ((EditText) form.findViewById(R.id.et_email)).setText("newcomer@mail.example");
        app.click(form.findViewById(R.id.btn_send_authcode));
        EditText typed = (EditText) form.findViewById(R.id.et_authcode);
        // The code field is enabled only once sending succeeds, so the test waits for that before
        // typing.
        StandIn.waitFor("the code field", typed::isEnabled);
        typed.setText(SmsActivationJobTest.sentCode("newcomer@mail.example"));
        // Typing the correct code is what enables the nickname field.
        StandIn.waitFor("the nickname field", form.findViewById(R.id.et_nickname)::isEnabled);

        // Both PIN arguments get the same ten digits.
        SmsActivationJobTest.finish(app, form, "Mailer", "9876543210", "9876543210");
        assertEquals("newcomer@mail.example", StandIn.server().store().value("SELECT email FROM users WHERE nickname = ?", "Mailer"));
    }
}
