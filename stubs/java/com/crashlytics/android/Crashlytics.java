// Stand-in for the crash-reporting kit handed to Fabric.with; it reports nothing anywhere.
package com.crashlytics.android;

public class Crashlytics {
}
