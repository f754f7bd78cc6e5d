/*
 * Declares an empty class with no fields or methods.
 */
package raldavik.de.cotrislauncher.license.utils;

public class BootupReceiver {
}
