/*
 * Stores cached strings in the app's default SharedPreferences with a write timestamp per entry,
 * plus an in-memory map for arbitrary objects, and rejects any entry older than maxDelay by
 * throwing MTCacheException. initCache must run first: it supplies the Context every preference
 * method uses and loads the stored "CacheMaxDelay". Bitmaps go through the same string path as
 * Base64-encoded PNG. A numbered index of entry names lets cleanCache expire every entry; it also
 * clears IconManager's memory and the per-site notification event records kept in the same
 * preferences. Plain typed preference getters and setters sit alongside.
 */
package com.jalvanex.jalvanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MTCache{

    private String TAG="MTCache"+Math.random();
    private Context context=null;
    private boolean isInitialized=false;
    private long eternity=-377224192; //Cache delay to reload eternally

    /**
     * 1*60*60*1000 = 3,600,000 ms. Replaced from "sync_frequency" in updateDelay, which stores it
     * as the "CacheMaxDelay" preference that initCache reads at the next start.
     */
    private long maxDelay=1*60*60*1000; //Cache delay to reload on first start 1h

    //Implement Cache in memory too
    private Map<String,Object> memoryObjects =new HashMap<String, Object>();
    /**
     * Epoch milliseconds of the last putObject for each key in memoryObjects; getObject measures
     * age from it.
     */
    private Map<String,Long> memoryLoadedTime =new HashMap<String, Long>();

    private static final MTCache ourInstance = new MTCache();

    public static MTCache getInstance() {
        return ourInstance;
    }

    private MTCache() {
        Log.i(TAG, "Cache created");
    }

    public boolean initCache(Context c){
        // Only the first call has any effect; later calls keep the first Context and the delay
        // already loaded, and every call returns true.
        if (!isInitialized){
            context=c;
            //Get Max Delay Cache In Pref
            maxDelay=PreferenceManager.getDefaultSharedPreferences(c).getLong("CacheMaxDelay", maxDelay);
            isInitialized=true;
            Log.i("TAG", "Cache is initialized, validity is "+maxDelay+"ms");
        }
        return true;
    }

    public Context getContext(){
        return context;
    }

    //Set the current delay depending on actual parameters
    public void updateDelay(){
        // The preference holds minutes as a string, so a non-numeric value throws
        // NumberFormatException, and the default "-1" leaves maxDelay unchanged. A value of 15
        // becomes 15*60*1000 = 900,000 ms, applied now and persisted for the next initCache.
        long syncMin = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("sync_frequency", "-1"));

        if (syncMin!=-1){
            Log.i(TAG, "Cache refresh delay now set to "+syncMin+" min");
            maxDelay=syncMin*60*1000; //Cache must be converted to ms
            putLongToPref("CacheMaxDelay", maxDelay);
        }
    }



    public void cleanNotifications(int siteId){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int numCachedObjects=prefs.getInt("eventId",0);
        SharedPreferences.Editor editor = prefs.edit();
        // Walks indices 1 to the "eventId" counter, reads the event id stored under
        // "event<i>-<siteId>Id" and removes that event's ten keys, whose suffixes match
        // MTNotificationEvent's fields; indices with no stored id (-1) are skipped, and all
        // removals go out in one commit.
        for (int i=1;i<=numCachedObjects;i++){
            int eventId=prefs.getInt("event"+i+"-"+siteId+"Id",-1);
            if (eventId >= 0) {
                Log.d(TAG, "Removing event = " + eventId + " SiteId = " + siteId + " from cache");
                editor.remove("event" + eventId + "-"+siteId+"Id");
                editor.remove("event" + eventId + "-"+siteId+"NotificationId");
                editor.remove("event" + eventId + "-"+siteId+"Message");
                editor.remove("event" + eventId + "-"+siteId+"LastVisible");
                editor.remove("event" + eventId + "-"+siteId+"LastTriggered");
                editor.remove("event" + eventId + "-"+siteId+"Visible");
                editor.remove("event" + eventId + "-"+siteId+"Update");
                editor.remove("event" + eventId + "-"+siteId+"Read");
                editor.remove("event" + eventId + "-"+siteId+"Viewed");
                editor.remove("event" + eventId + "-"+siteId+"Hidden");
            }
        }
        editor.commit();


    }

    public void cleanNotifications(){
        for (int i=0;i<MTUtils.getInstance().getSites().size();i++){
            Site s=MTUtils.getInstance().getSites().get(i);
            if (s!=null) {
                Log.d(TAG, "Cleaning notifications for site "+s.getId()+" ("+s.getPageName()+")");
                cleanNotifications(s.getId());
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removed only after every site is cleaned, so the next read of "eventId" falls back to 0.
        editor.remove("eventId");
        editor.commit();

    }


    /**
     * Runs icon memory first, then notification records, then persistent entries, then in-memory
     * objects. Persistent values are not deleted: "LastCached" is set to 0, so get measures their
     * age from the epoch and rejects them, while their "CachedNum" slots stay for put to reuse.
     */
    public void cleanCache(){
        //Clean icons cache
        IconManager iconManager=IconManager.getInstance();
        iconManager.cleanIcons();

        cleanNotifications();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int numCachedObjects=prefs.getInt("numCachedObjects",0);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i=1;i<=numCachedObjects;i++){
            String objectName=prefs.getString("CachedObject"+i,"CacheNotFound");
            // "CacheNotFound" is the default for an index with no recorded name, the missing
            // marker used throughout this class.
            if (!objectName.equals("CacheNotFound")) {
                editor.putLong(objectName+"LastCached",0);
                Log.d(TAG, "Cleaned " + objectName + " from cache");
            }
        }
        editor.commit();

        memoryLoadedTime.clear();
        memoryObjects.clear();
    }


    public void putObject(String name, Object obj){
        memoryObjects.put(name,obj);
        memoryLoadedTime.put(name, new Long(Calendar.getInstance().getTime().getTime()));
        Log.d(TAG, "Cached in memory  Key="+name+" Value = "+obj);
    }


    public Object getObject(String name)  throws MTCacheException {
        // Expired objects stay in both maps until putObject overwrites them or cleanCache clears
        // them.
        if (!memoryObjects.containsKey(name))
            throw new MTCacheException(name + " not found in memory cache");

        long lastCached = memoryLoadedTime.get(name);
        long diffTime = Calendar.getInstance().getTime().getTime() - lastCached;

        // With maxDelay at 3,600,000 ms, an object put 3,600,001 ms ago is rejected, one put
        // exactly 3,600,000 ms ago is still returned.
        if (diffTime > maxDelay)
            throw new MTCacheException(name + " memory cached version is too old (" + diffTime + ">" + maxDelay);


        Log.v(TAG, "Retrieved " + name + " from memory cache");
        return memoryObjects.get(name);

    }

    public String get(String name) throws MTCacheException{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ret=prefs.getString(name,"CacheNotFound");
        // A stored value equal to "CacheNotFound" is reported as not found, the same as a missing
        // one. A missing "LastCached" reads as 0, which makes the entry count as expired.
        if (ret.equals("CacheNotFound"))
            throw new MTCacheException(name + "not found in cache");

        long lastCached=prefs.getLong(name+"LastCached",0);
        long diffTime=Calendar.getInstance().getTime().getTime()-lastCached;

        if (diffTime>maxDelay)
            throw new MTCacheException(name + " cached version is too old ("+diffTime+">"+maxDelay);


        Log.v(TAG, "Retrieved " + name + " from cache");
        return ret;
    }

    public Bitmap getBitmap(String name) throws MTCacheException{
        String encodedBitmap=get(name);
        byte[] decodedBytes = Base64.decode(encodedBitmap.getBytes(), Base64.DEFAULT);
        // If the decoded bytes are not an image, decodeByteArray returns null instead of throwing.
        Bitmap b =  BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        return b;
    }

    public void putBitmap(String name, Bitmap value) throws MTCacheException{
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

        if (value!=null) {
            // PNG is lossless, so the quality argument has no effect and the cached bitmap keeps
            // its exact pixels.
            value.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
            put(name, Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT));
        }else
            Log.w(TAG, "Trying to put a null bitmap into cache with value "+name);
    }

    /**
     * A null value is ignored. When no "<name>CachedNum" is found, "numCachedObjects" is bumped,
     * the name recorded in "CachedObject<n>" so cleanCache can find it and n kept in
     * "<name>CachedNum" for the next put; with 4 entries, the next one goes to "CachedObject5".
     */
    public void put(String name, String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int numCachedObjects=prefs.getInt("numCachedObjects",0);
        if (value!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            int objNum = prefs.getInt(name + "CachedNum", -1);
            if (objNum == -1) {
                editor.putInt("numCachedObjects", ++numCachedObjects);
                objNum = numCachedObjects;
                editor.putInt(name + "CachedNum", objNum);

            }
            editor.putString(name, value);
            // Every put refreshes this timestamp, restarting the entry's validity window.
            editor.putLong(name + "LastCached", Calendar.getInstance().getTime().getTime());
            editor.putString("CachedObject" + objNum, name);
            editor.commit();
            Log.d(TAG, "Cached Key="+name+" Value = "+value);
        }
    }

    public int getIntFromPref(String pref, int defaultValue){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Ints are kept as strings, as putIntToPref writes them, so a non-numeric stored value
        // makes parseInt throw NumberFormatException; the default is turned into a string to go
        // through the same parse.
        return Integer.parseInt(prefs.getString(pref,new Integer(defaultValue).toString()));
    }
    public void putIntToPref(String pref,int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Like the other setters here, this writes with commit(), which saves synchronously on the
        // calling thread.
        editor.putString(pref,new Integer(value).toString());
        editor.commit();

    }

    public boolean getBooleanFromPref(String pref, boolean defaultValue){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(pref,defaultValue);
    }
    public void putBooleanToPref(String pref,boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pref,value);
        editor.commit();

    }

    public Long getLongFromPref(String pref, long defaultValue){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(pref,defaultValue);
    }
    public void putLongToPref(String pref,long value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref,value);
        editor.commit();

    }

    public String getStringFromPref(String pref, String defaultValue){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(pref,defaultValue);
    }
    public void putStringToPref(String pref,String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref,value);
        editor.commit();

    }

}
