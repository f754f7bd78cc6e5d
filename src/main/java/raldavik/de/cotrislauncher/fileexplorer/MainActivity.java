/*
 * Scans a folder tree from public Documents storage into config.fileExplorerFolders, which several
 * methods read. Each screen is rebuilt from that tree: listData shows the top level,
 * setGridViewAdapter shows one folder or a filter result, and each one refills
 * fileExplorerViewObjects and builds a fresh adapter over it. Back navigation rebuilds the parent
 * from the current folder's path. FTP callbacks re-find the shown folder in the tree by its path.
 * In-app PDFs are checked on a worker thread, opened, and then watched by a repeating handler task
 * that reads sconfig flags; the global* fields hold the last opened file for the corrupt-file
 * dialog.
 */
package raldavik.de.cotrislauncher.fileexplorer;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.fileexplorer.utils.FTPResultListener;
import raldavik.de.cotrislauncher.fileexplorer.utils.FileExplorerAdapter;
import raldavik.de.cotrislauncher.fileexplorer.utils.FileExplorerListAdapter;
import raldavik.de.cotrislauncher.fileexplorer.utils.FileExplorerStandardActivity;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerFile;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerFolder;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerViewObject;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.pdfviewer.PDFViewerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses the folder tree built from Documents/RALDAVIK (or its home/export subfolder) into
 * config.fileExplorerFolders. It shows the tree as a grid (currentView 0) or a list (1), filters
 * it by file name, and opens files through FileProvider intents or the in-app PDF viewer, whose
 * result it polls for.
 */
public class MainActivity extends FileExplorerStandardActivity implements View.OnClickListener, FTPResultListener {
    private static final String TAG = "FileExplSA";
    private ImageView feamImageBack;
    private ImageView feamImageSelectView;
    private LinearLayout feamLayoutListView;
    private LinearLayout feamLayoutGridView;
    private TextView feamTitleListTextView;
    private TextView feamFilterBox;
    private ImageView feamImageSearch;
    private ImageView feamActualizeImage;
    private ImageView feamDeleteImage;
    private TextView feamTextViewDownloadState;
    private GridView feamGridViewFileExplorer;
    private ListView feamListViewFileExplorer;
    private TextView feamTextViewAbsolutePath;

    // Current folder
    private FileExplorerFolder currentFolder;
    /**
     * True while the top level is shown; the back button then leaves the activity instead of going
     * up a level.
     */
    private boolean isMainFolder;
    /**
     * Set to HOME_PATH whenever listData builds the top level; the top-level entries use it as
     * their path.
     */
    private String parentDirectory;
    private final String HOME_PATH = "/RALDAVIK";
    /**
     * 0 means grid and 1 means list; the value is loaded from and saved to config, and switches
     * that see any other value do nothing.
     */
    private int currentView;
    /**
     * 0 means the filter box is hidden and the path is shown, 1 means the box is shown; showFilter
     * flips it on every call.
     */
    private int searchState = 0;
    /**
     * Number of matches from the last filter. While it is nonzero, setGridViewAdapter leaves the
     * path title alone so the match count stays visible.
     */
    private int fileCounter = 0;

    // Last folders and files
    private List<FileExplorerFolder> currentFolders = new ArrayList<>();
    private List<FileExplorerFile> currentFiles = new ArrayList<>();

    // Adapter
    private List<FileExplorerViewObject>  fileExplorerViewObjects = new ArrayList<>();
    private FileExplorerAdapter fileExplorerAdapter;
    private FileExplorerListAdapter fileExplorerListAdapter;

    // Flags from app config
    private boolean deleteFolders;
    private boolean useExternalViewer;

