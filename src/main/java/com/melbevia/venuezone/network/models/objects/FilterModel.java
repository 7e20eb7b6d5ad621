/*
 * Holds filter settings: an updated flag (initially true), a filter type (initially NONE) and a
 * radius (initially 3000).
 */
package com.melbevia.venuezone.network.models.objects;

import com.melbevia.venuezone.enums.FilterType;

public class FilterModel {
    public boolean filterUpdated = true;
    public FilterType filterType = FilterType.NONE;
    public int radius = 3000;
}
