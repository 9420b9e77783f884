/*
 * Reads the serialized infected-page event from the intent and shows its URL, with two buttons.
 * Block passes the event to the malware engine's block call and records the URL with the antivirus
 * controller. Ignore passes the event to the engine's ignore call. Either button closes the
 * screen.
 */
package com.melnozo.mymobilesecurity.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.InfectedWebPageFoundEvent;

/**
 * Warns of a visited page on the malicious list and lets the user block it or open it anyway.
 */
public class InfectedPageFoundAlertActivity extends BaseTopLevelActivity {

    /**
     * Held in a field so both button listeners act on the event from the launching intent.
     */
    public InfectedWebPageFoundEvent event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_infected_page_alert);
        setTitle(R.string.scan_infected_page_title);
        event = (InfectedWebPageFoundEvent) getIntent().getSerializableExtra("extra-infected-page-event");
        ((TextView) findViewById(R.id.infected_url)).setText(event.getUrl());
        findViewById(R.id.block_page_button).setOnClickListener(v -> {
            IkarusMalwareDetection.blockInfectedPage(event);
            AntiVirusController.getInstance(this).addBlockedURL(event.getUrl());
            finish();
        });
        findViewById(R.id.ignore_page_button).setOnClickListener(v -> {
            IkarusMalwareDetection.ignoreInfectedPage(event);
            finish();
        });
    }
}
