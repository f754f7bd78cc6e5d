/*
 * Covers the start of the app from the splash screen: the way to login, the permission gate, the
 * note shown first on one manufacturer's devices, and one tile and a plain login. Each test sets
 * up the device state, starts the app and follows the started activities.
 */
package raldavik.de.cotrislauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import raldavik.de.cotrislauncher.util.Configuration;

public class StartTest extends LauncherTestBase {

    @Test
    public void splashLeadsToLogin() {
        LoginActivity login = startApp();
        assertTrue(login.findViewById(R.id.loginStart).isShown());
    }

    @Test
    public void tileOpensItsPart() {
        // openTile from the base class returns the part's activity after a tap on its tile.
        raldavik.de.cotrislauncher.departure.DepartureControlActivity a = openTile("departure", raldavik.de.cotrislauncher.departure.DepartureControlActivity.class);
        assertTrue(a != null);
    }

    @Test
    public void rightCredentialsOpenHome() {
        MainActivity main = loginAsDriver();
        assertTrue(Configuration.getInstance().isLogged);
        // The typed account is the one sent with the first login request.
        assertEquals("spedition", server.received("login").get(0).param("account"));
    }

    @Test
    public void missingPermissionsAreAskedForBeforeLogin() {
        String[] required = Configuration.requiredPermissions;
        // Denying every required permission makes the start go through PermissionActivity first.
        shadowOf(app).denyPermissions(required);
        startApp();
        PermissionActivity gate = follow(PermissionActivity.class);
        // The gate must ask for exactly the required permissions, in the same order.
        assertArrayEquals(required, shadowOf(gate).getLastRequestedPermission().requestedPermissions);
        int[] answers = new int[required.length];
        Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        // When every answer is denied, the gate shows a dialog and stays open.
        gate.onRequestPermissionsResult(0, required, answers);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(app).grantPermissions(required);
        Arrays.fill(answers, PackageManager.PERMISSION_GRANTED);
        // Once the permissions are granted and the answer repeated, the gate leads on to login.
        gate.onRequestPermissionsResult(0, required, answers);
        assertTrue(follow(LoginActivity.class).findViewById(R.id.loginStart).isShown());
    }

    @Test
    public void garminDeviceShowsItsNoteFirst() {
        // The manufacturer chosen here makes the app show its note screen before anything else.
        ShadowBuild.setManufacturer("Garmin");
        // The permissions are denied, so accepting the note must lead to the permission gate.
        shadowOf(app).denyPermissions(Configuration.requiredPermissions);
        startApp();
        GarminNoteActivity note = follow(GarminNoteActivity.class);
        note.findViewById(R.id.garmin_note_accept).performClick();
        nextStarted(PermissionActivity.class);
    }
}
