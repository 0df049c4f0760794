/*
 * Builds a view from view_pager with a titles row and a FrameLayout that stacks every added page,
 * showing one page and hiding the rest with GONE. add appends a page, wires a tab to the page's
 * title LiveData under the given LifecycleOwner, and makes the first page added visible.
 * setCurrent hides the old page and shows the new one, calling each page's animation and
 * activation hooks in a fixed order. Only pages with a non-null title get a tab.
 */
package com.dradano.server.library.widget.pager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.dradano.server.library.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

/**
 * Shows one of its pages at a time, with a row of title tabs and the dialog's close button when
 * its config asks for them.
 */
public class Pager {

    public static class Config {
        final boolean showTitles;
        final boolean showButtonClose;

        /**
         * Hides both the titles row and the close button.
         */
        public Config() {
            this(false, false);
        }

        public Config(boolean showTitles, boolean showButtonClose) {
            this.showTitles = showTitles;
            this.showButtonClose = showButtonClose;
        }
    }

    private final LifecycleOwner owner;
    private final Config config;
    private final ViewGroup view;
    private final LinearLayout titles;
    private final FrameLayout content;
    private final List<PagerPage> pages = new ArrayList<>();
    /**
     * Stays -1 until the first page is added; add then sets it to that page's position, 0.
     */
    private int current = -1;

    public Pager(Provider<? extends Activity> activity, LifecycleOwner owner, Config config) {
        this.owner = owner;
        this.config = config;
        Context context = activity.get();
        // Inflated with a null parent, so the XML root's layout attributes are not applied here.
        view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_pager, null, false);
        titles = view.findViewById(R.id.titles);
        content = view.findViewById(R.id.content);
        titles.setVisibility(config.showTitles ? View.VISIBLE : View.GONE);
        if (!config.showButtonClose) {
            // the dialog shows and handles its close button: without one it finds none
            View close = view.findViewById(R.id.dialog_button_close);
            close.setId(View.NO_ID);
            close.setVisibility(View.GONE);
        }
    }

    public View getView() {
        return view;
    }

    public Context getContext() {
        return view.getContext();
    }

    public void add(PagerPage page) {
        // The position is captured before adding, so the tab's click lambda switches to this
        // page's index. For example, the third page added captures 2.
        final int position = pages.size();
        pages.add(page);
        View pageView = page.getView();
        // Every page starts hidden; only the first page added is shown below.
        pageView.setVisibility(View.GONE);
        content.addView(pageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LiveData<? extends CharSequence> title = page.getTitle();
        if (title != null) {
            Button tab = (Button) LayoutInflater.from(getContext()).inflate(R.layout.view_pager_tab, titles, false);
            tab.setOnClickListener(v -> setCurrent(position));
            titles.addView(tab);
            // LiveData updates the tab text only while owner is at least started, and it drops the
            // observer on destroy. A title that changes later still reaches the tab.
            title.observe(owner, tab::setText);
        }
        if (current < 0) {
            // the first page shows as it is; it is made current when the pager switches to it
            current = position;
            pageView.setVisibility(View.VISIBLE);
        }
    }

    public PagerPage get(int position) {
        return pages.get(position);
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int position) {
        // A call for the current page, or for an out-of-range position, is ignored, so a repeated
        // tap on the same tab does not re-run the hooks.
        if (position == current || position < 0 || position >= pages.size()) {
            return;
        }
        // The old page gets its animation call with current false, is hidden, and then gets
        // onPageMadeInactive. The new page is shown before its animation call and
        // onPageMadeCurrent. Both animation calls pass false for animating.
        if (current >= 0) {
            PagerPage old = pages.get(current);
            old.onPageChangeAnimation(false, false);
            old.getView().setVisibility(View.GONE);
            old.onPageMadeInactive();
        }
        current = position;
        PagerPage page = pages.get(position);
        page.getView().setVisibility(View.VISIBLE);
        page.onPageChangeAnimation(true, false);
        page.onPageMadeCurrent();
        // Marks the title child at index position as selected and clears the others.
        for (int i = 0; i < titles.getChildCount(); i++) {
            titles.getChildAt(i).setSelected(i == position);
        }
    }

}
