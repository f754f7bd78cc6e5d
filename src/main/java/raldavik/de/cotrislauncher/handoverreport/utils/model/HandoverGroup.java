/*
 * Models one numbered section of a handover checklist and builds its view. generateVisual inflates
 * the group layout, shows index and name, wires the two header buttons and can add one row per
 * element. The group name selects a category: 0 for damages, 1 for not needed or picture, and 2
 * for available or unavailable. That category sets the button labels, the click code sent to the
 * ButtonClickHandler and how refreshButton colours the buttons. Handlers may be set before or
 * after generateVisual, but refreshButton and disableButtons need generateVisual to have run
 * first.
 */
package raldavik.de.cotrislauncher.handoverreport.utils.model;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.ButtonClickHandler;
import raldavik.de.cotrislauncher.handoverreport.utils.ButtonSetVisibility;

import java.util.ArrayList;
import java.util.List;

/**
 * The title constants must be compile-time constants because checkGroupName uses them as case
 * labels. A group whose name matches none of them exactly, including case, gets category 0.
 */
public class HandoverGroup {


    /* Checking for groups */
    static final String identity = "Personalausweis";
    static final String freight = "Frachtbrief";
    static final String vehicle_registration = "Fahrzeugschein";
    static final String rental = "Leihvertrag";
    static final String authority = "Vollmacht";

    static final String logbook = "Fahrtenbuch";


    public int index;

    public String name;
    public List<HandoverElement> elements = new ArrayList<>();

    /**
     * Flags read by colorButtons. In category 1, notNeeded and hasImages colour the buttons; in
     * category 2, available and unavailable do.
     */
    public boolean hasImages;
    public boolean notNeeded;

    public boolean available;
    public boolean unavailable;



    /**
     * Transient callbacks and views are not serialized, so they must be set again on a group that
     * was loaded from storage.
     */
    private transient ButtonSetVisibility buttonSetVisibility;

    private transient ButtonClickHandler  buttonClickHandler;
    public void setButtonClickHandler(ButtonClickHandler bch)
    {
        this.buttonClickHandler = bch;
    }


    /**
     * Captured by generateVisual and reused by refreshButton, disableButtons and colorButtons.
     * Despite their ids, in categories 1 and 2 they carry other labels.
     */
    private transient Button hglShowDamages;
    private transient Button hglAddDamage;

    public void setButtonSetVisibility(ButtonSetVisibility handler)
    {
        this.buttonSetVisibility = handler;
    }

    public LinearLayout generateVisual(Activity activity, boolean show_child_elements)
    {
        LinearLayout handoverGroupLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.handover_group_layout, null);


        LinearLayout hglContainer = handoverGroupLayout.findViewById(R.id.hglContainer);

        LinearLayout hglHeader = handoverGroupLayout.findViewById(R.id.hglHeader);
        TextView  hglNumber  = handoverGroupLayout.findViewById(R.id.hglNumber);
        TextView  hglTitle  = handoverGroupLayout.findViewById(R.id.hglTitle);

        hglShowDamages = handoverGroupLayout.findViewById(R.id.hglShowDamages);
        hglAddDamage   = handoverGroupLayout.findViewById(R.id.hglAddDamage);

        LinearLayout hglContent = handoverGroupLayout.findViewById(R.id.hglContent);

        // Concatenation turns the int into text. Passing the int alone to setText would look it up
        // as a string resource id.
        hglNumber.setText("" + index);

        // Runs after both buttons are found above, since it installs listeners and texts on them.
        setButtons();


        hglTitle.setText(this.name);


        // When false, the content area stays empty and the elements' buttons are never bound.
        if (show_child_elements)
        {
            for (HandoverElement he : this.elements) {
                // The element's row is built first. Then the group name is written into its
                // checkValue, which the row's button already references.
                LinearLayout handoverElementLayout = he.generateVisual(activity);
                /* pass group name to element */
                he.setGroupName(this.name);
                hglContent.addView(handoverElementLayout);
            }
        }

