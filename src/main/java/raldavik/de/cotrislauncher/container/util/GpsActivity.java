/*
 * Container activity whose subclasses must supply sortIt, which takes a boolean order.
 */
package raldavik.de.cotrislauncher.container.util;

public abstract class GpsActivity extends ContainerStandardActivity{
    public abstract void sortIt(boolean order);
}
