package com.melnozo.mymobilesecurity.events;

/**
 * Posted when an on-demand scan ended without infections.
 */
public class MMSScanSafeEvent {
}
