/*
 * Generic flavour of the application; it adds no behaviour beyond BaseApp's start-up sequence.
 */
package com.melnozo.mymobilesecurity.application;

public class MyMobileSecurityApp extends BaseApp {

    public  static final String FLAVOUR_NAME = "generic";

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
