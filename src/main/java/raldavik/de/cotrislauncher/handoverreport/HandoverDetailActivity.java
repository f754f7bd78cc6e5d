/*
 * An Android screen for one check value. It shows a reason text, a damage category and
 * sub-category spinner, and a row of overlapping photo thumbnails. The "from" extra picks which
 * shared config value is edited and which controls can be changed. Photos come from the damage
 * value or are loaded on a worker thread, redrawn on each focus change, and passed to the photo
 * screens through Configuration.getInstance().currentPhotoList. Save writes the choices into the
 * value, sets RESULT_OK and saves the photos in the background before finishing, while Back sets
 * RESULT_CANCELED.
 */
package raldavik.de.cotrislauncher.handoverreport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverDamagePhotoActivity;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverPhotoActivity;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportStandardActivity;
import raldavik.de.cotrislauncher.util.CheckValue;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

import java.util.ArrayList;
import java.util.List;

public class HandoverDetailActivity extends HandoverReportStandardActivity {
    /**
     * Photos shown as thumbnails. The whole list is replaced after loading and on return from the
     * photo screen, and it is published to Configuration before a photo screen opens.
     */
    List<VisualPhoto> currentPhotoList = new ArrayList<>();
    private Button detailSavePhoto;
    private LinearLayout detailPhotoLinearLayout;
    private TextView hadTextViewNoImages;
    private TextView titleView;
    private LinearLayout hadLinearLayoutTop;
    private LinearLayout hadLayoutName;
    private LinearLayout hadLinearLayoutSpinners;
    /**
     * The value being edited, taken from config in onCreate. If it is null, the activity finishes
     * before any other setup.
     */
    CheckValue currentValue;
    /**
     * A 1-based progress number for the saving overlay. The worker resets it, and it is only
     * incremented inside the runnables posted to the UI thread.
     */
    private int imageCounter = 1;
    private String name;
    private String groupName;
    private String from;
    private EditText detailReasonTextEdit;
    private Spinner hadSpinnerElements;
    private Spinner hadSpinnerDamage;
    private Spinner hadSpinnerSubCategory;
    /**
     * The three category labels. Their order fixes the spinner positions 0 to 2 that setSubSpinner
     * tests.
     */
    String defects[];

    /**
     * Mode 0 counts photos whose realFile is set, mode 1 counts photos not flagged deleted, and
     * any other mode gives 0. For example, with A having a realFile, B deleted and C neither, mode
     * 0 gives 1 and mode 1 gives 2.
     */
    private int getRealFileCount(int mode) {
        int i = 0;
        for (VisualPhoto tempPhoto : currentPhotoList) {
            if ((mode == 0 && tempPhoto.realFile != null) || (mode == 1 && !tempPhoto.deleted)) {
                i++;
            }
        }
        return i;
    }

    /**
     * At the first photo flagged deleted, all images stored under name plus groupName are removed
     * in one call and true is returned. The saver then rewrites every kept photo instead of only
     * the new ones.
     */
    private boolean deleteImages() {
        for (VisualPhoto tempPhoto : currentPhotoList) {
            if (tempPhoto.deleted) {
                config.deleteImages(currentValue.name + currentValue.groupName);
                return true;
            }
        }
        return false;
    }

