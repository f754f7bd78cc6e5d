package raldavik.de.cotrislauncher.digitaldocument;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import raldavik.de.cotrislauncher.R;

/** What the document screens' tests read and tap: the rows of the list screens and the texts of views. */
public final class Screens {
    private Screens() {
    }

    /** The visible texts below a view, joined by "|". */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The texts of the rows of a list screen (ListDataActivity). */
    public static List<String> rows(Activity list) {
        TableLayout table = list.findViewById(R.id.ldalTableListData);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) rows.add(texts(table.getChildAt(i)));
        return rows;
    }

    /** Taps the view with the given id in the first list row that shows the text. */
    public static void clickRow(Activity list, String text, int id) {
        TableLayout table = list.findViewById(R.id.ldalTableListData);
        for (int i = 0; i < table.getChildCount(); i++) {
            if (texts(table.getChildAt(i)).contains(text)) {
                table.getChildAt(i).findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError("no row with " + text + " in " + rows(list));
    }

    /** The app's timed network task with the given alias (registered at login), run once now as its timer would. */
    public static raldavik.de.cotrislauncher.util.network.TimedNetworkOperation runTimed(String alias) {
        raldavik.de.cotrislauncher.util.network.NetworkApi api = raldavik.de.cotrislauncher.util.Configuration.getInstance().networkApi;
        for (raldavik.de.cotrislauncher.util.network.TimedNetworkOperation t : new ArrayList<>(api.timedOperations)) {
            if (t.alias.equals(alias)) {
                api.execute(org.robolectric.util.ReflectionHelpers.<raldavik.de.cotrislauncher.util.network.NetworkOperation>getField(t, "operation"));
                return t;
            }
        }
        throw new AssertionError("no timed task " + alias);
    }

    /**
     * Picks the item at the given position in a MaterialDialog's spinner. The host lays no dialog out, and the
     * dialog's spinner listener needs the selected item's view, so the window is laid out around the pick.
     */
    public static void select(android.app.Dialog dialog, int position) {
        View decor = dialog.getWindow().getDecorView();
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) ((android.widget.Spinner) dialog.findViewById(R.id.material_dialog_spinner)).setSelection(position, false);
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, 480, decor.getMeasuredHeight());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
