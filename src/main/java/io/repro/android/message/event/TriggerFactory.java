/*
 * Turns a message's JSON trigger definition into a configured trigger: parseInAppMessageTrigger
 * reads the "type" string and hands the "condition" object to parseTrigger, which picks the
 * matching implementation, then attaches the message id as an in-app message target. Each
 * implementation's constructor copies its required fields out of the condition with getString or
 * getLong, so a missing key throws JSONException, while unsupported values throw
 * IllegalArgumentException.
 */
package io.repro.android.message.event;

import org.json.JSONException;
import org.json.JSONObject;

// Creates trigger implementations from their JSON definitions.
public final class TriggerFactory {
    private static Trigger.AbstractTrigger parseTrigger(Trigger.TriggerType type, JSONObject jTrigger) throws JSONException{
        switch (type) {
            case TriggerTypeSingleEvent:
                return new SingleEventTriggerImpl(jTrigger);
            case TriggerTypeEventOccurrence: {
                // Occurrence triggers are built only for the "session" evaluation type; any other
                // value is rejected.
                String subType = jTrigger.getString("evaluation_type");
                if (!subType.equals("session")) {
                    throw new IllegalArgumentException("EventOccurrence Trigger sub-type not supported. 'evaluation_type' == " + jTrigger.getString("evaluation_type"));
                }
                return new EventOccurrenceTriggerImpl(jTrigger);
            }
            case TriggerTypeEventProperty:
                return new EventPropertyTriggerImpl(jTrigger);
            case TriggerTypeEventSetUserProfile: {
                return new SetUserProfileTriggerImpl(jTrigger);
            }
            default:
                throw new IllegalArgumentException("Trigger type not supported: " + type.toString());
        }
    }

    public static Trigger parseInAppMessageTrigger(String messageId, JSONObject jMessage) throws JSONException {
        Trigger.AbstractTrigger trigger = parseTrigger(
                Trigger.TriggerType.fromString(jMessage.getString("type")),
                jMessage.getJSONObject("condition")
        );
        // setTarget runs after construction, so a trigger returned here carries the message id for
        // toString.
        trigger.setTarget(Trigger.TriggerTargetType.TriggerTargetTypeInAppMessage, messageId);
        return trigger;
    }

    public static class SetUserProfileTriggerImpl extends Trigger.SetUserProfileTrigger {
        public SetUserProfileTriggerImpl(JSONObject jTrigger) throws JSONException {
            this.profileName = jTrigger.getString("user_profile_name");
            // The profile value stays text and is parsed according to the event's declared type at
            // match time.
            this.profileValue = jTrigger.getString("user_profile_value");
        }
    }

    public static class EventOccurrenceTriggerImpl extends Trigger.EventOccurrenceTrigger {
        public EventOccurrenceTriggerImpl(JSONObject jTrigger) throws JSONException {
            this.eventName = jTrigger.getString("event_name");
            this.occurrence = jTrigger.getLong("occurrence");
            // Occurrence 0 or 1 is rejected, so at least two matching events are needed before the
            // trigger fires.
            if (this.occurrence < 2) {
                throw new IllegalArgumentException("TriggerEventOccurrence::occurrence should never be below 2. Was: " + this.occurrence);
            }
            this.comparator = Trigger.EventOccurrenceTrigger.OccurrenceComparator.fromString(jTrigger.getString("evaluation_comparator"));
        }
    }

    public static class EventPropertyTriggerImpl extends Trigger.EventPropertyTrigger {
        public EventPropertyTriggerImpl(JSONObject jTrigger) throws JSONException {
            eventName = jTrigger.getString("event_name");
            propertyName = jTrigger.getString("property_name");
            // The comparison value is kept as text; the trigger converts it to a number only when
            // a numeric comparison is chosen.
            propertyValue = jTrigger.getString("property_value");
            comparator = PropertyComparator.fromString(jTrigger.getString("evaluation_comparator"));
        }
    }

    public static class SingleEventTriggerImpl extends Trigger.SingleEventTrigger {
        public SingleEventTriggerImpl(JSONObject jTrigger) throws JSONException {
            this.eventName = jTrigger.getString("event_name");
        }
    }
}
