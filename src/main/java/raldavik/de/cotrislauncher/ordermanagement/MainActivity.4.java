package raldavik.de.cotrislauncher.ordermanagement;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.core.content.FileProvider;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetails;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetailsListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderFile;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.Tour;
import raldavik.de.cotrislauncher.ordermanagement.utils.Vehicle;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.pdfviewer.PDFViewerActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends OrderManagementStandardActivity implements View.OnClickListener, OnMapReadyCallback,
        ListViewClickHandler, IConnectionListener<NavigationProvider>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnLoadMoreDataListener,
        OnOrderClickListener {

    private OrderDetails currentOrderDetails;
    private List<OrderDetails> orderDetailsList = new ArrayList<>();
    private List<OrderDetails> filterListDetails = new ArrayList<>();
    private List<Tour> filterListTour = new ArrayList<>();

    private List<OrderFile> orderFiles = new ArrayList<>();

    /**
     * List level: 0 vehicles, 1 tours, 2 orders, 3 order details.
     */
    protected int currentState = 0;
    protected int orderPosition;
    private int tourPosition;
    private boolean qrCode = false;

    protected EditText omamDateText;
    protected EditText omamFilterBox;
    private ListView omamTourListView;

    private Order selectedOrderForDetails;
    private Tour selectedTour;

    private OrderDetailsListAdapter adapter_order_details;
    protected Order currentOrder;
    private boolean backPressed;
    private boolean isFinished;
    private boolean isPanelVisible;
    protected boolean openedByActiveOrder = false;
    private boolean useExternalViewer;
    private boolean detailsOpenedForScanning;
    private boolean isTimedOperation = false;
    private boolean isFromInfoIconClick = false;
    private boolean scanOrders;

    /**
     * Actions passed to showPanel. Back uses CLOSE.
     */
    public enum Panel {
        OPEN,
        HIDE,
        TOGGLE,
        CLOSE
    }

    private void showOrderDetailsWithFiles(Order ord) {

        this.isTimedOperation = false;
        this.orderDetailsList.clear();

        // File rows must go in before fillOrderDetailsByOrder adds the order's fields, so that a
        // file row's position matches its index in orderFiles.
        if (this.orderFiles != null && this.orderFiles.size() > 0) {
            for (OrderFile file :
                    this.orderFiles) {
                this.orderDetailsList.add(new OrderDetails(getResources().getString(R.string.order_file), "" + file.description + "." + file.filetype, true, false));
            }
        }

        this.fillOrderDetailsByOrder(ord);

        for (OrderDetails item :
                orderDetailsList) {
            if (this.filterByAccount(item)) {
                this.filterListDetails.add(item);
            }
        }

        try {
            this.adapter_order_details.notifyDataSetChanged();
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "showOrderDetailsWithFiles -> adapter_order_details.notifyDataSetChanged() -> error: " + ex.getMessage());
        }

        this.omamTourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                prepareFile(position);
            }
        });
    }

    private void prepareFile(int position) {
        // The position indexes orderDetailsList, and for file rows it indexes orderFiles as well.
        // This holds only while file rows are added first and in orderFiles order, as
        // showOrderDetailsWithFiles does.
        OrderDetails currentItem = (OrderDetails) orderDetailsList.get(position);
        if (currentItem != null) {
            if (currentItem.isFile) {
                OrderFile file = orderFiles.get(position);
                if (file != null) {
                    File fileToOpen = saveFileTemp(file.data, file.description, file.filetype);
                    if (fileToOpen != null) {
                        openFile(fileToOpen);
                    }
                }
            }

            // These checks are independent ifs, not else-ifs, so one row flagged in several ways
            // starts each matching action.
            if (scanOrders && currentItem.isBarcode) {
                this.currentOrderDetails = currentItem;
                this.setMessageScanBarcode();
            }

            if (currentItem.isUrl) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentItem.url));
                startActivity(intent);
            }

            if (this.selectedOrderForDetails != null) {
                if (currentItem.hasDigitalDocument) {
                    openDigitalDocument(this.selectedOrderForDetails, false);
                }
                if (currentItem.hasDeliveryNote) {
                    openDeliveryNote(this.selectedOrderForDetails, false);
                }
                if (currentItem.hasDeliveryNoteBasic) {
                    openDeliveryNoteBasic(this.selectedOrderForDetails, false);
                }
            }
        }
    }

    /**
     * Deletes every file in the temp folder, then each loaded order's stored files. Any exception
     * ends the cleanup silently, so later entries may remain.
     */
    private void cleanupFilesDir() {
        try {

            File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File dir = new File(documents.getAbsolutePath() + "/RALDAVIK/temp");
            if (dir.exists() && dir.isDirectory()) {
                String[] children = dir.list();
                for (String child : children) {
                    File f = new File(dir, child);
                    f.delete();
                }
            }

            if (getOrderList() != null && getOrderList().size() > 0) {
                for (Order order : getOrderList()) {
                    config.deleteOrderFiles(order.number);
                    Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "files for order " + order.number + " deleted");
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void openFile(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // The authority must match the FileProvider declared for this package. The content URI
            // lets another app read a file under external Documents.
            Uri path = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", file);
            // The checks use contains() on the whole path and the first match wins. A path
            // containing ".pdf" anywhere, even before another extension, is treated as PDF, so the
            // order of the branches matters.
            if (file.toString().toLowerCase().contains(".doc") || file.toString().toLowerCase().contains(".docx")) {
                // Word document
                intent.setDataAndType(path, "application/msword");
            } else if (file.toString().toLowerCase().contains(".pdf")) {
                // PDF file
                if (useExternalViewer) {
                    // Pdf Viewer
                    intent.setDataAndType(path, "application/pdf");
                } else {
                    // RALDAVIK Pdf Viewer
                    intent = new Intent(MainActivity.this, PDFViewerActivity.class);
                    // The built-in viewer gets the URI as a string plus the file name. MODE is
                    // passed empty.
                    Bundle bundle = new Bundle();
                    bundle.putString("URI", path.toString());
                    bundle.putString("NAME", file.getName());
                    bundle.putString("MODE", "");
                    intent.putExtras(bundle);
                }
            } else if (file.toString().toLowerCase().contains(".ppt") || file.toString().toLowerCase().contains(".pptx")) {
                // Power Point file
                intent.setDataAndType(path, "application/vnd.ms-powerpoint");
            } else if (file.toString().toLowerCase().contains(".xls") || file.toString().toLowerCase().contains(".xlsx")) {
                // Excel file
                intent.setDataAndType(path, "application/vnd.ms-excel");
            } else if (file.toString().toLowerCase().contains(".zip") || file.toString().toLowerCase().contains(".rar")) {
                // ZIP Files
                intent.setDataAndType(path, "application/zip");
            } else if (file.toString().contains(".rtf")) {
                // RTF file
                intent.setDataAndType(path, "application/rtf");
            } else if (file.toString().toLowerCase().contains(".wav") || file.toString().toLowerCase().contains(".mp3")) {
                // WAV audio file
                intent.setDataAndType(path, "audio/x-wav");
            } else if (file.toString().toLowerCase().contains(".gif")) {
                // GIF file
                intent.setDataAndType(path, "image/gif");
            } else if (file.toString().toLowerCase().contains(".jpg") || file.toString().toLowerCase().contains(".jpeg") ||
                    file.toString().toLowerCase().contains(".png") || file.toString().toLowerCase().contains(".bmp")) {
                // JPG file
                intent.setDataAndType(path, "image/jpeg");
            } else if (file.toString().toLowerCase().contains(".txt")) {
                // Text file
                intent.setDataAndType(path, "text/plain");
            } else if (file.toString().toLowerCase().contains(".3gp") || file.toString().toLowerCase().contains(".mpg") ||
                    file.toString().toLowerCase().contains(".mpeg") || file.toString().toLowerCase().contains(".mpe") ||
                    file.toString().toLowerCase().contains(".mp4") || file.toString().toLowerCase().contains(".avi") ||
                    file.toString().toLowerCase().contains(".mov")) {
                // Video files
                intent.setDataAndType(path, "video/*");
            } else {
                // A wildcard type leaves the choice of app to the system for unknown extensions.
                intent.setDataAndType(path, "*/*");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.cannot_open_file);
        }
    }

    /**
     * Decodes base64Content and writes it to Documents/RALDAVIK/temp/<filename>.<fileType>. For
     * example "a" and "pdf" give temp/a.pdf. Returns null if the content is null, the folder
     * cannot be created, the name falls outside the folder or writing fails. Undecodable base64
     * throws inside the outer try and also gives null.
     */
    public File saveFileTemp(String base64Content, String filename, String fileType) {
        try {
            if (base64Content == null) {
                showToast(R.string.no_file_content);
                return null;
            }

            // Decoding happens before the folder is checked, so invalid content fails without
            // creating any directory.
            byte[] content = Base64.decode(base64Content, Base64.DEFAULT);

            File saveFileTmp = null;

            try {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File dir = new File(path.getAbsolutePath() + "/RALDAVIK/temp");

                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return null;
                    }
                }

                String myPath = dir + "/" + filename + "." + fileType;
                File candidate = new File(myPath);
                // The check runs before anything is written, so a name that resolves outside the
                // temp folder is logged and gives null, and no file is created.
                if (!isInsideDirectory(dir, candidate)) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "saveFileTemp -> invalid file name: " + filename + "." + fileType);
                    return null;
                }
                saveFileTmp = candidate;

                // An existing file of the same name is returned as it is and not rewritten, so a
                // second open of the same attachment reuses the first copy until cleanupFilesDir
                // removes it.
                if (saveFileTmp.exists()) {
                    return saveFileTmp;
                }
            } catch (Exception e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
            }

            FileOutputStream fos = null;
            if (saveFileTmp != null) {
                try {
                    fos = new FileOutputStream(saveFileTmp);
                } catch (FileNotFoundException e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
                    return null;
                }
            }
            if (fos != null) {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    bos.write(content);
                } catch (IOException ex) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", ex.getMessage());
                    return null;
                } finally {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
                    }
                }
            }

            return saveFileTmp;
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "ordermanagement", "saveFileTemp " + ex.getMessage());
            return null;
        }
    }

    /**
     * True only when the canonical path of file lies below dir. The trailing separator stops a
     * sibling such as "temp2" from passing as inside "temp". Canonical paths resolve "..", so a
     * filename of "../x" lands outside dir and fails.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void prepareTourInfo(int position) {
        // The position refers to the filtered tour list, not to the full list.
        this.selectedTour = this.filterListTour.get(position);
        loadTourInfo();
    }

    private void loadTourInfo() {
        if (this.selectedTour == null)
            return;

        // Nothing is shown when the tour's orders cannot be loaded or the tour has no orders.
        if (!config.setOrderStorageByTourId(this.selectedTour.id) || config.orderStorage.orderList.size() == 0) {
            showToast(R.string.no_orders_found);
            return;
        }
        StringBuilder delOneInfo = new StringBuilder();
        StringBuilder delTwoInfo = new StringBuilder();
        StringBuilder recordInfo = new StringBuilder();

        StringBuilder delTwoRahmer = new StringBuilder();
        StringBuilder recordRahmer = new StringBuilder();

        int anzDel1 = 0, anzDel2 = 0, anzRec = 0;

        // Order types 0 and 1 both count as the first delivery kind, 2 as the second and 3 as
        // records. Other types count only in the total passed below.
        for (Order aOrd :
                config.orderStorage.orderList) {
            switch (aOrd.ordertype) {
                case 0:
                case 1:

                    anzDel1++;

                    // Line breaks inside an order text become spaces so that each order takes one
                    // line, for example "<order> 12: text".
                    if (aOrd.text != null && !aOrd.text.equals("")) {
                        delOneInfo.append(getString(R.string.order)).append(" ").append(aOrd.number).append(": ").append(aOrd.text.replace("\r\n", " ")).append("\r\n");
                    }
                    break;
                case 2:

                    anzDel2++;

                    if (aOrd.text != null && !aOrd.text.equals("")) {
                        delTwoInfo.append(getString(R.string.order)).append(" ").append(aOrd.number).append(": ").append(aOrd.text.replace("\r\n", " ")).append("\r\n");
                    }
                    // A frame line is written only when both frame values are present. Its fields
                    // are joined with " / ".
                    if (aOrd.getRgTextRahmer() != null && aOrd.getAnzahlRahmer() != null) {
                        delTwoRahmer.append(aOrd.zip).append(" / ").append(aOrd.city).append(" / ").append(aOrd.street).append(" / ").append(aOrd.getAnzahlRahmer()).append(" / ").append(aOrd.getRgTextRahmer()).append(" / ").append(aOrd.text).append("\r\n");
                    }
                    break;
                case 3:

                    anzRec++;

                    if (aOrd.text != null && !aOrd.text.equals("")) {
                        recordInfo.append(getString(R.string.order)).append(" ").append(aOrd.number).append(": ").append(aOrd.text.replace("\r\n", " ")).append("\r\n");
                    }
                    if (aOrd.getRgTextRahmer() != null && aOrd.getAnzahlRahmer() != null) {
                        recordRahmer.append(aOrd.zip).append(" / ").append(aOrd.city).append(" / ").append(aOrd.street).append(" / ").append(aOrd.getAnzahlRahmer()).append(" / ").append(aOrd.getRgTextRahmer()).append(" / ").append(aOrd.text).append("\r\n");
                    }
                    break;
            }
        }

        setMsgDlgTourInfo(anzDel1, anzDel2, anzRec, config.orderStorage.orderList.size(), recordInfo.toString(), delTwoRahmer.toString(), recordRahmer.toString(), delOneInfo.toString(), delTwoInfo.toString());
    }

    /**
     * An open panel is closed first, then an active-order view is left, and only after that does
     * back move up one level.
     */
    @Override
    public void onBackPressed() {
        backPressed = true;
        detailsOpenedForScanning = false;

        if (isPanelVisible) {
            showPanel(Panel.CLOSE);
            return;
        }
        if (openedByActiveOrder) {
            openedByActiveOrder = false;
            isFromInfoIconClick = false;
            this.loadDataByCurrentState();
            openPanel(false);
            return;
        }
        switch (currentState) {
            case 0:
                actionBarWiFiButton.setVisibility(View.INVISIBLE);
                isFinished = true;
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "onBackPressed -> currentState = 0 -> finishReloadTimer");
                finishReloadTimer();
                finishGPSHandler();
                super.onBackPressed();
                break;
            case 1:
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "onBackPressed -> currentState = 1 -> finishReloadTimer");
                finishReloadTimer();

                // With a QR code start or a single vehicle there is no vehicle list to return to,
                // so the activity is left instead.
                if (qrCode || config.vehicleStorage.vehicleList.size() == 1) {
                    super.onBackPressed();
                    break;
                }
                setListTitleAndFields();
                config.saveTourID("");
                currentState = 0;
                // If the vehicle list cannot be loaded, the activity is left rather than showing
                // an empty level.
                if (!checkAndLoadData()) {
                    super.onBackPressed();
                }
                break;
            case 2:
                currentState = 1;
                config.saveTourID("");
                prepareTours();
                setListTitleAndFields();
                config.saveTourID("");
                break;
            case 3:
                currentState = 2;
                // Returning from details reloads the orders of the tour that was last opened.
                prepareOrders(tourPosition);
                setListTitleAndFields();
                if (currentOrder != null) {
                    showPanel(Panel.CLOSE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the list for the current level. Level 2 needs selectedTour to be set, and its
     * recycler data is reset before reloading.
     */
    private void setFilter() {
        switch (this.currentState) {
            case 0:
                this.showVehicles();
                break;
            case 1:
                this.showTours();
                break;
            case 2:
                this.resetRecyclerViewData();
                this.showOrders(this.selectedTour.id);
                break;
            case 3:
                this.showDetail(this.orderPosition, null);
                break;
        }
    }

    /**
     * Returns whether an item stays visible at the current level: 0 vehicles, 1 tours, 2 orders, 3
     * order details. A wrong item type is logged and the item is kept.
     */
    protected boolean filter(Object data) {

        try {
            int filterType = this.currentState;
            // While an active order is shown, items are filtered as details whatever the list
            // level.
            if (this.openedByActiveOrder) {
                filterType = 3;
            }

            if (filterType == 2) {
                Order tmp = (Order) data;
                // Orders in state "401" or "301" are hidden at the order level even when both
                // filter fields are empty.
                if (tmp.state.equals("401") || tmp.state.equals("301")) {
                    return false;
                }
            }

            if (this.omamDateText.getText().toString().equals("") && this.omamFilterBox.toString().equals("")) {
                return true;
            }

            // The user enters dates as dd.MM.yyyy and tours store yyyy-MM-dd. Both are parsed in
            // UTC, so the same calendar day yields equal Date values.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd");

            boolean filterdate = false;
            Date filterDate = null;

            switch (filterType) {
                case 0:

                    Vehicle aVeh = (Vehicle) data;
                    if (aVeh != null) {
                        if (!this.omamFilterBox.getText().toString().equals("")) {
                            return aVeh.number.toLowerCase().contains(this.omamFilterBox.getText().toString().toLowerCase());
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                case 1:

                    if (!omamDateText.getText().toString().equals("")) {
                        filterdate = false;
                        try {
                            String remdate = this.omamDateText.getText().toString();
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            filterDate = sdf.parse(remdate);
                            filterdate = true;
                        } catch (ParseException e) {
                        }
                    }
                    boolean tmpCheck = false;
                    Tour aTour = (Tour) data;
                    if (aTour != null) {
                        if (!this.omamDateText.getText().toString().equals("") && filterdate) {
                            tmpCheck = false;
                            try {
                                String tdate = aTour.date;
                                sdfFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date tmpDate = sdfFormat.parse(tdate);
                                if (tmpDate != null) {
                                    tmpCheck = filterDate.equals(tmpDate);
                                } else
                                    tmpCheck = true;
                            } catch (ParseException ignored) {
                                tmpCheck = true;
                            }
                        } else
                            tmpCheck = true;

                        // Name matching is a case-insensitive substring test and applies only to
                        // tours that passed the date check.
                        if (tmpCheck && !this.omamFilterBox.getText().toString().equals("")) {
                            tmpCheck = aTour.name.toLowerCase().contains(this.omamFilterBox.getText().toString().toLowerCase());
                        }
                        return tmpCheck;
                    } else {
                        return false;
                    }
                case 2:

                    Order aOrd = (Order) data;
                    if (this.omamFilterBox.getText().toString().equals("")) {
                        return true;
                    } else {
                        return aOrd.number.toLowerCase().contains(this.omamFilterBox.getText().toString().toLowerCase());
                    }
                case 3:

                    OrderDetails aOrdDetail = (OrderDetails) data;
                    if (aOrdDetail != null) {
                        String filterText = this.omamFilterBox.getText().toString().toLowerCase();
                        if (!filterText.equals("")) {
                            return aOrdDetail.header.toLowerCase().contains(filterText);
                        }
                        return true;
                    } else {
                        return false;
                    }
                default:
                    // unknown states are not filtered
                    return true;
            }
        } catch (ClassCastException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "Filter -> ClassCastException: " + e.getMessage());
            return true;
        }
    }
}
