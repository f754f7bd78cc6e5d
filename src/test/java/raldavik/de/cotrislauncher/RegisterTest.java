/*
 * Tests registering a new account and resetting a forgotten password, starting from the login
 * screen. Each test types into the form, taps its button, then reads the message shown through
 * NotificationActivity and the requests the test server recorded.
 */
package raldavik.de.cotrislauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;

import raldavik.de.cotrislauncher.util.NotificationActivity;

public class RegisterTest extends LauncherTestBase {

    String nextMessage() {
        // The message travels as the "message" extra of the NotificationActivity intent.
        return nextStarted(NotificationActivity.class).getStringExtra("message");
    }

    @Test
    public void newAccountIsRegisteredAndLogsIn() {
        startApp().findViewById(R.id.loginRegister).performClick();
        RegisterActivity register = follow(RegisterActivity.class);
        register.findViewById(R.id.registerStart).performClick();
        // An empty form is refused by the app itself before any request is sent.
        assertEquals(register.getString(R.string.please_fill_all_fields_title), nextMessage());
        type(register, R.id.registerContact, "Max Muster");
        type(register, R.id.registerEmail, "max@neukunde.example");
        type(register, R.id.registerCompany, "Neukunde GmbH");
        type(register, R.id.registerPhone, "0711 123456");
        type(register, R.id.registerAccount, "spedition");
        type(register, R.id.registerUsername, "fahrer");
        type(register, R.id.registerPassword, "geheim9");
        ((CheckBox) register.findViewById(R.id.registerAcceptBox)).setChecked(true);
        register.findViewById(R.id.registerStart).performClick();
        // The account "spedition" already exists, so the server refuses the registration.
        assertEquals(register.getString(R.string.username_in_use_title), nextMessage());
        // Only the account field changes; the other fields keep what was typed before.
        type(register, R.id.registerAccount, "neukunde");
        register.findViewById(R.id.registerStart).performClick();
        // started together with the message, which Robolectric hands out last-in first-out
        android.content.Intent login = nextStarted(LoginActivity.class);
        assertEquals(register.getString(R.string.account_created), nextMessage());
        org.robolectric.Robolectric.buildActivity(LoginActivity.class, login).setup();
        nextStarted(MainActivity.class);
        // The registered account is used in the first login request that follows.
        assertEquals("neukunde", server.received("login").get(0).param("account"));
        // Three taps but two register requests: the empty form sent none.
        assertEquals(2, server.received("register").size());
    }

    @Test
    public void forgottenPasswordSendsInstructionsToKnownMail() {
        startApp().findViewById(R.id.loginResetPassword).performClick();
        ForgotPasswordActivity forgot = follow(ForgotPasswordActivity.class);
        type(forgot, R.id.fpEmail, "niemand@example.org");
        forgot.findViewById(R.id.fpSendButton).performClick();
        // An unknown mail address is refused with its own message.
        assertEquals(forgot.getString(R.string.no_email_found), nextMessage());
        type(forgot, R.id.fpEmail, "dispo@spedition.example");
        forgot.findViewById(R.id.fpSendButton).performClick();
        assertEquals(forgot.getString(R.string.email_instruction_sent), nextMessage());
        // Once the instructions are sent, the screen finishes.
        assertTrue(forgot.isFinishing());
    }
}
