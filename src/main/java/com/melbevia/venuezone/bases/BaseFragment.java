/*
 * Gives fragments navigation shortcuts by forwarding each replace or start call to the hosting
 * BaseActivity, which owns the transaction and animation logic. The forwarding methods cast
 * getActivity, so the fragment must be attached to a BaseActivity; a detached fragment gets a null
 * activity and the call fails.
 */
package com.melbevia.venuezone.bases;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.melbevia.venuezone.R;
import com.melbevia.venuezone.enums.AnimationType;

public class BaseFragment extends Fragment {

    public void replaceFragment(Fragment fragment) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.replaceFragment(fragment);
    }

    public void replaceFragment(Fragment fragment, boolean isBack) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.replaceFragment(fragment, isBack);
    }

    public void replaceFragment(Fragment fragment, boolean backState, boolean toLeft) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.replaceFragment(fragment, backState, toLeft);
    }

    public void replaceFragment(Fragment fragment, String tag) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.replaceFragment(fragment, tag);
    }

    public void replaceFragmentWithAnimation(Fragment fragment, AnimationType animationType, boolean isBack) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.replaceFragmentWithAnimation(fragment, animationType, isBack);
    }

    public void replaceFragmentWithAnimation(Fragment fragment, AnimationType animationType, String tag, boolean isBack) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.replaceFragmentWithAnimation(fragment, animationType, tag, isBack);
    }

    public void startActivityWithAnimation(Intent intent, AnimationType animationType) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.startActivityWithAnimation(intent, animationType);
    }

    public void startActivityForResultWithAnimation(Intent intent, int requestCode, AnimationType animationType) {

        // Started through the fragment rather than the activity, so the result comes back to this
        // fragment's onActivityResult with its request code.
        startActivityForResult(intent, requestCode);
        // overridePendingTransition has to follow the start call to apply to that transition;
        // animation types other than the two below keep the default animation.
        switch (animationType) {
            case SLIDE_IN_RIGHT:
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.stay_still);
                break;

            case SLIDE_IN_BOTTOM:
                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay_still);
                break;

            default:
                break;
        }
    }
}
