/*
 * Pairs a site with a checked flag that starts false and is changed through setChecked.
 */
package com.jalvanex.jalvanex;

/**
 * A row of the site lists.
 */
public class SiteListEntry {
    private Site site;
    private boolean checked = false;

    public SiteListEntry(Site site) {
        this.site = site;
    }

    public Site getSite() {
        return site;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
