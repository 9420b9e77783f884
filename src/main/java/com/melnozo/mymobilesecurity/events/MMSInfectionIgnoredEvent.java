package com.melnozo.mymobilesecurity.events;

/**
 * Posted when the engine's ignore list changed.
 */
public class MMSInfectionIgnoredEvent {
}
