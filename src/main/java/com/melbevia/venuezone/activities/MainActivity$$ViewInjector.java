/*
 * Binds MainActivity's six view fields to views in its layout through ButterKnife's finder and
 * routes clicks on the menu toggle to openMenu. inject must run after the content view exists, and
 * reset nulls the same fields again.
 */
package com.melbevia.venuezone.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melbevia.venuezone.R;

public class MainActivity$$ViewInjector<T extends MainActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the ID is missing from the layout,
    // so each of these six views must exist.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.textviewToolbarTitle, "field 'textviewToolbarTitle'");
    target.textviewToolbarTitle = finder.castView(view, R.id.textviewToolbarTitle, "field 'textviewToolbarTitle'");
    view = finder.findRequiredView(source, R.id.imageViewToggle, "field 'imageViewToggle' and method 'openMenu'");
    target.imageViewToggle = finder.castView(view, R.id.imageViewToggle, "field 'imageViewToggle'");
    // The debouncing listener ignores further clicks until the main thread has run its posted
    // re-enable, so a burst of taps calls openMenu once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clicked
        ) {
          target.openMenu(
          );
        }
      });
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = finder.castView(view, R.id.container, "field 'container'");
    view = finder.findRequiredView(source, R.id.drawerLayout, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.drawerLayout, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.textviewToolbarFilter, "field 'textviewToolbarFilter'");
    target.textviewToolbarFilter = finder.castView(view, R.id.textviewToolbarFilter, "field 'textviewToolbarFilter'");
  }

  /**
   * Nulls exactly the fields that inject assigned.
   */
  @Override public void reset(T target) {
    target.mToolbar = null;
    target.textviewToolbarTitle = null;
    target.imageViewToggle = null;
    target.container = null;
    target.drawerLayout = null;
    target.textviewToolbarFilter = null;
  }
}
