/*
 * Callback interface with one method, reloadTiles, that takes no arguments and returns nothing.
 */
package raldavik.de.cotrislauncher.util.config;

public interface ReloadTiles {
    void reloadTiles();
}
