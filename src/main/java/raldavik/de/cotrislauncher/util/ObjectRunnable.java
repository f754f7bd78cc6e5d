package raldavik.de.cotrislauncher.util;

/**
 * A Runnable that carries the object it acts on.
 */
public abstract class ObjectRunnable implements Runnable {

    public Object object;

    public ObjectRunnable(Object object) {
        this.object = object;
    }
}
