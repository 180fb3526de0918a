/*
 * Decides whether an event satisfies a message trigger definition. Each abstract trigger kind
 * keeps its configuration in protected fields that subclasses fill in, and matches inspects one
 * event at a time, first filtering by event name or event type and then comparing properties or
 * counts. Only the occurrence kind keeps state between calls, a counter that advances on each
 * event with a matching name. TriggerType and the comparator enums turn the definition's strings
 * into constants and throw IllegalArgumentException on anything unrecognised, including null.
 */
package io.repro.android.message.event;

import android.support.annotation.NonNull;

import io.repro.android.ErrorLogger;
import io.repro.android.Logger;
import io.repro.android.NumberUtils;

import java.io.Serializable;
import java.util.Locale;

public interface Trigger extends Serializable {
    boolean matches(Event event);

    /**
     * Shared base holding what a trigger is attached to; setTarget stores the target type and id,
     * and the id appears in each toString. Both fields stay null until setTarget is called.
     */
    abstract class AbstractTrigger implements Trigger {
        protected TriggerTargetType targetType;
        protected String triggerId;

        public void setTarget(TriggerTargetType targetType, String targetId) {
            this.targetType = targetType;
            this.triggerId = targetId;
        }
    }

    enum TriggerType {
        TriggerTypeSingleEvent,
        TriggerTypeEventOccurrence,
        TriggerTypeEventProperty,
        TriggerTypeEventSetUserProfile,
        ;

        /**
         * Matches the definition's type string exactly and case-sensitively, e.g. "event_property"
         * gives TriggerTypeEventProperty; null or any other text throws IllegalArgumentException
         * rather than returning a default.
         */
        public static TriggerType fromString(String type) {
            if (type == null) {
                throw new IllegalArgumentException("Not a valid TriggerType: 'null'");
            } else if (type.equals("event")) {
                return TriggerTypeSingleEvent;
            } else if (type.equals("event_occurrence")) {
                return TriggerTypeEventOccurrence;
            } else if (type.equals("event_property")) {
                return TriggerTypeEventProperty;
            } else if (type.equals("set_user_profile")) {
                return TriggerTypeEventSetUserProfile;
            } else {
                throw new IllegalArgumentException("Not a valid TriggerType: " + type);
            }
        }
    }

    abstract class SingleEventTrigger extends AbstractTrigger implements
            Trigger {
        protected String eventName;

        @Override
        public boolean matches(Event event) {
            // Only the name is compared, ignoring type and properties; eventName must be set
            // beforehand or this throws NullPointerException.
            return this.eventName.equals(event.getName());
        }

        @Override
        public @NonNull String toString() {
            return String.format(
                    Locale.US,
                    "TriggerType::SingleEvent:\n    id: %s\n    event_name: %s",
                    triggerId,
                    eventName
            );
        }
    }

    abstract class EventOccurrenceTrigger extends AbstractTrigger implements
            Trigger {
        protected String eventName;
        /**
         * Target count; the factory rejects values below 2.
         */
        protected long occurrence;
        protected OccurrenceComparator comparator;
        /**
         * Per-instance tally of name-matched events; nothing here resets it, so it keeps growing
         * across calls.
         */
        private long count = 0L;

        @Override
        public boolean matches(Event event) {
            // Return early if event names do not match
            if (!this.eventName.equals(event.getName()))
                return false;

            // Increase tracked occurences
            Logger.verbose(String.format(Locale.US, "Advance Trigger state (occurrence) from %d -> %d with limit %d", count, count + 1, occurrence));
            // Counting happens before the comparison, so the event that reaches the limit is
            // itself counted.
            count++;

            // Perform comparison
            switch (comparator) {
                case Equal:
                    // Equal fires on exactly one event: with occurrence 3 the first and second
                    // name matches return false, the third returns true, and the fourth and later
                    // return false again because count has passed 3.
                    return count == occurrence;
                default:
                    return false;
            }
        }

        @Override
        public @NonNull String toString() {
            return String.format(
                    Locale.US,
                    "TriggerType::EventOccurrence:\n    id: %s\n    event_name: %s\n    occurrence: %d\n    cmp_op: %s",
                    triggerId,
                    eventName,
                    occurrence,
                    comparator.name()
            );
        }

        public enum OccurrenceComparator {
            Equal;

            /**
             * Only "equals" is accepted; null or other text throws IllegalArgumentException.
             */
            public static OccurrenceComparator fromString(String cmpType) {
                if (cmpType == null) {
                    throw new IllegalArgumentException("Not a valid ComparisonOperatorType: 'null'");
                }else if (cmpType.equals("equals")) {
                    return Equal;
                } else {
                    throw new IllegalArgumentException("Not a valid ComparisonOperator: " + cmpType);
                }
            }
        }
    }

