/*
 * A bare View with no drawing or layout logic of its own; the one-argument constructor delegates
 * with null attributes, and the other only passes them on to View.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Spinner extends View {

    private Spinner mySpinner;

    private ArrayAdapter<String> adapter;

    private List<String> list = new ArrayList<String>();

    private TextView myTextView;

    public Spinner(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public Spinner(Context context) {
        this(context, null);
    }
}
