/*
 * Binds the filter screen's views and click handlers onto a FilterActivity. inject finds each view
 * by id in the given source and casts it into the matching field. It also wraps each clickable
 * view in a debouncing listener that forwards taps to the activity's handler. reset nulls the six
 * fields that inject filled, while the listeners stay attached to the views. Each lookup is
 * required, so a layout that lacks one of these ids makes the finder fail instead of leaving a
 * null field.
 */
package com.melbevia.venuezone.activities;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melbevia.venuezone.R;

public class FilterActivity$$ViewInjector<T extends FilterActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.mSeekBar = (SeekBar) finder.castView((View) finder.findRequiredView(source, R.id.seekBarRange, "field 'mSeekBar'"), R.id.seekBarRange, "field 'mSeekBar'");
    target.mTvRadiusValue = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.textViewRadiusValue, "field 'mTvRadiusValue'"), R.id.textViewRadiusValue, "field 'mTvRadiusValue'");
    // One local is reused for each view that gets both a field and a listener, so the listener
    // goes on the same instance that is stored in the field.
    View view;
    view = (View) finder.findRequiredView(source, R.id.textViewToday, "field 'mTvToday' and method 'selectToday'");
    target.mTvToday = (TextView) finder.castView(view, R.id.textViewToday, "field 'mTvToday'");
    // DebouncingOnClickListener ignores repeat clicks that arrive in quick succession, so a fast
    // double tap on a period view calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      // The tapped view is passed on as the handler's argument, which is why selectToday can
      // select v directly.
      @Override public void doClick(View clicked) {
        target.selectToday(clicked);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.textViewWeek, "field 'mTvWeek' and method 'selectWeek'");
    target.mTvWeek = (TextView) finder.castView(view, R.id.textViewWeek, "field 'mTvWeek'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.selectWeek(clicked);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.textViewMonth, "field 'mTvMonth' and method 'selectMonth'");
    target.mTvMonth = (TextView) finder.castView(view, R.id.textViewMonth, "field 'mTvMonth'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.selectMonth(clicked);
      }
    });
    target.textViewMaxMile = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.textViewMaxMile, "field 'textViewMaxMile'"), R.id.textViewMaxMile, "field 'textViewMaxMile'");
    // The save, closer and reset views only get listeners and are stored in no field, so reset has
    // nothing to clear for them.
    view = (View) finder.findRequiredView(source, R.id.textViewSave, "method 'close'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.close();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.filterCloser, "method 'closeFilter'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.closeFilter();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.textViewReset, "method 'resetFilter'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.resetFilter();
      }
    });
  }

  /**
   * Only the fields are cleared here; nothing is detached from the views themselves.
   */
  @Override public void reset(T target) {
    target.mSeekBar = null;
    target.mTvRadiusValue = null;
    target.mTvToday = null;
    target.mTvWeek = null;
    target.mTvMonth = null;
    target.textViewMaxMile = null;
  }
}
