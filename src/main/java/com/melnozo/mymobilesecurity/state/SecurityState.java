package com.melnozo.mymobilesecurity.state;

/**
 * The device's protection state, worst first.
 */
public enum SecurityState {
    VIRUS_INFECTION_FOUND,
    NO_DATABASE,
    PROTECTION_OFF,
    SAFE
}
