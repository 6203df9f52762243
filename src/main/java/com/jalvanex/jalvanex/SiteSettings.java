/*
 * Holds one site's display options, content blocks, notifications and notification groups with
 * their schedules, read from a flat JSON object. The JSON constructor reads the plain options
 * first. Then it reads numbered series whose lengths come from "blockNum", "notiNum", "groupNum"
 * and "group{i}SchedNum". Keys that are missing keep the field defaults. The lookup methods scan
 * the lists by index or id, and toString depends on them with 1-based numbering. A JSONException
 * ends parsing where it happens and is only logged, so the object keeps whatever was read before
 * it.
 */
package com.jalvanex.jalvanex;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for keeping a list of the defined settings of the website
 */
public class SiteSettings {
    /**
     * These lists are not private; the JSON constructor clears them and refills them in order, and
     * their setters replace them outright.
     */
    ArrayList<Block> blocks = new ArrayList<>();
    ArrayList<MTNotification> notifications = new ArrayList<>();
    ArrayList<MTNotificationGroup> groups = new ArrayList<>();
    private String TAG = "SiteSettings";
    private int siteId;
    /**
     * Stays "0" unless the JSON has "appVersion".
     */
    private String version = "0";
    private String defaultLanguage = "";

    private String timeZone = "";
    private boolean showSiteInfo = true;
    private String siteInfoStation = "";
    private String siteInfoDesc= "";
    private long mapZoom = 10;
    private boolean showLivestream = false;
    private String livestreamHeader = "Live Stream";
    private String livestreamURL = "";
    private boolean showWebcam = false;
    private String webcamHeader = "Webcam";
    private String webcamURL = "";
    private long webcamInterval = 30;
    private boolean showConditions = true;
    private String conditionsHeader = "Current Conditions";
    private long conditionsInterval = 60;
    /**
     * Only the JSON constructor or the setter turns this on. Parsing sets it to true when at least
     * one block has its show flag, and never sets it back to false.
     */
    private boolean showBlocks = false;
    /**
     * Nothing in this class reads or sets this except its own getter and setter.
     */
    private boolean blocksIndexed = false;
    /**
     * Parsing sets this to true when at least one notification is active.
     */
    private boolean showNotifications = false;

    /**
     * Leaves every field at its default and every list empty.
     */
    public SiteSettings(){
    }

