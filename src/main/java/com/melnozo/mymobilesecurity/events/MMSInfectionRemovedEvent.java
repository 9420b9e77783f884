package com.melnozo.mymobilesecurity.events;

/**
 * Posted when an infection was removed.
 */
public class MMSInfectionRemovedEvent {
}
