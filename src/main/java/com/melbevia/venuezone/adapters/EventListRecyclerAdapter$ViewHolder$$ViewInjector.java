/*
 * Binds the six views of an event-list row holder. inject looks up each required view by its id
 * and casts it into the matching field, from the row container down to the prominence web view.
 * reset sets all six fields back to null.
 */
package com.melbevia.venuezone.adapters;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melbevia.venuezone.R;

public class EventListRecyclerAdapter$ViewHolder$$ViewInjector<T extends EventListRecyclerAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required, so the row layout must contain all six ids or injection fails.
    view = finder.findRequiredView(source, R.id.rowContainer, "field 'mContainer'");
    target.mContainer = finder.castView(view, R.id.rowContainer, "field 'mContainer'");
    view = finder.findRequiredView(source, R.id.imageViewEventIcon, "field 'mEventIcon'");
    target.mEventIcon = finder.castView(view, R.id.imageViewEventIcon, "field 'mEventIcon'");
    view = finder.findRequiredView(source, R.id.textViewEventName, "field 'mEventName'");
    target.mEventName = finder.castView(view, R.id.textViewEventName, "field 'mEventName'");
    view = finder.findRequiredView(source, R.id.textViewEventProximity, "field 'mEventProximity'");
    target.mEventProximity = finder.castView(view, R.id.textViewEventProximity, "field 'mEventProximity'");
    view = finder.findRequiredView(source, R.id.textViewEventDescription, "field 'mEventDescription'");
    target.mEventDescription = finder.castView(view, R.id.textViewEventDescription, "field 'mEventDescription'");
    view = finder.findRequiredView(source, R.id.webViewProminence, "field 'mEventProminencePage'");
    // castView converts the found view to the field's declared type, here WebView, so this id has
    // to point at a web view.
    target.mEventProminencePage = finder.castView(view, R.id.webViewProminence, "field 'mEventProminencePage'");
  }

  /**
   * Clearing each reference lets the holder let go of its views once it is unbound.
   */
  @Override public void reset(T target) {
    target.mContainer = null;
    target.mEventIcon = null;
    target.mEventName = null;
    target.mEventProximity = null;
    target.mEventDescription = null;
    target.mEventProminencePage = null;
  }
}
