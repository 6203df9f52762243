/*
 * Holds one notification group's settings and its ordered list of MTSchedule slots. The list is
 * created empty with the group and handed out by reference, so callers fill or change it in place.
 * getSchedule reads the list by a number that starts at 1.
 */
package com.jalvanex.jalvanex;

import java.util.ArrayList;

/**
 * A group of notifications with the schedules during which they may show. Groups come from the site
 * settings or are made by the user and kept in preferences by MTUtils.
 */
public class MTNotificationGroup {
    private int index;
    private int siteId;
    private String id = "";
    private String name = "";
    private String description = "";
    private String icon = "";
    /**
     * iconOverwrite, edited and editable are plain flags kept for callers; nothing here stops a
     * group that is not editable from being marked edited.
     */
    private boolean iconOverwrite = false;
    private boolean edited = false;
    private boolean editable = false;
    private ArrayList<MTSchedule> schedules = new ArrayList<>();

    public MTNotificationGroup(int index, int siteId) {
        this.index = index;
        this.siteId = siteId;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Unlike in MTNotification, the index has a setter, so a group's position can change after
     * construction.
     */
    public void setIndex(int index) {
        this.index = index;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isIconOverwrite() {
        return iconOverwrite;
    }

    public void setIconOverwrite(boolean iconOverwrite) {
        this.iconOverwrite = iconOverwrite;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Returns the live list, not a copy, so adding to it adds schedules to the group.
     */
    public ArrayList<MTSchedule> getSchedules() {
        return schedules;
    }

    /**
     * Schedules are numbered from 1.
     */
    public MTSchedule getSchedule(int number) {
        // Number 1 reads element 0. A number of 0 or one above the count makes ArrayList throw
        // IndexOutOfBoundsException.
        return schedules.get(number - 1);
    }
}
