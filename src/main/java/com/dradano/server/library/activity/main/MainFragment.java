/*
 * Shows the server card, rebuilt from every status that the foreground control publishes, and the
 * filesystem card, and routes the options menu to dialogs. onCreate injects the fields from the
 * application component before any view is built. onStart hands the fragment to dialogs and the
 * document chooser, tells the presenter, and subscribes to event messages, which are shown as
 * dialogs. onStop undoes these steps in reverse order. Activity results are forwarded to the
 * document chooser.
 */
package com.dradano.server.library.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dradano.server.library.R;
import com.dradano.server.library.activity.main.card.ListCardFilesystem;
import com.dradano.server.library.activity.main.card.ListCardView;
import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.dialog.Dialogs;
import com.dradano.server.library.model.manager.InstallPackageManager;
import com.dradano.server.library.server.ServerControl;
import com.dradano.server.library.server.ServerControlForeground;
import com.dradano.server.library.server.ServerFilesystem;
import com.dradano.server.library.service.EventMessage;
import com.dradano.server.library.service.documentchooser.DocumentChooser;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

/**
 * The main screen: the server card and the data-directory card, and the menu of dialogs.
 */
public class MainFragment extends Fragment {

    @Inject
    Dialogs dialogs;

    @Inject
    MainPresenter presenter;

    @Inject
    ServerControlForeground foreground;

    @Inject
    ServerFilesystem filesystem;

    @Inject
    ServerControl serverControl;

    @Inject
    DocumentChooser documentChooser;

    @Inject
    InstallPackageManager installPackageManager;

    @Nullable
    private Disposable events = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onCreateView, which reads every injected field.
        LibraryApplication.getComponent(requireContext()).inject(this);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        ListCardView serverCard = view.findViewById(R.id.card_server);
        serverCard.setTitle(getString(R.string.title_server));
        // Bound to the view's lifecycle, so observation stops when the view is destroyed even
        // while the fragment lives on.
        foreground.getStatus().observe(getViewLifecycleOwner(), status -> {
            // With no installed package, the card offers only installation, whatever the status
            // says.
            if (installPackageManager.getInstalled() == null) {
                serverCard.setContentShort(getString(R.string.server_status_no_package));
                serverCard.setContent(null);
                serverCard.setButton0(R.string.install_packages, v -> showInstall());
                return;
            }
            // An action in progress takes precedence over running or stopped, and the button stays
            // disabled until it ends.
            if (status.getActionInProgress() != 0) {
                serverCard.setContentShort(getString(status.getActionInProgress()));
            } else if (status.running) {
                serverCard.setContentShort(getString(R.string.server_status_running, status.address));
            } else {
                serverCard.setContentShort(getString(R.string.server_status_stopped));
            }
            // An error code of 0 means no error, so the detail line is cleared.
            serverCard.setContent(status.getError() == 0 ? null : EventMessage.error(requireContext(), status.getError()));
            // The title and the action come from the same status snapshot, so a tap acts on the
            // state the button shows.
            serverCard.setButton0(presenter.getServerButtonTitle(status), v -> presenter.onServerButton(status));
            serverCard.getButton0().setEnabled(status.getActionInProgress() == 0);
        });

        // The card wires itself to the view and lifecycle and is not kept here. The presenter's
        // state lets it reload when the screen starts or stops.
        new ListCardFilesystem(
                view.findViewById(R.id.card_filesystem),
                getViewLifecycleOwner(),
                dialogs,
                filesystem,
                presenter.getState(),
                serverControl
        );
        return view;
    }

    private void showInstall() {
        // The callback asks for a fresh status, which runs the observer again so the card can
        // leave the no-package state.
        dialogs.showInstall(() -> foreground.updateStatus());
    }

    @Override
    public void onStart() {
        super.onStart();
        dialogs.onStart(this);
        documentChooser.onStart(this);
        presenter.onStart();
        // Events are observed on the main thread, so dialogs are shown from the UI thread. Errors
        // get the error colour; other events get null.
        events = EventMessage.getEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> dialogs.showMessage(
                        event.getTitle(requireContext()),
                        event.getMessage(requireContext()),
                        event.isError() ? ContextCompat.getColor(requireContext(), R.color.error) : null
                ));
    }

    @Override
    public void onStop() {
        // Disposed first, so no event opens a dialog after dialogs.onStop.
        if (events != null) {
            events.dispose();
            events = null;
        }
        presenter.onStop();
        documentChooser.onStop();
        dialogs.onStop();
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called after super, so the document chooser receives results meant for the requests it
        // made.
        documentChooser.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The order values 1 to 5 fix the menu's order.
        menu.add(Menu.NONE, R.id.menu_network, 1, R.string.network);
        menu.add(Menu.NONE, R.id.menu_logs, 2, R.string.logs);
        menu.add(Menu.NONE, R.id.menu_install, 3, R.string.install_packages);
        menu.add(Menu.NONE, R.id.menu_settings, 4, R.string.settings);
        menu.add(Menu.NONE, R.id.menu_about, 5, R.string.about);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_network) {
            dialogs.showNetwork();
        } else if (id == R.id.menu_logs) {
            dialogs.showLog();
        } else if (id == R.id.menu_install) {
            showInstall();
        } else if (id == R.id.menu_settings) {
            dialogs.showSettings();
        } else if (id == R.id.menu_about) {
            dialogs.showAbout();
        } else {
            // Unknown ids fall back to the default handling, which for a Fragment returns false.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
