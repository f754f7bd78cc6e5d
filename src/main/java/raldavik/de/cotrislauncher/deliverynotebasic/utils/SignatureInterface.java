/*
 * Declares two callbacks for showing and setting a signature.
 */
package raldavik.de.cotrislauncher.deliverynotebasic.utils;

public interface SignatureInterface {

    void showSignature();

    void setSignature();
}
