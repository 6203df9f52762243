/*
 * Robolectric tests for site 3's notifications: the scheduled job that reads the site's triggers,
 * raises and ends events kept in preferences and posts them under the site's id, and the screens
 * that list, open, hide and configure those events. A test rewrites triggers.txt with triggers()
 * and runs the job with check(), so each run sees a new set of trigger results.
 * NotificationsActivity has three pages, recent events, types to allow and notification groups,
 * picked through its ViewPager. The last tests work on schedules, saved groups and stored events
 * directly through GroupAdapter, ScheduleAdapter and MTUtils.
 */
package com.jalvanex.jalvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Notifications, and the rules they rest on. */
public class NotificationsTest extends AppHarness {
    /**
     * The site under test; String.valueOf(SITE) is also the tag that notifications are posted
     * under.
     */
    private static final int SITE = 3;

    // The site's triggers: T1 raining, T2 dry, T3 windy, T4 sunrise, each changed at `updated`, and one without Id
    private static void triggers(boolean raining, boolean dry, boolean windy, boolean sunrise, String updated) throws Exception {
        // Each of the four Id'd triggers gets its %b result, and all share `updated` through the
        // positional %5$s, inserted without quotes; the fifth has a Name but no Id and is always
        // true.
        Files.writeString(served("sites/3/plugins/triggers/triggers.txt"), String.format("{\"numTriggers\": 5,"
                + " \"1\": {\"Id\": \"T1\", \"Result\": %b, \"Updated\": %5$s}, \"2\": {\"Id\": \"T2\", \"Result\": %b, \"Updated\": %5$s},"
                + " \"3\": {\"Id\": \"T3\", \"Result\": %b, \"Updated\": %5$s}, \"4\": {\"Id\": \"T4\", \"Result\": %b, \"Updated\": %5$s},"
                + " \"5\": {\"Name\": \"Lightning\", \"Result\": true}}",
                raining, dry, windy, sunrise, updated));
    }

