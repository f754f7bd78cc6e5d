/*
 * FTP connection settings; port starts at 21, the standard FTP port, and interval at 0.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils.model;

public class Login {

    // attributes
    public String host, user, password, ftp_files;
    public int port = 21, interval;

    // constructor
    public Login() {
    }
}