    /**
     * Each key is checked with has() first, so a missing key is skipped. A key with a value of the
     * wrong type makes the getter throw JSONException, which skips every key after it.
     */
    public SiteSettings(JSONObject settings, int id){
        //Read all useful information from the JSON settings
        this.siteId = id;
        try {
            if (settings.has("appVersion")) {
                this.version = settings.getString("appVersion");
            }
            if (settings.has("siteInfoDesc")) {
                this.siteInfoDesc = settings.getString("siteInfoDesc");
            }
            if (settings.has("siteInfoZoom")) {
                // Some JSON names differ from the fields they fill: "siteInfoZoom" goes into
                // mapZoom.
                this.mapZoom = settings.getLong("siteInfoZoom");
            }
            if (settings.has("showSiteInfo")) {
                this.showSiteInfo = settings.getBoolean("showSiteInfo");
            }
            if (settings.has("siteInfoStation")) {
                this.siteInfoStation = settings.getString("siteInfoStation");
            }
            if (settings.has("showConditions")) {
                this.showConditions = settings.getBoolean("showConditions");
            }
            if (settings.has("conditionsInterval")) {
                this.conditionsInterval = settings.getLong("conditionsInterval");
            }
            if (settings.has("conditionsHeader")) {
                this.conditionsHeader = settings.getString("conditionsHeader");
            }
            if (settings.has("webcamURL")) {
                this.webcamURL = settings.getString("webcamURL");
            }
            if (settings.has("webcamHeader")) {
                this.webcamHeader = settings.getString("webcamHeader");
            }
            if (settings.has("webcamUpdate")) {
                // "webcamUpdate" fills webcamInterval.
                this.webcamInterval = settings.getLong("webcamUpdate");
            }
            if (settings.has("showWebcam")) {
                this.showWebcam = settings.getBoolean("showWebcam");
            }
            if (settings.has("showLivestream")) {
                this.showLivestream = settings.getBoolean("showLivestream");
            }
            if (settings.has("livestreamURL")) {
                this.livestreamURL = settings.getString("livestreamURL");
            }
            if (settings.has("livestreamHeader")) {
                this.livestreamHeader = settings.getString("livestreamHeader");
            }

            // A missing, zero or negative "blockNum" leaves the block list empty.
            int blocknum = 0;
            if (settings.has("blockNum")) {
                blocknum = settings.getInt("blockNum");
            }
            //Clear any existent block and start fresh
            blocks.clear();
            // Blocks are numbered from 1. With "blockNum" = 2 it reads "block1Title", "block1Name"
            // and so on, then "block2...", plus "showBlock1" and "showBlock2".
            for (int i = 1; i <= blocknum; i++) {
                // The loop number i goes to the constructor; getBlock and toString look blocks up
                // by that same 1-based number.
                Block block = new Block(i);
                if (settings.has("block" + i + "Title")) {
                    block.setTitle(settings.getString("block" + i + "Title"));
                }
                if (settings.has("block" + i + "Name")) {
                    block.setName(settings.getString("block" + i + "Name"));
                }
                if (settings.has("block" + i + "Icon")) {
                    block.setIcon(settings.getString("block" + i + "Icon"));
                }
                if (settings.has("block" + i + "Design")) {
                    block.setDesign(settings.getString("block" + i + "Design"));
                }
                if (settings.has("block" + i + "Design2")) {
                    block.setDesign2(settings.getString("block" + i + "Design2"));
                }
                if (settings.has("block" + i + "DesignFont")) {
                    block.setDesignFont(settings.getString("block" + i + "DesignFont"));
                }
                if (settings.has("block" + i + "DesignFont2")) {
                    block.setDesignFont2(settings.getString("block" + i + "DesignFont2"));
                }
                if (settings.has("showBlock" + i)) {
                    block.setShow(settings.getBoolean("showBlock" + i));
                }
                // A block that is hidden does not clear a true value set by an earlier block.
                if (block.isShow()) {
                    this.setShowBlocks(true);
                }
                blocks.add(block);
            }

            //Clear any existent notifications and start fresh
            notifications.clear();
            // Notification key names mix two patterns. For i = 3 the name comes from "notiName3"
            // but the action from "noti3Action", so the exact spelling of each key matters.
            int notificationNum = 0;
            if (settings.has("notiNum")) {
                notificationNum = settings.getInt("notiNum");
            }
            for (int i = 1; i <= notificationNum; i++) {
                // The loop index and the site id are passed in. The index is what
                // getNotification(int) searches; the string set from "notiId{i}" is what
                // getNotification(String) searches.
                MTNotification notification = new MTNotification(i, id);
                if (settings.has("notiId" + i)) {
                    notification.setId(settings.getString("notiId" + i));
                }
                if (settings.has("notiName" + i)) {
                    notification.setName(settings.getString("notiName" + i));
                }
                if (settings.has("notiActive" + i)) {
                    notification.setActive(settings.getBoolean("notiActive" + i));
                }
                if (settings.has("notiDefault" + i)) {
                    notification.setActiveByDefault(settings.getBoolean("notiDefault" + i));
                }
                if (settings.has("noti" + i + "Icon")) {
                    notification.setIcon(settings.getString("noti" + i + "Icon"));
                }
                if (settings.has("notiDescription" + i)) {
                    notification.setDescription(settings.getString("notiDescription" + i));
                }
                if (settings.has("notiDetails" + i)) {
                    notification.setMessage(settings.getString("notiDetails" + i));
                }
                if (settings.has("noti" + i + "Action")) {
                    notification.setAction(settings.getString("noti" + i + "Action"));
                }
                if (settings.has("notiParams" + i)) {
                    notification.setParams(settings.getString("notiParams" + i));
                }
                if (settings.has("noti" + i + "TriggerStart")) {
                    notification.setStartTrigger(settings.getString("noti" + i + "TriggerStart"));
                }
                if (settings.has("noti" + i + "TriggerStartCondition")) {
                    notification.setStartTriggerCondition(settings.getBoolean("noti" + i + "TriggerStartCondition"));
                }
                if (settings.has("noti" + i + "TriggerCancel")) {
                    notification.setCancelTrigger(settings.getString("noti" + i + "TriggerCancel"));
                }
                if (settings.has("noti" + i + "TriggerCancelCondition")) {
                    notification.setCancelTriggerCondition(settings.getBoolean("noti" + i + "TriggerCancelCondition"));
                }
                if (settings.has("notiExpires" + i)) {
                    notification.setExpires(settings.getInt("notiExpires" + i));
                }
                if (settings.has("notiDelay" + i)) {
                    notification.setDelay(settings.getInt("notiDelay" + i));
                }
                // Two separate colours are read: "noti{i}IconColor" into setColor and
                // "noti{i}Color" into setHeaderColor.
                if (settings.has("noti" + i + "SmallIcon")){
                    notification.setSmallIcon(settings.getString("noti" + i + "SmallIcon"));
                }
                if (settings.has("noti" + i + "IconColor")) {
                    notification.setColor(settings.getString("noti" + i + "IconColor"));
                }
                if (settings.has("noti" + i + "Color")) {
                    notification.setHeaderColor(settings.getString("noti" + i + "Color"));
                }
                if (settings.has("noti" + i + "Group")) {
                    notification.setGroup(settings.getString("noti" + i + "Group"));
                }
                // Like showBlocks, this only becomes true and is never cleared here.
                if (notification.isActive()) {
                    this.setShowNotifications(true);
                }
                notifications.add(notification);
            }

            //Add notification groups
            groups.clear();
            int groupNum = 0;
            if (settings.has("groupNum")) {
                groupNum = settings.getInt("groupNum");
            }
            for (int i = 1; i <= groupNum; i++) {
                // The group gets this object's siteId, which was set from id at the start of the
                // constructor.
                MTNotificationGroup group = new MTNotificationGroup(i, siteId);
                if (settings.has("groupId" + i)) {
                    group.setId(settings.getString("groupId" + i));
                }
                if (settings.has("groupName" + i)) {
                    group.setName(settings.getString("groupName" + i));
                }
                if (settings.has("groupDescription" + i)) {
                    group.setDescription(settings.getString("groupDescription" + i));
                }
                if (settings.has("groupSmallIcon" + i)) {
                    group.setIcon(settings.getString("groupSmallIcon" + i));
                }
                if (settings.has("groupIconOverwrite" + i)) {
                    group.setIconOverwrite(settings.getBoolean("groupIconOverwrite" + i));
                }
                //Clear any existent schedules and start fresh
                group.getSchedules().clear();
                int scheduleNum = 0;
                if (settings.has("group" + i + "SchedNum")) {
                    scheduleNum = settings.getInt("group" + i + "SchedNum");
                }
                // Schedule keys use two numbers: for group 2, schedule 1 the start time is
                // "group2Schedule1TimeStart". Start and end are read as ints.
                for (int j=1; j<=scheduleNum; j++) {
                    MTSchedule schedule = new MTSchedule(j, siteId);
                    if (settings.has("group"+i+"Schedule"+j+"Id")) {
                        schedule.setId(settings.getString("group"+i+"Schedule"+j+"Id"));
                    }
                    if (settings.has("group"+i+"Schedule"+j+"Name")) {
                        schedule.setName(settings.getString("group"+i+"Schedule"+j+"Name"));
                    }
                    if (settings.has("group"+i+"Schedule"+j+"Days")) {
                        schedule.setDays(settings.getString("group"+i+"Schedule"+j+"Days"));
                    }
                    if (settings.has("group"+i+"Schedule"+j+"TimeStart")) {
                        schedule.setStart(settings.getInt("group"+i+"Schedule"+j+"TimeStart"));
                    }
                    if (settings.has("group"+i+"Schedule"+j+"TimeEnd")) {
                        schedule.setEnd(settings.getInt("group"+i+"Schedule"+j+"TimeEnd"));
                    }
                    group.getSchedules().add(schedule);
                }
                groups.add(group);
            }

            //Define the timezone for the website
            if (settings.has("timeZone")) {
                this.setTimeZone(settings.getString("timeZone"));
            }

            //Define the default language
            if (settings.has("defaultLanguage")) {
                this.setDefaultLanguage(settings.getString("defaultLanguage"));
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.toString());
        }
    }