    // One run of the scheduled job
    private static void check() throws Exception {
        // Calls the job body directly with null parameters, so one run happens right away, without
        // the scheduler.
        Robolectric.setupService(MTNotificationJobService.class).onStartJob(null);
        settle();
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification posted(int eventId) {
        // Null when no notification with this event id is posted under the site's tag, or when it
        // was cancelled.
        return shadowOf(manager()).getNotification(String.valueOf(SITE), eventId);
    }

    // The site's events by notification id, as kept in preferences
    private static MTNotificationEvent event(String notificationId) {
        for (MTNotificationEvent event : MTUtils.getInstance().getNotificationEvents(SITE)) {
            if (event.getNotificationId().equals(notificationId)) {
                return event;
            }
        }
        return null;
    }

    private static MTNotification notification(String id) {
        return MTUtils.getInstance().getSiteById(SITE).getSettings().getNotification(id);
    }

    private static NotificationsActivity notificationsScreen(int page) throws Exception {
        NotificationsActivity screen = start(NotificationsActivity.class, new Intent()).get();
        ((ViewPager) screen.findViewById(R.id.notifications_pager)).setCurrentItem(page);
        settle();
        return screen;
    }

    @Test
    public void notificationsDialogListsTheActiveTypesWithSwitchesAndDetails() throws Exception {
        MTCache.getInstance().putBooleanToPref("reminder_new_version", false);
        MainActivity main = start(MainActivity.class, new Intent()).get();
        // Drawer entry 7 opens the notifications dialog on the main screen.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(7);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.notifications_list);

        assertEquals(5, list.getAdapter().getCount());
        View rain = list.getAdapter().getView(0, null, list);
        assertEquals("Rain", ((TextView) rain.findViewById(R.id.notificationName)).getText().toString());
        assertEquals("Rain so far today: 4.2 mm", ((TextView) rain.findViewById(R.id.notificationMessage)).getText().toString());
        assertTrue(((Switch) rain.findViewById(R.id.notificationSwitch)).isChecked());

        Switch storm = list.getAdapter().getView(3, null, list).findViewById(R.id.notificationSwitch);
        assertFalse(storm.isChecked());
        storm.performClick();
        assertTrue(notification("storm").isAllowed());
        rain.findViewById(R.id.notificationSwitch).performClick();
        // The choice is stored in the preference "notification" + site + "-" + type + "Allowed".
        assertFalse(MTCache.getInstance().getBooleanFromPref("notification3-rainAllowed", true));
    }

    @Test
    public void jobRaisesAndEndsEventsByTheTriggersAndSchedulesItsNextRun() throws Exception {
        // A five-minute delay makes the job schedule its next run 5 × 60 × 1000 = 300000 ms ahead
        // under job id 1.
        MTCache.getInstance().putStringToPref("notifications_delay", "5");
        check();
        assertEquals(List.of("rain", "wind", "heat"), List.of(event("rain"), event("wind"), event("heat")).stream().map(MTNotificationEvent::getNotificationId).toList());
        // The served triggers start rain, wind and heat, but not sunrise.
        assertNull(event("sunrise"));
        Notification rain = posted(event("rain").getId());
        assertEquals("It is raining", rain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rain so far today: 4.2 mm", rain.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, shadowOf(manager()).size());
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(5 * 60 * 1000, scheduler.getPendingJob(1).getMinLatencyMillis());

        // Raining off and dry on end the rain event and cancel its notification, while wind stays
        // on.
        triggers(false, true, true, false, "${now}");
        check();
        assertFalse(event("rain").isVisible());
        assertNull(posted(event("rain").getId()));
        assertNotNull(posted(event("wind").getId()));
        // Heat has no cancel trigger, and the trigger without Id ends nothing
        assertNotNull(posted(event("heat").getId()));

        // While the app is visible, a new sunrise event is recorded as visible but nothing is
        // posted to the bar.
        MTUtils.getInstance().setAppVisible(true);
        triggers(false, false, true, true, "${now}");
        check();
        assertTrue(event("sunrise").isVisible());
        assertNull(posted(event("sunrise").getId()));
    }

    @Test
    public void badgeCountsUnviewedEventsAndOpensTheNotificationsScreen() throws Exception {
        check();
        MTCache.getInstance().putBooleanToPref("reminder_new_version", false);
        MainActivity main = start(MainActivity.class, new Intent()).get();
        LayerDrawable icon = (LayerDrawable) shadowOf(main).getOptionsMenu().findItem(R.id.action_notifications).getIcon();
        // The badge layer keeps its number in a private field "count", read by reflection; three
        // unviewed events give "3".
        assertEquals("3", get(icon.findDrawableByLayerId(R.id.ic_notifications_count), "count"));

        shadowOf(main).clickMenuItem(R.id.action_notifications);
        assertEquals(NotificationsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void recentTabListsTheEventsAndOpensOrActsOnThem() throws Exception {
        check();
        NotificationsActivity screen = notificationsScreen(0);
        ListView list = screen.findViewById(R.id.recent_notifications_list);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        // The first row's panel is light blue, in the state it has before being opened.
        assertEquals(screen.getColor(R.color.colorLightBlue), ((ColorDrawable) first.findViewById(R.id.notificationEventPanel).getBackground()).getColor());

        MTNotificationEvent opened = (MTNotificationEvent) list.getAdapter().getItem(0);
        shadowOf(list).performItemClick(0);
        // Opening an event marks it read and starts the intent the event builds.
        assertTrue(event(opened.getNotificationId()).isRead());
        assertEquals(opened.getIntent(screen).getComponent(), nextStarted(screen).getComponent());

        View panel = screen.findViewById(R.id.recent_notification_panel);
        MTNotificationEvent second = (MTNotificationEvent) list.getAdapter().getItem(1);
        list.getChildAt(1).findViewById(R.id.notification_more).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(second.getMessage(), ((TextView) panel.findViewById(R.id.recent_notification_panel_text)).getText().toString());
        panel.findViewById(R.id.recent_notification_hide_layout).performClick();
        settle();
        // Hiding an event stores it as hidden and drops it from the list, which goes from 3 to 2
        // rows.
        assertTrue(event(second.getNotificationId()).isHidden());
        assertEquals(2, list.getAdapter().getCount());

        // After the hide, row 1 holds the event that was third.
        MTNotificationEvent third = (MTNotificationEvent) list.getAdapter().getItem(1);
        list.getChildAt(1).findViewById(R.id.notification_more).performClick();
        assertEquals(screen.getString(R.string.launch_notification, third.getActionHeader()),
                ((TextView) panel.findViewById(R.id.recent_notification_action_text)).getText().toString());
        panel.findViewById(R.id.recent_notification_turnoff_layout).performClick();
        // Turning off from the panel disallows the event's whole type, not just this one event.
        assertFalse(notification(third.getNotificationId()).isAllowed());
        list.getChildAt(0).findViewById(R.id.notification_more).performClick();
        panel.findViewById(R.id.recent_notification_action_layout).performClick();
        assertEquals(opened.getIntent(screen).getComponent(), nextStarted(screen).getComponent());
    }

    @Test
    public void configureTabAllowsOrDeniesEachType() throws Exception {
        NotificationsActivity screen = notificationsScreen(1);
        ListView list = screen.findViewById(R.id.notifications_configure_list);
        assertEquals(5, list.getAdapter().getCount());
        ((Switch) list.getAdapter().getView(1, null, list).findViewById(R.id.notificationSwitch)).performClick();
        assertFalse(notification("wind").isAllowed());
        assertFalse(MTUtils.getInstance().getSiteById(SITE).getSettings().getNotification("wind").isAllowed());
    }

    @Test
    public void groupsTabListsSiteAndSavedGroupsAndEditsThem() throws Exception {
        NotificationsActivity screen = notificationsScreen(2);
        ListView list = screen.findViewById(R.id.notifications_group_list);
        assertEquals(1, list.getAdapter().getCount());
        View daytime = list.getAdapter().getView(0, null, list);
        assertEquals("Daytime", ((TextView) daytime.findViewById(R.id.group_name)).getText().toString());
        // A group from the site's settings cannot be deleted, so its delete control is hidden.
        assertEquals(View.GONE, daytime.findViewById(R.id.group_delete).getVisibility());
        GridLayout summary = daytime.findViewById(R.id.group_schedule_summary);
        daytime.findViewById(R.id.group_schedule).performClick();
        assertEquals(View.VISIBLE, summary.getVisibility());
        // Cell ids are 1000 + 480 × 7 + day; at 480 day 1 is allowed and shows green, while day 6
        // is not and shows red.
        assertEquals(Color.GREEN, ((ColorDrawable) summary.findViewById(1000 + 480 * 7 + 1).getBackground()).getColor());
        assertEquals(Color.RED, ((ColorDrawable) summary.findViewById(1000 + 480 * 7 + 6).getBackground()).getColor());

        screen.findViewById(R.id.add_group).performClick();
        // Adding a group appends a row named "Group 1".
        assertEquals(2, list.getAdapter().getCount());
        View added = list.getAdapter().getView(1, null, list);
        assertEquals("Group 1", ((TextView) added.findViewById(R.id.group_name)).getText().toString());
        added.findViewById(R.id.add_schedule).performClick();
        // Bound again on its row, as a refresh does, then on another row
        list.getAdapter().getView(1, added, list);
        list.getAdapter().getView(1, added, list);
        assertEquals(2, ((ViewGroup) added.findViewById(R.id.schedules_panel)).getChildCount());
        assertEquals(12 + 96 * 7, ((ViewGroup) added.findViewById(R.id.group_schedule_summary)).getChildCount());
        added = list.getAdapter().getView(1, null, list);
        ((TextView) added.findViewById(R.id.group_name)).setText("Evenings");
        ((TextView) added.findViewById(R.id.group_description)).setText("After work");
        // Saving writes the new name, description and one schedule, and clears the group's edited
        // flag.
        added.findViewById(R.id.group_edit).performClick();
        MTNotificationGroup saved = MTUtils.getInstance().loadNotificationGroup(SITE, 1);
        assertEquals("Evenings", saved.getName());
        assertEquals("After work", saved.getDescription());
        assertEquals(1, saved.getSchedules().size());
        assertFalse(saved.isEdited());

        list.getAdapter().getView(1, null, list).findViewById(R.id.group_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // After the delete, the saved list is empty again and only the site's group is left in the
        // adapter.
        assertEquals(0, MTUtils.getInstance().loadNotificationGroups(SITE).size());
    }

    @Test
    public void dismissingANotificationHidesItsEventAndCountsItViewed() throws Exception {
        check();
        int id = event("wind").getId();
        // Sends the notification's delete intent, as a swipe away would.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(posted(id).deleteIntent).getSavedIntent());
        settle();
        MTNotificationEvent wind = event("wind");
        assertFalse(wind.isVisible());
        assertTrue(wind.isViewed());
        assertFalse(wind.isRead());
        // A dismissed event counts as viewed but not read, so the unviewed count goes from 3 to 2.
        assertEquals(2, MTUtils.getInstance().getUnviewedNotificationEventsCount(SITE));
    }

    @Test
    public void openingANotificationStartsItsTargetWhichMarksTheEventRead() throws Exception {
        check();
        Intent rain = shadowOf(posted(event("rain").getId()).contentIntent).getSavedIntent();
        BlockActivity block = start(BlockActivity.class, rain).get();
        assertTrue(event("rain").isRead());
        // The rain target loads the forecast block with its action appended, URL-encoded as
        // day%3Dtoday.
        assertEquals(System.getProperty("jalvanex.server") + "/sites/3/plugins/app/loadBlock.php?&block=forecast&design=light&design2=cards&designFont=sans&designFont2=serif&action=day%3Dtoday",
                shadowOf((WebView) block.findViewById(R.id.webViewBlock)).getLastLoadedUrl());

        start(SiteInfoActivity.class, shadowOf(posted(event("wind").getId()).contentIntent).getSavedIntent());
        assertTrue(event("wind").isRead());

        Intent heat = shadowOf(posted(event("heat").getId()).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), heat.getComponent().getClassName());
        MTCache.getInstance().putBooleanToPref("reminder_new_version", false);
        // A copy, as Android delivers it: the posted intent itself is updated when notifications are reposted
        ActivityController<MainActivity> main = start(MainActivity.class, new Intent(heat));
        assertTrue(event("heat").isRead());
        Dialog conditions = ShadowDialog.getLatestDialog();
        assertNotNull(conditions.findViewById(R.id.conditionsTempValue));
        // The action runs once, not again on later returns to the screen
        conditions.dismiss();
        // After dismissing, a pause and resume must not open the conditions dialog again.
        main.pause().resume();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anEndedEventShowsAgainOnlyAfterItsDelay() throws Exception {
        check();
        triggers(false, true, true, false, "${now}");
        check();
        // Rain triggers again right after ending, yet stays hidden because it was visible only
        // moments ago.
        triggers(true, false, true, false, "${now}");
        check();
        MTNotificationEvent rain = event("rain");
        assertFalse(rain.isVisible());

        // Moving the event's LastVisible time 31 minutes back lets the next run show and post it
        // again.
        MTCache.getInstance().putLongToPref("event" + rain.getId() + "-3LastVisible", System.currentTimeMillis() - 31 * 60 * 1000);
        check();
        assertTrue(event("rain").isVisible());
        assertNotNull(posted(rain.getId()));
    }

    @Test
    public void eventsExpireAfterTheirLastTrigger() throws Exception {
        // A trigger last updated 61 minutes ago still creates the event, but only as not visible
        // and not posted.
        triggers(false, false, false, true, Long.toString(System.currentTimeMillis() - 61 * 60 * 1000));
        check();
        assertFalse(event("sunrise").isVisible());
        assertNull(posted(event("sunrise").getId()));

        triggers(false, false, false, true, "${now}");
        // LastVisible is reset to 0 so the re-show delay does not hold back the fresh trigger.
        MTCache.getInstance().putLongToPref("event" + event("sunrise").getId() + "-3LastVisible", 0);
        check();
        assertTrue(event("sunrise").isVisible());
    }

    @Test
    public void notAllowedTypesRaiseNoEventAndTheirEventsAreLeftOut() throws Exception {
        check();
        // Storm starts disallowed, so no event is raised for it.
        assertNull(event("storm"));
        notification("storm").setAllowed(true);
        check();
        assertTrue(event("storm").isVisible());

        int storm = event("storm").getId();
        notification("storm").setAllowed(false);
        assertNull(event("storm"));
        // A disallowed type's event is left out of the list and of the unviewed count, which stays
        // 3.
        assertEquals(3, MTUtils.getInstance().getUnviewedNotificationEventsCount(SITE));
        // The next run takes it off the bar
        check();
        assertNull(posted(storm));
    }

    @Test
    public void groupSchedulesAllowTheirDaysAndHoursInclusive() {
        GroupAdapter adapter = new GroupAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>());
        MTNotificationGroup group = new MTNotificationGroup(1, SITE);
        // A group with no schedules allows every minute and day.
        assertTrue(adapter.isAllowedGroup(group, 0, 6));

        MTSchedule weekdays = new MTSchedule(1, SITE);
        weekdays.setDays("01234");
        weekdays.setStart(480);
        weekdays.setEnd(1200);
        group.getSchedules().add(weekdays);
        // Start and end are both inclusive: 480 and 1200 pass, but 465 and 1215 fall outside, and
        // day 5 is not in "01234".
        assertTrue(adapter.isAllowedGroup(group, 480, 0));
        assertTrue(adapter.isAllowedGroup(group, 1200, 4));
        assertFalse(adapter.isAllowedGroup(group, 1215, 4));
        assertFalse(adapter.isAllowedGroup(group, 465, 0));
        assertFalse(adapter.isAllowedGroup(group, 600, 5));

        MTSchedule weekend = new MTSchedule(2, SITE);
        weekend.setDays("56");
        group.getSchedules().add(weekend);
        // A group allows a time when any of its schedules does; the weekend schedule, given no
        // hours, still covers minute 0 on day 5.
        assertTrue(adapter.isAllowedGroup(group, 0, 5));
        assertFalse(adapter.isAllowedGroup(group, 0, 4));

        // A schedule's row colours each day by the same digits
        View row = new ScheduleAdapter(RuntimeEnvironment.getApplication(), List.of(weekend)).getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        // Digit 4 is Friday and 5 is Saturday, so days count from 0 on Monday.
        assertEquals(Color.RED, ((ColorDrawable) row.findViewById(R.id.group_friday).getBackground()).getColor());
        assertEquals(Color.GREEN, ((ColorDrawable) row.findViewById(R.id.group_saturday).getBackground()).getColor());
    }

    @Test
    public void savedGroupsAreOverwrittenByIdAndDeletedWithoutGaps() {
        MTUtils utils = MTUtils.getInstance();
        for (String id : new String[] {"a", "b", "c"}) {
            MTNotificationGroup group = new MTNotificationGroup(0, SITE);
            group.setId(id);
            group.setName("Group " + id);
            MTSchedule schedule = new MTSchedule(0, SITE);
            schedule.setDays(id.equals("c") ? "56" : "0");
            schedule.setStart(60);
            schedule.setEnd(120);
            group.getSchedules().add(schedule);
            utils.saveNotificationGroup(SITE, group);
        }
        MTNotificationGroup renamed = utils.loadNotificationGroup(SITE, 2);
        renamed.setName("Renamed");
        // Saving a group whose id is already stored overwrites it, so there are still three.
        utils.saveNotificationGroup(SITE, renamed);
        assertEquals(3, utils.loadNotificationGroups(SITE).size());
        assertEquals("Renamed", utils.loadNotificationGroup(SITE, 2).getName());

        utils.deleteNotificationGroup(SITE, "a");
        List<MTNotificationGroup> groups = utils.loadNotificationGroups(SITE);
        // Deleting "a" moves the rest up in order, and "c" keeps its schedule's days and hours.
        assertEquals(List.of("b", "c"), List.of(groups.get(0).getId(), groups.get(1).getId()));
        MTSchedule kept = groups.get(1).getSchedule(1);
        assertEquals("56 60 120", kept.getDays() + " " + kept.getStart() + " " + kept.getEnd());
        assertTrue(groups.get(0).isEditable());
    }

    @Test
    public void eventsAreKeptPerSiteInPreferences() {
        MTNotificationEvent event = new MTNotificationEvent(SITE, true);
        event.setNotificationId("wind");
        event.setMessage("Gusts");
        event.setVisible(true);
        event.setLastTriggered(1234);
        event.setHidden(true);
        MTUtils.getInstance().addNotificationEvent(event);

        MTNotificationEvent kept = MTUtils.getInstance().getNotificationEvents(SITE).get(0);
        assertEquals(List.of(event.getId(), "wind", "Gusts", event.getLastVisible(), 1234L, true, true),
                List.of(kept.getId(), kept.getNotificationId(), kept.getMessage(), kept.getLastVisible(), kept.getLastTriggered(), kept.isVisible(), kept.isHidden()));
        // The overload taking true leaves this event out, and site 5 has no events, since events
        // are kept per site.
        assertEquals(0, MTUtils.getInstance().getNotificationEvents(SITE, true).size());
        assertEquals(0, MTUtils.getInstance().getNotificationEvents(5).size());

        MTCache.getInstance().cleanNotifications(SITE);
        assertEquals(0, MTUtils.getInstance().getNotificationEvents(SITE).size());
    }
}
