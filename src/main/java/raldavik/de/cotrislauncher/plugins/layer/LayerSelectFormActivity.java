package raldavik.de.cotrislauncher.plugins.layer;

import android.os.Bundle;
import android.view.View;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.SelectFormActivity;
import raldavik.de.cotrislauncher.multibox.forms.Form;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Logger;

/**
 * A special Select Form Activity for the layer plugin.
 * It uses 'skip_plugin_params' to decide how the back button behaves.
 * In addition it starts the layer form directly without showing the title.
 */
public class LayerSelectFormActivity extends SelectFormActivity {
    private boolean skipPluginParams;

    /**
     * Overwrite 'onFormsLoaded' because the layer form should
     * start automatically, depending on the logged in user.
     */
    @Override
    public void onFormsLoaded() {
        // The layer form is opened only when at least one form is loaded. The parent's handler
        // runs afterwards in every case.
        if (config.formContainer != null && config.formContainer.forms != null  && config.formContainer.forms.size() > 0) {
            Logger.getInstance().log("Form opening layer ", Logger.LogLevel.NORMAL);
            // The user name is compared in lower case, so "Verkauf" also gets the "layer_verkauf"
            // form.
            if (Configuration.getInstance().loginUser.toLowerCase().equals("verkauf")) {
                Form form = config.getFormByName("layer_verkauf");
                startForm(form);
            } else {
                Form form = config.getFormByName("layer_test");
                startForm(form);

            }
        }
        super.onFormsLoaded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTutorialWatched(true);
        // Both flags are set before super.onCreate, so they are already in place when the parent's
        // setup runs.
        loadConfigParams();
        skipFormId = true;
        super.onCreate(savedInstanceState);
        setTitle("");
        selectFormTitleTextView.setVisibility(View.INVISIBLE);
        findViewById(R.id.selectformMain).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // With plugin parameters skipped, back behaves as in the parent. Otherwise it only closes
        // this screen.
        if (skipPluginParams) {
            super.onBackPressed();
        } else {
            this.finish();
        }
    }

    private void loadConfigParams() {
        if (Configuration.getInstance().appConfig != null) {
            skipPluginParams = Configuration.getInstance().appConfig.getBoolean("skip_plugin_params");
        }
    }
}
