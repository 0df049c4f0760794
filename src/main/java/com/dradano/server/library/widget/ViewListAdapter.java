/*
 * RecyclerView adapter that keeps its own copy of a model list and inflates every row from
 * view_list_item, which has a title, a button and an optional children container. onBindViewHolder
 * stores the position's model in the holder before passing holder and model to the subclass's
 * abstract bind method. The click listeners, wired once per holder, read that stored model, so a
 * recycled row reports the model it currently shows. The holder's setters return the holder, so a
 * subclass can chain them.
 */
package com.dradano.server.library.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dradano.server.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of rows with a title and an optional button; the subclass binds a model to its row.
 */
public abstract class ViewListAdapter<T> extends RecyclerView.Adapter<ViewListAdapter.ViewHolder<T>> {

    public interface OnItemAction<T> {
        void onItemSelected(T record);

        void onItemButtonClicked(T record);
    }

    public static class ViewHolder<T> extends RecyclerView.ViewHolder {

        /**
         * Null until the first bind. The click listeners check it, so a tap before binding reports
         * nothing.
         */
        @Nullable
        private T model = null;
        private final TextView title;
        private final ImageButton button;
        @Nullable
        private final ViewGroup childrenContainer;

        public ViewHolder(ViewGroup parent, @Nullable OnItemAction<T> listener, @LayoutRes int layout) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            title = itemView.findViewById(R.id.title);
            button = itemView.findViewById(R.id.button);
            // Nullable because the layout may have no R.id.children view; in that case setChildren
            // does nothing.
            childrenContainer = itemView.findViewById(R.id.children);
            // With a null listener no click listeners are set, and taps on the title or button
            // reach no callback.
            if (listener != null) {
                title.setOnClickListener(v -> {
                    if (model != null) {
                        listener.onItemSelected(model);
                    }
                });
                button.setOnClickListener(v -> {
                    if (model != null) {
                        listener.onItemButtonClicked(model);
                    }
                });
            }
        }

        @Nullable
        public T getModel() {
            return model;
        }

        /**
         * Returns its argument so onBindViewHolder can store and use the model in one expression.
         */
        public T setModel(T model) {
            this.model = model;
            return model;
        }

        public ViewGroup getChildrenContainer() {
            return childrenContainer;
        }

        public ViewHolder<T> setTitleText(CharSequence text) {
            title.setText(text);
            return this;
        }

        /**
         * Highlighted titles, such as the installed package's, take the accent colour.
         */
        public ViewHolder<T> setTitleColor(boolean highlighted) {
            title.setTextColor(ContextCompat.getColor(itemView.getContext(),
                    highlighted ? R.color.accent : R.color.text));
            return this;
        }

        public ViewHolder<T> setTitleClickable(boolean clickable) {
            title.setClickable(clickable);
            return this;
        }

        public ViewHolder<T> setTitleIcon(@Nullable Drawable icon) {
            title.setCompoundDrawablesRelative(icon, null, null, null);
            return this;
        }

        public ViewHolder<T> setButtonVisible(boolean visible) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }

        public ViewHolder<T> setButtonClickable(boolean clickable) {
            button.setClickable(clickable);
            return this;
        }

        public ViewHolder<T> setButtonIcon(@Nullable Drawable icon) {
            button.setImageDrawable(icon);
            return this;
        }

        /**
         * Sets both the accessibility description and the long-press tooltip from the same string
         * resource.
         */
        public ViewHolder<T> setButtonTooltip(@StringRes int tooltip) {
            button.setContentDescription(itemView.getContext().getString(tooltip));
            Tooltip.attachToLongClick(button, tooltip);
            return this;
        }

        /**
         * Replaces whatever the container held. A child still attached elsewhere, such as under
         * this row's previous binding or another row, is detached first, because a View that has a
         * parent cannot be added again.
         */
        public ViewHolder<T> setChildren(View[] children) {
            if (childrenContainer != null) {
                childrenContainer.removeAllViews();
                for (View child : children) {
                    if (child.getParent() instanceof ViewGroup) {
                        ((ViewGroup) child.getParent()).removeView(child);
                    }
                    childrenContainer.addView(child);
                }
            }
            return this;
        }
    }

    @Nullable
    private final OnItemAction<T> listener;
    /**
     * A private copy: setList copies the caller's elements, so later changes to the caller's list
     * do not reach the adapter until setList runs again.
     */
    private final List<T> list = new ArrayList<>();

    protected ViewListAdapter(@Nullable OnItemAction<T> listener) {
        this.listener = listener;
    }

    /**
     * Calls notifyDataSetChanged with no per-item diff, so every visible row rebinds.
     */
    public void setList(List<T> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * A null array clears the list. Arrays.asList only wraps the array, and the List overload then
     * copies it into the private list.
     */
    public void setList(@Nullable T[] list) {
        setList(list == null ? new ArrayList<>() : Arrays.asList(list));
    }

    /**
     * Subclass hook. By the time it runs, holder.getModel() already returns model.
     */
    protected abstract void onBindViewHolder(Context context, ViewHolder<T> holder, T model);

    @NonNull
    @Override
    public ViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout whatever the viewType, and all holders share the
        // adapter's one listener.
        return new ViewHolder<>(parent, listener, R.layout.view_list_item);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder<T> holder, int position) {
        T model = holder.setModel(list.get(position));
        onBindViewHolder(holder.itemView.getContext(), holder, model);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

}
