/*
 * Shows a full-window filter panel where the user picks a period (today, week or month) and a
 * radius by editing a FilterModel loaded from preferences. onCreate loads the saved model, mirrors
 * its filterType onto the selected state of the three period views, and wires the seek bar so each
 * progress change writes the radius back into the model. The period handlers and resetFilter
 * change the model and the view state together, so no more than one period view is ever selected.
 * Saving returns the model as JSON in the result and stores it; the closer returns RESULT_CANCELED
 * without storing anything. Both paths end in finish, which plays the slide-down animation.
 */
package com.melbevia.venuezone.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.melbevia.venuezone.R;
import com.melbevia.venuezone.bases.BaseActivity;
import com.melbevia.venuezone.enums.FilterType;
import com.melbevia.venuezone.network.models.objects.FilterModel;
import com.melbevia.venuezone.utils.Constants;
import com.melbevia.venuezone.utils.PreferencesManager;
import com.google.gson.Gson;

public class FilterActivity extends BaseActivity {

    @InjectView(R.id.seekBarRange)
    SeekBar mSeekBar;
    @InjectView(R.id.textViewRadiusValue)
    TextView mTvRadiusValue;
    @InjectView(R.id.textViewToday)
    TextView mTvToday;
    @InjectView(R.id.textViewWeek)
    TextView mTvWeek;
    @InjectView(R.id.textViewMonth)
    TextView mTvMonth;
    @InjectView(R.id.textViewMaxMile)
    TextView textViewMaxMile;

    /**
     * Working copy of the options: it is loaded in onCreate, changed by every handler, and
     * persisted only when the save view is clicked.
     */
    private FilterModel filterModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An outside touch finishes the screen without storing the edited model.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_filter);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Views must be bound before the switch below and the seek bar setup touch them.
        ButterKnife.inject(this);

        filterModel = PreferencesManager.getFilterOptions(Constants.PREF_FILTER);
        // There is no default branch, so any other filterType value leaves the three period views
        // in their layout state.
        switch (filterModel.filterType){
            case NONE:
                mTvToday.setSelected(false);
                mTvWeek.setSelected(false);
                mTvMonth.setSelected(false);
                break;

            case TODAY:
                mTvToday.setSelected(true);
                mTvWeek.setSelected(false);
                mTvMonth.setSelected(false);
                break;

            case WEEK:
                mTvToday.setSelected(false);
                mTvWeek.setSelected(true);
                mTvMonth.setSelected(false);
                break;

            case MONTH:
                mTvToday.setSelected(false);
                mTvWeek.setSelected(false);
                mTvMonth.setSelected(true);
                break;
        }

        // The label starts at 0, and the listener attached before setProgress then rewrites it
        // from the saved radius; e.g. a saved radius of 25 shows "25 Miles". A saved 0 fires no
        // change, which matches the label. SeekBar clamps the progress to 0..max, and the model
        // takes the clamped value through the listener.
        mTvRadiusValue.setText("0 Miles");
        mSeekBar.setMax(Constants.MAX_EVENT_RADIUS);
        setSeekBarChangeListener();
        mSeekBar.setProgress(filterModel.radius);
        // This label is fixed text and is not computed from Constants.MAX_EVENT_RADIUS.
        textViewMaxMile.setText("3000 miles");
    }

    public void setSeekBarChangeListener() {

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // fromUser is ignored, so programmatic setProgress calls in onCreate and resetFilter
            // also update the model radius through this method.
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                mTvRadiusValue.setText(String.valueOf(progressValue) + " Miles");
                filterModel.radius = progressValue;

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    /**
     * Every exit path (save, closer and outside touch) passes through here, so each one gets the
     * slide-out-to-bottom animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_to_bottom);
    }


    /**
     * The result extra "extra_filterModel" is built before filterUpdated is set, so the returned
     * JSON carries the earlier flag value while the stored copy has it set to true.
     */
    @OnClick(R.id.textViewSave)
    public void close() {
        Intent intent = new Intent();
        String filterJson = new Gson().toJson(filterModel);
        intent.putExtra("extra_filterModel", filterJson);
        setResult(RESULT_OK, intent);
        filterModel.filterUpdated = true;
        PreferencesManager.saveFilterOptions(Constants.PREF_FILTER, filterModel);
        finish();
    }

    /**
     * The screen is cancelled without saving; edits made to filterModel here are discarded with
     * the activity.
     */
    @OnClick(R.id.filterCloser) public void closeFilter() {
        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Selects the tapped view and clears the other two, keeping the period views mutually
     * exclusive; selectWeek and selectMonth follow the same pattern.
     */
    @OnClick(R.id.textViewToday)
    public void selectToday(View v) {
        v.setSelected(true);
        filterModel.filterType = FilterType.TODAY;
        mTvWeek.setSelected(false);
        mTvMonth.setSelected(false);

    }

    @OnClick(R.id.textViewWeek)
    public void selectWeek(View v) {
        v.setSelected(true);
        filterModel.filterType = FilterType.WEEK;
        mTvToday.setSelected(false);
        mTvMonth.setSelected(false);

    }

    @OnClick(R.id.textViewMonth)
    public void selectMonth(View v) {
        v.setSelected(true);
        filterModel.filterType = FilterType.MONTH;
        mTvWeek.setSelected(false);
        mTvToday.setSelected(false);
    }


    /**
     * Reset clears the period but moves the seek bar to its maximum, not to zero, so the listener
     * sets the model radius to Constants.MAX_EVENT_RADIUS. Nothing is stored until the save view
     * is clicked.
     */
    @OnClick(R.id.textViewReset)
    public void resetFilter() {
        filterModel.filterType = FilterType.NONE;
        mSeekBar.setProgress(mSeekBar.getMax());
        mTvToday.setSelected(false);
        mTvWeek.setSelected(false);
        mTvMonth.setSelected(false);
    }



}
