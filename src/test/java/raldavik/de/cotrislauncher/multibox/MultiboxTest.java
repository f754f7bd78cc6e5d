package raldavik.de.cotrislauncher.multibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import backend.MultiboxOperations;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;

public class MultiboxTest extends LauncherTestBase {

    /** The names in the form list, once it shows any. */
    static List<String> shownForms(SelectFormActivity list) {
        TableLayout table = list.findViewById(R.id.selectformItemTableLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            names.add(((TextView) table.getChildAt(i).findViewById(R.id.mbVisualFormTitle)).getText().toString());
        }
        return names;
    }

    SelectFormActivity openList() {
        SelectFormActivity list = openTile("multibox", SelectFormActivity.class);
        waitFor(() -> shownForms(list).size() > 0);
        return list;
    }

    @Test
    public void formListComesFromServer() {
        SelectFormActivity list = openList();
        assertEquals(List.of("Tagesbericht", "Abliefernachweis", "Anfahrt", "layer_test"), shownForms(list));
        assertEquals("-1", server.received("get-extradata-new").get(0).param("last_changed"));
    }
}
