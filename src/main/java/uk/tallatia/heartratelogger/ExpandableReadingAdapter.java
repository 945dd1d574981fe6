/*
 * Feeds an ExpandableListView with readings grouped under header strings. Group rows come from the
 * header list by position, and each header string is the key into the map that holds that group's
 * Reading list. The list widget asks for the counts, then calls getGroupView and getChildView to
 * build or refill rows, and getChildView uses getChild to find its reading. The constructor keeps
 * both collections by reference, so the caller must keep the header list and the map keys in step.
 */
package uk.tallatia.heartratelogger;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ExpandableReadingAdapter extends BaseExpandableListAdapter{

    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child readings keyed by header title
    private HashMap<String, ArrayList<Reading>> _listDataChild;

    public ExpandableReadingAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, ArrayList<Reading>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        // Every header in the list must be a key in this map, because getChild and
        // getChildrenCount look the header up and call a method on the result straight away.
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the position within the group alone, so group 0 child 2 and group 1 child
        // 2 both get id 2.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // get the reading
        final Reading childReading = (Reading) getChild(groupPosition, childPosition);

        // A recycled row is refilled as it is, and list_item is inflated only when no row is
        // offered.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }

        TextView textTime = (TextView) convertView.findViewById(R.id.textView_time);
        // Reading times are stored in seconds, and multiplying by 1000L in long arithmetic gives
        // the milliseconds Date expects. For example, 1,500,000,000 s becomes 1,500,000,000,000
        // ms, which would overflow an int.
        long t = childReading.getTime() * 1000L;

        Date d = new Date(t);
        // The pattern is applied in the device's default time zone, and a new formatter is made
        // for each row.
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        textTime.setText(df2.format(d));

        TextView textReading = (TextView) convertView.findViewById(R.id.textView_reading);
        // The int BPM value is turned into a string first, because setText(int) would treat the
        // number as a resource id.
        textReading.setText(Integer.toString(childReading.getReading()));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are the positions themselves, which matches how getGroup indexes the header
        // list.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        // Bold is set again on every bind, so a recycled header row always ends up bold.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
