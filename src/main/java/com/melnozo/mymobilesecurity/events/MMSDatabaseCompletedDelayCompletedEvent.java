package com.melnozo.mymobilesecurity.events;

/**
 * Posted 20 seconds after a database update completed, when the completion message may go.
 */
public class MMSDatabaseCompletedDelayCompletedEvent {
}
