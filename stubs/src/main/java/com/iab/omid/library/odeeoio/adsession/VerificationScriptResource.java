/*
 * Stand-in for the OM SDK (Open Measurement) partner build that the measurement code imports; it is
 * not served by any registry. Only the members the code calls. The session keeps its state
 * (registered view, friendly obstructions, started, events, finished) so a run can print it.
 */
package com.iab.omid.library.odeeoio.adsession;

import java.net.URL;

/** A verification script to load in the session: its URL, and the vendor's key and parameters. */
public final class VerificationScriptResource {
    private final String vendorKey;
    private final URL url;
    private final String parameters;

    private VerificationScriptResource(String vendorKey, URL url, String parameters) {
        this.vendorKey = vendorKey;
        this.url = url;
        this.parameters = parameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL url, String parameters) {
        if (vendorKey == null || vendorKey.isEmpty() || url == null || parameters == null || parameters.isEmpty()) {
            throw new IllegalArgumentException("vendorKey, url and parameters are required");
        }
        return new VerificationScriptResource(vendorKey, url, parameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL url) {
        if (url == null) {
            throw new IllegalArgumentException("url is required");
        }
        return new VerificationScriptResource(null, url, null);
    }

    @Override
    public String toString() {
        return vendorKey == null ? url.toString() : vendorKey + "@" + url + "?" + parameters;
    }
}
