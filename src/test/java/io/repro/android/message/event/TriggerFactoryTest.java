/*
 * Checks how TriggerFactory turns an in-app message's trigger JSON into a Trigger, and how each
 * trigger type matches events. parse builds the JSON with single quotes, which org.json accepts.
 * event builds an EventImpl from alternating keys and values: a custom event when it has a name,
 * and a set-user-profile event when the name is null. The tests cover the four accepted types, the
 * property comparators on strings and numbers, profile matching by declared type, and input the
 * factory must refuse with IllegalArgumentException.
 */
package io.repro.android.message.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TriggerFactoryTest {

    private static Trigger parse(String type, String condition) throws JSONException {
        return TriggerFactory.parseInAppMessageTrigger("msg1",
                new JSONObject("{'type':'" + type + "','condition':{" + condition + "}}"));
    }

    /**
     * Expects an even number of arguments, with each key cast to String.
     */
    private static Event event(String name, Object... keysAndValues) {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // A null name marks a profile update, whose key, type and value travel as properties.
        Event.EventType type = name == null ? Event.EventType.EventTypeInternalSetUserProfile
                : Event.EventType.EventTypeCustom;
        return new EventImpl(name, type, properties);
    }

    private static Trigger property(String comparator, String value) throws JSONException {
        return parse("event_property", "'event_name':'buy','property_name':'item','property_value':'"
                + value + "','evaluation_comparator':'" + comparator + "'");
    }

    @Test
    public void parsesAllFourTypesAndMatchesEvents() throws JSONException {
        Trigger single = parse("event", "'event_name':'buy'");
        assertTrue(single.matches(event("buy")));
        assertFalse(single.matches(event("sell")));

        Trigger third = parse("event_occurrence",
                "'event_name':'buy','occurrence':3,'evaluation_type':'session','evaluation_comparator':'equals'");
        assertFalse(third.matches(event("buy")));
        assertFalse(third.matches(event("sell")));
        assertFalse(third.matches(event("buy")));
        assertTrue(third.matches(event("buy")));
        assertFalse(third.matches(event("buy")));

        assertTrue(property("equals", "gold").matches(event("buy", "item", "gold")));
        assertTrue(parse("set_user_profile", "'user_profile_name':'level','user_profile_value':'5'")
                .matches(event(null, "key", "level", "type", "int", "value", 5)));
    }

    @Test
    public void propertyComparatorsOnStringsAndNumbers() throws JSONException {
        assertFalse(property("equals", "gold").matches(event("buy", "item", "silver")));
        assertTrue(property("does_not_equal", "gold").matches(event("buy", "item", "silver")));
        // A missing property counts as not equal, so does_not_equal matches and equals does not.
        assertTrue(property("does_not_equal", "gold").matches(event("buy")));
        assertFalse(property("equals", "gold").matches(event("buy")));
        assertTrue(property("contains", "ol").matches(event("buy", "item", "gold")));
        // contains compares text, so 15 holds "5"; equals and the ordering comparators compare
        // numbers, so 100.0 equals "100" and the string "150" is at least 100.
        assertTrue(property("contains", "5").matches(event("buy", "item", 15)));
        assertTrue(property("equals", "100").matches(event("buy", "item", 100.0)));
        assertTrue(property("more_than_or_equal", "100").matches(event("buy", "item", "150")));
        assertFalse(property("more_than_or_equal", "100").matches(event("buy", "item", 99.5)));
        assertTrue(property("less_than_or_equal", "100").matches(event("buy", "item", 100)));
        // A value that is not a number fails the ordering comparators, and a boolean true does not
        // equal "true".
        assertFalse(property("less_than_or_equal", "100").matches(event("buy", "item", "cheap")));
        assertFalse(property("equals", "true").matches(event("buy", "item", true)));
    }

    @Test
    public void setUserProfileMatchesByTypeAndValue() throws JSONException {
        Trigger level = parse("set_user_profile", "'user_profile_name':'level','user_profile_value':'5'");
        // The decimal type compares numbers, so "5.0" matches 5; the string type compares text, so
        // only "5" matches.
        assertTrue(level.matches(event(null, "key", "level", "type", "decimal", "value", "5.0")));
        assertTrue(level.matches(event(null, "key", "level", "type", "string", "value", "5")));
        assertFalse(level.matches(event(null, "key", "level", "type", "string", "value", "5.0")));
        assertFalse(level.matches(event(null, "key", "level", "type", "int", "value", 6)));
        assertFalse(level.matches(event(null, "key", "rank", "type", "int", "value", 5)));
        // A type such as date, a missing value, a different key, or a named event all fail to
        // match.
        assertFalse(level.matches(event(null, "key", "level", "type", "date", "value", 5)));
        assertFalse(level.matches(event(null, "key", "level", "type", "int")));
        assertFalse(level.matches(event("level", "key", "level", "type", "int", "value", 5)));
    }

    @Test
    public void unknownTypeComparatorOrLowOccurrenceIsRefused() throws JSONException {
        // Refused: an unknown type, the comparator less_than, an occurrence of 1, and the
        // occurrence comparator more.
        String[][] refused = {
                {"page_view", "'event_name':'buy'"},
                {"event_property", "'event_name':'buy','property_name':'item','property_value':'1','evaluation_comparator':'less_than'"},
                {"event_occurrence", "'event_name':'buy','occurrence':1,'evaluation_type':'session','evaluation_comparator':'equals'"},
                {"event_occurrence", "'event_name':'buy','occurrence':3,'evaluation_type':'session','evaluation_comparator':'more'"},
        };
        for (String[] trigger : refused) {
            try {
                parse(trigger[0], trigger[1]);
                // Reached only if parse accepted the input, which fails the test.
                fail(trigger[0] + " " + trigger[1]);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
