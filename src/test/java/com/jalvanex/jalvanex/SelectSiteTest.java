/*
 * Drives SelectSiteActivity through Robolectric over three fixture sites: ids 3, 5 and 7, shown as
 * Hilltop Weather, Lakeside Meteo and Harbour Station, with site 3 current at the start. Each test
 * first changes site state through MTUtils: last selected, favorite, sorting key, unit or user
 * location. It then opens the activity with open() and reads its lists row by row through names(),
 * which builds each row view from the adapter. After a pager move or a filter call, settle() runs
 * before anything is read, so the page or the filtered rows are in place. The last tests cover the
 * header of a pending pick, the validate and Up paths, and the map page's rows for markers and
 * info windows.
 */
package com.jalvanex.jalvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Choosing a site, and the rules they rest on. */
public class SelectSiteTest extends AppHarness {

    private SelectSiteActivity open() throws Exception {
        // Uses an empty intent, so the activity gets no From extra and validate has no target
        // screen to follow.
        return start(SelectSiteActivity.class, new Intent()).get();
    }

    private static ListView list(SelectSiteActivity activity, int id) {
        return activity.findViewById(id);
    }

    // The names shown by the rows of a list, in order
    private static List<String> names(ListView list) {
        // Each row is built fresh with getView and no recycled view, so the text read is what the
        // adapter gives for that position now; distance-sorted and search rows end in their
        // distance, which the assertions compare as part of the whole string.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.site_entry_name)).getText().toString());
        }
        return names;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void tabsListTheSitesWithFlagAndNameAndTheCurrentOneChecked() throws Exception {
        // Site 7 is picked and site 5 starred before the activity opens, so the Recent and
        // Favorites tabs each have one entry to show.
        MTUtils.getInstance().getSiteById(7).updateLastSelected();
        MTUtils.getInstance().getSiteById(5).setFavorite(true);
        SelectSiteActivity activity = open();

        ListView all = list(activity, R.id.select_sites_all_list);
        assertEquals(List.of("Harbour Station", "Hilltop Weather", "Lakeside Meteo"), names(all));
        // In name order, row 1 is Hilltop Weather, site 3, the current site, so its box is the one
        // checked and row 0's is not; its flag view holds the flag string shown before the name.
        View hilltop = row(all, 1);
        assertEquals("\uD83C\uDDEA\uD83C\uDDF8", ((TextView) hilltop.findViewById(R.id.site_entry_flag)).getText().toString());
        assertTrue(((CheckBox) hilltop.findViewById(R.id.site_entry_checked)).isChecked());
        assertFalse(((CheckBox) row(all, 0).findViewById(R.id.site_entry_checked)).isChecked());

        // Recent lists only site 7, the one picked above; site 3, though current, was never picked
        // here and is left out.
        assertEquals(List.of("Harbour Station"), names(list(activity, R.id.select_sites_recent_list)));
        ((ViewPager) activity.findViewById(R.id.select_site_pager)).setCurrentItem(2);
        settle();
        // The Favorites list is read only after the pager has moved to page 2 and settled.
        assertEquals(List.of("Lakeside Meteo"), names(list(activity, R.id.select_sites_favorites_list)));
    }

    @Test
    public void sortButtonsSwitchBetweenTheirTwoOrders() throws Exception {
        MTUtils.getInstance().getSiteById(5).updateLastSelected();
        // The 5 ms sleep keeps the two last-selected times apart, so 7 is strictly newer than 5
        // and the Recent order is fixed.
        Thread.sleep(5);
        MTUtils.getInstance().getSiteById(7).updateLastSelected();
        // A first run: no location yet, so the activity sets the fallback one
        SelectSiteActivity activity = open();
        ListView all = list(activity, R.id.select_sites_all_list);
        Button sortAll = ((View) all.getParent()).findViewById(R.id.select_sites_sort);

        sortAll.performClick();
        // The first click switches All to distance order and each name then carries its distance;
        // the button then names the order the next click would restore.
        assertEquals(List.of("Hilltop Weather (11km)", "Lakeside Meteo (604km)", "Harbour Station (660km)"), names(all));
        assertEquals(activity.getString(R.string.pref_sites_sort_name), sortAll.getText().toString());
        sortAll.performClick();
        // A second click returns All to name order, and the distances drop from the names.
        assertEquals(List.of("Harbour Station", "Hilltop Weather", "Lakeside Meteo"), names(all));

        ((ViewPager) activity.findViewById(R.id.select_site_pager)).setCurrentItem(1);
        settle();
        ListView recent = list(activity, R.id.select_sites_recent_list);
        // Recent holds the two picked sites, newest first: 7, then 5.
        assertEquals(List.of("Harbour Station", "Lakeside Meteo"), names(recent));
        ((View) recent.getParent()).findViewById(R.id.select_sites_sort).performClick();
        // After the sort click on the Recent page, the same two sites are in distance order, 604
        // km before 660 km.
        assertEquals(List.of("Lakeside Meteo (604km)", "Harbour Station (660km)"), names(recent));

        // The next visit opens All in name order, whatever the tab sorted last
        all = list(open(), R.id.select_sites_all_list);
        assertEquals(List.of("Harbour Station", "Hilltop Weather", "Lakeside Meteo"), names(all));
        // On the freshly opened All list, the button offers distance, the order a click would
        // switch to.
        assertEquals(activity.getString(R.string.pref_sites_sort_distance), ((Button) ((View) all.getParent()).findViewById(R.id.select_sites_sort)).getText().toString());
    }

