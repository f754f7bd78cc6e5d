/*
 * Renders Packages items as list rows with a fixed order-package header, the barcode and cin
 * joined by an arrow, and a background icon for the scan state. getView inflates the row layout
 * only when no recycled row is given, keeps the looked-up views in a ViewHolder set as the row
 * tag, and hands the icon choice to setFileImageBarcode.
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

public class PackagesListAdapter extends ArrayAdapter<Packages> implements View.OnClickListener {

    private ArrayList<Packages> packagesList;
    Context mContext;
    private static class ViewHolder {
        TextView plpTextViewHeader;
        TextView plpTextViewValue;
        ImageView plpImagePackage;
    }

    public PackagesListAdapter(Context context, int resource, List<Packages> objects) {
        super(context, resource, objects);
        packagesList = new ArrayList<>(objects);
        mContext = context;
    }

    @Override
    public void add(Packages object) {
        super.add(object);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Packages item = getItem(position);
        ViewHolder viewHolder;
        final View result;

        // Without a recycled row the layout is inflated with attachToRoot false and its views are
        // cached in a new holder tagged onto the row.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.package_listview_package, parent, false);
            viewHolder.plpTextViewHeader = convertView.findViewById(R.id.plpTextViewHeader);
            viewHolder.plpTextViewValue = convertView.findViewById(R.id.plpTextViewValue);
            viewHolder.plpImagePackage = convertView.findViewById(R.id.plpImagePackage);

            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.plpTextViewHeader.setText(R.string.order_package);
        // For barcode "4711" and cin "C9" the value reads "4711 -> C9".
        viewHolder.plpTextViewValue.setText(item.barcode.concat(" -> ").concat(item.cin));

        // The icon is only set with a context, because setFileImageBarcode reads its drawables
        // through mContext.
        if (mContext != null) {
            setFileImageBarcode(viewHolder, item);
        }

        return result;
    }
    /**
     * Sets the icon matching the scan state of the package
     */
    private void setFileImageBarcode(ViewHolder viewHolder, Packages packages) {
        // scanned is checked first, so a package with both flags shows success; only when neither
        // is set does the plain barcode icon appear.
        if (packages.scanned) {
            viewHolder.plpImagePackage.setBackground(mContext.getResources().getDrawable(R.drawable.ic_success));
        } else if (packages.cancelled) {
            viewHolder.plpImagePackage.setBackground(mContext.getResources().getDrawable(R.drawable.failed_icon));
        } else {
            viewHolder.plpImagePackage.setBackground(mContext.getResources().getDrawable(R.drawable.ic_barcode));
        }
    }
}
