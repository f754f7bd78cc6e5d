/*
 * Callback interface whose single method receives a boolean finished flag.
 */
package raldavik.de.cotrislauncher.util.interfaces;

public interface TextStatusMessagesLoadedListener {
    void textStatusMessagesLoaded(boolean finished);
}
