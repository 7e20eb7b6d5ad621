/*
 * Binds the pager view of a WalktroughActivity into its pager field on inject, failing if the
 * source lacks that id, and nulls the field again on reset.
 */
package com.melbevia.venuezone.activities;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.melbevia.venuezone.R;

public class WalktroughActivity$$ViewInjector<T extends WalktroughActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    target.pager = (ViewPager) finder.castView((View) finder.findRequiredView(source, R.id.pager, "field 'pager'"), R.id.pager, "field 'pager'");
  }

  @Override public void reset(T target) {
    target.pager = null;
  }
}
