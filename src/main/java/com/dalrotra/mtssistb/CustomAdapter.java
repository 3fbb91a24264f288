/*
 * Adapts a list of DataModel channel entries to row_item views, each showing a channel name and a
 * display number. A ViewHolder is kept in each row's tag, so recycled rows skip the findViewById
 * lookups. Each bind also stores the channel URL in the holder.
 */
package com.dalrotra.mtssistb;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<DataModel> implements View.OnClickListener{
    public  static String TAG = "MTS_SI";
    /**
     * This is the same list handed to the ArrayAdapter superclass, so both see the same entries.
     */
    private ArrayList<DataModel> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        TextView txtNum;
        String   chUrl;
    }

    public CustomAdapter(ArrayList<DataModel> data, Context context) {
        super(context, R.layout.row_item, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // This expects the clicked view's tag to hold an Integer position; the item looked up is
        // not used beyond this point.
        int position=(Integer) v.getTag();
        DataModel dataModel=getItem(position);

        Log.d(TAG, "KLIK NA NEKO POLJE ");
    }

    /**
     * Records the most recently bound position; getView updates it on every call.
     */
    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A new row is inflated only when no recycled view is offered.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.chanName);
            viewHolder.txtNum = convertView.findViewById(R.id.dispNumber);

            // Storing the holder as the tag lets later reuse skip inflating and finding the views
            // again.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        lastPosition = position;

        viewHolder.txtName.setText(dataModel.getName());
        viewHolder.txtNum.setText(dataModel.getDispNumber());
        // The URL is overwritten on every rebind, so a recycled holder always carries its current
        // row's URL.
        viewHolder.chUrl = dataModel.getchanUrl();

        return convertView;
    }
}
