/*
 * Keeps the app's shared state in one singleton and provides helpers around it. The state covers
 * the site list, the user's location and distances, unit and language choices, the update check,
 * each site's triggers and variables, notification events, notification groups, dialog refreshers
 * and plain HTTP GET/POST calls. Network-backed getters look in the MTCache object store first,
 * then in its persisted string copy, and only then fetch from the server. On the main thread they
 * run that fetch in an AsyncTask and block on get(); on any other thread they call it directly.
 * checkNotifications drives the notification cycle: it refreshes triggers and variables, creates
 * or updates events for matching notifications, marks expired or cancelled ones, then posts or
 * cancels system notifications for every event flagged for update. The MTCache context must be set
 * before the preference and system-service paths run, and analytics must be set before events are
 * sent.
 */
package com.jalvanex.jalvanex;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton: the private constructor and the static ourInstance give every caller the same
 * mutable fields, so sites, triggers, variables and flags are global to the process.
 */
public class MTUtils {
    /**
     * Tag for every Log call in this class; it is static but not final.
     */
    private static String TAG = "MTUtils";

    /**
     * Broadcast action sent at the end of prefetchSite, whether or not the requested site was
     * found.
     */
    public static final String PREFETCHED = "Site Prefetched";

    /**
     * Built when the class loads, so the constructor's initLocales has finished before the first
     * getInstance call returns.
     */
    private static final MTUtils ourInstance = new MTUtils();

    // URLs (the central server can be pointed elsewhere with the jalvanex.server property)
    private String server = System.getProperty("jalvanex.server", "https://www.mt-app.example");
    /**
     * Field initialisers run in textual order, so server is already set when these URLs are built;
     * changing the jalvanex.server property after the singleton exists does not change them.
     */
    private String sitesListUrl = server + "/app/users.php";
    private String bugReportUrl = server + "/app/report.php";
    private String versionUrl = server + "/app/version.txt";
    /**
     * Inserted as the download link in the about and new-version dialogs.
     */
    private String latestAPKUrl ="https://play.google.com/apps/testing/com.jalvanex.jalvanex";
    /**
     * Shown as the app page link in the about dialog.
     */
    private String appInfoUrl = "https://www.mt-app.example/dev/app.php";
    /**
     * Used for the credits link and as the fallback base URL when the current site cannot be
     * resolved in getCurrentSiteUrl.
     */
    private String jalvanexUrl = "http://www.jalvanex.com";
    private String privacyUrl = "https://www.mt-app.example/privacy_policy.html";

    // Sites
    private boolean userLocated = false;
    /**
     * Until a location arrives, distances are measured from latitude 0, longitude 0 and altitude
     * 0.
     */
    private double userLat = 0;
    private double userLon = 0;
    private double userAlt = 0;
    /**
     * Expected to be "distance", "name", "default" or "lastAccessed"; any other value is stored
     * but applies no sort.
     */
    private String currentSitesSorting = "name";
    /**
     * Site id that was current before the last setCurrentSite; prefetchSite compares it with the
     * current site to decide whether units must be sent again.
     */
    private int oldSite = 0;

    // Units
    private boolean userUnitsChanged = false;
    /**
     * Chooses whether the conditions dialog and the unit query sent to the server use the current
     * site's units (true) or userUnits (false).
     */
    private boolean useSiteUnits = true;

    // Language
    private boolean siteLanguageChanged = false;
    /**
     * When false, updateUserUnits appends siteLanguage as a lang parameter to the query it sends.
     */
    private boolean useSiteLanguage = true;
    /**
     * Sent only as described above; no other code in the class reads it.
     */
    private String siteLanguage = "en";

    // Behavior
    private MTUnits userUnits = new MTUnits();
    /**
     * Parsed with Integer.parseInt in getCurrentSite, so it must hold a decimal integer or that
     * call throws.
     */
    private String defaultSite = "3";

    // Version Information
    private String version = "0";
    /**
     * Compared as a string with version in refreshAbout; "0" stays until a version reply is parsed
     * or read from cache.
     */
    private String latestVersion = "0";
    /**
     * Filled from the "notes" key of the version reply and rendered as HTML in the new-version
     * dialog.
     */
    private String latestVersionNotes = "";

    // GA analytics
    private FirebaseAnalytics analytics;

    /**
     * Set by callers; while it is true, checkNotifications updates events but does not post them
     * to the notification bar.
     */
    private boolean appVisible = false;

    // Translations
    private String defaultAppLanguage = "en";
    private boolean appLanguageChanged = false;
    /**
     * Language used to sort locales and to show their display names; it does not have to be one of
     * the listed locales.
     */
    private String appLanguage = "en";

    // Content views
    private ImageView webcamImage;
    /**
     * Assigned inside the map-ready callback of refreshSiteInfo, so it is null until the first map
     * has loaded.
     */
    private GoogleMap siteLocationMap;

    // Progress
    ProgressBar progressBar;
    /**
     * Both progress views are package-private and may be null; every use below posts to the main
     * looper and checks for null before posting.
     */
    TextView progressText;

    // Lists
    ArrayList<Site> sites = new ArrayList<>();
    /**
     * Rebuilt by initLocales; getLocales sorts this same list in place.
     */
    ArrayList<MTLocale> locales = new ArrayList<>();
    /**
     * Replaced with a fresh list by updateTriggers before each fetch, then filled by
     * updateTriggersTask.
     */
    ArrayList<MTTrigger> triggers = new ArrayList<>();
    /**
     * Null until updateVariablesTask parses a reply; formatNotificationMessage leaves messages
     * unchanged while it is null.
     */
    JSONObject variables;

    // Locale
    private static Locale sLocale;


    public static MTUtils getInstance() {
        return ourInstance;
    }

    /**
     * Only locales need setting up at construction; the other fields come from their initialisers
     * and later setters.
     */
    private MTUtils() {
        // Init Locales
        initLocales();
    }

    /**
     * The label is the current site's page name, so the current site must resolve; getSiteById
     * returns null otherwise and this line throws.
     */
    public void sendGAEvent(String category, String action) {
        String label = getInstance().getSiteById(getInstance().getCurrentSite()).getPageName();
        sendGAEvent(category, action, label);
    }

    /**
     * Every call is logged under one event name; category, action and label travel only as bundle
     * parameters, so reports must group by those parameters.
     */
    public void sendGAEvent(String category, String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("action", action);
        bundle.putString("label", label);

        // Fixed event name shared by all calls.
        String event = "xyz_event";
        getAnalytics().logEvent(event, bundle);
    }

    // Supported locales (Jalvanex code, language, country)
    public void initLocales() {
        // Empty list
        locales.clear();
        // Each entry is (app code, ISO language, country); the app code is not always the
        // language, for example "us" maps to "en"/"GB" and "il" to "iw"/"IL". clear() above keeps
        // repeated calls from adding duplicates.
        locales.add(new MTLocale("al", "sq", "AL"));
        locales.add(new MTLocale("bg", "bg", "BG"));
        locales.add(new MTLocale("ct", "ca", "CT"));
        locales.add(new MTLocale("cz", "cs", "CZ"));
        locales.add(new MTLocale("de", "de", "DE"));
        locales.add(new MTLocale("dk", "da", "DK"));
        locales.add(new MTLocale("ee", "et", "EE"));
        // The English entry carries country GB, so its flag from localeToEmoji is built from "GB".
        locales.add(new MTLocale("us", "en", "GB"));
        locales.add(new MTLocale("es", "es", "ES"));
        locales.add(new MTLocale("fi", "fi", "FI"));
        locales.add(new MTLocale("nl", "nl", "NL"));
        locales.add(new MTLocale("fr", "fr", "FR"));
        locales.add(new MTLocale("gr", "el", "GR"));
        locales.add(new MTLocale("hr", "hr", "HR"));
        locales.add(new MTLocale("hu", "hu", "HU"));
        // Uses the legacy ISO code "iw" for Hebrew; setDefaultAppLanguage must therefore be given
        // "iw" to accept it.
        locales.add(new MTLocale("il", "iw", "IL"));
        locales.add(new MTLocale("it", "it", "IT"));
        locales.add(new MTLocale("jp", "ja", "JP"));
        locales.add(new MTLocale("lt", "lt", "LT"));
        locales.add(new MTLocale("no", "nb", "NO"));
        locales.add(new MTLocale("pl", "pl", "PL"));
        locales.add(new MTLocale("pt", "pt", "PT"));
        locales.add(new MTLocale("ro", "ro", "RO"));
        locales.add(new MTLocale("rs", "sr", "RS"));
        locales.add(new MTLocale("se", "sv", "SE"));
        locales.add(new MTLocale("si", "sl", "SI"));
        locales.add(new MTLocale("sk", "sk", "SK"));
    }
    // Notification Events per siteId

    public int getNewNotificationEventId() {
        // This will keep a trace of id's needed to have new notification events
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MTCache.getInstance().getContext());
        // Reads a counter persisted under "eventId" in default preferences, starting from 0, so
        // the first call returns 1. getNotificationEvents scans ids 1 through this counter, so an
        // event stored under a higher id is never read back.
        int currentId = preferences.getInt("eventId", 0);
        currentId++;

        // Save new id to preferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("eventId", currentId);
        // commit() writes synchronously, so the next caller, even on another thread, reads the
        // incremented value.
        editor.commit();

