/*
 * Builds a custom dialog from a layout whose views findViews looks up once. After that, setters
 * change texts and colours, and choose which optional parts are visible: icon, checkbox, text
 * field or spinner. The cancel and accept frames call every registered callback in turn with false
 * or true, along with the checkbox state, field text or selected spinner item. Spinner callbacks
 * fire only while the spinner section is visible, and these handlers never dismiss the dialog. The
 * spinner shows the text field only while the other-reason entry is selected, and show widens the
 * window to six sevenths of the display width.
 */
package raldavik.de.cotrislauncher.util.materialdialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Util;

import java.util.Objects;

public class MaterialDialog extends Dialog {
    private static final String TAG = "MaterialDialog";

    private FrameLayout fl_checkbox, fl_cancel, fl_accept;
    private TextView title, message, cancel, accept;

    private CheckBox checkBox;
    private FrameLayout textLayout;
    private EditText text;

    private Spinner spinner;
    private LinearLayout spinnerLayout;
    private TextView spinnerLabel;
    private ArrayAdapter<String> spinnerAdapter;

    private ImageView icon;
    /**
     * Any mix of the five callbacks may be set; each click calls every one that is non-null.
     */
    private MaterialDialogInterface dialogInterface;
    private MaterialDialogInterfaceCheckBox dialogInterfaceCheckBox;
    private MaterialDialogInterfaceText dialogInterfaceText;
    private MaterialDialogInterfaceSpinner dialogInterfaceSpinner;
    private MaterialDialogInterfaceSpinnerAndText dialogInterfaceSpinnerAndText;

    /**
     * Used for the spinner adapter, resource strings and display size; each constructor sets it
     * before the content view is built.
     */
    private Context mContext;

    /**
     * Filled by setDimension just before show resizes the window.
     */
    private int displayWidth, displayHeight;

    /**
     * Title, message and buttons keep whatever text the layout itself gives them.
     */
    public MaterialDialog(Context context) {
        super(context);
        setContext(context);
        setContentView(R.layout.material_dialog);
        findViews();
    }

    public MaterialDialog(Context context, String titel, String msg) {
        super(context);
        setContext(context);
        this.setContentView(R.layout.material_dialog);
        findViews();
        title.setText(titel);
        message.setText(msg);
        cancel.setText(R.string.abort_title);
        accept.setText(R.string.ok_title);
    }

    /**
     * The given layout must contain every id findViews looks up. The icon and both button frames
     * are used at once, so construction fails without them.
     */
    public MaterialDialog(Context context, int layout, String titel, String msg) {
        super(context);
        setContext(context);
        setContentView(layout);
        findViews();
        title.setText(titel);
        message.setText(msg);
        cancel.setText(R.string.abort_title);
        accept.setText(R.string.ok_title);
    }

    public MaterialDialog(Context context, String titel, String msg, int icon) {
        super(context);
        setContext(context);
        setContentView(R.layout.material_dialog);
        findViews();
        title.setText(titel);
        message.setText(msg);
        this.icon.setImageResource(icon);
        this.icon.setVisibility(View.VISIBLE);
        cancel.setText(R.string.abort_title);
        accept.setText(R.string.ok_title);
    }

    /**
     * Title-only form: the message view is hidden, and the buttons get the default abort and ok
     * texts.
     */
    public MaterialDialog(Context context, String title) {
        super(context);
        setContext(context);
        setContentView(R.layout.material_dialog);
        findViews();
        this.title.setText(title);
        setMessageInvisible();
        cancel.setText(R.string.abort_title);
        accept.setText(R.string.ok_title);
    }

    public MaterialDialog(Context context, String title, String msg, String cancel, String accept) {
        super(context);
        setContext(context);
        setContentView(R.layout.material_dialog);
        findViews();
        this.title.setText(title);
        this.message.setText(msg);
        this.cancel.setText(cancel);
        this.accept.setText(accept);
    }

