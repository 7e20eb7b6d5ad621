/*
 * Binds the web page screen's four views (web view, accept text, toolbar and title) into a
 * WebviewActivity's fields on inject, failing on any id the source lacks. reset nulls the same
 * four fields. No click listeners are set here; the activity wires the accept action itself.
 */
package com.melbevia.venuezone.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melbevia.venuezone.R;

public class WebviewActivity$$ViewInjector<T extends WebviewActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    target.webView = (WebView) finder.castView((View) finder.findRequiredView(source, R.id.webView, "field 'webView'"), R.id.webView, "field 'webView'");
    target.textviewAccept = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.textviewAccept, "field 'textviewAccept'"), R.id.textviewAccept, "field 'textviewAccept'");
    target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.textviewToolbarTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.textviewToolbarTitle, "field 'textviewToolbarTitle'"), R.id.textviewToolbarTitle, "field 'textviewToolbarTitle'");
  }

  @Override public void reset(T target) {
    target.webView = null;
    target.textviewAccept = null;
    target.toolbar = null;
    target.textviewToolbarTitle = null;
  }
}
