/*
 * Shows a form's table element as a grid of EditText cells: a disabled heading row, then value
 * rows of columns cells each, built from the arrays fromJson reads. Each edit writes its text
 * straight back into values and re-runs checkColumn on that row, which colours the row green or
 * red by comparing two of its cells as integers under the rule in checkColumns. fromJson keeps
 * clones of both arrays, so reset can restore them and isFilled can tell whether any cell changed.
 * toJson writes the current arrays back under the same keys.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormElementTable extends FormElement
{
    private static final String TAG = "FormEleTable";
    /**
     * Column titles; their count sets columns in fromJson.
     */
    public String[] headings;
    /**
     * Cell texts in row-major order: cell j sits in row number j / columns + 1 and column j %
     * columns.
     */
    public String[] values;
    /**
     * Snapshots taken after parsing; reset clones them back, so later edits to headings or values
     * never reach them.
     */
    private String[] headingsOriginal;
    private String[] originalValues;
    public int columns;
    public int items;
    /**
     * items / columns rounded down, so a short last row is not counted: 7 values under 3 headings
     * give rows = 2.
     */
    public int rows;
    /**
     * When true, tapping a cell marks its row green unless the row is already red.
     */
    public boolean colorRow = false;
    /**
     * Comparison rules such as "0>2": two column indexes within a row joined by >, < or =; see
     * checkColumn.
     */
    public String[] checkColumns;

    @Override
    public FormElementTypes getType()
    {
        return FormElementTypes.TABLE;
    }

    @Override
    public LinearLayout generateVisual(final StandardActivity parent, boolean hidden, boolean imageOnly)
    {
        // Load layout, done by basic class
        LinearLayout linearLayout = createBaseLayout(parent, hidden, imageOnly);
        // A hidden element gets only the base layout, with no table built.
        if (!hidden)
        {
            // Get Layout Inflater
            LayoutInflater layoutInflater = parent.getLayoutInflater();
            // Inflate a table view and add it to our linear content layout
            final LinearLayout tableLayout = (LinearLayout) layoutInflater.inflate(R.layout.multibox_style_table, null);
            contentLinearLayout.addView(tableLayout);
            tableLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // Create a new table row for the headings
            TableRow headerRow = new TableRow(parent);
            // One params object is shared by the heading row and every value row.
            LayoutParams tlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
            tableLayout.addView(headerRow);
            headerRow.setLayoutParams(tlp);
            // Generate a layout for heading rows
            TableRow.LayoutParams layoutParamsHeading = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
            TableRow.LayoutParams layoutParamsRows = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
            // Create the table headings
            for (int i = 0; i < headings.length; i++)
            {
                // Heading cells are disabled, so they show their text but cannot be edited.
                EditText colum = new EditText(parent);
                colum.setImeOptions(EditorInfo.IME_ACTION_DONE);
                colum.setBackgroundColor(Color.parseColor("#dadada"));
                colum.setForegroundGravity(Gravity.CENTER);
                colum.setHeight(LayoutParams.MATCH_PARENT);
                colum.setGravity(Gravity.CENTER);
                colum.setTextColor(Color.parseColor("#1a1a1a"));
                colum.setTextSize(12.0f);
                colum.setMaxLines(1);
                colum.setText(headings[i]);
                colum.setTypeface(null, Typeface.BOLD);
                colum.setEnabled(false);

                // Set the column index of the item
                colum.setTag(R.string.tagValue, i);
                headerRow.addView(colum);
                colum.setLayoutParams(layoutParamsHeading);
            }

            // Create the value elements
            TableRow row = null;
            // Row numbers start at 1 because the heading row was added to tableLayout first;
            // checkColumn and the click handler use the number as the row's child index there.
            int rowCount = 0;
            for (int j = 0; j < values.length; j++)
            {
                // A new row starts at every multiple of columns; with 3 columns, cells 0, 3 and 6
                // open rows 1, 2 and 3.
                if ((j % columns) == 0)
                {
                    rowCount++;
                    row = new TableRow(parent);
                    row.setTag(R.string.row_number, rowCount);
                    tableLayout.addView(row);
                    row.setLayoutParams(tlp);
                }
                final EditText cell = new EditText(parent);
                cell.setMaxLines(1);
                cell.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                cell.setHeight(LayoutParams.MATCH_PARENT);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(20.0f);

                // Set the value index of the item
                cell.setTag(R.string.tagValue, j);
                // The row number tag is read back by the watcher and the click handler to find
                // this cell's row.
                cell.setTag(R.string.row_number, rowCount);
                cell.setTextColor(Color.parseColor("#ffffff"));

                // The text is set before the watcher is attached, so filling in the stored value
                // triggers no write-back and no row check.
                cell.setText(values[j]);

                // Fetch changes done to item
                cell.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        // j and rowCount change on every loop pass and cannot be captured here, so
                        // the cell's tags carry them instead.
                        int adapterPosition = (Integer) cell.getTag(R.string.tagValue);
                        int rowNumber = (Integer) cell.getTag(R.string.row_number);
                        // Write done changes to the local value
                        values[adapterPosition] = editable.toString();
                        // Every edit re-evaluates the comparison rule for this cell's row, which
                        // recolours it.
                        checkColumn(rowNumber, tableLayout);
                    }
                });

                if (colorRow)
                {
                    cell.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Finds the tapped cell's row by its row number; a red row stays red,
                            // and any other row, coloured or not, turns green.
                            int childLayoutCount = tableLayout.getChildCount();
                            for (int i = 0; i < childLayoutCount; i++)
                            {
                                int number = (int) view.getTag(R.string.row_number);
                                View tblLayout = tableLayout.getChildAt(number);
                                // Anything at that index that is not a TableRow is skipped.
                                if (!(tblLayout instanceof TableRow))
                                {
                                    continue;
                                }
                                TableRow tblRow = (TableRow) tblLayout;
                                // Only a null background or a plain ColorDrawable is handled; any
                                // other drawable leaves the row as it is.
                                Drawable tblBackground = tblLayout.getBackground();

                                if (tblBackground == null)
                                {
                                    // Green
                                    tblRow.setBackgroundColor(Color.parseColor("#0DAE8E"));
                                } else if (tblBackground instanceof ColorDrawable)
                                {
                                    int colorBackground = ((ColorDrawable) tblBackground).getColor();
                                    // Red
                                    if (colorBackground != Color.parseColor("#DB252F"))
                                    {
                                        tblRow.setBackgroundColor(Color.parseColor("#0DAE8E"));
                                    }
                                }
                            }
                        }
                    });
                }

                // Cells are appended in order to the current row, so a cell's position in it
                // equals j % columns.
                row.addView(cell);
                cell.setLayoutParams(layoutParamsRows);
            }
        }
        return linearLayout;
    }

    @Override
    public void setParams(ParamObject paramObject)
    {
        // Ignore
    }

    @Override
    public boolean fromJson(JSONObject jsonElem)
    {
        // super call
        isSpecialHeading = true;
        // isSpecialHeading is set before the base parsing runs and stays set even when that parse
        // fails.
        boolean val = super.fromJson(jsonElem);
        if (!val)
        {
            // A failed base parse returns here and leaves the arrays untouched.
            return false;
        }
        try
        {
            // Create Headings
            JSONArray tableHeadings = jsonElem.getJSONArray("heading");
            JSONArray tableValues = jsonElem.getJSONArray("value");
            columns = tableHeadings.length();
            headings = new String[columns];
            items = tableValues.length();
            rows = items / columns;
            values = new String[items];

            // Copy json data to string array
            for (int i = 0; i < columns; i++)
            {
                headings[i] = tableHeadings.getString(i);
            }
            for (int i = 0; i < items; i++)
            {
                // Each value must be a JSON string. Any other type throws ClassCastException,
                // and fromJson returns false.
                values[i] = (String) tableValues.get(i);
            }

            // The clones let edits change values in place without touching the snapshots that
            // reset and isFilled compare against.
            headingsOriginal = headings.clone();
            originalValues = values.clone();
            return true;
        } catch (JSONException | ClassCastException ex)
        {
            return false;
        }
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        // Call super
        JSONObject jsonElem = super.toJson();

        // Create JSON array with values
        JSONArray tableHeadings = new JSONArray();
        JSONArray tableValues = new JSONArray();

        for (int i = 0; i < columns; i++)
        {
            tableHeadings.put(headings[i]);
        }

        for (int i = 0; i < items; i++)
        {
            tableValues.put(values[i]);
        }

        jsonElem.put("heading", tableHeadings);
        jsonElem.put("value", tableValues);
        return jsonElem;
    }

    @Override
    public void reset()
    {
        // Replaces both arrays with fresh clones; cells already on screen keep their text, and
        // later edits write into the new values array because the watcher reads the field.
        headings = headingsOriginal.clone();
        values = originalValues.clone();
    }

    @Override
    public void hardReset()
    {
        reset();
    }

    @Override
    public boolean wasModified()
    {
        // Same as isFilled: true once any cell text differs from the parsed snapshot.
        return isFilled();
    }

    @Override
    public void updateValue()
    {
        // Cannot be updated
    }

    @Override
    public void resetValue()
    {
        reset();
    }

    @Override
    public void clearViews()
    {
        super.clearViews();
    }

    /**
     * Applies one comparison rule to row currentRow of tableLayout and colours the row green when
     * it holds, red when it fails.
     */
    private void checkColumn(int currentRow, LinearLayout tableLayout)
    {
        if (checkColumns == null || checkColumns.length == 0)
            return;
        int mode = -1;
        String[] valueColumns = null;
        // Each rule overwrites valueColumns and mode, so only the last entry containing an
        // operator takes effect: with {"0>1", "2=3"} only 2=3 is checked. Operators are tested in
        // the order >, <, =, so an entry containing several takes the later one.
        for (String check : checkColumns)
        {
            if (check.contains(">"))
            {
                valueColumns = check.split(">");
                // Mode: left bigger
                mode = 0;
            }
            if (check.contains("<"))
            {
                valueColumns = check.split("<");
                // Mode: left smaller
                mode = 1;
            }
            if (check.contains("="))
            {
                valueColumns = check.split("=");
                // Mode: both are equal
                mode = 2;
            }
        }

        // Skip if there are no columns to check
        if (valueColumns == null || valueColumns.length > 2)
        {
            return;
        }

        int colCount = tableLayout.getChildCount();

        for (int i = 0; i < colCount; i++)
        {
            // The row is looked up by its row number, the index it received after the heading row.
            View rowView = tableLayout.getChildAt(currentRow);
            if (!(rowView instanceof TableRow))
                continue;
            TableRow tblRow = (TableRow) rowView;
            try
            {
                // Get columns and values to check
                View col1View = tblRow.getChildAt(Integer.parseInt(valueColumns[0]));
                int colVal1 = 0;
                if (col1View instanceof EditText)
                {
                    // Empty or non-integer text throws NumberFormatException; the catch below logs
                    // it and the row colour stays as it was.
                    colVal1 = Integer.parseInt(((EditText) col1View).getText().toString());
                }

                View col2View = tblRow.getChildAt(Integer.parseInt(valueColumns[1]));
                int colVal2 = 0;
                if (col2View instanceof EditText)
                {
                    colVal2 = Integer.parseInt(((EditText) col2View).getText().toString());
                }

                // Check values
                boolean success = false;
                // Mode 0 is >, 1 is <, 2 is =; with "0>2", cells "5" and "3" give 5 > 3, so the
                // row turns green.
                switch (mode)
                {
                    case 0:
                        // Left bigger than right
                        if (colVal1 > colVal2)
                            success = true;
                        break;
                    case 1:
                        // Left smaller than right
                        if (colVal1 < colVal2)
                            success = true;
                        break;
                    case 2:
                        // Left equal to right
                        if (colVal1 == colVal2)
                            success = true;
                        break;
                    case -1:
                    default:
                        // No mode is set
                        success = false;
                        break;
                }

                if (success)
                    // Green
                    tblRow.setBackgroundColor(Color.parseColor("#0DAE8E"));
                else
                    // Red
                    tblRow.setBackgroundColor(Color.parseColor("#DB252F"));

            } catch (Exception ex)
            {
                // Any failure is only logged, including a rule like "1>" whose split yields a
                // single index, or a column number that is not an integer.
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
            }

        }

    }

    @Override
    public boolean isFilled()
    {
        // Null or empty values count as not filled, so a table with no cells never reports a
        // change.
        if (values == null || values.length == 0)
            return false;

        // True when any value differs from the parsed snapshot.
        return !Arrays.equals(originalValues, values);
    }
}
