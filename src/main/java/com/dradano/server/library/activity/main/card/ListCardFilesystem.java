/*
 * Shows a card for the server's data directory. It observes the repository's root directory, and
 * on each new root value it rebuilds the card's path line, a formatted list of the directories the
 * repository reports for that root, the Change button and the data-action menu. Each emission of
 * the main activity state only asks the repository to update, so the card itself is redrawn only
 * through the root observer. Both observations are bound to the given lifecycle owner.
 */
package com.dradano.server.library.activity.main.card;

import android.text.Html;

import androidx.annotation.StringRes;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.dradano.server.library.R;
import com.dradano.server.library.activity.main.MainPresenter;
import com.dradano.server.library.dialog.Dialogs;
import com.dradano.server.library.server.ServerControl;
import com.dradano.server.library.server.ServerFilesystem;
import com.dradano.server.library.widget.MenuBuilder;

import java.io.File;
import java.util.List;

public class ListCardFilesystem extends ListCard {

    private final ServerFilesystem repository;
    private final ServerControl serverControl;
    private final Dialogs dialogs;

    public ListCardFilesystem(
            ListCardView view,
            LifecycleOwner owner,
            Dialogs dialogs,
            ServerFilesystem repository,
            LiveData<MainPresenter.MainActivityState> stateLiveData,
            ServerControl serverControl
    ) {
        super(view);

        this.serverControl = serverControl;
        this.dialogs = dialogs;

        this.repository = repository;

        view.setTitle(view.getContext().getString(R.string.server_data_directory));

        repository.getRoot().observe(owner, this::update);

        stateLiveData.observe(owner, state -> repository.update());
    }

    /**
     * Runs for every root value, including null. A null root shows "?" as the short content and
     * clears the long content, but the repository is still asked for directory info with null.
     */
    private void update(File file) {

        List<ServerFilesystem.DirectoryInfo> directories = repository.getDirectoriesInfoForCard(file);

        view.setContentShort(file == null ? "?" : file.getAbsolutePath());
        if (file != null && !directories.isEmpty()) {
            StringBuilder directoriesDescription = new StringBuilder();
            for (ServerFilesystem.DirectoryInfo entry: directories)
            {
                // The separator goes only between entries, so a single entry produces no leading
                // blank lines.
                if (directoriesDescription.length() > 0) {
                    directoriesDescription.append("<br /><br />");
                }
                directoriesDescription.append("<b><font color=#000000>");
                directoriesDescription.append(entry.getDescription(view.getContext()));
                directoriesDescription.append(":</font></b><br />");
                if (entry.file.getAbsolutePath().startsWith(file.getAbsolutePath())) {
                    directoriesDescription.append(file);
                    if (!file.equals(entry.file)) {
                        directoriesDescription.append("<b>");
                        directoriesDescription.append(entry.file.getAbsolutePath().substring(file.getAbsolutePath().length()));
                        directoriesDescription.append("</b>");
                    }
                } else {
                    directoriesDescription.append(entry.file.getAbsolutePath());
                }
            }
            // The single-argument fromHtml is deprecated on newer platforms, hence the
            // suppression; it turns the markup built above into bold black headings with line
            // breaks.
            @SuppressWarnings("deprecation") CharSequence directoriesDescriptionFormatted =
                    Html.fromHtml(directoriesDescription.toString());
            view.setContent(directoriesDescriptionFormatted);
        } else {
            view.setContent(null);
        }
        // This is rebound on every update, so the chooser opens at the current root. The chosen
        // directory is handed straight to the repository's setRoot.
        view.setButton0(R.string.change, view -> dialogs.showDocumentRootChooser(file, repository::setRoot));

        // The menu is rebuilt on each update, so each action's availability is read again from the
        // server control.
        updateMenu();
    }

    private void updateMenu() {
        MenuBuilder menu = new MenuBuilder();
        addMenuDataAction(menu, R.string.import_action, "dataActionImport");
        addMenuDataAction(menu, R.string.export_action, "dataActionExport");
        addMenuDataAction(menu, R.string.backup_action, "dataActionBackup");
        addMenuDataAction(menu, R.string.restore_action, "dataActionRestore");
        view.setMenu(menu);
    }

    /**
     * Adds an item only when the server control knows the action id. An action unavailable in this
     * build is still listed, with its label wrapped by the unavailable format string together with
     * the lowercased unavailable-in-build text, and its availability flag is passed to the
     * builder. Selecting the item opens the setup dialog for that id and title.
     */
    private void addMenuDataAction(MenuBuilder menuBuilder, @StringRes int title, String id) {
        if (serverControl.hasDataAction(id)) {
            boolean available = serverControl.getDataAction(id).availableInCurrentBuild();
            String label = view.getContext().getString(title);
            if (!available) {
                label = view.getContext().getString(
                        R.string.server_data_action_unavailable, label,
                        view.getContext().getString(R.string.unavailable_in_build).toLowerCase()
                );
            }
            menuBuilder.add(label, () -> dialogs.showServerDataActionSetup(id, title), available);
        }
    }
}
