/*
 * Keeps the chooser's state in a single LiveData and replaces it whole on each change. Every
 * setter reads the current state, derives a new one through a mutate method and publishes it. The
 * constructor seeds an initial state, so getStateValue returns non-null for later calls. Because
 * setValue is used, changes must be made on the main thread.
 */
package com.dradano.server.library.directorychooser;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;

import javax.inject.Inject;

public class DirectoryChooserViewModel extends ViewModel {

        private final MutableLiveData<DirectoryChooserState> state = new MutableLiveData<>();

        @Inject
        public DirectoryChooserViewModel() {
            super();
            setState(new DirectoryChooserState(null, null, true, 0, null));
        }

        public MutableLiveData<DirectoryChooserState> getState() {
            return state;
        }

        DirectoryChooserState getStateValue() {
            return state.getValue();
        }

        public void setRequireDirectory(boolean value) {
            setState(getStateValue().mutateRequireDirectory(value));
        }

        void setFile(File file) {
            setState(getStateValue().mutateFile(file));
        }

        /**
         * Builds the child from the root and the name: root /sdcard and name Music give
         * /sdcard/Music, with /sdcard kept as the root.
         */
        public void setFile(File root, String file) {
        setFile(new File(root, file), root);


    }
        void setFile(File file, File root) {
            setState(getStateValue().mutateFile(file, root));
        }

        void setFileSelected(File file) {
            setState(getStateValue().mutateSelected(file));
        }

        // modes: 0 - chooser, 1 - create directory, 2 - input, 3 - chosen, 4 - close
        void requestChooser() {
            setMode(0);
        }

        void requestCreateDirectory() {
            setMode(1);
        }

        void requestInput() {
            setMode(2);
        }

        void onChosen() {
            setMode(3);
        }

        /**
         * In chooser mode a back press asks to close (mode 4); in any other mode it returns to the
         * chooser. Both branches report the press as handled.
         */
        boolean onBackPressed() {
            if (getStateValue().mode == 0) {
                setMode(4);
                return true;
            } else if (getStateValue().mode != 0) {
                requestChooser();
                return true;
            }
            return false;
        }

        private void setMode(int mode) {
            setState(getStateValue().mutateMode(mode));
        }

        private void setState(DirectoryChooserState newState) {
            state.setValue(newState);
        }

    }
