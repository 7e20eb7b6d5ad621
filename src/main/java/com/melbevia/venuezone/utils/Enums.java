/*
 * Holds enums that each pair a constant with a fixed value returned by getValue. In
 * CONNECTION_STATUS_TYPES the values 0 to 3 follow declaration order, so getValue equals
 * ordinal(). The string enums carry their own text, such as "Yes" or "walletURL".
 */
package com.melbevia.venuezone.utils;

/**
 * Enums used in venuezone.
 */
public class Enums {
    public enum CONNECTION_STATUS_TYPES {
        CONNECTED(0),
        NOT_CONNECTED(1),
        OUT_OF_RANGE(2),
        IN_RANGE(3);

        private final int value;

        CONNECTION_STATUS_TYPES(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ELIGIBILITY_STATES {
        YES("Yes"),
        NO("No"),
        PENDING("Pending"),
        NONE("None");

        private final String value;

        ELIGIBILITY_STATES(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum WEBVIEW_LOADED_STATES {
        SPONSOR_LANDING_PAGE_URL("sponsorLandingPageURL"),
        WALLET_URL("walletURL");

        private final String value;

        WEBVIEW_LOADED_STATES(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
