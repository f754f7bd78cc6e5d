/*
 * Callbacks announcing a finished sync and the current file.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils;

public interface FTPResultListener {
    void broadcastFTPResult();
    void broadcastFTPCurrentFile(String fileName, boolean downloadFile);
}
