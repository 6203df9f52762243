/*
 * Shows a three-page tabbed screen for the current site's notifications: recent events,
 * per-notification settings and notification groups. onCreate places the three fragments in a
 * ViewPager and labels the first two tabs with icons only. When the recent page builds its list,
 * it passes its adapter to the activity through setEventsListAdapter. While the activity is
 * resumed, a receiver for the "New Notifications" action refills that shared adapter from the
 * stored events, so a broadcast changes nothing until the recent page exists. The up button
 * finishes this screen and starts an activity class that MTUtils derives from the launching
 * intent.
 */
package com.jalvanex.jalvanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NotificationsActivity extends AppCompatActivity {
    /**
     * Static, so the nested static fragments can log under the activity's tag without a reference
     * to the activity.
     */
    private static String TAG = "NotificationsActivity";
    /**
     * Created on the first resume and reused after that; it is registered in onResume and
     * unregistered in onPause, so it only gets broadcasts while the screen is in the foreground.
     */
    private NotificationUpdateReceiver notiUpdateReceiver;
    ViewPager viewPager;
    /**
     * Null until RecentNotificationsFragment creates its view and calls setEventsListAdapter; the
     * receiver checks for null before using it.
     */
    NotificationEventsListAdapter eventsListAdapter;

    public NotificationsActivity() {
        Log.d(TAG, "Activity constructor called");
        MTUtils.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_notifications);
        setContentView(R.layout.activity_notifications);
        viewPager = (ViewPager) findViewById(R.id.notifications_pager);
        // Only onPageSelected does anything, and it only logs the position; the two scroll
        // callbacks are left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "Page " + position + " is now visibile");

            }
        });
        // Page order follows addFragment order: position 0 is recent, 1 is configure and 2 is
        // groups. The getTabAt(0) and getTabAt(1) calls below depend on this order.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        RecentNotificationsFragment recentNotifications = new RecentNotificationsFragment();
        ConfigureNotificationsFragment configureNotifications = new ConfigureNotificationsFragment();
        GroupNotificationsFragment groupNotifications = new GroupNotificationsFragment();
        adapter.addFragment(recentNotifications, getString(R.string.notifications_recent));
        adapter.addFragment(configureNotifications, getString(R.string.notifications_configure));
        adapter.addFragment(groupNotifications, getString(R.string.notifications_groups));
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.notifications_tabs);
        // setupWithViewPager builds one tab per page from getPageTitle. The first two titles are
        // then blanked so those tabs show only their icon. getTabAt returns null for a missing
        // position, so dropping a page makes the next lines throw.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_notifications_none_white_24dp);
        tabLayout.getTabAt(0).setText("");
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_tune_white_24px);
        tabLayout.getTabAt(1).setText("");
        // Shows the up arrow in the action bar; its clicks reach onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "OnResume called");
        // The visible flag is set here and cleared in onPause, so MTUtils sees the app as visible
        // only while this screen is resumed.
        MTUtils.getInstance().setAppVisible(true);
        if (notiUpdateReceiver == null){
         notiUpdateReceiver = new NotificationUpdateReceiver();
         }
         // The filter admits only broadcasts whose action is exactly "New Notifications", the same
         // string that onReceive compares against.
         IntentFilter notiIntentFilter = new IntentFilter("New Notifications");
          // The same receiver instance is registered on each resume, and each onPause removes it.
          this.registerReceiver(notiUpdateReceiver, notiIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MTUtils.getInstance().setAppVisible(false);
        if (notiUpdateReceiver != null){
            this.unregisterReceiver(notiUpdateReceiver);

        }
        Log.w(TAG, "OnPause called");


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The activity class to open is whatever MTUtils.getFrom returns for the intent that
            // started this screen, not a fixed parent.
            Intent i = new Intent(this, MTUtils.getInstance().getFrom(getIntent()));

            // finish runs before startActivity, so this screen leaves the back stack and pressing
            // back from the new screen does not return to it.
            this.finish();
            startActivity(i);
            return true;


        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the current site's notification events and opens an event when its row is clicked. It
     * casts its host to NotificationsActivity, so it works only inside that activity.
     */
    public static class RecentNotificationsFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "Fragment Recent Notifications OnCreate called");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d(TAG, "Fragment Recent Notifications OnCreateView called");
            View recentView = inflater.inflate(R.layout.recent_notifications, container, false);
            ListView recentNotis = (ListView) recentView.findViewById(R.id.recent_notifications_list);
            NotificationEventsListAdapter eventAdapter = new NotificationEventsListAdapter(recentView.getContext(), MTUtils.getInstance().getNotificationEventsByDate(MTUtils.getInstance().getCurrentSite()));
            // The same adapter is stored on the activity so that the broadcast receiver and the
            // click handler below can refresh this list in place.
            recentNotis.setAdapter(eventAdapter);
            ((NotificationsActivity) getActivity()).setEventsListAdapter(eventAdapter);
            recentNotis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // The panel is searched for under the row's grandparent. If it is found and
                    // visible, the click only hides it, and the event is neither marked read nor
                    // opened.
                    RelativeLayout panel = (RelativeLayout) ((View) view.getParent().getParent()).findViewById(R.id.recent_notification_panel);

                    if (panel != null && panel.getVisibility() == View.VISIBLE) {
                        panel.setVisibility(View.GONE);
                        Log.d(TAG, "Click on AdpaterView : closing panel");
                    } else {

                        // Otherwise the clicked event is marked read and the shared adapter is
                        // redrawn to show that, then the event's own intent is started with a
                        // "From" extra set to "Notifications".
                        MTNotificationEvent noti = (MTNotificationEvent) parent.getItemAtPosition(position);
                        Log.d(TAG, "Notification Event clicked :  " + noti.getId() + "Position = " + position);
                        MTUtils.getInstance().markEventAsRead(noti);
                        ((NotificationsActivity) RecentNotificationsFragment.this.

                                getActivity()).

                                getEventsListAdapter().

                                notifyDataSetChanged();
                        Intent intent = noti.getIntent(MTCache.getInstance().getContext());
                        intent.putExtra("From", "Notifications");
                        RecentNotificationsFragment.this.

                                startActivity(intent);

                    }
                }
            });
            return recentView;
        }
    }

    /**
     * Lists the current site's notification groups, putting the groups from the site settings
     * before those from loadNotificationGroups. Its add button saves a new group and reloads the
     * list.
     */
    public static class GroupNotificationsFragment extends Fragment {
        /**
         * Kept between loadGroups calls, so a reload refills this adapter instead of building a
         * new one.
         */
        GroupAdapter adapter = null;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "Fragment Group Notifications OnCreate called");
        }
        public void loadGroups(final ListView group){
            // Passing a null list view makes the whole call do nothing.
            if (group != null) {
                ArrayList<MTNotificationGroup> groupList = new ArrayList<MTNotificationGroup>();
                ArrayList<MTNotificationGroup> groupsTemp = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getGroups();
                // A null or empty source is skipped; if both sources are empty, the adapter still
                // gets set with no rows.
                if (groupsTemp != null && groupsTemp.size() > 0) {
                    for (int i = 0; i < groupsTemp.size(); i++) {
                        groupList.add(groupsTemp.get(i));
                    }
                }
                // Stored groups are appended after the settings groups, so the settings groups
                // always come first in the list.
                groupsTemp = MTUtils.getInstance().loadNotificationGroups(MTUtils.getInstance().getCurrentSite());
                if (groupsTemp != null && groupsTemp.size() > 0) {
                    for (int i = 0; i < groupsTemp.size(); i++) {
                        groupList.add(groupsTemp.get(i));
                    }
                }
                if (adapter == null){
                    adapter = new GroupAdapter(getContext(), groupList);
                }else{
                    // On a reload the existing adapter is emptied, its edit-text watchers are
                    // unregistered, and the combined list is added back.
                    adapter.clear();
                    adapter.unregisterAllEditTextWatchers();
                    adapter.addAll(groupList);
                }
                group.setAdapter(adapter);

            }



        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d(TAG, "Fragment Group Notifications OnCreateView called");
            View groupView = inflater.inflate(R.layout.group_notifications, container, false);
            final ListView group = (ListView) groupView.findViewById(R.id.notifications_group_list);
            loadGroups(group);
            Button addButton = (Button) groupView.findViewById(R.id.add_group);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The per-site counter is read under "groupNum" plus the site id and defaults
                    // to 0. It is then incremented, so with no stored value the new group gets
                    // index 1, and its name and description end in 1.
                    int groupNum = MTCache.getInstance().getIntFromPref("groupNum" + MTUtils.getInstance().getCurrentSite(), 0);
                    groupNum++;
                    MTNotificationGroup newGroup = new MTNotificationGroup(0, MTUtils.getInstance().getCurrentSite());
                    // The id is the current epoch time in milliseconds, written as a decimal
                    // string.
                    newGroup.setId("" + Calendar.getInstance().getTime().getTime());
                    newGroup.setIndex(groupNum);
                    newGroup.setName(view.getResources().getString(R.string.notifications_new_group_name) + groupNum);
                    newGroup.setDescription(view.getResources().getString(R.string.notifications_new_group_description) + groupNum);
                    newGroup.setIcon("ic_mt_logo");
                    newGroup.setEdited(true);
                    newGroup.setEditable(true);
                    MTUtils.getInstance().saveNotificationGroup(MTUtils.getInstance().getCurrentSite(), newGroup);

                    // Reloading after the save rebuilds the list from both sources, which replaces
                    // the rows of the shared adapter.
                    loadGroups(group);

                }
            });
            return groupView;


        }


    }

    /**
     * Builds one NotificationItem row for each active notification in the current site's settings.
     * Null and inactive entries are skipped, and an empty or null settings list gives an empty
     * adapter.
     */
    public static class ConfigureNotificationsFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "Fragment Configure Notifications OnCreate called");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d(TAG, "Fragment Configure Notifications OnCreateView called");
            View configView = inflater.inflate(R.layout.configure_notifications, container, false);
            ListView setup = (ListView) configView.findViewById(R.id.notifications_configure_list);
            ArrayList<NotificationItem> allNotifications = new ArrayList<NotificationItem>();
            ArrayList<MTNotification> notifications = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getNotifications();
            if (notifications != null && notifications.size() > 0) {
                for (int i = 0; i < notifications.size(); i++) {
                    MTNotification noti = notifications.get(i);
                    if (noti != null && noti.isActive()){
                        // The large icon comes from IconManager and depends on the notification's
                        // icon name, the current site and the notification's color.
                        Bitmap icon = IconManager.getInstance().getIcon(noti.getIcon(), MTUtils.getInstance().getCurrentSite(), noti.getColor());
                        // getIdentifier looks up the small icon by drawable name in this package
                        // and returns 0 when no drawable has that name.
                        int resID = getContext().getResources().getIdentifier(noti.getSmallIcon(), "drawable", getContext().getPackageName());
                        Log.v(TAG, "Adding notification to activity list name = " + noti.getName() + " - desc =  " + noti.getDescription() + " - icon = " + noti.getIcon());
                        allNotifications.add(new NotificationItem(noti.getId(), noti.getName(), noti.getDescription(), MTUtils.getInstance().formatNotificationMessage(noti.getMessage()), resID, icon, noti.getColor(), noti.getHeaderColor(), noti.isAllowed()));

                    }
                }

            }

            NotificationsListAdapter adapter = new NotificationsListAdapter(getContext(), allNotifications);
            setup.setAdapter(adapter);
            return configView;
        }
    }

    /**
     * Two parallel lists keep each fragment and its tab title at the same index. addFragment
     * appends to both so their lengths stay equal, and getItem or getPageTitle throws for any
     * position past the end.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager

                                        manager) {
            super(manager);

        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance that was added for this position; FragmentPagerAdapter calls
            // this only when it has no fragment for the position yet.
            return mFragmentList.get(position);

        }

        @Override
        public int getCount() {
            return mFragmentList.size();

        }

        public void addFragment(Fragment fragment, String

                title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);

        }

    }

    public NotificationEventsListAdapter getEventsListAdapter() {
        return eventsListAdapter;
    }

    public void setEventsListAdapter(NotificationEventsListAdapter eventsListAdapter) {
        this.eventsListAdapter = eventsListAdapter;
    }
    /**
     * On each "New Notifications" broadcast, replaces the shared events list with the current
     * site's events from MTUtils.
     */
    private class NotificationUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals("New Notifications")) {
                Log.d(TAG, "Received a New Notifications intent from MTJobService");

                    // Before the recent page has created its view the adapter is null, and the
                    // broadcast is ignored.
                    if(getEventsListAdapter() != null) {
                        // clear followed by addAll replaces the list instead of merging into it,
                        // so events that were already shown do not appear twice.
                        getEventsListAdapter().clear();
                        getEventsListAdapter().addAll(MTUtils.getInstance().getNotificationEventsByDate(MTUtils.getInstance().getCurrentSite()));
                        getEventsListAdapter().notifyDataSetChanged();
                    }


            }
        }
    }
}
