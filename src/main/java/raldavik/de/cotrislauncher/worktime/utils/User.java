/*
 * Plain holder for a user's id, name and nfc value.
 */
package raldavik.de.cotrislauncher.worktime.utils;

public class User {
    public int id;
    public String name;
    public String nfc;
}
