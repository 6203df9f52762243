/*
 * Checks the app's start-up in Robolectric: the first run goes from the splash screen to site
 * selection and then to the main page, and a later run goes straight from the splash screen to the
 * stored site's page. Each step starts the activity named by the intent that the harness's
 * nextStarted returns for the step before. Both tests compare the WebView's last loaded URL with
 * the stub server's address. That address comes from the jalvanex.server property, which
 * StubServer.Starter sets before the first test.
 */
package com.jalvanex.jalvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start, first run and later runs. */
public class StartTest extends AppHarness {

    @Test
    public void firstRunSelectsASiteThenOpensItsPage() throws Exception {
        // These checks run before any activity of this test starts, so the notification channel
        // and the single pending job must already exist when the application is set up.
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getString(R.string.channel_id)));
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        Intent next = nextStarted(start(SplashActivity.class, new Intent()).get());
        assertEquals(SelectSiteActivity.class.getName(), next.getComponent().getClassName());
        SelectSiteActivity select = start(SelectSiteActivity.class, next).get();
        // Three is the number of sites the selection list is expected to show, so this count must
        // change with the sites in the test data.
        assertEquals(3, ((ListView) select.findViewById(R.id.select_sites_all_list)).getAdapter().getCount());

        // Validate is clicked without clicking any row first, yet the assertions below expect site
        // 3 to be chosen.
        shadowOf(select).clickMenuItem(R.id.select_site_validate);
        next = nextStarted(select);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flag is read with a default of true, so a false result shows that validating wrote
        // it.
        assertFalse(MTCache.getInstance().getBooleanFromPref("FirstExecution", true));
        MainActivity main = start(MainActivity.class, next).get();
        assertEquals("Hilltop Weather", main.getTitle().toString());
        // The expected page is the site's folder under sites/ on the stub server, which serves
        // each such folder under /sites/<folder>/.
        assertEquals(System.getProperty("jalvanex.server") + "/sites/3/", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void laterRunOpensTheStoredSite() throws Exception {
        // Writing both values mimics an earlier run. With FirstExecution false the splash screen
        // skips site selection, and the stored id 5 picks the site whose title and page are
        // checked below.
        MTCache.getInstance().putBooleanToPref("FirstExecution", false);
        MTUtils.getInstance().setCurrentSite(5);

        Intent next = nextStarted(start(SplashActivity.class, new Intent()).get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = start(MainActivity.class, next).get();
        assertEquals("Lakeside Meteo", main.getTitle().toString());
        assertEquals(System.getProperty("jalvanex.server") + "/sites/5/", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
