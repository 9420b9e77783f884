package com.melnozo.mymobilesecurity.events;

/**
 * Posted when a scan was cancelled or found interrupted.
 */
public class MMSScanInterruptedEvent {
}
