package com.melnozo.mymobilesecurity.events;

import com.telnolin.android.malwaredetection.Infection;

/**
 * Posted for each infection found by a scan or by monitoring.
 */
public class MMSInfectionFoundEvent {
    public final Infection infection;

    public MMSInfectionFoundEvent(Infection infection) {
        this.infection = infection;
    }

    public Infection getInfection() {
        return infection;
    }
}
