/*
 * Storable holder for one Login, serialized by Moshi under the key "login"; construction starts it
 * as an empty Login.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils.model;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

public class FTPLogin extends StorableObject {

    // login object
    @Json(name = "login")
    public Login login;

    /**
     * Constructor
     */
    public FTPLogin(){
        this.login = new Login();
    }
}
