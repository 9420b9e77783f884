package com.melnozo.mymobilesecurity.events;

/**
 * Posted when the engine accepted a scan.
 */
public class MMSScanStartedEvent {
}
