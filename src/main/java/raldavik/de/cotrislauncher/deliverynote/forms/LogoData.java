package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

/**
 * Logo as base64 image with the size sent by the server.
 */
public class LogoData extends MoshiObject {

    public String base64;
    public int width;
    public int height;

    public LogoData(String base64, int width, int height) {
        this.base64 = base64;
        this.width = width;
        this.height = height;
    }
}
