/*
 * Holds only a public selection flag, with no other state or behavior.
 */
package com.melbevia.venuezone.network.models.objects;

public class DummyObject {
    public boolean isSelected;

}
