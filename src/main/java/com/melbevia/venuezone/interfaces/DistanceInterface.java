/*
 * Callback contract with one method that signals a change in distance.
 */
package com.melbevia.venuezone.interfaces;

public interface DistanceInterface {
    public void onDistanceChange();
}
