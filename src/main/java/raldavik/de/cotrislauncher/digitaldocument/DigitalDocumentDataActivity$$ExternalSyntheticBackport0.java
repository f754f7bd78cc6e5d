/*
 * Declares an empty final class with no declared members.
 */
package raldavik.de.cotrislauncher.digitaldocument;

public final class DigitalDocumentDataActivity$$ExternalSyntheticBackport0 {
}
