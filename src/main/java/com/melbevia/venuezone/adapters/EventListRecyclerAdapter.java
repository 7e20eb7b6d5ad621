/*
 * Shows sponsored events as RecyclerView rows, each bound from a SponsoredDataEvent in dataSet.
 * onBindViewHolder fills in the name, icon and description, then checks the current event held by
 * the VenuApp singleton. If that event matches this row and areWeInEvent is set, the row is styled
 * as in zone, with or without a prominence web page; every other row shows its distance. A tap on
 * a row reads the position stored in the container's tag during binding and passes it to the
 * listener each holder captured at creation.
 */
package com.melbevia.venuezone.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melbevia.venuezone.R;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EventListRecyclerAdapter extends RecyclerView.Adapter<EventListRecyclerAdapter.ViewHolder> {

    private Context					    mContext;
    private ArrayList<SponsoredDataEvent>   dataSet;
    /**
     * Highest position animated so far; -1 means none yet, so position 0 animates on its first
     * bind.
     */
    private int 						lastAnimatedPosition = -1;
    private ViewHolder					lastViewHolder;
    private String                       selectedEventId;

    private AdapterOnClickListener      adapterListener;
    private static final String TAG = EventListRecyclerAdapter.class.getSimpleName();

    /**
     * Receives the adapter position of a tapped row, read back from the row container's tag.
     */
    public interface AdapterOnClickListener {
        void onItemClick(int position);
    }

    /**
     * Set this before any holders are created: each holder captures the listener in its
     * constructor, so a later change reaches only holders created after it.
     */
    public void setAdapterListener (AdapterOnClickListener listener) {
        this.adapterListener = listener;
    }

    /**
     * Replaces only the list reference and sends no change notification, so the caller has to
     * notify the adapter for the rows to update.
     */
    public void setDataSet (ArrayList<SponsoredDataEvent> events) {
        this.dataSet = events;
    }

    public ArrayList<SponsoredDataEvent> getDataSet () {
        return this.dataSet;
    }

    public EventListRecyclerAdapter(Context context, ArrayList<SponsoredDataEvent> events) {
        mContext = context;
        this.dataSet = events;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_event_list, null);
        lastViewHolder = new ViewHolder(view, viewType, adapterListener);
        return lastViewHolder;
    }
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SponsoredDataEvent snEvent = dataSet.get(position);
        // Runs before any content is set, and only for positions beyond the highest one already
        // animated.
        startItemAnimation(viewHolder.mContainer, position);

        // The typeface is loaded from assets on every bind. It is applied to the name and
        // description here, and to the proximity text in the styling helpers.
        Typeface type = Typeface.createFromAsset(mContext.getAssets(), "fonts/CenturyGothicStd.otf");
        viewHolder.mEventName.setText(snEvent.eventName);
        viewHolder.mEventName.setTypeface(type);
        // A null or empty URL skips loading, so the image view keeps whatever it already showed.
        if (!(snEvent.eventIconURL == null) && !snEvent.eventIconURL.equals("")) {
            Picasso.with(mContext).load(snEvent.eventIconURL).into(viewHolder.mEventIcon);
            viewHolder.mEventIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        viewHolder.mEventDescription.setText(snEvent.eventDescription);
        viewHolder.mEventDescription.setTypeface(type);

        // The click listener in the holder reads this position back and passes it to onItemClick.
        viewHolder.mContainer.setTag(position);


        // No current event, or a current event that does not match this row, leads to distance
        // styling. Only a case-insensitive eventId match with areWeInEvent set gets in-zone
        // styling.
        if (VenuApp.getInstance().getEvent() != null) {
            if (VenuApp.getInstance().getEvent().eventId.equalsIgnoreCase(snEvent.eventId) && VenuApp.getInstance().getEvent().areWeInEvent) {
                if (VenuApp.getInstance().getEventDetailResponse() != null) {
                    // Once detail data is present, its prominence URL overwrites the one on the
                    // current event, so later binds read the updated value.
                    VenuApp.getInstance().getEvent().prominenceUrl = VenuApp.getInstance().getEventDetailResponse().prominenceURL;
                }
                Log.e(TAG,"prominenceUrl for event " +VenuApp.getInstance().getEvent().eventName + " is "+
                                VenuApp.getInstance().getEvent().prominenceUrl);

                // The literal sentinel and an empty string both count as having no prominence
                // page. prominenceUrl has to be non-null at this point.
                if (VenuApp.getInstance().getEvent().prominenceUrl.equals("prominenceUrlNotPresnet")
                        || VenuApp.getInstance().getEvent().prominenceUrl.equals("")) {
                    Log.d(TAG, "Prominence URL not present in getEventDetailResponse");
                    styleEventWithoutProminence(viewHolder,type);
                }
                else{
                    styleEventWithProminence(viewHolder, type);
                }

            }
            else{
                Log.d(TAG, "getEvnet() is not null");
                styleEventWithDistance(viewHolder, snEvent, type);
            }
        }
        else{
            Log.d(TAG, "getEvnet() is null");
            styleEventWithDistance(viewHolder, snEvent, type);
        }
        return;
    }

    /**
     * In-zone row without a web page. Its height is the width-based grid alone, and all three
     * texts are white.
     */
    private void styleEventWithoutProminence(ViewHolder viewHolder, Typeface type) {
        ViewGroup.LayoutParams params = viewHolder.mContainer.getLayoutParams();
        DisplayMetrics metrics = viewHolder.mContainer.getResources().getDisplayMetrics();
        // For example, a 1080 px wide screen gives 1080 / 1.40625 = 768 px of row height.
        int grid = (int) ((metrics.widthPixels) / 1.40625);
        params.height = grid;
        viewHolder.mContainer.setLayoutParams(params);


        viewHolder.mEventDescription.setTypeface(type);

        viewHolder.mEventProximity.setTypeface(type);

        viewHolder.mEventName.setTextColor(Color.parseColor("#FFFFFF"));
        viewHolder.mEventDescription.setTextColor(Color.parseColor("#FFFFFF"));
        viewHolder.mEventProximity.setTextColor(Color.parseColor("#FFFFFF"));

        if (VenuApp.getInstance().isVpnConnected()) {
            viewHolder.mEventProximity.setText( "In Zone");

        } else {
            viewHolder.mEventProximity.setText( "In Zone");
        }

        return;
    }

    /**
     * In-zone row with a prominence page. A top margin makes the row taller and also pushes the
     * icon down, and the web view loads the current event's URL.
     */
    private void styleEventWithProminence (ViewHolder viewHolder, Typeface type) {
        int dpi = mContext.getResources().getDisplayMetrics().densityDpi;

        ViewGroup.LayoutParams params = viewHolder.mContainer.getLayoutParams();
        DisplayMetrics metrics = viewHolder.mContainer.getResources().getDisplayMetrics();
        int grid = (int) ((metrics.widthPixels) / 1.40625);
        int topMargin = 0;
        // TV density uses the factor 1.66 and every other density uses 1.67. With a 768 px grid
        // that gives a margin of 1274 or 1282 px, for a row height of 2042 or 2050 px.
        if (dpi == DisplayMetrics.DENSITY_TV) {
            topMargin = (int) (grid * 1.66);
        } else {
            topMargin = (int) (grid * 1.67);
        }
        params.height = grid + topMargin;
        viewHolder.mContainer.setLayoutParams(params);

        // The cast requires the icon's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams eventIconParams =  (RelativeLayout.LayoutParams) viewHolder.mEventIcon.getLayoutParams();
        eventIconParams.setMargins(0, topMargin, 0, 0);

        // Only the name is recoloured here; the description and proximity texts keep whatever
        // colours they already had.
        viewHolder.mEventName.setTextColor(Color.parseColor("#FFFFFF"));

        viewHolder.mEventDescription.setTypeface(type);

        viewHolder.mEventProximity.setTypeface(type);

        if (VenuApp.getInstance().isVpnConnected()) {
            viewHolder.mEventProximity.setText("In Zone");

        } else {
            viewHolder.mEventProximity.setText("In Zone");
        }

        // JavaScript and DOM storage let the page's scripts run. Overview mode and wide viewport
        // fit the page to the view width, and the background is transparent.
        viewHolder.mEventProminencePage.getSettings().setJavaScriptEnabled(true);
        viewHolder.mEventProminencePage.getSettings().setDomStorageEnabled(true);
        viewHolder.mEventProminencePage.getSettings().setLoadWithOverviewMode(true);
        viewHolder.mEventProminencePage.getSettings().setUseWideViewPort(true);
        viewHolder.mEventProminencePage.setBackgroundColor(Color.TRANSPARENT);
        Log.d(TAG, "prominenceUrl is "+  VenuApp.getInstance().getEvent().prominenceUrl);
        viewHolder.mEventProminencePage.loadUrl(VenuApp.getInstance().getEvent().prominenceUrl);


        return;
    }

    /**
     * Used for every row that is not the in-zone event: grid height, no icon margin, a white
     * container background, and white description and proximity text.
     */
    private void styleEventWithDistance (ViewHolder viewHolder, SponsoredDataEvent snEvent, Typeface type) {
        ViewGroup.LayoutParams params = viewHolder.mContainer.getLayoutParams();
        DisplayMetrics metrics = viewHolder.mContainer.getResources().getDisplayMetrics();
        int grid = (int) ((metrics.widthPixels) / 1.40625);
        params.height = grid;
        viewHolder.mContainer.setLayoutParams(params);
        // A holder styled with prominence before has the icon's top margin to take back.
        ((RelativeLayout.LayoutParams) viewHolder.mEventIcon.getLayoutParams()).setMargins(0, 0, 0, 0);

        viewHolder.mContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));

        viewHolder.mEventDescription.setTextColor(Color.parseColor("#FFFFFF"));
        viewHolder.mEventDescription.setTypeface(type);

        viewHolder.mEventProximity.setTextColor(Color.parseColor("#FFFFFF"));
        viewHolder.mEventProximity.setTypeface(type);

        // A null distance shows the calculating placeholder. Otherwise the value gets a mi suffix,
        // so 2.5 becomes "2.5 mi ".
        if (snEvent.distanceInMiles == null) {
            viewHolder.mEventProximity.setText(mContext.getString(R.string.calculating));
        } else {
            viewHolder.mEventProximity.setText( snEvent.distanceInMiles + " mi ");
        }
        return;
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        // A null dataSet makes size() throw; the catch absorbs that, and no rows are shown.
        try{
            itemCount = dataSet.size();
        }
        catch(Exception ex)
        {
            // fall back to a count of 0
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The holder constructor receives this type but never reads it.
        if (position == 0) return 0;
        else return 1;
    }

    private void startItemAnimation (View view, int position) {
        // Scrolling back to lower positions does not replay the animation, because positions at or
        // below the mark are skipped.
        if (position > lastAnimatedPosition){
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_zoom_in));
            lastAnimatedPosition = position;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.rowContainer)
        RelativeLayout mContainer;
        @InjectView(R.id.imageViewEventIcon)
        ImageView mEventIcon;
        @InjectView(R.id.textViewEventName)
        TextView mEventName;
        @InjectView(R.id.textViewEventProximity)
        TextView mEventProximity;
        @InjectView(R.id.textViewEventDescription)
        TextView mEventDescription;
        @InjectView(R.id.webViewProminence)
        WebView mEventProminencePage;

        public ViewHolder(View view, int viewType, final AdapterOnClickListener listener) {
            super(view);
            ButterKnife.inject(this, view);

            // The click casts the tag to Integer, so onBindViewHolder must have set the tag before
            // any tap, and listener must be non-null.
            mContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onItemClick((Integer) v.getTag());
                }
            });
        }
    }

}
