package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

/**
 * Address of the customer; the list search also matches these fields.
 */
public class CustomerData extends MoshiObject {

    public String name;
    public String street;
    public String city;

    public CustomerData(String name, String street, String city) {
        this.name = name;
        this.street = street;
        this.city = city;
    }
}
