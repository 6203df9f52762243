/*
 * Shows details for one site, chosen by the SiteId extra of the launching intent. It shows the
 * description and station text as HTML with clickable links, a country flag, the place with its
 * distance converted to the user's distance unit, and a map marker. onResume reloads the site from
 * MTUtils and redraws everything, and it marks an event as read when an EventId extra is present.
 * updateSiteInfo requests the map asynchronously and onMapReady then centres and marks it, so the
 * site field must already be set when that callback arrives. Up returns to the activity class that
 * MTUtils derives from the intent.
 */
package com.jalvanex.jalvanex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class SiteInfoActivity extends AppCompatActivity implements OnMapReadyCallback {
    private final String TAG = "SiteInfoActivity";
    private Site site;
    private GoogleMap mMap;

    /**
     * Calls updateConfig on every construction, ahead of onCreate and before a base context is
     * attached.
     */
    public SiteInfoActivity() {
        super();
        Log.d(TAG, "Activity constructor called");
        MTUtils.updateConfig(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "OnCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_info);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.d(TAG, "Action Bar is null");
        }
    }
    /**
     * Replaces the action bar's custom view with an icon that is right-aligned, vertically centred
     * and set 40 px in from the right edge. The OR keeps the existing display options and adds
     * custom-view display. This method needs an action bar, which onCreate only checks for.
     */
    public void updateIcon(int iconResId) {
        ActionBar lActionBar = getSupportActionBar();
        lActionBar.setDisplayOptions(lActionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        ImageView imageView = new ImageView(lActionBar.getThemedContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(iconResId);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutParams.rightMargin = 40;
        imageView.setLayoutParams(layoutParams);
        lActionBar.setCustomView(imageView);
    }
    public void updateSiteInfo() {
        //Display Site Info data
        Log.d(TAG, "Refreshing site info dialog");
        // The drawable name is built from the site's image name, lower-cased and trimmed; for
        // example " WH1080 " gives ic_mt_station_wh1080. getIdentifier returns 0 when no drawable
        // has that name.
        int resIDStation = getResources().getIdentifier("ic_mt_station_"+site.getImg().toLowerCase().trim() , "drawable", getPackageName());
        if(resIDStation == 0) { //If undetermined, set WH1080
            resIDStation = R.drawable.ic_mt_station_wh1080;
        }
        updateIcon(R.drawable.ic_info_white);
        setTitle(site.getPageName());
        //Site Text
        if(!site.getSettings().getSiteInfoDesc().equals("")) {
            ((TextView) findViewById(R.id.text_siteinfo)).setVisibility(View.VISIBLE);
            ((TextView)  findViewById(R.id.text_siteinfo_header)).setVisibility(View.VISIBLE);
            ((TextView)  findViewById(R.id.text_siteinfo)).setText(Html.fromHtml(site.getSettings().getSiteInfoDesc()));
            ((TextView)  findViewById(R.id.text_siteinfo)).setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            ((TextView)  findViewById(R.id.text_siteinfo)).setVisibility(View.GONE);
            ((TextView)  findViewById(R.id.text_siteinfo_header)).setVisibility(View.GONE);
        }
        //Station Text
        if(!site.getSettings().getSiteInfoStation().equals("")) {
            ((TextView) findViewById(R.id.text_stationinfo)).setVisibility(View.VISIBLE);
            ((TextView)  findViewById(R.id.text_stationinfo_header)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.site_info_station_icon)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.site_info_station_icon)).setImageResource(resIDStation);
            ((TextView)  findViewById(R.id.text_stationinfo)).setText(Html.fromHtml(site.getSettings().getSiteInfoStation()));
            ((TextView)  findViewById(R.id.text_stationinfo)).setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            ((TextView)  findViewById(R.id.text_stationinfo)).setVisibility(View.GONE);
            ((TextView)  findViewById(R.id.text_stationinfo_header)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.site_info_station_icon)).setVisibility(View.GONE);
        }
        //Site location section
        ((TextView) findViewById(R.id.siteInfoFlag)).setText(MTUtils.getInstance().localeToEmoji(site.getCountryCode().toUpperCase()));
        ((TextView) findViewById(R.id.siteInfoFlag)).setTextColor(Color.BLACK);
        String lPlace = site.getPlace();
        String lCountry = site.getCountry();
        // The distance from the user is in metres and becomes kilometres before conversion to the
        // user's unit. For example, 12400 m gives 12.4 km, which rounds to 12 followed by the unit
        // suffix when the user unit is km.
        double distance = (site.getDistanceFromUser() / 1000.0);
        distance = MTUtils.getInstance().convertor(distance, "km", MTUtils.getInstance().getUserUnits().getDistance());
        String lDistance = Long.toString(Math.round(distance))+ MTUtils.getInstance().unitFormatter(MTUtils.getInstance().getUserUnits().getDistance());
        String result = getString(R.string.siteInfoLocation, lPlace, lCountry, lDistance);
        ((TextView) findViewById(R.id.siteInfoDistance)).setText(result);
        //Map
        Log.d(TAG, "Preparing map");
        // The map fragment must be declared in activity_site_info. getMapAsync calls onMapReady
        // once the map is ready, and it is requested again on every refresh.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.siteInfoMap);
        mapFragment.getMapAsync(this);
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        double lat = site.getLat();
        double lon = site.getLon();
        LatLng lSite  = new LatLng(lat, lon);
        // The zoom level comes from the site's own settings. lat, lon and the marker title come
        // from the site loaded in onResume.
        float zoom = site.getSettings().getMapZoom();
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lSite, zoom));
        // Each resume asks for the map again, so the marker of the previous one goes first
        mMap.clear();
        mMap.addMarker(new MarkerOptions().title(site.getPageName()).position(lSite));
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.w(TAG, "OnResume called");
        // A missing extra reads as -1. Extras stay on the intent, so every resume repeats the
        // mark-as-read call, and the site is shown only for a SiteId of 0 or above.
        int checkedId = getIntent().getIntExtra("SiteId", -1);
        int eventId = getIntent().getIntExtra("EventId", -1);
        if(eventId != -1) {
            MTUtils.getInstance().markEventAsRead(checkedId, eventId);
        }
        if(checkedId >= 0) {
            site = MTUtils.getInstance().getSiteById(checkedId);
            updateSiteInfo();
        } else {
            Log.w(TAG, "Intent received with no action");
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.w(TAG, "OnStart called");
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, "OnPause called");
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The target class comes from MTUtils.getFrom on the launching intent. Finishing
            // before starting the target leaves this screen off the back stack.
            Intent intent = new Intent(this, MTUtils.getInstance().getFrom(this.getIntent()));
            this.finish();
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
