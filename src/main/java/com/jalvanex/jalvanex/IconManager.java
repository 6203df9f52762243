/*
 * Keeps decoded site icons in a singleton map and fetches missing ones from three sources in turn:
 * the in-memory icons map, the MTCache persistent store, and a download of
 * "<urlIcon>icons/<name>.png". The colored getIcon builds on the plain one: it asks for the base
 * icon, tints it through MTUtils and stores the result under its own key. downloadIconTask writes
 * straight into icons, so callers read the map back afterwards instead of using its return value.
 * getBitmapFromVectorDrawable is a separate helper that renders a drawable resource to a bitmap.
 */
package com.jalvanex.jalvanex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class IconManager {

    private static String TAG = "IconManager";

    /**
     * Keys are "<siteId>-<name>" for base icons and "<siteId>-<name>-<color>" for tinted ones. The
     * map is written from the download background thread as well as the caller's thread.
     */
    Map<String, Bitmap> icons = new HashMap<String,Bitmap>();


    private static final IconManager ourInstance = new IconManager();

    public static IconManager getInstance() {
        return ourInstance;
    }

    private IconManager() {
    }

    //Remove all icons from memory
    public void cleanIcons(){
        // Only the in-memory map is emptied; bitmaps written to MTCache stay there until they
        // expire or MTCache.cleanCache resets them.
        int num=icons.size();
        Log.d(TAG, "Removing " + num + " icons from the memory");
        icons.clear();
    }

    //This function checkes in cache and if not in cache loads the colored icon
    public Bitmap getIcon(String name, int siteId, String color) {
        // color is hex without the leading '#', which is added before Color.parseColor; siteId 3,
        // name "wind" and color "FF0000" give the key "3-wind-FF0000".
        String siteIdstr=new Integer(siteId).toString();
        String keyDefault = siteIdstr + "-" + name;
        String key = siteIdstr + "-" + name + "-" + color;
        Bitmap ret=null;

        //See if color is already in memory
        ret=icons.get(key);

        //If not in memory, but in cache
        if (ret==null){
            try {
                MTCache cache=MTCache.getInstance();
                // A hit from MTCache is returned without being copied into icons, so the next call
                // for this key decodes the persistent copy again.
                ret=cache.getBitmap(key);

            } catch (MTCacheException e) {
                Log.d(TAG, "Bimap " + key + " not available in cache " + e.toString());
            }
        }

        //If not in cache, then load
        if (ret==null){
            // Only when the base icon comes back null is nothing stored and null returned.
            ret=getIcon(name, siteId);
            if (ret!=null){
                ret = MTUtils.getInstance().colorize(ret, Color.parseColor("#" + color));
                icons.put(key,ret);

                try {
                    MTCache cache=MTCache.getInstance();
                    cache.putBitmap(key,ret);
                } catch (MTCacheException e) {
                    Log.d(TAG, "Bimap " + key + " cannot be put in cache " + e.toString());
                }

            }else{
                Log.w(TAG, "Unable to retrieve bitmap for " + name);
            }
        }


        Log.d(TAG, "Returning Color icon for key " + key + " = "+ret);
        return ret;
    }

    //This function checkes in cache and if not in cache loads the icon
    public Bitmap getIcon(String name, int siteId) {
        // This is the same key downloadIconTask writes to, which is how the downloaded bitmap is
        // found again below.
        String keyDefault = new Integer(siteId).toString() + "-" + name;
        String key = keyDefault;
        Bitmap ret=null;

        //See if icon is already in memory
        ret=icons.get(key);

        //If not in memory, but in cache
        if (ret==null){
            try {
                MTCache cache=MTCache.getInstance();
                ret=cache.getBitmap(key);

            } catch (MTCacheException e) {
                Log.d(TAG, "Bimap " + key + " not available in cache " + e.toString());
            }
        }

        //If not in cache, then load
        if (ret==null){

            if (!MTUtils.getInstance().isAsync()) {
                try {
                    // get() blocks this thread until the background download finishes; its return
                    // value is ignored because the task already stored the bitmap in icons.
                    new DownloadIconTask(name, siteId, MTUtils.getInstance().getSiteById(siteId).getUrl()).execute().get();

                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException: "+e.toString());
                } catch (ExecutionException e) {
                    Log.e(TAG, "ExecutionException: "+e.toString());
                }
            }else{
                // Here the download runs directly on whichever thread called getIcon.
                downloadIconTask(name,siteId, MTUtils.getInstance().getSiteById(siteId).getUrl());

            }
            // Null when the download or decoding failed; putBitmap then only logs a warning.
            ret = icons.get(keyDefault);

            try {
                Log.d(TAG, "Put Bitmap "+key+" in cache");
                MTCache cache=MTCache.getInstance();
                cache.putBitmap(key,ret);

            } catch (MTCacheException e) {
                Log.d(TAG, "Bimap " + key + " cannot be put in cache " + e.toString());
            }
        }


        Log.d(TAG, "Returning icon for key " + key + " = "+ret);
        return ret;
    }

    public Bitmap downloadIconTask(String name, int siteId, String urlIcon) {
        String key = siteId + "-" + name;
        Bitmap bitmap = null;
        // urlIcon is concatenated as is, so it must end with '/'. Undecodable data makes
        // decodeStream return null, which is still stored; I/O exceptions are logged and also
        // yield null.
        String url = urlIcon + "icons/" + name + ".png";
        Log.d(TAG, "Will load Icon " + name + ".png from url " + url);
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
            icons.put(key, bitmap);

        } catch (Exception e) {
            Log.w(TAG, "Exception while loading Icon"+e.getMessage());
            e.printStackTrace();
        }

        Log.d(TAG, "Loaded Icon " + name + ".png from url " + url);
        return bitmap;
    }


    /**
     * Draws at the drawable's intrinsic size, so it must report a positive width and height or
     * createBitmap throws. Below Lollipop it is wrapped and mutated first so drawing uses its own
     * state.
     */
    public Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Gets its inputs from fields rather than execute() arguments, which doInBackground ignores.
     */
    private class DownloadIconTask extends AsyncTask<String, Void, Bitmap> {

        String iconName;
        int siteId;
        String urlIcon;

        protected DownloadIconTask(String iName, int sId, String urlIcon) {
            this.iconName=iName;
            this.siteId=sId;
            this.urlIcon = urlIcon;
        }

        protected Bitmap doInBackground(String... urls) {
            return downloadIconTask(iconName,siteId,urlIcon);
        }

        protected void onPostExecute(Bitmap result) {

        }
    }
}
