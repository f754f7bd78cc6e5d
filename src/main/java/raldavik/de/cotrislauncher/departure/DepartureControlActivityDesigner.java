/*
 * Edits the structure of the departure form held in config.currentEditedForm. Each DepartureGroup
 * gets a DesignerGroup view in ddaContent, and the add button is kept last. Group settings and new
 * elements are edited in EditActivity, started for a result: config.currentEditedForm is set to
 * null before each launch, and onActivityResult applies the result and puts the form back from
 * currentForm. Groups can be swapped with their neighbours, and saving or pressing back stores the
 * container and opens SelectActivity. A two-slide tutorial runs once, followed by a tour guide for
 * admins.
 */
package raldavik.de.cotrislauncher.departure;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntroFragment;

import raldavik.de.cotrislauncher.IntroActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.TutorialElement;
import raldavik.de.cotrislauncher.departure.util.DepartureStandardActivity;
import raldavik.de.cotrislauncher.departure.util.DesignerGroup;
import raldavik.de.cotrislauncher.departure.util.model.DepartureElement;
import raldavik.de.cotrislauncher.departure.util.model.DepartureForm;
import raldavik.de.cotrislauncher.departure.util.model.DepartureGroup;
import raldavik.de.cotrislauncher.util.ObjectRunnable;
import raldavik.de.cotrislauncher.util.Theme;

import java.util.ArrayList;
import java.util.List;

public class DepartureControlActivityDesigner extends DepartureStandardActivity {

    public List<DesignerGroup> groupList = new ArrayList<>();
    private Button ddaSave;
    private Button ddaAdd;
    private TextView ddaName;
    private LinearLayout ddaContent;
    /**
     * The group whose add action started EditActivity; onActivityResult appends the new element to
     * it.
     */
    private DesignerGroup currentAddGroup;

    /**
     * The form being edited, used to restore config.currentEditedForm after EditActivity returns.
     */
    private DepartureForm currentForm;

    private boolean firstTime;

    public DepartureControlActivityDesigner() {
        // Read at construction, before onCreate runs.
        currentForm = config.currentEditedForm;
    }

