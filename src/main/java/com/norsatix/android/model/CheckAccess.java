/*
 * Holds the check-access reply fields. From the subscription map it derives the membership title
 * and expiry date to show, both taken from the single entry whose date is latest.
 */
package com.norsatix.android.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** The reply of the member API's check-access call. */
public class CheckAccess {

    private boolean ok;
    private String name;
    private boolean access;
    /** Product title -> expiry date. */
    private Map<String, Date> subscriptions;

    public boolean isOk() {
        return ok;
    }

    /** Null for wrong credentials. */
    public String getName() {
        return name;
    }

    public boolean accessGranted() {
        return access;
    }

    public Map<String, Date> getSubscriptions() {
        return subscriptions;
    }

    /** The product title with the latest expiry, "" when none. */
    public String getMembership() {
        Map.Entry<String, Date> latest = latest();
        return latest == null ? "" : latest.getKey();
    }

    /** The latest expiry as yyyy-MM-dd, "" when none. */
    public String getExpiration() {
        Map.Entry<String, Date> latest = latest();
        return latest == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(latest.getValue());
    }

    /**
     * Entries with a null date are ignored, and only a strictly later date replaces the pick. On a
     * tie, the entry met first in the map's iteration order wins. A null map, or one with no dated
     * entry, yields null.
     */
    private Map.Entry<String, Date> latest() {
        Map.Entry<String, Date> latest = null;
        if (subscriptions != null) {
            for (Map.Entry<String, Date> e : subscriptions.entrySet()) {
                if (e.getValue() != null && (latest == null || e.getValue().after(latest.getValue()))) {
                    latest = e;
                }
            }
        }
        return latest;
    }
}
