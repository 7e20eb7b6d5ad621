package com.melbevia.venuezone.bases;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.melbevia.venuezone.R;
import com.melbevia.venuezone.enums.AnimationType;

/**
 * Base of the screens that show fragments in R.id.container. Every replace is an asynchronous
 * commit; the back-stack flags put the change on the back stack. Server answers replace fragments
 * whenever they come, also while another screen covers this one, so state loss is allowed.
 */
public class BaseActivity extends AppCompatActivity {

    public void replaceFragment(Fragment fragment) {
        replaceFragment(fragment, false, false, null);
    }

    public void replaceFragment(Fragment fragment, boolean isBack) {
        replaceFragment(fragment, isBack, false, null);
    }

    public void replaceFragment(Fragment fragment, boolean backState, boolean toLeft) {
        replaceFragment(fragment, backState, toLeft, null);
    }

    public void replaceFragment(Fragment fragment, String tag) {
        replaceFragment(fragment, false, false, tag);
    }

    /**
     * toLeft slides the new fragment in from the right.
     */
    public void replaceFragment(Fragment fragment, boolean backState, boolean toLeft, String tag) {
        replaceFragmentWithAnimation(fragment, toLeft ? AnimationType.SLIDE_IN_RIGHT : null, tag, backState);
    }

    public void replaceFragmentWithAnimation(Fragment fragment, AnimationType animationType, boolean isBack) {
        replaceFragmentWithAnimation(fragment, animationType, null, isBack);
    }

    public void replaceFragmentWithAnimation(Fragment fragment, AnimationType animationType, String tag, boolean isBack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        int enter = enterAnimation(animationType);
        if (enter != 0) {
            transaction.setCustomAnimations(enter, R.anim.stay_still);
        }
        transaction.replace(R.id.container, fragment, tag);
        if (isBack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    public void startActivityWithAnimation(Intent intent, AnimationType animationType) {
        startActivity(intent);
        overrideTransition(animationType);
    }

    public void startActivityForResultWithAnimation(Intent intent, int requestCode, AnimationType animationType) {
        startActivityForResult(intent, requestCode);
        overrideTransition(animationType);
    }

    // The override has to follow the start call to apply to it, as in BaseFragment.
    private void overrideTransition(AnimationType animationType) {
        int enter = enterAnimation(animationType);
        if (enter != 0) {
            overridePendingTransition(enter, R.anim.stay_still);
        }
    }

    // The new screen's animation for each type, 0 for none; the screen below stays still.
    private static int enterAnimation(AnimationType animationType) {
        if (animationType == AnimationType.SLIDE_IN_RIGHT) {
            return R.anim.enter_from_right;
        } else if (animationType == AnimationType.SLIDE_IN_BOTTOM) {
            return R.anim.slide_in_from_bottom;
        }
        return 0;
    }
}
