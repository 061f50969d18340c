/*
 * Turns each Firmware into a list row showing its name and date. Row views are recycled, and a
 * ViewHolder kept in each view's tag avoids repeated view lookups.
 */
package com.eldetix.stmanager.entities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldetix.stmanager.R;

import java.util.List;

public class FirmwareAdapter extends ArrayAdapter<Firmware> {
    /**
     * The row layout id from the caller. It must contain txt_firmware_name and txt_date.
     */
    private int resourceId;

    public FirmwareAdapter(Context context, int textViewResourceId, List<Firmware> firmwares){
        super(context,textViewResourceId,firmwares);
        resourceId = textViewResourceId;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Firmware firmware = getItem(position);
        ViewHolder holder;
        // A row is inflated only when the ListView has no recycled view to offer. Otherwise the
        // holder saved in the tag is reused.
        if (convertView == null){
            // attachToRoot is false because the ListView attaches the returned row itself.
            convertView = LayoutInflater.from(getContext()).inflate(resourceId,parent,false);
            holder = new ViewHolder();
            holder.firmwareName = convertView.findViewById(R.id.txt_firmware_name);
            holder.date = convertView.findViewById(R.id.txt_date);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.firmwareName.setText(firmware.getName());
        holder.date.setText(firmware.getDate());

        return convertView;
    }



    /**
     * Caches the two TextViews of one row view.
     */
    private class ViewHolder{
        TextView firmwareName;
        TextView date;
    }
}
