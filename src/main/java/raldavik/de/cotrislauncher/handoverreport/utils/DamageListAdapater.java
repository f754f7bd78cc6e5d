package raldavik.de.cotrislauncher.handoverreport.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List rows showing damage, category and sub_category for each Damage.
 */
public class DamageListAdapater extends ArrayAdapter<Damage>{

  /**
   * Records the position of the last row rendered.
   */
  private int lastPosition = -1;
  private ArrayList<Damage> damages;
  Context mContext;

  // View Holder caching the row's views
  private static class ViewHolder{
    TextView hldTextViewDamageContent;
    TextView hldTextViewCategoryContent;
    TextView hldTextViewSubcategoryContent;
  }

  // constructor
  public DamageListAdapater(Context context, int resource, List<Damage> damages){
    super(context, resource, damages);
    // A copy taken at construction. Rows come from the list passed to super, so later add or clear
    // calls do not update this field.
    this.damages = new ArrayList<>(damages);
    mContext = context;
  }

  @Override
  public void add(Damage object) {
    //item count gets increased in here
    super.add(object);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // get the data item for this position
    Damage damage = getItem(position);
    ViewHolder viewHolder;

    // check if a view is already around, if not store it
    if(convertView == null){
      // get view holder
      viewHolder = new ViewHolder();

      // create view
      LayoutInflater inflater = LayoutInflater.from(getContext());
      convertView = inflater.inflate(R.layout.handover_listview_damage, parent, false);
      viewHolder.hldTextViewDamageContent = (TextView) convertView.findViewById(R.id.hldTextViewDamageContent);
      viewHolder.hldTextViewCategoryContent = (TextView) convertView.findViewById(R.id.hldTextViewCategoryContent);
      viewHolder.hldTextViewSubcategoryContent = (TextView) convertView.findViewById(R.id.hldTextViewSubcategoryContent);
      convertView.setTag(viewHolder);

    // reuse the stored view holder
    }else{
      // The holder was stored in the tag when this row was first inflated.
      viewHolder = (ViewHolder) convertView.getTag();
    }

    lastPosition = position;

    // populate views
    if(damage !=null){
      viewHolder.hldTextViewDamageContent.setText(damage.damage);
      viewHolder.hldTextViewCategoryContent.setText(damage.category);
      viewHolder.hldTextViewSubcategoryContent.setText(damage.sub_category);
    }

    // return completed view to be rendered
    return convertView;
  }
}
