/*
 * Common check for whether a form section holds any user input.
 */
package raldavik.de.cotrislauncher.damage.util;

public interface CheckData {

    public boolean isFilled();
}
