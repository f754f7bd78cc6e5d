/*
 * Enumerates server start-event kinds: none, new order, new driver, new text message.
 */
package raldavik.de.cotrislauncher.multibox.tomtom;

public enum StartEventTypesServer {
    NONE,
    NEW_ORDER,
    NEW_DRIVER,
    NEW_TEXT_MESSAGE
}
