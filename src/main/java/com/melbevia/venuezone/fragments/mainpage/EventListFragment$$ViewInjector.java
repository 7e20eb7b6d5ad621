/*
 * Binds EventListFragment's recycler view and swipe-refresh layout by id after inflation, and
 * clears both again on reset.
 */
package com.melbevia.venuezone.fragments.mainpage;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.melbevia.venuezone.R;

public class EventListFragment$$ViewInjector<T extends EventListFragment> implements ButterKnife.Injector<T>
{
	/**
	 * findRequiredView fails with the quoted field text if the layout lacks the id; castView then
	 * converts the view to the field's type.
	 */
	@Override public void inject(ButterKnife.Finder finder, T target, Object source)
	{
		View view;
		view = finder.findRequiredView(source, R.id.recyclerViewEventList, "field 'mRecyclerView'");
		target.mRecyclerView = finder.castView(view, R.id.recyclerViewEventList, "field 'mRecyclerView'");
		view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'");
		target.swipeRefreshLayout = finder.castView(view, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'");
	}

	/**
	 * Runs through ButterKnife.reset in onDestroyView, so the fragment stops holding views of a
	 * destroyed layout.
	 */
	@Override public void reset(T target)
	{
		target.mRecyclerView = null;
		target.swipeRefreshLayout = null;
	}
}
