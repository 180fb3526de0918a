/*
 * Holds a push message's encoded id with its list of services, each a Panel; both are fixed in the
 * constructor and only read back.
 */
package io.repro.android.message.model;

import java.util.List;

public class PushMessage {

    private final String encodedId;
    private final List<Panel> services;

    public PushMessage(String encodedId, List<Panel> services) {
        this.encodedId = encodedId;
        this.services = services;
    }

    public String getEncodedId() {
        return encodedId;
    }

    public List<Panel> getServices() {
        return services;
    }
}