    /**
     * Images are written on a worker thread. Overlay and progress updates are posted back with
     * runOnUiThread, and the activity is finished on the UI thread once every write call has
     * returned.
     */
    private void saveImages() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a Looper once for this new worker thread; a second prepare on the same
                // thread would throw.
                Looper.prepare();
                int i = 0;
                boolean delete = deleteImages();
                // After a deletion, every kept photo must be written again; otherwise only photos
                // with a realFile are written. With photos [old, new], no deletion and only new
                // having a realFile, count is 1.
                final int count = delete ? getRealFileCount(1) : getRealFileCount(0);
                imageCounter = 1;
                for (VisualPhoto tempImage : currentPhotoList) {
                    if (!tempImage.deleted) {
                        // i advances for every kept photo, written or not, so each key index
                        // equals the photo's position among kept photos. In the example above,
                        // only new is written, under index 1.
                        if (delete || tempImage.realFile != null) {
                            final int finalCount = count;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toggleLoadingOverlayOutput(getString(R.string.saving_images) + " (" +
                                            String.valueOf(imageCounter) + " / " + String.valueOf(finalCount) + ")");
                                    imageCounter++;
                                }
                            });
                            // Each photo is stored as a Base64 string under name plus groupName
                            // plus the index.
                            config.saveImagesCurrentValue(name + groupName + i, PhotoHelper.bitmapToBase64(tempImage.photo), true);
                        }
                        i++;
                    }
                }
                // Posted after the loop, so the overlay closes and the activity finishes only once
                // every save call has returned.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleLoadingOverlay(false);
                        finish();
                    }
                });
            }
        });
        // The overlay is shown on the UI thread before the worker starts.
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.saving_images));
        thread.start();
    }

    private void loadImages() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // The list reference is replaced on the UI thread, and the thumbnails are redrawn
                // there.
                final List<VisualPhoto> loaded = config.loadImagesCurrentValue(currentValue.name + currentValue.groupName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentPhotoList = loaded;
                        toggleLoadingOverlay(false);
                        // The "no images" hint appears only in damage mode, where photos cannot be
                        // added.
                        if (from.equals("damage") && currentPhotoList.size() == 0)
                            hadTextViewNoImages.setVisibility(View.VISIBLE);
                        actualizePhotos();
                    }
                });
            }
        });
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.loading_images));
        thread.start();
    }

    /**
     * Sets name before saveImages, because the worker builds its keys from name and groupName.
     * Checklist mode uses the value's own name and auto_generated uses the selected element.
     * Damage mode leaves name unchanged. If checkGroupName reports the group, the group name
     * replaces name, category and sub_category; otherwise the spinner choices are used.
     */
    private void saveData() {
        if (currentValue != null) {
            currentValue.reason = detailReasonTextEdit.getText().toString();
            switch (from) {
                case "checklist":
                    name = currentValue.name;
                    break;
                case "auto_generated":
                    if (hadSpinnerElements.getSelectedItem() != null && hadSpinnerElements.getSelectedItem().toString() != null)
                        name = hadSpinnerElements.getSelectedItem().toString();
                    break;
            }
            groupName = currentValue.groupName;
            int i = config.checkGroupName(groupName);
            if (i > 0) name = groupName;
            saveImages();
            if (i > 0) {
                if (config.autoGeneratedElement != null)
                    config.autoGeneratedElement.name = groupName;
                currentValue.category = groupName;
                currentValue.sub_category = groupName;
            } else {
                if (config.autoGeneratedElement != null)
                    config.autoGeneratedElement.name = name;
                if (hadSpinnerDamage.getSelectedItem() != null && hadSpinnerDamage.getSelectedItem().toString() != null)
                    currentValue.category = hadSpinnerDamage.getSelectedItem().toString();
                if (hadSpinnerSubCategory.getSelectedItem() != null && hadSpinnerSubCategory.getSelectedItem().toString() != null)
                    currentValue.sub_category = hadSpinnerSubCategory.getSelectedItem().toString();
            }
        }

        // Tells the caller to refresh damages; Back clears this flag. setResult runs before the
        // finish that saveImages posts, since that runnable waits until this method returns.
        config.refreshDamages = true;
        this.setResult(RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_activity_detail);
        final Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        hadSpinnerElements = (Spinner) findViewById(R.id.hadSpinnerGroupName);
        hadSpinnerDamage = (Spinner) findViewById(R.id.hadSpinnerDamage);
        hadSpinnerSubCategory = (Spinner) findViewById(R.id.hadSpinnerSubCategory);
        hadTextViewNoImages = (TextView) findViewById(R.id.hadTextViewNoImages);
        hadLayoutName = (LinearLayout) findViewById(R.id.hadLayoutName);
        hadLinearLayoutSpinners = (LinearLayout) findViewById(R.id.hadLinearLayoutSpinners);

        // On first start, "from" comes from the intent. After recreation it comes from the state
        // saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                from = null;
            } else {
                from = extras.getString("from");
            }
        } else {
            from = (String) savedInstanceState.getSerializable("from");
        }

        titleView = (TextView) findViewById(R.id.hadTitleDescription);
        titleView.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(this.getBaseContext(), R.drawable.ic_receipt), null, null, null);

        hadLinearLayoutTop = (LinearLayout) findViewById(R.id.hadLinearLayoutTop);
        hideSoftKeyboard();

        // Each mode picks its config value and finishes early if it is null. Damage mode is
        // read-only, so the reason and both category spinners are disabled. For an unknown or null
        // "from", currentValue and detailReasonTextEdit stay null.
        if (from != null) {
            switch (from) {
                case "checklist":
                    currentValue = config.currentEdited;
                    if (currentValue == null) {
                        finish();
                        return;
                    }
                    detailReasonTextEdit = (EditText) findViewById(R.id.hadDetailReasonTextEdit);
                    detailReasonTextEdit.setText(currentValue.reason);
                    break;
                case "damage":
                    currentValue = config.currentDamage;
                    if (currentValue == null) {
                        finish();
                        return;
                    }
                    detailReasonTextEdit = (EditText) findViewById(R.id.hadDetailReasonTextEdit);
                    detailReasonTextEdit.setText(currentValue.reason);
                    detailReasonTextEdit.setEnabled(false);
                    hadSpinnerDamage.setEnabled(false);
                    hadSpinnerSubCategory.setEnabled(false);
                    break;
                case "auto_generated":
                    hadLayoutName.setVisibility(View.VISIBLE);
                    // The element spinner is filled before the value lookup, so it is ready when
                    // saveData reads its selection.
                    setNameSpinner();
                    currentValue = config.currentEdited;
                    if (currentValue == null) {
                        finish();
                        return;
                    }
                    detailReasonTextEdit = (EditText) findViewById(R.id.hadDetailReasonTextEdit);
                    detailReasonTextEdit.setText(currentValue.reason);
                    break;
            }
        }

        // Fills the sub-category list for position 0 first. setSpinner may then rebuild it for the
        // stored category.
        setSubSpinner(0);
        setSpinner();

        detailPhotoLinearLayout = (LinearLayout) findViewById(R.id.hadDetailPhotoLinearLayout);
        detailSavePhoto = (Button) findViewById(R.id.hadDetailSaveButton);
        detailSavePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });
        // In damage mode the button reads Close, but it still runs saveData.
        if (from != null) {
            switch (from) {
                case "damage":
                    detailSavePhoto.setText(R.string.close);
                    break;
            }
        }

        setPhotoList();
        disableSpinners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes the list back from Configuration whatever the request or result code. The
        // thumbnails are redrawn when the window regains focus.
        currentPhotoList = Configuration.getInstance().currentPhotoList;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Redrawing here also runs after layout, when getMeasuredWidth in actualizePhotos has a
        // real value.
        actualizePhotos();
    }

    /**
     * Rebuilds the strip inside one RelativeLayout. Each thumbnail is a third of the container
     * wide and 90% as tall, and each left margin grows by a third of the photo width, so the
     * thumbnails overlap. A width of 900 gives 300 by 270 thumbnails at margins 10, 110 and 210.
     * The add-photo icon is added last and centered, so it draws on top. Every tap goes to
     * onClick.
     */
    protected void actualizePhotos() {
        detailPhotoLinearLayout.removeAllViews();

        RelativeLayout relativeLayout = new RelativeLayout(getBaseContext());
        detailPhotoLinearLayout.addView(relativeLayout);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandoverDetailActivity.this.onClick();
            }
        });

        int width = detailPhotoLinearLayout.getMeasuredWidth();
        int photoWidth = width / 3;

        int count = 0;
        // With a null list, the strip is left empty apart from the clickable layout, with no add
        // icon.
        if (currentPhotoList == null) return;
        for (VisualPhoto VisualPhoto : currentPhotoList) {
            if (VisualPhoto == null || VisualPhoto.deleted) continue;

            LinearLayout linearLayout = new LinearLayout(getBaseContext());
            relativeLayout.addView(linearLayout);
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(photoWidth, (int) (photoWidth * 0.9));
            layout.setMargins(count + 10, 10, 0, 10);
            linearLayout.setLayoutParams(layout);

            ImageView i = new ImageView(getBaseContext());
            i.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandoverDetailActivity.this.onClick();
                }
            });
            linearLayout.addView(i);
            LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageLayout.setMargins(4, 4,
                    4, 4);
            i.setLayoutParams(imageLayout);
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            i.setImageBitmap(VisualPhoto.photo);
            count += photoWidth / 3;
        }

        //Add New Photo Icon
        ImageView imageView = new ImageView(getBaseContext());
        RelativeLayout.LayoutParams newPhotoLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageView.setImageDrawable(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_add_a_photo));
        newPhotoLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(imageView);
        imageView.setLayoutParams(newPhotoLayout);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandoverDetailActivity.this.onClick();
            }
        });
    }

    /**
     * Publishes the list to Configuration first, because the photo screens read it there.
     * Checklist and auto_generated modes open the editor for a result, which onActivityResult
     * takes back. Damage mode opens the viewer without a result, and only when photos exist.
     */
    public void onClick() {
        if (this.from == null) return;
        Configuration.getInstance().currentPhotoList = currentPhotoList;
        switch (from) {
            case "checklist":
            case "auto_generated":
                Intent intent = new Intent(this, HandoverPhotoActivity.class);
                startActivityForResult(intent, 0);
                break;
            case "damage":
                if (currentPhotoList.size() == 0) return;
                intent = new Intent(this, HandoverDamagePhotoActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void setPhotoList() {
        // Damage photos already held in memory are used directly; any other case loads them from
        // storage on a worker thread.
        if (from.equals("damage") && config.currentDamage.images != null && config.currentDamage.images.size() > 0) {
            currentPhotoList = config.currentDamage.images;
        } else {
            loadImages();
        }
    }

    /**
     * With no elements, the spinner keeps no adapter, and saveData's null check then leaves name
     * unchanged.
     */
    private void setNameSpinner() {
        if (config.elements != null && config.elements.length > 0) {
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, config.elements);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            hadSpinnerElements.setAdapter(adapter);
        }
    }

    /**
     * Selects the stored category by exact string match and rebuilds the sub-category list for
     * that position. A category not among the three labels leaves the first one selected.
     */
    private void setSpinner() {
        defects = new String[]{getString(R.string.optical_defect), getString(R.string.technical_defect), getString(R.string.safety_defect)};

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, defects);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        hadSpinnerDamage.setAdapter(adapter);

        if (currentValue != null) {
            String category = currentValue.category;
            if (category != null && !category.equals("")) {
                int position = adapter.getPosition(category);
                if (position >= 0) {
                    hadSpinnerDamage.setSelection(position);
                    setSubSpinner(position);
                }
            }
        }

        // Each new category selection rebuilds the sub-category list.
        hadSpinnerDamage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSubSpinner(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Technical and safety defects (positions 1 and 2) use the second sub-category array, and any
     * other position uses the first. The stored sub_category is re-selected only if it is in the
     * new list; otherwise the first entry stays selected.
     */
    private void setSubSpinner(int position) {
        ArrayAdapter adapter;
        if (position == 1 || position == 2)
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.damage_sub_categories_2));
        else
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.damage_sub_categories_1));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        hadSpinnerSubCategory.setAdapter(adapter);

        if (currentValue != null) {
            String subCategory = currentValue.sub_category;
            if (subCategory != null && !subCategory.isEmpty()) {
                int position2 = adapter.getPosition(subCategory);
                if (position2 >= 0) hadSpinnerSubCategory.setSelection(position2);
            }
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that onCreate can restore the mode after recreation.
        outState.putString("from", from);
    }

    /**
     * Leaves without saving the text, spinner choices or images, and clears the refresh flag.
     */
    public void onBackPressed() {
        config.refreshDamages = false;
        this.setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Hides the category spinners and top layout for values whose group checkGroupName reports.
     * This matches saveData, which stores the group name as both categories for such values.
     */
    private void disableSpinners() {
        if (currentValue.groupName == null) return;
        if (config.checkGroupName(currentValue.groupName) > 0) {
            hadLinearLayoutSpinners.setVisibility(View.GONE);
            hadLinearLayoutTop.setVisibility(View.GONE);
        } else {
            hadLinearLayoutSpinners.setVisibility(View.VISIBLE);
            hadLinearLayoutTop.setVisibility(View.VISIBLE);
        }
    }
}
