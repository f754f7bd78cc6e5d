package raldavik.de.cotrislauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import raldavik.de.cotrislauncher.util.Configuration;

public class StartTest extends LauncherTestBase {

    @Test
    public void splashLeadsToLogin() {
        LoginActivity login = startApp();
        assertTrue(login.findViewById(R.id.loginStart).isShown());
    }

    @Test
    public void tileOpensItsPart() {
        raldavik.de.cotrislauncher.departure.DepartureControlActivity a = openTile("departure", raldavik.de.cotrislauncher.departure.DepartureControlActivity.class);
        assertTrue(a != null);
    }

    @Test
    public void rightCredentialsOpenHome() {
        MainActivity main = loginAsDriver();
        assertTrue(Configuration.getInstance().isLogged);
        assertEquals(1, server.received("login").size());
    }
}
