/*
 * Data holder for one order file. It has an id, its data, a file type and a description, all
 * strings set by the constructor and publicly mutable.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class OrderFile extends MoshiObject {

    public OrderFile(String id, String data, String filetype, String description){
        this.id = id;
        this.data = data;
        this.filetype = filetype;
        this.description = description;
    }

    public String id;
    public String data;
    public String filetype;
    public String description;


}
