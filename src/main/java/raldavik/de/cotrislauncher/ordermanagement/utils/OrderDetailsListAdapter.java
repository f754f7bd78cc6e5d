/*
 * Renders each OrderDetails entry as a list row with a header, a value and an icon, reusing
 * inflated rows through a ViewHolder kept in the row's tag. getView first resets the value
 * styling, then picks an icon from the header text. For "Datei" rows, getFileType and setFileImage
 * turn the file extension into an icon. Flag checks then run in a fixed order (barcode, URL,
 * digital document, delivery note, basic delivery note), and each later match overwrites the icon,
 * text or styling set before it.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailsListAdapter
        extends ArrayAdapter<OrderDetails>
        implements View.OnClickListener {

    /**
     * Separate copy of the list given to the constructor. getView reads items through getItem from
     * the list handed to super, not from this copy.
     */
    private ArrayList<OrderDetails> orderDetailsList;

    /**
     * Context used for the strings, drawables and colors that getView and the icon helpers look
     * up.
     */
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView omlvodTextViewHeader;
        TextView omlvodTextViewValue;
        ImageView omlvodImageOrderDetail;
        /**
         * Value text colors taken right after inflation, before any row styling. A recycled row
         * that was shown as a link can then be put back to the layout's own colors.
         */
        ColorStateList defaultValueColors;
    }

    public OrderDetailsListAdapter(Context context, int resource, List<OrderDetails> objects) {
        super(context, resource, objects);
        this.orderDetailsList = new ArrayList<>(objects);
        this.mContext = context;
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public void add(OrderDetails object) {
        super.add(object);
    }

    private int lastPosition = -1;

    /**
     * Binds the item at position into a recycled or new row. A non-null convertView must carry the
     * ViewHolder tag set by this method, because it is cast back without a check.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        OrderDetails orderDetails = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the ListView adds the row itself. The parent is still
            // passed so the layout params from the XML are resolved.
            convertView = inflater.inflate(R.layout.ordermanagement_listview_order_details, parent, false);

            viewHolder.omlvodTextViewHeader = (TextView) convertView.findViewById(R.id.omlvodTextViewHeader);
            viewHolder.omlvodTextViewValue = (TextView) convertView.findViewById(R.id.omlvodTextViewValue);
            viewHolder.omlvodImageOrderDetail = (ImageView) convertView.findViewById(R.id.omlvodImageOrderDetail);
            viewHolder.defaultValueColors = viewHolder.omlvodTextViewValue.getTextColors();

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        lastPosition = position;

        // A null item skips all binding, so a recycled row keeps the text and icon it showed
        // before.
        if (orderDetails != null) {
            viewHolder.omlvodTextViewHeader.setText(orderDetails.header);
            viewHolder.omlvodTextViewValue.setText(orderDetails.value);
            // Header visibility, value color and underline are reset first, because a recycled row
            // may still carry the link styling that the flag branches below apply.
            viewHolder.omlvodTextViewHeader.setVisibility(View.VISIBLE);
            viewHolder.omlvodTextViewValue.setTextColor(viewHolder.defaultValueColors);
            // Masks out only the underline bit and leaves every other paint flag as it was.
            viewHolder.omlvodTextViewValue.setPaintFlags(viewHolder.omlvodTextViewValue.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

            // header must be non-null for a non-null item, since a switch on a null String throws
            // NullPointerException. Matching is exact and case-sensitive, so "info" gets the
            // default icon.
            switch (orderDetails.header) {
                case "Info":
                    viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_info_outline_white_24dp));
                    break;
                case "Kunde":
                    viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_person_black_24dp));
                    break;
                case "Auftragsnummer":
                    viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_insert_drive_file_black_24dp));
                    break;
                case "Ziel":
                    viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_business_black_24dp));
                    break;
                case "Dauer":
                    viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_timelapse_black_24dp));
                    break;
                case "Uhrzeit":
                    viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_access_time_black_24dp));
                    break;
                case "Datei":
                    // For "Datei" rows the value is read as a file path, and its extension chooses
                    // the icon.
                    setFileImage(viewHolder,orderDetails.value);

                    break;
                case "Zeitfenster":
                    viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_time_span_24));
                    break;
                default:
                    viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_info_outline_white_24dp));


            }

            // Runs after the header switch, so a barcode item's status icon replaces whatever icon
            // the header chose.
            if(orderDetails.isBarcode){
                setFileImageBarcode(viewHolder,orderDetails);
            }

            // Link styling uses the accent color, an underline and the delivery-note icon. The
            // text keeps the item's value.
            if(orderDetails.isUrl){

                viewHolder.omlvodTextViewValue.setTextColor(mContext.getColor(R.color.raldavik_flat_button_color));
                viewHolder.omlvodTextViewValue.setPaintFlags(viewHolder.omlvodTextViewValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_delivery_note_white));

            }
            // This branch and the next two hide the header and replace the value with a fixed
            // string. When several flags are set, the last matching branch decides the text. For
            // example, if hasDigitalDocument and hasDeliveryNote are both true, the row shows the
            // delivery-note string.
            if(orderDetails.hasDigitalDocument){

                viewHolder.omlvodTextViewHeader.setVisibility(View.GONE);
                viewHolder.omlvodTextViewValue.setText(mContext.getResources().getString(R.string.open_attached_digtial_document));
                viewHolder.omlvodTextViewValue.setTextColor(mContext.getColor(R.color.raldavik_flat_button_color));
                viewHolder.omlvodTextViewValue.setPaintFlags(viewHolder.omlvodTextViewValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_delivery_note_white));

            }
            if(orderDetails.hasDeliveryNote){

                viewHolder.omlvodTextViewHeader.setVisibility(View.GONE);
                viewHolder.omlvodTextViewValue.setText(mContext.getResources().getString(R.string.open_attached_delivery_note));
                viewHolder.omlvodTextViewValue.setTextColor(mContext.getColor(R.color.raldavik_flat_button_color));
                viewHolder.omlvodTextViewValue.setPaintFlags(viewHolder.omlvodTextViewValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_delivery_note_white));

            }

            if(orderDetails.hasDeliveryNoteBasic){

                viewHolder.omlvodTextViewHeader.setVisibility(View.GONE);
                viewHolder.omlvodTextViewValue.setText(mContext.getResources().getString(R.string.open_attached_delivery_note_basic));
                viewHolder.omlvodTextViewValue.setTextColor(mContext.getColor(R.color.raldavik_flat_button_color));
                viewHolder.omlvodTextViewValue.setPaintFlags(viewHolder.omlvodTextViewValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_delivery_note_white));

            }


            // The icon's tag is rewritten with the current position on every bind, so a recycled
            // row never keeps a stale position.
            viewHolder.omlvodImageOrderDetail.setOnClickListener(this);
            viewHolder.omlvodImageOrderDetail.setTag(position);



        }


        return convertView;
    }

    /**
     * Maps the code from getFileType to a drawable. A code with no case leaves the current
     * background unchanged.
     */
    private void setFileImage(ViewHolder viewHolder, String value){
        switch (getFileType(value)){
            case 0: {
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_outline_folder_white));
                break;
            }
            case 1: {
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_file_txt));
                break;
            }
            case 2: {
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_file_pdf));
                break;
            }
            case 3: {
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_file_gif));
                break;
            }

            case 4: {
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_file_image));
                break;
            }

            case 5: {
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_file_movie));
                break;
            }

            case 6: {
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_file_music));
                break;
            }

            case 7: {
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_file_main));
                break;
            }

            default:
                break;

        }

    }

    /**
     * Files types, documentation in line Code.
     * @param filepath
     * @return
     * 0: folder
     * 1: txt
     * 2: pdf
     * 3: gif
     * 4: image
     * 5: movie
     * 6: music
     * 7: default (no file type / known)
     */
    private int getFileType(String filepath){

        // filepath must be non-null. Only the text from the last dot onward is examined. For
        // example, "scan.final.PDF" gives ".PDF", which lowercases to ".pdf" and returns 2. A path
        // whose only dot is in a folder name, such as "dir.v2/notes", gives ".v2/notes", matches
        // nothing and returns 7.
        int dotIndex = filepath.lastIndexOf(".");
        // No extension at all
        if(dotIndex < 0){
            return 7;
        }
        String extension = filepath.substring(dotIndex);

        //documents
        //Texts, Word
        if(extension.toLowerCase().contains(".doc") || extension.toLowerCase().contains(".docx")){
            return 1;
        }

        //PDF
        if(extension.toLowerCase().contains(".pdf")){
            return 2;
        }

        //Excel,power point,compressed files
        if(extension.toLowerCase().contains(".ppt")
                || extension.toLowerCase().contains(".pptx")
                || extension.toLowerCase().contains(".xls")
                || extension.toLowerCase().contains(".xlsx")
                || extension.toLowerCase().contains(".zip")
                || extension.toLowerCase().contains(".rar")){

            // Office and archive formats have no icon of their own, so they share code 7 with
            // unknown types.
            return 7;
        }

        //rtf
        if(extension.toLowerCase().contains(".rtf")){
            return 7;
        }



        //media part

        if(extension.toLowerCase().contains(".wav") || extension.toLowerCase().contains(".mp3") ){
            return 6;
        }
        if(extension.toLowerCase().contains(".gif") ){
            return 3;
        }
        if(extension.toLowerCase().contains(".jpg") || extension.toLowerCase().contains(".jpeg") || extension.toLowerCase().contains(".png")){
            // A ".jpg", ".jpeg" or ".png" extension gets the generic image icon (code 4). GIF was
            // already caught above with code 3.
            return 4;
        }
        //text
        if(extension.toLowerCase().contains(".txt")){
            return 1;
        }

        //movie
        if(     extension.toLowerCase().contains(".3gp") ||      // 3GP
                extension.toLowerCase().contains(".mpg") ||
                extension.toLowerCase().contains(".mpeg") ||
                extension.toLowerCase().contains(".mpe") ||
                extension.toLowerCase().contains(".mp4") ||
                extension.toLowerCase().contains(".avi")  ||
                extension.toLowerCase().contains(".mov")){

            // ".mpeg" also contains ".mpe", but both give 5, so the order of the movie checks does
            // not change the result. Any extension left over is code 7.
            return 5;

        }else
        return 7;




    }

    /**
     * scanned is checked before cancelled, so an item with both flags shows the success icon. An
     * item with neither flag shows the plain barcode icon.
     */
    private void setFileImageBarcode(ViewHolder viewHolder, OrderDetails orderDetails){

            if(orderDetails.scanned){
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_success));
            }else if(orderDetails.cancelled){
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.failed_icon));
            } else {
                viewHolder.omlvodImageOrderDetail.setBackground(mContext.getResources().getDrawable(R.drawable.ic_barcode));
            }


    }

}