    abstract class EventPropertyTrigger extends AbstractTrigger implements
            Trigger {
        protected String eventName;
        protected String propertyName;
        protected String propertyValue;
        protected PropertyComparator comparator;

        private boolean compareAsDouble(Object eventPropertyValue) {
            Double valueFromEvent = NumberUtils.toDouble(eventPropertyValue);
            Double valueFromTrigger = NumberUtils.toDouble(propertyValue);

            if(!NumberUtils.isValidDouble( valueFromEvent ) || !NumberUtils.isValidDouble(valueFromTrigger)) {
                Logger.debug(String.format(
                        Locale.US,
                        "event property value or trigger value were not converted to valid Double for TriggerEventProperty, event " +
                                "property: %s, trigger value: %s",
                        eventPropertyValue,
                        propertyValue
                ));
                return false;
            }

            Logger.debug(String.format(
                    Locale.US,
                    "Compare as DOUBLE type %.3f with %.3f via operator %s",
                    valueFromEvent,
                    valueFromTrigger,
                    comparator.name()
            ));
            // Double.compareTo gives the sign every comparator reads, so event "10" against
            // trigger "9" yields a positive result and MoreThanOrEqual matches as a numeric
            // comparison. Contains has no case here and ends in false.
            int comparisonResult = valueFromEvent.compareTo(valueFromTrigger);
            switch (comparator) {
                case Equal:
                    return comparisonResult == 0;
                case NotEqual:
                    return comparisonResult != 0;
                case MoreThanOrEqual:
                    return comparisonResult >= 0;
                case LessThanOrEqual:
                    return comparisonResult <= 0;
            }
            return false;
        }

        /**
         * Used for Equal, NotEqual and Contains on String values, and for Contains on Number
         * values; a Number becomes text via String.valueOf, so a Double 3.0 becomes "3.0" and
         * contains the trigger text "3".
         */
        private boolean compareAsString(Object eventPropertyValue) {
            final String valueFromEvent;
            if(eventPropertyValue instanceof String) {
                valueFromEvent = (String) eventPropertyValue;
            }else if (eventPropertyValue instanceof Number) {
                valueFromEvent = String.valueOf(eventPropertyValue);
            }else {
                // Any other value type is reported and never matches.
                ErrorLogger.report("Event Property Value must be either String or Number class. It was: "+eventPropertyValue);
                return false;
            }
            Logger.debug(String.format(
                    Locale.US,
                    "Compare as STRING type %s with %s via operator %s",
                    valueFromEvent,
                    propertyValue,
                    comparator.name()
            ));
            switch (comparator) {
                case Equal:
                    // Equal is an exact, case-sensitive text match, so "1" and "1.0" differ here.
                    return valueFromEvent.equals(propertyValue);
                case NotEqual:
                    return !valueFromEvent.equals(propertyValue);
                case Contains:
                    return valueFromEvent.contains(propertyValue);
                // matches sends the ordering comparators to compareAsDouble instead.
                default: return false;
            }
        }

        @Override
        public boolean matches(Event event) {
            // Return early if event names do not match
            if (!this.eventName.equals(event.getName())) {
                return false;
            }

            // Get Event property
            Object eventPropertyValue = event.getProperties().get(propertyName);

            // Return early if event does not contain property
            if (eventPropertyValue == null) {
                // A missing or null-valued property counts as not equal to anything, so only
                // NotEqual matches; Contains and the ordering comparators fail.
                return comparator == PropertyComparator.NotEqual;
            }
            // String values compare numerically only for the two ordering comparators; Equal,
            // NotEqual and Contains compare text.
            if(eventPropertyValue instanceof String){
                if((comparator == PropertyComparator.MoreThanOrEqual) || (comparator == PropertyComparator.LessThanOrEqual ) ) {
                    return compareAsDouble(eventPropertyValue);
                }else{
                    return compareAsString(eventPropertyValue);
                }
            }else if (eventPropertyValue instanceof Number) {
                // Number values compare as text only for Contains; every other comparator compares
                // numerically, so an Integer 5 equals trigger "5.0" when both convert to 5.0.
                if (comparator == PropertyComparator.Contains) {
                    return compareAsString(eventPropertyValue);
                } else {
                    return compareAsDouble(eventPropertyValue);
                }
            }
            // Any other value type, such as Boolean, is logged and never matches.
            Logger.error(String.format(
                    Locale.US,
                    "Event property values must be either String or Number subclass. Was: %s",
                    eventPropertyValue.getClass().getSimpleName()
            ));
            return false;
        }

        @Override
        public @NonNull String toString() {
            return String.format(
                    Locale.US,
                    "TriggerType::EventProperty:\n    id: %s\n    event_name: %s\n    property_name: %s\n    property_value: %s\n   cmp_op: %s",
                    triggerId,
                    eventName,
                    propertyName,
                    propertyValue,
                    comparator.name()
            );
        }

        public enum PropertyComparator {
            Equal,
            NotEqual,
            MoreThanOrEqual,
            LessThanOrEqual,
            Contains,
            ;

            /**
             * Accepted strings are equals, does_not_equal, more_than_or_equal, less_than_or_equal
             * and contains; null or anything else throws IllegalArgumentException.
             */
            public static PropertyComparator fromString(String cmpType) {
                if (cmpType == null) {
                    throw new IllegalArgumentException("Not a valid ComparisonOperatorType: 'null'");
                }else if (cmpType.equals("equals")) {
                    return Equal;
                } else if (cmpType.equals("does_not_equal")) {
                    return NotEqual;
                } else if(cmpType.equals("more_than_or_equal")) {
                    return MoreThanOrEqual;
                } else if(cmpType.equals("less_than_or_equal")) {
                    return LessThanOrEqual;
                } else if(cmpType.equals("contains")) {
                    return Contains;
                } else {
                    throw new IllegalArgumentException("Not a valid ComparisonOperator: " + cmpType);
                }
            }
        }
    }

