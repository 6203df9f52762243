/*
 * Holds one notification event for a site: its id, the notification configuration it refers to,
 * its message, state flags and the times it was last shown and last triggered. getActionHeader and
 * getIntent both look up the site's notification by notificationId and branch on its action: a
 * block whose name equals the action, or one of "Livestream", "SiteInfo" and "Webcam", with a
 * fallback to the main screen. The header is display text; the intent opens the matching activity
 * and carries the site and event id along.
 */
package com.jalvanex.jalvanex;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class MTNotificationEvent {

    private int id;
    private String notificationId;
    private String message;

    private int siteId;
    /**
     * A fresh event starts flagged for update and not visible; lastVisible and lastTriggered stay
     * 0 until set.
     */
    private boolean update=true;
    private boolean visible=false;
    private boolean read;
    private boolean viewed;
    private boolean hidden;
    private long lastVisible=0;
    private long lastTriggered=0;

    NotificationCompat.Builder builder=null;

    //When creating pass true to generate a new ID in the collection, if false just use it as storage for event
    public MTNotificationEvent(int siteId, boolean newEvent){
        this.siteId=siteId;
        this.read=false;
        this.viewed=false;
        this.hidden=false;
        // With newEvent false the id stays 0 until setId is called.
        if (newEvent) {
            id = MTUtils.getInstance().getNewNotificationEventId();
        }
    }

    public String getActionHeader(){
        // Requires siteId to resolve to a site whose settings hold a notification with this
        // notificationId; the site's page name is the header when nothing below matches.
        String ret="", notiaction= MTUtils.getInstance().getSiteById(getSiteId()).getSettings().getNotification(getNotificationId()).getAction();
        ret = MTUtils.getInstance().getSiteById(getSiteId()).getPageName();


        // Blocks are fetched by the 1-based numbers 1 to size. Every match overwrites ret, so the
        // last block with that name wins, and the fixed action names below override even that.
        for (int i = 0; i < MTUtils.getInstance().getSiteById(getSiteId()).getSettings().getBlocks().size(); i++) {
            Block b = MTUtils.getInstance().getSiteById(getSiteId()).getSettings().getBlock(i + 1);
            if (b != null) {
                if (b.getName().equals(notiaction)){
                    ret = b.getTitle();
                }
            }
        }
        if (notiaction.equals("Livestream"))
            ret= MTUtils.getInstance().getSiteById(getSiteId()).getSettings().getLivestreamHeader();
        if (notiaction.equals("SiteInfo"))
            ret= MTCache.getInstance().getContext().getResources().getString(R.string.leftNavSite);
        if (notiaction.equals("Webcam"))
            ret= MTUtils.getInstance().getSiteById(getSiteId()).getSettings().getWebcamHeader();

        return ret;
    }



    public Intent getIntent(Context c){
        Intent intent=null;
        //Check who is the intnet and create it
        MTNotification notification = MTUtils.getInstance().getSiteById(getSiteId()).getSettings().getNotification(getNotificationId());
        String notiaction = notification.getAction();
        //Check if it's a Page
        for (int i = 0; i < MTUtils.getInstance().getSiteById(getSiteId()).getSettings().getBlocks().size(); i++) {
            Block b = MTUtils.getInstance().getSiteById(getSiteId()).getSettings().getBlock(i + 1);
            if (b != null) {
                if (b.getName().equals(notiaction)){
                    //Create the intent
                    intent = new Intent(c, BlockActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity
                    // to the front, closing activities above it, and delivers the intent to it
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("Action", "Block");
                    intent.putExtra("Block", b.getId());
                    intent.putExtra("Params", notification.getParams());

                    //We need to know the site
                    intent.putExtra("SiteId", siteId);
                    intent.putExtra("EventId", id);
                    intent.putExtra("From", "Event");

                    return intent;
                }
            }
        }

        //Livestream page
        if (notiaction.equals("Livestream")){
            intent = new Intent(c, BlockActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("Action", notification.getAction());
            // No block matches this action, so -1 is passed as the block with empty params.
            intent.putExtra("Block", -1);
            intent.putExtra("Params", "");
            intent.putExtra("SiteId", siteId);
            intent.putExtra("EventId", id);
            intent.putExtra("From", "Event");

            return intent;
        }

        //Site info page
        if (notiaction.equals("SiteInfo")){

            intent = new Intent(c, SiteInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("SiteId", siteId);
            intent.putExtra("EventId", id);
            intent.putExtra("From", "Event");

            return intent;
        }

        //Webcam page
        if (notiaction.equals("Webcam")){

            intent = new Intent(c, WebcamActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("SiteId", siteId);
            intent.putExtra("EventId", id);
            intent.putExtra("From", "Event");

            return intent;
        }

        //Not found
        intent = new Intent(c, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only this fallback carries "FromNotificationEvent", holding the same id as "EventId".
        intent.putExtra("FromNotificationEvent",getId());

        //We need to know the site
        intent.putExtra("SiteId", siteId);
        intent.putExtra("EventId", id);
        intent.putExtra("From", "Event");
        return intent;
    }



    public long getLastTriggered() {
        return lastTriggered;
    }

    public void setLastTriggered(long lastTriggered) {
        this.lastTriggered = lastTriggered;
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public void setBuilder(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isVisible() {
        return visible;
    }

    public void updateLastTrigerred(){
        // Stamps the current time in epoch milliseconds, separate from the lastVisible stamp taken
        // by setVisible.
        this.lastTriggered=Calendar.getInstance().getTime().getTime();
    }

    public void setVisible(boolean visible) {
        // Only becoming visible records a time; hiding keeps the previous lastVisible, so the last
        // time shown survives.
        if (visible){
            this.lastVisible=Calendar.getInstance().getTime().getTime();
        }
        this.visible = visible;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public long getLastVisible() {
        return lastVisible;
    }

    public void setLastVisible(long lastVisible) {
        this.lastVisible = lastVisible;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
