/*
 * Turns each Reading into a list row showing its formatted timestamp and its value. The list given
 * to the constructor backs both ArrayAdapter's item count and the rows that getView draws.
 */
package uk.tallatia.heartratelogger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// This is the class that adapts a list of readings to something that can be shown in the listview
public class ReadingAdapter extends ArrayAdapter<Reading> {
    private Context mContext;
    private List<Reading> readingsList=new ArrayList<>();

    /**
     * The same list is passed to super and kept in readingsList, so positions in getView match the
     * adapter's count.
     */
    public ReadingAdapter(Context context, ArrayList<Reading> list) {
        super(context, 0, list);
        this.mContext = context;
        this.readingsList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and a new row is inflated only when none is given. Both
        // text views are always set, so a reused row never keeps old values.
        View listItem = convertView;
        if (listItem == null)
            listItem = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);

        Reading reading = readingsList.get(position);

        TextView time = (TextView)listItem.findViewById(R.id.textView_time);
        // getTime() is in seconds, so it is multiplied by 1000 for Date.
        Date readingTime=new Date(reading.getTime() * 1000);
        // This uses the device's default time zone and locale.
        SimpleDateFormat shortenedDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String readingTimeString = shortenedDateFormat.format(readingTime);
        time.setText(readingTimeString);

        TextView readingTextView = (TextView)listItem.findViewById(R.id.textView_reading);
        // A reading of 72 shows as "72".
        readingTextView.setText(Integer.toString(reading.getReading()));
        return listItem;
    }
}
