// Stand-in for SKNavigationState of the SKMaps SDK (only its street types are used).
package com.skobbler.ngx.navigation;

/**
 * The state of a navigation; here only the street types.
 */
public class SKNavigationState {

    public enum SKStreetType {
        UNDEFINED(0);

        private final int value;

        SKStreetType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
