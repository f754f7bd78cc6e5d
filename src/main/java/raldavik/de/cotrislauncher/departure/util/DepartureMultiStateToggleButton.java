/*
 * Every constructor runs init, which reads the two XML attributes, adds the two segments and wires
 * their taps. Both setValue and setStandardValue go through applyValue, which stores the value,
 * copies it into identValue.value and repaints the segments, so identValue must be assigned before
 * a value is set for the form data to follow the control. A tap on the defect segment first
 * records the value and then publishes identValue in the shared departure configuration before it
 * opens the detail screen.
 */
package raldavik.de.cotrislauncher.departure.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.DetailActivity;
import raldavik.de.cotrislauncher.util.CheckValue;
import raldavik.de.cotrislauncher.util.Configuration;

/**
 * Check toggle with two segments: "in order" (value 0) and "defect" (value 1). Value 2 means not
 * rated yet, no segment is selected. The value is mirrored into identValue. Choosing "defect"
 * opens the detail screen for identValue (reason and photos).
 * XML attributes: mustFilled (boolean) and escalationClass (integer).
 */
public class DepartureMultiStateToggleButton extends LinearLayout {

    /**
     * These same numbers land in identValue.value, because applyValue copies the int unchanged.
     */
    public static final int VALUE_OK = 0;
    public static final int VALUE_DEFECT = 1;
    public static final int VALUE_NOT_RATED = 2;

    private static final int COLOR_OK = Color.rgb(67, 160, 71);
    private static final int COLOR_DEFECT = Color.rgb(219, 37, 47);
    private static final int COLOR_UNSELECTED = Color.rgb(224, 224, 224);

    public CheckValue identValue;
    public boolean mustFilled;
    public int escalationClass;
    /** On/off state of the reset button whose group starts with this toggle. */
    public boolean buttonGroupState;

    /**
     * The control starts unrated, so the refresh at the end of init paints both segments grey.
     */
    private int value = VALUE_NOT_RATED;
    private TextView okSegment;
    private TextView defectSegment;

    public DepartureMultiStateToggleButton(Context context) {
        super(context);
        init(context, null);
    }

    public DepartureMultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DepartureMultiStateToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The finally block recycles the TypedArray even if reading an attribute throws.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DepartureMultiStateToggleButton);
            try {
                mustFilled = a.getBoolean(R.styleable.DepartureMultiStateToggleButton_mustFilled, false);
                escalationClass = a.getInt(R.styleable.DepartureMultiStateToggleButton_escalationClass, 0);
            } finally {
                a.recycle();
            }
        }

        setOrientation(HORIZONTAL);
        okSegment = createSegment(context, "\u2713");
        defectSegment = createSegment(context, "\u2717");

        okSegment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(VALUE_OK);
            }
        });
        defectSegment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(VALUE_DEFECT);
                // setValue runs first, so identValue already holds 1 and changed is true when the
                // detail screen is opened.
                onDefectSelected();
            }
        });
        refresh();
    }

    private TextView createSegment(Context context, String text) {
        TextView segment = new TextView(context);
        segment.setText(text);
        segment.setTextSize(20);
        segment.setGravity(Gravity.CENTER);
        segment.setClickable(true);
        // A width of 0 with weight 1 gives each of the two segments half of the control's width.
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(2, 2, 2, 2);
        addView(segment, params);
        return segment;
    }

    public int getValue() {
        return value;
    }

    /**
     * Sets the value as a user change (identValue.changed becomes true).
     */
    public void setValue(int value) {
        applyValue(value);
        // While identValue is null, only the local value changes and no change is recorded.
        if (identValue != null) {
            identValue.changed = true;
        }
    }

    /**
     * Sets the initial value of a fresh form; this does not count as a change.
     */
    public void setStandardValue(int value) {
        applyValue(value);
    }

    private void applyValue(int value) {
        this.value = value;
        if (identValue != null) {
            identValue.value = value;
        }
        refresh();
    }

    private void refresh() {
        if (okSegment == null || defectSegment == null) {
            return;
        }
        // For example, with value 1 the ok segment is grey with dark grey text and the defect
        // segment is red with white text; with value 2 both are grey.
        okSegment.setBackgroundColor(value == VALUE_OK ? COLOR_OK : COLOR_UNSELECTED);
        okSegment.setTextColor(value == VALUE_OK ? Color.WHITE : Color.DKGRAY);
        defectSegment.setBackgroundColor(value == VALUE_DEFECT ? COLOR_DEFECT : COLOR_UNSELECTED);
        defectSegment.setTextColor(value == VALUE_DEFECT ? Color.WHITE : Color.DKGRAY);
    }

    /**
     * Hands identValue to the departure detail screen through config.currentEdited.
     */
    protected void onDefectSelected() {
        // With no identValue there is nothing to hand over, so no screen opens, although the value
        // was already set.
        if (identValue == null) {
            return;
        }
        // The cast throws if the "departure" entry has another type; currentEdited is assigned
        // before startDetail, so it is in place when the detail screen starts.
        DepartureControlConfiguration config = (DepartureControlConfiguration) Configuration.getInstance().getConfig("departure");
        config.currentEdited = identValue;
        startDetail(new Intent(getContext(), DetailActivity.class));
    }

    protected void startDetail(Intent intent) {
        // Android only lets a context that is not an Activity start an activity when
        // FLAG_ACTIVITY_NEW_TASK is set.
        if (!(getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
    }
}
