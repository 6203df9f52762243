/*
 * Builds a site from one JSON object of the sites list and serves its per-site data. getSettings
 * and getCurrentUnits go through load, which returns the raw JSON from MTCache or fetches it from
 * the site's server. They then parse it and cache the parsed object. getConditions fetches on
 * every call and falls back to the cached text. fetch blocks on an AsyncTask for the request,
 * except when MTUtils.isAsync is true.
 */
package com.jalvanex.jalvanex;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;

/**
 * A weather site of the central server's list. Its settings, units and conditions come from the
 * site's own server under getUrl(), kept in MTCache per site id like the sites list: in memory,
 * then in preferences, then fetched. Favorite and last selection are kept in preferences per site
 * id, so they outlive a reload of the list.
 */
public class Site {
    private static String TAG = "Site";

    private int id;
    private String name;
    private String pageName;
    private String url;
    private String place;
    private String country;
    private String countryCode;
    private String type;
    private String img;
    private double lat;
    private double lon;
    private double alt;
    // Metres
    private double distanceFromUser = 0;

    /**
     * optInt and optString turn missing keys into 0 and empty strings, and coordinates default to
     * 0, so a partial entry still builds a site instead of throwing.
     */
    public Site(JSONObject site) {
        id = site.optInt("id");
        name = site.optString("name");
        pageName = site.optString("pageName");
        url = site.optString("url");
        place = site.optString("place");
        country = site.optString("country");
        countryCode = site.optString("countryCode");
        type = site.optString("type");
        img = site.optString("img");
        lat = site.optDouble("lat", 0);
        lon = site.optDouble("lon", 0);
        alt = site.optDouble("alt", 0);
    }

    public SiteSettings getSettings() {
        try {
            // A cached parsed object is returned as it is; MTCacheException sends control on to
            // loading the JSON.
            return (SiteSettings) MTCache.getInstance().getObject("settings" + id);
        } catch (MTCacheException e) {
            try {
                SiteSettings settings = new SiteSettings(new JSONObject(load("settings", "plugins/app/settings.php")), id);
                MTCache.getInstance().putObject("settings" + id, settings);
                return settings;
            } catch (JSONException f) {
                Log.w(TAG, "Settings of site " + id + " not available " + f.toString());
                // On bad JSON an empty SiteSettings is returned but not stored as an object, so
                // the next call parses again.
                return new SiteSettings();
            }
        }
    }

    public MTUnits getCurrentUnits() {
        try {
            return (MTUnits) MTCache.getInstance().getObject("units" + id);
        } catch (MTCacheException e) {
            try {
                MTUnits units = new MTUnits(new JSONObject(load("units", "plugins/app/units.php")));
                MTCache.getInstance().putObject("units" + id, units);
                return units;
            } catch (JSONException f) {
                Log.w(TAG, "Units of site " + id + " not available " + f.toString());
                return new MTUnits();
            }
        }
    }

    /**
     * Conditions change all the time, so they are fetched on each call and merged into the ones
     * kept; the cached copy is used only when the site does not answer.
     */
    public Conditions getConditions() {
        Conditions conditions;
        try {
            conditions = (Conditions) MTCache.getInstance().getObject("conditions" + id);
        } catch (MTCacheException e) {
            // With no cached object, a new Conditions becomes the base that the new JSON is merged
            // into.
            conditions = new Conditions();
        }
        String result = fetch(getUrl() + "plugins/app/conditions.php");
        // A blank answer counts as a failure. The raw text from an earlier successful call is
        // parsed instead, and if there is none the base object is returned unchanged.
        if (result.trim().isEmpty()) {
            try {
                result = MTCache.getInstance().get("conditions" + id);
            } catch (MTCacheException e) {
                Log.w(TAG, "Conditions of site " + id + " not available");
                return conditions;
            }
        } else {
            // The raw text is stored before parsing, so an answer that then fails to parse is
            // still what the fallback uses next time.
            MTCache.getInstance().put("conditions" + id, result);
        }
        try {
            conditions.updateConditions(new JSONObject(result));
            // The merged object replaces the cached one, so later calls merge into the state built
            // up so far.
            MTCache.getInstance().putObject("conditions" + id, conditions);
        } catch (JSONException e) {
            Log.w(TAG, "Conditions JSONException " + e.toString());
        }
        return conditions;
    }

    // The JSON kept in MTCache under name+id, fetched from the site's file when missing or too old
    private String load(String name, String file) {
        try {
            return MTCache.getInstance().get(name + id);
        } catch (MTCacheException e) {
            Log.d(TAG, e.toString());
            String result = fetch(getUrl() + file);
            // Blank answers are returned but not cached, so a failed fetch is retried on the next
            // call instead of being served from the cache.
            if (!result.trim().isEmpty()) {
                MTCache.getInstance().put(name + id, result);
            }
            return result;
        }
    }

    // Network stays off the main thread, as in MTUtils
    private String fetch(final String url) {
        // When isAsync is true, the request runs directly on the caller's thread.
        if (MTUtils.getInstance().isAsync()) {
            return MTUtils.getInstance().getUrl(url);
        }
        try {
            // execute().get() blocks the caller until the background task finishes, so the method
            // stays synchronous for its callers.
            return new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return MTUtils.getInstance().getUrl(url);
                }
            }.execute().get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Exception while getting " + url + " " + e.toString());
            // An interruption or a failed task gives an empty string, which callers treat like no
            // answer.
            return "";
        }
    }

    public boolean isFavorite() {
        return MTCache.getInstance().getBooleanFromPref("favorite" + id, false);
    }

    public void setFavorite(boolean favorite) {
        MTCache.getInstance().putBooleanToPref("favorite" + id, favorite);
    }

    public long getLastSelected() {
        return MTCache.getInstance().getLongFromPref("lastSelected" + id, 0);
    }

    public void updateLastSelected() {
        // Stores the current time in epoch milliseconds; getLastSelected returns 0 for a site that
        // was never selected.
        MTCache.getInstance().putLongToPref("lastSelected" + id, Calendar.getInstance().getTime().getTime());
    }

    public double getDistanceFromUser() {
        return distanceFromUser;
    }

    /**
     * Set by callers; the constructor leaves it at 0 and nothing in this class computes it.
     */
    public void setDistanceFromUser(double distanceFromUser) {
        this.distanceFromUser = distanceFromUser;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPageName() {
        return pageName;
    }

    public String getUrl() {
        return url;
    }

    public String getPlace() {
        return place;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getType() {
        return type;
    }

    public String getImg() {
        return img;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getAlt() {
        return alt;
    }
}