    abstract class SetUserProfileTrigger extends AbstractTrigger implements Trigger {
        protected String profileName;
        protected String profileValue;

        @Override
        public boolean matches(Event event) {
            // Only set-user-profile events are considered; the event name is not checked, and the
            // profile key is read from the properties instead.
            if (event.getType() != Event.EventType.EventTypeInternalSetUserProfile) {
                return false;
            }

            // Check event props
            final Object eventPropKey = event.getProperties().get("key");
            final Object eventPropPropType = event.getProperties().get("type");
            final Object eventPropValue = event.getProperties().get("value");
            // All three properties are required; if any is absent or null the event is reported as
            // malformed and does not match.
            if (eventPropKey == null || eventPropPropType == null || eventPropValue == null) {
                ErrorLogger.report(
                        "SetUserProfile event properties must contain keys: 'key', 'type' and 'value'. But was: " + event.getProperties()
                );
                return false;
            }
            if(!(eventPropKey instanceof String)){
                ErrorLogger.report(
                        "SetUserProfileEvent'key must be String. But was: " + eventPropKey
                );
                return false;
            }

            // The key is matched before the type is validated, so events for other profile keys
            // return here without any report about their type.
            if(!profileName.equals(eventPropKey)){
                return false;
            }
            if(!(eventPropPropType instanceof String)){
                ErrorLogger.report(
                        "SetUserProfileEvent'property must be String. But was: " + eventPropPropType
                );
                return false;
            }
            boolean isMatch;
            final String propType = (String) eventPropPropType;
            // "string" needs a String value and an exact equals; a non-String value under "string"
            // falls through to the warning branch.
            if(propType.equals("string") && (eventPropValue instanceof String)){
                isMatch = this.profileValue.equals(eventPropValue);
                Logger.debug(String.format(
                        Locale.US,
                        "Will compare: %s == %s Results: %s",
                        eventPropValue,
                        profileValue,
                        isMatch ? "TRUE" : "FALSE"
                ));
            } else if (propType.equals("int") || propType.equals("decimal")){
                // "int" and "decimal" compare as numbers, so event value 10 and trigger text
                // "10.0" match when both convert to 10.0; a failed conversion returns false before
                // any comparison.
                final Double valueFromEvent = NumberUtils.toDouble(eventPropValue);
                final Double valueFromTrigger = NumberUtils.toDouble(profileValue);
                if (!NumberUtils.isValidDouble(valueFromEvent) || !NumberUtils.isValidDouble(valueFromTrigger)) {
                    Logger.debug(String.format(
                            Locale.US,
                            "SetUserProfile event property value or trigger value were not converted to valid Double, event " +
                                    "property: %s, trigger value: %s",
                            eventPropValue,
                            profileValue
                    ));
                    return false;
                }
                isMatch = valueFromEvent.compareTo(valueFromTrigger)==0;
                Logger.debug(String.format(
                        Locale.US,
                        "Will compare: %s == %s Results: %s",
                        eventPropValue,
                        profileValue,
                        isMatch ? "TRUE" : "FALSE"
                ));
            }else{
                // Unknown property types end here and are logged as a warning rather than reported
                // as errors.
                Logger.warn(
                        String.format(
                                Locale.US,
                                "Failed to compare '%s'::(%s) == '%s'::(%s) (PropType was: '%s')",
                                profileValue,
                                profileValue.getClass().getSimpleName(),
                                eventPropValue,
                                eventPropValue.getClass().getSimpleName(),
                                propType
                        )
                );
                isMatch = false;
            }
            return isMatch;
        }

        @Override
        public @NonNull String toString() {
            return String.format(
                    Locale.US,
                    "TriggerType::SetUserProfile:\n    id: %s\n    key: %s\n    value: %s",
                    triggerId,
                    profileName,
                    profileValue
            );
        }
    }

    /**
     * Set through setTarget; the factory assigns TriggerTargetTypeInAppMessage.
     */
    enum TriggerTargetType {
        TriggerTargetTypeUnknown,
        TriggerTargetTypeInAppMessage,
    }
}
