package com.melnozo.mymobilesecurity.events;

/**
 * Posted when the engine refused to start a scan.
 */
public class MMSScanStartFailedEvent {
}