        return currentId;
    }

    /**
     * Parses a JSON object with optional "version" and "notes" keys; each key present updates the
     * field and its MTCache object, each key absent keeps the previous value. An empty string,
     * which getUrl returns on failure, fails parsing and is only logged.
     */
    public void createLatestVersion(String result) {
        try {
            Log.d(TAG, "Latest version JSON  =  " + result);
            JSONObject jsonObj = new JSONObject(result);

            // Check version in response
            if (jsonObj.has("version")) {
                // Stored as an object so later getLatestVersion calls take the first, cheapest
                // lookup path.
                latestVersion = jsonObj.getString("version");
                // Save to cache
                MTCache.getInstance().putObject("latestVersion", latestVersion);
            }
            if (jsonObj.has("notes")) {
                latestVersionNotes = jsonObj.getString("notes");
                // Save to cache
                MTCache.getInstance().putObject("latestVersionNotes", latestVersionNotes);
            }
            Log.d("Version", "Latest version is  " + latestVersion + " with notes " + latestVersionNotes);
        } catch (final JSONException e) {
            Log.w(TAG, "Latest Version JSONException: " + e.toString());
        }
    }

    /**
     * Runs the network request on the calling thread, so it must not be called on the main thread;
     * getLatestVersion chooses between this and an AsyncTask.
     */
    public void getLatestVersionTask() {
        // getUrl returns "" on any HTTP or I/O failure; that empty string is cached and then fails
        // JSON parsing.
        String result = MTUtils.getInstance().getUrl(versionUrl);
        // Save to cache
        MTCache.getInstance().put("LatestVersion", result);
        // The raw reply is cached under "LatestVersion" before parsing, so a later
        // getLatestVersion can rebuild the fields from it without the network.
        createLatestVersion(result);
    }

    /**
     * True on any thread whose looper is not the main one, including threads with no looper, where
     * myLooper() returns null.
     */
    public boolean isAsync() {
        return Looper.myLooper() != Looper.getMainLooper();
    }
    /**
     * Lookup order: version and notes as cached objects, then the raw reply cached as a string and
     * re-parsed, then the network. Each level runs only if the one before threw MTCacheException.
     */
    public String getLatestVersion() {
        try {
            // Both casts must succeed; if either key is missing, the exception skips to the string
            // cache for both values.
            latestVersion = (String) MTCache.getInstance().getObject("latestVersion");
            latestVersionNotes = (String) MTCache.getInstance().getObject("latestVersionNotes");
        } catch (MTCacheException e) {
            try {
                // Rebuilds both the fields and the object cache through createLatestVersion.
                String result = MTCache.getInstance().get("LatestVersion");
                createLatestVersion(result);
            } catch (MTCacheException f) {
                Log.d(TAG, f.toString());
                // No version in cache, get it from url
                if (!isAsync()) {
                    // Get from URL
                    try {
                        // Background task to get latestVersion
                        class GetVersionFromUrl extends AsyncTask<String, String, Void> {
                            String result = "";

                            @Override
                            protected Void doInBackground(String... params) {
                                // Get version from Url
                                getLatestVersionTask();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void v) {

                            }
                        }
                        // get() blocks the calling main thread until the background fetch
                        // finishes, which can take up to the getUrl connect and read timeouts; the
                        // task only exists so the request itself does not run on the main thread.
                        new GetVersionFromUrl().execute().get();

                    } catch (InterruptedException interruptedException) {
                        Log.e(TAG, "InterruptedException " + interruptedException.toString());
                    } catch (ExecutionException executionException) {
                        Log.e(TAG, "ExecutionException " + executionException.toString());
                    }
                } else {
                    // Already off the main thread, so the fetch runs inline.
                    getLatestVersionTask();
                }
            }
        }
        // Returns the field as it stands, which stays "0" when every lookup failed.
        return latestVersion;
    }
    public int getOldSite() {
        return oldSite;
    }

    public void setOldSite(int oldSite) {
        // Also assigned by setCurrentSite, which records the previous site before switching.
        this.oldSite = oldSite;
    }

    /**
     * Schedules MTNotificationJobService with job id 1 and a minimum delay of 1000 ms. Scheduling
     * again with the same id replaces a pending job, so repeated calls never stack jobs.
     */
    public void startJobService() {
        Log.i(TAG, "Starting Notification Job Service");
        JobInfo.Builder builder;

        // Requires MTCache to hold a context; the scheduler is taken from that context's system
        // services.
        JobScheduler jobScheduler = (JobScheduler) MTCache.getInstance().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final String packageName = MTCache.getInstance().getContext().getPackageName();
        final ComponentName component = new ComponentName(packageName, MTNotificationJobService.class.getName());
        builder = new JobInfo.Builder(1, component);
        builder.setMinimumLatency(1000); // wait 1 sec

        // schedule() returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so any value of zero or
        // below means the job was not accepted.
        int State = jobScheduler.schedule(builder.build());
        if (State <= 0) {
            Log.e(TAG, "Some error while scheduling the job");
        }
    }

    /**
     * Persists every field of an event under keys "event<id>-<siteId><Field>"; for event 4 of site
     * 3 the message key is "event4-3Message". Writing again with the same id and site overwrites
     * in place, so this serves both creation and every update, and commit() makes the write
     * synchronous.
     */
    public void addNotificationEvent(MTNotificationEvent event) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MTCache.getInstance().getContext());
        // Add the event now
        SharedPreferences.Editor editor = preferences.edit();

        // Event in preferences
        editor.putInt("event" + event.getId() + "-" + event.getSiteId() + "Id", event.getId());
        editor.putString("event" + event.getId() + "-" + event.getSiteId() + "NotificationId", event.getNotificationId());
        editor.putString("event" + event.getId() + "-" + event.getSiteId() + "Message",event.getMessage());
        editor.putLong("event" + event.getId() + "-" + event.getSiteId() + "LastVisible", event.getLastVisible());
        editor.putLong("event" + event.getId() + "-" + event.getSiteId() + "LastTriggered", event.getLastTriggered());
        editor.putBoolean("event" + event.getId() + "-" + event.getSiteId() + "Visible", event.isVisible());
        editor.putBoolean("event" + event.getId() + "-" + event.getSiteId() + "Update", event.isUpdate());
        editor.putBoolean("event" + event.getId() + "-" + event.getSiteId() + "Read", event.isRead());
        editor.putBoolean("event" + event.getId() + "-" + event.getSiteId() + "Viewed", event.isViewed());
        editor.putBoolean("event" + event.getId() + "-" + event.getSiteId() + "Hidden", event.isHidden());

        editor.commit();
        Log.d(TAG, "Added event " + event.getId() + " for site " +  event.getSiteId() + " update = " + event.isUpdate() + " visible = " + event.isVisible());
    }

    /**
     * Counts events whose Viewed flag is false, using the default filters of getNotificationEvents
     * (hidden events included, disallowed notifications excluded).
     */
    public int getUnviewedNotificationEventsCount(int siteId) {
        int count = 0;
        ArrayList<MTNotificationEvent> events = getNotificationEvents(siteId);
        for (int i=0; i<events.size(); i++) {
            if (!events.get(i).isViewed()) { count++; }
        }
        return count;
    }

    /**
     * Returns hidden events too, but only those whose notification is allowed.
     */
    public ArrayList<MTNotificationEvent> getNotificationEvents(int siteId) {
        return getNotificationEvents(siteId, false);
    }

    /**
     * Keeps only events of allowed notifications.
     */
    public ArrayList<MTNotificationEvent> getNotificationEvents(int siteId, boolean onlyVisible) {
        return getNotificationEvents(siteId, onlyVisible, true);
    }

    /**
     * Rebuilds a site's events from preferences by probing every id from 1 to the stored counter.
     * An id with no "Id" key reads the default -1 and is skipped, so gaps in the numbering are
     * tolerated.
     */
    public ArrayList<MTNotificationEvent> getNotificationEvents(int siteId, boolean onlyVisible, boolean onlyAllowed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MTCache.getInstance().getContext());
        int eventId = preferences.getInt("eventId", 0);

        ArrayList<MTNotificationEvent> events = new ArrayList<>();

        for (int i = 1; i <= eventId; i++) {
            // Fresh template per id; its site id is used to build the keys read below, so each
            // probe reads only the requested site's entries.
            MTNotificationEvent event = new MTNotificationEvent(siteId, false);
            int id = preferences.getInt("event" + i + "-" + event.getSiteId() + "Id", -1);
            if (id >= 0) {
                // Hidden is read before anything else so filtered events skip all other reads.
                boolean hidden = preferences.getBoolean("event" + i + "-" + event.getSiteId() + "Hidden", false);
                // onlyVisible excludes events whose Hidden flag is set; the separate Visible flag
                // is loaded into the event but not used for filtering here.
                if (!onlyVisible || (onlyVisible && !hidden)) {
                    event.setId(id);
                    event.setSiteId(siteId);
                    event.setNotificationId(preferences.getString("event" + i + "-" + event.getSiteId() + "NotificationId", null));
                    event.setMessage(preferences.getString("event" + i + "-" + event.getSiteId() + "Message", null));
                    event.setVisible(preferences.getBoolean("event" + i + "-" + event.getSiteId() + "Visible", false));
                    event.setLastVisible(preferences.getLong("event" + i + "-" + event.getSiteId() + "LastVisible", 0));
                    event.setLastTriggered(preferences.getLong("event" + i + "-" + event.getSiteId() + "LastTriggered", 0));
                    event.setUpdate(preferences.getBoolean("event" + i + "-" + event.getSiteId() + "Update", false));
                    event.setRead(preferences.getBoolean("event" + i + "-" + event.getSiteId() + "Read", false));
                    event.setViewed(preferences.getBoolean("event" + i + "-" + event.getSiteId() + "Viewed", false));
                    event.setHidden(preferences.getBoolean("event" + i + "-" + event.getSiteId() + "Hidden", false));

                    // An event counts as allowed only when both the site and its notification
                    // settings entry exist and that notification is allowed; a missing site or
                    // notification leaves isAllowed false.
                    Site site = getSiteById(siteId);
                    boolean isAllowed = false;
                    if (site != null) {
                        MTNotification notification = site.getSettings().getNotification(event.getNotificationId());
                        if (notification != null) {
                            isAllowed = notification.isAllowed();
                            Log.d(TAG, "Notification " + notification.getId() + "is allowed = " + notification.isAllowed());
                        } else {
                            Log.d(TAG," Notification " + event.getNotificationId() + " is null");
                        }
                    } else {
                        Log.d(TAG," Site " + " " + siteId +  " is null");
                    }

                    // Add event only if Notification is allowed, unless all are asked for
                    if (isAllowed || !onlyAllowed) {
                        // With onlyAllowed false, events of removed or disallowed notifications
                        // are returned too; checkNotifications relies on this to cancel them.
                        events.add(event);
                    }
                }
            }
        }

        return events;
    }

    // Trigger
    public ArrayList<MTTrigger> getTriggers() { return triggers; }

    //    variables
    public JSONObject getVariables() { return variables; }
    /**
     * Replaces every "%%key%%" in the message with that variable's value; with variables
     * {"temp":"21"}, "Now %%temp%% C" becomes "Now 21 C". Placeholders with no matching key stay
     * as written, and a null variables object returns the message unchanged.
     */
    public String formatNotificationMessage(String message) {
        // Replace every %%key%% with the value of the variable
        if (MTUtils.getInstance().getVariables()!= null) {
            // A JSONException stops the loop, so keys processed before it stay replaced and the
            // rest do not.
            try {
                Iterator<String> iterator = MTUtils.getInstance().getVariables().keys();

                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    String value = MTUtils.getInstance().getVariables().getString(key);
                    // String.replace swaps every occurrence, so a key used twice in the message is
                    // filled twice.
                    message = message.replace("%%" + key + "%%", value);
                }
            } catch (JSONException e) {
                Log.e(TAG, " Format Message JSONException " + e.toString());
            }
        }
        return message;
    }

    /**
     * Overrides whatever updateVariablesTask last stored.
     */
    public void setVariables(JSONObject variables) {
        this.variables = variables;
    }

    /**
     * Fetches on the calling thread and replaces variables only when the reply parses; an empty or
     * invalid reply keeps the previous object.
     */
    public void updateVariablesTask(String url) {
        String result = getInstance().getUrl(url);
        try {
            Log.d(TAG, " Variables JSON result =  " + result);
            // The reply must be a single JSON object whose keys are the placeholder names used by
            // formatNotificationMessage.
            variables = new JSONObject(result);
        } catch (final JSONException e) {
            Log.w(TAG, " Variables JSONException " + e.toString());
        }
    }

    /**
     * Loads the current site's variables file; on the main thread it blocks until the background
     * fetch ends, elsewhere it fetches inline.
     */
    public void updateVariables() {
        // The path is appended directly, so the site URL is expected to end with a slash; when no
        // site resolves, the fallback URL from getCurrentSiteUrl is used.
        final String url = getInstance().getCurrentSiteUrl() + "plugins/triggers/variables.txt";
        if (!isAsync()) {
            try {
                // Background task to get Variables for site
                class GetVariablesFromUrl extends AsyncTask<String, String, Void> {
                    @Override
                    protected void onPreExecute() {}

                    @Override
                    protected Void doInBackground(String... params) {
                        updateVariablesTask(url);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                    }
                }
                // Blocks the caller until the task finishes, so variables are fresh when this
                // method returns.
                new GetVariablesFromUrl().execute().get();

            }
            catch (InterruptedException interruptedException) {
                Log.e(TAG, "InterruptedException " + interruptedException.toString());
            }
            catch (ExecutionException executionException) {
                Log.e(TAG, "ExecutionException " + executionException.toString());
            }
        } else {
            // Same work without the AsyncTask, since this thread may perform network calls.
            updateVariablesTask(url);
        }
    }

    /**
     * Parses a JSON object with "numTriggers" and one entry per index under keys "1" to "n",
     * appending each present entry to triggers. The list is not cleared here; updateTriggers
     * provides a fresh list. A missing count leaves numTriggers 0 and adds nothing.
     */
    public void updateTriggersTask(String url) {
        String result = getInstance().getUrl(url);
        try {
            Log.d(TAG, " Triggers JSON result =  " + result);
            JSONObject jsonObj = new JSONObject(result);
            // Stays 0 when the count key is absent, so the loop below does not run.
            int numTriggers = 0;

            if (jsonObj.has("numTriggers")) {
                numTriggers = jsonObj.getInt("numTriggers");
            }
            // Indexes start at 1; with numTriggers 3, keys "1", "2" and "3" are looked up and any
            // missing one is skipped.
            for (int i = 1; i <= numTriggers; i++) {
                // Builds the decimal key string, for example "2" for i = 2.
                if (jsonObj.has(new Integer(i).toString())) {
                    // The trigger starts with its index; each field is then set only when its key
                    // is present, so absent fields keep the constructor defaults.
                    MTTrigger trigger = new MTTrigger(i);
                    JSONObject triggerObj = jsonObj.getJSONObject(new Integer(i).toString());
                    if (triggerObj.has("Id")) {trigger.setId(triggerObj.getString("Id"));}
                    if (triggerObj.has("Name")) {trigger.setName(triggerObj.getString("Name"));}
                    if (triggerObj.has("Description")) {trigger.setDescription(triggerObj.getString("Description"));}
                    if (triggerObj.has("Result")) {trigger.setResult(triggerObj.getBoolean("Result"));}
                    if (triggerObj.has("Updated")) {trigger.setUpdated(triggerObj.getLong("Updated"));}
                    // Add it to list
                    triggers.add(trigger);
                }
            }

        } catch (final JSONException e) {
            Log.w(TAG, "JSONException " + e.toString());
        }
    }

    /**
     * Replaces the list before fetching, so getTrigger sees no triggers while the fetch runs and
     * after a failed one, and a notification whose trigger is missing is skipped in
     * checkNotifications.
     */
    public void updateTriggers() {
        triggers = new ArrayList<>();
        // Same slash-joined site URL scheme as the variables file.
        final String url = getInstance().getCurrentSiteUrl() + "plugins/triggers/triggers.txt";
        if (!isAsync()) {
            try {
                // Background task to get Triggers for site
                class GetTriggersFromUrl extends AsyncTask<String, String, Void> {

                    @Override
                    protected void onPreExecute() {}

                    @Override
                    protected Void doInBackground(String... params) {
                        updateTriggersTask(url);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                    }
                }
                // Blocks until parsing has filled the new list.
                new GetTriggersFromUrl().execute().get();

            } catch (InterruptedException interruptedException) {
                Log.e(TAG, "InterruptedException " + interruptedException.toString());
            } catch (ExecutionException executionException) {
                Log.e(TAG, "ExecutionException " + executionException.toString());
            }
        } else {
            // Off the main thread the fetch and parse run inline.
            updateTriggersTask(url);
        }

        // Logs each loaded trigger for debugging; no state changes.
        for (int i=0; i< getInstance().getTriggers().size(); i++) {
            Log.d(TAG, "Triggers " + i + "= " + getInstance().getTriggers().get(i).getId() + " (" + getInstance().getTriggers().get(i).getName() + ") - Result : " + getInstance().getTriggers().get(i).isResult());
        }
    }

    /**
     * Linear scan over the current triggers; when ids repeat the last match wins, and the result
     * is null when none matches.
     */
    public MTTrigger getTrigger(String id) {
        MTTrigger trigger = null;
        for (int i=0; i<triggers.size(); i++) {
            // The stored id is compared by equals, so every trigger is expected to carry a
            // non-null id.
            if (triggers.get(i).getId().equals(id)) {
                trigger = triggers.get(i);
            }
        }
        // Null here makes checkNotifications skip the notification and its cancel check.
        return trigger;
    }

    // locales
    public ArrayList<MTLocale> getLocales() {
        // Sorts the shared list in place by each language's display name in the app language, so
        // the arrays built by the three methods below line up index by index when the app language
        // does not change between calls.
        Collections.sort(locales, new Comparator<MTLocale>() {
            @Override
            public int compare(MTLocale o1, MTLocale o2) {
                // A new Locale is built on every comparison from the current app language.
                Locale locale = new Locale(MTUtils.getInstance().getAppLanguage());

                // With app language "en", "French" sorts before "German"; with another app
                // language the order follows the translated names.
                return o1.getLocale().getDisplayLanguage(locale).compareTo(o2.getLocale().getDisplayLanguage(locale));
            }
        });

        return locales;
    }
    /**
     * Returns the ISO language of each locale in sorted order.
     */
    public String[] getLocalesLanguages() {
        ArrayList<MTLocale> locales = getLocales();
        String[] result = new String[locales.size()];
        for (int i = 0; i < locales.size(); i++) {
            result[i] = locales.get(i).getLanguage();
        }
        return result;
    }
    /**
     * Returns each locale's app code, aligned with getLocalesLanguages by index.
     */
    public String[] getLocalesCodes() {
        ArrayList<MTLocale> locales = getLocales();
        String[] result = new String[locales.size()];
        for (int i = 0; i < locales.size(); i++) {
            result[i] = locales.get(i).getMTCode();
        }
        return result;
    }

    /**
     * Returns display labels for a picker: a flag followed by the language name in the app
     * language.
     */
    public String[] getLocalesLanguagesDisplay() {
        ArrayList<MTLocale> locales = getLocales();
        String[] result = new String[locales.size()];
        for (int i = 0; i < locales.size(); i++) {
            // The flag comes from the country column, so "us"/"en"/"GB" shows the GB flag.
            result[i] = localeToEmoji(locales.get(i).getCountry()) + " " + locales.get(i).getLocale().getDisplayLanguage(new Locale(appLanguage));
        }
        return result;
    }

    // Two-letter country code to flag emoji (regional indicator symbols)
    public String localeToEmoji(String locale) {
        // Maps 'A' (65) to the first regional indicator symbol, so each uppercase ASCII letter
        // moves to its matching indicator.
        int offset = 127462 - 65;
        // "GB" gives 71 + 127397 = 127468 and then 66 + 127397 = 127463; the pair renders as a
        // flag. Lowercase letters land outside the indicator range, and fewer than two characters
        // throws.
        int firstChar = Character.codePointAt(locale, 0) + offset;
        int secondChar = Character.codePointAt(locale, 1) + offset;
        // toChars is needed because these code points are above U+FFFF and take two Java chars
        // each.
        String emoji = new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));

        return emoji;
    }


    public boolean isAppLanguageChanged() {
        return appLanguageChanged;
    }

    public void setAppLanguageChanged(boolean appLanguageChanged) {
        this.appLanguageChanged = appLanguageChanged;
    }

    public String getSiteLanguage() {
        return siteLanguage;
    }

    public void setSiteLanguage(String siteLanguage) {
        this.siteLanguage = siteLanguage;
    }

    public boolean isSiteLanguageChanged() {
        return siteLanguageChanged;
    }

    public void setSiteLanguageChanged(boolean siteLanguageChanged) {
        this.siteLanguageChanged = siteLanguageChanged;
    }

    public boolean isUseSiteLanguage() {
        return useSiteLanguage;
    }

    public void setUseSiteLanguage(boolean useSiteLanguage) {
        this.useSiteLanguage = useSiteLanguage;
    }

    public String getDefaultAppLanguage() {
        return defaultAppLanguage;
    }

    /**
     * Accepts only a language that appears in the locale list's language column (such as "en" or
     * "iw"); anything else is ignored without notice.
     */
    public void setDefaultAppLanguage(String defaultAppLanguage) {
        boolean found = false;
        // The scan keeps going after a match; only the found flag matters.
        for (int i = 0; i < locales.size(); i++) {
            if (locales.get(i).getLanguage().equals(defaultAppLanguage)) {
                found = true;
            }
        }
        // An unknown language leaves the previous default untouched.
        if (found) {
            this.defaultAppLanguage = defaultAppLanguage;
        }
    }

    public String getAppLanguage() {
        return appLanguage;
    }

    public void setAppLanguage(String appLanguage) {
        this.appLanguage = appLanguage;
    }

    public ImageView getWebcamImage() {
        return webcamImage;
    }

    public void setWebcamImage(ImageView webcamImage) {
        this.webcamImage = webcamImage;
    }

    public boolean isUseSiteUnits() {
        return useSiteUnits;
    }

    /**
     * When enabling site units, calls getCurrentUnits on the current site and discards its result,
     * so the call is made only for what it does inside Site; disabling skips that lookup.
     */
    public void setUseSiteUnits(boolean useSiteUnits) {
        if (useSiteUnits) {
            Site site = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite());
            if (site != null) {
                site.getCurrentUnits();
            }
        }
        // Stored last, so the site lookup above runs while the old value is still set.
        this.useSiteUnits = useSiteUnits;
    }

    public String getDefaultSite() {
        return defaultSite;
    }

    public void setDefaultSite(String defaultSite) {
        this.defaultSite = defaultSite;
    }

    /**
     * Sets the title at once and starts an asynchronous image download; DownloadImageTask later
     * puts the bitmap into webcamImage, which must already be set. The current site must resolve,
     * or these lines throw.
     */
    public void refreshWebcam(final AlertDialog dialog) {
        // Title and URL both come from the current site's settings.
        dialog.setTitle(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getWebcamHeader());
        // The task runs in the background and this method returns before the image arrives.
        new DownloadImageTask().execute(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getWebcamURL());
    }

    /**
     * Fills the conditions dialog with the current site's latest readings, converted into site or
     * user units and labelled with unitFormatter. Values go through convertor, so each is rounded
     * to one decimal before display: 21.04 °C shown in °F becomes 69.9.
     */
    public void refreshConditions(AlertDialog dialog) {
        Log.d(TAG, "Refreshing conditions dialog");

        // Default MTUnits stand for the units the readings arrive in; every conversion goes from
        // these units to the chosen target.
        MTUnits units = new MTUnits(); // Will contain source units

        // Get target from user/site units
        MTUnits userUnits;
        // The unit choice follows useSiteUnits, the same flag that updateUserUnits reads.
        if (isUseSiteUnits()) {
            userUnits = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getCurrentUnits();
            Log.d(TAG, "Conditions dialog will use Site Units");
        } else {
            userUnits = MTUtils.getInstance().getUserUnits();
            Log.d(TAG, "Conditions dialog will use User Units");
        }

        // Latest Conditions
        Conditions currentConditions = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getConditions();

        // The timestamp block has its own try, so a bad time or time zone blanks only the
        // timestamp while the readings below still fill in.
        try {
            // getU is taken as seconds since the epoch and scaled to milliseconds, so 3600 becomes
            // 3,600,000 ms.
            Date date = new Date(currentConditions.getU() * 1000L);
            // Only the time of day is shown; without a zone set below it uses the device's default
            // zone.
            DateFormat format = new SimpleDateFormat("HH:mm:ss"); // the format of your date
            // Set timezone if not empty
            if (!MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getTimeZone().equals("")) {
                // An empty setting keeps the device zone; TimeZone.getTimeZone returns GMT for an
                // ID it does not know.
                format.setTimeZone(TimeZone.getTimeZone(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getTimeZone()));
            }
            String date_string = format.format(date);

            ((TextView) dialog.findViewById(R.id.conditionsTimestamp)).setText(date_string);
        } catch (Exception e) {
            // Any failure, including missing conditions or settings, ends here and the timestamp
            // is cleared; the value lines after this block still run.
            Log.e(TAG, "Error while formatting date for current conditions " + e.toString());
            ((TextView) dialog.findViewById(R.id.conditionsTimestamp)).setText("");
        }
        ((TextView) dialog.findViewById(R.id.conditionsTempValue)).setText(new Double(MTUtils.getInstance().convertor(currentConditions.getT(), units.getTemperature(), userUnits.getTemperature())).toString());
        ((TextView) dialog.findViewById(R.id.conditionsTempUnit)).setText(MTUtils.getInstance().unitFormatter(userUnits.getTemperature()));

        ((TextView) dialog.findViewById(R.id.conditionsHumValue)).setText(new Double(currentConditions.getH()).toString());
        ((TextView) dialog.findViewById(R.id.conditionsHumUnit)).setText("%");

        ((TextView) dialog.findViewById(R.id.conditionsPressureValue)).setText(new Double(MTUtils.getInstance().convertor(currentConditions.getP(), units.getPressure(), userUnits.getPressure())).toString());
        ((TextView) dialog.findViewById(R.id.conditionsPressureUnit)).setText(MTUtils.getInstance().unitFormatter(userUnits.getPressure()));

        ((TextView) dialog.findViewById(R.id.conditionsWindValue)).setText(new Double(MTUtils.getInstance().convertor(currentConditions.getW(), units.getWind(), userUnits.getWind())).toString());
        ((TextView) dialog.findViewById(R.id.conditionsWindUnit)).setText(MTUtils.getInstance().unitFormatter(userUnits.getWind()));

        ((TextView) dialog.findViewById(R.id.conditionsGustValue)).setText(new Double(MTUtils.getInstance().convertor(currentConditions.getG(), units.getWind(), userUnits.getWind())).toString());
        ((TextView) dialog.findViewById(R.id.conditionsGustUnit)).setText(MTUtils.getInstance().unitFormatter(userUnits.getWind()));

        ((TextView) dialog.findViewById(R.id.conditionsRainValue)).setText(new Double(MTUtils.getInstance().convertor(currentConditions.getR(), units.getPrecipitation(), userUnits.getPrecipitation())).toString() + " " + MTUtils.getInstance().unitFormatter(userUnits.getPrecipitation()));

        ((TextView) dialog.findViewById(R.id.conditionsRainRateValue)).setText(new Double(MTUtils.getInstance().convertor(currentConditions.getRR(), units.getPrecipitation(), userUnits.getPrecipitation())).toString() + " " + MTUtils.getInstance().unitFormatter(userUnits.getPrecipitation()) + "/h");

        ((TextView) dialog.findViewById(R.id.conditionsDewValue)).setText(new Double(MTUtils.getInstance().convertor(currentConditions.getD(), units.getTemperature(), userUnits.getTemperature())).toString());
        ((TextView) dialog.findViewById(R.id.conditionsDewUnit)).setText(MTUtils.getInstance().unitFormatter(userUnits.getTemperature()));

        ((TextView) dialog.findViewById(R.id.conditionsApparentValue)).setText(new Double(MTUtils.getInstance().convertor(currentConditions.getA(), units.getTemperature(), userUnits.getTemperature())).toString());
        ((TextView) dialog.findViewById(R.id.conditionsApparentUnit)).setText(MTUtils.getInstance().unitFormatter(userUnits.getTemperature()));
    }

    // Show About Dialog
    public void refreshAbout(AlertDialog dialog, final View.OnClickListener reportBugListener) {
        // Builds the about dialog: version lines, update link, reminder checkbox, bug-report
        // button, credits and privacy links, all rendered from HTML string resources.
        Log.d(TAG, "Refreshing about dialog");

        // Version
        String versionText = dialog.getContext().getString(R.string.app_version, MTUtils.getInstance().getVersion());
        // New Version
        if (version.compareTo(latestVersion) != 0) {
            // Reached when version differs from latestVersion in any way, not only when it is
            // older; the field is compared as it stands, and getLatestVersion, which may load it,
            // runs only inside this branch.
            versionText = versionText + "<br>" + dialog.getContext().getString(R.string.app_latest_version, MTUtils.getInstance().getLatestVersion());
            versionText = versionText + "<br>" + dialog.getContext().getString(R.string.app_download_version, latestAPKUrl);
        }
        // The app page link is always added, whatever the version state.
        versionText = versionText + "<br>" + dialog.getContext().getString(R.string.app_page, appInfoUrl);

        ((TextView) dialog.findViewById(R.id.about_version)).setText(Html.fromHtml(versionText));
        ((TextView) dialog.findViewById(R.id.about_version)).setMovementMethod(LinkMovementMethod.getInstance());

        // Check new version button
        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.aboutnewversioncheck);
        // Defaults to true when the preference was never written, so reminders are on by default.
        boolean reminder = PreferenceManager.getDefaultSharedPreferences(dialog.getContext()).getBoolean("reminder_new_version", true);
        if (reminder) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        // Writes the new checked state to "reminder_new_version", the same key refreshNewVersion's
        // checkbox writes, so the two dialogs stay in step.
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();
                // isChecked already holds the toggled state when onClick runs.
                if (checked) {
                    Log.i(TAG, "Will remind of new versions");
                    // commit() writes synchronously before the click handler returns.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(v.getContext()).edit();
                    editor.putBoolean("reminder_new_version", true);
                    editor.commit();
                } else {
                    Log.i(TAG, "Will NOT remind of new versions");
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(v.getContext()).edit();
                    editor.putBoolean("reminder_new_version", false);
                    editor.commit();
                }
            }
        });

        ((Button) dialog.findViewById(R.id.btnReportBug)).setOnClickListener(reportBugListener);

        // Credits
        String creditsText = dialog.getContext().getString(R.string.app_credits, jalvanexUrl);
        ((TextView) dialog.findViewById(R.id.about_credits)).setText(Html.fromHtml(creditsText));
        ((TextView) dialog.findViewById(R.id.about_credits)).setMovementMethod(LinkMovementMethod.getInstance());

        // Privacy
        String privacyText = dialog.getContext().getString(R.string.app_privacy, privacyUrl);
        ((TextView) dialog.findViewById(R.id.about_privacy)).setText(Html.fromHtml(privacyText));
        ((TextView) dialog.findViewById(R.id.about_privacy)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Refreshes variables first, which blocks when called on the main thread, so message
     * placeholders show current values. It then lists the current site's active notifications and
     * hands the dialog to the adapter.
     */
    public void refreshNotificationsDialog(AlertDialog dialog) {
        // First, refresh variables
        MTUtils.getInstance().updateVariables();

        // Define layout
        LinearLayout notificationsLinearLayout = (LinearLayout)  dialog.findViewById(R.id.notifications_layout);
        // The list view from the dialog layout receives the adapter below.
        ListView listViewItem = (ListView) dialog.findViewById(R.id.notifications_list);
        // Stays empty when the site has no active notifications; the adapter then shows an empty
        // list.
        ArrayList<NotificationItem> notificationsList = new ArrayList<NotificationItem>();

        // Getting all notifications
        ArrayList<MTNotification> notifications = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getNotifications();
        // Null or empty notification lists skip the loop and leave the list empty.
        if (notifications != null) {
            if (notifications.size() > 0) {
                for (int i = 0; i < notifications.size(); i++) {
                    // Keep only active
                    MTNotification notification = notifications.get(i);
                    // Inactive and null entries are left out; allowed and disallowed ones are both
                    // listed, carrying their allowed flag.
                    if (notification != null && notification.isActive()) {
                        // Large icon tinted with the notification's colour through IconManager.
                        Bitmap iconBitmap = IconManager.getInstance().getIcon(notification.getIcon(), MTUtils.getInstance().getCurrentSite(), notification.getColor());

                        // Get notification small icon
                        int iconId = dialog.getContext().getResources().getIdentifier(notification.getSmallIcon(), "drawable", dialog.getContext().getPackageName());

                        // Verbose log of each listed notification.
                        Log.v(TAG, "Adding notification to dialog list name = " + notification.getName() + " - desc =  " + notification.getDescription() + " - icon = " + notification.getIcon());
                        // The message is formatted with current variables, so the list shows
                        // substituted text rather than raw placeholders.
                        notificationsList.add(new NotificationItem(notification.getId(), notification.getName(), notification.getDescription(), MTUtils.getInstance().formatNotificationMessage(notification.getMessage()), iconId, iconBitmap, notification.getColor(), notification.getHeaderColor(), notification.isAllowed()));
                    }
                }
            }
        }

        // Adapter is built from the finished list; later changes to notifications need another
        // refresh.
        final NotificationsListAdapter adapter = new NotificationsListAdapter(dialog.getContext(), notificationsList);
        listViewItem.setAdapter(adapter);

        // The adapter keeps the dialog reference after the list is bound.
        adapter.setDialog(dialog);
    }

    /**
     * Fills the new-version dialog from the latest version data and shares the reminder preference
     * with the about dialog.
     */
    public void refreshNewVersion(AlertDialog dialog) {
        Log.d(TAG, "Refreshing new version dialog");
        // Version
        String versionText = dialog.getContext().getString(R.string.new_version_text, MTUtils.getInstance().getLatestVersion());
        ((TextView) dialog.findViewById(R.id.newversiontext)).setText(Html.fromHtml(versionText));
        ((TextView) dialog.findViewById(R.id.newversiontext)).setMovementMethod(LinkMovementMethod.getInstance());

        // getLatestVersionNotes calls getLatestVersion again, so the notes come from the same
        // cache lookup chain.
        String notesText = MTUtils.getInstance().getLatestVersionNotes();
        ((TextView) dialog.findViewById(R.id.newversionnotes)).setText(Html.fromHtml(notesText));
        ((TextView) dialog.findViewById(R.id.newversionnotes)).setMovementMethod(LinkMovementMethod.getInstance());


        // The resource string receives the download link and the latest version.
        String downloadText = dialog.getContext().getString(R.string.new_version_download, latestAPKUrl, MTUtils.getInstance().getLatestVersion());
        ((TextView) dialog.findViewById(R.id.newversiondownload)).setText(Html.fromHtml(downloadText));
        ((TextView) dialog.findViewById(R.id.newversiondownload)).setMovementMethod(LinkMovementMethod.getInstance());

        // Check new version button
        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.newversioncheck);
        // Same default of true as in refreshAbout.
        boolean reminder = PreferenceManager.getDefaultSharedPreferences(dialog.getContext()).getBoolean("reminder_new_version", true);
        if (reminder) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        // Same listener as in refreshAbout, writing the same key.
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    Log.i(TAG, "Will remind of new versions");
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(v.getContext()).edit();
                    editor.putBoolean("reminder_new_version", true);
                    editor.commit();
                } else {
                    Log.i(TAG, "Will NOT remind of new versions");
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(v.getContext()).edit();
                    editor.putBoolean("reminder_new_version", false);
                    editor.commit();
                }
            }
        });
    }

    /**
     * Builds the site-info dialog: an HTML description, a location line with the distance from the
     * user, and a map with a marker at the site. The current site must resolve, since site is used
     * without a null check.
     */
    public void refreshSiteInfo(AlertDialog dialog) {
        Log.d(TAG, "Refreshing site info dialog");
        // Build site description page
        Site site = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite());
        // Placeholder head so the page has a complete html/head/body shape.
        String css = "<head></head>";
        String descHtml = "";

        // Sections are added only when their text is non-empty; both texts are inserted as raw
        // HTML.
        descHtml = "<html>" + css + "<body>";
        // An empty description skips its header as well.
        if (!site.getSettings().getSiteInfoDesc().equals("")) {
            descHtml = descHtml + "<div>";
            descHtml = descHtml + "<b>" + dialog.getContext().getString(R.string.siteInfoAboutSite) + "</b><br/>";
            descHtml = descHtml + site.getSettings().getSiteInfoDesc() + "</div>";
        }

        // Same rule for the station text.
        if (!site.getSettings().getSiteInfoStation().equals("")) {
            descHtml = descHtml + "<div>";
            descHtml = descHtml + "<b>" + dialog.getContext().getString(R.string.siteInfoAboutStation) + "</b><br/>";
            descHtml = descHtml + site.getSettings().getSiteInfoStation() + "</div>";
        }
        // Closes the document even when both sections were skipped, giving an empty body.
        descHtml = descHtml + "</body></html>";
        // Debug log of the generated page.
        Log.d(TAG, "SiteInfo desc html is now " + descHtml);

        ((WebView)dialog.findViewById(R.id.webview_siteinfo)).loadDataWithBaseURL("", descHtml, "text/html", "UTF-8", "");

        // About Location
        String place = site.getPlace();
        String country = site.getCountry();
        // Get distance
        String distance = Long.toString(Math.round(MTUtils.getInstance().convertor(site.getDistanceFromUser() / 1000,"km", MTUtils.getInstance().getUserUnits().getDistance()))) + MTUtils.getInstance().unitFormatter(MTUtils.getInstance().getUserUnits().getDistance());
        // Text for the location line; the distance shows as "25km" for a site 25,000 m away with
        // km units, or "16mi" with mi units, since 25 × 0.621371 rounds to 15.5 in convertor and
        // Math.round gives 16.
        String locationText = dialog.getContext().getString(R.string.siteInfoLocation, place, country, distance);
        ((TextView)dialog.findViewById(R.id.siteInfoDistance)).setText(locationText);

        // initialize map view
        Log.d(TAG, "Preparing map");
        // Initialising the Maps library before using MapView lets factory calls such as
        // CameraUpdateFactory work.
        MapsInitializer.initialize(dialog.getContext());

        // The MapView lives in the dialog layout, not in an activity, so its lifecycle calls are
        // made here by hand.
        MapView siteLocationMapView = dialog.findViewById(R.id.siteInfoMap);
        // MapView needs onCreate before anything else; the dialog's saved state bundle is passed
        // in.
        siteLocationMapView.onCreate(dialog.onSaveInstanceState());

        // Required to show the map
        siteLocationMapView.onResume();

        // The callback runs later on the main thread and looks up the current site again, so a
        // site switch in between moves the marker to the new site.
        siteLocationMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Add a Marker
                siteLocationMap = map;

                // Coordinates come straight from the site, in degrees.
                final LatLng location = new LatLng(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getLat(), MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getLon());

                // Change zoom level
                siteLocationMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getMapZoom()));
                // The marker title is the site's page name.
                siteLocationMap.addMarker(new MarkerOptions().title(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getPageName()).position(location));
            }
        });
    }

    // Show LiveStream Dialog
    public void refreshLivestream(AlertDialog dialog) {
        // A null URL means the site has no livestream and leaves the dialog untouched; this URL is
        // only logged, and the page loaded below is the site's own livestream page.
        String streamURL = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getLivestreamURL();
        // Header used as the dialog title.
        String streamHeader = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getLivestreamHeader();
        // No url defined in Live stream
        // Dialog not used
        if (streamURL != null) {
            // Title and icon are set only when a stream exists.
            dialog.setTitle(streamHeader);
            dialog.setIcon(R.drawable.ic_mt_livestream);

            // Debug log before the WebView is prepared.
            Log.d(TAG, "Refreshing Livestream dialog ");
            // The WebView is reused between refreshes, so loading is stopped before the new
            // request.
            WebView webView = (WebView) dialog.findViewById(R.id.webview_block);

            // Stop loaded urls
            webView.stopLoading();

            // Enable the embed zoom control
            webView.getSettings().setBuiltInZoomControls(true);
            // disable the old zoom control
            webView.getSettings().setDisplayZoomControls(false);

            // The user agent carries the app version, so the server can tell app requests and
            // their version apart.
            String referer = "Jalvanex App " + MTUtils.getInstance().getVersion();
            // Replaces the default user agent entirely.
            webView.getSettings().setUserAgentString(referer);

            // Support JS
            webView.getSettings().setJavaScriptEnabled(true);
            // Store Dom
            webView.getSettings().setDomStorageEnabled(true);

            // Scale webview accordingly to device
            webView.getSettings().setLoadWithOverviewMode(true);
            // With load-with-overview mode set just above, this scales the page to the device
            // width.
            webView.getSettings().setUseWideViewPort(true);

            // Set setMixedContentMode to WebSettings to allow http content in https webpages
            try {
                // Looked up by reflection; getMethod throws NoSuchMethodException instead of
                // returning null when the method is absent, so on platforms without it the catch
                // below handles the case.
                Method setMixedContentMode = WebSettings.class.getMethod("setMixedContentMode", int.class);
                // Kept as a defensive branch; the exception path above is the one that runs when
                // the method is missing.
                if (setMixedContentMode == null) {
                    Log.w(TAG, "Livestream : Error getting setMixedContentMode method");
                } else {
                    // Lets http resources load inside an https page, which WebView blocks by
                    // default on newer platform versions.
                    setMixedContentMode.invoke(webView.getSettings(), WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    Log.d(TAG, "Livestream : Successfully set MIXED_CONTENT_ALWAYS_ALLOW");
                }
            } catch (Exception e) {
                // Any reflection failure is logged and the page still loads.
                Log.e("WebSettings", "Error calling setMixedContentMode: " + e.getMessage(), e);
            }

            // No overscroll effect
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

            // Request headers
            Map<String, String> extraHeaders = new HashMap<String, String>();
            // Fixed Referer header sent with the page request.
            extraHeaders.put("Referer", "http://www.jalvanex.com/app/");

            // Load the site's livestream page
            String livestreamURL = MTUtils.getInstance().getCurrentSiteUrl() + "plugins/app/livestream.php";
            // Logs both the configured stream URL and the page that actually loads.
            Log.d(TAG, "Livestream will load url : " + streamURL + " via the url " + livestreamURL);
            // Extra headers apply only to this first request, not to resources the page loads
            // afterwards.
            webView.loadUrl(livestreamURL, extraHeaders);
        }
    }

    /**
     * Clears the description field and resets its hint each time the dialog is shown.
     */
    public void refreshBugReport(AlertDialog dialog) {
        // Debug log for the refresh.
        Log.d(TAG, "Refreshing Bug Report dialog");
        // Clear fields
        ((EditText) dialog.findViewById(R.id.bug_report_description)).setText("");
        ((EditText) dialog.findViewById(R.id.bug_report_description)).setHint(dialog.getContext().getString(R.string.bug_report_description_hint));
    }

    /**
     * Runs the full version lookup first, so the notes stay consistent with getLatestVersion.
     */
    public String getLatestVersionNotes() {
        // Read latestVersion from cache
        getLatestVersion();
        // Empty string when no notes were ever received.
        return latestVersionNotes;
    }

    public void setVersionNotes(String versionNotes) {
        this.latestVersionNotes = versionNotes;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The current site id lives in the int preference "sitesList"; when it is unset, the default
     * site string is parsed, so "3" gives 3.
     */
    public int getCurrentSite() {
        // Each call reads the preference, so a change made through setCurrentSite is seen at once.
        return MTCache.getInstance().getIntFromPref("sitesList", Integer.parseInt(MTUtils.getInstance().getDefaultSite()));
    }

    /**
     * Returns the current site's URL, or the fallback URL when the id does not match any loaded
     * site.
     */
    public String getCurrentSiteUrl() {
        // getSiteById can go through getSites, so this may load the site list from cache or the
        // network.
        if (getSiteById(getCurrentSite()) != null) {
            return getSiteById(getCurrentSite()).getUrl();
        } else {
            // Fallback used when the site list is empty or the stored id is stale.
            return MTUtils.getInstance().jalvanexUrl;
        }
    }

    /**
     * Records the previous site, persists the new id, then touches the new site's units and
     * settings for their loading effects; an unknown id is stored anyway and only logged.
     */
    public void setCurrentSite(int currentSite) {
        // Keep the previous site
        oldSite = getCurrentSite();

        // Set new site
        MTCache.getInstance().putIntToPref("sitesList", currentSite);

        // Get current site units
        Site site = MTUtils.getInstance().getSiteById(currentSite);
        // The new id is already saved, so an unknown id still becomes the current site.
        if (site != null) {
            // Results are discarded; both calls run only for what they do inside Site.
            site.getCurrentUnits();
            // See the line above.
            site.getSettings();
        } else {
            Log.w(TAG, "Trying to set currentSite to " + currentSite + " resulted in error");
        }
    }

    public MTUnits getUserUnits() {
        return userUnits;
    }

    public void setUserUnits(MTUnits userUnits) {
        this.userUnits = userUnits;
    }

    /**
     * Builds user units from preferences with defaults C, km, mm, kmh, hpa, m and m, installs
     * them, then applies use_site_units (default true) through setUseSiteUnits and its site
     * lookup.
     */
    public void setUserUnits(SharedPreferences preferences) {
        MTUnits units = new MTUnits();
        // The default strings must match those in hasUserUnitsChanged, or unset preferences would
        // report a change.
        units.setTemperature(preferences.getString("unitTemperature", "C"));
        units.setDistance(preferences.getString("unitDistance", "km"));
        units.setPrecipitation(preferences.getString("unitPrecipitation", "mm"));
        units.setWind(preferences.getString("unitWind", "kmh"));
        units.setPressure(preferences.getString("unitPressure", "hpa"));
        units.setCeiling(preferences.getString("unitCeiling", "m"));
        units.setVisibility(preferences.getString("unitVisibility", "m"));

        // Replaces the whole object, so holders of the old MTUnits keep stale values.
        setUserUnits(units);

        // Applied last so that the current site's units are touched when site units are on.
        setUseSiteUnits(preferences.getBoolean("use_site_units", true));
        Log.d(TAG, "Units for user set");
    }

    /**
     * True when the stored flag is set or any installed unit differs from its preference value;
     * with userUnits wind "kmh" and preference "ms" it returns true. The flag itself is not
     * changed.
     */
    public boolean hasUserUnitsChanged(SharedPreferences preferences) {
        // Starts from the flag so an earlier explicit change is not lost.
        boolean hasChanged =  userUnitsChanged;

        // Each comparison uses the same default as setUserUnits, so an unset preference matches
        // the default unit.
        hasChanged |= !userUnits.getTemperature().equals(preferences.getString("unitTemperature", "C"));
        hasChanged |= !userUnits.getDistance().equals(preferences.getString("unitDistance", "km"));
        hasChanged |= !userUnits.getPrecipitation().equals(preferences.getString("unitPrecipitation", "mm"));
        hasChanged |= !userUnits.getWind().equals(preferences.getString("unitWind", "kmh"));
        hasChanged |= !userUnits.getPressure().equals(preferences.getString("unitPressure", "hpa"));
        hasChanged |= !userUnits.getCeiling().equals(preferences.getString("unitCeiling", "m"));
        hasChanged |= !userUnits.getVisibility().equals(preferences.getString("unitVisibility", "m"));

        // Callers that want to act on a change must still call setUserUnits or updateUserUnits
        // themselves.
        return hasChanged;
    }

    /**
     * Flag only; it does not read preferences.
     */
    public boolean hasUserUnitsChanged() {
        return userUnitsChanged;
    }

    public void setUserUnitsChanged(boolean userUnitsChanged) {
        this.userUnitsChanged = userUnitsChanged;
    }

    public String getCurrentSitesSorting() {
        return currentSitesSorting;
    }

    /**
     * Sorts sites at once by the named key, then stores it; a name outside the four known ones is
     * stored without sorting, and null throws at the first equals.
     */
    public void setCurrentSitesSorting(String sitesSorting) {
        // Distances must already be current, which setUserLocated and getSites take care of.
        if (sitesSorting.equals("distance")) {
            sortSitesByDistance();
        }
        if (sitesSorting.equals("name")) {
            sortSitesByName();
        }
        if (sitesSorting.equals("default")) {
            sortSitesById();
        }
        if (sitesSorting.equals("lastAccessed")) {
            sortSitesByLastAccess();
        }

        // Stored after sorting, so getSites re-applies the same order when it rebuilds the list.
        this.currentSitesSorting = sitesSorting;
    }

    public boolean isUserLocated() {
        return userLocated;
    }

    /**
     * Sets all three coordinates first, so setUserLocated recomputes every site distance once with
     * the complete position.
     */
    public void setUserLocation(double lat, double lon, double alt) {
        this.userAlt = alt;
        this.userLon = lon;
        this.userLat = lat;
        // Marks the user as located and refreshes distances.
        setUserLocated(true);
    }

    /**
     * A null location is ignored and the located flag keeps its previous value.
     */
    public void setUserLocation(Location location) {
        // Only non-null locations update the fields.
        if (location != null) {
            this.userAlt = location.getAltitude();
            this.userLon = location.getLongitude();
            this.userLat = location.getLatitude();
            setUserLocated(true);
        }
    }

    /**
     * Recomputes distances only when marking as located; passing false just clears the flag and
     * leaves the distances as they were.
     */
    public void setUserLocated(boolean userLocated) {
        // If located, update distance from site
        if (userLocated) {
            // Runs before the flag is stored.
            updateDistanceFromUser();
        }
        this.userLocated = userLocated;
    }

    public double getUserLat() {
        return userLat;
    }

    /**
     * Each single-coordinate setter recomputes every site distance, so setting lat, lon and alt
     * one by one computes them three times.
     */
    public void setUserLat(double userLat) {
        // User position has changed, update all sites
        this.userLat = userLat;
        // Distances follow the new latitude at once.
        updateDistanceFromUser();
    }

    public double getUserLon() {
        return userLon;
    }

    /**
     * Same recompute as setUserLat.
     */
    public void setUserLon(double userLon) {
        this.userLon = userLon;
        updateDistanceFromUser();
    }

    public double getUserAlt() {
        return userAlt;
    }

    /**
     * Altitude also counts, since getSiteDistanceFromUser adds the height difference.
     */
    public void setUserAlt(double userAlt) {
        this.userAlt = userAlt;
        updateDistanceFromUser();
    }

    /**
     * Linear search by id over getSites, which can load from cache or the network; returns null
     * when no site matches.
     */
    public Site getSiteById(int id) {
        // Local copy of the list returned by getSites.
        ArrayList<Site> sites = getSites();
        for (int i = 0; i < sites.size(); i++) {
            if (sites.get(i).getId() == id) {
                return sites.get(i);
            }
        }
        // Callers must handle null; several methods here dereference the result directly.
        return null;
    }

    /**
     * Rebuilds the site list from a JSON array of site objects and stores it in both cache forms.
     * The list is cleared first, so a parse error part-way leaves only the sites read before it
     * and skips the cache writes.
     */
    public void createSites(String result) {
        try {
            Log.d(TAG, "Sites List JSON result =  " + result);

            // Empty cache
            sites.clear();

            // An empty string, which getUrl returns on failure, is not a valid array, so the catch
            // runs with the list already empty.
            JSONArray sitesJArray = new JSONArray(result);
            for (int i = 0; i < sitesJArray.length(); i++) {
                // Every element must be an object; a different type fails the cast.
                JSONObject nodeObj = (JSONObject) sitesJArray.get(i);

                // Site parses its own fields from the JSON object.
                sites.add(new Site(nodeObj));
                // getString throws when "url" or "pageName" is missing, aborting the loop after
                // the site was added.
                Log.d(TAG," Site Added  =  "  + nodeObj.getString("url") + " - " + nodeObj.getString("pageName"));
            }

            // Save to cache
            MTCache.getInstance().putObject("sites", sites);
            // The raw JSON is also cached, so getSites can rebuild the list from it when the
            // object cache is empty.
            MTCache.getInstance().put("sites", result);
        } catch (final JSONException e) {
            // Parse errors are logged and the partial list stays in memory.
            Log.w(TAG, "JSONException " + e.toString());
        }
    }

    /**
     * Fetches and parses the site list on the calling thread; getSites decides when this runs in a
     * background task.
     */
    public void getSitesTask() {
        Log.i(TAG, "Retrieving site list from url " + sitesListUrl);
        // An empty reply on failure ends in createSites' catch with an empty list.
        String result = getInstance().getUrl(sitesListUrl);
        createSites(result);
    }

    /**
     * Three-level lookup: the cached list object, then the cached JSON string re-parsed, then the
     * network. After the second and third paths, distances are recomputed and the current sort is
     * applied; a list taken from the object cache is returned as it was stored.
     */
    public ArrayList<Site> getSites() {
        try {
            Log.v(TAG, "Try to retrieve sites from memory");
            // Unchecked cast of the cached object; a miss throws MTCacheException and moves to the
            // next level.
            sites = (ArrayList<Site>) MTCache.getInstance().getObject("sites");
        } catch (MTCacheException e) {
            Log.d(TAG, e.toString());
            try {
                Log.d(TAG, "Try to retrieve sites from preferences");
                // The raw JSON stored by an earlier createSites.
                String result = MTCache.getInstance().get("sites");
                // Refills the sites field and the object cache.
                createSites(result);
                // Its inner getSites calls now hit the object cache filled just above, so no
                // recursion back to this path happens.
                updateDistanceFromUser();
                // Same dispatch as setCurrentSitesSorting, without changing the stored key.
                if (currentSitesSorting.equals("distance")) {
                    sortSitesByDistance();
                }
                if (currentSitesSorting.equals("name")) {
                    sortSitesByName();
                }
                if (currentSitesSorting.equals("default")) {
                    sortSitesById();
                }
                if (currentSitesSorting.equals("lastAccessed")) {
                    sortSitesByLastAccess();
                }
            } catch (MTCacheException f) {
                Log.d(TAG, f.toString());
                // No Sites in cache, get it from url
                if (!isAsync()) {
                    // Get from URL
                    try {
                        Log.d(TAG, "Try to retrieve sites from url");
                        // Background task to get list of sites
                        class GetSitesFromUrl extends AsyncTask<String, String, Void> {
                            String result = "";

                            @Override
                            protected Void doInBackground(String... params) {
                                // Get sites from Url
                                getSitesTask();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void v) {

                            }
                        }
                        // Blocks until the fetch has filled sites and the cache; distances are
                        // computed only after that.
                        new GetSitesFromUrl().execute().get();
                        // Only runs if get() returned normally.
                        updateDistanceFromUser();
                    } catch (InterruptedException interruptedException) {
                        Log.e(TAG, "InterruptedException " + interruptedException.toString());
                    } catch (ExecutionException executionException) {
                        Log.e(TAG, "ExecutionException " + executionException.toString());
                    }
                } else {
                    // Off the main thread the fetch runs inline.
                    getSitesTask();
                    updateDistanceFromUser();
                }
                // The sort is applied on either fetch path.
                if (currentSitesSorting.equals("distance")) {
                    sortSitesByDistance();
                }
                if (currentSitesSorting.equals("name")) {
                    sortSitesByName();
                }
                if (currentSitesSorting.equals("default")) {
                    sortSitesById();
                }
                if (currentSitesSorting.equals("lastAccessed")) {
                    sortSitesByLastAccess();
                }
            }
        }
        // Returns the field, which is empty when every level failed.
        return sites;
    }

    // Haversine distance in meters, combined with the altitude difference
    public double getSiteDistanceFromUser(Site site) {
        // Haversine great-circle distance between site and user in metres, then combined with the
        // height difference by Pythagoras. With 3,000 m along the ground and 4,000 m of altitude
        // difference, the result is 5,000 m.
        double startLat = site.getLat();
        double startLon = site.getLon();
        double endLat = userLat;
        double endLon = userLon;

        double startAlt = site.getAlt();
        double endAlt = userAlt;

        // Mean Earth radius in kilometres; the result is turned into metres further down.
        int radius = 6371; // km

        // Angles are converted to radians before the trigonometry.
        double latDistance = Math.toRadians(endLat - startLat);
        double lonDistance = Math.toRadians(endLon - startLon);
        // Haversine term: sin² of half the latitude difference plus the cosine-weighted sin² of
        // half the longitude difference.
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(Math.toRadians(startLat)) * Math.cos(Math.toRadians(endLat)) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        // Central angle in radians; atan2 keeps the result well defined near antipodal points.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Kilometres times 1000 gives metres, the unit getSitesPageNames and refreshSiteInfo
        // expect.
        double distance = radius * c * 1000; // convert to meters

        // Altitudes are assumed to be metres as well, so both legs share a unit.
        double altDiff = startAlt - endAlt;
        // Squared ground distance plus squared height difference.
        distance = Math.pow(distance, 2) + Math.pow(altDiff, 2);

        // Square root gives the straight-line distance.
        distance = Math.sqrt(distance);

        return distance;
    }

    /**
     * Stores each site's distance from the user; nothing happens when the list is null or empty.
     */
    public void updateDistanceFromUser() {
        if (sites != null) {
            if (sites.size() > 0) {
                for (int i=0; i<sites.size(); i++) {
                    // The distance is computed from getSites().get(i) and stored on sites.get(i);
                    // these are the same element as long as getSites returns the list the field
                    // holds, which holds after the loads above.
                    sites.get(i).setDistanceFromUser(getSiteDistanceFromUser(getSites().get(i)));
                    Log.d(TAG, "Site " + sites.get(i).getPageName() + " is " + sites.get(i).getDistanceFromUser() + " away from user");
                }
            }
        }
    }

    /**
     * Nearest site first; Double.compare orders by numeric distance.
     */
    private void sortSitesByDistance() {
        Collections.sort(sites, new Comparator<Site>() {
            @Override
            public int compare(Site site1, Site site2) {
                // Uses the distances stored by the last updateDistanceFromUser.
                return Double.compare(site1.getDistanceFromUser(), site2.getDistanceFromUser());
            }
        });
    }

    /**
     * Ascending site id, the "default" order.
     */
    private void sortSitesById() {
        Collections.sort(sites, new Comparator<Site>() {
            @Override
            public int compare(Site site1, Site site2) {
                // Subtraction is enough here because site ids are small positive integers.
                return site1.getId() - site2.getId();
            }
        });
    }

    /**
     * Case-sensitive name order, so uppercase names sort before lowercase ones.
     */
    private void sortSitesByName() {
        Collections.sort(sites, new Comparator<Site>() {
            @Override
            public int compare(Site site1, Site site2) {
                // String.compareTo compares UTF-16 code units, not locale-aware collation.
                return site1.getPageName().compareTo(site2.getPageName());
            }
        });
    }

    /**
     * Most recently selected site first.
     */
    private void sortSitesByLastAccess() {
        Collections.sort(sites, new Comparator<Site>() {
            @Override
            public int compare(Site site1, Site site2) {
                // Operands are swapped to give a descending order.
                return Long.compare(site2.getLastSelected(), site1.getLastSelected());
            }
        });
    }

    /**
     * Returns the site's non-hidden events of allowed notifications, newest first by the time each
     * last became visible.
     */
    public ArrayList<MTNotificationEvent> getNotificationEventsByDate(int siteId) {
        Log.d(TAG, "Getting events by date");
        // true means onlyVisible, which drops hidden events.
        ArrayList<MTNotificationEvent> notificationsByDate = getNotificationEvents(siteId, true);
        Collections.sort(notificationsByDate, new Comparator<MTNotificationEvent>() {
            @Override
            public int compare(MTNotificationEvent notification1, MTNotificationEvent notification2) {
                // Swapped arguments give a descending order.
                return Long.compare(notification2.getLastVisible(), notification1.getLastVisible());
            }
        });
        return notificationsByDate;
    }

    /**
     * Builds the labels for the site picker: a flag from the country code plus the page name, and,
     * when sorting by distance, the distance in user units appended in brackets.
     */
    public ArrayList<String> getSitesPageNames() {
        ArrayList<String> pageNames = new ArrayList<>();
        // getSites runs on every pass and on the line below, each time taking the cache lookup
        // path.
        for (int i=0; i<getSites().size(); i++) {
            Site site = getSites().get(i);
            String pageName = site.getPageName();
            String countryCode = site.getCountryCode();

            // Add distance to pageName
            if (currentSitesSorting.equals("distance")) {
                // Stored distance in metres.
                double distance = site.getDistanceFromUser();
                // For km the metres are divided by 1000; for mi they are also divided by 1.609344.
                // Any other unit leaves the value in metres with that unit's label.
                if (getUserUnits().getDistance().equals("km")) {
                    distance = distance / 1000.0;
                }
                // 16,093.44 m becomes 16.09344 km, then 10 mi.
                if (getUserUnits().getDistance().equals("mi")) {
                    distance = (distance / 1000.0) / 1.609344;
                }

                // Below 10 units one decimal is kept: 3,456 m in km is 3.456, Math.round(34.56) =
                // 35, giving "(3.5km)".
                if (distance < 10) {
                    // Dividing by 10.0 keeps the result as a double with one decimal.
                    distance = Math.round(distance * 10) / 10.0;
                    pageName = pageName + " (" + distance + getUserUnits().getDistance() + ")";
                } else {
                    // From 10 up the value is whole: 23,456 m gives 23.456, rounded to 23, shown
                    // as "(23km)".
                    distance = Math.round(distance);
                    // longValue drops the ".0" a double would print.
                    pageName = pageName + " (" + new Double(distance).longValue() + getUserUnits().getDistance() + ")";
                }
            }

            // The country code is upper-cased because localeToEmoji needs uppercase letters; it
            // must have at least two characters.
            pageNames.add(localeToEmoji(countryCode.toUpperCase()) + " " + pageName);
        }
        return pageNames;
    }

    /**
     * Site ids as strings, in the same order as getSitesPageNames, so both lists can back one
     * picker.
     */
    public ArrayList<String> getSitesIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i=0; i<getSites().size(); i++) {
            Site site = getSites().get(i);
            int siteId = site.getId();
            // Decimal string of each id, for example "3".
            ids.add(new Integer(siteId).toString());
        }
        return ids;
    }

    /**
     * Plain GET with no output enabled.
     */
    public String getUrl(String stringUrl) {
        return getUrl(stringUrl, false);
    }

    /**
     * Sends a request and returns the body with "\n" after each line, or "" on any error or
     * non-200 status. Cookies from the WebView CookieManager go out with the request and
     * Set-Cookie replies are stored back, so the WebViews and these calls share a session.
     * postData only enables output; no body is written here.
     */
    public String getUrl(String stringUrl, boolean postData) {
        // Empty result returned on every failure path.
        String result = new String();
        URL url;
        URLConnection urlConnection = null;

        Log.d(TAG, "Trying now to connect to " + stringUrl);

        try {
            url = new URL(stringUrl);

            // openConnection only prepares the connection; the network is touched at connect()
            // below.
            urlConnection = url.openConnection();
            // HttpsURLConnection extends HttpURLConnection, so both branches do the same; a
            // connection of any other type keeps its default method.
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)urlConnection).setRequestMethod("GET");
            }
            else if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection)urlConnection).setRequestMethod("GET");
            }

            // Read timeout 10 s and connect timeout 15 s, so a call blocks for at most about those
            // times on each phase.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            // Both timeouts are set before connect(), which is the point where they take effect.
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            // Save cookies in connection request headers
            Log.d(TAG, "Setting cookies");
            // Sends whatever cookies CookieManager holds for this URL.
            urlConnection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(stringUrl));

            if (postData) {
                // Only prepares the connection for a request body; this method writes none.
                urlConnection.setDoOutput(true);
            }

            // Stays 500 for connections that are not HTTP, so they are treated as failures.
            int responseCode = 500; // Internal error

            // Explicit connect; the status is read right after.
            urlConnection.connect();
            // getResponseCode is called twice, but the status is read from the server once and
            // cached by the connection.
            if (urlConnection instanceof HttpsURLConnection) {
                Log.d(TAG, "Intent to connect to " + stringUrl + " result in code " + ((HttpsURLConnection) urlConnection).getResponseCode());
                responseCode = ((HttpsURLConnection) urlConnection).getResponseCode();
            }
            else if (urlConnection instanceof HttpURLConnection) {
                Log.d(TAG, "Intent to connect to " + stringUrl + " result in code " + ((HttpURLConnection) urlConnection).getResponseCode());
                responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
            }

            // Only exactly 200 counts; every other status, including other 2xx codes, returns an
            // empty string.
            if (responseCode == 200) {
                // Keep cookies  - Setting cookies
                List cookies = urlConnection.getHeaderFields().get("Set-Cookie");
                // Each Set-Cookie header is stored against the request URL.
                if (cookies != null && cookies.size() > 0) {
                    Iterator i = cookies.iterator();
                    while (i.hasNext()) {
                        String cookie = (String) i.next();
                        Log.d(TAG, "Cookie received");
                        // Storing lets later requests and WebViews on the same host send the
                        // cookie back.
                        CookieManager.getInstance().setCookie(stringUrl, cookie);
                    }
                }  else {
                    Log.d(TAG, "No Set-Cookie header for url " + stringUrl);
                }

                // The body is decoded as UTF-8 whatever charset the server declares.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                // readLine strips line endings and one "\n" is added per line, so "a\r\nb" comes
                // back as "a\nb\n".
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr + "\n");
                }
                streamReader.close();

                // Only a complete read reaches this assignment.
                result = responseStrBuilder.toString();
            } else {
                // Error retrieving information
                Log.d(TAG, "Response code " + responseCode + " . Stopping here");
            }
        } catch (MalformedURLException e) {
            // Malformed URLs are logged and return "".
            Log.e(TAG, "MalformedURLException " + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "IOException " + e.toString());
            e.printStackTrace();
        } finally {
            //close the connection
            if (urlConnection != null) {
                // disconnect releases the connection in every case, including after errors.
                try {
                    if (urlConnection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection)urlConnection).disconnect();
                        Log.d(TAG, "Disconnected Https connection");
                    }
                    else if (urlConnection instanceof HttpURLConnection) {
                        ((HttpURLConnection)urlConnection).disconnect();
                        Log.d(TAG, "Disconnected Http connection");
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "GetUrl Exception " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        // Callers cannot tell a failure from an empty 200 body.
        return result;
    }

    /**
     * POST version of getUrl: writes the given body and then reads the reply with the same
     * 200-only, cookie and UTF-8 rules. No timeouts are set on this connection, so the platform
     * defaults apply.
     */
    public String postUrl(String stringUrl, String post) {
        String result = new String();
        URL url;
        URLConnection urlConnection = null;

        try {
            // A malformed URL is logged and gives "".
            url = new URL(stringUrl);

            // The method is set to POST before any header is added.
            urlConnection = url.openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)urlConnection).setRequestMethod("POST");
            }
            else if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection)urlConnection).setRequestMethod("POST");
            }

            // Save cookies in connection request headers
            Log.d(TAG, "Setting cookies");
            // Same cookie sharing as getUrl.
            urlConnection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(stringUrl));
            // Must be set before getOutputStream, which throws without it.
            urlConnection.setDoOutput(true);

            Log.d(TAG, "Sending parameters ");
            // Getting the output stream also opens the connection.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            // writeBytes writes only the low byte of each char, so the body must already be ASCII,
            // as encodeURIComponent output is.
            wr.writeBytes(post);
            wr.flush();
            wr.close();
            Log.d(TAG, "Parameters sent");

            // Same default meaning "no HTTP status read" as in getUrl.
            int responseCode = 500; // Internal error

            if (urlConnection instanceof HttpsURLConnection) {
                Log.d(TAG, "Intent to connect to " + stringUrl + " result in code " + ((HttpsURLConnection) urlConnection).getResponseCode());
                responseCode = ((HttpsURLConnection) urlConnection).getResponseCode();
            }
            else if (urlConnection instanceof HttpURLConnection) {
                Log.d(TAG, "Intent to connect to " + stringUrl + " result in code " + ((HttpURLConnection) urlConnection).getResponseCode());
                responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
            }

            // Reads the reply only on exactly 200.
            if (responseCode == 200) {
                // Keep cookies  - Setting cookies
                List cookies = urlConnection.getHeaderFields().get("Set-Cookie");
                if (cookies != null && cookies.size() > 0) {
                    Iterator i = cookies.iterator();
                    while (i.hasNext()) {
                        String cookie = (String) i.next();
                        Log.d(TAG, "Cookie received");
                        CookieManager.getInstance().setCookie(stringUrl, cookie);
                    }
                } else {
                    Log.d(TAG, "No Set-Cookie header for url " + stringUrl);
                }

                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr + "\n");
                }
                streamReader.close();

                result = responseStrBuilder.toString();
            } else {
                // Error retrieving information
                Log.w(TAG, "Response code " + responseCode + " . Stopping here");
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "PostUrl MalformedURLException " + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "PostUrl IOException " + e.toString());
            e.printStackTrace();
        } finally {
            //close the connection
            if (urlConnection != null) {
                try {
                    if (urlConnection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection)urlConnection).disconnect();
                        Log.d(TAG, "PostUrl Disconnected Https connection");
                    }
                    else if (urlConnection instanceof HttpURLConnection) {
                        ((HttpURLConnection)urlConnection).disconnect();
                        Log.d(TAG, "PostUrl Disconnected Http connection");
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // "" on failure, otherwise the body with a "\n" after each line.
        return result;
    }

    /**
     * Percent-encodes a form value like URLEncoder but writes spaces as "%20" and leaves ! ' ( ) ~
     * as they are; "a b!" becomes "a+b%21" first and then "a%20b!". A null component throws.
     */
    public static String encodeURIComponent(String component) {
        String result = null;
        try {
            // URLEncoder encodes UTF-8 bytes, so non-ASCII characters become multi-byte escapes
            // such as "%C3%A9".
            result = URLEncoder.encode(component, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Returns the input unencoded if the charset lookup ever fails.
            result = component;
        }
        // Result is plain ASCII, suitable for postUrl.
        return result;
    }

    /**
     * Sends a GET to the settings URL on the calling thread; a null or empty URL is skipped and
     * the server reply is not used.
     */
    public void updateUserUnitsTask(String url) {
        Log.d(TAG, "Setting units through " + url);
        String result = "";
        // Guards against a URL that was never built.
        if (url != null && !url.equals("")) {
            result = getInstance().getUrl(url);
        }
    }

    /**
     * Tells the current site which units, and optionally which language, to use by sending a query
     * to its userSettings page, then clears the units-changed and language-changed flags whatever
     * the outcome.
     */
    public void updateUserUnits() {
        String query;
        // Site units or user units are chosen by useSiteUnits; with site units the current site
        // must resolve, or this throws.
        if (getInstance().isUseSiteUnits()) {
            query = getInstance().getSiteById(getInstance().getCurrentSite()).getCurrentUnits().getUnitQuery();
            Log.d(TAG, "Setting Site Units");
        } else {
            Log.d(TAG, "Setting User Units");
            query = getInstance().getUserUnits().getUnitQuery();
        }

        // Set Language too if not using Site Language
        if (!getInstance().isUseSiteLanguage()) {
            // Added only when the site's own language is not used; siteLanguage "fr" adds
            // "&lang=fr".
            query = query + "&lang=" + encodeURIComponent(getInstance().getSiteLanguage());

        }

        // The query is appended after "?", so getUnitQuery is expected to return parameters
        // without a leading "?".
        final String url = getInstance().getCurrentSiteUrl() + "plugins/app/userSettings.php?" + query;

        // Site units
        if (getInstance().isUseSiteUnits()) {
            MTUnits units = getInstance().getSiteById(getInstance().getCurrentSite()).getCurrentUnits();
        }

        // On the main thread the request runs in a task and the caller blocks until it ends.
        if (!isAsync()) {
            try {
                Log.d(TAG, "Calling AsyncTask to set User/Site Units");
                // Background task to send units to site
                class SetUnitsToURL extends AsyncTask<String, String, Void> {

                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(String... params) {

                        updateUserUnitsTask(url);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                    }
                }
                // Blocks until the settings request finishes.
                new SetUnitsToURL().execute().get();

            } catch (InterruptedException interruptedException) {
                Log.e(TAG, "InterruptedException " + interruptedException.toString());
            } catch (ExecutionException executionException) {
                Log.e(TAG, "ExecutionException " + executionException.toString());
            }
        } else {
            // Inline request off the main thread.
            updateUserUnitsTask(url);
        }

        // Set boolean here to false
        Log.d(TAG, "Updating units gave the following result : " + "");
        // Both flags are cleared even when the request failed, so prefetchSite will not resend
        // until they are set again.
        setUserUnitsChanged(false);
        setSiteLanguageChanged(false);
    }

    /**
     * Builds a URL-encoded form body with date, description, log, app version and a pseudo device
     * id, posts it to the report URL and returns the server reply, or "" on failure.
     */
    public String sendBugReportTask(String description, String log) {
        // Create the POST message

        String post = "";

        // Date
        String date_string = "No date";
        // Date formatting failures leave "No date" in the body.
        try {
            Date date = new Date();
            // Local time in the device's default zone, e.g. "2000-01-01 12:00:00" before encoding,
            // which turns the space into "%20" and each colon into "%3A".
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // the format of your date
            date_string = format.format(date);
        } catch (Exception e) {
            Log.e(TAG, "Error while formatting date to send Bug Report : " + e.toString());
        }

        // Each free-text field is encoded so "&" and "=" inside it cannot break the form.
        post = "date=" + encodeURIComponent(date_string);
        // Description
        post = post + "&description=" + encodeURIComponent(description);
        // Log
        post = post + "&log=" + encodeURIComponent(log);
        // App Version
        post = post + "&version=" + getInstance().getVersion();
        // The same value on every call on a device while its build fields stay the same.
        String uniqueId = getInstance().getUniquePseudoID();
        // User
        post = post + "&userId=" + uniqueId;


        // Send
        String result = "";
        String url = bugReportUrl;
        Log.i(TAG, "Sending Bug Report through " + bugReportUrl);
        // postUrl runs on the calling thread, so sendBugReport decides which thread that is.
        result = MTUtils.getInstance().postUrl(url, post);
        // The reply is only logged by the caller.
        return result;
    }

    /**
     * From the main thread the report is sent by a task that is not waited on and the toast
     * appears when it finishes; off the main thread it is sent inline and the toast is shown
     * directly. The toast appears whatever the server answered.
     */
    public void sendBugReport(String description, String log, Activity activity) {
        Log.i(TAG, "Sending Bug Report with description : " + description);

        // Unlike the getters above, this path does not block on get(), so the caller returns at
        // once.
        if (!MTUtils.getInstance().isAsync()) {
            // Background task to send a new bug report
            class SendBugReportToURL extends AsyncTask<String, String, Void> {
                String result = "";

                @Override
                protected Void doInBackground(String... params) {

                    // description and log are captured by the local class.
                    result = sendBugReportTask(description, log);

                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    // onPostExecute runs on the main thread, so the toast can be shown here.
                    Log.i(TAG, "Bug Report sent with following result : " + result);
                    // Display message
                    Toast t = Toast.makeText(activity, activity.getString(R.string.bug_report_sent), Toast.LENGTH_SHORT);
                    t.show();
                }
            }

            SendBugReportToURL bugReportToURL = new SendBugReportToURL();
            // Fire and forget; the task reports back only through the toast.
            bugReportToURL.execute();
        } else {
            // Inline send on a background thread.
            String result = sendBugReportTask(description, log);

            Log.i(TAG, "Bug Report sent with following result : " + result);
            // Display message
            Toast t = Toast.makeText(activity, activity.getString(R.string.bug_report_sent), Toast.LENGTH_SHORT);
            // Shown from the calling thread.
            t.show();
        }
    }

    /**
     * Builds a stable pseudo device id from build properties. The short string is "35" followed by
     * seven digits, each the length mod 10 of one build field, so a BOARD value 12 characters long
     * contributes "2". The UUID combines that string's hash with the serial's hash.
     */
    public String getUniquePseudoID() {
        // Pseudo id built from device build information

        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        // Read by reflection below.
        String serial = null;
        try {
            // A missing field, a null value or a refused read throws, and the catch takes over.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            // Uses the two 32-bit hash codes as the UUID's most and least significant halves.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // Fall back to a fixed value for the serial
            serial = "serial";
            Log.e(TAG, "Unique PseudoId Exception  " + e.toString());
            // Same construction with a fixed serial string, so the result is still stable per
            // device but depends only on build fields.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
    }

    // logcat related calls
    public void clearLog() {
        // Starts "logcat -c" to clear the log buffer; the process is not waited on, so clearing
        // may finish after this returns.
        try {
            // Errors are merged into standard output so that one stream holds all the output.
            Process process = new ProcessBuilder()
                    .command("logcat", "-c")
                    .redirectErrorStream(true)
                    .start();
        } catch (IOException e) {
            Log.e(TAG, "Error clearing logs " + e.toString());
        }
    }

    /**
     * Dumps the current log buffer with "logcat -d", which prints and exits, and returns it with a
     * "\n" after each line; an I/O error returns what was read so far.
     */
    public String getLog() {

        StringBuilder log = new StringBuilder();
        try {
            // The dump flag lets readLine reach the end of output instead of waiting.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // Each line gets "\n" back, as in getUrl.
                log.append(line + "\n");
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
            Log.e(TAG, "Error while getting log : " + e.toString());
        }
        // Change StringBuilder into string at return
        return log.toString();
    }

    // Convert a value between units, rounded to one decimal
    public Double convertor(Double origin, String originUnit, String destinationUnit) {
        // Converts a value between units after normalising unit names and rounds to one decimal.
        // "Km/h" becomes "kmh", "KTS" becomes "kt" and "mb" becomes "hpa". An unknown pair returns
        // the input rounded, with a warning. A null origin throws when unboxed.
        double result = 0;

        // Trim and lower all
        originUnit = originUnit.toLowerCase().trim();
        // Case and surrounding spaces are ignored.
        destinationUnit = destinationUnit.toLowerCase().trim();

        // Normalize unit names
        originUnit = originUnit.replace("/", "");
        // Removing "/" turns "m/s" into "ms" and "km/h" into "kmh", matching the pair names below.
        destinationUnit = destinationUnit.replace("/", "");
        // These are substring replacements applied in order, so each synonym is rewritten wherever
        // it occurs in the string.
        originUnit = originUnit.replace("kts", "kt");
        destinationUnit = destinationUnit.replace("kts", "kt");
        originUnit = originUnit.replace("knots", "kt");
        destinationUnit = destinationUnit.replace("knots", "kt");
        originUnit = originUnit.replace("kph", "kmh");
        destinationUnit = destinationUnit.replace("kph", "kmh");
        // Millibar and hectopascal are treated as the same unit.
        originUnit = originUnit.replace("mb", "hpa");
        destinationUnit = destinationUnit.replace("mb", "hpa");
        originUnit = originUnit.replace("miles", "mi");
        destinationUnit = destinationUnit.replace("miles", "mi");
        originUnit = originUnit.replace("feet", "ft");
        destinationUnit = destinationUnit.replace("feet", "ft");
        originUnit = originUnit.replace("foot", "ft");
        destinationUnit = destinationUnit.replace("foot", "ft");


        // Identical units skip conversion but are still rounded below.
        if (originUnit.equals(destinationUnit)) {
            result = origin;
        } else if (originUnit.equals("c") && destinationUnit.equals("f")) {
            // Celsius to Fahrenheit: 21 × 1.8 + 32 = 69.8.
            result = origin * 1.8 + 32;
        }
        else if (originUnit.equals("f") && destinationUnit.equals("c")) {
            result = (origin - 32) / 1.8;
        }
        else if (originUnit.equals("ms") && destinationUnit.equals("kmh")) {
            result = origin * 3.6;
        } else if (originUnit.equals("ms") && destinationUnit.equals("mph")) {
            result = origin * 2.23694;
        } else if (originUnit.equals("ms") && destinationUnit.equals("kt")) {
            result = origin * 1.943844;
        } else if (originUnit.equals("kmh") && destinationUnit.equals("ms")) {
            result = origin / 3.6;
        } else if (originUnit.equals("kmh") && destinationUnit.equals("mph")) {
            result = origin * 0.621371;
        } else if (originUnit.equals("kmh") && destinationUnit.equals("kt")) {
            result = origin * 0.539957;
        } else if (originUnit.equals("mph") && destinationUnit.equals("ms")) {
            result = origin * 0.44704;
        } else if (originUnit.equals("mph") && destinationUnit.equals("kmh")) {
            result = origin * 1.609344;
        } else if (originUnit.equals("mph") && destinationUnit.equals("kt")) {
            result = origin * 0.868976;
        } else if (originUnit.equals("kt") && destinationUnit.equals("ms")) {
            result = origin * 0.514444;
        } else if (originUnit.equals("kt") && destinationUnit.equals("kmh")) {
            result = origin * 1.852;
        } else if (originUnit.equals("kt") && destinationUnit.equals("mph")) {
            result = origin * 1.150779;
        } else if (originUnit.equals("hpa") && destinationUnit.equals("inhg")) {
            result = origin * 0.02952998;
        } else if (originUnit.equals("hpa") && destinationUnit.equals("mmhg")) {
            result = origin * 0.750063755;
        } else if (originUnit.equals("inhg") && destinationUnit.equals("hpa")) {
            result = origin * 33.863881;
        } else if (originUnit.equals("inhg") && destinationUnit.equals("mmhg")) {
            result = origin * 25.400069;
        } else if (originUnit.equals("mmhg") && destinationUnit.equals("hpa")) {
            result = origin * 1.3332239;
        } else if (originUnit.equals("mmhg") && destinationUnit.equals("inhg")) {
            result = origin * 0.03937;
        } else if (originUnit.equals("mm") && destinationUnit.equals("in")) {
            result = origin * 0.0393701;
        } else if (originUnit.equals("in") && destinationUnit.equals("mm")) {
            result = origin * 25.4;
        } else if (originUnit.equals("mm") && destinationUnit.equals("cm")) {
            result = origin * 0.1;
        } else if (originUnit.equals("cm") && destinationUnit.equals("mm")) {
            result = origin * 10;
        } else if (originUnit.equals("km") && destinationUnit.equals("mi")) {
            result = origin * 0.621371;
        } else if (originUnit.equals("mi") && destinationUnit.equals("km")) {
            result = origin * 1.60934;
        } else if (originUnit.equals("km") && destinationUnit.equals("ft")) {
            result = origin * 3280.84;
        } else if (originUnit.equals("ft") && destinationUnit.equals("km")) {
            result = origin * 0.0003048;
        } else if (originUnit.equals("m") && destinationUnit.equals("ft")) {
            result = origin * 3.28084;
        } else if (originUnit.equals("ft") && destinationUnit.equals("m")) {
            result = origin * 0.3048;
        } else {
            // Pairs with no branch, such as "in" to "cm", fall through here and keep the value.
            result = origin;
            Log.w(TAG, "Unable to convert value " + origin + " from " + originUnit + " to " + destinationUnit);
        }

        // Round by one digit
        result = Math.round(result * 10);
        // Math.round(x × 10) / 10 keeps one decimal: 12.34 gives 123 and then 12.3; 5 m/s gives
        // 18.0 km/h.
        result = result / 10;

        Log.d(TAG, "Conversion : " + origin + " " + originUnit + " = " + result + " " + destinationUnit);

        // The returned Double is boxed from the rounded primitive.
        return result;
    }

    /**
     * Turns internal unit codes into display labels by substring replacement in order, so "kmh"
     * becomes "km/h", "inhg" becomes "inHg" and "C" becomes "°C"; codes such as "mph" or "mm" pass
     * through unchanged.
     */
    public String unitFormatter(String unit) {
        String result = unit;

        // "kmh" is handled first, so the "ms" rule below cannot match inside it.
        result = result.replace("kmh", "km/h");
        result = result.replace("ms", "m/s");
        result = result.replace("inhg", "inHg");
        result = result.replace("hpa", "hPa");
        result = result.replace("mmhg", "mmHg");
        // Case-sensitive, so only uppercase "C" and "F" get the degree sign.
        result = result.replace("C", "°C");
        result = result.replace("F", "°F");

        return result;
    }

    /**
     * Static, shared with updateConfig.
     */
    public static Locale getsLocale() {
        return sLocale;
    }

    /**
     * Stores the locale and makes it the process default; passing null stores null but leaves the
     * current default in place.
     */
    public static void setLocale(Locale sLocale) {
        MTUtils.sLocale = sLocale;

        // Get language and set as default
        if (sLocale != null) {
            // Locale.getDefault then drives formatting that uses no explicit locale, such as the
            // SimpleDateFormat calls above.
            Locale.setDefault(MTUtils.sLocale);
            Log.i(TAG, "Changed locale to " + MTUtils.sLocale.getLanguage());
        }
    }

    /**
     * On API 17 and later, applies the stored locale to the given wrapper as an override
     * configuration and also to the system resources. applyOverrideConfiguration must run before
     * the wrapper's resources are first used, or it throws.
     */
    public static void updateConfig(ContextThemeWrapper wrapper) {
        // Does nothing until setLocale has stored a locale.
        if (sLocale != null && android.os.Build.VERSION.SDK_INT >= 17) {
            Configuration configuration = new Configuration();
            configuration.setLocale(sLocale);
            // Only this wrapper and contexts built from it see the new locale.
            wrapper.applyOverrideConfiguration(configuration);
            Log.i(TAG, "Configuration updated. Locale = " + sLocale.getLanguage());

            // The system Resources instance is updated too, with no display metrics given.
            Resources.getSystem().updateConfiguration(configuration, null);
        }
    }

    /**
     * Pre-API-17 counterpart: copies the given configuration, replaces its locale and updates the
     * application's base resources. The two updateConfig methods cover separate API ranges, so at
     * most one acts on a device.
     */
    public static void updateConfig(Application wrapper, Configuration config) {
        // Runs only below API 17, the opposite range of the method above.
        if (sLocale != null && Build.VERSION.SDK_INT < 17) {
            final Configuration localeConfig = new Configuration(config);
            localeConfig.locale = sLocale;
            final Resources contextResources = wrapper.getBaseContext().getResources();
            // The existing display metrics are kept; only the locale changes.
            contextResources.updateConfiguration(localeConfig, contextResources.getDisplayMetrics());
            Log.i(TAG, "Configuration updated. Locale = " + sLocale.getLanguage());
        }
    }


    /**
     * Recolours a bitmap: every pixel that is not 0 (fully transparent black) becomes hexColor,
     * and zero pixels stay transparent. The result is a new ARGB_8888 bitmap of the same size, and
     * hexColor's own alpha is used as given.
     */
    public Bitmap colorize(Bitmap image, int hexColor) {
        Log.d(TAG, "Colorizing bitmap with " + hexColor);
        int width, height, pixel;
        width = image.getWidth();
        height = image.getHeight();
        // A new bitmap, so the input is left untouched.
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                // get one pixel color
                pixel = image.getPixel(x, y);

                // Any non-zero value, even a nearly transparent one, is replaced by the full
                // colour, which flattens anti-aliased edges.
                if (pixel != 0) {
                    // Per-pixel calls scale with width × height, e.g. 9,216 calls for a 96 × 96
                    // icon.
                    resultBitmap.setPixel(x,y,hexColor);
                } else {
                    resultBitmap.setPixel(x,y,pixel);
                }
            }
        }

        return resultBitmap;
    }

    /**
     * Null until setAnalytics is called.
     */
    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    /**
     * Must run before any sendGAEvent.
     */
    public void setAnalytics(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Read by checkNotifications to decide whether to post to the notification bar.
     */
    public boolean isAppVisible() { return appVisible; }

    /**
     * Expected to be set by the activity as it becomes visible or hidden.
     */
    public void setAppVisible(boolean appVisible) {
        this.appVisible = appVisible;
    }

    public boolean isVibrate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MTCache.getInstance().getContext());
        // Vibration is on unless the preference was turned off.
        boolean result = preferences.getBoolean("notifications_new_message_vibrate", true);

        Log.v(TAG, "Vibrate " + result);

        return result;
    }

    public Uri getRingtone() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MTCache.getInstance().getContext());
        // The default empty string means no custom sound.
        String ringtonePath = preferences.getString("notifications_new_message_ringtone", "");
        Log.v(TAG, "Notifications ringtone " + ringtonePath);

        // Uri.parse("") gives an empty Uri, which createNotificationBuilder treats as "no sound".
        return Uri.parse(ringtonePath);
    }

    /**
     * Builds the system notification for an event from its site's notification settings and
     * returns null when that notification no longer exists. The event's site must resolve. With
     * updateMessage true the message is formatted from current variables and the event is saved.
     * The builder is also stored on the event.
     */
    public NotificationCompat.Builder createNotificationBuilder(final MTNotificationEvent event, boolean updateMessage) {
        Log.d(TAG, "Create a new notification builder for event " + event.getId());
        NotificationCompat.Builder notificationBuilder = null;
        // Lookup by the event's notification id in its site's settings.
        MTNotification notification = MTUtils.getInstance().getSiteById(event.getSiteId()).getSettings().getNotification(event.getNotificationId());
        // No notification means no builder; callers treat null as "gone from the site".
        if (notification != null) {
            // Large icon tinted with the notification colour.
            Bitmap iconBitmap = IconManager.getInstance().getIcon(notification.getIcon(), event.getSiteId(), notification.getColor());

            // Get notification small icon
            int iconId = MTCache.getInstance().getContext().getResources().getIdentifier(notification.getSmallIcon(), "drawable", MTCache.getInstance().getContext().getPackageName());

            // Intent opened when the user clicks on the notification
            PendingIntent pendingIntent = PendingIntent.getActivity(MTCache.getInstance().getContext().getApplicationContext(), event.getId(), event.getIntent(MTCache.getInstance().getContext().getApplicationContext()), PendingIntent.FLAG_UPDATE_CURRENT);

            // Intent sent when the notification is dismissed
            Intent intent = new Intent(MTCache.getInstance().getContext().getApplicationContext(), NotificationBroadcastReceiver.class);
            // Action checked by the receiver when the user dismisses the notification.
            intent.setAction("notification_cancelled");
            // Carries the event id so the receiver can find the event.
            intent.putExtra("FromNotificationEvent", event.getId());
            // The event id is the request code, so each event gets its own delete intent;
            // FLAG_CANCEL_CURRENT replaces any earlier one with this id.
            PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(MTCache.getInstance().getContext().getApplicationContext(), event.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Other Notification information
            String message = "";
            // Only when asked is the message reformatted and saved; otherwise the stored message
            // is reused.
            if (updateMessage) {
                // Add Notification Event and get message
                event.setMessage(MTUtils.getInstance().formatNotificationMessage(notification.getMessage()));
                MTUtils.getInstance().addNotificationEvent(event);
            }
            // May be null if the event never had a message saved.
            message = event.getMessage();

            // Content title is the notification's description and the message appears both as
            // collapsed text and as big text.
            notificationBuilder = new NotificationCompat.Builder(MTCache.getInstance().getContext(), MTCache.getInstance().getContext().getString(R.string.channel_id))
                    .setLargeIcon(iconBitmap)
                    .setSmallIcon(iconId)
                    .setContentTitle(notification.getDescription())
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(pendingIntentCancel)
                    .setColor(Color.parseColor("#" + notification.getHeaderColor()))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setChannelId(MTCache.getInstance().getContext().getString(R.string.channel_id));

            // The ringtone is applied only when vibration is on; with vibration off no custom
            // sound is set.
            if (MTUtils.getInstance().isVibrate()) {
                Log.d(TAG, "Notification for event" + event.getId() + " will vibrate");
                // Pattern in ms: no delay, 250 on, 250 off, 250 on.
                notificationBuilder.setVibrate(new long[]{0, 250, 250, 250});
                Uri uri = MTUtils.getInstance().getRingtone();
                // Null and empty URIs both skip setSound.
                if (uri != null && !uri.toString().equals("")) {
                    Log.d(TAG, "Notification for event" + event.getId() + " will use the sound" + uri);
                    notificationBuilder.setSound(uri);
                }
            }

            // Set builder to the event
            event.setBuilder(notificationBuilder);
        }
        // Null when the notification is missing from the site's settings.
        return notificationBuilder;
    }

    /**
     * True only when the global "notifications_allowed" preference (default true) is on and at
     * least one notification of the current site is allowed; with no current site it is false.
     */
    public boolean isNotificationsAllowed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MTCache.getInstance().getContext());
        // Global switch read from default preferences.
        boolean allowed = preferences.getBoolean("notifications_allowed", true);
        Log.v(TAG, "Notifications allowed  = " + allowed);

        // Stays false when the site has no notifications.
        boolean oneNotificationAllowed = false;
        // Only the current site is checked, not every site.
        Site site = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite());
        if (site != null) {
            ArrayList<MTNotification> notifications = site.getSettings().getNotifications();
            for (int i=0; i<notifications.size(); i++) {
                MTNotification notification = notifications.get(i);
                if (notification != null && notification.isAllowed()) {
                    oneNotificationAllowed = true;
                }
            }
        }

        // Both conditions must hold.
        return allowed && oneNotificationAllowed;
    }

    /**
     * Uses the active network only; connected means able to pass data at this moment.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MTCache.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Marks the event not visible, read and viewed, saves it and broadcasts "New Notifications" so
     * open views reload; the system notification itself is not cancelled here.
     */
    public void markEventAsRead(MTNotificationEvent event) {
        // Set invisible
        event.setVisible(false);
        // Read and viewed are both set, so the unviewed count drops too.
        event.setRead(true);
        event.setViewed(true);
        // Persisted under the same keys, overwriting the earlier state.
        MTUtils.getInstance().addNotificationEvent(event);

        // Update notifications view
        Intent intent = new Intent("New Notifications");
        // Plain broadcast with only an action.
        MTCache.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Like markEventAsRead but sets hidden instead of read, which removes the event from
     * getNotificationEventsByDate.
     */
    public void markEventAsHidden(MTNotificationEvent event) {
        // Set invisible
        event.setVisible(false);
        event.setHidden(true);
        event.setViewed(true);
        // Persists the hidden state.
        MTUtils.getInstance().addNotificationEvent(event);

        // Update notifications view
        Intent intent = new Intent("New Notifications");
        MTCache.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Finds the event by id among the site's allowed events and marks it read; events of
     * disallowed notifications are not found and stay unchanged.
     */
    public void markEventAsRead(int siteId, int eventId) {
        // Retrieve event
        for (int i = 0; i<MTUtils.getInstance().getNotificationEvents(siteId).size(); i++) {
            // The list is read again from preferences on every pass of the loop.
            MTNotificationEvent event = MTUtils.getInstance().getNotificationEvents(siteId).get(i);
            // Ids are unique per site, so at most one event matches.
            if (event.getId() == eventId) {
                markEventAsRead(event);
            }
        }
    }

    /**
     * Removes every event of the site from the notification bar without changing its stored flags,
     * then broadcasts "New Notifications".
     */
    public void hideNotifications(int siteId) {
        // Retrieve all NotificationEvents for SiteId
        ArrayList<MTNotificationEvent> events = MTUtils.getInstance().getNotificationEvents(siteId);

        // Remove every notification from notification bar
        for (int i = 0; i < events.size(); i++) {
            // Only allowed events are included, per the default filter.
            MTNotificationEvent event = events.get(i);
            // A builder on the event is reused; otherwise one is built without touching the
            // message.
            NotificationCompat.Builder builder = event.getBuilder();
            if (builder == null) {
                // Used only as a check that the notification still exists.
                builder = createNotificationBuilder(event, false);
            }
            if (builder != null) {
                // Looked up per event; the same manager each time.
                NotificationManager manager = (NotificationManager) MTCache.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Tag is the site id as a string and id is the event id, matching the notify call
                // in checkNotifications so the right entry is removed.
                manager.cancel(String.valueOf(event.getSiteId()), event.getId());
            }
        }

        // Update notifications view
        Intent intent = new Intent("New Notifications");
        // Lets open views reload after the cancellations.
        MTCache.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * One notification cycle for the current site. Pass 1 creates or refreshes events whose start
     * trigger matches. Pass 2 marks visible events for cancellation when expired, cancelled by
     * trigger, disallowed or removed. Pass 3 posts or cancels the system notification of every
     * event flagged for update. Each pass saves its changes, and later passes read events back
     * from preferences so they see them. The cycle needs a network and allowed notifications.
     */
    public void checkNotifications() {
        // Do this check only if network available
        if (isNetworkAvailable()) {
            // Read once, so a site switch during the cycle does not affect it.
            int currentSite = MTUtils.getInstance().getCurrentSite();

            // First check if notifications allowed globally
            if (isNotificationsAllowed()) {
                // First, get triggers
                MTUtils.getInstance().updateTriggers();
                // Called after updateTriggers, so both triggers and variables are fresh before
                // matching and message formatting.
                MTUtils.getInstance().updateVariables();

                Log.i(TAG, "Going through Notifications for site " + currentSite);

                // A missing site skips pass 1 but pass 2 still runs.
                Site site = getSiteById(currentSite);
                if (site != null) {
                    ArrayList<MTNotification> notifications = site.getSettings().getNotifications();
                    // Each active, allowed notification is checked against its start trigger.
                    for (int i = 0; i < notifications.size(); i++) {
                        MTNotification notification = notifications.get(i);
                        // Null, inactive and disallowed notifications are skipped.
                        if (notification != null && notification.isActive() && notification.isAllowed()) {
                            Log.d(TAG, "Notification " + notification.getId() + "is Active and allowed (uses Trigger " + notification.getStartTrigger() + " )");
                            // Null when the trigger is absent from the loaded list, which skips
                            // this notification.
                            MTTrigger trigger = MTUtils.getInstance().getTrigger(notification.getStartTrigger());

                            // Check if trigger result matches Notification StartTriggerCondition
                            // If yes add/update event to event list
                            if (trigger != null && trigger.isResult() == notification.isStartTriggerCondition()) {
                                // Allowed events only, hidden ones included.
                                ArrayList<MTNotificationEvent> events = MTUtils.getInstance().getNotificationEvents(currentSite);

                                // Check if event exists for notification
                                MTNotificationEvent foundEvent = null;
                                // When several events share a notification id, the last one wins.
                                for (int j = 0; j < events.size(); j++) {
                                    MTNotificationEvent event = events.get(j);
                                    // Matched by notification id, one event per notification in
                                    // normal use.
                                    if (event != null && event.getNotificationId().equals(notification.getId())) {
                                        foundEvent = event;
                                    }
                                }

                                // Existing event path; otherwise a new event is created below.
                                if (foundEvent != null) {
                                    // Notification event exists
                                    if (foundEvent.isVisible()) {
                                        // Event exist and is visible...
                                        foundEvent.setVisible(true);
                                        // A visible event is kept visible and flagged for update,
                                        // so pass 3 re-posts it with the new trigger time.
                                        foundEvent.setHidden(false);
                                        // The trigger's updated value feeds the expiry check in
                                        // pass 2.
                                        foundEvent.setLastTriggered(trigger.getUpdated());
                                        // Update makes pass 3 act on it.
                                        foundEvent.setUpdate(true);
                                        MTUtils.getInstance().addNotificationEvent(foundEvent);
                                        Log.d(TAG, "Event for Notification " + notification.getId() + " already exists and is currently visible");
                                    } else {
                                        Log.d(TAG, "Event for Notification " + notification.getId() + " already exists and is NOT currently visible");
                                        // Event is not visible
                                        // Check if the delay has passed
                                        long elapsedSINCENotificationLastTime = Calendar.getInstance().getTime().getTime() - foundEvent.getLastVisible();
                                        Log.d(TAG, "Time elapsed for notification  " + notification.getId() + " event " + elapsedSINCENotificationLastTime + " ms");
                                        // Delay is in minutes and turned into ms, so 30 minutes
                                        // gives 1,800,000 ms; the elapsed time is measured from
                                        // the event's last-visible time.
                                        long delay = notification.getDelay() * 60 * 1000;
                                        Log.d(TAG, "Delay time for  " + notification.getId() + " is  " + delay + " ms");

                                        // Strictly greater, so an event exactly at the delay waits
                                        // for the next run.
                                        if (elapsedSINCENotificationLastTime > delay) {
                                            // Event will be set as visible and sent to notification bar
                                            foundEvent.setVisible(true);
                                            foundEvent.setUpdate(true);
                                            foundEvent.setRead(false);
                                            foundEvent.setViewed(false);
                                            // Hidden is set here and cleared in pass 3 once a
                                            // builder is obtained.
                                            foundEvent.setHidden(true);
                                            foundEvent.setLastTriggered(trigger.getUpdated());
                                            MTUtils.getInstance().addNotificationEvent(foundEvent);
                                            Log.d(TAG, "Event for Notification " + notification.getId() + " will be displayed as delay time is ok (" + elapsedSINCENotificationLastTime + " > " + delay + ")");
                                        } else {
                                            // Nothing will be done
                                            Log.d(TAG, "Event for Notification " + notification.getId() + " will not be displayed as delay condition is not met(" + elapsedSINCENotificationLastTime + " < " + delay + ")");
                                        }
                                    }
                                } else {
                                    // Notification event does not exist...Create one
                                    Log.d(TAG, "Creating new event for Notification " + notification.getId());
                                    // New event for this site; it starts visible and flagged for
                                    // update so pass 3 posts it.
                                    MTNotificationEvent event = new MTNotificationEvent(currentSite, true);
                                    event.setNotificationId(notification.getId());
                                    event.setVisible(true);
                                    event.setUpdate(true);
                                    event.setLastTriggered(trigger.getUpdated());
                                    MTUtils.getInstance().addNotificationEvent(event);
                                    Log.i(TAG, "Event created for Notification " + notification.getId());
                                }
                            } else {
                                Log.d(TAG, "Notification " + notification.getId() + " trigger condition not met. No action");
                            }
                        }
                    }
                }
                // Pass 2 begins.
                Log.d(TAG, "Cleaning notification events");

                // Go through notification events and cancel them if expired, no longer allowed or gone
                ArrayList<MTNotificationEvent> events = MTUtils.getInstance().getNotificationEvents(currentSite, false, false);
                // Includes events of disallowed or removed notifications, since onlyAllowed is
                // false here.
                for (int j = 0; j < events.size(); j++) {
                    MTNotificationEvent event = events.get(j);
                    Log.d(TAG, "Checking event" + event.getId());
                    // Only visible events can be cancelled; the rest are left as they are.
                    if (event.isVisible()) {
                        // Get notification from site
                        MTNotification notification = MTUtils.getInstance().getSiteById(currentSite).getSettings().getNotification(event.getNotificationId());
                        if (notification != null) {
                            // Expiration in minutes, 0 = never expires
                            if (notification.getExpires() > 0) {
                                // Measured from the last trigger time, in ms.
                                long elapsedSINCEEVENTLastTriggered = Calendar.getInstance().getTime().getTime() - event.getLastTriggered();
                                Log.d(TAG, "Time elapsed for notification  " + notification.getId() + " event since last triggered" + elapsedSINCEEVENTLastTriggered + " ms");
                                // Expiry is in minutes and 0 means never; 60 gives 3,600,000 ms.
                                long expiration = notification.getExpires() * 60 * 1000;
                                Log.d(TAG, "Time elapsed for notification  " + notification.getId() + " event expiration" + expiration + " ms");

                                // Expired events are hidden and flagged so pass 3 cancels the
                                // system notification.
                                if (elapsedSINCEEVENTLastTriggered > expiration) {
                                    event.setVisible(false);
                                    event.setUpdate(true);
                                    MTUtils.getInstance().addNotificationEvent(event);
                                    Log.i(TAG, "Event for Notification " + notification.getId() + " will be cancelled as it expired (" + elapsedSINCEEVENTLastTriggered + " > " + expiration + ")");
                                }
                            }

                            // A null cancel trigger skips this check.
                            MTTrigger cancelTrigger = MTUtils.getInstance().getTrigger(notification.getCancelTrigger());
                            // Cancels when the trigger's result equals the configured cancel
                            // condition, mirroring the start check.
                            if (cancelTrigger != null && cancelTrigger.isResult() == notification.isCancelTriggerCondition()) {
                                event.setVisible(false);
                                event.setUpdate(true);
                                MTUtils.getInstance().addNotificationEvent(event);
                                Log.i(TAG, "Event for Notification " + notification.getId() + " will  be cancelled by trigger condition " + notification.getCancelTrigger());
                            }

                            // Cancel the notification if it is not allowed
                            if (!notification.isAllowed()) {
                                // Disallowed notifications are cancelled even if not expired.
                                event.setVisible(false);
                                event.setUpdate(true);
                                MTUtils.getInstance().addNotificationEvent(event);
                                Log.i(TAG, "Event for Notification " + notification.getId() + " will  be cancelled because the notification is no longer allowed by the user");
                            }
                        } else {
                            // Notification is null
                            // Cancel it
                            Log.i(TAG, "Event for Notification " + event.getNotificationId() + " will  be cancelled by as notification no longer exists");
                            // The notification was removed from the site's settings, so its event
                            // is cancelled.
                            event.setVisible(false);
                            event.setUpdate(true);
                            MTUtils.getInstance().addNotificationEvent(event);

                        }
                    }
                }

                // Pass 3 begins.
                Log.d(TAG, "Updating/cancelling notification events");
                // At this point, notification events will tell what to do
                ArrayList<MTNotificationEvent> updateEvents = MTUtils.getInstance().getNotificationEvents(currentSite, false, false);
                // Counts every event of the site read back from preferences.
                Log.d(TAG, "There are " + updateEvents.size() + " events");
                // Once true it stays true, so each later updated event in this loop also sends the
                // broadcast.
                boolean eventCreated = false; // At least one event is visible
                // One manager for the whole loop.
                NotificationManager manager = (NotificationManager) MTCache.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                for (int j = 0; j < updateEvents.size(); j++) {
                    // Check events
                    MTNotificationEvent event = updateEvents.get(j);
                    // Here events will be updated/ cancelled according to site settings
                    if (event.isUpdate()) {
                        // Visible means post or update; otherwise cancel.
                        if (event.isVisible()) {
                            // Event was created or updated
                            Log.i(TAG, "Creating/updating notification for " + event.getNotificationId() + " EventId = " + event.getId());
                            // Builders are not among the fields addNotificationEvent saves, so
                            // events read back here may carry none.
                            NotificationCompat.Builder builder = event.getBuilder();
                            if (builder == null) {
                                // With true the message is reformatted and the event saved before
                                // building.
                                builder = createNotificationBuilder(event, true);
                            }
                            // Null when the notification no longer exists; the event's update flag
                            // is still cleared below.
                            if (builder != null) {
                                // Reset status
                                event.setRead(false);
                                // Status is reset in memory and saved by the addNotificationEvent
                                // call below.
                                event.setViewed(false);
                                event.setHidden(false);

                                // If the MainActivity is not visible, add the event to the device notification bar
                                if (!MTUtils.getInstance().isAppVisible()) {
                                    // Tag is the site id string and id is the event id, so
                                    // hideNotifications and the cancel branch reach the same
                                    // entry.
                                    manager.notify(String.valueOf(event.getSiteId()), event.getId(), builder.build());
                                    Log.d(TAG, "MainActivity is not visible, trigger the notification in the device notifcation bar");
                                } else {
                                    Log.d(TAG, "MainActivity is visible, will not trigger the notification in the notification bar");
                                }
                                // Set even when the app is visible, so open views still reload.
                                eventCreated = true;
                            } else {
                                // Notification not found in site
                                Log.w(TAG, "Something went wrong with builder for event  " + event.getNotificationId());
                            }
                        } else {
                            // Event cancelled
                            Log.i(TAG, "Cancelling notification for " + event.getNotificationId() + " EventId = " + event.getId());
                            // Same tag and id as the notify call.
                            manager.cancel(String.valueOf(event.getSiteId()), event.getId());
                        }

                        // Disable update
                        event.setUpdate(false);
                        // Clearing the update flag and saving keeps the next cycle from repeating
                        // this action.
                        MTUtils.getInstance().addNotificationEvent(event);

                        if (eventCreated) {
                            // Update notifications view
                            Log.d(TAG, "New Notifications Broadcast sent");
                            // Tells open notification views to reload.
                            Intent updateNotificationsIntent = new Intent("New Notifications");
                            MTCache.getInstance().getContext().sendBroadcast(updateNotificationsIntent);
                            Log.d(TAG, "New Notifications Broadcast sent");
                        }
                    }
                }
            } else {
                Log.i(TAG, "Notifications are disabled ");
            }
        } else {
            Log.i(TAG, "No network available for Service");
        }
    }

    /**
     * Maps the "From" extra to the activity to return to: "Notifications" gives
     * NotificationsActivity, while "Main", "Event", any other value or no extra gives
     * MainActivity.
     */
    public Class getFrom(Intent intent) {
        Class from = MainActivity.class; // default

        // Check if we're coming from Notifications
        String fromType = intent.getStringExtra("From");

        // A null extra keeps the default.
        if (fromType != null) {
            if (fromType.equals("Notifications")) {
                from = NotificationsActivity.class;
            }
            if (fromType.equals("Main")) {
                from = MainActivity.class;
            }
            if (fromType.equals("Event")) {
                from = MainActivity.class;
            }
        }

        // Never null.
        return from;
    }

    /**
     * Shows both progress views; each change is posted to the main looper, so this can be called
     * from any thread. A null view is only logged.
     */
    public void showProgress() {
        if (MTUtils.getInstance().progressBar != null) {
            // The field is read again inside run, so it must still be set when the post runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "Showing Progress Bar");
                    // Visibility changes on the main thread only.
                    MTUtils.getInstance().progressBar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            Log.d(TAG, "Cannot show Progress Bar (null)");
        }
        if (MTUtils.getInstance().progressText != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "Showing Progress Text");
                    MTUtils.getInstance().progressText.setVisibility(View.VISIBLE);
                }
            });
        } else {
            Log.d(TAG, "Progress Text  is null : Trying to show");
        }
    }

    /**
     * Posts a text update that applies only if the text view is visible when the post runs;
     * otherwise it is only logged.
     */
    public void updateProgress(final String text) {
        if (MTUtils.getInstance().progressText != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // Checked at run time, after showProgress's own post when both were posted in
                    // order.
                    if (MTUtils.getInstance().progressText.getVisibility() == View.VISIBLE) {
                        Log.d(TAG, "Updating Progress Text : " + text);
                        MTUtils.getInstance().progressText.setText(text);
                    } else {
                        Log.d(TAG, "Progress Bar is not showing : Trying to update progress text with message " + text);
                    }
                }
            });
        } else {
            Log.d(TAG, "Progress Text  is null : Trying to update progress text with message " + text);
        }
    }

    /**
     * Hides both progress views with GONE through main-looper posts, the mirror of showProgress.
     */
    public void dismissProgress() {
        if (MTUtils.getInstance().progressBar != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Dismissing Progress Bar");
                    MTUtils.getInstance().progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            Log.d(TAG, "Progress Bar is null : Trying to dismiss");
        }

        if (MTUtils.getInstance().progressText != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Dismissing Progress Text");
                    MTUtils.getInstance().progressText.setVisibility(View.GONE);
                }
            });
        } else {
            Log.d(TAG, "Progress Dialog is null : Trying to dismiss");
        }
    }

    /**
     * Loads everything a site needs before it is shown: the site list, the site's settings, a
     * units/language update when needed, and every block and notification icon. Progress text is
     * updated along the way, and PREFETCHED is broadcast at the end even when the site was not
     * found. Network work runs on the calling thread whenever that thread is not the main one.
     */
    public void prefetchSite(int siteId) {
        Log.d(TAG, "Prefetching site " + siteId);

        // Get sites list
        getInstance().updateProgress("Retrieving site list");
        // Fills the site list so the lookup below can succeed.
        getInstance().getSites();

        // Null for an unknown id, which skips to the warning.
        Site site = getInstance().getSiteById(siteId);
        // Get settings for site
        if (site != null) {
            getInstance().updateProgress("Retrieving " + site.getPageName() + " settings");
            // Loads the site's settings; the result is used through later calls.
            site.getSettings();

            // Update user units if units or language changed while staying on the same site
            if ((getInstance().hasUserUnitsChanged() || getInstance().isSiteLanguageChanged()) && getInstance().getCurrentSite() == getInstance().getOldSite()) {
                // Units or language are sent only if one of them changed and the current site
                // equals oldSite; after switching from site 3 to site 5, oldSite is 3 and nothing
                // is sent.
                if (getInstance().hasUserUnitsChanged()) {
                    Log.i(TAG, "Units have changed. Updating");
                }

                if (getInstance().isSiteLanguageChanged()) {
                    Log.i(TAG, "Site Language has changed. Updating");
                }

                // Progress text before the blocking update.
                getInstance().updateProgress("Updating units");
                // Also clears both change flags.
                getInstance().updateUserUnits();
            } else {
                Log.i(TAG, "Units have not changed. No need to update");
            }

            // Load Blocks icons
            for (int i = 0; i < site.getSettings().getBlocks().size(); i++) {
                // The block list is read from settings on every pass of the loop.
                Block block = site.getSettings().getBlocks().get(i);

                // Null blocks are skipped.
                if (block != null) {
                    getInstance().updateProgress("Retrieving block icon for " + block.getName() + " (" + block.getIcon() + ")");
                    // Force load/save icon in cache
                    IconManager.getInstance().getIcon(block.getIcon(), siteId);
                }
            }

            // Load Notifications icons
            for (int i = 0; i < site.getSettings().getNotifications().size(); i++) {
                // Icons are fetched with the notification colour, matching the tinted lookups in
                // the dialog and the builder.
                MTNotification notification = site.getSettings().getNotifications().get(i);

                if (notification != null) {
                    getInstance().updateProgress("Retrieving notification icon for " + notification.getName() + " (" + notification.getIcon() + ")");
                    // Force load/save icon in cache
                    IconManager.getInstance().getIcon(notification.getIcon(), siteId, notification.getColor());
                }
            }
        } else {
            // The broadcast below still goes out, so listeners must check the site themselves.
            Log.w(TAG, "Unable to prefetch site " + siteId);
        }

        Log.d(TAG, "Prefetched site " + siteId + " Sending broadcast");

        // Receivers registered for PREFETCHED learn that the prefetch ended.
        Intent intent = new Intent(PREFETCHED);
        MTCache.getInstance().getContext().sendBroadcast(intent);
    }

    public ProgressBar getProgressBar() { return progressBar; }

    public void setProgressBar(ProgressBar progressBar) { this.progressBar = progressBar; }

    public TextView getProgressText() { return progressText; }

    public void setProgressText(TextView progressTextView) { this.progressText = progressTextView; }

    /**
     * Turns a number of minutes into "HH:MM", truncating it with intValue; 695 gives "11:35" and 5
     * gives "00:05". There is no wrap at a day, so 1500 gives "25:00".
     */
    public <T extends Number> String convertTime24(T minutes) {
        // convert minutes to "11:35"
        int hours = minutes.intValue() / 60;
        // Integer division and remainder split minutes into hours and minutes.
        int mins = minutes.intValue() % 60;

        String hourString = String.valueOf(hours);
        String minsString = String.valueOf(mins);
        // Values below 10 get a leading zero to keep two digits.
        String hoursPadded = (hours < 10) ? "0" + hourString : hourString;
        String minsPadded = (mins < 10) ? "0" + minsString : minsString;
        String separator = ":";

        // Joined with a colon.
        return hoursPadded + separator + minsPadded;
    }

    /**
     * Saves one group and its schedules at a given 1-based index under keys
     * "group<siteId>-<index><Field>"; schedules add "Sched<i>", so site 3, index 2, schedule 0
     * start is "group3-2Sched0Start". Writing to an existing index overwrites it field by field.
     */
    public void saveNotificationGroup(int siteId, MTNotificationGroup group, int index) {
        // A null group writes nothing.
        if (group != null) {
            // Each field is written through MTCache's preference helpers.
            MTCache.getInstance().putStringToPref("group" + siteId + "-" + index + "Id", group.getId());
            MTCache.getInstance().putStringToPref("group" + siteId + "-" + index + "Name", group.getName());
            MTCache.getInstance().putStringToPref("group" + siteId + "-" + index + "Description", group.getDescription());
            MTCache.getInstance().putStringToPref("group" + siteId + "-" + index + "Icon", group.getIcon());
            MTCache.getInstance().putBooleanToPref("group" + siteId + "-" + index + "IconOverwrite", group.isIconOverwrite());
            MTCache.getInstance().putBooleanToPref("group" + siteId + "-" + index + "Edited", group.isEdited());

            // Save schedules
            MTCache.getInstance().putIntToPref("group" + siteId + "-" + index + "SchedNum", group.getSchedules().size());
            // Schedule slots are numbered from 0, unlike group indexes.
            for (int i = 0; i < group.getSchedules().size(); i++) {
                MTSchedule schedule = group.getSchedules().get(i);
                // Null schedules are skipped, but they are still counted in SchedNum, so their
                // slot keeps earlier values or the defaults on load.
                if (schedule != null) {
                    MTCache.getInstance().putStringToPref("group" + siteId + "-" + index + "Sched" + i + "Id", schedule.getId());
                    MTCache.getInstance().putStringToPref("group" + siteId + "-" + index + "Sched" + i + "Name", schedule.getName());
                    MTCache.getInstance().putStringToPref("group" + siteId + "-" + index + "Sched" + i + "Days", schedule.getDays());
                    MTCache.getInstance().putIntToPref("group" + siteId + "-" + index + "Sched" + i + "Start", schedule.getStart());
                    MTCache.getInstance().putIntToPref("group" + siteId + "-" + index + "Sched" + i + "End", schedule.getEnd());
                }
            }
        }

        // Debug log of the saved group.
        Log.d(TAG, "Saved Group " + group.getName() + " (" + group.getId() + ") Edited : "+ group.isEdited() + " Schedules : " + group.getSchedules().size());
    }

    /**
     * Saves a group by id: if a stored group with the same id exists, it is overwritten at that
     * index; otherwise it is appended at groupNum + 1, the count is raised and the group's index
     * is set. Indexes start at 1.
     */
    public void saveNotificationGroup (int siteId, MTNotificationGroup group) {
        // Get num of existing groups in preferences
        int numberOfGroups = MTCache.getInstance().getIntFromPref("groupNum" + siteId, 0);

        // Check if group exists
        int foundGroupIndex = -1;
        // Scans every stored index; with duplicate ids the highest index wins.
        for (int i = 1; i <= numberOfGroups; i++) {
            String id = MTCache.getInstance().getStringFromPref("group" + siteId + "-" + i + "Id", "");
            // group.getId() must not be null.
            if (group.getId().equals(id)) {
                foundGroupIndex = i; // group exists
            }
        }
        // Existing group: the count stays the same.
        if (foundGroupIndex != -1) {
            // Group with same Id already exists, overwrite it at this index
            Log.d(TAG, "Group " + group.getName() + " already exists in preferences (index " + foundGroupIndex + ")");
            // The group's own index field is not updated on this path.
            saveNotificationGroup(siteId, group, foundGroupIndex);
        } else {
            // New group, added at last position (indexes start at 1)
            int newGroupIndex = numberOfGroups+1;
            Log.d(TAG, "Group " + group.getName() + " is new, will be added at index" + newGroupIndex);
            // The count is raised before the fields are written.
            MTCache.getInstance().putIntToPref("groupNum" + siteId, newGroupIndex);
            // The new index is stored on the group object too.
            group.setIndex(newGroupIndex);
            // Save group
            saveNotificationGroup(siteId, group, newGroupIndex);
        }

        Log.d(TAG,"There are now " + MTCache.getInstance().getIntFromPref("groupNum" + siteId, 0) + " groups in preferences");
    }

    /**
     * Deletes a group by loading all groups, resetting the count to 0 and re-saving every other
     * one, which packs the indexes from 1. Deleting B from A, B, C at 1, 2, 3 leaves A at 1 and C
     * at 2. Keys at the old last index stay in preferences but lie beyond the count, so they are
     * never loaded.
     */
    public void deleteNotificationGroup(int siteId, String id) {
        Log.d(TAG, "Deleting group " + id);
        // Get all groups
        ArrayList<MTNotificationGroup> groups = loadNotificationGroups(siteId);

        // Clear groups in preferences by setting number of groups to 0
        MTCache.getInstance().putIntToPref("groupNum" + siteId, 0);

        // Save groups except deleted group
        for (int i=0; i<groups.size(); i++) {
            // Groups whose id matches are skipped, so duplicates of the deleted id go too.
            if (!groups.get(i).getId().equals(id)) {
                Log.d(TAG, " Group " + groups.get(i).getId() + " <> " + id + " : Saving it");
                // With the count reset, each saved group is appended and gets its new index.
                saveNotificationGroup(siteId, groups.get(i));
            }
        }

        // Logs the new count.
        Log.d(TAG,"There are now " + MTCache.getInstance().getIntFromPref("groupNum" + siteId, 0) + " groups in preferences");
    }

    /**
     * Rebuilds one group from its index. Missing strings load as "", flags as false, schedule
     * start as 0 and end as 24 × 60 = 1440, so a schedule without an end covers the rest of the
     * day in minutes. Loaded groups are marked editable.
     */
    public MTNotificationGroup loadNotificationGroup(int siteId, int index) {
        MTNotificationGroup group = new MTNotificationGroup(index, siteId);
        // Every group read from preferences is editable.
        group.setEditable(true);
        // An index with no saved data gives a group with empty id and name.
        group.setId(MTCache.getInstance().getStringFromPref("group" + siteId + "-" + index + "Id", ""));
        group.setName(MTCache.getInstance().getStringFromPref("group" + siteId + "-" + index + "Name", ""));
        group.setDescription(MTCache.getInstance().getStringFromPref("group" + siteId + "-" + index + "Description", ""));
        group.setIcon(MTCache.getInstance().getStringFromPref("group" + siteId + "-" + index + "Icon", ""));
        group.setIconOverwrite(MTCache.getInstance().getBooleanFromPref("group" + siteId + "-" + index + "IconOverwrite", false));
        group.setEdited(MTCache.getInstance().getBooleanFromPref("group" + siteId + "-" + index + "Edited", false));

        // Load Schedules
        int schedulesLength = MTCache.getInstance().getIntFromPref("group" + siteId + "-" + index + "SchedNum", 0);
        // Loads as many schedules as SchedNum says, from slot 0.
        for (int i=0; i<schedulesLength; i++) {
            MTSchedule schedule = new MTSchedule(i, siteId);
            schedule.setId(MTCache.getInstance().getStringFromPref("group" + siteId + "-" + index + "Sched" + i + "Id", ""));
            schedule.setName(MTCache.getInstance().getStringFromPref("group" + siteId + "-" + index + "Sched" + i + "Name", ""));
            schedule.setDays(MTCache.getInstance().getStringFromPref("group" + siteId + "-" + index + "Sched" + i + "Days", ""));
            // Start and end are minutes since midnight, the same unit convertTime24 formats.
            schedule.setStart(MTCache.getInstance().getIntFromPref("group" + siteId + "-" + index + "Sched" + i + "Start", 0));
            // Default end at minute 1440.
            schedule.setEnd(MTCache.getInstance().getIntFromPref("group" + siteId + "-" + index + "Sched" + i + "End", 24*60));
            group.getSchedules().add(schedule);
        }

        Log.d(TAG, "Loaded Group " + group.getName() + " (" + group.getId() + ") Edited : "+ group.isEdited() + " Schedules : " + group.getSchedules().size());
        return group;
    }

    /**
     * Loads groups 1 through the stored count, in index order.
     */
    public ArrayList<MTNotificationGroup> loadNotificationGroups(int siteId) {
        ArrayList<MTNotificationGroup> groups = new ArrayList<>();

        // Load groups from preferences
        int groupsLength = MTCache.getInstance().getIntFromPref("groupNum" + siteId, 0);
        Log.d(TAG, "Loading " + groupsLength + " groups from preferences");
        // A count of 0 returns an empty list.
        for (int i = 1; i <= groupsLength; i++) {
            MTNotificationGroup group = loadNotificationGroup(siteId, i);
            // Add group to list
            groups.add(group);
        }
        return groups;
    }

    /**
     * Downloads one image in the background and puts it into the webcam ImageView on the main
     * thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urlDisplay = urls[0];
            Bitmap bmp = null;
            // Try-with-resources closes the stream even when decoding fails.
            try (InputStream in = new java.net.URL(urlDisplay).openStream()) {
                // decodeStream returns null for data it cannot decode.
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(TAG, "Error while getting image " + e.getMessage());
                e.printStackTrace();
            }
            // Null on any failure.
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread after the download.
            Log.d(TAG, "Webcam Image loaded = " + result);
            // A null result clears the image; webcamImage must already be set or this throws.
            MTUtils.getInstance().getWebcamImage().setImageBitmap(result);
        }
    }
}