        return handoverGroupLayout;
    }

    public void refreshButton()
    {
        // Without a visibility handler, the show button keeps its current visibility. With one,
        // the button is shown or made invisible (still taking space) according to the handler's
        // answer for this group name.
        if (buttonSetVisibility != null) {
            if(buttonSetVisibility.getButtonVisibilityHandler(this.name))
                hglShowDamages.setVisibility(View.VISIBLE);
            else
                hglShowDamages.setVisibility(View.INVISIBLE);
        }

        // The category is recomputed from the name on each call.
        colorButtons(checkGroupName(this.name));

    }

    /**
     * Set visibility of button: [Show] [Damages]
     * @param button Button to set not visible
     */
    public void disableButtons(int button)
    {
        // 0 hides the add button and 1 hides the show button; any other value does nothing.
        switch (button) {
            case 0:
                hglAddDamage.setVisibility(View.INVISIBLE);
                break;
            case 1:
                hglShowDamages.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     *  Set functionality to buttons acording to group
     */
    private void setButtons()
    {


        // Click code is category times two, plus one for the add button. For example, Frachtbrief
        // is category 1, so its show button (text not_needed) sends 2 and its add button
        // (take_picture) sends 3.
        switch (checkGroupName(this.name)) {

            /* Groups that use damage and notes buttons */
            case 0:
                // Category 0 keeps the layout's own button texts.
                hglShowDamages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The handler is read at click time, so one set after generateVisual still
                        // receives clicks. With none set, clicks are ignored.
                        if (buttonClickHandler != null)
                            buttonClickHandler.getButtonClickHandler(0, name);
                    }

                });

                hglAddDamage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonClickHandler != null)
                            buttonClickHandler.getButtonClickHandler(1, name);
                    }

                });
                break;

            /* Groups that use not needed and take picture buttons */
            case 1:
                hglShowDamages.setText(R.string.not_needed);
                hglAddDamage.setText(R.string.take_picture);

                hglShowDamages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonClickHandler != null)
                            buttonClickHandler.getButtonClickHandler(2, name);

                    }

                });

                hglAddDamage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonClickHandler != null)
                            buttonClickHandler.getButtonClickHandler(3, name);
                    }
                });
                break;

            /* Groups that use two checkboxes */
            case 2:
                hglShowDamages.setText(R.string.available);
                hglAddDamage.setText(R.string.unavailable);
                hglShowDamages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonClickHandler != null)
                            buttonClickHandler.getButtonClickHandler(4, name);
                    }
                });

                hglAddDamage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonClickHandler != null)
                            buttonClickHandler.getButtonClickHandler(5, name);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Checks for group names to setup correct buttons for appearance and function.
     * @param name of group
     * @return When title is added here, also add it to setButtons() and colorButton()
     */
    private int checkGroupName(String name)
    {
        // name must not be null, since a switch on a null String throws NullPointerException. Only
        // these six exact titles map to categories 1 or 2.
        switch (name) {

            case identity:
                return 1;
            case freight:
                return 1;
            case vehicle_registration:
                return 2;
            case rental:
                return 1;
            case authority:
                return 1;
            case logbook:
                return 2;

            /* Default rule */
            default:
                return 0;

        }
    }

    private void colorButtons(int key)
    {
        // Blue marks a set flag and black an unset one. For example, in category 2 with available
        // true and unavailable false, the show button turns blue and the add button black.
        // Category 0 leaves the colours untouched.
        switch (key) {
            case 1:
                if (this.notNeeded)
                    hglShowDamages.setTextColor(Color.BLUE);
                else
                    hglShowDamages.setTextColor(Color.BLACK);

                if (this.hasImages)
                    hglAddDamage.setTextColor(Color.BLUE);
                else
                    hglAddDamage.setTextColor(Color.BLACK);
                break;

            case 2:
                if (this.available)
                    hglShowDamages.setTextColor(Color.BLUE);
                else
                    hglShowDamages.setTextColor(Color.BLACK);

                if (this.unavailable)
                    hglAddDamage.setTextColor(Color.BLUE);
                else
                    hglAddDamage.setTextColor(Color.BLACK);
                break;

            default:
                break;
        }

    }
}
