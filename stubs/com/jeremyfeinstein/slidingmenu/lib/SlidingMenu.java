// Stand-in for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib): a
// FrameLayout that takes over the activity's content and slides it aside to show a menu layout
// on the left or right, dimming the content while the menu shows.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    // Only the activity's content slides (not the whole window with its decor).
    public static final int SLIDING_CONTENT = 1;

    // Recorded only: no swipe gesture; the menu opens and closes through toggle().
    public static final int TOUCHMODE_MARGIN = 0;

    private static final int SLIDE_DURATION_MS = 250;

    private final FrameLayout menuFrame;
    private final FrameLayout above;
    private final View dim;
    private View menu;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private float fadeDegree;
    private int behindOffset;
    private boolean showing;

    public SlidingMenu(Context context) {
        super(context);
        // behind: the menu, hidden at first
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(GONE);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        // above: the activity's content with the dim overlay on top of it
        above = new FrameLayout(context);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dim = new View(context);
        dim.setBackgroundColor(Color.BLACK);
        dim.setVisibility(GONE);
        dim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // a tap on the dimmed content closes the menu
                toggle(true);
            }
        });
        above.addView(dim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT) {
            throw new IllegalArgumentException("mode must be LEFT or RIGHT");
        }
        this.mode = mode;
        LayoutParams params = (LayoutParams) menuFrame.getLayoutParams();
        params.gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        menuFrame.setLayoutParams(params);
        if (showing) {
            above.setTranslationX(openTranslation());
        }
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setFadeDegree(float degree) {
        if (degree < 0f || degree > 1f) {
            throw new IllegalArgumentException("fade degree must be between 0 and 1");
        }
        fadeDegree = degree;
        dim.setAlpha(degree);
    }

    // The width of content that stays in view while the menu shows.
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        requestLayout();
    }

    // Moves the activity's content views into this menu, which takes their place.
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("SlidingMenu is already attached");
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int index = 0;
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            content.removeViewAt(0);
            above.addView(child, index++, params);
        }
        content.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        menuFrame.removeAllViews();
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, false);
        menuFrame.addView(menu);
    }

    public View getMenu() {
        return menu;
    }

    // Shows the menu when hidden and hides it when shown; animate slides the content.
    public void toggle(boolean animate) {
        showing = !showing;
        menuFrame.setVisibility(showing ? VISIBLE : GONE);
        dim.setVisibility(showing ? VISIBLE : GONE);
        float target = showing ? openTranslation() : 0f;
        above.animate().cancel();
        if (animate) {
            above.animate().translationX(target).setDuration(SLIDE_DURATION_MS);
        } else {
            above.setTranslationX(target);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        menuFrame.getLayoutParams().width = Math.max(0, width - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (showing) {
            above.animate().cancel();
            above.setTranslationX(openTranslation());
        }
    }

    private float openTranslation() {
        int total = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int menuWidth = Math.max(0, total - behindOffset);
        return mode == RIGHT ? -menuWidth : menuWidth;
    }
}
