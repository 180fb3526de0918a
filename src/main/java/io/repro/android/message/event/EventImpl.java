/*
 * Holds one event's name, type, properties and creation time as plain fields, and builds a fixed
 * internal app-launch event of the came-to-foreground type.
 */
package io.repro.android.message.event;

import android.support.annotation.NonNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EventImpl implements Event {
    Date timestamp;
    String name;
    EventType type;
    Map<String, Object> properties;

    public EventImpl(String name, EventType eventType, Map<String, Object> properties) {
        this.name = name;
        // A null map becomes an empty HashMap, so getProperties and toString see no null
        // properties from this constructor.
        this.properties = properties == null ? new HashMap<String, Object>() : properties;
        this.type = eventType;
        // The timestamp records the moment of construction.
        this.timestamp = new Date();
    }

    public static Event createAppLaunchEvent() {
        // Passing null properties gives the launch event an empty map.
        return new EventImpl(
                "___repro___app_launch_and_web_session_start",
                EventType.EventTypeInternalAppCameToForeground,
                null
        );
    }

    @Override
    public EventType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public @NonNull String toString() {
        return String.format(Locale.US, "Type: '%s', Name: '%s', Timestamp: '%s', Properties: %s", type.name(), name, timestamp, properties.toString());
    }
}
