// Stand-in for Google Analytics' HitBuilders: builds an event hit as a plain map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    /**
     * These keys are plain words, whereas Google Analytics keys hit fields with its own parameter
     * names.
     */
    static final String CATEGORY = "category";
    static final String ACTION = "action";
    static final String LABEL = "label";

    private HitBuilders() {
    }

    public static class EventBuilder {

        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder setCategory(String category) {
            fields.put(CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put(ACTION, action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put(LABEL, label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
