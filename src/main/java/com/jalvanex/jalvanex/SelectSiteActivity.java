/*
 * Runs a site picker: four tabbed pages (All, Recent, Favorites and a map) plus a search list that
 * overlays them. Each page and the search list all call back into populateList, which builds
 * entries from the shared MTUtils site list and either creates that mode's adapter or refills it.
 * Picking a site in any of them goes through selectSite, which updates the header and marks the
 * choice as changed. Pages keep their own sort key and write it into the shared MTUtils sorting
 * before refilling, because every page reads that one setting. The choice is committed to MTUtils
 * only when the user validates or confirms leaving, and the screen named by getFrom is then
 * restarted.
 */
package com.jalvanex.jalvanex;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the SearchView query listener itself, so the search field in the action bar reports
 * its text straight to this activity.
 */
public class SelectSiteActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    ViewPager viewPager;
    /**
     * Id of the site shown in the header; it is loaded from MTUtils in onCreate, and the map
     * fragment reads it directly to center on and to style the info window button.
     */
    public int selectedSite = 0;
    /**
     * True once selectSite has run after setup; decides whether validating stores the site and
     * whether Up asks before leaving.
     */
    public boolean hasChanged;
    /**
     * Static so the nested static fragment classes can log under the same tag.
     */
    private static String TAG = "SelectSiteActivity";

    /**
     * One ListView and adapter pair per list mode; the fragments hand in their ListView through
     * the setters before populateList reads it back through the getters.
     */
    ListView sitesListViewAll;
    SiteListAdapter siteListAdapterAll;
    ListView sitesListViewRecent;
    SiteListAdapter siteListAdapterRecent;
    ListView sitesListViewFavorites;
    SiteListAdapter siteListAdapterFavorites;
    ListView sitesListViewSearch;
    SiteListAdapter siteListAdapterSearch;

    /**
     * Container of the search list, made visible only while the search action view is expanded.
     */
    LinearLayout siteListLayoutSearch;

    /**
     * Kept as fields because updateList calls into these three by page index.
     */
    SelectSiteAllFragment selectSiteAllFragment;
    SelectSiteRecentFragment selectSiteRecentFragment;
    SelectSiteFavoritesFragment selectSiteFavoritesFragment;

    /**
     * Set in onCreateOptionsMenu; collapseSearch needs it to reach the SearchView.
     */
    MenuItem searchMenuItem;

    /**
     * Runs the static MTUtils.updateConfig on this activity before any lifecycle callback.
     */
    public SelectSiteActivity() {
        Log.d(TAG, "Activity constructor called");
        MTUtils.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_select_site);
        // The pref defaults to true, so on a first run no Up button is shown; the validate action
        // later writes false, which enables Up on later visits.
        if (!MTCache.getInstance().getBooleanFromPref("FirstExecution", true)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // The starting site is also passed to setOldSite.
        selectedSite = MTUtils.getInstance().getCurrentSite();
        MTUtils.getInstance().setOldSite(selectedSite);
        // A first run opens here before MainActivity, so the distances need the location too.
        if (!MTLocation.getInstance().isInit()) MTLocation.getInstance().initLocation(this);
        // The All page gets no onPageSelected, so its own sort key is set here.
        MTUtils.getInstance().setCurrentSitesSorting("name");
        setContentView(R.layout.activity_select_site);
        viewPager = findViewById(R.id.select_site_pager);
        // Each page change refreshes that page's list so it picks up the current selection and
        // reapplies its own sort key; the map at index 3 matches no branch in updateList.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "Page " + position + " is now visibile");
                updateList(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The order of the addFragment calls fixes the tab positions 0 to 3 that updateList and
        // the page listener rely on.
        ViewPagerAdapter vpAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        selectSiteAllFragment = new SelectSiteAllFragment();
        selectSiteRecentFragment = new SelectSiteRecentFragment();
        selectSiteFavoritesFragment = new SelectSiteFavoritesFragment();

        vpAdapter.addFragment(selectSiteAllFragment, getString(R.string.select_site_all));
        vpAdapter.addFragment(selectSiteRecentFragment, getString(R.string.select_site_recent));
        vpAdapter.addFragment(selectSiteFavoritesFragment, getString(R.string.select_site_favorite));
        vpAdapter.addFragment(new SelectSiteMapFragment(), getString(R.string.select_site_map));

        viewPager.setAdapter(vpAdapter);
        TabLayout tabLayout = findViewById(R.id.select_site_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Fills the header with the stored site; selectSite sets hasChanged to true, so the next
        // line must reset it or merely opening the screen would count as a change.
        selectSite(selectedSite);
        hasChanged = false;

        // Prepare the search list with all sites
        setSitesListViewSearch(findViewById(R.id.select_sites_search_list));
        setSiteListLayoutSearch(findViewById(R.id.select_sites_search_layout));
        // Built with no mode filter, so it holds every site; the search adapter's filter narrows
        // it later.
        populateList("Search", "create");
        Log.d(TAG, "Activity OnCreate called");
    }

    /**
     * Maps a pager index to its fragment: 0 All, 1 Recent, 2 Favorites; any other index, such as
     * the map's 3, does nothing.
     */
    public void updateList(int position) {
        if (position == 0) {selectSiteAllFragment.updateList();}
        if (position == 1) {selectSiteRecentFragment.updateList();}
        if (position == 2) {selectSiteFavoritesFragment.updateList();}
    }

    /**
     * Records the new site, marks the choice as changed and redraws the header card with the
     * site's name, place, country flag and station icon.
     */
    public void selectSite(int newSite) {
        hasChanged = true;
        selectedSite = newSite;
        Site theSite = MTUtils.getInstance().getSiteById(selectedSite);
        TextView selectedNameView = findViewById(R.id.selected_name);
        selectedNameView.setText(theSite.getPageName());
        TextView selectedLocationView = findViewById(R.id.selected_location);
        // The country code is upper-cased before being turned into a flag emoji by localeToEmoji.
        String flagEmoji = MTUtils.getInstance().localeToEmoji(theSite.getCountryCode().toUpperCase());
        selectedLocationView.setText(theSite.getPlace() + " ( " + flagEmoji + " " + theSite.getCountry() + ")");
        // Builds the drawable name from the image key, lower-cased and trimmed, e.g. " WH2900 "
        // gives "ic_mt_station_wh2900"; getIdentifier returns 0 when no such drawable exists,
        // which selects the default icon on the next line.
        int drawableResourceId = this.getResources().getIdentifier("ic_mt_station_" + theSite.getImg().toLowerCase().trim(), "drawable", this.getPackageName());
        if (drawableResourceId == 0) {drawableResourceId = R.drawable.ic_mt_station_wh1080;}
        ImageView selectedStationView = findViewById(R.id.selected_station);
        selectedStationView.setImageResource(drawableResourceId);
        // Tints the station icon white whatever drawable was picked.
        selectedStationView.setColorFilter(getResources().getColor(R.color.colorWhite));
        View selectSiteView = findViewById(R.id.selected_site);
        selectSiteView.invalidate();
        Log.d(TAG, "Site " + newSite + " has been selected");
    }

    /**
     * mode is one of "All", "Recent", "Favorites" or "Search" (matched case-sensitively; any other
     * value builds entries but fills nothing), and action is "create" for the first fill or
     * anything else to refill the existing adapter, which must already exist from a prior create.
     */
    public void populateList(String mode, String action) {
        Log.d(TAG, "Populating List for mode " + mode + " in option " + action);
        ArrayList<SiteListEntry> arrayEntries = new ArrayList<>();
        boolean addEntry;
        // currentSitePosition counts only entries that pass the mode filter, so it is the row
        // index inside this list, and stays -1 when the selected site is filtered out.
        int localCurrentSite = selectedSite;
        int currentSitePosition = -1;
        int currentPosition = 0;
        for (int i = 0; i < MTUtils.getInstance().getSites().size(); i++) {
            Site site = MTUtils.getInstance().getSites().get(i);
            SiteListEntry se = new SiteListEntry(site);
            addEntry = true;
            // Recent keeps only sites with a nonzero last-selected value; Favorites keeps only
            // sites flagged as favorite; All and Search keep every site.
            if ( mode.equals("Recent") && (site.getLastSelected() == 0)) {addEntry = false;}
            if ( mode.equals("Favorites") && (site.isFavorite() != true)) {addEntry = false;}
            if (addEntry == true) {
                // Example for Favorites with sites ordered 5 (favorite), 7 (not), 9 (favorite,
                // selected): entries are 5 and 9, and currentSitePosition becomes 1.
                if (site.getId() == localCurrentSite) {se.setChecked(true); currentSitePosition = currentPosition; Log.d(TAG, "Site " + site.getPageName() + " is currently selected");}
                currentPosition++;
                arrayEntries.add(se);
            }
        }

        // Shared by whichever list this call creates; the clicked row becomes the adapter's
        // selected position and id, the header is updated through selectSite, and the list
        // redraws.
        final AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SiteListEntry se = (SiteListEntry) parent.getItemAtPosition(position);
                ((SiteListAdapter) parent.getAdapter()).setSelectedPosition(position);
                ((SiteListAdapter) parent.getAdapter()).setSelectedId(se.getSite().getId());
                selectSite(se.getSite().getId());
                ((SiteListAdapter) parent.getAdapter()).notifyDataSetChanged();
                // A pick from the search list closes the search view, whose collapse listener then
                // hides the overlay and refreshes the visible page.
                if (mode.equals("Search")) {collapseSearch();}
                Log.d(TAG, "Site Entry List : clicked on " + se.getSite().getName());
            }
        };

        // The four mode blocks below run the same steps on their own adapter and ListView.
        if (mode.equals("All")) {
            // Create builds a new adapter around the entry list and tags it with its mode; the
            // refill path clears and re-adds so the ListView keeps the same adapter instance.
            if (action.equals("create")) {
                setSiteListAdapterAll(new SiteListAdapter(this, arrayEntries));
                getSiteListAdapterAll().setMode("All");
            } else {
                getSiteListAdapterAll().clear();
                getSiteListAdapterAll().addAll(arrayEntries);
            }
            // Both the selected id and its row index are pushed on every fill, since the selection
            // may have changed since the adapter was built.
            getSiteListAdapterAll().setSelectedId(localCurrentSite);
            getSiteListAdapterAll().setSelectedPosition(currentSitePosition);

            // Only the first fill attaches the adapter and click listener; later fills just notify
            // the adapter so the ListView redraws.
            if (action.equals("create")) {
                getSitesListViewAll().setAdapter(getSiteListAdapterAll());
                getSitesListViewAll().setOnItemClickListener(listViewListener);
            } else {
                getSiteListAdapterAll().notifyDataSetChanged();
            }
            // Scrolls the list to the selected row; with -1 the selected site is not in this list.
            getSitesListViewAll().setSelection(currentSitePosition);
        }

        // Same steps for the Recent list.
        if (mode.equals("Recent")) {
            if (action.equals("create")) {
                setSiteListAdapterRecent(new SiteListAdapter(this, arrayEntries));
                getSiteListAdapterRecent().setMode("Recent");
            } else {
                getSiteListAdapterRecent().clear();
                getSiteListAdapterRecent().addAll(arrayEntries);
            }
            getSiteListAdapterRecent().setSelectedId(localCurrentSite);
            getSiteListAdapterRecent().setSelectedPosition(currentSitePosition);

            if (action.equals("create")) {
                getSitesListViewRecent().setAdapter(getSiteListAdapterRecent());
                getSitesListViewRecent().setOnItemClickListener(listViewListener);
            } else {
                getSiteListAdapterRecent().notifyDataSetChanged();
            }
            getSitesListViewRecent().setSelection(currentSitePosition);
        }

        // Same steps for the Favorites list.
        if (mode.equals("Favorites")) {
            if (action.equals("create")) {
                setSiteListAdapterFavorites(new SiteListAdapter(this, arrayEntries));
                getSiteListAdapterFavorites().setMode("Favorites");
            } else {
                getSiteListAdapterFavorites().clear();
                getSiteListAdapterFavorites().addAll(arrayEntries);
            }
            getSiteListAdapterFavorites().setSelectedId(localCurrentSite);
            getSiteListAdapterFavorites().setSelectedPosition(currentSitePosition);

            if (action.equals("create")) {
                getSitesListViewFavorites().setAdapter(getSiteListAdapterFavorites());
                getSitesListViewFavorites().setOnItemClickListener(listViewListener);
            } else {
                getSiteListAdapterFavorites().notifyDataSetChanged();
            }
            getSitesListViewFavorites().setSelection(currentSitePosition);
        }

        // Same steps for the search list; its click listener also closes the search view because
        // mode is "Search".
        if (mode.equals("Search")) {
            if (action.equals("create")) {
                setSiteListAdapterSearch(new SiteListAdapter(this, arrayEntries));
                getSiteListAdapterSearch().setMode("Search");
            } else {
                getSiteListAdapterSearch().clear();
                getSiteListAdapterSearch().addAll(arrayEntries);
            }
            getSiteListAdapterSearch().setSelectedId(localCurrentSite);
            getSiteListAdapterSearch().setSelectedPosition(currentSitePosition);

            if (action.equals("create")) {
                getSitesListViewSearch().setAdapter(getSiteListAdapterSearch());
                getSitesListViewSearch().setOnItemClickListener(listViewListener);
            } else {
                getSiteListAdapterSearch().notifyDataSetChanged();
            }
            getSitesListViewSearch().setSelection(currentSitePosition);
        }
    }

    /**
     * Wires the search action view and its expand and collapse handling; searchMenuItem is only
     * set here, so collapseSearch needs this to have run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_site, menu);
        // Searchable code
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search_site).getActionView();
        // Searchable configuration comes from this activity's component; the submit button is
        // hidden and each keystroke reaches onQueryTextChange.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);

        // Show the search list while the search view is expanded
        MenuItem.OnActionExpandListener actionExpandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing hides the overlay and refreshes the current page so a site picked
                // from the search list appears selected there.
                getSiteListLayoutSearch().setVisibility(View.GONE);
                updateList(viewPager.getCurrentItem());
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(TAG, "Menu Search expanded");
                // Expanding shows the overlay and refills the search list so its checked row
                // matches the current selection.
                getSiteListLayoutSearch().setVisibility(View.VISIBLE);
                populateList("Search", "update");
                return true;
            }
        };

        searchMenuItem = menu.findItem(R.id.search_site);
        searchMenuItem.setOnActionExpandListener(actionExpandListener);

        return true;
    }

    /**
     * Collapses only when the SearchView is expanded; collapsing then runs
     * onMenuItemActionCollapse.
     */
    public void collapseSearch() {
        Log.d(TAG, "Collapsing search");
        if (!((SearchView) searchMenuItem.getActionView()).isIconified()) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Validate records that the first run is over, stores the site only when a change was
        // made, and restarts the screen given by getFrom for the launching intent; finish is
        // called before startActivity here.
        if (id == R.id.select_site_validate) {
            Log.d(TAG, "Select site validate");
            MTCache.getInstance().putBooleanToPref("FirstExecution", false);
            if (hasChanged == true) {MTUtils.getInstance().setCurrentSite(selectedSite);}
            Intent intent = new Intent(this, MTUtils.getInstance().getFrom(getIntent()));
            finish();
            startActivity(intent);
            return true;
        }
        // Up leaves at once when nothing was picked. Otherwise a dialog asks first: OK stores the
        // pick and leaves, and Cancel keeps the user on this screen.
        if (id == android.R.id.home) {
            if (hasChanged == false) {
                Intent intent = new Intent(this, MTUtils.getInstance().getFrom(getIntent()));
                finish();
                startActivity(intent);
                return true;
            }
            // Reached only with an unsaved change; the dialog's OK stores selectedSite and leaves,
            // while Cancel only dismisses it.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.select_site_save_changes_message));
            // Captured so the OK listener can start the next screen from, and finish, this
            // activity.
            final SelectSiteActivity currentActivity = this;
            builder.setPositiveButton(R.string.select_site_save_changes_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    MTUtils.getInstance().setCurrentSite(selectedSite);
                    Intent intent = new Intent(currentActivity, MTUtils.getInstance().getFrom(getIntent()));
                    startActivity(intent);
                    currentActivity.finish();
                }
            });
            builder.setNegativeButton(R.string.select_site_save_changes_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plain accessors; the fragments call the setters for their ListView before populateList,
     * which reads the views and adapters only through these getters.
     */
    public ListView getSitesListViewAll() {
        return sitesListViewAll;
    }

    public void setSitesListViewAll(ListView sitesListViewAll) {
        this.sitesListViewAll = sitesListViewAll;
    }

    public SiteListAdapter getSiteListAdapterAll() {
        return siteListAdapterAll;
    }

    public void setSiteListAdapterAll(SiteListAdapter siteListAdapterAll) {
        this.siteListAdapterAll = siteListAdapterAll;
    }

    public ListView getSitesListViewRecent() {
        return sitesListViewRecent;
    }

    public void setSitesListViewRecent(ListView sitesListViewRecent) {
        this.sitesListViewRecent = sitesListViewRecent;
    }

    public SiteListAdapter getSiteListAdapterRecent() {
        return siteListAdapterRecent;
    }

    public void setSiteListAdapterRecent(SiteListAdapter siteListAdapterRecent) {
        this.siteListAdapterRecent = siteListAdapterRecent;
    }

    public ListView getSitesListViewFavorites() {
        return sitesListViewFavorites;
    }

    public void setSitesListViewFavorites(ListView sitesListViewFavorites) {
        this.sitesListViewFavorites = sitesListViewFavorites;
    }

    public SiteListAdapter getSiteListAdapterFavorites() {
        return siteListAdapterFavorites;
    }

    public void setSiteListAdapterFavorites(SiteListAdapter siteListAdapterFavorites) {
        this.siteListAdapterFavorites = siteListAdapterFavorites;
    }

    /**
     * Returning false leaves submission to the SearchView's own handling.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Each change of the query text is passed to the search adapter's filter; the other lists are
     * not filtered.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        Log.d(TAG, "Query text is now " + s);
        getSiteListAdapterSearch().getFilter().filter(s);
        return false;
    }

    public ListView getSitesListViewSearch() {
        return sitesListViewSearch;
    }

    public void setSitesListViewSearch(ListView sitesListViewSearch) {
        this.sitesListViewSearch = sitesListViewSearch;
    }

    public SiteListAdapter getSiteListAdapterSearch() {
        return siteListAdapterSearch;
    }

    public void setSiteListAdapterSearch(SiteListAdapter siteListAdapterSearch) {
        this.siteListAdapterSearch = siteListAdapterSearch;
    }

    public LinearLayout getSiteListLayoutSearch() {
        return siteListLayoutSearch;
    }

    public void setSiteListLayoutSearch(LinearLayout siteListLayoutSearch) {
        this.siteListLayoutSearch = siteListLayoutSearch;
    }

    /**
     * Shows every site as a marker on a Google map, plus the user's position, and lets a site be
     * picked from a marker's info window; marker titles carry the site id as text so click
     * handlers can look the site up.
     */
    static public class SelectSiteMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {
        /**
         * Null until onMapReady runs, which is why the centering buttons check it first.
         */
        private GoogleMap mMap;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View siteCardView = inflater.inflate(R.layout.select_sites_map, container, false);
            // The map fragment is found in the child fragment manager, and the map arrives
            // asynchronously in onMapReady.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.sites_map);
            mapFragment.getMapAsync(this);
            Button centerUserButton = siteCardView.findViewById(R.id.select_sites_map_center_user);
            centerUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "Will now center on user position");
                    // Centers on the user coordinates held by MTUtils, keeping the current zoom.
                    if (mMap != null) {
                        LatLng locationLatLng = new LatLng(MTUtils.getInstance().getUserLat(), MTUtils.getInstance().getUserLon());
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(locationLatLng));
                    }
                }
            });
            Button centerSiteButton = siteCardView.findViewById(R.id.select_sites_map_center_site);
            centerSiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "Will now center on crrent site position");
                    if (mMap != null) {
                        // Reads the activity's current selection at click time, so it follows
                        // picks made since the map was built.
                        int currentSite = ((SelectSiteActivity) getActivity()).selectedSite;
                        LatLng siteLatLng = new LatLng(MTUtils.getInstance().getSiteById(currentSite).getLat(), MTUtils.getInstance().getSiteById(currentSite).getLon());
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(siteLatLng));
                    }
                }
            });
            return siteCardView;
        }

        /**
         * Installs the info window adapter and click listeners, adds one marker per site and one
         * for the user, then zooms to level 6 on the selected site.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

            mMap.setOnInfoWindowClickListener(this);
            mMap.setOnMarkerClickListener(this);

            int currentSite = ((SelectSiteActivity) getActivity()).selectedSite;
            LatLng currentSiteLatLng = new LatLng(MTUtils.getInstance().getSiteById(currentSite).getLat(), MTUtils.getInstance().getSiteById(currentSite).getLon());

            for (int i = 0; i < MTUtils.getInstance().getSites().size(); i++) {
                Site site = MTUtils.getInstance().getSites().get(i);
                LatLng locationLatLng = new LatLng(site.getLat(), site.getLon());
                // The title is the site id as a decimal string; onInfoWindowClick and render parse
                // it back with Integer.parseInt.
                Marker newMarker = mMap.addMarker(new MarkerOptions().position(locationLatLng).title(new Integer(site.getId()).toString()));
                // Starts from the default station icon and replaces it only when a drawable named
                // after the site's image key exists, as in selectSite.
                BitmapDescriptor stationIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_mt_station_wh1080);
                Log.d(TAG, "Looking for station icon " + "ic_mt_station_" + site.getImg().toLowerCase().trim());
                int drawableResourceId = this.getResources().getIdentifier("ic_mt_station_" + site.getImg().toLowerCase().trim(), "drawable", ((SelectSiteActivity) this.getActivity()).getPackageName());
                if (drawableResourceId != 0) {stationIcon = BitmapDescriptorFactory.fromResource(drawableResourceId);}
                newMarker.setIcon(stationIcon);
            }

            // The user marker's title is a localized label, not a number, so parsing it throws
            // NumberFormatException, which is how both handlers below recognise it.
            LatLng locationLatLng = new LatLng(MTUtils.getInstance().getUserLat(), MTUtils.getInstance().getUserLon());
            mMap.addMarker(new MarkerOptions().position(locationLatLng).title(getString(R.string.select_site_my_location)))
                    .setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mt_user_location));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentSiteLatLng, 6));
        }

        /**
         * Returning false keeps the map's default marker click behavior of moving the camera to
         * the marker and opening its info window.
         */
        @Override
        public boolean onMarkerClick(Marker marker) {
            Log.d(TAG, "Marker for site " + marker.getTitle() + " has been clicked");
            return false;
        }

        /**
         * Selects the site whose id is in the title; the user marker fails to parse and only logs.
         */
        @Override
        public void onInfoWindowClick(Marker marker) {
            Log.d(TAG, "Marker Window for site " + marker.getTitle() + " has been clicked");
            try {
                Site site = MTUtils.getInstance().getSiteById(Integer.parseInt(marker.getTitle()));
                ((SelectSiteActivity) this.getActivity()).selectSite(site.getId());
                // Hiding and reshowing the info window makes the map call getInfoContents again,
                // so the button switches to its selected style straight away.
                if (marker != null && marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            } catch ( NumberFormatException e ) {
                Log.d(TAG, "User location clicked");
            }
        }

        /**
         * Renders site details (or the user location) in the marker info window contents.
         */
        class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

            /**
             * One inflated view is reused for every marker, so render must set every field each
             * time.
             */
            private final View mContents;

            /**
             * Inflated once, with no parent, when the adapter is built in onMapReady.
             */
            CustomInfoWindowAdapter() {
                mContents = getLayoutInflater().inflate(R.layout.site_marker_info, null);
            }

            /**
             * Returning null keeps the map's default window frame and asks getInfoContents for the
             * inside only.
             */
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                render(marker, mContents);
                return mContents;
            }

            /**
             * Fills the shared view for a site marker, or for the user marker when the title does
             * not parse as an id.
             */
            private void render(Marker marker, View view) {
                try {
                    Site site = MTUtils.getInstance().getSiteById(Integer.parseInt(marker.getTitle()));
                    int drawableResourceId = view.getResources().getIdentifier("ic_mt_station_" + site.getImg().toLowerCase().trim(), "drawable", ((SelectSiteActivity) SelectSiteMapFragment.this.getActivity()).getPackageName());
                    if (drawableResourceId == 0) {drawableResourceId = R.drawable.ic_mt_station_wh1080;}
                    ImageView stationImageView = view.findViewById(R.id.marker_station);
                    stationImageView.setImageResource(drawableResourceId);
                    TextView siteNameTextView = view.findViewById(R.id.marker_site_name);
                    siteNameTextView.setText(site.getPageName());
                    TextView locationTextView = view.findViewById(R.id.snippet);
                    String flagEmoji = MTUtils.getInstance().localeToEmoji(site.getCountryCode().toUpperCase());
                    locationTextView.setText(site.getPlace() + " ( " + flagEmoji + " " + site.getCountry() + ")");
                    Button selectSiteButton = view.findViewById(R.id.select_sites_marker);
                    // Visibility is reset here because the user-marker branch hides the button in
                    // the same reused view.
                    selectSiteButton.setVisibility(View.VISIBLE);
                    // A site other than the current one gets the default background and the add
                    // label and icon; the current one gets the green background, check icon and
                    // selected label.
                    if (site.getId() != ((SelectSiteActivity) getActivity()).selectedSite) {
                        selectSiteButton.setText(R.string.select_site_add_from_map);
                        selectSiteButton.setBackgroundResource(android.R.drawable.btn_default);
                        selectSiteButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_circle_black_24dp, 0, 0, 0);
                    } else {
                        selectSiteButton.setText(R.string.select_site_selected_in_map);
                        selectSiteButton.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                        selectSiteButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_black_24dp, 0, 0, 0);
                    }
                } catch (NumberFormatException e) {
                    // User marker: own icon, localized label, empty place text and no select
                    // button.
                    Log.d(TAG, "Trying to display user location");
                    ImageView stationImageView = view.findViewById(R.id.marker_station);
                    stationImageView.setImageResource(R.drawable.ic_mt_user_location);
                    TextView siteNameTextView = view.findViewById(R.id.marker_site_name);
                    siteNameTextView.setText(R.string.select_site_my_location);
                    TextView locationTextView = view.findViewById(R.id.snippet);
                    locationTextView.setText("");
                    Button selectSiteButton = view.findViewById(R.id.select_sites_marker);
                    selectSiteButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Favorites page; holds its own sort key, toggled between "name" and "distance" by its button.
     */
    static public class SelectSiteFavoritesFragment extends Fragment {
        /**
         * This page's sort key, written into the shared MTUtils sorting before each refill.
         */
        String lastSort = "name";
        Button buttonSort;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Restores this page's sort key into the shared setting, which other pages overwrite, then
         * updates the button and refills the Favorites list.
         */
        public void updateList() {
            Log.d(TAG, "Updating list for Favorites : LastSort = " + lastSort + " current SitesSort = " + MTUtils.getInstance().getCurrentSitesSorting());
            if (!MTUtils.getInstance().getCurrentSitesSorting().equals(lastSort)) {MTUtils.getInstance().setCurrentSitesSorting(lastSort);}
            // The button always offers the other sort: with "name" active it shows the distance
            // label and icon, otherwise the name label and icon.
            if (lastSort.equals("name")) {
                // buttonSort is set only in onCreateView, and updateList can be reached from the
                // activity before that runs, hence the null check.
                if (buttonSort != null) {
                    buttonSort.setText(R.string.pref_sites_sort_distance);
                    buttonSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_by_distance, 0, 0, 0);
                } else {
                    Log.d(TAG, "Button Sort Favorites is null");
                }
            } else {
                if (buttonSort != null) {
                    buttonSort.setText(R.string.pref_sites_sort_name);
                    buttonSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_by_alpha_black_24dp, 0, 0, 0);
                } else {
                    Log.d(TAG, "Button Sort Favorites is null");
                }
            }
            ((SelectSiteActivity) getActivity()).populateList("Favorites", "update");
        }

        /**
         * The ListView is handed to the activity before populateList("Favorites", "create"), which
         * reads it back to attach the adapter.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View fragmentView = inflater.inflate(R.layout.select_sites_favorites, container, false);
            ListView lv = fragmentView.findViewById(R.id.select_sites_favorites_list);
            ((SelectSiteActivity) getActivity()).setSitesListViewFavorites(lv);
            ((SelectSiteActivity) getActivity()).populateList("Favorites", "create");
            buttonSort = fragmentView.findViewById(R.id.select_sites_sort);
            buttonSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button butSort;
                    butSort = v.findViewById(R.id.select_sites_sort);
                    // Flips both the shared sort and this page's key, then refills through
                    // updateList.
                    if (lastSort.equals("name")) {
                        MTUtils.getInstance().setCurrentSitesSorting("distance");
                        lastSort = "distance";
                        Log.d(TAG, "Will now sort by distance");
                    } else {
                        MTUtils.getInstance().setCurrentSitesSorting("name");
                        lastSort = "name";
                        Log.d(TAG, "Will now sort by name");
                    }
                    updateList();
                }
            });
            Log.d(TAG, "Fragment Favorites OnCreateView called");
            return fragmentView;
        }
    }

    /**
     * Recent page; its sort key starts as "lastAccessed" and its button toggles it with
     * "distance".
     */
    static public class SelectSiteRecentFragment extends Fragment {
        String lastSort = "lastAccessed";
        Button buttonSort;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Same steps as the Favorites updateList, with "lastAccessed" as the key paired with the
         * distance button label.
         */
        public void updateList() {
            Log.d(TAG, "Updating list for Recent : LastSort = " + lastSort + " current SitesSort = " + MTUtils.getInstance().getCurrentSitesSorting());
            if (!MTUtils.getInstance().getCurrentSitesSorting().equals(lastSort)) {MTUtils.getInstance().setCurrentSitesSorting(lastSort);}
            // With "lastAccessed" active the button offers distance; with "distance" active it
            // offers the recent order.
            if (lastSort.equals("lastAccessed")) {
                if (buttonSort != null) {
                    buttonSort.setText(R.string.pref_sites_sort_distance);
                    buttonSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_by_distance, 0, 0, 0);
                } else {
                    Log.d(TAG, "Button sort for Recent is null");
                }
            } else {
                if (buttonSort != null) {
                    buttonSort.setText(R.string.pref_sites_sort_recent);
                    buttonSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_access_time_black_24dp, 0, 0, 0);
                } else {
                    Log.d(TAG, "Button sort for Recent is null");
                }
            }
            ((SelectSiteActivity) getActivity()).populateList("Recent", "update");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // As in the other pages, the ListView must be registered before the create fill reads
            // it.
            View fragmentView = inflater.inflate(R.layout.select_sites_recent, container, false);
            ListView lv = fragmentView.findViewById(R.id.select_sites_recent_list);
            ((SelectSiteActivity) getActivity()).setSitesListViewRecent(lv);
            ((SelectSiteActivity) getActivity()).populateList("Recent", "create");
            buttonSort = fragmentView.findViewById(R.id.select_sites_sort);
            buttonSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MTUtils.getInstance().getCurrentSitesSorting().equals("name")) {MTUtils.getInstance().setCurrentSitesSorting("lastAccessed");}
                    // Toggles between "lastAccessed" and "distance", keeping the shared sort and
                    // this page's key equal, then refills.
                    if (lastSort.equals("lastAccessed")) {
                        MTUtils.getInstance().setCurrentSitesSorting("distance");
                        lastSort = "distance";
                        Log.d(TAG, "Will now sort by distance");
                    } else {
                        MTUtils.getInstance().setCurrentSitesSorting("lastAccessed");
                        lastSort = "lastAccessed";
                        Log.d(TAG, "Will now sort by last access");
                    }
                    updateList();
                }
            });
            Log.d(TAG, "Fragment Recent OnCreateView called");
            return fragmentView;
        }
    }

    /**
     * All page; toggles between "name" and "distance", matching the "name" key onCreate sets for
     * it at startup.
     */
    static public class SelectSiteAllFragment extends Fragment {
        String lastSort = "name";
        Button buttonSort;

        /**
         * Same steps as the Favorites updateList, applied to the All list.
         */
        public void updateList() {
            Log.d(TAG, "Updating list for All : LastSort = " + lastSort + " current SitesSort = " + MTUtils.getInstance().getCurrentSitesSorting());
            if (!MTUtils.getInstance().getCurrentSitesSorting().equals(lastSort)) {MTUtils.getInstance().setCurrentSitesSorting(lastSort);}
            if (lastSort.equals("name")) {
                if (buttonSort != null) {
                    buttonSort.setText(R.string.pref_sites_sort_distance);
                    buttonSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_by_distance, 0, 0, 0);
                } else {
                    Log.d(TAG, "Button sort for All is null");
                }
            } else {
                if (buttonSort != null) {
                    buttonSort.setText(R.string.pref_sites_sort_name);
                    buttonSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_by_alpha_black_24dp, 0, 0, 0);
                } else {
                    Log.d(TAG, "Button is null");
                }
            }
            ((SelectSiteActivity) getActivity()).populateList("All", "update");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "Fragment All OnCreate called");
        }

        /**
         * Registers the ListView, fills it with the create action, then wires the sort button.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View fragmentView = inflater.inflate(R.layout.select_sites_all, container, false);
            ListView lv = fragmentView.findViewById(R.id.select_sites_all_list);
            ((SelectSiteActivity) getActivity()).setSitesListViewAll(lv);
            ((SelectSiteActivity) getActivity()).populateList("All", "create");
            buttonSort = fragmentView.findViewById(R.id.select_sites_sort);
            buttonSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastSort.equals("name")) {
                        MTUtils.getInstance().setCurrentSitesSorting("distance");
                        lastSort = "distance";
                        Log.d(TAG, "Will now sort by distance");
                    } else {
                        MTUtils.getInstance().setCurrentSitesSorting("name");
                        lastSort = "name";
                        Log.d(TAG, "Will now sort by name");
                    }
                    updateList();
                }
            });
            Log.d(TAG, "Fragment All OnCreateView called");
            return fragmentView;
        }
    }

    /**
     * Serves prebuilt fragments to the pager; the two lists are filled in step, so one index gives
     * a page and its tab title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the instance added by addFragment rather than creating a new one.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends to both lists at once so page and title indexes stay aligned.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * Supplies the tab labels used by TabLayout.setupWithViewPager.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
