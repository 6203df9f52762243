/*
 * Opens SettingsActivity screens through Robolectric and checks what each preference changes in
 * MTUtils, MTCache, the job scheduler and MainActivity. screen() starts the activity straight on
 * one PreferenceFragment. click() and choose() act on that screen's list rows and list dialogs as
 * a user would, each settling afterwards. Tests that need MainActivity to pick up a change first
 * pause and stop it, then change settings, then restart and resume it. That resume is when it
 * sends settings to the site, reloads its page or restarts itself. The last tests cover the change
 * flags, the summaries of list preferences and the parallel locale arrays.
 */
package com.jalvanex.jalvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Settings, what each changes, and the rules they rest on. */
public class SettingsTest extends AppHarness {

    private static ActivityController<MainActivity> main() throws Exception {
        // reminder_new_version is stored as false before MainActivity is created, so it starts
        // with that setting off; callers get the controller so they can drive its lifecycle.
        MTCache.getInstance().putBooleanToPref("reminder_new_version", false);
        return start(MainActivity.class, new Intent());
    }

    // A settings screen as its header opens it
    private static PreferenceFragment screen(Class<?> fragment) throws Exception {
        // EXTRA_SHOW_FRAGMENT with EXTRA_NO_HEADERS opens that screen directly, without the header
        // list, so the shown fragment is the first one in the fragment manager.
        Intent intent = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName()).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity settings = start(SettingsActivity.class, intent).get();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private static void click(PreferenceFragment screen, String key) throws Exception {
        // Finds the row whose Preference key matches and taps it, so toggles, click listeners and
        // dialogs run as they would for a user; a key with no row fails the test.
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError(key + " not on the screen");
    }

    // Picks a value in a list preference's dialog, as the user does
    private static void choose(PreferenceFragment screen, String key, String value) throws Exception {
        click(screen, key);
        // findIndexOfValue turns the wanted value into the row index of the dialog that click()
        // opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(((ListPreference) screen.findPreference(key)).findIndexOfValue(value));
        settle();
    }

    private static String summary(PreferenceFragment screen, String key) {
        CharSequence summary = screen.findPreference(key).getSummary();
        // A null summary stays null rather than becoming text.
        return summary == null ? null : summary.toString();
    }

