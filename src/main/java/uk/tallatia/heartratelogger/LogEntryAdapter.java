/*
 * Shows a list of LogEntry items, one log_item row each, with the time formatted as a date string
 * next to the entry text. The list passed in is both handed to ArrayAdapter and kept as entryList,
 * and getView reads from entryList by position.
 */
package uk.tallatia.heartratelogger;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogEntryAdapter extends ArrayAdapter<LogEntry>{

    private List<LogEntry> entryList = new ArrayList<>();
    private Context mContext;

    public LogEntryAdapter(@NonNull Context context, ArrayList<LogEntry> e) {
        super(context, 0 , e);
        this.mContext = context;
        this.entryList = e;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View listItem = convertView;
        // The row is inflated against the parent without attaching it, so it gets the list's
        // layout params; a recycled row skips this step.
        if(listItem == null)
            listItem = LayoutInflater.from(mContext).inflate(R.layout.log_item,parent,false);

        LogEntry currentEntry = entryList.get(position);

        TextView textTime = (TextView) listItem.findViewById(R.id.textView_time);
        // Times are in seconds, and the 1000L factor keeps the multiply in long, so large
        // timestamps do not overflow before reaching Date.
        long t = currentEntry.getTime() * 1000L;

        Date d = new Date(t);
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        textTime.setText(df2.format(d));

        TextView textReading = (TextView) listItem.findViewById(R.id.textView_reading);
        textReading.setText(currentEntry.getEntry());

        return listItem;

    }
}