    public ArrayList<MTNotification> getNotifications() {
        return notifications;
    }

    public void setNotifications(ArrayList<MTNotification> notifications) {
        this.notifications = notifications;
    }

    public boolean isBlocksIndexed() {
        return blocksIndexed;
    }

    public void setBlocksIndexed(boolean blocksIndexed) {
        this.blocksIndexed = blocksIndexed;
    }

    public boolean isShowNotifications() {
        return showNotifications;
    }

    public void setShowNotifications(boolean showNotifications) {
        this.showNotifications = showNotifications;
    }

    public boolean isShowBlocks() {
        return showBlocks;
    }

    public void setShowBlocks(boolean showBlocks) {
        this.showBlocks = showBlocks;
    }

    public ArrayList<Block> getBlocks() {
        return blocks;
    }

    public void setBlocks(ArrayList<Block> blocks) {
        this.blocks = blocks;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    /**
     * Scans the whole list and returns the last block whose id matches, or null if none matches.
     */
    public Block getBlock(int id) {
        Block getBlock = null;
        for (int i = 0; i<blocks.size(); i++) {
            if (blocks.get(i).getId() == id){
                getBlock = blocks.get(i);
            }
        }
        return getBlock;
    }

    /**
     * Matches on the index given when the notification was built from JSON, not on position in the
     * list; returns the last match or null.
     */
    public MTNotification getNotification(int position) {
        MTNotification getNotification = null;
        for (int i=0; i<notifications.size(); i++) {
            if (notifications.get(i).getIndex() == position){
                getNotification = notifications.get(i);
            }
        }
        return getNotification;
    }

    /**
     * Compares by calling equals on each stored id, and returns the last match or null.
     */
    public MTNotification getNotification(String id) {
        MTNotification getNotification = null;
        for (int i=0; i<notifications.size(); i++) {
            if (notifications.get(i).getId().equals(id)){
                getNotification = notifications.get(i);
            }
        }
        return getNotification;
    }

    /**
     * Matches on the 1-based group index given at parse time; returns the last match or null.
     */
    public MTNotificationGroup getGroup(int position) {
        MTNotificationGroup getGroup = null;
        for (int i=0; i<groups.size(); i++) {
            if (groups.get(i).getIndex() == position){
                getGroup = groups.get(i);
            }
        }
        return getGroup;
    }

    /**
     * Compares by calling equals on each group's stored id, and returns the last match or null.
     */
    public MTNotificationGroup getGroup(String id) {
        MTNotificationGroup getGroup = null;
        for (int i=0; i<groups.size(); i++) {
            if (groups.get(i).getId().equals(id)) {
                getGroup = groups.get(i);
            }
        }
        return getGroup;
    }

    public String getLivestreamURL() {
        return livestreamURL;
    }

    public void setLivestreamURL(String livestreamURL) {
        this.livestreamURL = livestreamURL;
    }

    public String getLivestreamHeader() {
        return livestreamHeader;
    }

    public void setLivestreamHeader(String livestreamHeader) {
        this.livestreamHeader = livestreamHeader;
    }

    public boolean isShowLivestream() {
        return showLivestream;
    }

    public void setShowLivestream(boolean showLivestream) {
        this.showLivestream = showLivestream;
    }

    public boolean isShowSiteInfo() {
        return showSiteInfo;
    }

    public void setShowSiteInfo(boolean showSiteInfo) {
        this.showSiteInfo = showSiteInfo;
    }

    public boolean isShowWebcam() {
        return showWebcam;
    }

    public void setShowWebcam(boolean showWebcam) {
        this.showWebcam = showWebcam;
    }

    public boolean isShowConditions() {
        return showConditions;
    }

    public void setShowConditions(boolean showConditions) {
        this.showConditions = showConditions;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getMapZoom() {
        return mapZoom;
    }

    public void setMapZoom(long mapZoom) {
        this.mapZoom = mapZoom;
    }

    public String getSiteInfoDesc() {
        return siteInfoDesc;
    }

    public void setSiteInfoDesc(String siteInfoDesc) {
        this.siteInfoDesc = siteInfoDesc;
    }

    public String getSiteInfoStation() {
        return siteInfoStation;
    }

    public void setSiteInfoStation(String siteInfoStation) {
        this.siteInfoStation = siteInfoStation;
    }

    public String getConditionsHeader() {
        return conditionsHeader;
    }

    public void setConditionsHeader(String conditionsHeader) {
        this.conditionsHeader = conditionsHeader;
    }

    public long getConditionsInterval() {
        return conditionsInterval;
    }

    public void setConditionsInterval(long conditionsInterval) {
        this.conditionsInterval = conditionsInterval;
    }

    public String getWebcamURL() {
        return webcamURL;
    }

    public void setWebcamURL(String webcamURL) {
        this.webcamURL = webcamURL;
    }

    public long getWebcamInterval() {
        return webcamInterval;
    }

    public void setWebcamInterval(long webcamInterval) {
        this.webcamInterval = webcamInterval;
    }

    public String getWebcamHeader() {
        return webcamHeader;
    }

    public void setWebcamHeader(String webcamHeader) {
        this.webcamHeader = webcamHeader;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public String toString() {
        // Builds a text dump of the settings: the plain options first, then a line for each block,
        // notification and group, with each group's schedules listed under it.
        String print = "Site Settings :\n" +
                "App Version : " + this.version + "\n" +
                "TimeZone : " + this.timeZone + "\n" +
                "Default Language : " + this.defaultLanguage + "\n" +
                "Site Info : " + this.siteInfoDesc + "\n" +
                "Station Info : " + this.siteInfoStation + "\n" +
                "Map Zoom : " + this.mapZoom + "\n" +
                "Conditions header : " + this.conditionsHeader + "\n" +
                "Conditions interval : " + this.conditionsInterval + "\n" +
                "Webcam Header : " + this.webcamHeader + "\n" +
                "Webcam Url : " + this.webcamURL + "\n" +
                "Webcam Update Interval : " + this.webcamInterval + "\n" +
                "Livestream Header : " + this.livestreamHeader + "\n" +
                "Livestream Url : " + this.livestreamURL + "\n";

        // Looks each entry up by the number i+1 rather than by list position, so the output
        // depends on the items being numbered 1 to n.
        for (int i = 0; i<blocks.size(); i++) {
            print = print + "Block " + (i+1) + " : " + getBlock(i+1).getTitle() + " - " + getBlock(i+1).getName() + " - " + getBlock(i+1).getIcon() + "\n";
        }
        for (int i = 0; i<notifications.size(); i++) {
            print = print + "Notification " + (i+1) + " : " + getNotification(i+1).getId() + " - " + getNotification(i+1).getName() + " - " + getNotification(i+1).getIcon() + " - " + getNotification(i+1).getGroup() + "\n";
        }
        for (int j =0; j<groups.size(); j++) {
            print = print + "Group " + (j+1) + " : " + getGroup(j+1).getId() + " - " + getGroup(j+1).getName() + " - " + getGroup(j+1).getDescription() + " - " + getGroup(j+1).getIcon() + " - " + getGroup(j+1).isIconOverwrite() + "\n";
            // Each group is looked up again on every pass, and each schedule is fetched with its
            // 1-based number through the group's getSchedule.
            for (int k=0; k<getGroup(j+1).getSchedules().size(); k++) {
                print = print + "Schedule " + (k+1) + " : " + getGroup(j+1).getSchedule(k+1).getId() + " - " + getGroup(j+1).getSchedule(k+1).getName()+ " - " + getGroup(j+1).getSchedule(k+1).getDays()+ " - " + getGroup(j+1).getSchedule(k+1).getStart()+ " - " + getGroup(j+1).getSchedule(k+1).getEnd() + "\n";
            }
        }
        return print;
    }

    public ArrayList<MTNotificationGroup> getGroups() {
        return groups;
    }

    /**
     * Replaces the whole list; toString and the group lookups will then read the new list.
     */
    public void setGroups(ArrayList<MTNotificationGroup> groups) {
        this.groups = groups;
    }
}
