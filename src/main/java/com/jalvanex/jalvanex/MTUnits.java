/*
 * Holds one set of measurement-unit codes as short strings with built-in defaults, optionally
 * overwritten from a JSON object. getUnitQuery renders them as URL query parameters. isLoaded
 * reports whether the JSON constructor finished reading.
 */
package com.jalvanex.jalvanex;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MTUnits {

    private String TAG = "MTUnits";

    private String temperature = "C";
    private String distance = "km";
    private String precipitation = "mm";
    private String wind = "kmh";
    private String ceiling = "m";
    private String pressure = "hpa";
    private String visibility = "m";

    /**
     * Set only when the JSON constructor reads every present key without a JSONException. The
     * no-argument constructor leaves it false.
     */
    private boolean isLoaded = false;

    /**
     * Each key is optional, and a missing one keeps its default. For example,
     * {"dataTempUnits":"F"} gives temperature "F", leaves the rest unchanged and sets isLoaded. A
     * JSONException midway keeps the fields already read and leaves isLoaded false.
     */
    public MTUnits(JSONObject _mtUnits) {
        try {
            if (_mtUnits.has("dataTempUnits")) {
                temperature = _mtUnits.getString("dataTempUnits");
            }
            if (_mtUnits.has("dataRainUnits")) {
                precipitation = _mtUnits.getString("dataRainUnits");
            }
            if (_mtUnits.has("dataWindUnits")) {
                wind = _mtUnits.getString("dataWindUnits");
            }
            if (_mtUnits.has("displayCloudbaseUnits")) {
                ceiling = _mtUnits.getString("displayCloudbaseUnits");
            }
            if (_mtUnits.has("dataPressUnits")) {
                pressure = _mtUnits.getString("dataPressUnits");
            }
            if (_mtUnits.has("displayVisibilityUnits")) {
                visibility = _mtUnits.getString("displayVisibilityUnits");
            }
            // Distance has no key of its own; it takes the same value as visibility.
            if (_mtUnits.has("displayVisibilityUnits")) {
                distance = _mtUnits.getString("displayVisibilityUnits");
            }
            isLoaded = true;
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.toString());
        }
    }

    public MTUnits() {

    }

    /**
     * Builds the parameters without a leading '?', so the caller supplies the separator. Values
     * are encoded but the keys are not, and distance is not sent. With the defaults this gives
     * "tempUnits=C&windUnits=kmh&rainUnits=mm&pressureUnits=hpa&visibilityUnits=m&cloudbaseUnits=m".
     */
    public String getUnitQuery() {

        String urlQuery = "";
        urlQuery += "tempUnits=" + MTUtils.encodeURIComponent(temperature);
        urlQuery += "&windUnits=" + MTUtils.encodeURIComponent(wind);
        urlQuery += "&rainUnits=" + MTUtils.encodeURIComponent(precipitation);
        urlQuery += "&pressureUnits=" + MTUtils.encodeURIComponent(pressure);
        urlQuery += "&visibilityUnits=" + MTUtils.encodeURIComponent(visibility);
        urlQuery += "&cloudbaseUnits=" + MTUtils.encodeURIComponent(ceiling);

        Log.d(TAG, "Units URL Query = " + urlQuery);
        return urlQuery;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getPrecipitation() {
        return precipitation;
    }

    public void setPrecipitation(String precipitation) {
        this.precipitation = precipitation;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getCeiling() {
        return ceiling;
    }

    public void setCeiling(String ceiling) {
        this.ceiling = ceiling;
    }

    public String getPressure() {
        return pressure;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
