/*
 * Supplies the rows of an Android list of site entries. Each row shows a flag emoji, the site name
 * with an optional distance, a check box for the one selected position, and a favorite star. The
 * constructor points both originalData and filteredData at the same list. A filter run builds a
 * new list from originalData and swaps it into filteredData, so getCount, getItem and getView only
 * ever read filteredData. Filtering also works out selectedPosition again from selectedId, so the
 * check mark stays on the same site.
 */
package com.jalvanex.jalvanex;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SiteListAdapter extends ArrayAdapter implements Filterable {
    private String TAG = "SiteListAdapter";
    /**
     * Site id of the chosen entry; the filter uses it to find that site's new row after the list
     * changes.
     */
    private int selectedId = 0;
    /**
     * Index into filteredData, not originalData; -1 means no row is checked.
     */
    private int selectedPosition = -1;
    /**
     * "Search" forces the distance suffix in getView; "Favorites" makes unstarring remove the
     * entry from the list.
     */
    private String mode = "All";
    private ItemFilter mFilter = new ItemFilter();
    private List<SiteListEntry> originalData = null;
    private List<SiteListEntry> filteredData = null;

    /**
     * Both lists are the same object until the first filter run replaces filteredData.
     */
    public SiteListAdapter(Context ctx, List<SiteListEntry> objects) {
        super(ctx, 0, objects);
        this.originalData = objects;
        this.filteredData = objects;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Object getItem(int i) {
        return filteredData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the row position, so the same site gets a different id after filtering.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // check if the view already exists if so use it else inflate one
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.site_list_entry, null);
        }
        TextView flagTextView = (TextView) convertView.findViewById(R.id.site_entry_flag);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.site_entry_name);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.site_entry_checked);
        ImageView favorite = (ImageView) convertView.findViewById(R.id.site_list_favorite);
        SiteListEntry item = (SiteListEntry) getItem(position);
        String nameToDisplay = item.getSite().getPageName();
        // The distance suffix appears when the current sort is "distance" or the adapter is in
        // "Search" mode.
        if (MTUtils.getInstance().getCurrentSitesSorting().equals("distance") || mode.contentEquals("Search")) {
            // The km branch divides by 1000, so the stored distance is handled as metres; any unit
            // other than "km" or "mi" is shown unconverted.
            double distance = item.getSite().getDistanceFromUser();
            if (MTUtils.getInstance().getUserUnits().getDistance().equals("km")) {
                distance = distance / 1000;
            }
            if (MTUtils.getInstance().getUserUnits().getDistance().equals("mi")) {
                distance = distance / 1000 / 1.609344;
            }
            String suffix;
            // Below 10 one decimal is kept: 3.46 gives round(34.6) = 35, then 3.5. From 10 up it
            // rounds to a whole number: 12.6 shows as "13" because the long cast drops the ".0".
            if (distance < 10) {
                suffix = "" + (Math.round(distance * 10) / 10.0);
            } else {
                suffix = "" + (long) (double) Math.round(distance);
            }
            suffix = suffix + MTUtils.getInstance().getUserUnits().getDistance();
            nameToDisplay = nameToDisplay + " (" + suffix + ")";
        }
        nameTextView.setText(nameToDisplay);
        nameTextView.setTextColor(Color.BLACK);
        // flag
        String countryCode = item.getSite().getCountryCode();
        flagTextView.setText(MTUtils.getInstance().localeToEmoji(countryCode.toUpperCase()));
        flagTextView.setTextColor(Color.BLACK);
        // Both branches are needed because recycled views still hold the previous row's state.
        if (selectedPosition == position) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        if (item.getSite().isFavorite()) {
            favorite.setImageResource(R.drawable.ic_star_blue_24dp);
        } else {
            favorite.setImageResource(R.drawable.ic_star_border_black_24dp);
        }
        // A new listener on every bind ties the star to the entry now shown, not the one a
        // recycled view last held.
        favorite.setOnClickListener(new FavoriteListener(item));

        return convertView;
    }

    public int getSelectedId() {
        return this.selectedId;
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        Log.d(TAG, "New Position is now" + position);
        this.selectedPosition = position;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test. An empty constraint matches every
            // entry.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<SiteListEntry> list = originalData;

            int count = list.size();
            final ArrayList<SiteListEntry> nlist = new ArrayList<SiteListEntry>(count);

            String filterableString;
            int filteredIndex = 0;
            // Stays -1 when the selected site is not among the matches, which clears the check.
            int selectedPosition_new = -1;


            for (int i = 0; i < count; i++) {
                // Name, country, place and type are joined with spaces, so "fr" matches a site
                // whose country contains "France".
                filterableString = list.get(i).getSite().getPageName() + " " + list.get(i).getSite().getCountry() + " " + list.get(i).getSite().getPlace() + " " + list.get(i).getSite().getType();
                Log.d(TAG, " Comparing " + filterString + " to " + filterableString);
                if (filterableString.toLowerCase().contains(filterString)) {
                    Log.d(TAG, "Site " + list.get(i).getSite().getPageName() + " matches the criteria");
                    nlist.add(list.get(i));
                    if (list.get(i).getSite().getId() == selectedId) {
                        selectedPosition_new = filteredIndex;
                    }
                    filteredIndex++;
                }
            }

            // This is set in performFiltering, before publishResults runs, so it is already in
            // place when the redraw reads it.
            selectedPosition = selectedPosition_new;

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only filteredData is replaced; originalData keeps the full list, so each later
            // filter starts from every entry.
            filteredData = (ArrayList<SiteListEntry>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Toggles the favorite flag on the one entry it was built for, then asks the list to redraw.
     */
    private class FavoriteListener implements View.OnClickListener {
        SiteListEntry item;

        private FavoriteListener(SiteListEntry site) {
            this.item = site;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "Favorite button clicked");
            if (item.getSite().isFavorite()) {
                item.getSite().setFavorite(false);
                // In "Favorites" mode an unstarred entry leaves both the adapter's own list and
                // the shown list.
                if (getMode().equals("Favorites")) {
                    remove(this.item);
                    // After a filter run the shown list is a separate one
                    filteredData.remove(this.item);
                }
            } else {
                item.getSite().setFavorite(true);
            }
            notifyDataSetChanged();
        }
    }
}
