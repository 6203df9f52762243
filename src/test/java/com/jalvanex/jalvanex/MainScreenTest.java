/*
 * Robolectric tests that start MainActivity and the screens its drawer opens, all reading from
 * files that AppHarness serves, and check what those screens show and the rules behind them: unit
 * conversion, user distance, cache expiry, icon colouring and bug reports. A test changes what the
 * server returns by rewriting files through served(), and reads what the server received through
 * recorded(). Refreshes come from moving the main looper's clock forward with idleFor, and settle
 * then waits for the loads they start. The MTUtils and MTCache singletons hold the current site,
 * units, location and preferences that the screens read.
 */
package com.jalvanex.jalvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen, what its drawer opens, and the rules they rest on. */
public class MainScreenTest extends AppHarness {
    /**
     * Expected URLs are built from this property, so the assertions follow whatever address the
     * harness serves from; it is null if the property is unset.
     */
    private static final String SERVER = System.getProperty("jalvanex.server");

    /**
     * Storing false first stops the new-version dialog from opening over the screen, so dialog()
     * returns what a drawer entry opened; a start without this call does show it.
     */
    private MainActivity main() throws Exception {
        MTCache.getInstance().putBooleanToPref("reminder_new_version", false);
        return start(MainActivity.class, new Intent()).get();
    }

    private static ListView drawer(MainActivity main) {
        return main.findViewById(R.id.left_drawer);
    }

