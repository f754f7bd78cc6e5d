/*
 * Callback interface whose single method receives a boolean success flag.
 */
package raldavik.de.cotrislauncher.util.interfaces;

public interface TextMessagesLoadedListener {
    void textMessagesLoaded(boolean success);
}
