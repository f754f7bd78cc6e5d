package raldavik.de.cotrislauncher.handoverreport;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.Damage;
import raldavik.de.cotrislauncher.handoverreport.utils.DamageListAdapater;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportStandardActivity;
import raldavik.de.cotrislauncher.util.CheckValue;
import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandoverDamageList extends HandoverReportStandardActivity implements View.OnClickListener {

    // TAG
    private static final String TAG = "HandoverDamageList";

    // global vars
    private DamageListAdapater adapter_damages;
    private Button hvdButtonClose;
    private ListView hvdListViewDamage;

    private Damage selectedDamage;
    private String groupName = "";
    private List<Damage> currentDamageList = new ArrayList<Damage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_visual_damage);

        // read group name out of bundle
        Bundle values = getIntent().getExtras();
        // Needs the intent to carry extras. If "groupName" is missing, the empty default stays and
        // filters the list.
        if (values.getString("groupName") != null) {
            groupName = values.getString("groupName");
        }

        // set views and click listener
        findViews();
        // findViews must run first, because the listeners and showDamages use the views and the
        // adapter it creates.
        setClickListener();
        showDamages();
    }

    /**
     * defines all click actions for the views
     */
    private void setClickListener() {
        hvdListViewDamage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keep the tapped damage, because showDamage reads it from a worker thread.
                selectedDamage = Objects.requireNonNull(adapter_damages.getItem(position));
                if (selectedDamage != null) {
                    showDamage();
                }
            }
        });
        hvdButtonClose.setOnClickListener(this);
    }

    /**
     * function to define vars for all views
     */
    private void findViews() {
        hvdListViewDamage = (ListView) findViewById(R.id.hvdListViewDamage);
        hvdButtonClose = (Button) findViewById(R.id.hvdButtonClose);
        adapter_damages = new DamageListAdapater(getApplicationContext(), R.layout.handover_listview_damage, currentDamageList);
    }

    /**
     * function to show all damages as list
     */
    private void showDamages() {
        // break not enough information
        if (config.damagesJSONArray == null)
            return;
        // With no damages the method returns before the adapter is attached, and the list stays
        // empty.
        if (config.damagesJSONArray.length() == 0)
            return;

        // reset
        currentDamageList.clear();
        // Clear both so a repeated call does not append to earlier results.
        adapter_damages.clear();

        // set adapater
        hvdListViewDamage.setAdapter(adapter_damages);

        // set toggleLoadingOverlay
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.prepare_damages));

        // start thread to create data table
        new Thread(new Runnable() {
            public void run() {
                // Looper.prepare may run only once per thread. Each call starts a new thread, so
                // this holds.
                Looper.prepare(); // For Preparing Message Pool for the child Thread
                // The damages are collected off the UI thread and handed to the adapter's list on
                // the UI thread once the loop ends.
                final List<Damage> loadedDamages = new ArrayList<Damage>();
                for (int i = 0; i < config.damagesJSONArray.length(); i++) {
                    // A null entry is skipped, and the scan goes on with the next entry.
                    if (config.damagesJSONArray.isNull(i))
                        continue;
                    try {
                        JSONObject objectDamage = config.damagesJSONArray.getJSONObject(i);
                        String damageHeading = objectDamage.getString("heading");
                        if (damageHeading != null) {
                            // Only damages whose heading equals groupName are shown.
                            if (!damageHeading.equals(groupName))
                                continue;
                            Damage tmp = createDamageByJSONObject(objectDamage);
                            // Entries missing a required field come back null and are left out.
                            if (tmp != null)
                                loadedDamages.add(tmp);
                        }
                    } catch (JSONException ex) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
                    }
                }
                // run on ui thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        // toggle overlay
                        toggleLoadingOverlay(false);

                        // Notified once, after every matching damage has been added.
                        currentDamageList.addAll(loadedDamages);
                        adapter_damages.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }


    /**
     * get damage by json object
     *
     * @param item
     * @return
     */
    private Damage createDamageByJSONObject(JSONObject item) {
        if (item == null)
            return null;
        Damage ret = new Damage();
        try {
            // getString throws for any missing key. The damage is then logged and dropped as null.
            ret.heading = item.getString("heading");
            ret.category = item.getString("category");
            ret.sub_category = item.getString("sub_category");
            ret.damage = item.getString("damage");
            ret.note = item.getString("note");

            JSONArray images = item.getJSONArray("images");
            for (int j = 0; j < images.length(); j++)
                ret.images.add((String) images.get(j));
            return ret;
        } catch (JSONException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v == hvdButtonClose)
            closeForm();
    }

    // var setter
    private void setCheckValueByDamage() {
        if (selectedDamage == null)
            return;

        // set object
        config.currentDamage = new CheckValue(1,false);
        config.currentDamage.category = selectedDamage.category;
        config.currentDamage.sub_category = selectedDamage.sub_category;
        config.currentDamage.images = selectedDamage.imageList;
        config.currentDamage.reason = selectedDamage.note;
        config.currentDamage.name = selectedDamage.damage;
    }

    private void showDamage() {
        if (selectedDamage == null)
            return;

        // set toggleLoadingOverlay
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.prepare_damage_images));
        // start thread to load the damage images
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare(); // For Preparing Message Pool for the child Thread

                // get damage images
                selectedDamage.getImages();
                // run on ui thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        // toggle overlay
                        toggleLoadingOverlay(false);

                        // configure reason per check
                        setCheckValueByDamage();

                        // open activity
                        Intent intent = new Intent(HandoverDamageList.this, HandoverDetailActivity.class);
                        // Tells the detail screen that it was opened from the damage list.
                        intent.putExtra("from", "damage");
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }

    /**
     * action on back pressed
     */
    @Override
    public void onBackPressed() {
        closeForm();
    }


    /**
     * function to close the activity
     */
    private void closeForm() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

}
