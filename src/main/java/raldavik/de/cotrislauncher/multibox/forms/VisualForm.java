/*
 * Builds and keeps one clickable row that shows a Form's name inside a table. The first call to
 * generateVisualRow inflates the row, adds it to the parent, sets a bottom margin and wires the
 * tap to onClicked. Later calls only refresh the name. onClicked and onSettingsClicked do nothing
 * here, and a subclass can override them to react.
 */
package raldavik.de.cotrislauncher.multibox.forms;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;

public class VisualForm
{
    private Form myForm;
    private LinearLayout visualRow;
    private TextView formNameView;

    public VisualForm( Form form )
    {
        myForm = form;
    }

    public void generateVisualRow( Activity act, TableLayout parent )
    {
        if ( this.visualRow != null )
        {
            // Once the row exists, the parent passed in is ignored and the row is not added again.
            updateVisualRow(act);
        }
        else
        {
            visualRow = (LinearLayout) act.getLayoutInflater().inflate(R.layout.multibox_visual_form, null);

            parent.addView(visualRow);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // TableLayout extends LinearLayout, so LinearLayout params fit here. The small bottom
            // margin spaces the rows apart.
            params.setMargins(0, 0, 0, (int)act.getResources().getDimension(R.dimen.dimen_small));
            visualRow.setLayoutParams(params);

            formNameView = (TextView)visualRow.findViewById(R.id.mbVisualFormTitle);

            visualRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClicked(myForm);
                }
            });

            updateVisualRow(act);
        }
    }

    /**
     * Does nothing before generateVisualRow has run. Android throws if the row still has another
     * parent, so it must be removed from the table first.
     */
    public void addVisualToParent( LinearLayout parent )
    {
        if ( this.visualRow != null )
            parent.addView(visualRow);
    }

    /**
     * Needs generateVisualRow to have run first, because formNameView is set only there. The
     * context argument is not used.
     */
    public void updateVisualRow( Context act )
    {
        formNameView.setText(myForm.name);
    }

    public void onClicked( Form f )
    {

    }

    public void onSettingsClicked( Form f )
    {

    }

    public void toggleVisibility( boolean visible )
    {
        if ( visualRow != null )
        {
            // GONE makes a hidden row take no space in the table. Before the row exists this call
            // does nothing.
            visualRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
