/*
 * Holds the name, icon and enabled flag of a left-menu entry, all set once by one of the two
 * constructors.
 */
package com.jalvanex.jalvanex;

import android.graphics.Bitmap;

/**
 * One entry of the left menu: a drawable resource or a downloaded bitmap as icon.
 */
public class DrawerItem {
    private String name;
    /**
     * The bitmap constructor leaves this at 0 and the resource constructor leaves the bitmap null,
     * so a reader can tell which kind of icon it got.
     */
    private int iconId = 0;
    private Bitmap iconBitmap = null;
    private boolean enabled;

    public DrawerItem(String name, int iconId, boolean enabled) {
        this.name = name;
        this.iconId = iconId;
        this.enabled = enabled;
    }

    public DrawerItem(String name, Bitmap icon, boolean enabled) {
        this.name = name;
        this.iconBitmap = icon;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
