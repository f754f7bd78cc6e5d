/*
 * Mirrors a remote FTP tree into Documents/RALDAVIK on the device while building a
 * FileExplorerFolder tree of what it found. doInBackground connects, logs in with raw USER and
 * PASS commands and enters the configured root. startDownload then optionally clears or prunes the
 * local mirror and walks /home/export through addFolders, addFiles and downloadFile, all sharing
 * one ftpClient on the worker thread. Per-file progress passes through progressQueue to
 * onProgressUpdate on the UI thread, and onPostExecute hands the finished tree over. The
 * FTPResultHandler must be set before execute to receive any of these callbacks.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils;

import android.os.AsyncTask;
import android.os.Environment;

import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerFile;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerFolder;
import raldavik.de.cotrislauncher.util.StringFormatter;
import raldavik.de.cotrislauncher.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCommand;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPReader extends AsyncTask<FTPReader.FTPMode, Void, String> {

    private final static String TAG = "FTPReader";

    private String user;
    private String password;
    private int port;
    private String root;
    private String host;
    private FTPClient ftpClient;

    private String ftpFiles;
    /**
     * Carries file name and downloading flag from the worker to the UI thread, since the progress
     * type is Void; one entry is added per publishProgress call, so entries are consumed in order.
     */
    private final Queue<Map.Entry<String, Boolean>> progressQueue = new ConcurrentLinkedQueue<>();

    /**
     * False makes doInBackground return at once without connecting.
     */
    private boolean initialized;

    /**
     * Reassigned from addFolders, so it is null when the top-level listing throws.
     */
    private List<FileExplorerFolder> fileExplorerFolders = new ArrayList<>();
    private FTPResultHandler ftpResultHandler;
    /**
     * Remote folder that is walked when it can be entered; cleanup mode "2" prunes the local copy
     * of the same path.
     */
    public static final String FTP_HOME_FOLDER = "/home/export";
    /**
     * Appended to the public Documents directory to form the local mirror root; every written file
     * must resolve inside it.
     */
    private static final String LOCAL_HOME_FOLDER= "/RALDAVIK";
    private List<String> directories;

    /**
     * A null user, password or host throws here; empty ones, or port 0, leave the reader
     * uninitialized. ftpRoot is not checked.
     */
    FTPReader(String user, String password, int port, String ftpRoot, String host, String ftpFiles, List<String> directories) {
        this.user = user;
        this.password = password;
        this.port = port;
        this.root = ftpRoot;
        this.host = host;
        this.directories = directories;

        this.initialized = !user.isEmpty() && !password.isEmpty() && port != 0 && !host.isEmpty();
        this.ftpFiles = ftpFiles;
    }

    /**
     * Returns "not initialized" for missing credentials, null when connect, login or CWD fails,
     * and "done" otherwise, even when startDownload caught an error; onPostExecute reports the
     * tree in every case.
     */
    @Override
    protected String doInBackground(FTPMode... params) {
        if (!initialized) {
            return "not initialized";
        }

        fileExplorerFolders.clear();

        ftpClient = new FTPClient();

        try {
            // connect
            ftpClient.connect(host, port);
            System.out.println(ftpClient.getReplyString());

            // login
            ftpClient.sendCommand(FTPCommand.USER, user);
            System.out.println(ftpClient.getReplyString());
            // Only the PASS reply is checked; a negative one aborts with the server's reply text
            // as message.
            int loginReply = ftpClient.sendCommand(FTPCommand.PASS, password);
            System.out.println(ftpClient.getReplyString());
            if (!FTPReply.isPositiveCompletion(loginReply)) {
                throw new IOException(ftpClient.getReplyString());
            }

            // An unusable root aborts the run before any local file is touched.
            int cwdReply = ftpClient.sendCommand(FTPCommand.CWD, root);
            if (!FTPReply.isPositiveCompletion(cwdReply)) {
                throw new IOException(ftpClient.getReplyString());
            }

            // set binary mode
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // set PASV mode
            ftpClient.enterLocalPassiveMode();

            startDownload();

        } catch (IOException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            showErrorMessage(ex.getMessage());
            return null;
        } finally {
            // startDownload normally logs out and disconnects itself; this closes the connection
            // when a failure came first.
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ex) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
                }
            }
        }

        return "done";
    }

    private void startDownload() {
        try {
            onDownloadStarted();
            File deviceHomeFolder = new File(getDeviceHomeFolder());
            // "1" deletes the whole local mirror, "2" prunes files and folders under the local
            // /home/export copy that the server no longer lists, and "3" or any other value keeps
            // everything.
            switch (ftpFiles) {
                case "1":
                    deleteDirectory(deviceHomeFolder);
                    break;
                case "2":
                    File localFolder = new File(getDeviceHomeFolder() + FTP_HOME_FOLDER);
                    removeOldFiles(localFolder);
                    break;
                case "3":
                    break;
                default:
                    break;
            }

            // If the folder cannot be entered, the prefix is empty and tree paths start directly
            // with the remote folder name, e.g. /A instead of /home/export/A.
            String startFolder = ftpClient.changeWorkingDirectory(FTP_HOME_FOLDER) ? FTP_HOME_FOLDER : "";
            fileExplorerFolders = addFolders(startFolder, "", false);

            ftpClient.logout();
            ftpClient.disconnect();
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            showErrorMessage(ex.getMessage());
        }
    }

    /**
     * Runs on the UI thread after doInBackground, whatever it returned.
     */
    @Override
    protected void onPostExecute(String result) {
        if (ftpResultHandler != null) {
            ftpResultHandler.getFTPResultHandler(fileExplorerFolders);
        }
    }

    void setFTPResultHandler(FTPResultHandler ftpResultHandler) {
        this.ftpResultHandler = ftpResultHandler;
    }

    /**
     * Lists startfolder + underfolder, keeps directories, recurses into each with onRoot true and
     * then lists and downloads its files. Example with directories [A] and remote A and B: only
     * /home/export/A named A is kept, and A/x becomes its subfolder /home/export/A/x with parent
     * name A.
     */
    private List<FileExplorerFolder> addFolders(String startfolder, String underfolder, boolean onRoot) {
        try {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            }
            // The remote twin of fileexplorer.MainActivity.addFolders: paths keep the remote start
            // folder (/home/export/A), only top-level folders are filtered by the directories.
            List<FileExplorerFolder> folders = new ArrayList<>();
            // Last path segment of underfolder: "x" for "/A/x", and "" at the top level.
            String parentName = StringFormatter.convertUTF8ToString(underfolder.substring(underfolder.lastIndexOf('/') + 1));
            for (FTPFile remote : ftpClient.listFiles(startfolder + underfolder)) {
                String name = remote.getName();
                // Only the top level is filtered; plain files here are skipped and collected by
                // addFiles for their containing folder, so files directly in the start folder are
                // not recorded.
                if (remote.isDirectory() && (onRoot || getFolderFromDirs(StringFormatter.convertUTF8ToString(name)))) {
                    String hierarchic = underfolder + "/" + name;
                    FileExplorerFolder folder = new FileExplorerFolder(StringFormatter.convertUTF8ToString(startfolder + hierarchic),
                            parentName, StringFormatter.convertUTF8ToString(name));
                    // A failed sub-listing returns null, leaving the folder without subfolders but
                    // still in the tree.
                    List<FileExplorerFolder> subFolders = addFolders(startfolder, hierarchic, true);
                    if (subFolders != null) {
                        folder.subFolders.addAll(subFolders);
                    }
                    List<FileExplorerFile> files = addFiles(startfolder + hierarchic);
                    if (files != null) {
                        folder.files.addAll(files);
                    }
                    folders.add(folder);
                }
            }
            return folders;
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            showErrorMessage(ex.getMessage());
        }
        // Reached after any listing error, which has already been passed to showErrorMessage.
        return null;
    }

    /**
     * Matches exactly and case-sensitively; once a filter is set an empty name never passes, and
     * an exception counts as no match.
     */
    private boolean getFolderFromDirs(String folder) {
        try {
            if (directories == null || directories.size() == 0) {
                return true;
            }

            if (folder != null && !folder.isEmpty()) {
                for (String directory : directories) {
                    if (directory.equals(folder)) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            showErrorMessage(ex.getMessage());
        }
        return false;
    }


    /**
     * Records and downloads each plain file of one remote folder; a record is added even when the
     * download is skipped or fails, and null is returned on a listing error.
     */
    private List<FileExplorerFile> addFiles(String folderName) {
        try {
            // These 100 ms pauses, one per folder visit, file listing and file, add up: a
            // subfolder with ten files costs at least 100 + 100 + 10 * 100 = 1200 ms.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
                showErrorMessage(ex.getMessage());
            }
            List<FileExplorerFile> fileExplorerFiles = new ArrayList<>();
            FTPFile[] files = ftpClient.listFiles(folderName);
            for (FTPFile folder : files) {
                // Only entries the listing marks as plain files are recorded, so directories and
                // symbolic links are skipped.
                if (folder.isFile()) {
                    String name = folder.getName();
                    String fileName = StringFormatter.convertUTF8ToString(name);
                    String convertedFolderName = StringFormatter.convertUTF8ToString(folderName);
                    FileExplorerFile fileExplorerFile = new FileExplorerFile(fileName, convertedFolderName, FileExplorerFile.getType(fileName));
                    downloadFile(folderName, name);
                    fileExplorerFiles.add(fileExplorerFile);
                }
            }
            return fileExplorerFiles;
        } catch (IOException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            showErrorMessage(ex.getMessage());
        }
        return null;
    }

    /**
     * Maps the remote path below the mirror root, e.g. /home/export/A/b.pdf goes to
     * Documents/RALDAVIK/home/export/A/b.pdf.
     */
    private void downloadFile(String fileFolder, String file) {
        try {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
                showErrorMessage(ex.getMessage());
            }

            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            String localFolder = StringFormatter.convertUTF8ToString(LOCAL_HOME_FOLDER + fileFolder);
            File folder = new File(downloadDirectory.getAbsolutePath() + localFolder);
            File homeFolder = new File(downloadDirectory.getAbsolutePath() + LOCAL_HOME_FOLDER);
            // Canonical-path checks keep a folder name such as "../x" from placing files outside
            // the mirror root; such folders are logged and skipped.
            if (!isInsideFolder(homeFolder, folder)) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "FTPReader -> downloadFile -> folder outside of home folder: " + fileFolder);
                return;
            }
            if (!folder.exists()) {
                // If mkdirs fails the file is skipped without any report.
                if (!folder.mkdirs()) {
                    return;
                }
            }

            String filesPath = folder + "/" + StringFormatter.convertUTF8ToString(file);
            String remoteFilePath = LOCAL_HOME_FOLDER + fileFolder;
            // Prepending and stripping "/RALDAVIK" yields fileFolder again, except that any
            // "/RALDAVIK" inside fileFolder is removed too.
            remoteFilePath = remoteFilePath.replace(LOCAL_HOME_FOLDER, "");

            File localFile = new File(filesPath);
            // The second check also rejects names such as "." that resolve to the folder itself.
            if (!isInsideFolder(folder, localFile) || localFile.getCanonicalPath().equals(folder.getCanonicalPath())) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "FTPReader -> downloadFile -> file outside of folder: " + file);
                return;
            }
            // compareModificationDates is true only for a missing local file, so with the
            // short-circuit an existing local file is never fetched again.
            boolean downloadRemoteFile = !localFile.exists() || compareModificationDates(remoteFilePath + "/" + file, localFile);

            String remoteFile = remoteFilePath + "/" + file;
            // Each file is announced once as checked (false) and, when fetched, once more as
            // downloading (true).
            progressQueue.add(new AbstractMap.SimpleImmutableEntry<>(file, false));
            publishProgress();
            if (downloadRemoteFile) {
                progressQueue.add(new AbstractMap.SimpleImmutableEntry<>(file, true));
                publishProgress();
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "FTPReader -> downloadFile -> new files found");

                boolean retrieved = false;
                try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filesPath))) {
                    retrieved = ftpClient.retrieveFile(remoteFile, outputStream);
                } finally {
                    // A false result or an exception deletes the partial local file, so a later
                    // run finds it missing and fetches it again.
                    if (!retrieved) {
                        localFile.delete();
                    }
                }
                // A refused transfer is reported with the server's reply text; an exception
                // reaches the outer catch instead.
                if (!retrieved) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "FTPReader -> downloadFile -> download failed: " + file);
                    showErrorMessage(ftpClient.getReplyString());
                }
            }
        } catch (IOException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            showErrorMessage(ex.getMessage());
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the separator suffix keeps a sibling such
     * as RALDAVIK2 from counting as inside RALDAVIK.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; failed deletions are
     * ignored, and a null listing throws and is reported.
     */
    private void deleteDirectory(File directory) {
        try {
            if (directory.exists()) {
                // Delete all files
                if (directory.isDirectory()) {
                    for (File file : directory.listFiles()) {
                        if (file.isDirectory()) {
                            deleteDirectory(file);
                        } else {
                            file.delete();
                        }
                    }
                }
                directory.delete();
            }
        } catch(Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            showErrorMessage(ex.getMessage());
        }
    }

    /**
     * Handles one queue entry per call, matching the single entry added before each
     * publishProgress.
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        Map.Entry<String, Boolean> progress = progressQueue.poll();
        if (progress == null) {
            return;
        }
        String currentName = StringFormatter.convertUTF8ToString(progress.getKey());
        if (ftpResultHandler != null) {
            ftpResultHandler.getCurrentDownloadFile(currentName, progress.getValue());
        }
    }

    /**
     * Called from doInBackground, so the handler receives this, like most error messages, on the
     * worker thread rather than the UI thread.
     */
    private void onDownloadStarted() {
        if (ftpResultHandler != null) {
            ftpResultHandler.getDownloadStarted();
        }
    }

    private void showErrorMessage(String errorMessage) {
        if (ftpResultHandler != null) {
            ftpResultHandler.getErrorMessage(errorMessage);
        }
    }

    public enum FTPMode
    {
        FTP, SFTP
    }

    /**
     * Returns true only when the local file is missing; remoteFile is not consulted.
     */
    private boolean compareModificationDates(String remoteFile, File localFile) {
        return !localFile.exists();
    }

    /**
     * Deletes local folders and files that the server no longer lists, with the remote path being
     * the local path minus the mirror root. For Documents/RALDAVIK/home/export, remoteFolderPath
     * is /home, and the folder is kept only if listing /home contains /home/export. Errors are
     * only logged.
     */
    private void removeOldFiles(File directory) {
        try {
            if (directory.exists()) {
                File remoteFolder = new File(directory.getPath().replace(getDeviceHomeFolder(), ""));
                String remoteFolderPath = remoteFolder.getParent();

                boolean fileExists = fileExists(directory.getName(), remoteFolderPath);
                if (!fileExists) {
                    // Folder is not on server -> remove it
                    deleteDirectory(directory);
                } else {
                    if (directory.isDirectory()) {
                        for (File file : directory.listFiles()) {
                            if (file.isDirectory()) {
                                // Do the same for all folders in this folder
                                removeOldFiles(file);
                            } else {
                                // Example: for a file directly in Documents/RALDAVIK/home/export
                                // with remoteFolderPath /home, remoteFile is /export and the
                                // folder listed is /home/export.
                                String remoteFile = Objects.requireNonNull(file.getParent()).replace(getDeviceHomeFolder() + remoteFolderPath, "");
                                fileExists = fileExists(file.getName(), remoteFolderPath + remoteFile);
                                if (!fileExists) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }
    }

    /**
     * Expects listNames to return full paths starting with remoteFolderPath; a null listing makes
     * Arrays.asList throw, which removeOldFiles catches, so nothing further in that folder is
     * deleted.
     */
    private boolean fileExists(String name, String remoteFolderPath) throws IOException {
        remoteFolderPath = StringFormatter.convertStringToUTF8(remoteFolderPath);
        name = StringFormatter.convertStringToUTF8(name);
        String[] fileNames = ftpClient.listNames(remoteFolderPath);
        List<String> fileNamesList = Arrays.asList(fileNames);
        return fileNamesList.contains(remoteFolderPath + "/" + name);
    }

    /**
     * Used both as the mirror root and as the prefix stripped to turn local paths into remote
     * ones.
     */
    private String getDeviceHomeFolder() {
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        return downloadDirectory + LOCAL_HOME_FOLDER;
    }
}