    // Picks a drawer entry and returns the activity it starts
    private static Intent open(MainActivity main, int position) {
        // Entries that only open a dialog start no activity, so the result can be null; callers
        // then look at dialog() instead.
        shadowOf(drawer(main)).performItemClick(position);
        return nextStarted(main);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns null after ShadowDialog.reset until another dialog is shown.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainShowsTheSitePageAndADrawerFromItsSettings() throws Exception {
        MainActivity main = main();
        assertEquals("Hilltop Weather", main.getTitle().toString());
        WebView page = main.findViewById(R.id.webview);
        assertEquals(SERVER + "/sites/3/", shadowOf(page).getLastLoadedUrl());
        // The page request carries this Referer header, which differs from the one the live stream
        // sends.
        assertEquals("http://www.weather-portal.example/app/", shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));

        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer(main).getAdapter().getCount(); i++) {
            DrawerItem item = (DrawerItem) drawer(main).getAdapter().getItem(i);
            // A disabled entry gets " (off)" added, so one list checks both the names and which
            // entries are enabled.
            entries.add(item.getName() + (item.isEnabled() ? "" : " (off)"));
        }
        assertEquals(List.of("Change site", "Site information", "Current conditions", "Webcam", "Live stream", "Forecast", "Records",
                "Notifications", "Contact (off)", "About", "Report a bug"), entries);
        // Entry 8, Contact, is disabled and is drawn with grey text.
        View contact = drawer(main).getAdapter().getView(8, null, drawer(main));
        assertEquals(Color.GRAY, ((TextView) contact.findViewById(R.id.name)).getCurrentTextColor());

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) get(swipe, "mListener")).onRefresh();
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void siteInfoShowsTheSiteAndItsMap() throws Exception {
        Intent intent = open(main(), 1);
        // The Site information entry passes the current site's id, 3, to the screen it starts.
        assertEquals(3, intent.getIntExtra("SiteId", -1));
        SiteInfoActivity info = start(SiteInfoActivity.class, intent).get();
        View root = info.getWindow().getDecorView();
        assertEquals("Hilltop Weather", info.getTitle().toString());
        assertEquals("A weather station on the hill above the village.", text(root, R.id.text_siteinfo));
        assertEquals("WH1080 on a 10 m mast.", text(root, R.id.text_stationinfo));
        assertEquals(View.VISIBLE, root.findViewById(R.id.site_info_station_icon).getVisibility());
        assertEquals("\uD83C\uDDEA\uD83C\uDDF8", text(root, R.id.siteInfoFlag));
        assertEquals("Castellvell (Spain), 11km away", text(root, R.id.siteInfoDistance));
        // The map is the first child of siteInfoMap; its first child shows the centre and zoom,
        // and its second is a marker whose second child holds the site's name and position.
        ViewGroup map = (ViewGroup) ((ViewGroup) root.findViewById(R.id.siteInfoMap)).getChildAt(0);
        assertEquals("Map centred on 41.4500, 2.0500, zoom 12.0", ((TextView) map.getChildAt(0)).getText().toString());
        assertEquals("Hilltop Weather (41.4500, 2.0500)", ((TextView) ((ViewGroup) map.getChildAt(1)).getChildAt(1)).getText().toString());
    }

    @Test
    public void conditionsShowInSiteOrUserUnitsAndRefreshWhileShown() throws Exception {
        MainActivity main = main();
        open(main, 2);
        settle();
        Dialog conditions = dialog();
        assertTrue(conditions.isShowing());
        View root = conditions.getWindow().getDecorView();
        // At first the values come in the site's own units: the served 20.0 °C shows as 68.0 °F,
        // because 20 × 9/5 + 32 = 68.
        assertEquals("17:00:00", text(root, R.id.conditionsTimestamp));
        assertEquals("68.0 °F", text(root, R.id.conditionsTempValue) + " " + text(root, R.id.conditionsTempUnit));
        assertEquals("29.9 inHg", text(root, R.id.conditionsPressureValue) + " " + text(root, R.id.conditionsPressureUnit));
        assertEquals("7.5 mph", text(root, R.id.conditionsWindValue) + " " + text(root, R.id.conditionsWindUnit));
        assertEquals("65.0 %", text(root, R.id.conditionsHumValue) + " " + text(root, R.id.conditionsHumUnit));
        assertEquals("0.0 in/h", text(root, R.id.conditionsRainRateValue));

        String conditionsFile = "sites/3/plugins/app/conditions.php";
        // The served temperature goes from 20.0 to 25.0, so the next refresh can be told apart
        // from the first load.
        Files.writeString(served(conditionsFile), Files.readString(served(conditionsFile)).replace("\"T\": 20.0", "\"T\": 25.0"));
        MTUtils.getInstance().setUseSiteUnits(false);
        // Sixty seconds of looper time with the dialog still open fires its refresh; 25.0 °C then
        // shows both the new value and the switch to the user's units.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        assertEquals("25.0 °C", text(root, R.id.conditionsTempValue) + " " + text(root, R.id.conditionsTempUnit));
    }

    @Test
    public void webcamShowsTheImageAndRefreshesItUntilPaused() throws Exception {
        Intent intent = open(main(), 3);
        org.robolectric.android.controller.ActivityController<WebcamActivity> controller = start(WebcamActivity.class, intent);
        WebcamActivity webcam = controller.get();
        assertEquals("Hilltop webcam", webcam.getTitle().toString());
        ImageView image = webcam.findViewById(R.id.imageWebcam);
        // The first load is the served webcam image, 160 pixels wide.
        assertEquals(160, image.getDrawable().getIntrinsicWidth());

        byte[] original = Files.readAllBytes(served("sites/3/webcam.png"));
        // The served webcam is swapped for the 48-pixel rain icon, so a reload shows up as a
        // change in width.
        Files.write(served("sites/3/webcam.png"), Files.readAllBytes(served("sites/3/icons/rain.png")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(48, image.getDrawable().getIntrinsicWidth());

        // Once the activity is paused, putting the original image back and waiting sixty seconds
        // leaves the 48-pixel image in place, which shows the refresh stopped.
        controller.pause();
        Files.write(served("sites/3/webcam.png"), original);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        assertEquals(48, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void livestreamAndBlocksLoadTheirSitePages() throws Exception {
        MainActivity main = main();
        BlockActivity live = start(BlockActivity.class, open(main, 4)).get();
        WebView page = live.findViewById(R.id.webViewBlock);
        assertEquals("Hilltop live", live.getTitle().toString());
        assertEquals(SERVER + "/sites/3/plugins/app/livestream.php", shadowOf(page).getLastLoadedUrl());
        // The live stream sends its own Referer, not the one the main page uses.
        assertEquals("http://www.station-app.example/app/", shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));

        BlockActivity block = start(BlockActivity.class, open(main, 5)).get();
        assertEquals("Forecast", block.getTitle().toString());
        // The block URL takes its design and font parameters from the site's settings.
        assertEquals(SERVER + "/sites/3/plugins/app/loadBlock.php?&block=forecast&design=light&design2=cards&designFont=sans&designFont2=serif",
                shadowOf((WebView) block.findViewById(R.id.webViewBlock)).getLastLoadedUrl());
        assertNotNull(block.getSupportActionBar().getCustomView());

        // A live stream of a site that is not in the list loads nothing
        BlockActivity unknown = start(BlockActivity.class, new Intent().putExtra("Action", "Livestream").putExtra("SiteId", 99)).get();
        // Site 99 matches no known site, so the WebView is never given a URL.
        assertNull(shadowOf((WebView) unknown.findViewById(R.id.webViewBlock)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheVersionsAndKeepsTheReminder() throws Exception {
        MainActivity main = main();
        open(main, 9);
        View root = dialog().getWindow().getDecorView();
        // The server reports 1.1 while the app is 1.0, so the text adds the latest version and a
        // download line before the app page.
        assertEquals("Version 1.0\nLatest version: 1.1\nDownload the latest version\nApp page", text(root, R.id.about_version));
        assertEquals("Credits: Jalvanex", text(root, R.id.about_credits));
        assertEquals("Privacy policy", text(root, R.id.about_privacy));

        CheckBox reminder = root.findViewById(R.id.aboutnewversioncheck);
        // main() stored false, so the box starts unchecked; clicking it writes true back to the
        // same preference.
        assertFalse(reminder.isChecked());
        reminder.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("reminder_new_version", false));

        root.findViewById(R.id.btnReportBug).performClick();
        assertNotNull(dialog().findViewById(R.id.bug_report_description));
    }

    @Test
    public void newVersionDialogShowsOnlyWhenTheServerHasAnotherAndTheReminderIsOn() throws Exception {
        // No main() call here, so the reminder keeps its default, and the server's 1.1 against the
        // app's 1.0 opens the dialog.
        start(MainActivity.class, new Intent());
        View root = dialog().getWindow().getDecorView();
        assertEquals("Version 1.1 is available", text(root, R.id.newversiontext));
        assertEquals("Faster site list\nNotification groups", text(root, R.id.newversionnotes));
        assertEquals("Download version 1.1", text(root, R.id.newversiondownload));
        dialog().dismiss();

        // After reset the dialog above no longer counts, so a null here means the start with the
        // reminder off opened none.
        ShadowDialog.reset();
        main();
        assertNull(dialog());
    }

    @Test
    public void bugReportPostsTheReportAndSaysSent() throws Exception {
        MainActivity main = main();
        open(main, 10);
        AlertDialog report = (AlertDialog) dialog();
        ((EditText) report.findViewById(R.id.bug_report_description)).setText("Map is empty");
        // The neutral button sends the report with the description typed above.
        report.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Settling, a short real sleep, then settling again lets background work started by the
        // send finish and its toast reach the main looper.
        settle();
        Thread.sleep(200);
        settle();

        assertEquals(main.getString(R.string.bug_report_sent), ShadowToast.getTextOfLatestToast());
        String recorded = recorded("reports.txt");
        assertTrue(recorded, recorded.contains("description: Map is empty\n"));
        assertTrue(recorded, recorded.contains("version: 1.0\n"));
        // The user id sent is the same pseudo-id that MTUtils gives out.
        assertTrue(recorded, recorded.contains("userId: " + MTUtils.getInstance().getUniquePseudoID() + "\n"));
    }

    @Test
    public void offlineStartWaitsAndConnectivityChangesShowAndCloseTheDialog() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network is kept so it can be put back later to simulate reconnecting.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = start(MainActivity.class, new Intent()).get();
        // With no active network at start, the main layout is not set up, so there is no WebView
        // yet.
        assertNull(main.findViewById(R.id.webview));

        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        settle();
        Dialog noInternet = dialog();
        assertTrue(noInternet.isShowing());
        assertNotNull(noInternet.findViewById(R.id.no_internet_try_again_button));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Putting the network back and broadcasting that connectivity returned closes the dialog
        // and finishes the set-up in the same activity.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        settle();
        assertFalse(noInternet.isShowing());
        // Set up as after an online start, without leaving the app
        assertEquals(SERVER + "/sites/3/", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Hilltop Weather", main.getTitle().toString());
        assertTrue(drawer(main).getAdapter().getCount() > 0);
    }

    @Test
    public void locationComesFromTheLastFixWhenAllowedElseTheFallback() throws Exception {
        MainActivity denied = main();
        // Starting the screen asks for coarse location; before any answer the user's latitude is
        // the fallback, 41.388057.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(41.388057, MTUtils.getInstance().getUserLat(), 1e-6);
        denied.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(denied.getString(R.string.need_location_msg), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.9);
        fix.setLongitude(6.13);
        fix.setAltitude(450);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Every provider gets the same fix, so whichever one the app reads gives 45.9, 6.13 at 450
        // m.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setLastKnownLocation(provider, fix);
        }
        main();
        assertEquals(45.9, MTUtils.getInstance().getUserLat(), 1e-6);
        // Site 5 comes out 0 m from this fix, so it sits at the same point and height.
        assertEquals(0, MTUtils.getInstance().getSiteById(5).getDistanceFromUser(), 1e-3);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconsComeFromTheSiteColourisedAndAreKept() throws Exception {
        Bitmap red = IconManager.getInstance().getIcon("rain", 3, "FF0000");
        // The icon's drawn pixels take the requested colour, while its transparent corner stays
        // transparent.
        assertEquals(Color.RED, red.getPixel(24, 24));
        assertEquals(Color.TRANSPARENT, red.getPixel(0, 0));
        // With the served file deleted, every later call must work from a copy the app already
        // kept.
        Files.delete(served("sites/3/icons/rain.png"));

        // Reference equality shows the same key returns the same Bitmap instance from memory.
        assertTrue(red == IconManager.getInstance().getIcon("rain", 3, "FF0000"));
        IconManager.getInstance().cleanIcons();
        assertEquals(Color.RED, IconManager.getInstance().getIcon("rain", 3, "FF0000").getPixel(24, 24));
        // A new colour can only be drawn from the kept copy, since the server file is gone.
        assertEquals(Color.GREEN, IconManager.getInstance().getIcon("rain", 3, "00FF00").getPixel(24, 24));
    }

    @Test
    public void unitConversionNormalisesUnitNamesAndRoundsToOneDecimal() {
        MTUtils utils = MTUtils.getInstance();
        // Delta 0 needs exact results after rounding to one decimal: 10 kts × 1.852 = 18.52 →
        // 18.5, 1000 mb × 0.02953 = 29.53 → 29.5, 3 miles × 1.609 ≈ 4.83 → 4.8.
        assertEquals(18.5, utils.convertor(10.0, "Kts", "km/h"), 0);
        assertEquals(29.5, utils.convertor(1000.0, "mb", "inHg"), 0);
        assertEquals(4.8, utils.convertor(3.0, "miles", "km"), 0);
        // 100 ft × 0.3048 = 30.48 → 30.5, and 5 km/h ÷ 3.6 ≈ 1.39 → 1.4; the input spellings
        // "kph", "feet", "miles" and "Kts" are accepted.
        assertEquals(30.5, utils.convertor(100.0, "feet", "m"), 0);
        assertEquals(1.4, utils.convertor(5.0, "kph", "m/s"), 0);
        // −40 is the point where Fahrenheit and Celsius agree.
        assertEquals(-40.0, utils.convertor(-40.0, "F", "C"), 0);
        // C to K returns the input only rounded, with 7.25 going up to 7.3.
        assertEquals(7.3, utils.convertor(7.25, "C", "K"), 0);
        // Short or lower-case unit names map to their display forms, and a name already in display
        // form, such as "in", is kept.
        assertEquals("km/h m/s hPa inHg mmHg °C °F in", utils.unitFormatter("kmh ms hpa inhg mmhg C F in"));
    }

    @Test
    public void distanceCombinesTheGroundDistanceWithTheAltitude() {
        MTUtils utils = MTUtils.getInstance();
        Site hilltop = utils.getSiteById(3);
        // The user stands at the site's coordinates 100 m up and the distance is 300, so the
        // distance is in metres and the site stands at 400 m.
        utils.setUserLocation(41.45, 2.05, 100);
        assertEquals(300, hilltop.getDistanceFromUser(), 1e-6);
        // 0.009° of latitude is about 1000.75 m; at 400 m the height difference is zero, so only
        // the ground distance is left.
        utils.setUserLocation(41.459, 2.05, 400);
        assertEquals(1000.75, utils.getSiteDistanceFromUser(hilltop), 0.01);
        utils.setUserLocation(41.459, 2.05, 100);
        // With both a ground gap and a height gap, the distance is the hypotenuse: √(1000.75² +
        // 300²).
        assertEquals(Math.hypot(1000.75, 300), hilltop.getDistanceFromUser(), 0.01);
    }

    @Test
    public void cachedEntriesExpireAfterTheSyncDelay() throws Exception {
        MTCache cache = MTCache.getInstance();
        cache.put("entry", "value");
        int indexed = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("numCachedObjects", 0);
        // Putting an existing key again does not grow the numCachedObjects index.
        cache.put("entry", "value");
        assertEquals(indexed, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("numCachedObjects", 0));
        cache.putObject("object", "value");
        assertEquals("value", cache.get("entry"));
        assertEquals("value", cache.getObject("object"));

        // The delay is set to 15 minutes, and entries are then backdated by 16, so both go past
        // it.
        cache.putStringToPref("sync_frequency", "15");
        cache.updateDelay();
        // A string entry's time is kept in the preference named key + "LastCached", while objects
        // use the in-memory memoryLoadedTime map, reached by reflection.
        cache.putLongToPref("entryLastCached", System.currentTimeMillis() - 16 * 60 * 1000);
        ((java.util.Map<String, Long>) get(cache, "memoryLoadedTime")).put("object", System.currentTimeMillis() - 16 * 60 * 1000);
        assertMissing(() -> cache.get("entry"));
        assertMissing(() -> cache.getObject("object"));
        // A key that was never stored misses with the same exception.
        assertMissing(() -> cache.get("never"));
    }

    /**
     * Lets a lambda throw the checked MTCacheException that cache reads declare.
     */
    private interface CacheRead {
        Object read() throws MTCacheException;
    }

    /**
     * Passes only if the read throws MTCacheException; the AssertionError for a hit is not caught,
     * because it is not that type.
     */
    private static void assertMissing(CacheRead read) {
        try {
            read.read();
            throw new AssertionError("expected a cache miss");
        } catch (MTCacheException expected) {
        }
    }

    @Test
    public void drawerPositionsFollowTheEntriesTheSiteShows() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = start(MainActivity.class, new Intent());
        MainActivity hilltop = controller.get();
        // Settings reloaded when their cache expires lose the menu positions; resume rebuilds them
        ((java.util.Map<String, Long>) get(MTCache.getInstance(), "memoryLoadedTime")).put("settings3", 0L);
        assertFalse(MTUtils.getInstance().getSiteById(3).getSettings().isBlocksIndexed());
        hilltop.resume();
        // Block 2 sits at drawer position 6, while block 3, which the drawer leaves out, gets −1;
        // position 6 then opens a BlockActivity.
        assertEquals(6, MTUtils.getInstance().getSiteById(3).getSettings().getBlock(2).getIndex());
        assertEquals(-1, MTUtils.getInstance().getSiteById(3).getSettings().getBlock(3).getIndex());
        assertEquals(BlockActivity.class.getName(), open(hilltop, 6).getComponent().getClassName());

        // The same screen switched to a site without conditions, webcam or live stream
        MTUtils.getInstance().setCurrentSite(7);
        hilltop.resume();
        open(hilltop, 2);
        // Site 7 has no conditions, so picking entry 2 never creates the conditions dialog.
        assertNull(get(hilltop, "conditionsDialog"));

        controller.pause();
        MTUtils.getInstance().setCurrentSite(5);
        MainActivity lakeside = main();
        // Site 5 shows seven entries; its position 3 starts no activity and its position 5 is
        // About.
        assertEquals(7, drawer(lakeside).getAdapter().getCount());
        assertNull(open(lakeside, 3));
        open(lakeside, 5);
        assertNotNull(dialog().findViewById(R.id.about_version));
    }

    @Test
    public void versionDialogNeedsAnotherVersionFromTheServer() throws Exception {
        Files.delete(served("app/version.txt"));
        start(MainActivity.class, new Intent()).pause();
        // Without version.txt the latest version falls back to "0", and no dialog opens.
        assertEquals("0", MTUtils.getInstance().getLatestVersion());
        assertNull(dialog());

        Files.writeString(served("app/version.txt"), "{\"version\": \"1.0\"}");
        // Clearing the cache makes the next start fetch version.txt again instead of using the
        // stored "0".
        MTCache.getInstance().cleanCache();
        MainActivity main = start(MainActivity.class, new Intent()).get();
        assertNull(dialog());
        open(main, 9);
        // When the server matches the app's 1.0, About leaves out the latest-version and download
        // lines.
        assertEquals("Version 1.0\nApp page", text(dialog().getWindow().getDecorView(), R.id.about_version));
    }

    @Test
    public void bugReportRequestCarriesEveryFieldEncoded() throws Exception {
        MTUtils.getInstance().setVersion("1.0");
        MTUtils.getInstance().sendBugReportTask("Crash & burn! (50% of the time)", "line=1\nline+2");
        String recorded = recorded("reports.txt");
        // The recorded text keeps &, %, (, ), =, + and the newline exactly as sent, so each field
        // arrives whole; the user id is 36 characters of hex digits and dashes, and each report
        // ends with "--".
        assertTrue(recorded, recorded.matches("date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n"
                + "description: Crash & burn! \\(50% of the time\\)\nlog: line=1\nline\\+2\nversion: 1.0\nuserId: [0-9a-f-]{36}\n--\n"));
    }
}