    @Test
    public void settingsHeadersOpenEachScreenWithItsSummaries() throws Exception {
        MainActivity main = main().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The intent started by the settings menu item is what opens the headers list.
        SettingsActivity headers = start(SettingsActivity.class, nextStarted(main)).get();
        ListView list = headers.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((PreferenceActivity.Header) list.getAdapter().getItem(i)).getTitle(headers.getResources()).toString());
        }
        assertEquals(List.of("General", "Notifications", "Data and sync", "Sites", "Units", "Languages"), titles);

        // Header 4 is Units; clicking it shows that screen in the same activity, whose summaries
        // show the current entries.
        shadowOf(list).performItemClick(4);
        settle();
        PreferenceFragment unitsScreen = (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
        assertEquals("°C", summary(unitsScreen, "unitTemperature"));
        assertEquals("km/h", summary(unitsScreen, "unitWind"));
        // Each other screen shows its default's label as the summary, and the sites summary is the
        // current site, 3, with its flag.
        assertEquals("10 minutes", summary(screen(SettingsActivity.NotificationPreferenceFragment.class), "notifications_delay"));
        assertEquals("1 hour", summary(screen(SettingsActivity.DataSyncPreferenceFragment.class), "sync_frequency"));
        assertEquals("\uD83C\uDDEA\uD83C\uDDF8 Hilltop Weather", summary(screen(SettingsActivity.SitesPreferenceFragment.class), "sitesList"));
        assertNotNull(screen(SettingsActivity.GeneralPreferenceFragment.class).findPreference("reminder_new_version"));

        shadowOf(headers).clickMenuItem(android.R.id.home);
        // Up on the headers list finishes the activity.
        assertTrue(headers.isFinishing());
    }

    @Test
    public void unitsAndSiteLanguageChosenInSettingsAreSentToTheSite() throws Exception {
        ActivityController<MainActivity> main = main();
        // MainActivity is stopped while settings change and resumed afterwards, so the resume is
        // what picks the changes up.
        main.pause().stop();
        PreferenceFragment units = screen(SettingsActivity.UnitsPreferenceFragment.class);
        // Unit lists stay disabled until use_site_units is clicked.
        assertFalse(units.findPreference("unitTemperature").isEnabled());
        click(units, "use_site_units");
        assertTrue(units.findPreference("unitTemperature").isEnabled());
        choose(units, "unitTemperature", "F");
        choose(units, "unitWind", "mph");
        PreferenceFragment languages = screen(SettingsActivity.LanguagePreferenceFragment.class);
        // With none chosen, the site language is the site code of the app language
        assertEquals("\uD83C\uDDEC\uD83C\uDDE7 English", summary(languages, "siteLanguage"));
        // use_site_language is turned on with no site language chosen yet.
        click(languages, "use_site_language");

        main.restart().resume();
        settle();
        // Each resume sends one request with the chosen units and the language code last, recorded
        // one per line.
        String sent = "/sites/3/plugins/app/userSettings.php?tempUnits=F&windUnits=mph&rainUnits=mm&pressureUnits=hpa&visibilityUnits=m&cloudbaseUnits=m&lang=";
        // The first request ends in us, the site code that the locale lists pair with English.
        assertEquals(sent + "us\n", recorded("userSettings.txt"));
        main.pause().stop();
        // Choosing fr while stopped makes the next resume send a second request ending in fr;
        // afterwards the units flag is clear.
        choose(languages, "siteLanguage", "fr");
        main.restart().resume();
        settle();
        assertEquals(sent + "us\n" + sent + "fr\n", recorded("userSettings.txt"));
        assertFalse(MTUtils.getInstance().hasUserUnitsChanged());

        // Drawer item 2 opens the conditions dialog, whose values follow the chosen units: 68.0
        // for temperature and the gust in mph.
        shadowOf((ListView) main.get().findViewById(R.id.left_drawer)).performItemClick(2);
        View conditions = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("68.0", ((TextView) conditions.findViewById(R.id.conditionsTempValue)).getText().toString());
        assertEquals("15.5 mph", ((TextView) conditions.findViewById(R.id.conditionsGustValue)).getText() + " "
                + ((TextView) conditions.findViewById(R.id.conditionsGustUnit)).getText());
    }

    @Test
    public void choosingAnAppLanguageRestartsMainInIt() throws Exception {
        ActivityController<MainActivity> main = main();
        main.pause().stop();
        // The app language is set to fr while main is stopped.
        choose(screen(SettingsActivity.LanguagePreferenceFragment.class), "appLanguage", "fr");

        main.restart().resume();
        settle();
        // On resume, main finishes and starts a new MainActivity with the default locale already
        // fr, and the new activity's resources are in fr.
        assertTrue(main.get().isFinishing());
        Intent restart = nextStarted(main.get());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("fr", Locale.getDefault().getLanguage());
        MainActivity french = start(MainActivity.class, restart).get();
        assertEquals("fr", french.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void syncFrequencySetsTheCacheDelayAndCleanCacheExpiresEverything() throws Exception {
        MTCache cache = MTCache.getInstance();
        PreferenceFragment dataSync = screen(SettingsActivity.DataSyncPreferenceFragment.class);
        // Choosing 15 makes the summary 15 minutes and the cache delay 15 * 60 * 1000 = 900000 ms.
        choose(dataSync, "sync_frequency", "15");
        assertEquals("15 minutes", summary(dataSync, "sync_frequency"));
        assertEquals(15 * 60 * 1000L, get(cache, "maxDelay"));

        // A notification event, a cached icon and the sites entry are set up so clean_cache has
        // something to drop.
        MTNotificationEvent event = new MTNotificationEvent(3, true);
        event.setNotificationId("rain");
        MTUtils.getInstance().addNotificationEvent(event);
        assertEquals(1, MTUtils.getInstance().getNotificationEvents(3).size());
        IconManager.getInstance().getIcon("rain", 3);
        assertNotNull(cache.get("sites"));
        // After clean_cache, get on each listed key throws MTCacheException, the icon map is empty
        // and site 3 has no notification events left.
        click(dataSync, "clean_cache");
        for (String key : new String[] {"sites", "3-rain", "settings3"}) {
            try {
                cache.get(key);
                throw new AssertionError(key + " still cached");
            } catch (MTCacheException expected) {
            }
        }
        assertTrue(((java.util.Map<?, ?>) get(IconManager.getInstance(), "icons")).isEmpty());
        assertEquals(0, MTUtils.getInstance().getNotificationEvents(3).size());

        // The next start keeps the chosen delay
        renew(cache);
        // Recreating the application after renewing the cache still gives the 15-minute delay.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(15 * 60 * 1000L, get(cache, "maxDelay"));
    }

    @Test
    public void notificationSettingsStartTheJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PreferenceFragment notifications = screen(SettingsActivity.NotificationPreferenceFragment.class);
        // Pending jobs are cleared first, so job 1 after the click comes from check_notifications;
        // it waits at least 1000 ms.
        scheduler.cancelAll();
        click(notifications, "check_notifications");
        assertEquals(1000, scheduler.getPendingJob(1).getMinLatencyMillis());

        // Turning notifications_allowed off and back on, with jobs cleared in between, schedules
        // job 1 again.
        click(notifications, "notifications_allowed");
        scheduler.cancelAll();
        click(notifications, "notifications_allowed");
        assertNotNull(scheduler.getPendingJob(1));
    }

    @Test
    public void sitesListChangesTheCurrentSiteAndSortsByDistance() throws Exception {
        ActivityController<MainActivity> main = main();
        main.pause().stop();
        PreferenceFragment sites = screen(SettingsActivity.SitesPreferenceFragment.class);
        click(sites, "sitesList");
        // The sites dialog has a neutral button labelled with the distance order; clicking it
        // re-sorts the entries, and a list dialog is still there to pick from.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sites.getString(R.string.pref_sites_sort_distance), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        ListPreference list = (ListPreference) sites.findPreference("sitesList");
        assertEquals(List.of("\uD83C\uDDEA\uD83C\uDDF8 Hilltop Weather (11km)", "\uD83C\uDDEB\uD83C\uDDF7 Lakeside Meteo (604km)", "\uD83C\uDDEE\uD83C\uDDF9 Harbour Station (660km)"),
                Arrays.asList(Arrays.copyOf(list.getEntries(), 3, String[].class)));
        // The first three values, 3, 5 and 7, line up with the distance-ordered entries by
        // position.
        assertEquals(List.of("3", "5", "7"), Arrays.asList(Arrays.copyOf(list.getEntryValues(), 3, String[].class)));

        // Item 1 is Lakeside Meteo, value 5, which becomes current; on resume, main loads that
        // site's page under the jalvanex.server system property.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals(5, MTUtils.getInstance().getCurrentSite());
        main.restart().resume();
        settle();
        assertEquals(System.getProperty("jalvanex.server") + "/sites/5/", shadowOf((WebView) main.get().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void changeFlagsRiseOnlyOnRealChanges() throws Exception {
        PreferenceFragment units = screen(SettingsActivity.UnitsPreferenceFragment.class);
        PreferenceFragment languages = screen(SettingsActivity.LanguagePreferenceFragment.class);
        assertFalse(MTUtils.getInstance().hasUserUnitsChanged());
        assertFalse(MTUtils.getInstance().isSiteLanguageChanged());
        assertFalse(MTUtils.getInstance().isAppLanguageChanged());

        // The switch click together with choosing C raises the units flag.
        click(units, "use_site_units");
        choose(units, "unitTemperature", "C");
        assertTrue(MTUtils.getInstance().hasUserUnitsChanged());
        // Once the flag is cleared, choosing C again leaves it down, and a different pressure unit
        // raises it.
        MTUtils.getInstance().setUserUnitsChanged(false);
        choose(units, "unitTemperature", "C");
        assertFalse(MTUtils.getInstance().hasUserUnitsChanged());
        choose(units, "unitPressure", "mmhg");
        assertTrue(MTUtils.getInstance().hasUserUnitsChanged());

        // Choosing the app language already in use leaves its flag down.
        choose(languages, "appLanguage", MTUtils.getInstance().getAppLanguage());
        assertFalse(MTUtils.getInstance().isAppLanguageChanged());
    }

    @Test
    public void listSummariesShowTheChosenEntry() throws Exception {
        PreferenceFragment units = screen(SettingsActivity.UnitsPreferenceFragment.class);
        click(units, "use_site_units");
        choose(units, "unitPressure", "inhg");
        // The summary is the entry label, inHg, not the stored value.
        assertEquals("inHg", summary(units, "unitPressure"));

        // A stored site id that matches no site gives no summary, and an empty ringtone value
        // shows Silent.
        MTCache.getInstance().putStringToPref("sitesList", "99");
        assertNull(summary(screen(SettingsActivity.SitesPreferenceFragment.class), "sitesList"));
        MTCache.getInstance().putStringToPref("notifications_new_message_ringtone", "");
        assertEquals("Silent", summary(screen(SettingsActivity.NotificationPreferenceFragment.class), "notifications_new_message_ringtone"));
    }

    @Test
    public void localeListsLineUpCodesLanguagesAndNames() {
        MTUtils utils = MTUtils.getInstance();
        List<String> languages = Arrays.asList(utils.getLocalesLanguages());
        String[] codes = utils.getLocalesCodes();
        String[] names = utils.getLocalesLanguagesDisplay();
        // The arrays line up by index over 27 language codes, and a site code can differ from its
        // language code, as ca to ct, en to us and iw to il.
        assertEquals(27, languages.size());
        assertEquals("ct \uD83C\uDDE8\uD83C\uDDF9 Catalan", codes[languages.indexOf("ca")] + " " + names[languages.indexOf("ca")]);
        assertEquals("us \uD83C\uDDEC\uD83C\uDDE7 English", codes[languages.indexOf("en")] + " " + names[languages.indexOf("en")]);
        assertEquals("il \uD83C\uDDEE\uD83C\uDDF1 Hebrew", codes[languages.indexOf("iw")] + " " + names[languages.indexOf("iw")]);
        List<String> sorted = new ArrayList<>(Arrays.asList(names));
        // Each name is a flag string, a space and the language name; the names must already be
        // sorted by the text after that first space, so the flag plays no part in the order.
        sorted.sort((a, b) -> a.substring(a.indexOf(' ') + 1).compareTo(b.substring(b.indexOf(' ') + 1)));
        assertEquals(sorted, Arrays.asList(names));
    }
}