    private void findViews() {
        ddaSave = (Button) findViewById(R.id.ddaSave);
        ddaAdd = (Button) findViewById(R.id.ddaAdd);
        ddaName = (TextView) findViewById(R.id.ddaName);
        ddaContent = (LinearLayout) findViewById(R.id.ddaContent);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, SelectActivity.class);
        startActivity(i);
        // Back saves too, in the same way as the save button.
        config.saveContainer(this, true);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on the first focus gain of each activity instance, once the views are laid out;
        // showTutorial itself checks the watched flag.
        if (!firstTime) {
            firstTime = true;
            showTutorial();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.departure_designer_activity);
        forceHorizontalOnMobileDevice();
        findViews();
        actualize();
        ddaSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.saveContainer(DepartureControlActivityDesigner.this, true);
                finish();
                startActivity(new Intent(DepartureControlActivityDesigner.this, SelectActivity.class));
            }
        });
        ddaName.setText(config.currentEditedForm.name);
        ddaAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DepartureGroup group = new DepartureGroup();
                group.name = getString(R.string.group_title);
                // The new group is added to the form model first, so that saving includes it, and
                // then shown.
                currentForm.groups.add(group);
                generateVisualGroup(group);
            }
        });
        ddaSave.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_save), null, null, null);
        ddaAdd.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_action_add), null, null, null);
    }

    public void showTutorial() {
        if (!tutorialWatched()) {
            setTutorialWatched(true);
            // The slides reach IntroActivity through sconfig; request code 4 makes
            // onActivityResult start the tour guide afterwards.
            sconfig.customTutorialSlides = new ArrayList<>();
            sconfig.customTutorialSlides.add(AppIntroFragment.newInstance("Elemente in Gruppen verschieben / löschen", "Zum Löschen ziehen Sie ein Element per Drag and Drop einfach nach links oder nach rechts.\nZum Verschieben halten Sie ein Element lange gedrückt und verschieben Sie anschließend nach oben oder unten.",
                    R.drawable.departure_guide_1, getResources().getColor(R.color.tutorialBackgroundColor)));
            sconfig.customTutorialSlides.add(AppIntroFragment.newInstance("Gruppe umbenennen", "Um eine Gruppe umzubenennen, klicken Sie einfach auf den Titel der Gruppe. Anschließend können Sie der Gruppe eine andere Bezeichnung geben.",
                    R.drawable.departure_guide_2, getResources().getColor(R.color.tutorialBackgroundColor)));
            Intent si = new Intent(this, IntroActivity.class);
            startActivityForResult(si, 4);
        }
    }

    /**
     * Rebuilds every group view from the form; groupList is cleared so the indices start again at
     * 1.
     */
    void actualize() {
        ddaContent.removeAllViews();
        if (config.currentEditedForm != null) {
            groupList.clear();
            for (DepartureGroup g : config.currentEditedForm.groups) {
                generateVisualGroup(g);
            }
        }
    }

    void generateVisualGroup(final DepartureGroup e) {
        final DesignerGroup group = new DesignerGroup(e);
        group.settingsRunnable = new ObjectRunnable(e) {
            @Override
            public void run() {
                // The form is cleared while EditActivity edits a group; onActivityResult restores
                // it.
                config.currentEditedForm = null;
                config.currentEditedGroupDesign = group;
                config.currentEditedGroup = (DepartureGroup) object;
                Intent i = new Intent(DepartureControlActivityDesigner.this, EditActivity.class);
                startActivityForResult(i, 0);
            }
        };
        group.upRunnable = new ObjectRunnable(e) {
            @Override
            public void run() {
                push(group, true);
            }
        };
        group.downRunnable = new ObjectRunnable(e) {
            @Override
            public void run() {
                push(group, false);
            }
        };
        group.addRunnable = new ObjectRunnable(e) {
            @Override
            public void run() {
                DepartureGroup x = (DepartureGroup) object;
                currentAddGroup = group;
                config.currentEditedForm = null;
                config.currentElement = "";
                Intent i = new Intent(DepartureControlActivityDesigner.this, EditActivity.class);
                startActivityForResult(i, 1);
            }
        };
        // Positions are 1-based: with two groups already listed, this one gets index 3.
        e.index = groupList.size() + 1;
        LinearLayout gElement = group.generateVisual(this, e);
        ddaContent.addView(gElement);
        groupList.add(group);
        actualizeAdd();
    }

    /**
     * Moves the add button to the end of ddaContent after each group is added or moved.
     */
    private void actualizeAdd() {
        if (ddaAdd.getParent() != null) {
            ((LinearLayout) ddaAdd.getParent()).removeView(ddaAdd);
        }
        ddaContent.addView(ddaAdd);
    }

    /**
     * Swaps a group with its neighbour above or below; the first group can't move up and the last
     * can't move down.
     */
    private void push(DesignerGroup group, boolean up) {
        int i = groupList.indexOf(group);
        int index2 = i + (up ? -1 : 1);
        if (index2 < 0 || index2 > groupList.size() - 1) {
            return;
        }
        // get other element
        DesignerGroup e2 = groupList.get(index2);
        e2.group.index = i;
        group.group.index = index2;
        groupList.set(i, e2);
        groupList.set(index2, group);

        // execute swapping
        ddaContent.removeView(e2.layout);
        // Both views are removed and reinserted at the lower slot, which leaves them swapped.
        // Example, moving up from position 2: after removal the children are g0 and add; inserting
        // e2 at 1 and then group at 1 gives g0, group, e2, add.
        ddaContent.removeView(group.layout);
        if (up) {
            ddaContent.addView(e2.layout, i - 1);
            ddaContent.addView(group.layout, i - 1);
        } else {
            ddaContent.addView(group.layout, i);
            ddaContent.addView(e2.layout, i);
        }
        actualizeAdd();
        // The final indices are 1-based like those from generateVisualGroup, replacing the 0-based
        // values set above.
        group.group.index = index2 + 1;
        e2.group.index = i + 1;
        group.update();
        e2.update();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            // was returned from settings
            if (resultCode == 1) {
                // do update
                config.currentEditedGroupDesign.group.name = config.currentEditedGroup.name;
                // Result code 1 means EditActivity saved; only the name is copied to the design
                // and its view refreshed.
                config.currentEditedGroupDesign.update();
            }
        } else if (requestCode == 4) {
            // start tutorial
            if (config.isAdmin) {
                // The delay gives the layout time before the tour guide points at the add and save
                // buttons.
                ddaContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        generateTourGuide(null, new TutorialElement(getString(R.string.add_group_title), getString(R.string.add_group_element), ddaAdd, (ScrollView) ddaContent.getParent(), Gravity.TOP), new
                                TutorialElement(getString(R.string.save_form_title), getString(R.string.save_form), ddaSave));
                    }
                }, 500);
            }
        } else if (resultCode == 1) {
            // Runs for every other request code when the editor was saved; backing out returns 3.
            // The index is taken before the add, so with 3 existing elements the new one gets index 3.
            DepartureElement element = new DepartureElement(config.currentElement, currentAddGroup.group.elements.size());
            // The element name and must-fill flag come from config fields that EditActivity sets.
            element.isMandatory = config.currentElementMustBeFilled;
            currentAddGroup.group.elements.add(element);
            currentAddGroup.update();
        }
        // Runs for every result: clears the per-edit state and puts back the form that was set to
        // null before EditActivity started.
        config.currentEditedGroupDesign = null;
        config.currentEditedGroup = null;
        config.currentEditedForm = currentForm;
    }
}
