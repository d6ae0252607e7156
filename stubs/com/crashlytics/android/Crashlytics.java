/*
 * Stand-in for the Crashlytics crash-reporting kit (not served by any package registry): the app
 * only creates it and hands it to Fabric.with.
 */
package com.crashlytics.android;

public class Crashlytics {
}
