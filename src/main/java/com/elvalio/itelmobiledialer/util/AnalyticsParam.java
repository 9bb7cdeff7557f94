/*
 * An immutable pair whose two final fields are set only by the constructor.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * One key/value pair for AnalyticsHelper.logEvent.
 */
public class AnalyticsParam {
    public final String key;
    public final String value;

    public AnalyticsParam(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