    @Test
    public void searchFiltersByNameCountryPlaceAndTypeAndAPickClosesIt() throws Exception {
        SelectSiteActivity activity = open();
        // Expanding the activity's search item makes the search layout visible over the tabs.
        MenuItem search = activity.searchMenuItem;
        search.expandActionView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_sites_search_layout).getVisibility());

        ((SearchView) search.getActionView()).setQuery("FRANCE", false);
        // The uppercase query still matches Lakeside Meteo, so matching ignores case; search rows
        // carry their distances.
        settle();
        ListView results = list(activity, R.id.select_sites_search_list);
        assertEquals(List.of("Lakeside Meteo (604km)"), names(results));

        // Picking a result sets selectedSite to 5 and collapses the search, which hides its layout
        // again.
        shadowOf(results).performItemClick(0);
        assertEquals(5, activity.selectedSite);
        assertFalse(search.isActionViewExpanded());
        assertEquals(View.GONE, activity.findViewById(R.id.select_sites_search_layout).getVisibility());
    }

    @Test
    public void starsMakeSitesFavoriteAndTheFavoritesTabFollows() throws Exception {
        SelectSiteActivity activity = open();
        // Row 2 of All in name order is Lakeside Meteo, site 5; its star sets the favorite flag on
        // the site itself.
        row(list(activity, R.id.select_sites_all_list), 2).findViewById(R.id.site_list_favorite).performClick();
        assertTrue(MTUtils.getInstance().getSiteById(5).isFavorite());

        ((ViewPager) activity.findViewById(R.id.select_site_pager)).setCurrentItem(2);
        settle();
        ListView favorites = list(activity, R.id.select_sites_favorites_list);
        assertEquals(List.of("Lakeside Meteo"), names(favorites));
        // Unstarring from the Favorites page takes the row out of this adapter at once and clears
        // the flag on site 5.
        row(favorites, 0).findViewById(R.id.site_list_favorite).performClick();
        assertEquals(0, favorites.getAdapter().getCount());
        assertFalse(MTUtils.getInstance().getSiteById(5).isFavorite());

        // On MainActivity the favorite menu item acts on the current site, 3, and swaps its icon
        // for the yellow star.
        MainActivity main = start(MainActivity.class, new Intent()).get();
        shadowOf(main).clickMenuItem(R.id.action_favorite);
        assertTrue(MTUtils.getInstance().getSiteById(3).isFavorite());
        assertEquals(R.drawable.ic_star_yellow_24dp, shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());
    }

    @Test
    public void favoriteAndLastSelectedOutliveAReloadOfTheList() throws Exception {
        Site lakeside = MTUtils.getInstance().getSiteById(5);
        lakeside.setFavorite(true);
        lakeside.updateLastSelected();
        long selected = lakeside.getLastSelected();

        // cleanCache drops the loaded sites, so getSiteById builds a new Site object; the favorite
        // flag and the exact last-selected time still come back with it, and site 7 stays not
        // favorite.
        MTCache.getInstance().cleanCache();
        Site reloaded = MTUtils.getInstance().getSiteById(5);
        assertTrue(reloaded != lakeside);
        assertTrue(reloaded.isFavorite());
        assertEquals(selected, reloaded.getLastSelected());
        assertFalse(MTUtils.getInstance().getSiteById(7).isFavorite());
    }

    @Test
    public void sortingOrders() throws Exception {
        MTUtils utils = MTUtils.getInstance();
        utils.getSiteById(7).updateLastSelected();
        Thread.sleep(5);
        // Site 7 is picked, then 3 after 5 ms; site 5 is never picked.
        utils.getSiteById(3).updateLastSelected();

        utils.setCurrentSitesSorting("lastAccessed");
        // lastAccessed puts the newest pick first and the never-picked site 5 last.
        assertEquals(List.of(3, 7, 5), ids(utils.getSites()));
        // A newer pick comes first even when the key is already lastAccessed
        Thread.sleep(5);
        utils.getSiteById(5).updateLastSelected();
        utils.setCurrentSitesSorting("lastAccessed");
        // Site 5, now the newest pick, moves to the front, so setting the same key again re-sorts
        // the list.
        assertEquals(List.of(5, 3, 7), ids(utils.getSites()));
        utils.setCurrentSitesSorting("default");
        // default orders by id: 3, 5, 7.
        assertEquals(List.of(3, 5, 7), ids(utils.getSites()));
        utils.setCurrentSitesSorting("name");
        // name orders by page name: Harbour Station (7), Hilltop Weather (3), Lakeside Meteo (5).
        assertEquals(List.of(7, 3, 5), ids(utils.getSites()));
    }

    private static List<Integer> ids(List<Site> sites) {
        // Turns sites into their ids in list order, for the sorting assertions.
        List<Integer> ids = new ArrayList<>();
        for (Site site : sites) {
            ids.add(site.getId());
        }
        return ids;
    }

    @Test
    public void filterMatchesAnyFieldAndFollowsTheSelection() throws Exception {
        SelectSiteActivity activity = open();
        // The search adapter's filter is driven directly, without going through the search view.
        SiteListAdapter adapter = activity.getSiteListAdapterSearch();
        // Each case pairs a query with the comma-joined page names it must leave: lowercase and
        // uppercase single words, a two-word query, the empty query that keeps all three, and one
        // that keeps none.
        String[][] cases = {{"genova", "Harbour Station"}, {"MOUNTAIN", "Hilltop Weather"}, {"meteo france", "Lakeside Meteo"}, {"", "Harbour Station,Hilltop Weather,Lakeside Meteo"}, {"snow", ""}};
        for (String[] c : cases) {
            adapter.getFilter().filter(c[0]);
            settle();
            List<String> found = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                found.add(((SiteListEntry) adapter.getItem(i)).getSite().getPageName());
            }
            // The query is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], String.join(",", found));
        }
        // The checked row follows the selected site (3) through the filter
        adapter.getFilter().filter("e");
        settle();
        // With the query e, site 3 sits at position 1 of the filtered rows, and the selected
        // position follows it there.
        assertEquals(1, adapter.getSelectedPosition());
        adapter.getFilter().filter("genova");
        settle();
        // When the filter leaves site 3 out, the selected position is -1.
        assertEquals(-1, adapter.getSelectedPosition());
    }

    @Test
    public void distanceTextFollowsTheUserUnit() throws Exception {
        MTUtils utils = MTUtils.getInstance();
        utils.setUserLocation(41.45, 2.05, 300);
        utils.setCurrentSitesSorting("distance");
        // Distance order from a location near site 3 puts Hilltop Weather first at 0.1 km;
        // getSitesPageNames puts each site's flag string before its name.
        assertEquals(List.of("\uD83C\uDDEA\uD83C\uDDF8 Hilltop Weather (0.1km)", "\uD83C\uDDEB\uD83C\uDDF7 Lakeside Meteo (594km)", "\uD83C\uDDEE\uD83C\uDDF9 Harbour Station (649km)"), utils.getSitesPageNames());

        // The activity opens in name order, measured from the fallback location
        utils.getUserUnits().setDistance("mi");
        // With the unit set to miles, every row of the activity's search list gives its distance
        // in mi; the 6.9 keeps a decimal, as 0.1 km did, while the larger distances are whole
        // numbers.
        SelectSiteActivity activity = open();
        assertEquals(List.of("Harbour Station (410mi)", "Hilltop Weather (6.9mi)", "Lakeside Meteo (375mi)"), names(activity.getSitesListViewSearch()));
    }

    @Test
    public void aPickShowsInTheHeaderAndValidateStoresItAndOpensFrom() throws Exception {
        Intent fromNotifications = new Intent().putExtra("From", "Notifications");
        // The From extra is Notifications, which sets where validate goes next.
        SelectSiteActivity activity = start(SelectSiteActivity.class, fromNotifications).get();
        // Clicking All row 2 makes Lakeside Meteo the pending pick: the header shows its name, and
        // its place with flag and country, while the current site stays 3.
        shadowOf(list(activity, R.id.select_sites_all_list)).performItemClick(2);

        assertEquals("Lakeside Meteo", ((TextView) activity.findViewById(R.id.selected_name)).getText().toString());
        assertEquals("Annecy ( \uD83C\uDDEB\uD83C\uDDF7 France)", ((TextView) activity.findViewById(R.id.selected_location)).getText().toString());
        assertEquals(3, MTUtils.getInstance().getCurrentSite());

        // Validate makes site 5 current, stores FirstExecution as false and starts
        // NotificationsActivity, following the From extra.
        shadowOf(activity).clickMenuItem(R.id.select_site_validate);
        assertEquals(5, MTUtils.getInstance().getCurrentSite());
        assertFalse(MTCache.getInstance().getBooleanFromPref("FirstExecution", true));
        assertEquals(NotificationsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void upWithAPendingPickAsksFirst() throws Exception {
        // FirstExecution is stored as false before opening, so this run is not a first execution.
        MTCache.getInstance().putBooleanToPref("FirstExecution", false);
        SelectSiteActivity activity = open();
        // Row 0 in name order is Harbour Station, site 7, which is left pending.
        shadowOf(list(activity, R.id.select_sites_all_list)).performItemClick(0);

        // Up with a pending pick shows a dialog instead of leaving; its negative button keeps the
        // activity open.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button finishes the activity, starts MainActivity and stores site 7 as
        // current.
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(7, MTUtils.getInstance().getCurrentSite());
    }

    @Test
    public void mapShowsTheSitesAndTheUserAndPicksFromAMarker() throws Exception {
        SelectSiteActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.select_site_pager)).setCurrentItem(3);
        settle();
        // The first child of the map view holds one row per map element.
        ViewGroup map = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sites_map)).getChildAt(0);
        // The camera row, then a row per site and one for the user
        assertEquals(5, map.getChildCount());
        // The first row reads back the camera's centre and zoom.
        assertEquals("Map centred on 41.4500, 2.0500, zoom 6.0", ((TextView) map.getChildAt(0)).getText().toString());
        // Row 4, the user's, holds the location label and the fallback coordinates in its second
        // child.
        assertEquals(activity.getString(R.string.select_site_my_location) + " (41.3881, 1.9463)", ((TextView) ((ViewGroup) map.getChildAt(4)).getChildAt(1)).getText().toString());

        // Clicking Harbour Station's row puts its info window right after it, at index 2, which
        // shifts the user's row to 5; the window's button offers to add the site from the map.
        map.getChildAt(1).performClick();
        View window = map.getChildAt(2);
        assertEquals("Harbour Station", ((TextView) window.findViewById(R.id.marker_site_name)).getText().toString());
        Button select = window.findViewById(R.id.select_sites_marker);
        assertEquals(activity.getString(R.string.select_site_add_from_map), select.getText().toString());

        // Clicking the window picks site 7, fills the header and relabels the button as selected
        // in the map.
        window.performClick();
        assertEquals(7, activity.selectedSite);
        assertEquals("Harbour Station", ((TextView) activity.findViewById(R.id.selected_name)).getText().toString());
        assertEquals(activity.getString(R.string.select_site_selected_in_map), ((Button) map.getChildAt(2).findViewById(R.id.select_sites_marker)).getText().toString());

        // The user's window keeps nothing of the site's
        map.getChildAt(5).performClick();
        // Clicking the user's row at 5 removes Harbour's window, so the user's own window lands at
        // 5; it shows the location label and an empty snippet.
        window = map.getChildAt(5);
        assertEquals(activity.getString(R.string.select_site_my_location), ((TextView) window.findViewById(R.id.marker_site_name)).getText().toString());
        assertEquals("", ((TextView) window.findViewById(R.id.snippet)).getText().toString());

        // The two centre buttons move the camera to the user and then to the picked site 7 at
        // 44.41, 8.93, with the zoom staying at 6.
        activity.findViewById(R.id.select_sites_map_center_user).performClick();
        assertEquals("Map centred on 41.3881, 1.9463, zoom 6.0", ((TextView) map.getChildAt(0)).getText().toString());
        activity.findViewById(R.id.select_sites_map_center_site).performClick();
        assertEquals("Map centred on 44.4100, 8.9300, zoom 6.0", ((TextView) map.getChildAt(0)).getText().toString());
    }
}
