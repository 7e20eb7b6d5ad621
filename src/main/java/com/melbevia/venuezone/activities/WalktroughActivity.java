/*
 * Hosts the walkthrough. onCreate binds the pager, records the optional fromSplashActivity extra,
 * and attaches the inner adapter. The adapter builds each WalkthoughFragment page from its
 * position. The options menu is inflated, but item selection is left entirely to the superclass.
 */
package com.melbevia.venuezone.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melbevia.venuezone.R;
import com.melbevia.venuezone.fragments.walkthrough.WalkthoughFragment;

public class WalktroughActivity extends AppCompatActivity {

    @InjectView(R.id.pager)
    ViewPager pager;


    private boolean fromSplashActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walktrough);
        ButterKnife.inject(this);

        if (getIntent().hasExtra("fromSplashActivity")) {
            fromSplashActivity = getIntent().getBooleanExtra("fromSplashActivity",false);
        }
        // FragmentStatePagerAdapter can destroy pages that are off screen and recreate them
        // through getItem, so each page must be rebuildable from its position alone.
        pager.setAdapter(new WalkthroughPagerAdapter(getSupportFragmentManager()));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_walktrough, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // No item is handled here; every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }



    class WalkthroughPagerAdapter extends FragmentStatePagerAdapter{


        public WalkthroughPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return WalkthoughFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // With a count of 1 the pager shows a single page, and getItem is only asked for
            // position 0.
            return 1;
        }



    }



}
