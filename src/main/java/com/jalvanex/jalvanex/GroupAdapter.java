/*
 * Binds each notification group to a row of a list, showing a colored weekly schedule grid and,
 * while the group is in edit mode, making its name and description editable. Text changes are
 * written back to the group and saved through MTUtils. Those changes are caught by EditWatcher
 * objects, kept per group id in two maps, one for names and one for descriptions. getView detaches
 * watchers left on recycled EditTexts, attaches new ones when a group is edited, and detaches them
 * when it is not. Edit, confirm and delete clicks change the edited flag or remove the group, save
 * or delete it through MTUtils, then call notifyDataSetChanged so rows are rebound.
 */
package com.jalvanex.jalvanex;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Adaptateur personnalise pour la gestion de la liste des groupes
public class GroupAdapter extends ArrayAdapter {
    private static final String TAG = "GroupAdapter";
    /**
     * Maps a group id to the watcher attached to that group's name field. unregister leaves the
     * key in place with a null value, so every reader must check for null. Entries are never
     * removed here.
     */
    private Map<String,EditWatcher> nameListeners = new HashMap<String, EditWatcher>();
    private Map<String,EditWatcher> descriptionListeners = new HashMap<String, EditWatcher>();

    /**
     * Listens to one EditText for one group and field and copies the text into the group, saving
     * it only while the group is in edit mode. Only the field values "name" and "description" are
     * tracked in the adapter's maps.
     */
    private class EditWatcher implements TextWatcher {
        private String field;
        private MTNotificationGroup item;
        private EditText edit;

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public MTNotificationGroup getItem() {
            return item;
        }

        public void setItem(MTNotificationGroup item) {
            this.item = item;
        }

        public EditText getEdit() {
            return edit;
        }

        public void setEdit(EditText edit) {
            this.edit = edit;
        }

        /**
         * Attaches itself to the EditText at once and records itself under the group id, replacing
         * any watcher already recorded for that group and field. A replaced watcher stays attached
         * to its EditText but can no longer be found through the maps, which is why getView
         * unregisters an existing one before creating another.
         */
        public EditWatcher(String field, EditText edit, MTNotificationGroup item) {
            this.field = field;
            this.item = item;
            this.edit = edit;
            edit.addTextChangedListener(this);
            if (field.equals("name")) {
                nameListeners.put(item.getId() , this);
            }
            if (field.equals("description")) {
                descriptionListeners.put(item.getId(), this);
            }
            Log.d(TAG, "Registered new TextWatcher on " + field + " for group " + item.getName() + " (" + item.getId() + ") Edit = " + edit);

        }

        /**
         * Detaches from the EditText and sets the map entry to null instead of removing it. A put
         * on a key already present is not a structural change to a HashMap, so this can be called
         * while the adapter iterates that same map.
         */
        public void unregister() {
            edit.removeTextChangedListener(this);
            if (field.equals("name")) {
                nameListeners.put(item.getId() , null);
            }
            if (field.equals("description")) {
                descriptionListeners.put(item.getId(), null);
            }
            Log.d(TAG, "Unregistered new TextWatcher on " + field + " for group " + item.getName() + " (" + item.getId() + ") Edit = " + edit);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * The edited check makes text set by code harmless: getView clears the flag around its
         * setText calls, so filling a row neither changes the group nor triggers a save.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (item.isEdited()) {
                if (field.equals("name")) {
                    Log.d(TAG, "name has changed for group " + item.getName() + " (" + item.getId() + ") on Edit " + edit + " now : " + s.toString());
                    item.setName(s.toString());
                }
                if (field.equals("description")) {
                    Log.d(TAG, "description has changed for group " + item.getName() + " (" + item.getId() + ") on Edit " + edit + " now : " + s.toString());
                    item.setDescription(s.toString());
                }
                // Every text change while editing saves the whole group to the current site, not
                // just the changed field.
                MTUtils.getInstance().saveNotificationGroup(MTUtils.getInstance().getCurrentSite(), item);
                Log.d(TAG, "Saved group");
            } else {
                Log.d(TAG, "TextWatcher called on non edited group " + item.getName());
            }
        }
    }

    /**
     * Resource id 0 is passed because getView inflates its own layout and never uses
     * ArrayAdapter's default view creation.
     */
    public GroupAdapter(Context context, List<MTNotificationGroup> notificationGroups) {
        super(context, 0, notificationGroups);
    }

