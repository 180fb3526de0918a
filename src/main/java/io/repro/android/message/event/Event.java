/*
 * Defines the read-only shape of a tracked event: a type, a name, a property map and a timestamp.
 */
package io.repro.android.message.event;

import java.util.Date;
import java.util.Map;

public interface Event {
    EventType getType();

    String getName();

    Map<String, Object> getProperties();

    Date getTimestamp();

    /**
     * SetUserProfile triggers match only events of EventTypeInternalSetUserProfile.
     */
    enum EventType {
        EventTypeUnknown,
        EventTypeStandard,
        EventTypeCustom,
        EventTypeInternalFirstLaunch,
        EventTypeInternalAppCameToForeground,
        EventTypeInternalSetUserProfile,
        EventTypeInternalRemoteConfigActivated,
    }
}
