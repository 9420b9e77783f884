package com.melnozo.mymobilesecurity.events;

/**
 * Posted 20 seconds after a clean scan, when the completion message may go.
 */
public class MMSScanCompletedDelayCompletedEvent {
}
