/*
 * Carries one notification type's settings as read from a site, with defaults for any keys the
 * site leaves out. Every field is held in memory except the allowed flag. isAllowed and setAllowed
 * read and write that flag as a boolean preference through MTCache, keyed by site id and
 * notification id. Until the user has chosen, isAllowed falls back to activeByDefault.
 */
package com.jalvanex.jalvanex;

/**
 * A notification type defined by a site's settings, numbered from 1 there. It starts when its start
 * trigger's result equals the start condition and ends on the cancel trigger, on expiry (minutes,
 * 0 never) or when the user denies it; delay (minutes) is the pause before it may show again.
 * Whether the user allows it is kept in preferences per site and notification id.
 */
public class MTNotification {
    /**
     * The caller sets this at construction; there is no setter.
     */
    private int index;
    /**
     * Part of the preference key, so the same notification id on two sites keeps two separate
     * allowed flags.
     */
    private int siteId;
    private String id = "";
    private String name = "";
    private boolean active = false;
    /**
     * Has no getter; it is read only as the fallback in isAllowed, apart from the separate active
     * flag.
     */
    private boolean activeByDefault = false;
    private String icon = "";
    private String description = "";
    private String message = "";
    private String action = "";
    private String params = "";
    // Null when the settings name no trigger, so that no trigger matches, not even one without Id
    private String startTrigger = null;
    /**
     * Both conditions default to true, so a trigger given without a condition acts when its result
     * is true.
     */
    private boolean startTriggerCondition = true;
    private String cancelTrigger = null;
    private boolean cancelTriggerCondition = true;
    private int expires = 0;
    private int delay = 0;
    private String smallIcon = "";
    private String color = "000000";
    private String headerColor = "000000";
    private String group = "";

    public MTNotification(int index, int siteId) {
        this.index = index;
        this.siteId = siteId;
    }

    public int getIndex() {
        return index;
    }

    public boolean isAllowed() {
        // For site 5 and id rain the key is notification5-rainAllowed. Until that key is stored,
        // activeByDefault is returned, so a changed default affects only users who never set the
        // flag.
        return MTCache.getInstance().getBooleanFromPref("notification" + siteId + "-" + id + "Allowed", activeByDefault);
    }

    public void setAllowed(boolean allowed) {
        // Writes straight to preferences, so the choice outlives this object and any reload of the
        // settings. The key uses the current id, so setId must run first.
        MTCache.getInstance().putBooleanToPref("notification" + siteId + "-" + id + "Allowed", allowed);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setActiveByDefault(boolean activeByDefault) {
        this.activeByDefault = activeByDefault;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getStartTrigger() {
        return startTrigger;
    }

    /**
     * Passing null brings back the state in which no trigger matches.
     */
    public void setStartTrigger(String startTrigger) {
        this.startTrigger = startTrigger;
    }

    public boolean isStartTriggerCondition() {
        return startTriggerCondition;
    }

    public void setStartTriggerCondition(boolean startTriggerCondition) {
        this.startTriggerCondition = startTriggerCondition;
    }

    public String getCancelTrigger() {
        return cancelTrigger;
    }

    public void setCancelTrigger(String cancelTrigger) {
        this.cancelTrigger = cancelTrigger;
    }

    public boolean isCancelTriggerCondition() {
        return cancelTriggerCondition;
    }

    public void setCancelTriggerCondition(boolean cancelTriggerCondition) {
        this.cancelTriggerCondition = cancelTriggerCondition;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getHeaderColor() {
        return headerColor;
    }

    public void setHeaderColor(String headerColor) {
        this.headerColor = headerColor;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
