/*
 * Defines the interface for sending analytics events, together with the Event payload. An Event is
 * a string-keyed parameter map whose "en" key holds the event name. The varargs constructor
 * accepts alternating keys and values, which toMap checks. EventContext supplies single-letter
 * context ids.
 */
package com.melravo.sdk.mediation;

import androidx.annotation.Nullable;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public interface EventsSender {
    void sendEvent(Event event);

    void sendEvent(String cv1, @Nullable String cv2, @Nullable String cv3);

    class Event {
        HashMap<String, Object> params = new HashMap<>();

        public Event(String eventName) {
            put("en", eventName);
        }

        void put(String key, Object value) {
            params.put(key, value);
        }

        /**
         * For example, Event("AR", "c", x, "at", "B") gives {en=AR, c=x, at=B}. The pairs are
         * added after "en", so a pair keyed "en" would replace the name.
         */
        public Event(String eventName, Object... dictionary) {
            put("en", eventName);
            params.putAll(toMap(dictionary));
        }

        private static Map<String, Object> toMap(Object[] dictionary) {
            Map<String, Object> map;
            if (dictionary == null) {
                map = new HashMap<>();
            } else {
                int length = dictionary.length;
                // The argument count must be even so that each key has a value.
                Logger.assertTrueWithMessage((length % 2 == 0), "keyValuePairs must be even: " + Arrays.toString(dictionary));
                map = new HashMap<>(length / 2);
                for (int i = 0; i < length; i += 2) {
                    // Each key is cast to String, so a non-String key throws ClassCastException.
                    // The put runs before the duplicate check, so outside assert mode the later
                    // value wins.
                    Logger.assertTrueWithMessage((map.put((String) dictionary[i], dictionary[i + 1]) == null), "duplicate map values");

                }
            }
            return map;
        }

        @Override
        public String toString() {
            // This text stays as the result if any exception is thrown while formatting.
            String ret = "error parsing event";
            String en;
            try {
                en = (String) params.get("en");
                Logger.assertTrue(en != null);
                if (en == null) {
                    ret = "";

                } else if (en.equals("E")) {
                    ret = "en=" + en + ",exk=" + params.get("exk") + ",exmsg=" + params.get("exmsg") + " dictionary=" + params;
                } else {
                    ret = "en=" + en + ",c=" + params.get("c") + ",pn=" + params.get("pn") + ",ip=" + params.get("ip") + " dictionary=" + params;
                }
            } catch (Throwable e) {
            }
            return ret;
        }

        boolean hasKey(String key) {
            return params.containsKey(key);
        }
    }

    enum EventContext implements Proguard.Keep {
        /**
         * Short ids are "P", "S", "N" and "A".
         */
        PLACEMENT("P"), SHARED_AD_UNIT("S"), AD_NETWORK("N"), AUCTION("A");
        private final String shortId;

        EventContext(String shortId) {
            this.shortId = shortId;
        }

        public String getShortId() {return shortId;}
    }
}
