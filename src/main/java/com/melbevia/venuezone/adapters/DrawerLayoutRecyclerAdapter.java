/*
 * Feeds an array of drawer labels into a RecyclerView. Every row inflates the same layout. The
 * view type chosen per position decides, in the holder's constructor, whether that row gets header
 * styling. Binding only copies the label at that position into the text view.
 */
package com.melbevia.venuezone.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melbevia.venuezone.R;

public class DrawerLayoutRecyclerAdapter extends RecyclerView.Adapter<DrawerLayoutRecyclerAdapter.ViewHolder> {

    private	String[]  items;

    public DrawerLayoutRecyclerAdapter(String[] items) {
        this.items = items;
    }

    @Override
    public DrawerLayoutRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_drawer_item, null);
        // Type 0 means the header row.
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(DrawerLayoutRecyclerAdapter.ViewHolder viewHolder, int position) {
        viewHolder.mTvItem.setText(items[position]);
    }

    @Override
    public int getItemCount() {
        // The row count is fixed at three, so onBindViewHolder reads items[0] through items[2].
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is type 0; every later position is type 1, which the holder leaves with
        // the layout's own styling.
        if (position == 0) return 0;
        else return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.textViewItem)
        TextView mTvItem;

        public ViewHolder(View view, int viewType) {
            super(view);
            ButterKnife.inject(this, view);

            // Header styling is applied once, when the holder is created: 30sp text in dark grey.
            if (viewType == 0) {
                mTvItem.setTextSize(30f);
                mTvItem.setTextColor(Color.parseColor("#333333"));
            }
        }
    }

}
