/*
 * Drives one vehicle handover checklist screen, from building the group buttons to saving a draft
 * or uploading the finished report. onCreate fills the screen from either a loaded save or the
 * first stored checklist, and button callbacks change the shared HandoverContainer groups. Save
 * and Send first fetch a position on a worker thread and then branch on the click field. Sending
 * is a chain of asynchronous steps in a fixed order: count the element images, upload them one at
 * a time, then the left image, the right image and finally the report. Each step starts the next
 * from its network callback, using fields as the shared cursor and counters.
 */
package raldavik.de.cotrislauncher.handoverreport;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.ButtonClickHandler;
import raldavik.de.cotrislauncher.handoverreport.utils.ButtonSetVisibility;
import raldavik.de.cotrislauncher.handoverreport.utils.CheckList;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportConfiguration;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportStandardActivity;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverContainer;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverElement;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverGroup;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverImage;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverResult;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverSaveResult;
import raldavik.de.cotrislauncher.util.LocationHelper;
import raldavik.de.cotrislauncher.util.LocationResultListener;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.Signature;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckListActivity extends HandoverReportStandardActivity  implements View.OnClickListener, ButtonClickHandler, ButtonSetVisibility {
    private final static String TAG = "CheckList";

    /**
     * Constant flag; nothing in this class reads it.
     */
    final static boolean setPosition = true;

    private Button hracButtonSave;
    private Button hracButtonSend;

    private TextView hracTextViewPlate;
    private LinearLayout hracLayoutMainList;
    private EditText hracTextViewNote;
    private ImageView hracSignaturePreview;
    private ImageView hracSignaturePreview2;
    private TextView hracTextViewSignature;
    private TextView hracTextViewSignature2;

    /**
     * Created when the activity is constructed on the UI thread, so the delayed finishRunnable
     * posts run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Groups and elements of the current report; it stays null when loading fails, and most
     * methods then return early.
     */
    private HandoverContainer handoverContainer;

    /**
     * Which button started the flow: 0 means Save and 1 means Send; getPosition reads it once the
     * location result arrives.
     */
    private int click;

    /**
     * Image index within the element being uploaded; sendImages relies on it being 0 when the
     * first upload starts.
     */
    private int current_counter;
    /**
     * Position of the element being uploaded within its group; upload callbacks read it to resume
     * after the image just sent.
     */
    private int current_element;
    /**
     * Position of the group being uploaded; upload callbacks read it together with
     * current_element.
     */
    private int current_group;

    /**
     * Copied from config when sending starts, so uploads keep the vehicle's CIN even if config
     * changes later.
     */
    private String currentCin;
    private Bitmap currentLeft;
    private Bitmap currentRight;
    /**
     * Group whose detail screen was opened last; refreshDamages only adds an element while it is
     * non-empty.
     */
    private String selectedGroup;
    private HandoverGroup handoverGroupDamage;

    /**
     * Total element images found by countImages; the upload chain moves on to the left image once
     * sentImagesCounter reaches it.
     */
    private int imageCounter;
    private int sentImagesCounter;
    /**
     * Timestamp name shared by every image and the report of one send, so the pieces can be
     * matched to each other.
     */
    private String sendName;

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any other pending copies of this runnable, so one scheduled finish opens
            // MainActivity only once.
            mHandler.removeCallbacks(finishRunnable);
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must be found before the signature labels and listeners are set up.
        // setCategory runs after showCheckListData, which reads config.saveLoaded the same way.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_report_activity_checklist);

        findViews();
        setSignature2();
        setClickListener();
        showCheckListData();
        setCategory();
    }

    /**
     * set category to "" unless a saved handover was loaded
     */
    private void setCategory() {
        // A fresh report starts with no category, so for a quickcheck the condition dialog appears
        // before saving or sending.
        if (config.saveLoaded == false)
            config.infoData.category = "";
    }

    private void setClickListener() {
        hracSignaturePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen signature goes into config immediately, so save, send and checkData
                // all see it without further steps; closing the dialog keeps the old one.
                showSignatureDialog(getString(R.string.signature_title), new StandardActivity.SignatureDialogResult() {
                    @Override
                    public void onResult(Bitmap signature) {
                        config.signatureHandoverReport = signature;
                        hracSignaturePreview.setImageBitmap(signature);
                        hracSignaturePreview.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    @Override
                    public void onAborted() {

                    }
                });
            }
        });

        hracSignaturePreview2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Second signature, which is required only for types other than quickcheck (see
                // checkData and setSignature2).
                showSignatureDialog(getString(R.string.signature_title), new StandardActivity.SignatureDialogResult() {
                    @Override
                    public void onResult(Bitmap signature) {
                        config.signatureHandoverReport2 = signature;
                        hracSignaturePreview2.setImageBitmap(signature);
                        hracSignaturePreview2.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    @Override
                    public void onAborted() {

                    }
                });
            }
        });
    }

    private void findViews() {
        hracTextViewPlate = (TextView) findViewById(R.id.hracTextViewPlate);
        hracLayoutMainList = (LinearLayout) findViewById(R.id.hracLayoutMainList);
        hracTextViewNote = (EditText) findViewById(R.id.hracTextViewNote);
        hracSignaturePreview = (ImageView) findViewById(R.id.hracSignaturePreview);
        hracSignaturePreview2 = (ImageView) findViewById(R.id.hracSignaturePreview2);
        hracTextViewSignature = (TextView) findViewById(R.id.hracTextViewSignature);
        hracTextViewSignature2 = (TextView) findViewById(R.id.hracTextViewSignature2);
        hracButtonSend = (Button) findViewById(R.id.hracButtonSend);
        hracButtonSave = (Button) findViewById(R.id.hracButtonSave);

        // Both buttons share onClick, which tells them apart by reference.
        hracButtonSend.setOnClickListener(this);
        hracButtonSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == hracButtonSave)
            click = 0;
        if (view == hracButtonSend)
            click = 1;

        // A quickcheck with no category first asks for the vehicle condition; the dialog's OK
        // button then continues with doClick.
        if (config.handover_type.equals("quickcheck") && (config.infoData.category == null || config.infoData.category.isEmpty()))
            setMessageDialogCondition();
        else
            doClick();
    }

    private void doClick() {
        // Save and Send both start with a location lookup; the chosen action runs from its
        // callback.
        getPosition();
    }

    private void saveHandover() {
        // Without a container there is nothing to store, for example after a failed load.
        if (handoverContainer == null)
            return;

        // A missing signature is stored as an empty Base64 string, not as null.
        String signature1Base64 = "";
        String signature2Base64 = "";
        if (config.signatureHandoverReport != null)
            signature1Base64 = PhotoHelper.bitmapToBase64(config.signatureHandoverReport);
        if (config.signatureHandoverReport2 != null)
            signature2Base64 = PhotoHelper.bitmapToBase64(config.signatureHandoverReport2);
        final String note = hracTextViewNote.getText().toString();

        // Image and photo lists are emptied in every element before storing, so the saved result
        // carries no image data; this includes both overview images in config.
        for (HandoverGroup group : handoverContainer.groups) {
            for (HandoverElement element : group.elements) {
                if (element.checkValue.images != null)
                    element.checkValue.images.clear();
                if (element.checkValue.photos != null)
                    element.checkValue.photos.clear();
            }
        }
        config.imageLeft = null;
        config.imageRight = null;
        final String signData = signature1Base64;
        final String signData2 = signature2Base64;

        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.saving_form));

        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Saved drafts get an empty send name and keep config.isDummy, unlike the sent
                // result built in prepareHandoverResult.
                HandoverResult handoverResult = new HandoverResult(handoverContainer, config.cin, signData,
                        note, config.infoData.mileage, config.infoData.tank_level,
                        config.infoData.tread_depth_vl, config.infoData.tread_depth_vr,
                        config.infoData.tread_depth_hl, config.infoData.tread_depth_hr,
                        config.infoData.vehicle_condition, config.handover_type, "", config.isDummy, config.infoData.tire_set,
                        config.infoData.tire_condition, config.infoData.battery, config.latitude, config.longitude, config.infoData.category, signData2);

                // Stores the result first and then sets valid on the same object, so the stored
                // entry carries the flag when the storage is written out on the next line.
                addOrReplaceHandoverSaveStorage(handoverResult);
                // Validation runs silently here: a draft can be saved incomplete and is only
                // marked invalid.
                handoverResult.valid = checkData(false);
                config.saveHandoverSavesStorage();
                toggleLoadingOverlay(false);
                showMessage(CheckListActivity.this, getString(R.string.data_saved), R.drawable.ic_success);
                // Returns to MainActivity one second after the confirmation.
                mHandler.postDelayed(finishRunnable, 1000);
            }
        });
        sendThread.start();
    }

    /**
     * Returns true only if every rule holds; with message set, the first failure is reported to
     * the user. Quickcheck fails on any element whose value is 2. Other types check each group by
     * the kind that config.checkGroupName gives: kind 1 needs images or "not needed", and kind 2
     * needs available or unavailable set.
     */
    private boolean checkData(boolean message) {
        for (HandoverGroup group : handoverContainer.groups) {
            if (config.handover_type.equals("quickcheck")) {
                for (HandoverElement element : group.elements) {
                    if (element.checkValue.value == 2) {
                        if (message)
                            showMessage(CheckListActivity.this, getString(R.string.please_fill_field).replace("%1", element.name), R.drawable.ic_attention);
                        return false;
                    }
                }
            } else if (config.checkGroupName(group.name) == 1) {
                // An image group passes when it either has photos or was marked as not needed;
                // other groups are not checked here.
                if (group.hasImages == true || group.notNeeded == true)
                    continue;
                if (message)
                    showMessage(CheckListActivity.this, getString(R.string.please_take_picture).replace("%1", group.name), R.drawable.ic_attention);
                return false;
            } else if (config.checkGroupName(group.name) == 2) {
                if (group.available == false && group.unavailable == false) {
                    if (message)
                        showMessage(CheckListActivity.this, getString(R.string.please_set_available).replace("%1", group.name), R.drawable.ic_attention);
                    return false;
                }
            }
        }
        // The first signature is always required; the second only when the type is not quickcheck.
        if (config.signatureHandoverReport == null || (!config.handover_type.equals("quickcheck") && config.signatureHandoverReport2 == null)) {
            if (message)
                showMessage(CheckListActivity.this, getString(R.string.sign_form), R.drawable.ic_attention);
            return false;
        }
        // Repeats the category check because the condition dialog lets the flow continue without a
        // selection.
        if (config.handover_type.equals("quickcheck") && (config.infoData.category == null || config.infoData.category.isEmpty())) {
            if (message)
                showMessage(CheckListActivity.this, getString(R.string.plz_select_condition), R.drawable.ic_attention);
            return false;
        }
        return true;
    }

    private void prepareHandoverResult() {
        if (handoverContainer == null)
            return;

        // An invalid report is not sent; checkData shows the reason.
        if (!checkData(true))
            return;

        // Disabled before any work starts, so a second tap cannot register and upload the same
        // report twice.
        hracButtonSend.setEnabled(false);

        // Millisecond precision keeps names distinct for sends started in different milliseconds.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");
        sendName = df.format(new Date());

        // transform the signature
        if (config.signatureHandoverReport != null) {
            // flipColorWhiteToBlack gets a mutable bitmap, because Android refuses pixel writes on
            // immutable bitmaps; the converted copy replaces the one held in config.
            if (!config.signatureHandoverReport.isMutable())
                config.signatureHandoverReport = Util.convertToMutable(config.signatureHandoverReport);
            Signature.flipColorWhiteToBlack(config.signatureHandoverReport);
        }
        if (config.signatureHandoverReport2 != null) {
            if (!config.signatureHandoverReport2.isMutable())
                config.signatureHandoverReport2 = Util.convertToMutable(config.signatureHandoverReport2);
            Signature.flipColorWhiteToBlack(config.signatureHandoverReport2);
        }

        // Encoded after the color flip, so the sent signatures use the flipped colors.
        String signature1Base64 = "";
        String signature2Base64 = "";
        if (config.signatureHandoverReport != null)
            signature1Base64 = PhotoHelper.bitmapToBase64(config.signatureHandoverReport);
        if (config.signatureHandoverReport2 != null)
            signature2Base64 = PhotoHelper.bitmapToBase64(config.signatureHandoverReport2);
        final String note = hracTextViewNote.getText().toString();

        // register the handover in the sending list
        HandoverSaveResult handoverResult = new HandoverSaveResult();
        handoverResult.cin = config.cin;
        handoverResult.handover_type = config.handover_type;
        // Entry holds only CIN and type, which marks this report as being sent.
        config.sendingList.add(handoverResult);

        // Snapshots of the overview images and CIN taken before the asynchronous upload chain
        // starts.
        currentLeft = config.imageLeft;
        currentRight = config.imageRight;
        currentCin = config.cin;

        final HandoverResult finalResult = new HandoverResult(handoverContainer, config.cin, signature1Base64,
                note, config.infoData.mileage, config.infoData.tank_level,
                config.infoData.tread_depth_vl, config.infoData.tread_depth_vr,
                config.infoData.tread_depth_hl, config.infoData.tread_depth_hr,
                config.infoData.vehicle_condition, config.handover_type, sendName, false, config.infoData.tire_set,
                config.infoData.tire_condition, config.infoData.battery, config.latitude, config.longitude, config.infoData.category, signature2Base64);
        // Marked doNotShow; isDummy is forced false and the timestamp name is attached, unlike a
        // saved draft.
        finalResult.doNotShow = true;

        sendData(finalResult);
    }

    private void sendData(HandoverResult handoverResult) {
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.send_form_title));
        final HandoverResult finalResult = handoverResult;
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // imageList of every element is emptied before counting; the images are later read
                // again by key through config.getImage.
                for (HandoverGroup group : handoverContainer.groups) {
                    for (HandoverElement element : group.elements) {
                        if (element.checkValue.imageList != null)
                            element.checkValue.imageList.clear();
                    }
                }
                countImages(sendName, finalResult);
            }
        });
        sendThread.start();

        // Runs straight after the worker thread starts: the overlay closes and the screen leaves
        // after one second while uploads go on in the background callbacks.
        toggleLoadingOverlay(false);
        showMessage(CheckListActivity.this, getString(R.string.data_sending), R.drawable.ic_success);
        mHandler.postDelayed(finishRunnable, 1000);
    }

    /**
     * Counts images stored under the key element name + group name + index for each element whose
     * value is 1, reading indexes 0, 1, 2, ... until the first empty result. Example: an element
     * with images at 0 and 1 adds 2, because index 2 returns "". A total of 0 skips straight to
     * the overview images.
     */
    private void countImages(final String name, final HandoverResult result) {
        imageCounter = 0;
        sentImagesCounter = 0;
        for (HandoverGroup group : handoverContainer.groups) {
            for (HandoverElement element : group.elements) {
                if (element.checkValue.value == 1) {
                    int i = 0;
                    while (true) {
                        String image = config.getImage(element.name + group.name + String.valueOf(i), result.cin, result.handover_type);
                        if (image.equals(""))
                            break;
                        i++;
                        imageCounter++;
                    }
                } else {
                    // In quickcheck, images of elements not set to value 1 are deleted, so stale
                    // photos do not stay stored.
                    if (config.handover_type.equals("quickcheck"))
                        config.deleteImagesByCurrentValues(element.name + group.name, result.cin, result.handover_type);
                }
            }
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "imageCounter = " + imageCounter);
        if (imageCounter == 0)
            sendLeftImage(name, result);
        else
            sendImages(name, 0, 0, result);
    }

    /**
     * Uploads exactly one image and returns; its callback calls this method again to resume at the
     * same group and element with the next index. Groups before start_group and, within that
     * group, elements before start_element are skipped. Example: element A with 2 images and B
     * with 1 gives imageCounter 3; A0 and A1 are sent, A2 is empty, so current_counter returns to
     * 0 and B0 is sent, after which the count of 3 is reached.
     */
    private void sendImages(final String name, final int start_group, int start_element, final HandoverResult result) {
        current_group = 0;
        for (HandoverGroup group : handoverContainer.groups) {
            if (current_group < start_group) {
                current_group++;
                continue;
            }
            current_element = 0;
            for (HandoverElement element : group.elements) {
                if (current_element < start_element) {
                    current_element++;
                    continue;
                }
                if (element.checkValue.value == 1) {
                    // Key layout matches the one in countImages: element name, group name, then
                    // the image index.
                    String image = config.getImage(element.name + group.name + String.valueOf(current_counter), result.cin, result.handover_type);
                    if (!image.equals("")) {
                        HandoverImage handoverImage = new HandoverImage();
                        handoverImage.element_name = element.name;
                        handoverImage.group_name = group.name;
                        handoverImage.name = name;
                        handoverImage.cin = currentCin;
                        handoverImage.image = config.getImage(element.name + group.name + String.valueOf(current_counter), result.cin, result.handover_type);
                        // Index on the server is 1-based, while storage keys start at 0.
                        handoverImage.index = current_counter + 1;
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "send image " + name + " " + element.name);

                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "sentImagesCounter = " + sentImagesCounter);
                        config.sendImage(new NetworkOperation.OperationDoneListener() {
                            @Override
                            public void operationExecuted(boolean success) {
                                // Counted whether or not the upload succeeded, so the chain can
                                // reach the overview images even after failures.
                                sentImagesCounter++;
                                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "sentImagesCounter = " + sentImagesCounter);
                                // Once the count is reached the chain moves on; a failed upload
                                // before that point does not resume the loop, and the chain stops
                                // there.
                                if (sentImagesCounter >= imageCounter) {
                                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "starting function send data");
                                    sendLeftImage(name, result);
                                } else if (success == true) {
                                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "send image operation worked");
                                    // Stays on the same element and tries the next index;
                                    // current_group and current_element still point at the element
                                    // just sent.
                                    current_counter++;
                                    sendImages(name, current_group, current_element, result);
                                }
                            }
                        }, handoverImage, result);

                        // Only one upload is in flight at a time; the next one starts from the
                        // callback.
                        return;
                    } else
                        current_counter = 0;
                } else {
                    if (config.handover_type.equals("quickcheck"))
                        config.deleteImagesByCurrentValues(element.name + group.name, result.cin, result.handover_type);
                }
                current_element++;
            }
            // the start element only applies to the first group that is resumed
            start_element = 0;
            current_group++;
        }
        // Reached when the traversal ends with nothing left to upload; the overview images follow.
        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "no more groups found. Starting function send data");
        sendLeftImage(name, result);
    }

    /**
     * Uploads the left overview image snapshot with index 1; only success continues to the right
     * image.
     */
    private void sendLeftImage(String name, final HandoverResult result) {
        HandoverImage handoverImage = new HandoverImage();
        handoverImage.element_name = "left";
        handoverImage.name = name;
        handoverImage.image = PhotoHelper.bitmapToBase64(currentLeft);
        handoverImage.index = 1;

        config.sendImage(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean success) {
                if (success == true)
                    sendRightImage(name, result);
            }
        }, handoverImage, result);
    }

    /**
     * Same as the left upload, but only success continues to the final report upload.
     */
    private void sendRightImage(String name, final HandoverResult result) {
        HandoverImage handoverImage = new HandoverImage();
        handoverImage.element_name = "right";
        handoverImage.name = name;
        handoverImage.image = PhotoHelper.bitmapToBase64(currentRight);
        handoverImage.index = 1;

        config.sendImage(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean success) {
                if (success == true)
                    sendHandoverResult(result);
            }
        }, handoverImage, result);
    }

    /**
     * Final step of the chain; its completion result is not used.
     */
    private void sendHandoverResult(final HandoverResult result) {
        config.sendData(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean result) {

            }
        }, result);
    }

    @Override
    public void onBackPressed() {
        // Back goes to InfoActivity and closes this screen rather than returning to the previous
        // activity.
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reads from one of two sources: a loaded save, or the first stored checklist. In the second
     * case nothing, not even the plate text, is shown when the storage is empty or its first entry
     * is null.
     */
    private void showCheckListData() {
        CheckList checkList = null;
        if (!config.saveLoaded) {
            if (config.currentCheckListStorage.currentCheckList.size() == 0)
                return;

            checkList = config.currentCheckListStorage.currentCheckList.get(0);
            if (checkList == null)
                return;
        }

        hracTextViewPlate.setText(getString(R.string.handover_cin).replace("%1", config.cin));

        if (config.saveLoaded) {
            hracTextViewNote.setText(config.note);
            if (config.signatureHandoverReport != null) {
                hracSignaturePreview.setImageBitmap(config.signatureHandoverReport);
                hracSignaturePreview.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            if (config.signatureHandoverReport2 != null) {
                hracSignaturePreview2.setImageBitmap(config.signatureHandoverReport2);
                hracSignaturePreview2.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

        try {
            // A loaded save reuses the container as stored; otherwise it is parsed from the
            // checklist's list_data.
            if (config.saveLoaded)
                handoverContainer = config.loadedHandoverContainer;
            else
                handoverContainer = (HandoverContainer) HandoverContainer.load(checkList.list_data, HandoverContainer.class);

            // Extra groups must be added before the buttons are built, so they get views too.
            addAdditionalButtons();
            refreshGroupButtons(true);
        } catch (IOException e) {
            // On a parse failure the container stays null and the list stays empty.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    private void addAdditionalButtons() {
        if (handoverContainer == null)
            return;
        if (handoverContainer.groups == null)
            return;
        // Quickcheck and loaded saves get no extra document groups; fresh reports of other types
        // get three, and the type "handover" gets three more.
        if (config.handover_type.equals("quickcheck"))
            return;
        if (config.saveLoaded)
            return;

        HandoverGroup group = new HandoverGroup();
        group.name = getString(R.string.logbook);
        handoverContainer.groups.add(group);
        group = new HandoverGroup();
        group.name = getString(R.string.vehicle_registration);
        handoverContainer.groups.add(group);
        group = new HandoverGroup();
        group.name = getString(R.string.freight);
        handoverContainer.groups.add(group);
        if (config.handover_type.equals("handover")) {
            group = new HandoverGroup();
            group.name = getString(R.string.identity);
            handoverContainer.groups.add(group);
            group = new HandoverGroup();
            group.name = getString(R.string.authority);
            handoverContainer.groups.add(group);
            group = new HandoverGroup();
            group.name = getString(R.string.rental);
            handoverContainer.groups.add(group);
        }
    }

    @Override
    public void getButtonClickHandler(int type, String groupName) {
        // Type 0 opens the damage list, 1 and 3 open the detail screen, 2 marks the group as not
        // needed, and 4 and 5 set available or unavailable; other values do nothing.
        switch (type) {
            case 0:
                Intent damageList = new Intent(this, HandoverDamageList.class);
                damageList.putExtra("groupName", groupName);
                startActivity(damageList);
                break;
            case 1:
            case 3:
                selectedGroup = groupName;
                startDetailActivity(groupName);
                break;
            case 2:
                setNotNeededForGroup(groupName);
                break;
            case 4:
                setAvailableForGroup(groupName, true);
                break;
            case 5:
                setAvailableForGroup(groupName, false);
                break;
        }
    }

    private void setNotNeededForGroup(String groupName) {
        HandoverGroup group = getHandoverGroupByName(groupName);
        if (group == null)
            return;
        group.notNeeded = true;
        group.hasImages = false;
        // Group-level images are keyed by the group name twice, the same key refreshGroupButtons
        // probes at index 0.
        config.deleteImagesByCurrentValues(groupName + groupName, config.cin, config.handover_type);
        group.refreshButton();
    }

    private void setAvailableForGroup(String groupName, boolean available) {
        HandoverGroup group = getHandoverGroupByName(groupName);
        if (group == null)
            return;
        // The two flags are always opposite after this call, which satisfies the kind 2 rule in
        // checkData.
        group.available = available;
        group.unavailable = !available;

        group.refreshButton();
    }

    @Override
    public boolean getButtonVisibilityHandler(String name) {
        boolean visible = false;

        // Six fixed document names are always visible; any other name is visible as
        // config.getDamagesbyName decides.
        switch (name) {
            case "Fahrtenbuch":
            case "Frachtbrief":
            case "Fahrzeugschein":
            case "Leihvertrag":
            case "Vollmacht":
            case "Personalausweis":
                visible = true;
                break;
            default:
                visible = config.getDamagesbyName(name);
                break;
        }

        return visible;
    }

    private void addOrReplaceHandoverSaveStorage(final HandoverResult handoverResult) {
        // saveDummy may first rename the CIN, so the match below uses the new one.
        if (handoverResult.cin.equals(HandoverReportConfiguration.dummyCin))
            saveDummy(handoverResult);
        int counter = 0;
        // The first stored result with the same CIN and type is replaced in place; otherwise the
        // result is appended.
        for (HandoverResult result : config.handoverSavesStorage.results) {
            if (result.cin.equals(handoverResult.cin) && result.handover_type.equals(handoverResult.handover_type)) {
                config.handoverSavesStorage.results.set(counter, handoverResult);
                return;
            }
            counter++;
        }
        config.handoverSavesStorage.results.add(handoverResult);
    }

    private void startDetailActivity(String groupName) {
        handoverGroupDamage = getHandoverGroupByName(groupName);
        if (handoverGroupDamage == null)
            return;
        // Fills config with the group's values and element names before the detail screen, which
        // reads them, is started.
        config.fillCurrentValues(groupName, handoverGroupDamage);
        fillElements(groupName);
        Intent damageList = new Intent(this, HandoverDetailActivity.class);
        damageList.putExtra("from", "auto_generated");
        // Request code 1; onActivityResult does not check it.
        startActivityForResult(damageList, 1);
    }

    private void fillElements(String groupName) {
        HandoverGroup group = getHandoverGroupByName(groupName);
        if (group == null)
            return;

        // Names are joined with ";" and split again; the trailing empty piece is dropped by split.
        // Example: A and B give "A;B;" and then ["A", "B"]. A name containing ";" becomes several
        // entries, and a group with no elements leaves config.elements unchanged.
        StringBuilder sb = new StringBuilder();
        for (HandoverElement element : group.elements) {
            sb.append(element.name + ";");
        }
        if (!sb.toString().isEmpty())
            config.elements = sb.toString().split(";");
    }

    /**
     * Returns the first group whose name matches exactly, or null when there is no container or no
     * match.
     */
    private HandoverGroup getHandoverGroupByName(String groupName) {
        if (handoverContainer == null)
            return null;
        for (HandoverGroup group : handoverContainer.groups) {
            if (group.name.equals(groupName))
                return group;
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the config flag decides whether the new element is added, whatever the request or
        // result code.
        if (config.refreshDamages)
            refreshDamages();
    }

    private void refreshDamages() {
        if (config.autoGeneratedElement == null)
            return;
        if (selectedGroup == null || selectedGroup.equals(""))
            return;

        // Appends to the group opened last and rebuilds button state without adding new views.
        handoverGroupDamage.elements.add(config.autoGeneratedElement);
        refreshGroupButtons(false);
    }

    /**
     * For each stored result whose CIN contains the dummy prefix, the new CIN becomes the prefix
     * plus that entry's number plus one, so the last matching entry decides. Example: a stored
     * prefix + "007" gives prefix + "008"; with no match the CIN is unchanged.
     */
    private void saveDummy(HandoverResult result) {
        for (HandoverResult tmpResult : config.handoverSavesStorage.results) {
            if (tmpResult.cin.contains(HandoverReportConfiguration.dummyCinChars)) {
                int cinNumber = getCinNumber(tmpResult.cin);
                cinNumber++;
                result.cin = HandoverReportConfiguration.dummyCinChars + setCinNumber(cinNumber);
            }
        }
    }

    private int getCinNumber(String cin) {
        // Any text that does not parse after removing the prefix counts as 0.
        String tmp = cin.replace(HandoverReportConfiguration.dummyCinChars, "");
        try {
            return Integer.parseInt(tmp);
        } catch (Exception exc) {
            return 0;
        }
    }

    private String setCinNumber(int cinNumber) {
        // Pads to three digits: 8 becomes "008", while 1234 stays "1234".
        return String.format("%03d", cinNumber);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * With createVisual true, a view is built and added for each group, which should happen once
     * per screen; false only updates state and handlers. An image group that has an image at index
     * 0 is marked as having images and cleared from "not needed".
     */
    private void refreshGroupButtons(boolean createVisual) {
        if (handoverContainer == null)
            return;

        for (HandoverGroup group : handoverContainer.groups) {
            if (createVisual) {
                LinearLayout layoutButtons = group.generateVisual(this, config.handover_type.equals("quickcheck"));
                hracLayoutMainList.addView(layoutButtons);
            }
            if (config.checkGroupName(group.name) == 1) {
                String image = config.getImage(group.name + group.name + "0", config.cin, config.handover_type);
                if (!image.equals("")) {
                    group.hasImages = true;
                    group.notNeeded = false;
                }
            }
            group.setButtonClickHandler(this);
            group.setButtonSetVisibility(this);

            // Quickcheck disables buttons with argument 0 on every group; other types leave them
            // as they are.
            switch (config.handover_type) {
                case "quickcheck":
                    group.disableButtons(0);
                    break;
            }

            // Runs last, so the button reflects the flags set above.
            group.refreshButton();
        }
    }

    /**
     * The location lookup runs on a new thread; Looper.prepare attaches a Looper to it before
     * LocationHelper is used.
     */
    private void getPosition() {
        Thread showDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                LocationHelper locationHelper = new LocationHelper(getBaseContext());
                locationHelper.getLocation(new LocationResultListener() {
                    @Override
                    public boolean tryOneTime() {
                        return true;
                    }

                    @Override
                    public void onResult(boolean success, Location location) {
                        // On failure the earlier latitude and longitude in config are kept and
                        // sent.
                        if (success) {
                            config.longitude = location.getLongitude();
                            config.latitude = location.getLatitude();
                        }

                        // Save or send continues on the UI thread because both read and change
                        // views.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                switch (click) {
                                    case 0:
                                        saveHandover();
                                        break;
                                    case 1:
                                        prepareHandoverResult();
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        });

        showDataThread.start();
    }

    /**
     * Asks for the vehicle condition in a dialog with a spinner filled from the vehicle_conditions
     * array.
     */
    private void setMessageDialogCondition() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View rowView = inflater.inflate(R.layout.handover_vehicle_condition, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        TextView hvcTextViewTitle = (TextView) rowView.findViewById(R.id.hvcTextViewTitle);
        TextView hvcTextViewContent = (TextView) rowView.findViewById(R.id.hvcTextViewContent);
        Spinner hvcSpinnerVehicleCondition = (Spinner) rowView.findViewById(R.id.hvcSpinnerVehicleCondition);

        hvcTextViewTitle.setText(getString(R.string.select_vehicle_condition));
        hvcTextViewContent.setText(getString(R.string.vehicle_condition));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.vehicle_conditions));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hvcSpinnerVehicleCondition.setAdapter(adapter);

        Button hvcButtonOk = (Button) rowView.findViewById(R.id.hvcButtonOk);
        final Spinner finalHvcSpinnerVehicleCondition = hvcSpinnerVehicleCondition;
        hvcButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 counts as no selection: a toast is shown and the category stays
                // unset, but the flow still continues.
                if (finalHvcSpinnerVehicleCondition.getSelectedItemPosition() == 0)
                    Toast.makeText(CheckListActivity.this, getString(R.string.plz_select_condition), Toast.LENGTH_LONG).show();
                else
                    config.infoData.category = finalHvcSpinnerVehicleCondition.getSelectedItem().toString();
                // Continues with the pending save or send whether or not a category was chosen.
                doClick();
                dialog.dismiss();
            }
        });

        dialog.setView(rowView);

        dialog.show();
    }

    private void setSignature2() {
        // Quickcheck uses one signature, so the second signature view and its label are hidden and
        // the first label changes title.
        if (config.handover_type.equals("quickcheck")) {
            hracSignaturePreview2.setVisibility(View.GONE);
            hracTextViewSignature2.setVisibility(View.GONE);
            hracTextViewSignature.setText(getString(R.string.signature_title));
        } else {
            hracSignaturePreview2.setVisibility(View.VISIBLE);
            hracTextViewSignature2.setVisibility(View.VISIBLE);
            hracTextViewSignature.setText(getString(R.string.handover_signature_1_title));
        }
    }
}
