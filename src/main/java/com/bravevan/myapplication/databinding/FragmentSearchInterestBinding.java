/*
 * Holds typed references to the search screen's root LinearLayout, back button, recycler view and
 * search field. They are looked up once by id in an inflated fragment_search_interest layout.
 */
package com.bravevan.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bravevan.myapplication.R;

/**
 * The view binding of fragment_search_interest.xml, as the build's view binding would generate it.
 */
public final class FragmentSearchInterestBinding {
    /**
     * bind casts the layout's root to LinearLayout, so a root of another type throws
     * ClassCastException.
     */
    private final LinearLayout rootView;
    public final Button backButton;
    public final RecyclerView recyclerView;
    public final EditText searchEditText;

    private FragmentSearchInterestBinding(LinearLayout rootView, Button backButton, RecyclerView recyclerView,
            EditText searchEditText) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.recyclerView = recyclerView;
        this.searchEditText = searchEditText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The layout is inflated with its parent only for layout parameters, so the layout's own root
     * is returned. It is added by hand when asked, which needs a non-null parent.
     */
    public static FragmentSearchInterestBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_search_interest, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * findViewById gives null for an id the layout lacks, and that field is then null.
     */
    public static FragmentSearchInterestBinding bind(View rootView) {
        return new FragmentSearchInterestBinding((LinearLayout) rootView, rootView.findViewById(R.id.backButton),
                rootView.findViewById(R.id.recyclerView), rootView.findViewById(R.id.searchEditText));
    }
}
