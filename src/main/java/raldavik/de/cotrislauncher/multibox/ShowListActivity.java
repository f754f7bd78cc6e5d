/*
 * Form list selection screen that, besides the saving done by ListDataActivity, also writes the
 * chosen tour and vehicle numbers into the multibox configuration.
 */
package raldavik.de.cotrislauncher.multibox;

import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.listdata.ListDataActivity;

/**
 * Extends {@link raldavik.de.cotrislauncher.util.listdata.ListDataActivity} and also stores
 * the selected tour and vehicle in the multibox configuration.
 */
public class ShowListActivity extends ListDataActivity {
    private MultiboxConfiguration config;

    @Override
    protected void setConfig() {
        super.setConfig();
        // Fetched under the key "multibox" and cast; both save methods use this field, so they
        // depend on setConfig having run first.
        this.config = (MultiboxConfiguration) Configuration.getInstance().getConfig("multibox");
    }

    @Override
    protected void saveSelectedTour(String option) {
        super.saveSelectedTour(option);
        config.saveTourNumber(option);
    }

    @Override
    protected void saveSelectedVehicle(String option, String optionId) {
        super.saveSelectedVehicle(option, optionId);
        // Only the option text is stored as the vehicle number; optionId goes to the base class
        // alone.
        config.saveVehicleNumber(option);
    }
}
