/*
 * Wires the drawer row holder to its layout: inject finds the required text view by id and stores
 * it in mTvItem, and reset sets that field back to null.
 */
package com.melbevia.venuezone.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melbevia.venuezone.R;

public class DrawerLayoutRecyclerAdapter$ViewHolder$$ViewInjector<T extends DrawerLayoutRecyclerAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The lookup is required, so a layout without this id makes injection fail instead of leaving
    // the field null.
    view = finder.findRequiredView(source, R.id.textViewItem, "field 'mTvItem'");
    target.mTvItem = finder.castView(view, R.id.textViewItem, "field 'mTvItem'");
  }

  @Override public void reset(T target) {
    target.mTvItem = null;
  }
}
