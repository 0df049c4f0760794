/*
 * Collects titled actions and shows them in a PopupMenu when the anchor view is clicked. Items are
 * kept in insertion order. build adds each one to the menu with its list position as both item id
 * and order, and the click listener maps the clicked item id back to that position to run the
 * action. A fresh menu is built on every click, so items added after setupForButton still appear.
 */
package com.dradano.server.library.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.PopupMenu;

import com.dradano.server.library.service.Utils;
import com.dradano.server.library.service.text.TextString;

import java.util.ArrayList;
import java.util.List;

public class MenuBuilder {

    private List<MenuBuilderItem> items;

    public MenuBuilder() {
        items = new ArrayList<>();
    }

    /**
     * Items added through this overload are enabled.
     */
    public MenuBuilder add(@StringRes int title, Runnable action) {
        return add(title, action, true);
    }

    /**
     * A String title goes through the CharSequence overload of TextString.create, so a null title
     * gives a null TextString.
     */
    public MenuBuilder add(String title, Runnable action, boolean enabled) {
        return add(TextString.create(title), action, enabled);
    }

    public MenuBuilder add(@StringRes int title, Runnable action, boolean enabled) {
        return add(TextString.create(title), action, enabled);
    }

    private MenuBuilder add(TextString title, Runnable action, boolean enabled) {
        items.add(new MenuBuilderItem(title, action, enabled));
        return this;
    }

    private MenuBuilder build(Context context, Menu menu) {
        for(int position = 0; position < items.size(); position++) {
            MenuBuilderItem item = items.get(position);
            // Position doubles as item id and order, which buildPopupMenuItemListener relies on to
            // find the item again. Titles are resolved against the anchor's context and passed
            // through Utils.fromHtml.
            MenuItem menuItem = menu.add(0, position, position, Utils.fromHtml(TextString.get(context, item.title)));
            menuItem.setEnabled(item.enabled);
        }
        return this;
    }

    private PopupMenu.OnMenuItemClickListener buildPopupMenuItemListener() {
        return (MenuItem item) -> {

            MenuBuilderItem menuItem = items.get(item.getItemId());
            menuItem.action.run();

            // Returning true marks the click as handled.
            return true;
        };
    }

    private boolean isEmpty() {
        return items.isEmpty();
    }

    public static void setupForButton(View view, MenuBuilder menu) {
        // An empty builder hides the view and attaches no listener; otherwise each click opens a
        // new popup.
        view.setVisibility(menu.isEmpty() ? View.GONE : View.VISIBLE);
        if (!menu.isEmpty()) {
            view.setOnClickListener((View anchor) -> show(anchor, menu));
        }
    }

    private static void show(View anchor, MenuBuilder menu) {
        Context context = anchor.getContext();
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.setOnMenuItemClickListener(
                menu.build(context, popupMenu.getMenu()).buildPopupMenuItemListener()
        );
        popupMenu.show();
    }

    private static class MenuBuilderItem {

        private final TextString title;
        private final Runnable action;
        private final boolean enabled;

        private MenuBuilderItem(TextString title, Runnable action, boolean enabled) {
            this.title = title;
            this.action = action;
            this.enabled = enabled;
        }
    }
}
