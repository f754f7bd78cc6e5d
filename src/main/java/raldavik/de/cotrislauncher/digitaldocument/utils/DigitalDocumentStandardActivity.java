/*
 * Base activity for the digital document screens: the constructor fetches the "digitaldocument"
 * configuration from the Configuration singleton, and onCreate sets the common title.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import android.os.Bundle;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;

public class DigitalDocumentStandardActivity extends StandardActivity {

    public DigitalDocumentConfiguration config;

    public DigitalDocumentStandardActivity()
    {
        super();
        // The cast throws ClassCastException if another type is stored under this key.
        config = (DigitalDocumentConfiguration)Configuration.getInstance().getConfig("digitaldocument");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_digitial_document_title);
    }

}
