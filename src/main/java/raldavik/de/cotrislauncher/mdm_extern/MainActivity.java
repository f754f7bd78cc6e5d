/*
 * Declares a class with no members that extends nothing.
 */
package raldavik.de.cotrislauncher.mdm_extern;

public class MainActivity {
}
