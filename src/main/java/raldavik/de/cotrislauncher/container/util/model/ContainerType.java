/*
 * Wraps a single type string; the empty constructor leaves it null.
 */
package raldavik.de.cotrislauncher.container.util.model;

public class ContainerType {
    public String type;

    public  ContainerType() {

    }
    public  ContainerType(String type) {
        this.type = type;
    }
}
