/*
 * Renders MTNotificationEvent rows for a list view. Each row looks up its MTNotification
 * definition through the event's site and notification id to get icons, colours and description,
 * and every bind marks the event viewed. Each row's "more" button toggles a shared panel, found
 * among the row's ancestors, that offers launch, hide, turn-off and close. Launch and hide update
 * the event through MTUtils and refresh the list.
 */
package com.jalvanex.jalvanex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class NotificationEventsListAdapter extends ArrayAdapter {

    private static final String TAG = "NotiEventAdapter";


    public NotificationEventsListAdapter(Context context, List notificationEventList) {
        super(context, 0, notificationEventList);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        Log.d(TAG, " There are now " + getCount() + " events in the list");

        // A recycled row is reused as is; only a fresh one is inflated, without a parent.
        if (convertView == null) {
            convertView = ((LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.notification_event, null);
        }


        ImageView icon = (ImageView) convertView
                .findViewById(R.id.notificationIcon);

        ImageView bigIcon = (ImageView) convertView.findViewById(R.id.notificationIconBig);

        TextView description = (TextView) convertView
                .findViewById(R.id.notificationDescription);

        TextView message = (TextView) convertView
                .findViewById(R.id.notificationMessage);

        ImageView more = (ImageView) convertView
                .findViewById(R.id.notification_more);

        TextView lastVisible = (TextView) convertView
                .findViewById(R.id.notificationLastVisible);


        LinearLayout layout = (LinearLayout) convertView
                .findViewById(R.id.notificationEventPanel);


        MTNotificationEvent ne = (MTNotificationEvent) getItem(position);




        Log.d(TAG, "Displaying Event " + ne.getId() + " Visible = " + ne.isVisible() + " Viewed " + ne.isViewed() + " Read " + ne.isRead());
        // This lookup has no null checks, so every event must reference an existing site and
        // notification id.
        MTNotification noti = MTUtils.getInstance().getSiteById(ne.getSiteId()).getSettings().getNotification(ne.getNotificationId());

        // getIdentifier returns 0 when no drawable has the stored small-icon name.
        int resID = getContext().getResources().getIdentifier(noti.getSmallIcon(), "drawable", getContext().getPackageName());
        icon.setImageResource(resID);
        // Header colours are stored without '#', so "FF8800" becomes "#FF8800". Anything that is
        // not a valid hex colour makes parseColor throw.
        icon.setColorFilter(Color.parseColor("#" + noti.getHeaderColor()));
        // Uses a resolution of one minute, so the age is never shown in seconds.
        lastVisible.setText(DateUtils.getRelativeTimeSpanString(ne.getLastVisible(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH));
        description.setText(noti.getDescription());
        description.setTextColor(Color.parseColor("#" + noti.getHeaderColor()));


        message.setText(ne.getMessage());


        // Get bitmap for the icon
        Bitmap iconBitmap = IconManager.getInstance().getIcon(noti.getIcon(), ne.getSiteId(), noti.getColor());

        if (iconBitmap != null) {
            Bitmap scaledIcon = Bitmap.createScaledBitmap(iconBitmap, 64, 64, false);
            BitmapDrawable generatedNotificationDrawable = new BitmapDrawable(convertView.getResources(), scaledIcon);
            bigIcon.setImageDrawable(generatedNotificationDrawable.getCurrent());
        } else {
            bigIcon.setImageResource(resID);
        }

        // Unread rows get a light blue background with black text; read rows get white with grey
        // text.
        if (!ne.isRead()) {
            layout.setBackgroundColor(convertView.getResources().getColor(R.color.colorLightBlue));
            message.setTextColor(Color.BLACK);

        } else {
            layout.setBackgroundColor(convertView.getResources().getColor(R.color.colorWhite));
            message.setTextColor(Color.GRAY);
        }

        more.setVisibility(View.VISIBLE);
        // A new listener bound to this row's event replaces whatever a recycled view carried.
        more.setOnClickListener(new MarkAsReadListener(ne));

        // Binding alone marks the event viewed and stores it, so scrolling a row into view counts
        // as viewing it.
        ne.setViewed(true);
        MTUtils.getInstance().addNotificationEvent(ne);


        // Hidden events are only logged here; the row is still returned and drawn.
        if (ne.isHidden()) {
            Log.d(TAG, "Event " + ne.getId() + " is hidden  not displaying");
        }

        return convertView;
    }


    /**
     * Toggles the shared panel. A GONE panel is filled for this event and shown, and a visible one
     * is hidden.
     */
    private class MarkAsReadListener implements View.OnClickListener {

        MTNotificationEvent item;

        private MarkAsReadListener(MTNotificationEvent _item) {
            item = _item;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "Mark as read  button clicked");
            // The panel is reached by climbing exactly four parents from the button, so the
            // nesting depth of the row layout and list container must stay the same. Otherwise the
            // lookup finds nothing and only logs.
            final RelativeLayout panel = (RelativeLayout) ((View) v.getParent().getParent().getParent().getParent()).findViewById(R.id.recent_notification_panel);
            if (panel != null) {
                if (panel.getVisibility() == View.GONE) {
                    panel.setVisibility(View.VISIBLE);

                    MTNotification noti = MTUtils.getInstance().getSiteById(item.getSiteId()).getSettings().getNotification(item.getNotificationId());

                    ImageView icon = (ImageView) panel.findViewById(R.id.recent_notification_panel_icon);
                    ImageView close = (ImageView) panel.findViewById(R.id.recent_notification_panel_close);
                    TextView text = (TextView) panel.findViewById(R.id.recent_notification_panel_text);
                    TextView actionText = (TextView) panel.findViewById(R.id.recent_notification_action_text);


                    Bitmap iconBitmap = IconManager.getInstance().getIcon(noti.getIcon(), MTUtils.getInstance().getCurrentSite(), noti.getColor());
                    int resID = getContext().getResources().getIdentifier(noti.getSmallIcon(), "drawable", getContext().getPackageName());

                    if (iconBitmap != null) {
                        // The colour filter is cleared because the panel icon is reused across
                        // events, and a tint from an earlier fallback would otherwise stay on the
                        // bitmap.
                        Bitmap scaledIcon = Bitmap.createScaledBitmap(iconBitmap, 128, 128, false);
                        BitmapDrawable generatedNotificationDrawable = new BitmapDrawable(panel.getResources(), scaledIcon);
                        icon.setImageDrawable(generatedNotificationDrawable.getCurrent());
                        icon.clearColorFilter();
                    } else {
                        icon.setImageResource(resID);
                        icon.setColorFilter(Color.parseColor("#" + noti.getHeaderColor()));
                    }


                    text.setText(item.getMessage());
                    actionText.setText(v.getContext().getString(R.string.launch_notification,item.getActionHeader()));


                    LinearLayout mark_action_layout = (LinearLayout) panel.findViewById(R.id.recent_notification_action_layout);
                    // The handlers are re-attached each time the panel opens, each capturing this
                    // item and replacing those from earlier opens.
                    mark_action_layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Log.d(TAG, "Launching action for event " + item.getId());
                            // The intent is built with the MTCache context but started from the
                            // clicked view's context. The panel then closes, the event is marked
                            // read and the list redraws.
                            Intent intent = item.getIntent(MTCache.getInstance().getContext());
                            intent.putExtra("From","Notifications");
                            v.getContext().startActivity(intent);
                            panel.setVisibility(View.GONE);
                            MTUtils.getInstance().markEventAsRead(item);
                            notifyDataSetChanged();
                        }
                    });

                    LinearLayout mark_hide_layout = (LinearLayout) panel.findViewById(R.id.recent_notification_hide_layout);
                    mark_hide_layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Log.d(TAG, "Hiding event " + item.getId());
                            MTUtils.getInstance().markEventAsHidden(item);
                            panel.setVisibility(View.GONE);
                            notifyDataSetChanged();
                        }
                    });


                    LinearLayout mark_turnoff_layout = (LinearLayout) panel.findViewById(R.id.recent_notification_turnoff_layout);
                    // Only the notification definition's allowed flag is cleared. The event stays
                    // in the list, and the list is not refreshed.
                    mark_turnoff_layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Log.d(TAG, "Turning off notification " + item.getNotificationId() + " from event " + item.getId());
                            panel.setVisibility(View.GONE);

                            Site site = MTUtils.getInstance().getSiteById(item.getSiteId());

                            if (site != null) {
                                MTNotification notification = site.getSettings().getNotification(item.getNotificationId());
                                if (notification != null) {
                                    notification.setAllowed(false);
                                }
                            }
                        }
                    });


                    close.setColorFilter(Color.GRAY);
                    // Close only hides the panel and leaves the event untouched.
                    close.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            panel.setVisibility(View.GONE);
                        }
                    });


                } else {
                    panel.setVisibility(View.GONE);
                }
            } else {
                Log.d(TAG, "Recent Notification Panel is null");
            }
        }

    }
}
