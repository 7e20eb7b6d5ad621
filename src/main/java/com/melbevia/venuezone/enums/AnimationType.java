package com.melbevia.venuezone.enums;

/**
 * Transitions for screen and fragment changes; see BaseActivity and BaseFragment.
 */
public enum AnimationType {
    SLIDE_IN_RIGHT,
    SLIDE_IN_BOTTOM
}
