/*
 * Drives the order screen end to end: it picks a stored address from the spinner, types an order
 * text, sends the order and then checks what the server recorded. The first test checks the fields
 * of the navigation order the server stored and the format of its timestamp. The second sends with
 * no address and expects the request to arrive with an empty street, while no navigation order is
 * stored.
 */
package raldavik.de.cotrislauncher.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;

public class OrderCreationTest extends LauncherTestBase {

    @Test
    public void orderForAKnownAddressIsSent() throws Exception {
        MainActivity order = openTile("order", MainActivity.class);
        Spinner spinner = order.findViewById(R.id.oam_spinner);
        // The spinner fills in the background, so the test waits for all four entries before
        // selecting position 2; selecting earlier would have nothing to pick.
        waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 4);
        spinner.setSelection(2);
        idle();
        assertEquals("Am Sande 1", text(order, R.id.oam_tb_street));
        type(order, R.id.oam_tb_ordertext, "Zähler tauschen");
        order.findViewById(R.id.oamSendButton).performClick();

        waitFor(() -> server.state.containsKey("navigation-orders"));
        JSONObject sent = ((org.json.JSONArray) server.state.get("navigation-orders")).getJSONObject(0);
        assertEquals("K-200", sent.getString("address_number"));
        assertEquals("21335", sent.getString("zip"));
        assertEquals("Zähler tauschen", sent.getString("order_text"));
        // Only the shape dd.MM.yyyy HH:mm is checked, because the value comes from the time of
        // sending.
        assertTrue(sent.getString("order_date").matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        nextStarted(raldavik.de.cotrislauncher.MainActivity.class); // back to the home screen
    }

    @Test
    public void orderWithoutAddressIsRefusedByTheServer() throws Exception {
        MainActivity order = openTile("order", MainActivity.class);
        waitFor(() -> ((Spinner) order.findViewById(R.id.oam_spinner)).getAdapter() != null);
        idle();
        type(order, R.id.oam_tb_ordertext, "ohne Adresse");
        order.findViewById(R.id.oamSendButton).performClick();
        waitFor(() -> !server.received("send-order").isEmpty());
        assertEquals("", server.received("send-order").get(0).param("street"));
        assertTrue(!server.state.containsKey("navigation-orders"));
    }
}
