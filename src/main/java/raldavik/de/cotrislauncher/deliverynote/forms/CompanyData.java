package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

/**
 * Address of the issuing company, shown in the head of the delivery note.
 */
public class CompanyData extends MoshiObject {

    public String name;
    public String street;
    public String city;

    public CompanyData(String name, String street, String city) {
        this.name = name;
        this.street = street;
        this.city = city;
    }
}
