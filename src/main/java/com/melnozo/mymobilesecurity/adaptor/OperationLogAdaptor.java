/*
 * Lists the stored operation log newest first, one row per entry, each with a date, a time, a
 * status label and an icon. The constructor reads all entries from LogPreferencesHelper once,
 * sorts their keys as strings and copies them backwards into sortedKeys. getView later parses each
 * key as a millisecond timestamp and looks up its status in the same logMap snapshot. Entries
 * logged after construction appear only in a newly built adapter.
 */
package com.melnozo.mymobilesecurity.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.preferences.LogPreferencesHelper;
import com.melnozo.mymobilesecurity.utils.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OperationLogAdaptor extends BaseAdapter {
	
	public Context context;
	/**
	 * Snapshot of the log, keyed by timestamp text with a status string as the value. getView
	 * reads it again to find each row's status.
	 */
	public Map logMap;
    /**
     * Keys in descending string order. This is newest first only while all timestamps have the
     * same number of digits, because the sort compares characters, not numbers.
     */
    public List<String> sortedKeys = new ArrayList<>();
	public OperationLogAdaptor(Context context) {
		this.context = context; 
		logMap = LogPreferencesHelper.getInstance(context).getAll();
		if (logMap != null) {
            // The key array and keySet come from the same map with no change in between, so the
            // loop bound matches the array length.
            Object[] keys = logMap.keySet().toArray();
            List<String> list = new ArrayList<>();
            for (int i = 0; i < logMap.keySet().size(); i++) {
                list.add(keys[i].toString());
            }
            // An ascending sort followed by a backwards copy gives descending order. For example,
            // keys "100" and "200" end with "200" at position 0.
            Collections.sort(list);
            for (int i = list.size() - 1; i >= 0; i--) {
                sortedKeys.add(list.get(i));
            }
        }

	}

	@Override
	public int getCount() {
		
		return sortedKeys != null ? sortedKeys.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return sortedKeys != null ? sortedKeys.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogItemHolder logItemHolder;
		
		// A new row and holder are built when there is no view to recycle or the recycled view
		// carries no LogItemHolder tag.
		if(convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof LogItemHolder)){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Inflated without a parent, so the root's layout params are not resolved against the
			// list.
			convertView = inflater.inflate(R.layout.operation_log_list_item, null, false);
			logItemHolder = new LogItemHolder();
			logItemHolder.scannedDate = convertView.findViewById(R.id.scanned_date);
			logItemHolder.scanTime = convertView.findViewById(R.id.scan_time);
			logItemHolder.itemContainer = convertView.findViewById(R.id.operation_log_item_container);
			logItemHolder.statusLabel = convertView.findViewById(R.id.status_label);
			logItemHolder.statusIcon = convertView.findViewById(R.id.icon_state_view);
		}else{
			logItemHolder = (LogItemHolder)convertView.getTag();
		}

		// The key becomes the epoch-millisecond value used for both the date and time labels.
		Long longDate = Long.parseLong(getItem(position).toString());
		if(longDate != null){

            logItemHolder.scannedDate.setText(Helper.getLogDateAsString(context, new Date(longDate)));
            logItemHolder.scanTime.setText(Helper.getTimeScaned(context, longDate));
            // The lookup uses the key rebuilt from the number. For keys written as plain decimal
            // digits this is the same string as the stored key.
            String status = (String) logMap.get(longDate.toString());

            // Each known status chooses a label and an icon. A status that matches none of them
            // leaves whatever the recycled holder showed before.
            if (status.equals(LogPreferencesHelper.LOG_SCAN_INTERRUPTED)) {
                logItemHolder.statusLabel.setText(R.string.operation_log_scan_stop_status);
                logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_scan_stopped);
            } else if (status.equals(LogPreferencesHelper.LOG_SCAN_STARTED)) {
                logItemHolder.statusLabel.setText(R.string.operation_log_scan_start_status);
                logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_scan_started);
            } else if (status.equals(LogPreferencesHelper.LOG_SCAN_AUTO_STARTED)) {
                logItemHolder.statusLabel.setText(R.string.operation_log_scan_start_status_auto);
                logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_scan_started);
            } else if (status.equals(LogPreferencesHelper.LOG_SCAN_CUSTOM_STARTED)) {
                logItemHolder.statusLabel.setText(R.string.operation_log_scan_start_status_custom);
                logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_scan_started);
            } else if (status.equals(LogPreferencesHelper.LOG_SCAN_FULL_STARTED)) {
                logItemHolder.statusLabel.setText(R.string.operation_log_scan_start_status_full);
                logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_scan_started);
            } else if(status.equals(LogPreferencesHelper.LOG_SCAN_COMPLETED_UNINTERRUPTED)){
				logItemHolder.statusLabel.setText(R.string.operation_log_scan_completed_status);
				logItemHolder.statusIcon.setImageResource(R.drawable.ic_scan_completed);
			}else if(status.equals(LogPreferencesHelper.LOG_DB_UPDATE_STARTED)){
				logItemHolder.statusLabel.setText(R.string.operation_log_update_database_status);
				logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_update_virus);
			}else if(status.equals(LogPreferencesHelper.LOG_DB_UPDATE_COMPLETED)){
				logItemHolder.statusLabel.setText(R.string.operation_log_update_database_successful_status);
				logItemHolder.statusIcon.setImageResource(R.drawable.ic_scan_completed);
			}
		}
		// Colours alternate by position parity, so even positions, including the top row 0, get
		// the even colour.
		if(position%2==0){
			logItemHolder.itemContainer.setBackgroundResource(R.color.mms_even_item);
		}else{
			logItemHolder.itemContainer.setBackgroundResource(R.color.mms_odd_item);
		}

		// The tag is set after binding, so the next getView call with this view reuses the holder
		// instead of searching for the child views again.
		convertView.setTag(logItemHolder);
		
		return convertView;
	}
	
	
	/**
	 * Caches a row's child views, which are looked up once when the row is inflated.
	 */
	public class LogItemHolder{ 

		public ImageView statusIcon;
		public View itemContainer; 
		public TextView statusLabel; 
		public TextView scannedDate; 
		public TextView scanTime; 
	}

}
