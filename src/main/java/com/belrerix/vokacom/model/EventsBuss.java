/*
 * Defines two event types: PostMsgToFragment carries only a message, and PopulateLocationFragment
 * carries a location map plus a message. Both hold final fields set once in the constructor.
 */
package com.belrerix.vokacom.model;

import java.util.HashMap;

/**
 * Events carried on the Otto bus between MainActivity and its fragments.
 */
public class EventsBuss {

    public static class PostMsgToFragment {
        private final String message;

        public PostMsgToFragment(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class PopulateLocationFragment {
        /**
         * Kept by reference, not copied, so the sender and the receivers share the same map.
         */
        private final HashMap<String, String> location;
        private final String message;

        public PopulateLocationFragment(HashMap<String, String> location, String message) {
            this.location = location;
            this.message = message;
        }

        public HashMap<String, String> getLocation() {
            return location;
        }

        public String getMessage() {
            return message;
        }
    }
}
