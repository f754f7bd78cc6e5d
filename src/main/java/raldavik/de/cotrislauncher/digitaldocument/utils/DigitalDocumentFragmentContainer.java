/*
 * Holds a LinearLayout together with a name; the constructor stores both references as given.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import android.widget.LinearLayout;

public class DigitalDocumentFragmentContainer {

    LinearLayout containerLayout;
    String containerName;


    public DigitalDocumentFragmentContainer(LinearLayout ll, String name)
    {
        this.containerLayout = ll;
        this.containerName = name;
    }

}
