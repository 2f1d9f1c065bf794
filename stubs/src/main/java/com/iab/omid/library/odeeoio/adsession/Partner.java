/*
 * Stand-in for the OM SDK (Open Measurement) partner build that the measurement code imports; it is
 * not served by any registry. Only the members the code calls. The session keeps its state
 * (registered view, friendly obstructions, started, events, finished) so a run can print it.
 */
package com.iab.omid.library.odeeoio.adsession;

/** The integration partner: its name and version. */
public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.isEmpty() || version == null || version.isEmpty()) {
            throw new IllegalArgumentException("Partner name and version are required");
        }
        return new Partner(name, version);
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