    // PDF Viewer
    private static long PDF_VIEWER__DELAY = 3000;
    /**
     * The entry opened last from a filter result or subfolder; the corrupt-file dialog marks it
     * deleted.
     */
    private FileExplorerViewObject selectedFileExplorerViewObject;
    private Handler pdfViewHandler;
    private Runnable runnablePDFViewTimer;
    /**
     * handlerLooper comes from the base class, so the poll task runs on that looper's thread.
     */
    private void initializeHandler() {
        pdfViewHandler = new Handler(handlerLooper);
    }
    private void startPDFViewHandler() {
        if (pdfViewHandler == null)
            return;
        // Removes any pending run first, so repeated starts (each foregrounding, each PDF opened)
        // leave a single poll chain and never two parallel ones.
        finishPDFViewHandler();

        // The Runnable is built once and reused, which lets removeCallbacks in
        // finishPDFViewHandler find and cancel it.
        if (runnablePDFViewTimer == null) {
            runnablePDFViewTimer = new Runnable()
            {
                @Override
                public void run() {
                    Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startPDFViewHandler do stuff");
                    if (sconfig.debugMode) {
                        Toast.makeText(MainActivity.this, "startPDFViewHandler do stuff", Toast.LENGTH_LONG).show();
                    }
                    // The flag is reset before it is handled, so one viewer result is consumed
                    // only once. Until it is set, the task reposts itself every PDF_VIEWER__DELAY
                    // ms, i.e. every 3 seconds.
                    if (sconfig.pdfViewerFinished) {
                        sconfig.pdfViewerFinished = false;
                        if (sconfig.pdfViewerFailed) {
                            // The dialog is posted through runOnUiThread because the poll may run
                            // on a looper other than the main one.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setMsgDlgCorruptFile();
                                }
                            });
                        }
                        finishPDFViewHandler();
                    } else if (pdfViewHandler != null) {
                        pdfViewHandler.postDelayed(this, PDF_VIEWER__DELAY);
                    } else finishPDFViewHandler();
                }
            };
        }
        Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startPDFViewHandler");
        if (sconfig.debugMode) {
            Toast.makeText(this, "startPDFViewHandler", Toast.LENGTH_LONG).show();
        }

        // Only the first post happens here; later runs are scheduled by the Runnable itself.
        try {
            if (pdfViewHandler != null) {
                pdfViewHandler.postDelayed(runnablePDFViewTimer, PDF_VIEWER__DELAY);
            } else finishPDFViewHandler();
        } catch (IllegalStateException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }
    }
    private void finishPDFViewHandler() {
        if (pdfViewHandler == null)
            return;

        try {
            Util.writeLog(Util.LOG_TYPE.INFO, "handler", "finishPDFViewHandler");
            if (sconfig.debugMode) {
                Toast.makeText(this, "finishPDFViewHandler", Toast.LENGTH_LONG).show();
            }
            // Cancels only pending runs of runnablePDFViewTimer. If it is still null, nothing has
            // been posted yet.
            pdfViewHandler.removeCallbacks(runnablePDFViewTimer);
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }
    }
    @Override
    protected void onDestroy() {
        finishPDFViewHandler();
        super.onDestroy();
    }
    @Override
    protected void handleBackgrounded() {
        super.handleBackgrounded();
        finishPDFViewHandler();
    }
    @Override
    protected void handleForegrounded() {
        super.handleForegrounded();
        startPDFViewHandler();
    }
    @Override
    protected void doHomeButtonClick() {
        finishPDFViewHandler();
        super.doHomeButtonClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer_activity_main);

        // initialize handler
        initializeHandler();
        findViews();
        setConfigResultListener();
        setListener();
        setExtraData();
        setVisibility();
        loadLocalFiles();
        loadDownloadedData();
    }

    /**
     * Builds a new adapter over the shared list every time it is called, instead of notifying the
     * old one. The grid adapter receives the activity and the list adapter receives the
     * application context.
     */
    private void initAdapter() {
        switch (currentView) {
            case 0:
                // Grid View
                fileExplorerAdapter = new FileExplorerAdapter(MainActivity.this, fileExplorerViewObjects);
                feamGridViewFileExplorer.setAdapter(fileExplorerAdapter);
                break;
            case 1:
                // List View
                fileExplorerListAdapter = new FileExplorerListAdapter(getApplicationContext(), R.layout.file_explorer_row, fileExplorerViewObjects);
                feamListViewFileExplorer.setAdapter(fileExplorerListAdapter);
                break;
        }
    }

    private void setListener() {
        feamActualizeImage.setOnClickListener(this);
        feamImageBack.setOnClickListener(this);
        feamImageSearch.setOnClickListener(this);
        feamImageSelectView.setOnClickListener(this);
        feamDeleteImage.setOnClickListener(this);
        feamFilterBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the Done action toggles the filter state through showFilter. An editor
                // action on an empty box does the same, so clearing the text and confirming resets
                // the view. Returning false lets the default editor handling go on.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    showFilter(); hideKeyboard(MainActivity.this);
                    return false;
                } else if (feamFilterBox.getText().toString().equals("")) {
                    showFilter(); hideKeyboard(MainActivity.this);
                }
                return false;
            }
        });
        setViewListener();
        setOnTouchListener();
    }
    private void setViewListener() {
        feamGridViewFileExplorer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                processClick(position);
            }
        });

        feamListViewFileExplorer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                processClick(position);
            }
        });
    }
    /**
     * Type 0 is a folder and types 1 to 7 are files; any other type is ignored. A null entry is
     * ignored as well.
     */
    private void processClick(int position) {
        FileExplorerViewObject f = fileExplorerViewObjects.get(position);
        if (f == null)
            return;

        switch (f.type) {
            case 0:
                // Folder
                if (!feamFilterBox.getText().toString().isEmpty())
                    feamFilterBox.setText("");
                fillCurrentFolders(f.name);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Other (File)
                if (feamFilterBox.getText().toString().isEmpty() && f.absoluteFileName.isEmpty()) {
                    openFile(f.absolutePath, f.name);
                } else {
                    if (!f.deleted) {
                        selectedFileExplorerViewObject = f;
                        openFile(f.absoluteFileName, f.name);
                    } else
                        showMessage(this, getString(R.string.file_was_deleted), R.drawable.failed_icon, 4000);
                }
                break;
        }
    }
    private void findViews() {
        feamTextViewAbsolutePath = (TextView) findViewById(R.id.feamTextViewAbsolutePath);
        feamImageBack = (ImageView) findViewById(R.id.feamImageBack);
        feamImageSelectView = (ImageView) findViewById(R.id.feamSelectViewImage);
        feamTitleListTextView = (TextView) findViewById(R.id.feamTitleListTextView);
        feamFilterBox = (TextView) findViewById(R.id.feamFilterBox);
        feamImageSearch = (ImageView) findViewById(R.id.feamImageSearch);
        feamActualizeImage = (ImageView) findViewById(R.id.feamActualizeImage);
        feamDeleteImage = (ImageView) findViewById(R.id.feamDeleteImage);
        feamGridViewFileExplorer = (GridView) findViewById(R.id.feamGridViewFileExplorer);
        feamListViewFileExplorer = (ListView) findViewById(R.id.feamListViewFileExplorer);
        feamLayoutListView = (LinearLayout) findViewById(R.id.feamLayoutListView);
        feamLayoutGridView = (LinearLayout) findViewById(R.id.feamLayoutGridView);
        feamTextViewDownloadState = (TextView) findViewById(R.id.feamTextViewDownloadState);
    }
    /**
     * Returns true only when a filter was applied. With empty text it shows the top level and
     * returns false, so showFilter skips writing the count title.
     */
    private boolean setFilter() {
        if (feamFilterBox.getText().toString().isEmpty()) {
            listData();
            return false;
        } else setFilter(feamFilterBox.getText().toString());
        return true;
    }

    // OnClick Method
    @Override
    public void onClick(View view) {
        if (view == feamActualizeImage) {
            // Needs a network connection, and config.ftpDownloadManually() must return true for
            // the loading overlay to appear; broadcastFTPResult hides the overlay again when the
            // FTP run reports back.
            if (sconfig.isAnyNetworkAvailable(this)) {
               if (config.ftpDownloadManually()) {
                    toggleLoadingOverlay(true);
                    toggleLoadingOverlayOutput(getString(R.string.loading_ftp_data));
                } else {
                    // loading data ..
                    showMessage(this, getString(R.string.data_currently_loading), R.drawable.ic_attention, 2000);
                }
            } else {
                showMessage(this, getString(R.string.no_internet_title), R.drawable.failed_icon);
                config.showNoInternetConnectionService();
            }
        }
        else if (view == feamImageBack) {
            // Back first clears an active filter. searchState is forced to 1 so that showFilter
            // hides the box (empty text, counter 0), and then the top level is shown again. Only
            // with no filter text does back navigate or leave.
            if (!feamFilterBox.getText().toString().isEmpty()) {
                searchState = 1;
                feamFilterBox.setText("");
                fileCounter = 0;
                showFilter();
                listData();
            }
            else if (isMainFolder || config.fileExplorerFolders == null || config.fileExplorerFolders.size() == 0)
                super.onBackPressed();
            else goBack();
        }
        else if (view == feamImageSearch) {
            hideKeyboard(this);
            showFilter();
        }
        else if (view == feamImageSelectView)
            setCurrentListView();
        else if (view == feamDeleteImage)
            setMsgDlgDeleteFiles();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key uses the same filter, up-level and leave logic as the on-screen
        // back button.
        onClick(feamImageBack);
    }

    /**
     * After new data arrives, the shown folder is looked up again in the current tree by
     * absolutePath. If it is gone, the view falls back to the top level.
     */
    private void refreshData() {
        if (currentFolder == null) listData();
        else {
            if (getCurrentFolder()) setGridViewAdapter(currentFolder);
            else listData();
        }
    }

    private void listData() {
        // With no tree loaded this returns without touching the current view or adapter.
        if (config.fileExplorerFolders == null || config.fileExplorerFolders.size() == 0)
            return;

        currentFolder = null;
        isMainFolder = true;

        fileExplorerViewObjects.clear();
        currentFiles.clear();
        currentFolders.clear();
        currentFolders.addAll(config.fileExplorerFolders);

        parentDirectory = HOME_PATH;
        // Top-level entries are always folders (type 0) with HOME_PATH as their path; files lying
        // directly in the scanned root are never part of the tree.
        for (FileExplorerFolder f: currentFolders)
            fileExplorerViewObjects.add(new FileExplorerViewObject(parentDirectory, "", f.name, 0));

        // set title list
        setViewTitle("");
        setPathTitle("");
        initAdapter();
    }

    /**
     * Also shows filter results: setFilter passes a made-up folder with empty name and path that
     * holds only the matched files, so the screen is flat and has no subfolders.
     */
    private void setGridViewAdapter(FileExplorerFolder folder) {
        if (folder == null) return;
        isMainFolder = false;

        fileExplorerViewObjects.clear();
        currentFolder = folder;
        currentFolders.clear();
        currentFolders.addAll(currentFolder.subFolders);
        currentFiles.clear();
        currentFiles.addAll(currentFolder.files);

        // Folder
        for (FileExplorerFolder f: currentFolder.subFolders)
            fileExplorerViewObjects.add(new FileExplorerViewObject(f.absolutePath, "", f.name, 0));

        // File entries take the folder's path plus the file's own folder field, and that pair is
        // what processClick later uses to locate the file.
        for (FileExplorerFile f : currentFolder.files)
            fileExplorerViewObjects.add(new FileExplorerViewObject(currentFolder.absolutePath, f.folder, f.fileName, f.type));

        // set title list
        setViewTitle(currentFolder.name);
        if (fileCounter == 0)
            setPathTitle(currentFolder.absolutePath);
        initAdapter();
    }

    /**
     * Takes the first folder on the current level with that exact name; if none matches, the view
     * stays unchanged.
     */
    private void fillCurrentFolders(String folder) {
        for (FileExplorerFolder f: currentFolders) {
            if (f.name.equals(folder)) {
                setGridViewAdapter(f);
                break;
            }
        }
    }

    private void goBack() {
        if (currentFolder != null) {
            // Go back
            String[] path = currentFolder.absolutePath.split("/");
            StringBuilder parentFolderPath = new StringBuilder();

            for (int i = 1; i < path.length - 1; i++) {
                parentFolderPath.append("/");
                parentFolderPath.append(path[i]);
            }

            // The export segment is removed so that the walk matches the tree's names and doesn't
            // look for folders called home and export.
            if (parentFolderPath.toString().contains("/home/export"))
                parentFolderPath = new StringBuilder(parentFolderPath.toString().replace("/home/export", ""));

            if (parentFolderPath.length() > 0) {
                if (parentFolderPath.toString().contains("/"))
                    parentFolderPath = new StringBuilder(parentFolderPath.substring(1));
                String[] totalPath = parentFolderPath.toString().split("/");

                FileExplorerFolder selectedFolder = null;
                int index = 0;
                List<FileExplorerFolder> folders;
                // Walks the top-level folders for the first segment, then descends through
                // subFolders one segment at a time. index advances even when a segment has no
                // match, so a missing segment is skipped and does not stop the walk. Once all
                // segments are used up, the next top-level iteration shows the last match found.
                for (FileExplorerFolder folder: config.fileExplorerFolders) {
                    if (index >= totalPath.length) {
                        if (selectedFolder != null) {
                            setGridViewAdapter(selectedFolder);
                        }
                        // Leave
                        return;
                    }

                    if (folder.name.equals(totalPath[index])) {
                        index++;
                        // A one-segment parent resolves to the top-level folder itself.
                        if (index == totalPath.length) {
                            selectedFolder = folder;
                            break;
                        }
                        folders = folder.subFolders;

                        while(index < totalPath.length) {
                            for (FileExplorerFolder selectedSubFolder : folders) {
                                if (selectedSubFolder.name.equals(totalPath[index])) {
                                    selectedFolder = selectedSubFolder;
                                    folders = selectedSubFolder.subFolders;
                                    break;
                                }
                            }
                            index++;
                        }
                    }
                }

                // Reached when the matching top-level folder was the last one, so the early return
                // inside the loop never ran.
                if (selectedFolder != null)
                    setGridViewAdapter(selectedFolder);
            }
            else listData();
        }
    }

    /**
     * Looks under Documents/RALDAVIK first, then Documents/RALDAVIK/home/export, matching the two
     * roots loadLocalFiles may have scanned. Every failure returns silently.
     */
    private void openFile(String filePath, String file) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        boolean successAccessPath = false;
        File pathToFile = new File(path.getAbsolutePath() + "/RALDAVIK" + filePath);
        if (pathToFile.exists()) {
            successAccessPath = true;
        } else {
            pathToFile = new File(path.getAbsolutePath() + "/RALDAVIK/home/export" + filePath);
            if (pathToFile.exists()) {
                successAccessPath = true;
            }
        }
        if (!successAccessPath) {
            // Not found
            return;
        }
        // Each permission check asks for the missing permission and returns at once, so the file
        // does not open on this tap; the user has to tap again after granting.
        if (!isStoragePermissionWriteGranted()) {
            // Not granted
            return;
        }
        if (!isStoragePermissionReadGranted()) {
            // Not granted
            return;
        }

        // file is appended to the folder found above, and the result must exist as a regular path,
        // not only as a tree entry.
        String completeFilePath = pathToFile + "/" + file;
        File fileToOpen = new File(completeFilePath);

        if (!fileToOpen.exists()) {
            // Not found
            return;
        }
        openFile(fileToOpen);
    }
    /**
     * The MIME type is picked by substring tests on the whole lowercased path, in the order
     * written, and the first hit wins. For example "report.docx" matches ".doc" and opens as
     * msword. A path that merely contains ".pdf" anywhere takes the PDF branch.
     */
    private void openFile(File fileToOpen) {
        try {
            Intent activity = new Intent(Intent.ACTION_VIEW);
            // The content URI authority is the package name plus ".fileprovider", and it has to
            // match the provider declared for this app. The URI and File are stored before
            // branching, because the PDF path and the corrupt-file dialog read them later.
            globalUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", fileToOpen);
            globalFile = fileToOpen;
            String extension = "";
            if (fileToOpen.toString().toLowerCase().contains(".doc") || fileToOpen.toString().toLowerCase().contains(".docx")) {
                extension = "application/msword";
                activity.setDataAndType(globalUri, extension);
            } else if (fileToOpen.toString().toLowerCase().contains(".pdf")) {
                // PDFs go to an external app only when use_external_viewer is set. Otherwise the
                // file is checked and then opened in PDFViewerActivity, and none of the intent
                // below is used.
                if (useExternalViewer) {
                    activity.setDataAndType(globalUri, "application/pdf");
                } else {
                   globalFileName = fileToOpen.getName();
                   isValidPDF(fileToOpen);
                   return;
                }
            } else if (fileToOpen.toString().toLowerCase().contains(".ppt") || fileToOpen.toString().toLowerCase().contains(".pptx")) {
                activity.setDataAndType(globalUri, "application/vnd.ms-powerpoint");
            }
            else if (fileToOpen.toString().toLowerCase().contains(".xls") || fileToOpen.toString().toLowerCase().contains(".xlsx")) {
                //Excel file
                activity.setDataAndType(globalUri, "application/vnd.ms-excel");
            } else if (fileToOpen.toString().toLowerCase().contains(".zip") || fileToOpen.toString().toLowerCase().contains(".rar")) {
                //Archive file
                activity.setDataAndType(globalUri, fileToOpen.toString().toLowerCase().contains(".zip") ? "application/zip" : "application/x-rar-compressed");
            }
            else if (fileToOpen.toString().toLowerCase().contains(".rtf")) {
                //RTF file
                activity.setDataAndType(globalUri, "application/rtf");
            } else if (fileToOpen.toString().toLowerCase().contains(".wav") || fileToOpen.toString().toLowerCase().contains(".mp3")) {
                //WAV audio file
                activity.setDataAndType(globalUri, "audio/x-wav");
            } else if (fileToOpen.toString().toLowerCase().contains(".gif")) {
                //GIF file
                activity.setDataAndType(globalUri, "image/gif");
            } else if (fileToOpen.toString().toLowerCase().contains(".jpg") || fileToOpen.toString().toLowerCase().contains(".jpeg") || fileToOpen.toString().toLowerCase().contains(".png") || fileToOpen.toString().toLowerCase().contains(".bmp")) {
                //JPG file
                activity.setDataAndType(globalUri, "image/jpeg");
            } else if (fileToOpen.toString().toLowerCase().contains(".txt")) {
                //Text file
                activity.setDataAndType(globalUri, "text/plain");
            } else if (fileToOpen.toString().toLowerCase().contains(".3gp") || fileToOpen.toString().toLowerCase().contains(".mpg") || fileToOpen.toString().toLowerCase().contains(".mpeg") || fileToOpen.toString().toLowerCase().contains(".mpe") || fileToOpen.toString().toLowerCase().contains(".mp4") || fileToOpen.toString().toLowerCase().contains(".avi") || fileToOpen.toString().toLowerCase().contains(".mov")) {
                //Video
                activity.setDataAndType(globalUri, "video/*");
            } else {
                //Any other file
                activity.setDataAndType(globalUri, "*/*");
            }
            // The read grant lets the receiving app open the content URI. Without it the viewer
            // could not read the file.
            activity.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activity);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(MainActivity.this, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The request uses code 1 and is asynchronous, so the method returns false even if the user
     * grants the permission right away.
     */
    public boolean isStoragePermissionWriteGranted() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Util.writeLog(Util.LOG_TYPE.VERBOSE, "dbg","Permission is granted");
            return true;
        } else {
            Util.writeLog(Util.LOG_TYPE.VERBOSE, "dbg","Permission is revoked");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }
    public boolean isStoragePermissionReadGranted() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Util.writeLog(Util.LOG_TYPE.VERBOSE, "dbg","Permission is granted");
            return true;
        } else {
            Util.writeLog(Util.LOG_TYPE.VERBOSE, "dbg","Permission is revoked");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }

    private void setViewTitle(String name) {
        if (name.isEmpty())
            feamTitleListTextView.setText(R.string.main_folder);
        else feamTitleListTextView.setText(name.replace("modified", getString(R.string.my_files)));
    }
    private void setPathTitle(String name) {
        if (name.isEmpty())
            feamTextViewAbsolutePath.setText("/");
        else feamTextViewAbsolutePath.setText(name.replace("/home/export", "")
                .replace("modified", getString(R.string.my_files)));
    }

    /**
     * Prefers the home/export root and falls back to RALDAVIK. Folder paths in the tree are relative
     * to whichever root is used here.
     */
    private void loadLocalFiles() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File folder = new File(path.getAbsolutePath() + "/RALDAVIK/home/export");

        if (!folder.exists()) {
            folder = new File(path.getAbsolutePath() + "/RALDAVIK");
            if (!folder.exists()) {
                showMessage(this, getString(R.string.no_local_files_found), R.drawable.ic_attention, 2000);
                return;
            }
        }

        if (!isStoragePermissionWriteGranted()) {
            // Not granted
            return;
        }
        if (!isStoragePermissionReadGranted()) {
            // Not granted
            return;
        }

        // The scan replaces config.fileExplorerFolders. If it fails, addFolders returns null,
        // listData then returns early and nothing is listed.
        String gpxPath = folder.getAbsolutePath();
        config.fileExplorerFolders = addFolders(gpxPath, "", "", false);
        setListView();
        listData();
    }

    /**
     * Recurses into each accepted folder. Top-level folders must pass getFolderFromDirs, while
     * every folder below is taken. absolutePath is built relative to the root; for example,
     * root/Docs/Sub becomes "/Docs/Sub" with parent name "Docs". Files are read for each folder,
     * using the same relative path.
     */
    private List<FileExplorerFolder> addFolders(String path, String folderName, String parentName, boolean subFolder) {
        try {
            List<FileExplorerFolder> fileExplorerFolders = new ArrayList<>();
            File f = new File(path + folderName);
            // listFiles returns null for a path that is not a readable directory. The length check
            // then throws, the catch returns null, and callers treat null like an empty list.
            File[] files = f.listFiles();

            if (files.length > 0) {
                for (File inFile : files) {
                    if (inFile.isDirectory()) {
                        String currentFolderName = inFile.getName();
                        String hierarchicFolderName = folderName + "/" + currentFolderName;
                        if (subFolder || getFolderFromDirs(currentFolderName)) {
                            FileExplorerFolder fileExplorerFolder = new FileExplorerFolder(hierarchicFolderName, parentName, currentFolderName);
                            List<FileExplorerFolder> subFolders = addFolders(path, hierarchicFolderName, currentFolderName, true);
                            if (subFolders != null && subFolders.size() > 0) {
                                fileExplorerFolder.subFolders.addAll(subFolders);
                            }
                            List<FileExplorerFile> filesObjects = addFiles(path, hierarchicFolderName);
                            if (filesObjects != null && filesObjects.size() > 0) {
                                fileExplorerFolder.files.addAll(filesObjects);
                            }
                            fileExplorerFolders.add(fileExplorerFolder);
                        }
                    }
                }
            }

            return fileExplorerFolders;
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            return null;
        }
    }

    private boolean getFolderFromDirs(String folderName) {
        // A missing or empty directories list lets every top-level folder through; otherwise only
        // exact, case-sensitive name matches pass.
        if (config.directories == null || config.directories.size() == 0) return true;
        if (folderName != null && !folderName.isEmpty()) {
            for (String filterFolder: config.directories)
                if (filterFolder.equals(folderName)) return true;
        }
        return false;
    }

    /**
     * Each regular file becomes an entry with its name, the relative folder path and a type from
     * FileExplorerFile.getType. Subdirectories are skipped here because addFolders handles them.
     */
    private List<FileExplorerFile> addFiles(String path, String folderPath) {
        try {
            List<FileExplorerFile> files = new ArrayList<>();
            File file = new File(path + folderPath);
            File[] filesList = file.listFiles();

            // The order follows listFiles, which the platform does not sort, so entries may appear
            // in any order.
            for (File inFile: filesList) {
                if (inFile.isFile()) {
                    int type;
                    String fileName = inFile.getName();
                    type = FileExplorerFile.getType(inFile.getName());
                    FileExplorerFile fileExplorerFile = new FileExplorerFile(fileName, folderPath, type);
                    files.add(fileExplorerFile);
                }
            }

            return files;
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * fileCounter is reset and then counted by filterFolders. When nothing matches, the previous
     * screen stays and only the title later reports zero files.
     */
    private void setFilter(String filter) {
        fileCounter = 0;
        FileExplorerFolder filteredFolder = new FileExplorerFolder("", "", "");

        filterFolders(filter, filteredFolder, config.fileExplorerFolders);
        if (filteredFolder.files.size() > 0) {
            setGridViewAdapter(filteredFolder);
        }

    }

    /**
     * Depth-first: each folder's subfolders are searched before its own files. A match is a
     * case-insensitive substring of the file name; for example, "REP" matches
     * "monthly_report.pdf". Only files are collected; folder names are never matched.
     */
    private void filterFolders(String filter, FileExplorerFolder filteredFolder, List<FileExplorerFolder> folders) {
        if (folders == null || folders.size() == 0)
            return;

        for (FileExplorerFolder folder: folders) {
            if (folder.subFolders != null && folder.subFolders.size() > 0)
                filterFolders(filter, filteredFolder, folder.subFolders);
            if (folder.files.size() > 0) {
                for (FileExplorerFile file: folder.files) {
                    if (file.fileName.toLowerCase().contains(filter.toLowerCase())) {
                        filteredFolder.files.add(file);
                        fileCounter++;
                    }
                }
            }
        }
    }

    private void showFilter() {
        switch (searchState) {
            case 0:
                feamFilterBox.setVisibility(View.VISIBLE);
                feamTextViewAbsolutePath.setVisibility(View.GONE);
                searchState = 1;
                break;
            case 1:
                if (!feamFilterBox.getText().toString().isEmpty()) {
                    // Applies the typed filter and, if it ran, shows a count title such as "3
                    // files found" in the path line. With empty text the counter is cleared and
                    // only the box is hidden.
                    if (setFilter()) {
                        setPathTitle(getFileCounterTitle());
                    }
                } else fileCounter = 0;
                feamFilterBox.setVisibility(View.GONE);
                feamTextViewAbsolutePath.setVisibility(View.VISIBLE);
                searchState = 0;
                break;
        }
    }
    /**
     * For example, fileCounter 3 gives "3 " + filter_files + " " + filter_found; 0 and 1 use their
     * own strings instead of a number.
     */
    private String getFileCounterTitle() {
        String message = "";
        switch (fileCounter) {
            case 0:
                message = getString(R.string.filter_no_files);
                break;
            case 1:
                message = getString(R.string.filter_one_file);
                break;
            default:
                message = fileCounter + " " + getString(R.string.filter_files);
                break;
        }
        return message +  " " + getString(R.string.filter_found);
    }
    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View stands in so the call below has a view to read a window
        // token from.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Get current Folder
    private boolean getCurrentFolder() {
        if (currentFolder == null)
            return false;

        for (FileExplorerFolder f : config.fileExplorerFolders) {
            if (f.absolutePath.equals(currentFolder.absolutePath)) {
                currentFolder = f;
                return true;
            } else {
                // Check Subfolders
                if (checkSubFolders(f, currentFolder.absolutePath))
                    return true;

            }
        }
        return false;
    }
    /**
     * The parameter hides the field, so the match is written explicitly to this.currentFolder; the
     * search recurses depth-first and stops at the first match.
     */
    private boolean checkSubFolders(FileExplorerFolder currentFolder, String path) {
        if (currentFolder == null)
            return false;
        if (currentFolder.subFolders == null || currentFolder.subFolders.size() == 0)
            return false;

        for (FileExplorerFolder folder : currentFolder.subFolders) {
            if (folder.absolutePath.equals(path)) {
                this.currentFolder = folder;
                return true;
            } else {
                if (folder.subFolders != null && folder.subFolders.size() > 0 && checkSubFolders(folder, path))
                    return true;
            }
        }
        return false;
    }

    /**
     * The saved view mode decides the button image, which layout is visible and which adapter is
     * built.
     */
    private void setListView() {
        currentView = config.loadCurrentView();
        setListButtonImage();
        findListView();
        initAdapter();
    }
    private void findListView() {
        switch (currentView) {
            case 0:
                // Standard: Grid View
                feamLayoutListView.setVisibility(View.GONE);
                feamLayoutGridView.setVisibility(View.VISIBLE);
                break;
            case 1:
                // List View
                feamLayoutGridView.setVisibility(View.GONE);
                feamLayoutListView.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Flips between grid and list, saves the choice in config, and rebuilds the screen in the new
     * mode.
     */
    private void setCurrentListView() {
        switch (currentView) {
            case 0:
                currentView = 1;
                break;
            case 1:
                currentView = 0;
                break;
        }
        config.saveCurrentView(currentView);
        setListView();
    }
    private void setListButtonImage() {
        switch (currentView) {
            case 0:
                // grid view shown, button switches to list view
                feamImageSelectView.setImageResource(R.drawable.ic_list_view);
                break;
            case 1:
                // list view shown, button switches to grid view
                feamImageSelectView.setImageResource(R.drawable.ic_grid_view);
                break;
        }
    }

    /**
     * Only the adapter of the current mode is notified; it was built over fileExplorerViewObjects,
     * so changes to that list or its entries show up.
     */
    private void refreshGrid() {
        switch (currentView) {
            case 0:
                // Grid View
                if (fileExplorerAdapter != null)
                    fileExplorerAdapter.notifyDataSetChanged();
                break;
            case 1:
                // List View
                if (fileExplorerListAdapter != null)
                    fileExplorerListAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Shown after a failed PDF check or viewer run. On confirmation it tries to delete the opened
     * file (globalFile), and each outcome gets its own message.
     */
    private void setMsgDlgCorruptFile() {
        String title = getString(R.string.operation_failed);
        String msg = getString(R.string.corrupt_file_text_del);
        String negative = getString(R.string.abort_title);
        String positive = getString(R.string.delete_title);
        MaterialDialog dialog = new MaterialDialog(this, title, msg, negative, positive);

        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean decision) {
                if (decision) {
                    // globalFile and globalFileName come from the last openFile call. "%1" in each
                    // message is replaced by the file name.
                    try {
                        File file = globalFile;
                        if (file.exists()) {
                            if (file.delete()) {
                                showMessage(MainActivity.this, getString(R.string.del_file_success).replace("%1", globalFileName));
                                if (selectedFileExplorerViewObject != null) {
                                    // The entry is flagged only if the failure flag is still set.
                                    // A flagged entry then shows the "file was deleted" message
                                    // when tapped.
                                    selectedFileExplorerViewObject.deleted = sconfig.pdfViewerFailed;
                                    if (selectedFileExplorerViewObject.deleted)
                                        refreshGrid();
                                }
                            } else {
                                showMessage(MainActivity.this, getString(R.string.del_file_error).replace("%1", globalFileName));
                            }
                        } else {
                            showMessage(MainActivity.this, getString(R.string.file_not_found).replace("%1", globalFileName));
                        }
                    } catch (Exception ex) {
                        showMessage(MainActivity.this, ex.getMessage(), R.drawable.failed_icon, 4000);
                    }
                }
                // The failure flag is cleared on either choice, so an old failure does not mark a
                // later deletion.
                sconfig.pdfViewerFailed = false;
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * Confirmation deletes everything under Documents/RALDAVIK and empties the visible list.
     * config.fileExplorerFolders is left as it was.
     */
    private void setMsgDlgDeleteFiles() {
        String title = getString(R.string.delete_files_title);
        String msg = getString(R.string.delete_files_text);
        String negative = getString(R.string.abort_title);
        String positive = getString(R.string.delete_title);
        MaterialDialog dialog = new MaterialDialog(this, title, msg, negative, positive);

        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean decision) {
                if (decision) {
                    try {
                        // The whole folder under Documents is removed, including the export
                        // subfolder, so both roots that loadLocalFiles checks are gone.
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                        File folder = new File(path + "/RALDAVIK");
                        deleteDirectory(folder);
                        clearListViewAdapter();
                    } catch (Exception ex) {
                        showMessage(MainActivity.this, ex.getMessage(), R.drawable.failed_icon, 4000);
                    }
                }
                // The PDF failure flag is cleared here too, whatever the choice.
                sconfig.pdfViewerFailed = false;
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * Children are deleted first because File.delete only removes empty directories. The result of
     * each delete is ignored, so a file that can't be deleted leaves its parent behind without any
     * message.
     */
    private void deleteDirectory(File folder) {
        try {
            if (folder.exists()) {
                if (folder.isDirectory()) {
                    for (File f: folder.listFiles()) {
                        if (f.isDirectory())
                            deleteDirectory(f);
                        else f.delete();
                    }
                }
                folder.delete();
            }
        } catch (Exception ex) {
            showMessage(this, ex.getMessage(), R.drawable.failed_icon, 4000);
        }
    }

    /**
     * Shared between openFile, the PDF check, openPDFFile and the corrupt-file dialog, and
     * overwritten on every file opened.
     */
    private Uri globalUri;
    private File globalFile;
    private String globalFileName;
    /**
     * The loading overlay stays up while a worker thread reads the file; every UI change is posted
     * back with runOnUiThread. A parse failure marks the viewer as failed and offers deletion, and
     * the file is not opened.
     */
    private void isValidPDF(File pdfFile) {
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.check_ftp_login_data));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The first-page parse check runs only when sconfig.isTomTom() returns true; in
                // every other case the PDF is opened without it.
                if (sconfig.isTomTom()) {
                    PdfReader pdfReader = null;
                    try {
                        // parsing the first page fails for a corrupt file
                        pdfReader = new PdfReader(pdfFile.getPath());
                        PdfTextExtractor.getTextFromPage(pdfReader, 1);
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toggleLoadingOverlay(false);
                                sconfig.pdfViewerFailed = true;
                                setMsgDlgCorruptFile();
                            }
                        });
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                        // This return skips the open step below, so a corrupt file reaches only
                        // the dialog.
                        return;
                    } finally {
                        // The reader is closed whether or not the parse succeeded.
                        if (pdfReader != null)
                            pdfReader.close();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleLoadingOverlay(false);
                        openPDFFile(pdfFile);
                    }
                });
            }
        }).start();
    }
    private void openPDFFile(File pdfFile) {
        try {
            // Polling starts before the viewer is launched, so a result written to
            // sconfig.pdfViewerFinished and pdfViewerFailed is picked up after the return.
            startPDFViewHandler();
            Intent activity = new Intent(MainActivity.this, PDFViewerActivity.class);
            Bundle parameters = new Bundle();
            // The viewer receives the content URI as a string together with the display name and
            // an empty mode, and the flag grants read access to that URI.
            parameters.putString("URI", globalUri.toString());
            parameters.putString("NAME", globalFileName);
            parameters.putString("MODE", "");
            activity.putExtras(parameters);
            activity.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activity);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(MainActivity.this, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without appConfig all three flags keep their defaults, false for the two local fields, so
     * the delete button stays hidden and PDFs open in-app.
     */
    private void setExtraData() {
        if (config.appConfig == null)
            return;

        deleteFolders = config.appConfig.getBoolean("file_explorer_delete_files");
        config.showErrors = config.appConfig.getBoolean("file_explorer_show_errors");
        useExternalViewer = config.appConfig.getBoolean("use_external_viewer");
    }

    private void setVisibility() {
        // INVISIBLE hides the delete button but keeps its place in the layout, so the other
        // toolbar icons don't move.
        if (deleteFolders)
            feamDeleteImage.setVisibility(View.VISIBLE);
        else feamDeleteImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the visible list is emptied; the tree in config stays as it was, so refreshing or going
     * back can still show entries from it.
     */
    private void clearListViewAdapter() {
        fileExplorerViewObjects.clear();
        refreshGrid();
    }

    private void setCurrentStateText() {
        // "%1" is replaced by config.lastSynchronization.
        feamTextViewDownloadState.setText(getString(R.string.ftp_data_loaded).replace("%1", config.lastSynchronization));
    }

    private void setConfigResultListener() {
        // Registers this activity with config for the FTP callbacks below.
        config.setFTPResultListener(this);
    }
    @Override
    public void broadcastFTPResult() {
        toggleLoadingOverlay(false);
        loadDownloadedData();
    }
    @Override
    public void broadcastFTPCurrentFile(String fileName, boolean downloading) {
        // Shows per file whether it is being downloaded or checked, with the name in single
        // quotes.
        if (downloading) {
            feamTextViewDownloadState.setText(getString(R.string.download_file).replace("%1", "'" + fileName + "'"));
        } else {
            feamTextViewDownloadState.setText(getString(R.string.check_file).replace("%1", "'" + fileName + "'"));
        }
    }
    private void loadDownloadedData() {
        setCurrentStateText();
        // The shown folder is re-found only when a tree exists. setListView then always rebuilds
        // the adapter in the saved view mode.
        if (config.fileExplorerFolders != null && config.fileExplorerFolders.size() > 0)
            refreshData();
        setListView(); // view list must be reloaded
    }

    private void setOnTouchListener() {
        List<ImageView> list = new ArrayList<>();
        list.add(feamImageBack);
        list.add(feamImageSelectView);
        list.add(feamActualizeImage);
        list.add(feamDeleteImage);
        // Passes the four toolbar images and two background colours, light first, to the base
        // class helper.
        setOnTouchListenerImageViews(list, getResources().getColor(R.color.raldavik_om_background_color_light), getResources().getColor(R.color.raldavik_om_background_color));
    }
}
