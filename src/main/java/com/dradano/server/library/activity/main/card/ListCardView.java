/*
 * Wraps an inflated card layout in a FrameLayout and gives callers setters for its text views, its
 * one action button and its menu button. The constructor looks up each child view once and keeps
 * it in a final field, so every setter writes straight to a cached view. An empty MenuBuilder is
 * installed at construction, so the menu button is already wired before a caller passes its own
 * menu.
 */
package com.dradano.server.library.activity.main.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.dradano.server.library.R;
import com.dradano.server.library.widget.MenuBuilder;

/**
 * A main-screen card: title, short content, optional long content, a button and a menu.
 */
public class ListCardView extends FrameLayout {

    private final TextView title;
    private final TextView contentShort;
    private final TextView content;
    private final Button button0;
    private final View buttonMenu;

    public ListCardView(Context context) {
        this(context, null);
    }

    public ListCardView(Context context, @Nullable AttributeSet attributes) {
        super(context, attributes);
        // The layout has to be inflated into this view before the findViewById calls below, or
        // those lookups would find nothing.
        inflate(context, R.layout.view_list_card, this);
        title = findViewById(R.id.title);
        contentShort = findViewById(R.id.content_short);
        content = findViewById(R.id.content);
        button0 = findViewById(R.id.button_0);
        buttonMenu = findViewById(R.id.button_menu);
        setMenu(new MenuBuilder());
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setContentShort(CharSequence text) {
        contentShort.setText(text);
    }

    /**
     * Null hides the long content.
     */
    public void setContent(@Nullable CharSequence text) {
        content.setText(text);
        // An empty but non-null text keeps the view visible; only null hides it.
        content.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void setButton0(@StringRes int title, OnClickListener listener) {
        button0.setText(title);
        button0.setOnClickListener(listener);
        button0.setVisibility(VISIBLE);
    }

    public Button getButton0() {
        return button0;
    }

    public void setMenu(MenuBuilder menu) {
        MenuBuilder.setupForButton(buttonMenu, menu);
    }

}
