/*
 * Base activity for break-monitoring screens. It runs the shared StandardActivity setup, then
 * titles the window with the break-monitoring string.
 */
package raldavik.de.cotrislauncher.breakmonitoring.util;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class BreakMonitoringStandardActivity extends StandardActivity {
    /**
     * Fetched under the "break_monitoring" key each time an instance is constructed. The cast
     * requires that key to map to a BreakMonitoringConfiguration.
     */
    public BreakMonitoringConfiguration config =
            (BreakMonitoringConfiguration) Configuration.getInstance().getConfig("break_monitoring");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.break_monitoring);
    }
}
