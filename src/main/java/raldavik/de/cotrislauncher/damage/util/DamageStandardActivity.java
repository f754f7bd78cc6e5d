/*
 * Base activity for damage report screens; it sets the module title and exposes the damage
 * configuration part.
 */
package raldavik.de.cotrislauncher.damage.util;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class DamageStandardActivity extends StandardActivity {
    /**
     * Resolved when the activity object is created, before onCreate. A non-null part of another
     * type under "damage" makes the cast throw.
     */
    public DamageReportConfiguration config = (DamageReportConfiguration) Configuration.getInstance().getConfig("damage");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_name_damage_report);
    }
}
