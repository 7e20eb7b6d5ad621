/*
 * Date windows for narrowing the event list; NONE applies no date limit.
 */
package com.melbevia.venuezone.enums;

public enum FilterType {
    TODAY,
    WEEK,
    MONTH,
    NONE
}