    /**
     * Must run after setContentView, because the lookups search the current content. The icon
     * starts hidden until the icon constructor shows it.
     */
    private void findViews() {
        icon = findViewById(R.id.material_dialog_iv_icon);
        icon.setVisibility(View.GONE);
        title = findViewById(R.id.material_dialog_title);
        message = findViewById(R.id.material_dialog_message);
        cancel = findViewById(R.id.material_dialog_cancel);
        accept = findViewById(R.id.material_dialog_accept);
        checkBox = findViewById(R.id.material_dialog_checkbox);

        textLayout = findViewById(R.id.material_dialog_text_layout);
        text = findViewById(R.id.material_dialog_text);
        spinner = findViewById(R.id.material_dialog_spinner);
        spinnerLayout = findViewById(R.id.material_dialog_spinner_layout);
        spinnerLabel = findViewById(R.id.material_dialog_spinner_label);

        fl_checkbox = findViewById(R.id.material_dialog_fl_checkbox);

        fl_cancel = findViewById(R.id.material_dialog_fl_cancel);
        // Calls callbacks in a fixed order: plain, checkbox, text, spinner, spinner with text.
        // Accept uses the same order with true.
        fl_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogInterface != null) {
                    dialogInterface.onChoiceMade(false);
                }
                if (dialogInterfaceCheckBox != null) {
                    dialogInterfaceCheckBox.onCheckBoxChoiceMade(false, checkBox.isChecked());
                }
                if (dialogInterfaceText != null) {
                    dialogInterfaceText.getText(false, text.getText().toString());
                }
                // Checked on visibility as well as on the callback, so a spinner callback set
                // without showSpinner is skipped.
                if (spinnerLayout.getVisibility() == View.VISIBLE && dialogInterfaceSpinner != null) {
                    dialogInterfaceSpinner.onItemSelected(false, Objects.requireNonNull(spinner.getSelectedItem().toString()));
                }
                if (spinnerLayout.getVisibility() == View.VISIBLE && dialogInterfaceSpinnerAndText != null) {
                    dialogInterfaceSpinnerAndText.getSpinnerAndText(false, Objects.requireNonNull(spinner.getSelectedItem().toString()), text.getText().toString());
                }
            }
        });

        fl_accept = findViewById(R.id.material_dialog_fl_accept);
        fl_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogInterface != null) {
                    dialogInterface.onChoiceMade(true);
                }
                if (dialogInterfaceCheckBox != null) {
                    dialogInterfaceCheckBox.onCheckBoxChoiceMade(true, checkBox.isChecked());
                }
                if (dialogInterfaceText != null) {
                    dialogInterfaceText.getText(true, text.getText().toString());
                }
                if (spinnerLayout.getVisibility() == View.VISIBLE && dialogInterfaceSpinner != null) {
                    dialogInterfaceSpinner.onItemSelected(true, Objects.requireNonNull(spinner.getSelectedItem().toString()));
                }
                if (spinnerLayout.getVisibility() == View.VISIBLE && dialogInterfaceSpinnerAndText != null) {
                    dialogInterfaceSpinnerAndText.getSpinnerAndText(true, Objects.requireNonNull(spinner.getSelectedItem().toString()), text.getText().toString());
                }
            }
        });
    }

    public void setDialogInterface(MaterialDialogInterface dialogInterface) {
        this.dialogInterface = dialogInterface;
    }

    public void setDialogInterfaceCheckBox(MaterialDialogInterfaceCheckBox dialogInterfaceCheckBox) {
        this.dialogInterfaceCheckBox = dialogInterfaceCheckBox;
    }

    public void setDialogInterfaceText(MaterialDialogInterfaceText dialogInterfaceText) {
        this.dialogInterfaceText = dialogInterfaceText;
    }

    public void setDialogInterfaceSpinner(MaterialDialogInterfaceSpinner dialogInterfaceSpinner) {
        this.dialogInterfaceSpinner = dialogInterfaceSpinner;
    }

    public void setDialogInterfaceSpinnerAndText(MaterialDialogInterfaceSpinnerAndText dialogInterfaceSpinnerAndText) {
        this.dialogInterfaceSpinnerAndText = dialogInterfaceSpinnerAndText;
    }

    private void setMessageInvisible() {
        message.setVisibility(View.GONE);
    }

    /**
     * The checkbox state is reported on click whether or not this was called.
     */
    public void showCheckBox() {
        fl_checkbox.setVisibility(View.VISIBLE);
    }

    public void removeCancelButton() {
        cancel.setVisibility(View.GONE);
    }

    public void showEditText() {
        textLayout.setVisibility(View.VISIBLE);
    }

    private void hideEditText() {
        textLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the items before showing them; if the context is null, fillSpinner returns early and
     * the section shows without an adapter.
     */
    public void showSpinner(String label, String[] items) {
        fillSpinner(items);
        spinnerLabel.setText(label);
        spinnerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The text field is shown first, but the selection listener hides it whenever an entry other
     * than the other-reason one is selected.
     */
    public void showSpinnerAndEditText(String label, String[] items) {
        showEditText();
        showSpinner(label, items);
    }

    /**
     * Replaces the adapter and listener on each call, so an earlier selection is lost.
     */
    public void fillSpinner(String[] items) {
        if (mContext == null) {
            return;
        }
        spinnerAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Matches the shown text against the other-reason string, so that entry must carry
                // exactly this text.
                if (((TextView) view).getText().toString().equals(mContext.getResources().getString(R.string.other_reason))) showEditText();
                else hideEditText();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Call after fillSpinner. Null or empty values are ignored. A value starting with the
     * other-reason label selects that entry and moves the rest into the text field. Any other
     * value is matched exactly against the item texts.
     */
    public void setSelectedSpinnerItem(String value) {
        // Null or empty values return before any lookup, keeping the current selection.
        if (value == null || value.equals("") || mContext == null) {
            return;
        }else if (value.startsWith(mContext.getResources().getString(R.string.other_reason))) {
            setSpinnerSelectionIsOtherReason(value);
            return;
        }
        if(spinnerAdapter==null){
            return;
        }
        // getPosition uses exact equality with the item strings.
        int spinnerPosition = spinnerAdapter.getPosition(value);
        spinner.setSelection(spinnerPosition);
    }

    /**
     * Treats the adapter's last item as the other-reason entry. Strips the label and one following
     * character. For example, with a 5-character label, a value such as "Other broken door"
     * selects the last item and puts "broken door" in the field. A value equal to the label alone
     * gives an empty field.
     */
    private void setSpinnerSelectionIsOtherReason(String text) {
        int spinnerPosition = spinnerAdapter.getCount() - 1;
        spinner.setSelection(spinnerPosition);
        int labelLength = mContext.getResources().getString(R.string.other_reason).length();
        text = text.length() > labelLength ? text.substring(labelLength + 1) : "";
        setEditText(text);
    }

    public void setEditText(String text) {
        this.text.setText(text);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title.setText(title);
    }

    @Override
    public void setTitle(int title) {
        this.title.setText(title);
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    public void setMessage(int message) {
        this.message.setText(message);
    }

    public void setCancel(String cancel) {
        this.cancel.setText(cancel);
    }

    public void setCancel(int cancel) {
        this.cancel.setText(cancel);
    }

    public void setAccept(String accept) {
        this.accept.setText(accept);
    }

    public void setAccept(int accept) {
        this.accept.setText(accept);
    }

    public void setCancelColor(int color) {
        this.cancel.setTextColor(color);
    }

    public void setAcceptColor(int color) {
        this.accept.setTextColor(color);
    }

    /**
     * Colours the input field, not the message.
     */
    public void setTextColor(int color) {
        this.text.setTextColor(color);
    }

    public void setTitleColor(int color) {
        this.title.setTextColor(color);
    }

    public void setCheckBoxText(String text) {
        this.checkBox.setText(text);
    }

    /**
     * Sizes the message view, not the input field.
     */
    public void setTextSize(float size) {
        this.message.setTextSize(size);
    }

    /**
     * Reads the current display size into the two fields. A false result means the window keeps
     * its default size, and any exception is logged.
     */
    private boolean setDimension() {
        try {
            if (mContext == null) {
                return false;
            }
            DisplayMetrics md = mContext.getResources().getDisplayMetrics();
            displayWidth = md.widthPixels;
            displayHeight = md.heightPixels;
            return true;
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            return false;
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void show() {
        // super.show must run first so the window exists for the layout change. For a 1080 px wide
        // display, the width is (6*1080)/7 = 925 px and the height wraps the content. Exceptions
        // are swallowed.
        try {
            super.show();
            if (setDimension())
                Objects.requireNonNull(getWindow()).setLayout((6 * displayWidth) / 7, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception ignored) {
        }
    }
}
