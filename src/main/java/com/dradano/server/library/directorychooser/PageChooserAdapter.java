/*
 * Builds and shows the chooser's list rows: a go-up row, then directories, then files when the
 * state allows them. load(state) reads the listing on a new thread and delivers a
 * PageChooserAdapterData on the main thread. setData then installs its rows and go-up record for
 * binding. A path cache supplies fallback entries for directories the system refuses to list, so
 * the user can still step back down from an unreadable parent.
 */
package com.dradano.server.library.directorychooser;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.dradano.server.library.R;
import com.dradano.server.library.service.Utils;
import com.dradano.server.library.widget.ViewListAdapter;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PageChooserAdapter extends ViewListAdapter<PageChooserRecord> {

    public static class PageChooserAdapterData {

        private final List<PageChooserRecord> list;
        private final PageChooserRecord modelGoUp;
        final boolean canWriteToParent;

        public final File parent;

        private PageChooserAdapterData(List<PageChooserRecord> list, PageChooserRecord modelGoUp, File parent) {
            super();
            this.list = list;
            this.modelGoUp = modelGoUp;
            this.parent = parent;
            // Computed at construction, so on the loading thread rather than while binding.
            this.canWriteToParent = Utils.canWriteToDirectory(parent);
        }

    }

    /**
     * Fallback listings keyed by absolute path, used when a real listing comes back empty; keys
     * may be null. Entries are never removed while the adapter lives. Loads run on threads of
     * their own, so the map is synchronized.
     */
    private final Map<String, File[]> cache = Collections.synchronizedMap(new HashMap<>());

    private final VectorDrawableCompat iconFolder;
    private final VectorDrawableCompat iconFolderLocked;
    private final VectorDrawableCompat iconLocked;
    private final VectorDrawableCompat iconUp;
    private final String textGoUp;

    private PageChooserRecord modelGoUp = null;

    PageChooserAdapter(Context context, OnItemAction<PageChooserRecord> onAction) {
        super(onAction);

        iconFolder = createIcon(context, R.drawable.ic_folder);
        iconFolderLocked = createIcon(context, R.drawable.ic_folder_lock);
        iconLocked = createIcon(context, R.drawable.ic_lock);
        iconUp = createIcon(context, R.drawable.ic_up);

        textGoUp = context.getString(R.string.go_up).toUpperCase();
    }

    @Nullable
    private VectorDrawableCompat createIcon(Context context, int drawableId) {
        final VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(), drawableId, null);
        if (drawable != null) {
            final int dimension = context.getResources().getDimensionPixelSize(R.dimen.size_icon_small);
            // mutate gives this instance its own state, so setting bounds leaves other drawables
            // from the same resource untouched. A failed creation yields a null icon.
            drawable.mutate().setBounds(0, 0, dimension, dimension);
        }
        return drawable;
    }

    Single<PageChooserAdapterData> load(final DirectoryChooserState state) {
        final File directory = state.getDirectory();
        // The state is read here on the caller's thread; only the file listing runs on the new
        // thread.
        return Single.create((SingleOnSubscribe<PageChooserAdapterData>)emitter -> emitter.onSuccess(
                load(directory, state.getSelected(), !state.requireDirectory, state.isChild(directory))
        ))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private PageChooserAdapterData load(File dir, File selected, boolean showFiles, boolean hasParent) {
        final List<File> files = new ArrayList<>();
        final File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null) {
            // Seeds the external storage root as the only entry under its parent's path, used when
            // that parent lists as empty.
            cache.put(sdcard.getParent(), new File[] {sdcard});
        }
        if (dir != null) {
            // listFiles returns null for a directory that cannot be read or a path that is not a
            // directory, which leaves the list empty.
            final File[] readFiles = dir.listFiles();
            if (readFiles != null) {
                Collections.addAll(files, readFiles);
            }
        }
        final File parent = dir == null ? null : dir.getParentFile();
        if (files.isEmpty() && cache.containsKey(dir == null ? null : dir.getAbsolutePath())) {
            final File[] cachedFiles = cache.get(dir == null ? null : dir.getAbsolutePath());
            if (cachedFiles != null) {
                Collections.addAll(files, cachedFiles);
            }
        }

        // When the parent cannot be listed, the current directory is remembered as its only child,
        // so going up still offers a way back. Listing /storage/emulated/0 under an unreadable
        // /storage/emulated stores /storage/emulated -> [/storage/emulated/0]. A null parent is
        // stored under the null key.
        if (parent == null || parent.listFiles() == null) {
            cache.put(parent == null ? null : parent.getAbsolutePath(), new File[] {dir});
        }

        final PageChooserRecord goUp;
        final List<PageChooserRecord> models = new ArrayList<>();

        // The go-up row points at the parent and is offered only when the state reports the
        // directory as a child and a parent exists.
        if (hasParent && parent != null) {
            goUp = new PageChooserRecord(
                    parent,
                    Utils.fromHtml(String.format("<b>.. (%1$s)</b>", textGoUp)),
                    true
            );
            models.add(goUp);
        } else {
            goUp = null;
        }

        // Sorted once, so directories and files each keep this order within their own block.
        Collections.sort(files, Utils.COMPARATOR_FILE);

        for (File file : files) {
            if (file.isDirectory()) {
                models.add(createModel(file, selected));
            }
        }

        if (showFiles) {
            for (File file : files) {
                if (file.isFile()) {
                    models.add(createModel(file, selected));
                }
            }
        }

        return new PageChooserAdapterData(models, goUp, dir);
    }

    public void setData(PageChooserAdapterData data) {
        // Set before the list so that rows bound for the new list compare against the new go-up
        // record.
        modelGoUp = data.modelGoUp;
        super.setList(data.list);
    }

    private PageChooserRecord createModel(File file, File selected) {
        String title;
        if (file.isFile()) {
            title = String.format("<small>%1$s</small>", file.getName());
        } else {
            title = file.getName();
        }

        // File.equals compares paths, so the entry matching the selected path is shown in bold.
        title = file.equals(selected) ? String.format("<b>%1$s</b>", title) : title;
        return new PageChooserRecord(file, Utils.fromHtml(title));
    }

    @Override
    protected void onBindViewHolder(Context context, ViewHolder holder, PageChooserRecord model) {
        final VectorDrawableCompat icon;
        // An identity check, so only the exact go-up record gets the up icon. Writable files get
        // no icon and unwritable ones get a lock.
        if (modelGoUp == model) {
            icon = iconUp;
        } else if (model.file.isDirectory()) {
            icon = model.writable ? iconFolder : iconFolderLocked;
        } else {
            icon = model.writable ? null : iconLocked;
        }

        holder.setTitleText(model.title).setTitleIcon(icon);
    }

}
