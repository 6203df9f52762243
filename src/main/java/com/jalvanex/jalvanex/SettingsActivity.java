/*
 * Hosts the app's settings screens. A header list loaded from a resource opens one of several
 * preference fragments; each fragment inflates its own preference resource and attaches its
 * entries to one shared static change listener. That listener pushes each new value into the
 * MTUtils and MTCache singletons, raising changed flags in MTUtils for site language, app language
 * and units, and then rewrites the preference's summary to show the value. Each fragment replays
 * the stored values through its listeners right after inflating, so summaries, singleton state and
 * enabled states match storage before the user touches anything. onCreate also records the current
 * site as the old site in MTUtils.
 */
package com.jalvanex.jalvanex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity {
    private static String TAG = "Preferences";
    /**
     * Calls updateConfig on every construction of the activity, which happens ahead of onCreate
     * and before the framework attaches the activity's base context.
     */
    public SettingsActivity() {
        Log.d(TAG, "Activity constructor called");
        MTUtils.updateConfig(this);
    }

    /**
     * Masks the screen layout down to its size bits and compares them with the extra-large
     * constant. The size constants rise from small to xlarge, so the test is true only for xlarge
     * or any larger size value.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    /**
     * Shared by every fragment through bindPreferenceSummaryToValue. The framework calls it on
     * user edits, and fragments call it directly with stored values when they are created. Because
     * of those direct calls, each branch compares against what MTUtils already holds: replaying an
     * unchanged stored value leaves every changed flag as it was.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // On the replay path the value is the stored String, or "" when nothing is stored
            // under the key, so toString never sees null there.
            String stringValue = value.toString();
            //Cache Sync Frequency (stored here first: updateDelay reads it, and the preference stores
            // the new value only after this listener returns)
            if(preference.getKey().equals("sync_frequency")) { MTCache.getInstance().putStringToPref("sync_frequency", stringValue); MTCache.getInstance().updateDelay(); }
            //Site Language
            if((preference.getKey().equals("siteLanguage")) && (!stringValue.equals(MTUtils.getInstance().getSiteLanguage()))) {
                // The flag is set only when the new code differs from the one MTUtils holds, so
                // replaying the stored value when the screen opens does not mark the site language
                // as changed.
                MTUtils.getInstance().setSiteLanguageChanged(true);
                MTUtils.getInstance().setSiteLanguage(stringValue);
            }
            //App Language
            if((preference.getKey().equals("appLanguage")) && (!stringValue.equals(MTUtils.getInstance().getAppLanguage()))) {
                // Same rule as the site language: only a value different from the app language in
                // MTUtils sets the changed flag and stores it.
                MTUtils.getInstance().setAppLanguageChanged(true);
                MTUtils.getInstance().setAppLanguage(stringValue);
            }
            //Site Units
            if(preference.getKey().equals("unitTemperature") && (!stringValue.equals(MTUtils.getInstance().getUserUnits().getTemperature()))) {
                // Seven unit keys follow this pattern: set the one matching field of the shared
                // user-units object, then mark units as changed. A value equal to the current
                // field changes nothing.
                MTUtils.getInstance().getUserUnits().setTemperature(stringValue);
                MTUtils.getInstance().setUserUnitsChanged(true);
            }
            if(preference.getKey().equals("unitDistance") && (!stringValue.equals(MTUtils.getInstance().getUserUnits().getDistance()))) {
                MTUtils.getInstance().getUserUnits().setDistance(stringValue);
                MTUtils.getInstance().setUserUnitsChanged(true);
            }
            if(preference.getKey().equals("unitPrecipitation") && (!stringValue.equals(MTUtils.getInstance().getUserUnits().getPrecipitation()))) {
                MTUtils.getInstance().getUserUnits().setPrecipitation(stringValue);
                MTUtils.getInstance().setUserUnitsChanged(true);
            }
            if(preference.getKey().equals("unitWind") && (!stringValue.equals(MTUtils.getInstance().getUserUnits().getWind()))) {
                MTUtils.getInstance().getUserUnits().setWind(stringValue);
                MTUtils.getInstance().setUserUnitsChanged(true);
            }
            if(preference.getKey().equals("unitPressure") && (!stringValue.equals(MTUtils.getInstance().getUserUnits().getPressure()))) {
                MTUtils.getInstance().getUserUnits().setPressure(stringValue);
                MTUtils.getInstance().setUserUnitsChanged(true);
            }
            if(preference.getKey().equals("unitCeiling") && (!stringValue.equals(MTUtils.getInstance().getUserUnits().getCeiling()))) {
                MTUtils.getInstance().getUserUnits().setCeiling(stringValue);
                MTUtils.getInstance().setUserUnitsChanged(true);
            }
            if(preference.getKey().equals("unitVisibility") && (!stringValue.equals(MTUtils.getInstance().getUserUnits().getVisibility()))) {
                MTUtils.getInstance().getUserUnits().setVisibility(stringValue);
                MTUtils.getInstance().setUserUnitsChanged(true);
            }
            Log.i(TAG, "Changed Preference "+preference.getKey()+" = "+stringValue);
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value is not among the entry values, for
                // example the "" replayed for a key with nothing stored. The summary is then
                // cleared rather than indexed out of range.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display name.
                        preference.setSummary(ringtone.getTitle(preference.getContext()));
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
                Log.i(TAG, "Preference "+preference.getKey()+" has changed to "+preference.getSummary());
            }
            // Returning true accepts the change, so the framework saves the new value after this
            // returns. This is also why the sync_frequency branch writes the value to MTCache
            // itself before calling updateDelay.
            return true;
        }
    };
    /**
     * Attaches the shared listener and replays the stored value through it, so the summary and the
     * singleton state reflect storage at once. The value is read with getString, so the preference
     * must be stored as a string. The key must also exist in the fragment's inflated resource, or
     * findPreference returns null and this call fails.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on each creation of this activity, including the new instance that every fragment's
        // Up button starts. The old site therefore holds the site that was current at that moment.
        setupActionBar();
        //Save original site value
        MTUtils.getInstance().setOldSite(MTUtils.getInstance().getCurrentSite());
        Log.d(TAG, "Saved Old site value "+MTUtils.getInstance().getOldSite());

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up from the header list closes settings and returns to the screen that opened it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Set up the action bar, if it is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // True only on extra-large screens, where the headers and the chosen fragment are shown
        // side by side.
        return isXLargeTablet(this);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // The headers, and the fragment each one opens, are defined in the pref_headers resource.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }
    /**
     * This method stops fragment injection in malicious applications. Make sure to deny
     * any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Compares exact class names against the base PreferenceFragment and the six fragments
        // declared below. A new fragment class must be added to this list, or opening it from a
        // header fails.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || SitesPreferenceFragment.class.getName().equals(fragmentName)
                || UnitsPreferenceFragment.class.getName().equals(fragmentName)
                || LanguagePreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }
    /**
     * This fragment shows general preferences only.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // Without this the fragment's onOptionsItemSelected is never called for the Up button.
            setHasOptionsMenu(true);
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up from a fragment starts a fresh SettingsActivity instead of popping back. The
                // header list is rebuilt, and onCreate records the old site again.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * This fragment shows notification preferences only.
     */
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        /**
         * Acts only on the notifications_allowed switch. Turning it on starts the job service
         * through MTUtils. Both branches return true, so the switch value is saved either way.
         */
        private Preference.OnPreferenceChangeListener switchPreferenceListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.i(TAG, "Notification Preference "+preference.getKey()+ " is " + newValue.toString());
                if(preference.getKey().equals("notifications_allowed")) {
                    // The cast needs a boolean. The switch supplies one on user edits, and
                    // onCreate replays the stored boolean.
                    if((Boolean) newValue) {
                        Log.i("Preferences", "Starting Notification Job Service");
                        MTUtils.getInstance().startJobService();
                    } else {
                        Log.i(TAG, "Notification Job Service should now be inactive (still running, no action)");
                    }
                }
                return true;
            }
        };
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);
            // notifications_delay is a string-valued preference, so the shared summary binding can
            // be used for it.
            bindPreferenceSummaryToValue(findPreference("notifications_delay"));
            Preference refresh_notifications = (Preference) findPreference("check_notifications");
            // check_notifications works as a button: each click starts the job service on demand,
            // whatever the notifications_allowed switch is set to.
            refresh_notifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.e("Preferences", "Checking Notifications on request : Starting Notification Job Service");
                    MTUtils.getInstance().startJobService();
                    return true;
                }
            });
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"));
            findPreference("notifications_allowed").setOnPreferenceChangeListener(this.switchPreferenceListener);
            // Replays the stored switch state, which defaults to true when nothing is stored. A
            // first open of this screen therefore starts the job service.
            this.switchPreferenceListener.onPreferenceChange(findPreference("notifications_allowed"), PreferenceManager.getDefaultSharedPreferences(findPreference("notifications_allowed").getContext()).getBoolean(findPreference("notifications_allowed").getKey(), true));
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * This fragment shows data and sync preferences only.
     */
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value
            bindPreferenceSummaryToValue(findPreference("sync_frequency"));
            // clean_cache works as a button: its click asks MTCache to clean the cache and returns
            // true to mark the click as handled.
            Preference clean_cache = (Preference) findPreference("clean_cache");
            clean_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MTCache.getInstance().cleanCache();
                    return true;
                }
            });
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * This fragment shows site preferences only.
     */
    public static class SitesPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sites);
            setHasOptionsMenu(true);
            // The shared listener has no branch for sitesList, so binding it only keeps its
            // summary in step with the chosen value.
            bindPreferenceSummaryToValue(findPreference("sitesList"));
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * This fragment shows units preferences only.
     */
    public static class UnitsPreferenceFragment extends PreferenceFragment {
        /**
         * A real change to use_site_units marks user units as changed and stores the new setting
         * in MTUtils. Either way, the seven unit lists are disabled while site units are used and
         * enabled otherwise.
         */
        private Preference.OnPreferenceChangeListener switchPreferenceListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(TAG, "Units ChangedSwitchPreference " + newValue.toString());
                if (preference.getKey().equals("use_site_units")) {
                    boolean use_site_units = (Boolean) newValue;
                    // Comparing with MTUtils keeps the replay from onCreate from raising the units
                    // flag when the stored setting already matches.
                    if (use_site_units != MTUtils.getInstance().isUseSiteUnits()) {
                        MTUtils.getInstance().setUserUnitsChanged(true);
                        MTUtils.getInstance().setUseSiteUnits(use_site_units);
                    }
                    if (use_site_units) {
                        findPreference("unitTemperature").setEnabled(false);
                        findPreference("unitDistance").setEnabled(false);
                        findPreference("unitPrecipitation").setEnabled(false);
                        findPreference("unitWind").setEnabled(false);
                        findPreference("unitPressure").setEnabled(false);
                        findPreference("unitCeiling").setEnabled(false);
                        findPreference("unitVisibility").setEnabled(false);
                    } else {
                        findPreference("unitTemperature").setEnabled(true);
                        findPreference("unitDistance").setEnabled(true);
                        findPreference("unitPrecipitation").setEnabled(true);
                        findPreference("unitWind").setEnabled(true);
                        findPreference("unitPressure").setEnabled(true);
                        findPreference("unitCeiling").setEnabled(true);
                        findPreference("unitVisibility").setEnabled(true);
                    }
                }
                return true;
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_units);
            setHasOptionsMenu(true);
            bindPreferenceSummaryToValue(findPreference("unitTemperature"));
            bindPreferenceSummaryToValue(findPreference("unitDistance"));
            bindPreferenceSummaryToValue(findPreference("unitPrecipitation"));
            bindPreferenceSummaryToValue(findPreference("unitWind"));
            bindPreferenceSummaryToValue(findPreference("unitPressure"));
            bindPreferenceSummaryToValue(findPreference("unitCeiling"));
            bindPreferenceSummaryToValue(findPreference("unitVisibility"));
            findPreference("use_site_units").setOnPreferenceChangeListener(this.switchPreferenceListener);
            // This must run after addPreferencesFromResource, because the listener looks up the
            // unit lists to enable or disable them. With nothing stored it takes true, so a first
            // open disables all seven lists.
            this.switchPreferenceListener.onPreferenceChange(findPreference("use_site_units"), PreferenceManager.getDefaultSharedPreferences(findPreference("use_site_units").getContext()).getBoolean(findPreference("use_site_units").getKey(), true));
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * This fragment shows languages preferences only.
     */
    public static class LanguagePreferenceFragment extends PreferenceFragment {
        /**
         * Mirrors the units switch for language: a real change to use_site_language sets the
         * site-language changed flag and stores the setting. The siteLanguage list is enabled only
         * while the switch is off.
         */
        private Preference.OnPreferenceChangeListener switchPreferenceListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.e(TAG, "Language ChangedSwitchPreference "+newValue.toString());
                if(preference.getKey().equals("use_site_language")){
                    boolean use_site_language = (Boolean) newValue;
                    if(use_site_language != MTUtils.getInstance().isUseSiteLanguage()) {
                        MTUtils.getInstance().setSiteLanguageChanged(true);
                        MTUtils.getInstance().setUseSiteLanguage(use_site_language);}
                    if(use_site_language) {
                        findPreference("siteLanguage").setEnabled(false);
                    } else {
                        findPreference("siteLanguage").setEnabled(true);
                    }
                }
                return true;
            }
        };
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_language);
            setHasOptionsMenu(true);
            // Both lists show the same display names. appLanguage takes its entry values from
            // getLocalesLanguages and siteLanguage from getLocalesCodes. Each values array must
            // line up index by index with the display array, since a summary is the entry at the
            // value's index.
            String[] localesLanguages = MTUtils.getInstance().getLocalesLanguages();
            String[] localesCodes = MTUtils.getInstance().getLocalesCodes();
            String[] localesLanguagesDisplay = MTUtils.getInstance().getLocalesLanguagesDisplay();
            ListPreference app = (ListPreference) findPreference("appLanguage");
            app.setEntries(localesLanguagesDisplay);
            app.setEntryValues(localesLanguages);
            ListPreference site = (ListPreference) findPreference("siteLanguage");
            site.setEntries(localesLanguagesDisplay);
            site.setEntryValues(localesCodes);
            // With nothing stored yet, the languages in use become the values, so that opening this
            // screen replays them rather than "" as a change.
            if (app.getValue() == null) { app.setValue(MTUtils.getInstance().getAppLanguage()); }
            if (site.getValue() == null) { site.setValue(MTUtils.getInstance().getSiteLanguage()); }
            // Bound after the defaults above, so the replay carries the language already in
            // MTUtils and raises no changed flag.
            bindPreferenceSummaryToValue(findPreference("appLanguage"));
            bindPreferenceSummaryToValue(findPreference("siteLanguage"));
            findPreference("use_site_language").setOnPreferenceChangeListener(this.switchPreferenceListener);
            // The stored use_site_language defaults to true, so on a first open the siteLanguage
            // list starts disabled.
            this.switchPreferenceListener.onPreferenceChange(findPreference("use_site_language"), PreferenceManager.getDefaultSharedPreferences(findPreference("use_site_language").getContext()).getBoolean(findPreference("use_site_language").getKey(), true));
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
