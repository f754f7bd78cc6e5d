package raldavik.de.cotrislauncher.multibox.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * One receiver address a form is sent to.
 */
public class EmailReceiver {

    public String email;

    public EmailReceiver() {
    }

    /**
     * True when the address has the syntax of an e-mail address.
     */
    public boolean isValidEmail() {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
