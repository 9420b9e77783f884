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

/**
 * Lists operation log entries. Each key is a time in milliseconds stored as a string, and each
 * value is a status name.
 */
public class OperationLogAdaptor extends BaseAdapter {
	
	public Context context;
	public Map logMap;
    public List<String> sortedKeys = new ArrayList<>();
	public OperationLogAdaptor(Context context) {
		this.context = context; 
		logMap = LogPreferencesHelper.getInstance(context).getAll();
		if (logMap != null) {
            Object[] key = logMap.keySet().toArray();
            List<String> list = new ArrayList<>();
            for (int i = 0; i < logMap.keySet().size(); i++) {
                list.add(key[i].toString());
            }
            // Keys are sorted as strings and then copied in reverse, so the list runs newest
            // first. This matches numeric order only while all keys have the same number of
            // digits: "999" sorts after "1000".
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
	public Object getItem(int arg0) {
		return sortedKeys != null ? sortedKeys.get(arg0) : null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		LogItemHolder logItemHolder;
		
		// A new row is inflated when there is no view to reuse, or when the recycled view carries
		// a tag of another type.
		if(arg1 == null || arg1.getTag() == null || !(arg1.getTag() instanceof LogItemHolder)){
			LayoutInflater inflater = LayoutInflater.from(arg2.getContext());
			arg1 = inflater.inflate(R.layout.operation_log_list_item, null, false);
			logItemHolder = new LogItemHolder();
			logItemHolder.scannedDate = (TextView) arg1.findViewById(R.id.scanned_date);
			logItemHolder.scanTime = (TextView) arg1.findViewById(R.id.scan_time);
			logItemHolder.itemContainer = arg1.findViewById(R.id.operation_log_item_container);
			logItemHolder.statusLabel = (TextView) arg1.findViewById(R.id.status_label);
			logItemHolder.statusIcon = (ImageView)arg1.findViewById(R.id.icon_state_view);
		}else{
			logItemHolder = (LogItemHolder)arg1.getTag();
		}

		// The key is parsed back to a number. A key that is not numeric throws
		// NumberFormatException.
		Long longDate = Long.parseLong(getItem(arg0).toString());
		if(longDate != null){

            logItemHolder.scannedDate.setText(Helper.getLogDateAsString(context, new Date(longDate)));
            logItemHolder.scanTime.setText(Helper.getTimeScaned(context, longDate));
            // The status is looked up by the number's string form, which equals the key when the
            // key has no leading zeros or sign.
            String status = (String) logMap.get(longDate.toString());

            // A status not in this list leaves the label and icon that the reused view showed
            // last.
            if (status.equals("scan_interrupted")) {
                logItemHolder.statusLabel.setText(R.string.operation_log_scan_stop_status);
                logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_scan_stopped);
            } else if (status.equals("scan_started")) {
                logItemHolder.statusLabel.setText(R.string.operation_log_scan_start_status);
                logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_scan_started);
            } else if (status.equals("scan_started_auto")) {
                logItemHolder.statusLabel.setText(R.string.operation_log_scan_start_status_auto);
                logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_scan_started);
            } else if (status.equals("scan_started_custom")) {
                logItemHolder.statusLabel.setText(R.string.operation_log_scan_start_status_custom);
                logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_scan_started);
            } else if (status.equals("scan_started_full")) {
                logItemHolder.statusLabel.setText(R.string.operation_log_scan_start_status_full);
                logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_scan_started);
            } else if(status.equals("scan_completed_uninterrupted")){
				logItemHolder.statusLabel.setText(R.string.operation_log_scan_completed_status);
				logItemHolder.statusIcon.setImageResource(R.drawable.ic_scan_completed);
			}else if(status.equals("db_update_started")){
				logItemHolder.statusLabel.setText(R.string.operation_log_update_database_status);
				logItemHolder.statusIcon.setImageResource(R.drawable.log_ic_update_virus);
			}else if(status.equals("db_update_completed")){
				logItemHolder.statusLabel.setText(R.string.operation_log_update_database_successful_status);
				logItemHolder.statusIcon.setImageResource(R.drawable.ic_scan_completed);
			}
		}
		// Backgrounds alternate by position, so neighbouring rows differ.
		if(arg0%2==0){
			logItemHolder.itemContainer.setBackgroundResource(R.color.mms_even_item);
		}else{
			logItemHolder.itemContainer.setBackgroundResource(R.color.mms_odd_item);
		}

		// The tag is set on every call so that a freshly inflated row is recognised when it is
		// reused.
		arg1.setTag(logItemHolder);
		
		return arg1;
	}
	
	
	public class LogItemHolder{ 

		public ImageView statusIcon;
		public View itemContainer; 
		public TextView statusLabel; 
		public TextView scannedDate; 
		public TextView scanTime; 
	}

}
