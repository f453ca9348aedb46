package com.selririx.praiseandworshipsong;

import android.app.Application;

/**
 * Stand-in for the push-notification SDK's base Application class, which is not available here.
 * It is a plain Application; AndromoApplication calls only the framework's own lifecycle methods.
 */
public class AirBopApplication extends Application {
}
