/*
 * Sets up app-wide state once per process start. It initialises the cache and Firebase Analytics,
 * creates the notification channel and logs whether a network is up. It then copies the stored
 * user preferences into the MTUtils singleton and starts the job service. The MTUtils singleton is
 * the state everything else here shares. On a configuration change, only the locale configuration
 * is re-applied.
 */
package com.jalvanex.jalvanex;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Locale;

public class JalvaNex extends Application {

    private FirebaseAnalytics firebaseAnalytics;

    private String TAG = "Application";

    /**
     * Reads the default SharedPreferences and pushes each setting into MTUtils. Any key that was
     * never stored falls back to a default that MTUtils computes, so the device locale must be
     * recorded before the language lookup.
     */
    public void refreshPreferences() {
        Log.i(TAG, "Getting preferences");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // This only writes true when the value is missing or already true, so a stored false is
        // never changed. In effect it just persists the key on the first run.
        if (prefs.getBoolean("FirstExecution", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("FirstExecution", true);
            editor.commit();
        }

        // The device language becomes the default app language, which the next lookup uses when
        // "appLanguage" was never stored.
        Locale phoneLanguage = getResources().getConfiguration().locale;
        Log.d(TAG, "Current Locale Language is " + phoneLanguage.getLanguage() + " (" + phoneLanguage.getDisplayLanguage() + ")");
        MTUtils.getInstance().setDefaultAppLanguage(phoneLanguage.getLanguage());


        String currentAppLanguage = prefs.getString("appLanguage", MTUtils.getInstance().getDefaultAppLanguage());
        MTUtils.setLocale(new Locale(currentAppLanguage));
        MTUtils.getInstance().setAppLanguage(currentAppLanguage);
        MTUtils.updateConfig(this, getBaseContext().getResources().getConfiguration());


        // The site id is kept as a string preference and parsed here. A non-numeric value throws
        // NumberFormatException and ends refreshPreferences before the remaining settings load.
        MTUtils.getInstance().setCurrentSite(Integer.parseInt(prefs.getString("sitesList", MTUtils.getInstance().getDefaultSite())));
        MTUtils.getInstance().setUseSiteLanguage(prefs.getBoolean("use_site_language", true));
        // The site language falls back to the site code of the app language, so setAppLanguage
        // must run first.
        String[] localesLanguages = MTUtils.getInstance().getLocalesLanguages();
        // The code is found by index: an app language at position 2 of getLocalesLanguages selects
        // getLocalesCodes()[2]. A language missing from that list gives indexOf -1, and the array
        // access throws.
        String appSiteCode = MTUtils.getInstance().getLocalesCodes()[Arrays.asList(localesLanguages).indexOf(MTUtils.getInstance().getAppLanguage())];
        MTUtils.getInstance().setSiteLanguage(prefs.getString("siteLanguage", appSiteCode));
        MTUtils.getInstance().setUserUnits(prefs);

        Log.i(TAG, "Preferences retrieved");
    }

    /**
     * Returns true only when an active network exists and reports connected. Here it feeds only
     * the startup log line.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Any exception is caught and logged, so a channel failure does not stop the rest of
     * loadSequence.
     */
    private void createNotificationChannel() {

        try {
            // Create the NotificationChannel, but only on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.channel_name);
                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), name, importance);
                channel.setDescription(description);
                // Register the channel with the system
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
                Log.i(TAG, "Notification channel created");
            } else {
                Log.i(TAG, "No notification channel is required on this device");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception while creating notification channel" + ex.toString());
        }
    }

    /**
     * The order matters. The cache and analytics are set first, and refreshPreferences runs before
     * startJobService, so MTUtils already holds the stored site, language and units when the job
     * service starts.
     */
    public void loadSequence() {

        Log.i("TAG", "Load sequence started");

        Log.i(TAG, "Initializing cache");
        MTCache.getInstance().initCache(this);

        Log.i(TAG, "Initializing Firebase Analytics Tracker");
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        MTUtils.getInstance().setAnalytics(firebaseAnalytics);

        createNotificationChannel();

        Log.i(TAG, "Network available" + isNetworkAvailable());


        refreshPreferences();


        MTUtils.getInstance().startJobService();


        Log.i("TAG", "Load sequence completed");
    }


    @Override
    public void onCreate() {
        Log.i(TAG, "Creating Jalvanex Application");
        super.onCreate();

        loadSequence();


    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        Log.d(TAG, "Updating Jalvanex Configuration");
        super.onConfigurationChanged(config);
        // Every new configuration goes through MTUtils.updateConfig, the same call
        // refreshPreferences makes at startup.
        MTUtils.updateConfig(this, config);
    }

}
