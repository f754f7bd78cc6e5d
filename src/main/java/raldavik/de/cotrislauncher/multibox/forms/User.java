package raldavik.de.cotrislauncher.multibox.forms;

/**
 * A user a form is assigned to.
 */
public class User {

    public int id;
    public String name;

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
