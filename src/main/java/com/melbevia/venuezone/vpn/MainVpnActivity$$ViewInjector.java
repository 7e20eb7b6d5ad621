/*
 * Binds the activity's imgLayer field to the view with id imageViewLayer when ButterKnife.inject
 * runs, failing if that view is missing from the layout, and sets the field back to null on reset.
 */
package com.melbevia.venuezone.vpn;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.melbevia.venuezone.R;

/** Generated class from Butter Knife. Do not modify! */
public class MainVpnActivity$$ViewInjector<T extends com.melbevia.venuezone.vpn.MainVpnActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageViewLayer, "field 'imgLayer'");
    target.imgLayer = finder.castView(view, R.id.imageViewLayer, "field 'imgLayer'");
  }

  @Override public void reset(T target) {
    target.imgLayer = null;
  }
}
