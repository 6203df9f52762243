/*
 * A list preference for picking a site, whose dialog gains a neutral button that toggles the site
 * order between name and distance. A toggle rereads the entries from MTUtils, records the open
 * dialog and opens a new one. Recorded dialogs are dismissed and forgotten when the preference
 * closes or is removed, and their own dismissals are kept from ending the new dialog.
 */
package com.jalvanex.jalvanex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;

public class SitesListPreference  extends ListPreference implements DialogInterface.OnClickListener
{
	private String TAG = "SitesListPreference";
	Context context;

	// Keep track of opened dialogs so they can be dismissed when the preference is closed or removed
	ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
	

	public SitesListPreference(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 
		 
		 this.context = context;

		 // Update the site list on load
		 setEntries(MTUtils.getInstance().getSitesPageNames().toArray(new String[MTUtils.getInstance().getSitesPageNames().size()]));
		 // Entries and values pair by index, so both lists from MTUtils must have the same length
		 // and order.
		 setEntryValues(MTUtils.getInstance().getSitesIds().toArray(new String[MTUtils.getInstance().getSitesIds().size()]));
		
		 
	}	
	
	/**
	 * Action fired if users clicks on button below dialog
	 */
	DialogInterface.OnClickListener onClickButtonSort = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			Log.d(TAG," Sort Button Clicked");
			
			
			// Any value other than "name" counts as distance here, so a click switches from name
			// to distance and from anything else to name.
			if (MTUtils.getInstance().getCurrentSitesSorting().equals("name")) {
				MTUtils.getInstance().setCurrentSitesSorting("distance");

				// The lists are read again after the setting changes, so the dialog opened below
				// shows them as MTUtils now returns them.
				setEntries(MTUtils.getInstance().getSitesPageNames().toArray(new String[MTUtils.getInstance().getSitesPageNames().size()]));
				setEntryValues(MTUtils.getInstance().getSitesIds().toArray(new String[MTUtils.getInstance().getSitesIds().size()]));
				
				Log.d(TAG, "Will now sort by distance");
				
			} else {
				MTUtils.getInstance().setCurrentSitesSorting("name");
		
				setEntries(MTUtils.getInstance().getSitesPageNames().toArray(new String[MTUtils.getInstance().getSitesPageNames().size()]));
				setEntryValues(MTUtils.getInstance().getSitesIds().toArray(new String[MTUtils.getInstance().getSitesIds().size()]));
				
				Log.d(TAG, "Will now sort by name");
				
			}
			
			// This is recorded before showDialog, while getDialog still returns the dialog being
			// replaced; onDismiss can then recognise its closing.
			dialogs.add(getDialog());
			
			showDialog(null);
						
		}
	};
	
	
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        Log.d(TAG, "Dialog called");
        
        // The label names the order a click switches to: while sorting by name it offers distance,
        // otherwise name.
        builder.setNeutralButton(MTUtils.getInstance().getCurrentSitesSorting().equals("name")?context.getResources().getString(R.string.pref_sites_sort_distance):context.getResources().getString(R.string.pref_sites_sort_name),
				onClickButtonSort);
    }
    
    @Override
    protected void onPrepareForRemoval() {
    	super.onPrepareForRemoval();

		// Null entries are skipped, and the list is emptied afterwards so the same dialogs are not
		// handled twice.
		for (int i = 0; i < dialogs.size(); i++) {
			Dialog d1 = dialogs.get(i);
			// just in case.
			if (d1 != null) {
				Log.d(TAG, "Dismissing Dialog " + d1);
				d1.dismiss();
			}
			else {
				Log.d(TAG, "No need to dismiss " + d1);				
			}
		}
		dialogs.clear();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	// A dialog replaced by sorting closes after the fresh one is shown: its dismissal must not
    	// drop the fresh one, whose pick would then be lost.
    	if (!dialogs.contains(dialog)) {
    		super.onDismiss(dialog);
    	}
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	// Replaced dialogs are dismissed and forgotten first, then the base class handles the
    	// result of the dialog that closed.
    	onPrepareForRemoval();
    	super.onDialogClosed(positiveResult);
    }
    
}
