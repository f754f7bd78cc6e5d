/*
 * Registers the Geiger departure form as the screen the departure configuration opens.
 */
package raldavik.de.cotrislauncher.plugins.geiger;

import android.content.Context;

import raldavik.de.cotrislauncher.departure.util.DepartureControlConfiguration;

/**
 * Installed under the "departure" key by GeigerPlugin.replaceConfig.
 */
public class GeigerConfigurationPart extends DepartureControlConfiguration {

    public GeigerConfigurationPart(Context context) {
        super(context);
    }

    @Override
    public Class<?> getStartActivity() {
        return GeigerDepartureControlActivity.class;
    }
}