    /**
     * Detaches every tracked watcher in both maps. Entries with null values were already
     * unregistered and are skipped.
     */
    public void unregisterAllEditTextWatchers() {
        Log.d(TAG, "Unregistering all edit ");
        for (Map.Entry<String, EditWatcher> entry : nameListeners.entrySet()) {
            Log.d(TAG, "Unregistering Name TextWatcher for " + entry.getKey() + " = " + entry.getValue());
            if (entry.getValue() != null) {
                EditText edit = ((EditWatcher) entry.getValue()).getEdit();
                ((EditWatcher) entry.getValue()).unregister();
            }
        }
        for (Map.Entry<String, EditWatcher> entry : descriptionListeners.entrySet()) {
            Log.d(TAG, "Unregistering Description TextWatcher for " + entry.getKey() + " = " + entry.getValue());
            if (entry.getValue() != null) {
                EditText edit = ((EditWatcher) entry.getValue()).getEdit();
                ((EditWatcher) entry.getValue()).unregister();
            }
        }
    }

    /**
     * Detaches any watcher, in either map, whose EditText is e, whatever group it was registered
     * for. If several watchers match, all of them are detached.
     */
    public void unregisterEditWatcher(EditText e) {
        Log.d(TAG, "Unregistering edit " + e);
        for (Map.Entry<String, EditWatcher> entry : nameListeners.entrySet()) {
            Log.d(TAG, "Looking at TextWatcher for " + entry.getKey() + " = " + entry.getValue());
            if (entry.getValue() != null) {
                EditText edit = ((EditWatcher) entry.getValue()).getEdit();
                if (edit.equals(e)) {
                    Log.d(TAG, "Found corresponding edit " + e  + " = " + edit);
                    ((EditWatcher) entry.getValue()).unregister();
                } else {
                    Log.d(TAG, "Not corresponding edit " + e  + " = " + edit);

                }
            }
        }
        for (Map.Entry<String, EditWatcher> entry : descriptionListeners.entrySet()) {
            if (entry.getValue() != null) {
                EditText edit = ((EditWatcher) entry.getValue()).getEdit();
                if (edit.equals(e)) {
                    ((EditWatcher) entry.getValue()).unregister();
                }
            }
        }
    }

    /**
     * Returns true when the group has no schedules. Otherwise it returns true when any schedule
     * lists the day and the hour lies within its inclusive start and end. For days "135", day 3,
     * start 8 and end 17: hour 8 or 17 gives true, and hour 18 gives false.
     */
    public boolean isAllowedGroup(MTNotificationGroup group, int hour, int day) {
        boolean allowed = group.getSchedules().size() == 0; // Les groupes sans horaire sont toujours autorisés
        for (int i=0; i<group.getSchedules().size(); i++) {
            MTSchedule schedule = group.getSchedules().get(i);
            // The day check is a substring search on the days string, so day 3 matches "135"
            // because indexOf finds "3" in it.
            if ((schedule.getDays().indexOf(String.valueOf(day)) != -1) && (hour >= schedule.getStart() && hour <= schedule.getEnd())) {
                allowed = true;
            }
        }
        return allowed;
    }

