package raldavik.de.cotrislauncher.departure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.DepartureMultiStateToggleButton;
import raldavik.de.cotrislauncher.util.NotificationActivity;

/** Steps shared by the departure check's tests (also the Geiger and Koestner variants). */
public abstract class DepartureTestBase extends LauncherTestBase {

    /** Taps the signature field and confirms the signature dialog, as a driver signing does. */
    protected static void sign(Activity activity) {
        activity.findViewById(R.id.adcSignaturePreview).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Waits until the app has started an activity of each given type, in any order (a message screen started from a
     * worker thread may come before or after the screen a handler opens), and returns their intents by type.
     */
    protected Map<Class<?>, Intent> started(Class<?>... types) {
        Map<Class<?>, Intent> found = new HashMap<>();
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                for (Class<?> type : types) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                        found.put(type, next);
                    }
                }
            }
            return found.size() == types.length;
        });
        return found;
    }

    /** The message the app showed in its message screen (NotificationActivity). */
    protected static String message(Intent notification) {
        return notification.getStringExtra("message");
    }

    /** Waits for the app's next message screen and returns its message. */
    protected String shownMessage() {
        return message(started(NotificationActivity.class).get(NotificationActivity.class));
    }

    /** Logs in on the given login screen and returns the home screen with its tiles drawn. */
    protected MainActivity loginOn(LoginActivity login, String account) {
        type(login, R.id.loginAccount, account);
        type(login, R.id.loginUsername, "fahrer");
        type(login, R.id.loginPassword, "geheim1");
        login.findViewById(R.id.loginStart).performClick();
        return followController(MainActivity.class).get();
    }

    /** The rating toggles of a screen in layout order. */
    protected static List<DepartureMultiStateToggleButton> toggles(View view) {
        List<DepartureMultiStateToggleButton> found = new ArrayList<>();
        if (view instanceof DepartureMultiStateToggleButton) {
            found.add((DepartureMultiStateToggleButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(toggles(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** How many checks have reached the backend so far. */
    protected int checks() {
        try {
            return server.list("departure-checks").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Adds an account to the backend's live state (for the account names the code lists), as signing up would. */
    protected void addAccount(String account) throws Exception {
        JSONObject driver = server.list("accounts").getJSONObject(0);
        server.list("accounts").put(new JSONObject(driver.toString()).put("account", account));
    }
}
