/*
 * Holds the fields of an account registration request, which Moshi maps to and from the snake_case
 * JSON keys given in the annotations.
 */
package raldavik.de.cotrislauncher.util.network.model;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.MoshiObject;

/**
 *
 *  Abstract a register account packet
 *
 */
public class RegisterPacket extends MoshiObject {


    @Json(name = "contact_person")
    public String contactPerson;

    @Json(name = "email")
    public String email;

    @Json(name = "company")
    public String company;

    @Json(name = "phone_number")
    public String phoneNumber;

    @Json(name = "username")
    public String username;

    @Json(name = "password")
    public String password;

    @Json(name = "account")
    public String account;

    public boolean validate()
    {
        // Every field must be non-null, since equals is called on each one; any empty string makes
        // the result false.
        return !contactPerson.equals("") && !email.equals("")
               && !company.equals("") && !phoneNumber.equals("")
                && !username.equals("") && !password.equals("")
                && !account.equals("");
    }
}
