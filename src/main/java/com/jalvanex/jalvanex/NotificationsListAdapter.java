/*
 * Binds NotificationItem rows into a list. Each row shows icons tinted with the item's header
 * color, the name, description and message, a switch for the enabled flag, and a details panel
 * that expands and collapses. getView takes the listeners off the recycled row, applies the item's
 * current state, then attaches a new ToggleListener and a new SwitchNotificationListener that
 * write back into the item. Expansion and enabled state are kept on the items, so
 * notifyDataSetChanged redraws every row correctly from them.
 */
package com.jalvanex.jalvanex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public class NotificationsListAdapter extends ArrayAdapter {
    private static final String TAG = "NotificationAdapter";
    private AlertDialog dialog = null;

    public NotificationsListAdapter(Context context, List items) {
        // The layout resource is 0 because getView inflates R.layout.notification_switch itself.
        super(context, 0, items);

    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View listItemView = convertView;
        if (listItemView == null) {
            listItemView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_switch, null);

        }
        ImageView viewToggle = (ImageView) listItemView.findViewById(R.id.notificationToggle);
        ImageView viewIcon = (ImageView) listItemView.findViewById(R.id.notificationIcon);
        TextView viewName = (TextView) listItemView.findViewById(R.id.notificationName);
        ImageView viewLargeIcon = (ImageView) listItemView.findViewById(R.id.notificationIconBig);
        TextView viewDesc = (TextView) listItemView.findViewById(R.id.notificationDescription);
        TextView viewMsg = (TextView) listItemView.findViewById(R.id.notificationMessage);
        Switch notiSwitch = (Switch) listItemView.findViewById(R.id.notificationSwitch);
        LinearLayout details = (LinearLayout) listItemView.findViewById(R.id.notificationPanel);
        NotificationItem currentNoti = (NotificationItem) getItem(position);
        viewIcon.setImageResource(currentNoti.getSmallIconId());
        // The header color is stored without "#", so "1E88E5" becomes "#1E88E5"; Color.parseColor
        // throws IllegalArgumentException for a string it cannot parse.
        viewIcon.setColorFilter(Color.parseColor("#" + currentNoti.getHeaderColor()));
        viewName.setText(currentNoti.getName());
        viewDesc.setText(currentNoti.getDescription());
        viewDesc.setTextColor(Color.parseColor("#" + currentNoti.getHeaderColor()));
        viewMsg.setText(currentNoti.getMessage());
        // Both listeners must be removed before setChecked below. A recycled row still holds the
        // previous item's switch listener, and setChecked would fire it and change that other
        // item's enabled flag.
        notiSwitch.setOnCheckedChangeListener(null);
        viewName.setOnClickListener(null);
        // Panel visibility and the arrow icon follow the item's isDetailsVisible flag, not the
        // recycled view's previous state.
        if (currentNoti.isDetailsVisible()) {
            viewToggle.setImageResource(R.drawable.ic_expand_less);
            details.setVisibility(View.VISIBLE);

        } else {
            details.setVisibility(View.GONE);
            viewToggle.setImageResource(R.drawable.ic_expand_more);
        }
        Log.v(TAG, "Displaying notification item " + currentNoti.getNotificationId() + " (Enabled=" + currentNoti.isEnabled() + ") Switch = " + notiSwitch);
        if (currentNoti.getIconBitmap() != null) {

            // The bitmap is scaled to exactly 64 by 64 pixels without filtering; items without a
            // bitmap show the small icon in the large slot.
            Bitmap largeIcon = Bitmap.createScaledBitmap(currentNoti.getIconBitmap(), 64, 64, false);
            BitmapDrawable drawable = new BitmapDrawable(listItemView.getResources(), largeIcon);
            viewLargeIcon.setImageDrawable(drawable.getCurrent());


        } else {
            viewLargeIcon.setImageResource(currentNoti.getSmallIconId());
        }
        // A disabled item gets a gray name and an unchecked switch, and an enabled item gets a
        // black name and a checked switch; the switch listener applies the same colors.
        if (currentNoti.isEnabled() == false) {

            viewName.setTextColor(Color.GRAY);
            Log.v(TAG, "Will display " + currentNoti.getNotificationId() + " as false on switch " + notiSwitch);
            notiSwitch.setChecked(false);

        } else {
            viewName.setTextColor(Color.BLACK);
            Log.v(TAG, "Will display " + currentNoti.getNotificationId() + " as true on switch " + notiSwitch);

            notiSwitch.setChecked(true);
        }
        // Neither object is kept here, because each constructor registers itself as a listener on
        // the row's views.
        new SwitchNotificationListener(currentNoti, viewIcon, viewName, viewLargeIcon, viewDesc, notiSwitch);
        new ToggleListener(currentNoti, viewToggle, viewName, details);
        return listItemView;
    }

    /**
     * Listens on both the arrow and the name, so tapping either one flips the item's details flag.
     */
    private class ToggleListener implements View.OnClickListener {
        NotificationItem item;
        ImageView toggleButton;
        TextView name;
        LinearLayout panel;

        private ToggleListener(NotificationItem item, ImageView toggle, TextView name, LinearLayout panel) {
            this.item = item;
            this.toggleButton = toggle;
            this.panel = panel;
            this.name = name;
            this.toggleButton.setOnClickListener(this);
            this.name.setOnClickListener(this);
            Log.v(TAG, " Toggle Listener for noti " + item.getNotificationId() + " assigned to toggle button " + toggle + " and panel " + panel);
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "Notification Toggle button clicked");
            if (item.isDetailsVisible()) {
                item.setDetailsVisible(false);

            } else {
                item.setDetailsVisible(true);
            }
            // Every row is redrawn, because getView reads the expansion state from the item.
            notifyDataSetChanged();
        }
    }

    /**
     * Handles taps on a row's switch by updating the item's enabled flag and the color of the
     * name.
     */
    private class SwitchNotificationListener implements CompoundButton.OnCheckedChangeListener {
        NotificationItem item;
        ImageView icon;
        TextView name;
        ImageView iconBig;
        TextView desc;
        Switch notiSwitch;

        public SwitchNotificationListener(NotificationItem notification, ImageView viewIcon, TextView viewName, ImageView viewIconBig, TextView viewDesc, Switch viewNotiSwitch) {
            this.item = notification;
            this.icon = viewIcon;
            this.name = viewName;
            this.iconBig = viewIconBig;
            this.desc = viewDesc;
            this.notiSwitch = viewNotiSwitch;
            this.notiSwitch.setOnCheckedChangeListener(this);
            Log.v(TAG, " Switch Change Listener for noti " + item.getNotificationId() + " assigned to switch " + viewNotiSwitch);

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, item.getNotificationId() + " switched to " + isChecked + "from switch " + notiSwitch);
            // Unchecked sets the name to gray and disables the item; checked sets it to black and
            // enables it.
            if (!isChecked) {
                name.setTextColor(Color.GRAY);
                item.setEnabled(false);
            } else {
                name.setTextColor(Color.BLACK);
                item.setEnabled(true);

            }

        }
    }

}
