/*
 * Carries display data for one notification type in a settings list: its name, description,
 * message, icons, colours and an expanded flag. The enabled state is not kept in the object. It is
 * read from and written to the allowed flag of the notification with the same id in the current
 * site's settings, looked up on each call.
 */
package com.jalvanex.jalvanex;

import android.graphics.Bitmap;

public class NotificationItem {

    private Bitmap iconBitmap = null;
    private String name;
    private String description;
    private String notificationId = "";
    private boolean detailsVisible = false;
    private int smallIconId;
    private String message;
    private String color;
    private String headerColor;

    public NotificationItem (String _notificationId, String _name, String _description, String _message, int _smallIcon, Bitmap _bitmap, String _color, String _headerColor, boolean _state)
    {
        notificationId =_notificationId;
        name = _name;
        description = _description;
        smallIconId = _smallIcon;
        message = _message;
        iconBitmap =_bitmap;
        // notificationId must be assigned before this call, because setEnabled looks the
        // notification up by that id.
        setEnabled(_state);
        color = _color;
        headerColor = _headerColor;
    }

    public int getSmallIconId() {
        return smallIconId;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    /**
     * Resolved against whichever site is current when called. A missing site or notification id
     * makes the chained lookup throw NullPointerException.
     */
    public boolean isEnabled() {
        return MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getNotification(notificationId).isAllowed();
    }

    public void setEnabled(boolean enabled) {
        MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getNotification(notificationId).setAllowed(enabled);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String _id) {
        notificationId = _id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isDetailsVisible() {
        return detailsVisible;
    }

    /**
     * Local UI state only; it starts false and is not stored anywhere else.
     */
    public void setDetailsVisible(boolean _visible) {
        detailsVisible = _visible;
    }


    public String getHeaderColor() {
        return headerColor;
    }

    public void setHeaderColor(String headerColor) {
        this.headerColor = headerColor;
    }
}
