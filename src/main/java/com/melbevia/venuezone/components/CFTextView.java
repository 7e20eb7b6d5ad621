/*
 * TextView that loads its typeface from the app's fonts asset folder, using the customFont XML
 * attribute when inflated from a layout.
 */
package com.melbevia.venuezone.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melbevia.venuezone.R;

public class CFTextView extends TextView {

    public CFTextView(Context context) {
        // No attributes reach this constructor, so it keeps the default typeface until
        // setCustomFont is called.
        super(context);
    }

    public CFTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CFTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CFTextView);
        // customFont is null when unset, so loading fails and the default typeface stays.
        final String customFont = typedArray.getString(R.styleable.CFTextView_customFont);
        setCustomFont(context, customFont);
        // recycle returns the TypedArray to a shared pool, so it must not be read after this.
        typedArray.recycle();
    }

    /**
     * Returns false and keeps the current typeface when the asset cannot be loaded; every
     * exception is caught, so a bad name does not stop inflation.
     */
    public boolean setCustomFont(Context context, String asset) {
        Typeface typeface = null;
        try {
            // Example: an asset of "Bold.ttf" loads fonts/Bold.ttf from the APK's assets.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + asset);
        } catch (Exception e) {
            return false;
        }
        setTypeface(typeface);
        return true;
    }
}
