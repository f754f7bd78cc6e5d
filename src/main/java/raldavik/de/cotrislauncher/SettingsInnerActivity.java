/*
 * Shows the launcher's own preference list inside the settings tab host and keeps the shared
 * Configuration singleton in step with it. onCreate builds a restart callback, hands it to the
 * nested PreferenceFragment, attaches the fragment at once and then calls actualize, which needs
 * the fragment's preferences to exist. While attached, the fragment listens to the default
 * SharedPreferences and copies changed theme, widget and tutorial values into Configuration; a
 * language change runs the restart callback instead. actualize fills checked states and summaries
 * from Configuration, removes entries that do not apply and wires the legal links to
 * BrowserActivity.
 */
package raldavik.de.cotrislauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;

import java.util.Calendar;

public class SettingsInnerActivity extends PreferenceActivity {

        /**
         * Created together with the activity, so actualize and the restart wiring both work on the
         * same fragment instance that onCreate attaches.
         */
        MyPreferenceFragment myPreferenceFragment = new MyPreferenceFragment();

        /**
         * Relaunches the settings screen; handed to the fragment, which calls it with a null view
         * when the language preference changes.
         */
        public View.OnClickListener restartListener;

        @Override
        protected void onCreate(Bundle savedInstanceState) {

                super.onCreate(savedInstanceState);

                // get the stored style
                setTheme(Configuration.getInstance().currentTheme.getStyle());

                // A click, or a direct onClick(null) call from the preference listener, posts the
                // restart to the UI thread, so it can be triggered from any thread.
                restartListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                Intent intent = new Intent(SettingsInnerActivity.this, SettingsActivity.class);
                                                // CLEAR_TOP removes any activities above an existing
                                                // SettingsActivity in the task; with the standard
                                                // launch mode that instance is recreated too, so the
                                                // whole tab host is rebuilt.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                // Zero animation ids together with
                                                // FLAG_ACTIVITY_NO_ANIMATION make the finish and
                                                // relaunch look like an in-place refresh.
                                                overridePendingTransition(0, 0);
                                                finish();
                                                startActivity(intent);
                                        }
                                });
                        }
                };

                // Must be set before the fragment attaches, or a language change finds no
                // callback; the listener skips the call while this is null.
                myPreferenceFragment.restartListener = restartListener;
                this.getFragmentManager().beginTransaction().replace(android.R.id.content, myPreferenceFragment).commit();
                // commit only schedules the transaction; running it now makes the fragment create
                // and inflate its preferences, so the findPreference calls in actualize return
                // entries instead of null.
                this.getFragmentManager().executePendingTransactions();

                actualize();


        }
        /**
         * Holds the preference hierarchy from R.xml.default_inner_settings and reacts to each
         * stored change. Its listener is registered on attach and removed on detach, so changes
         * reach Configuration only while the fragment is attached.
         */
        public static class MyPreferenceFragment extends PreferenceFragment {

                /**
                 * Set when a widget change arrives while getActivity() is null; onAttachToContext
                 * then applies widgetState once an activity is present.
                 */
                private boolean needsWidget;
                private boolean widgetState;
                SharedPreferences.OnSharedPreferenceChangeListener listener;
                SharedPreferences prefs;
                public View.OnClickListener restartListener;


                /**
                 * Delegates to onAttachToContext, which assigns prefs and listener; onDetach later
                 * unregisters that same listener.
                 */
                public void onAttach(Context context) {
                        super.onAttach(context);
                        onAttachToContext(context);
                }

                @Override
                public void onDetach() {
                        // prefs and listener are assigned in onAttachToContext, so this depends on
                        // that method having run during attach.
                        prefs.unregisterOnSharedPreferenceChangeListener(listener);
                        super.onDetach();
                }

                @Override
                public void onAttach(Activity activity) {
                        super.onAttach(activity);
                }

                /**
                 * Uses the default shared preferences, the same store the preference entries write
                 * to, so each change made in the list reaches the listener with its key.
                 */
                public void onAttachToContext(Context context) {

                        // shared preferences which summarizes the changes
                        prefs = PreferenceManager.getDefaultSharedPreferences(context);

                        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                                @Override
                                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                                        Configuration conf = Configuration.getInstance();

                                        // set language
                                        if(key.equals("set_language")) {
                                                // The language value is not copied into
                                                // Configuration here; the screen is rebuilt through
                                                // the callback instead.
                                                if(restartListener != null)
                                                        restartListener.onClick(null);

                                        } else if(key.equals("set_theme")) {

                                                // The list stores theme ids as strings, so the value
                                                // is parsed: a missing value gives "0" and theme 0,
                                                // while a non-numeric string would throw
                                                // NumberFormatException.
                                                conf.setTheme(Integer.parseInt(sharedPreferences.getString(key,"0")));
                                                ListPreference pref = (ListPreference)findPreference("set_theme");
                                                // The summary shows the current theme's name, or "-"
                                                // when Configuration holds no theme.
                                                if(Configuration.getInstance().currentTheme!=null) {
                                                        if(pref!=null)
                                                                pref.setSummary(Configuration.getInstance().currentTheme.getName(getActivity()));
                                                } else {
                                                        if(pref!=null)
                                                                pref.setSummary("-");
                                                }

                                        } else if(key.equals("set_widget")) {
                                                // without an activity the widget state is applied on the next attach
                                                if(getActivity()==null) {
                                                        // Avoids calling getBaseContext() on a null
                                                        // activity; the value is kept for the next attach.
                                                        needsWidget = true;
                                                        widgetState = sharedPreferences.getBoolean(key,false);
                                                } else {
                                                        conf.setWidget(getActivity().getBaseContext(), sharedPreferences.getBoolean(key,false));
                                                }
                                        } else if(key.equals("set_tutorial")) {

                                                // The previous flag is kept so an off-to-on switch
                                                // can be detected.
                                                boolean old = conf.tutorialEnabled;

                                                conf.tutorialEnabled = sharedPreferences.getBoolean(key,false);

                                                // The tutorial state is reset only on the off-to-on
                                                // switch: false to true resets it, while true to
                                                // true or any switch to false leaves it unchanged.
                                                if(!old && conf.tutorialEnabled)
                                                        conf.resetTutorialState();
                                        }
                                }
                        };
                        prefs.registerOnSharedPreferenceChangeListener(listener);

                        // Applies a widget value saved while no activity was present; it calls
                        // getActivity(), which is set once super.onAttach has run.
                        if(needsWidget)
                                Configuration.getInstance().setWidget(getActivity().getBaseContext(), widgetState);


                }

                @Override
                public void onCreate(final Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        // Inflates the entries that actualize and the listener look up by key,
                        // such as set_theme, set_widget, set_tutorial and license_state.
                        addPreferencesFromResource(R.xml.default_inner_settings);
                }
        }

        /**
         * refreshes the gui elements according to the current settings
         * and sets up the click handlers of the link preferences
         */
        public void actualize() {

                // Looked up before any removal so it can be taken off the screen further down.
                CheckBoxPreference widgetPreference = (CheckBoxPreference)myPreferenceFragment.findPreference("set_widget");

                CheckBoxPreference pref = (CheckBoxPreference)myPreferenceFragment.findPreference("set_tutorial");
                // The checkbox takes its state from Configuration, so the list matches the value
                // the launcher actually uses when the screen opens.
                pref.setChecked(Configuration.getInstance().tutorialEnabled);

                ListPreference themePreference = (ListPreference)myPreferenceFragment.findPreference("set_theme");
                if(Configuration.getInstance().currentTheme != null) {
                        themePreference.setSummary(Configuration.getInstance().currentTheme.getName(this));
                } else {
                        themePreference.setSummary("-");
                }

                // remove the language preference
                ListPreference languagePreference = (ListPreference) myPreferenceFragment.findPreference("set_language");
                // The root screen is found by the key in R.string.preferenceScreen; the language
                // entry is always removed from it, so it never shows in this list.
                PreferenceScreen prefScreen = (PreferenceScreen) myPreferenceFragment.findPreference(getResources()
                        .getString(R.string.preferenceScreen));
                prefScreen.removePreference(languagePreference);

                // The widget option stays on the screen only when the SDK helper's support flag is
                // true.
                if(!Configuration.getInstance().sdkHelper.tomtomSupported) {
                        prefScreen.removePreference(widgetPreference);
                }

                Preference licensePreference = (Preference) myPreferenceFragment.findPreference("license_state");
                // Logged-out users do not see the license entry; logged-in users see it disabled,
                // as a read-only status line. Its summary is still set below on the looked-up
                // instance.
                if(!Configuration.getInstance().isLogged) {
                        prefScreen.removePreference(myPreferenceFragment.findPreference("license_state"));
                } else {
                        licensePreference.setEnabled(false);
                }
                // Summary order: an ended trial comes first, then a null trialDate means a full
                // license, otherwise the count from Util.getDaysBetweenDates(trialDate, now) is
                // followed directly by the days-left text, e.g. a count of 12 shows as 12 and then
                // that text.
                if(Configuration.getInstance().trialEnded) {
                        licensePreference.setSummary(getString(R.string.trial_ended_title));
                } else {
                        if(Configuration.getInstance().trialDate == null) {
                                licensePreference.setSummary(getString(R.string.licensed_title));
                        } else {
                                licensePreference.setSummary(Util.getDaysBetweenDates(Configuration.getInstance().trialDate, Calendar.getInstance()) + getResources().getString(R.string.days_left_title) );
                        }
                }

                Preference privacyPolicyPreference = (Preference) myPreferenceFragment.findPreference("privacy_policy");
                Preference imprintPreference = (Preference) myPreferenceFragment.findPreference("imprint");
                Preference termsOfUsePreference = (Preference) myPreferenceFragment.findPreference("terms_of_use");


                // Each legal link opens BrowserActivity with the page address in the "url" extra
                // and its heading in "title"; returning true marks the click as handled.
                imprintPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {


                                Intent intent = new Intent(SettingsInnerActivity.this, BrowserActivity.class);
                                intent.putExtra("url", getResources().getString(R.string.imprint_url));
                                intent.putExtra("title", getResources().getString(R.string.imprint_title));

                                startActivity(intent);

                                return true;
                        }
                });

                // Same pattern with the privacy policy address and title.
                privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                                Intent intent = new Intent(SettingsInnerActivity.this, BrowserActivity.class);
                                intent.putExtra("url", getResources().getString(R.string.privacy_policy_url));
                                intent.putExtra("title", getResources().getString(R.string.privacy_policy_title));

                                startActivity(intent);
                                return true;
                        }
                });

                // Same pattern with the terms of use address and title.
                termsOfUsePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                                Intent intent = new Intent(SettingsInnerActivity.this, BrowserActivity.class);
                                intent.putExtra("url", getResources().getString(R.string.terms_of_use_url));
                                intent.putExtra("title", getResources().getString(R.string.terms_of_use_title));

                                startActivity(intent);
                                return true;
                        }
                });

        }

        @Override
        public void onBackPressed() {

                // Back leaves settings for the main screen when logged in, otherwise for the login
                // screen.
                if(Configuration.getInstance().isLogged)
                        startActivity(new Intent(this, MainActivity.class));
                else
                        startActivity(new Intent(this, LoginActivity.class));

                // Finishing removes this screen, so back from the opened screen does not return
                // here.
                finish();
        }

}
