package raldavik.de.cotrislauncher.handoverreport.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

/**
 * Base activity for handover report screens: it sets the title and exposes the handover
 * configuration.
 */
public class HandoverReportStandardActivity extends StandardActivity {
    /**
     * Fetched under "handover_report" at construction; the cast throws if that entry is another
     * configuration type.
     */
    public HandoverReportConfiguration config = (HandoverReportConfiguration) Configuration.getInstance().getConfig("handover_report");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_handover_report_title);
    }
}
