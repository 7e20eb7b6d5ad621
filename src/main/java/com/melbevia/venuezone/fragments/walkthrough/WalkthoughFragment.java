/*
 * Builds one walkthrough page: newInstance stores the page position in the arguments bundle, and
 * onCreateView later reads it back to pick that entry of the walkthrough_pages string array for
 * the page's text view. Because the position lives in the arguments, a fragment the framework
 * recreates shows the same page.
 */
package com.melbevia.venuezone.fragments.walkthrough;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbevia.venuezone.R;

/**
 * One page of the walkthrough: a picture and the line of text for its position.
 */
public class WalkthoughFragment extends Fragment {

    public static WalkthoughFragment newInstance(int position) {
        WalkthoughFragment fragment = new WalkthoughFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);
        // The stored position indexes this array directly, so it has to lie between 0 and the
        // array length minus one, or the lookup throws ArrayIndexOutOfBoundsException.
        String[] pages = getResources().getStringArray(R.array.walkthrough_pages);
        ((TextView) view.findViewById(R.id.textViewWalkthrough)).setText(pages[getArguments().getInt("position")]);
        return view;
    }
}
