/*
 * Renders BranchAndPackagesStorage items as list rows, each showing a fixed branch header, the
 * item's branch text and an icon chosen by its checked flag. getView inflates the row layout once,
 * caches its three child views in a ViewHolder stored as the row's tag, and reuses that holder
 * when the list passes back a recycled row.
 */
package raldavik.de.cotrislauncher.packing.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;

import java.util.ArrayList;
import java.util.List;

public class BranchesListAdapter extends ArrayAdapter<BranchAndPackagesStorage> implements View.OnClickListener {

    private ArrayList<BranchAndPackagesStorage> branchesList;
    Context mContext;
    private int lastPosition = -1;

    private static class ViewHolder {
        TextView plbTextViewHeader;
        TextView plbTextViewValue;
        ImageView plbImageBranch;
    }

    public BranchesListAdapter(Context context, int resource, List<BranchAndPackagesStorage> objects) {
        super(context, resource, objects);
        branchesList = new ArrayList<>(objects);
        mContext = context;
    }

    @Override
    public void add(BranchAndPackagesStorage object) {
        super.add(object);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BranchAndPackagesStorage item = getItem(position);
        ViewHolder viewHolder;
        final View result;

        // A null convertView means no recycled row is available, so the layout is inflated with
        // attachToRoot false, leaving the list to attach it.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.package_listview_branch, parent, false);
            viewHolder.plbTextViewHeader = convertView.findViewById(R.id.plbTextViewHeader);
            viewHolder.plbTextViewValue = convertView.findViewById(R.id.plbTextViewValue);
            viewHolder.plbImageBranch = convertView.findViewById(R.id.plbImageBranch);

            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            // Recycled rows were tagged with their holder when first inflated, so the cast finds
            // the same three views without another lookup.
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.plbTextViewHeader.setText(R.string.branch);
        viewHolder.plbTextViewValue.setText(item.branch);

        // Icons are set only when a context is present; checked branches get the green done icon,
        // unchecked ones get the business icon.
        if (mContext != null) {

            if (item.checked) {
                viewHolder.plbImageBranch.setImageDrawable(mContext.getDrawable(R.drawable.ic_done_green));
            } else {
                viewHolder.plbImageBranch.setImageDrawable(mContext.getDrawable(R.drawable.ic_business_black_24dp));
            }
        }

        lastPosition = position;
        return result;
    }
}
