/*
 * Renders each MTSchedule as a row of seven day cells, green when the day appears in the
 * schedule's days string and red when it does not. Days are matched by digit with indexOf, from
 * "0" for Monday to "6" for Sunday, so a days string of "024" colors Monday, Wednesday and Friday
 * green.
 */
package com.jalvanex.jalvanex;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ScheduleAdapter extends ArrayAdapter {
    private static final String TAG = "ScheduleAdapter";


    public ScheduleAdapter(Context context, List items) {
        super(context, 0, items);

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "Displayign Schedule " + position);

        View listItemView = convertView;

        if (listItemView == null) {
            // A recycled row is reused, and all seven colors are set again below, so no color is
            // carried over from the previous schedule.
            listItemView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.schedule_layout, null);
        }
        TextView monday = (TextView) listItemView.findViewById(R.id.group_monday);
        TextView tuesday = (TextView) listItemView.findViewById(R.id.group_tuesday);
        TextView wednesday = (TextView) listItemView.findViewById(R.id.group_wednesday);
        TextView thursday = (TextView) listItemView.findViewById(R.id.group_thursday);
        TextView friday = (TextView) listItemView.findViewById(R.id.group_friday);
        TextView saturday = (TextView) listItemView.findViewById(R.id.group_saturday);
        TextView sunday = (TextView) listItemView.findViewById(R.id.group_sunday);
        MTSchedule currentSchedule = (MTSchedule) getItem(position);
        // indexOf tests whether the digit appears anywhere in the string; getDays must not return
        // null.
        if (currentSchedule.getDays().indexOf("0") != -1) {
            // Monday
            monday.setBackgroundColor(Color.GREEN);

        } else {
            monday.setBackgroundColor(Color.RED);
        }
        // Tuesday to Sunday are "1" to "6", colored the same way
        TextView[] otherDays = {tuesday, wednesday, thursday, friday, saturday, sunday};
        for (int d = 1; d < 7; d++) {
            // d - 1 maps each digit to its slot in the array: for d = 3 the code looks for "3" and
            // colors otherDays[2], which is Thursday.
            otherDays[d - 1].setBackgroundColor(currentSchedule.getDays().indexOf(String.valueOf(d)) != -1 ? Color.GREEN : Color.RED);
        }
        return listItemView;
    }

}
