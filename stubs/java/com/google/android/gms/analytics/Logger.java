/*
 * Stand-in for Google Analytics' Logger: logs nothing, whatever its level.
 */
package com.google.android.gms.analytics;

public class Logger {

    public void setLogLevel(int level) {
    }
}