    /**
     * Binds one group to a row, reusing convertView when given. Watchers on the recycled EditTexts
     * are detached first, so text set for this group cannot be saved into the group the row showed
     * before. Then the schedule grid is rebuilt and the edit or read-only state applied. The text
     * is filled in last, with the edited flag cleared.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view=convertView;
        if (view==null) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.group_layout, null);
        }
        final TextView summary_title = (TextView)view.findViewById(R.id.group_monday);
        final EditText name = (EditText)view.findViewById(R.id.group_name);
        final EditText description = (EditText)view.findViewById(R.id.group_description);
        unregisterEditWatcher(name);
        unregisterEditWatcher(description);
        final ImageView showSummaryButton = (ImageView)view.findViewById(R.id.group_schedule);

        final MTNotificationGroup item = (MTNotificationGroup) getItem(position);
        Log.d(TAG,"Group " + item.getName() + "  has " + item.getSchedules().size() + " schedules. Editable : " + item.isEditable() + " Edited " + item.isEdited());

        final GridLayout summary = (GridLayout)view.findViewById(R.id.group_schedule_summary);

        // A recycled row still holds the previous bind's cells
        summary.removeAllViews();
        // Ajout des heures
        int rowIdx = 0;
        // Builds 96 rows, one per 15-minute slot of the day (1440 / 15). rowIdx is 1 for t = 0, so
        // no view is placed in grid row 0.
        for (int t=0; t<1440; t=t+15) {
            int colIdx = 0;
            rowIdx++;
            // Every 120 minutes (t = 0, 120, 240 and so on) a time label goes in column 0 and
            // spans 8 rows, covering the eight 15-minute slots of those two hours. The day cells
            // in that row also get a top margin.
            int rem = t%120;
            if (rem == 0) {
                TextView timeLabel = new TextView(view.getContext());
                // Ids stay distinct within the grid. The label for t gets 1000 + 7t and the day
                // cells get 1000 + 7t + 1 to 1000 + 7t + 7, while the next row starts at 1000 +
                // 7(t + 15), which is 105 higher. For t = 120 the label is 1840 and the cells are
                // 1841 to 1847.
                timeLabel.setId(1000 + t*7);
                timeLabel.setText(MTUtils.getInstance().convertTime24(t));
                timeLabel.setBackgroundColor(Color.WHITE);
                timeLabel.setGravity(Gravity.CENTER);
                GridLayout.Spec colSpan = GridLayout.spec(0,1,1);
                GridLayout.Spec rowSpan = GridLayout.spec(rowIdx,8,1);
                GridLayout.LayoutParams labelParams = new GridLayout.LayoutParams(rowSpan,colSpan);
                summary.addView(timeLabel, labelParams);
                labelParams = (GridLayout.LayoutParams)timeLabel.getLayoutParams();
                labelParams.setMargins(0,0,0,2);
                timeLabel.setLayoutParams(labelParams);
            }
            for (int d=0; d<7; d++) {
                colIdx++;
                TextView cbox = new TextView(view.getContext());
                cbox.setId(1000 + (t*7) + d + 1);
                cbox.setHeight(3);
                // Columns 1 to 7 hold days 0 to 6, colored green when isAllowedGroup accepts slot
                // t and day d, and red otherwise.
                if (isAllowedGroup(item,t,d)) {
                    cbox.setBackgroundColor(Color.GREEN);
                } else {
                    cbox.setBackgroundColor(Color.RED);
                }
                GridLayout.Spec colSpan = GridLayout.spec(colIdx,1,1);
                GridLayout.Spec rowSpan = GridLayout.spec(rowIdx,1,1);
                GridLayout.LayoutParams cboxParams = new GridLayout.LayoutParams(rowSpan,colSpan);
                summary.addView(cbox, cboxParams);
                cboxParams = (GridLayout.LayoutParams)cbox.getLayoutParams();
                // The 2-pixel top margin on label rows separates two-hour blocks, and the right
                // margin separates the day columns.
                if (rem ==  0) {
                    cboxParams.setMargins(0, 2, 2, 0);
                } else {
                    cboxParams.setMargins(0, 0, 2, 0);
                }
                cbox.setLayoutParams(cboxParams);
            }

        }

        // Lookup view for data population
        ImageView delete = (ImageView)view.findViewById(R.id.group_delete);
        ImageView edit = (ImageView)view.findViewById(R.id.group_edit);
        // The key listener is kept in the view's tag before read-only mode replaces it with null,
        // so it can be restored in edit mode. The null check stops a disabled field from
        // overwriting the saved listener.
        if (name.getKeyListener() != null) {
            name.setTag(name.getKeyListener());
        }
        if (description.getKeyListener() != null) {
            description.setTag(description.getKeyListener());
        }
        // Edit mode shows the schedules panel, turns the edit button into a confirm button, makes
        // both fields editable and keeps one watcher per field.
        if (item.isEdited()) {
            Log.d(TAG,"Group " + item.getName() + " is being edited");
            final LinearLayout schedulesPanel = (LinearLayout)view.findViewById(R.id.schedules_panel);
            schedulesPanel.setVisibility(View.VISIBLE);

            final Button addSchedule = (Button)view.findViewById(R.id.add_schedule);
            addSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // New schedules are numbered by list size plus one, so a group with two
                    // schedules gets a third named with the suffix 3. Its id is the current time
                    // in milliseconds.
                    int ng = item.getSchedules().size()+1;
                    MTSchedule schedule = new MTSchedule(ng,MTUtils.getInstance().getCurrentSite());
                    schedule.setId("" + Calendar.getInstance().getTime().getTime());
                    schedule.setName(v.getResources().getString(R.string.notifications_new_schedule_name) + ng);
                    item.getSchedules().add(schedule);
                    MTUtils.getInstance().saveNotificationGroup(MTUtils.getInstance().getCurrentSite(), item);
                }
            });

            Log.d(TAG,"There " + item.getSchedules().size() + " schedules in edited group " + item.getName());
            // Keeps the add button and drops the entries of the previous bind
            schedulesPanel.removeViews(1, schedulesPanel.getChildCount() - 1);
            // Each schedule is shown as a vertical container holding a fixed label.
            for (int i=0; i<item.getSchedules().size(); i++) {
                MTSchedule schedule = item.getSchedules().get(i);
                LinearLayout sch = new LinearLayout(view.getContext());
                sch.setOrientation(LinearLayout.VERTICAL);
                TextView t = new TextView(view.getContext());
                t.setText("Mon");
                sch.addView(t);
                schedulesPanel.addView(sch);
            }
            edit.setImageResource(R.drawable.ic_check_black_24dp);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving edit mode saves the group and rebinds the rows. The rebind's
                    // read-only branch then detaches this group's watchers.
                    item.setEdited(false);
                    MTUtils.getInstance().saveNotificationGroup(MTUtils.getInstance().getCurrentSite(), item);
                    Log.d(TAG,"Saved group");
                    notifyDataSetChanged();
                }
            });
            name.setFocusableInTouchMode(true);
	        name.setBackgroundResource(android.R.drawable.edit_text);
            name.setKeyListener((KeyListener)name.getTag());
            // A watcher is added only if none is active for this group and field, so rebinding the
            // same row does not stack watchers. One still on another row's field is moved here.
            if (nameListeners.get(item.getId()) != null && nameListeners.get(item.getId()).getEdit() != name) {
                nameListeners.get(item.getId()).unregister();
            }
            if (descriptionListeners.get(item.getId()) != null && descriptionListeners.get(item.getId()).getEdit() != description) {
                descriptionListeners.get(item.getId()).unregister();
            }
            // After the moves above, a null entry means no watcher is live, so a fresh one is
            // attached. The local variable only holds the constructor call, which registers the
            // watcher itself.
            if (nameListeners.get(item.getId()) == null) {
                EditWatcher ew = new EditWatcher("name", name, item);
            }
            if (descriptionListeners.get(item.getId()) == null) {
                EditWatcher dw = new EditWatcher("description", description, item);
            }
            description.setBackgroundResource(android.R.drawable.edit_text);
            description.setFocusableInTouchMode(true);
            description.setKeyListener((KeyListener)description.getTag());
        } else {
            Log.d(TAG,"Group " + item.getName() + " is NOT edited");
            final LinearLayout schedulesPanel = (LinearLayout)view.findViewById(R.id.schedules_panel);
            schedulesPanel.setVisibility(View.GONE);
            // Read-only mode detaches this group's watchers, gives the edit button its pencil
            // role, and strips the key listeners and edit backgrounds from both fields.
            EditWatcher nw = nameListeners.get(item.getId());
            if (nw != null) {
                nw.unregister();
            }
            EditWatcher dw = descriptionListeners.get(item.getId());
            if (dw != null) {
                dw.unregister();
            }
            edit.setImageResource(R.drawable.ic_edit_black_24dp);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entering edit mode only flips the flag and saves. The rebind from
                    // notifyDataSetChanged then takes the edited branch, which enables the fields
                    // and attaches watchers.
                    item.setEdited(true);
                    MTUtils.getInstance().saveNotificationGroup(MTUtils.getInstance().getCurrentSite(), item);
                    Log.d(TAG,"Saved group");
                    notifyDataSetChanged();
                }
            });
	        name.setKeyListener(null);
            name.setBackgroundResource(android.R.color.transparent);
            description.setFocusable(false);
            description.setKeyListener(null);
            description.setBackgroundResource(android.R.color.transparent);

        }
        // Groups that are not editable get neither a delete nor an edit button, so they cannot be
        // switched into edit mode from this row.
        if (item.isEditable()) {
            Log.d(TAG,"Group " + item.getName() + " is editable");
            delete.setVisibility(View.VISIBLE);
            edit.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Watchers are detached before the group is deleted and removed from the
                    // adapter, so none stays attached for a group that is gone.
                    EditWatcher nw = nameListeners.get(item.getId());
                    if (nw != null) {
                        nw.unregister();
                    }
                    EditWatcher dw = descriptionListeners.get(item.getId());
                    if (dw != null) {
                        dw.unregister();
                    }
                    MTUtils.getInstance().deleteNotificationGroup(MTUtils.getInstance().getCurrentSite(), item.getId());
                    remove(item);
                    notifyDataSetChanged();
                }
            });
        } else {
            Log.d(TAG,"Group " + item.getName() + " is NOT editable");
            delete.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
        }
        // The grid's visibility is only changed here; rebinding a row does not reset it.
        showSummaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (summary.getVisibility() == View.VISIBLE) {
                    summary.setVisibility(View.GONE);
                } else {
                    summary.setVisibility(View.VISIBLE);
                }
            }
        });
        // Populate the data into the template view using the data object
        if (item.isEdited()) {
            // The edited flag is cleared around setText, so the watchers attached above see a
            // non-edited group and skip saving. It is set again right after, leaving the group's
            // state as it was.
            item.setEdited(false);
            name.setText(item.getName()); // Field does not allow changes unless edited is true
            description.setText(item.getDescription());
            item.setEdited(true);
        } else {
            name.setText(item.getName());
            description.setText(item.getDescription());
        }

        // Return the completed view to render on screen
        return view;
    }
}
