package com.jalvanex.jalvanex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Raw adapter: every item must be a DrawerItem, because getView casts to it and throws
 * ClassCastException otherwise.
 */
public class DrawerListAdapter extends ArrayAdapter {

    public DrawerListAdapter(Context context, List objects) {
        // Resource 0 is passed because getView inflates its own layout and never uses the base
        // class's view creation.
        super(context, 0, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        //Get the view to populate
        View v = convertView;
        if (v == null) {
            //If the view hasn't already been inflated to this item's layout, inflate it
            LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflator.inflate(R.layout.menu_left, null);
        }

        //Grab the 2 components of the menu item layout
        ImageView icon = v.findViewById(R.id.icon);
        TextView name = v.findViewById(R.id.name);

        //Populate them based on the current drawerItem
        DrawerItem currentItem = (DrawerItem) getItem(position);

        if (currentItem.getIconBitmap() != null) {
            // Scaled to 48x48 pixels every time the row is bound.
            icon.setImageBitmap(Bitmap.createScaledBitmap(currentItem.getIconBitmap(), 48, 48, false));
        } else {
            icon.setImageBitmap(IconManager.getInstance().getBitmapFromVectorDrawable(v.getContext(), currentItem.getIconId()));
        }

        //Populate the name of the menu item
        name.setText(currentItem.getName());

        //Update items color based on whether they are enabled or not
        if (!currentItem.isEnabled()) {
            // The filter and text colour are set in both branches so a recycled row never keeps
            // the previous item's colours.
            icon.setColorFilter(Color.GRAY);
            name.setTextColor(Color.GRAY);
        } else {
            icon.setColorFilter(Color.BLACK);
            name.setTextColor(Color.BLACK);
        }

        return v;
    }

}
