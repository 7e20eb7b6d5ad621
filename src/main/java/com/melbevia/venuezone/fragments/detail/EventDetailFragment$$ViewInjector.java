/*
 * Binds the five views of the event detail layout to the fragment's fields by id, and clears those
 * fields again. The fragment calls inject through ButterKnife.inject when its view is inflated and
 * reset through ButterKnife.reset in onDestroyView.
 */
package com.melbevia.venuezone.fragments.detail;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melbevia.venuezone.R;

public class EventDetailFragment$$ViewInjector<T extends com.melbevia.venuezone.fragments.detail.EventDetailFragment> implements ButterKnife.Injector<T> {
  /**
   * Each view is looked up and then cast. The quoted field description appears in the error
   * ButterKnife raises when a required id is missing from the layout or the view has the wrong
   * type.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageviewConnect, "field 'imageviewConnect'");
    target.imageviewConnect = (ImageView) finder.castView(view, R.id.imageviewConnect, "field 'imageviewConnect'");
    view = finder.findRequiredView(source, R.id.imageviewDirections, "field 'imageviewDirections'");
    target.imageviewDirections = (ImageView) finder.castView(view, R.id.imageviewDirections, "field 'imageviewDirections'");
    view = finder.findRequiredView(source, R.id.webview, "field 'webview'");
    target.webview = (WebView) finder.castView(view, R.id.webview, "field 'webview'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.textviewDataDetailsView, "field 'textViewDataDetailsView'");
    target.textViewDataDetailsView = (TextView) finder.castView(view, R.id.textviewDataDetailsView, "field 'textViewDataDetailsView'");
  }

  /**
   * Nulling every field drops references to the old view hierarchy. The fragment's null checks on
   * these fields then skip UI work once the view is gone.
   */
  @Override public void reset(T target) {
    target.imageviewConnect = null;
    target.imageviewDirections = null;
    target.webview = null;
    target.progressBar = null;
    target.textViewDataDetailsView = null;
  }
}
