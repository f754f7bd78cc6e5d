/*
 * Callbacks through which FTPReader reports the finished folder tree, per-file progress, the start
 * of a sync and error messages.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils;

import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerFolder;

import java.util.List;

public interface FTPResultHandler {
    void getFTPResultHandler(List<FileExplorerFolder> fileExplorerFolders);
    void getCurrentDownloadFile(String fileName, boolean downloadFile);
    void getDownloadStarted();
    void getErrorMessage(String errorMessage);
}
