/*
 * Fills two lists: the operation log through OperationLogAdaptor, and the controller's threat
 * logs. Each threat row shows the infected item, plus a detail line with the signature, the
 * formatted log date and Helper.getTimeScaned's text for the same log time.
 */
package com.melnozo.mymobilesecurity.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.adaptor.OperationLogAdaptor;
import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.model.ThreatLog;
import com.melnozo.mymobilesecurity.utils.Helper;

import java.util.Date;

/**
 * The log of scans and database updates, and the threats found, newest first.
 */
public class ScanLogActivity extends BaseSideMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_scan_log);
        ((ListView) findViewById(R.id.operation_log_list)).setAdapter(new OperationLogAdaptor(this));
        ((ListView) findViewById(R.id.threat_log_list)).setAdapter(new ArrayAdapter<ThreatLog>(this,
                android.R.layout.simple_list_item_2, android.R.id.text1, AntiVirusController.getInstance(this).getThreatLogs()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ThreatLog threat = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(threat.getInfectedItem());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.scan_log_threat_detail,
                        threat.getSignature(), Helper.getLogDateAsString(getContext(), new Date(threat.getLogTime())),
                        Helper.getTimeScaned(getContext(), threat.getLogTime())));
                return row;
            }
        });
    }
}
