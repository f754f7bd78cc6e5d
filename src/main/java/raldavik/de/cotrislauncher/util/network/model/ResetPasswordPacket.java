/*
 * Carries the email address for a password reset request, sent under the JSON key "mail".
 */
package raldavik.de.cotrislauncher.util.network.model;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.MoshiObject;

/**
 *
 *  Abstract a reset password packet
 *
 */
public class ResetPasswordPacket extends MoshiObject {

    @Json(name = "mail")
    public String emailAddress;
}
