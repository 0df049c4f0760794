/*
 * Hosts the directory chooser as a paged dialog that accepts only directories and reports chosen
 * directories to a listener. Arguments carries the start directory and the listener through the
 * fragment's Bundle. onCreateView rebuilds them and seeds the view model. onActivityCreated then
 * switches to the chooser page and reacts to state changes by calling the listener or dismissing.
 */
package com.dradano.server.library.directorychooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.dradano.server.library.dialog.DialogArguments;
import com.dradano.server.library.dialog.DialogViewPager;
import com.dradano.server.library.service.KeyboardControl;
import com.dradano.server.library.widget.pager.Pager;

import java.io.File;

public class DirectoryChooserViewDialog extends DialogViewPager {

    public static class Arguments extends DialogArguments {

        private final DirectoryChooserListener listener;
        private final File directory;

        public Arguments(DirectoryChooserListener listener, File directory) {
            this.directory = directory;
            this.listener = listener;
        }

        /**
         * A null bundle leaves both fields null. The directory travels as its absolute path string
         * and is rebuilt into a File here.
         */
        private Arguments(Bundle bundle) {
            super();
            String directoryPath = null;
            if (bundle != null) {
                directoryPath = bundle.getString("directory");
                listener = getCached(bundle, "listener");
            } else {
                listener = null;
            }
            directory = directoryPath != null ? new File(directoryPath) : null;
        }

        @Override
        public void toBundle(Bundle bundle) {
            bundle.putString("directory", directory == null ? null : directory.getAbsolutePath());
            setCached(bundle, "listener", listener);
        }
    }

    private final KeyboardControl hider = new KeyboardControl();

    private Arguments arguments = null;
    private DirectoryChooserViewModel viewModel = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Fetched before anything else because createPager hands this field to
        // DirectoryChooserView.
        viewModel = getViewModel(DirectoryChooserViewModel.class);

        final View view = super.onCreateView(inflater, container, savedInstanceState);
        hider.setContainer(this);

        arguments = new Arguments(getArguments());
        viewModel.setRequireDirectory(true);
        // The cast selects the setFile(File, File) overload, since a bare null would also match
        // the String variant; the root is left null.
        viewModel.setFile(arguments.directory, (File) null);
        viewModel.setFileSelected(arguments.directory);

        return view;
    }

    @Override
    protected Pager createPager(Pager.Config config) {
        return new DirectoryChooserView(this::getActivity, this, viewModel, hider, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel.requestChooser();

        // On each state update, the listener is called whenever a chosen file is present and a
        // listener was given. The dialog closes once the state reports dismissal.
        viewModel.getState().observe(this, state -> {
            if (state != null) {
                final File file = state.getChosenFile();
                if (file != null && arguments.listener != null) {
                    arguments.listener.onChosen(file);
                }

                if (state.isDismissed()) {
                    dismiss();
                }
            }
        });
    }

    @Override
    protected boolean onBackPressed() {
        return viewModel.onBackPressed();
    }

}
