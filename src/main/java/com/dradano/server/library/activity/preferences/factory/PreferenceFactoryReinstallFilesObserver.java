/*
 * Reports the outcome of a reinstall-files Completable to the user through EventMessage: a failure
 * posts the throwable itself, and success posts the completion string resource.
 */
package com.dradano.server.library.activity.preferences.factory;

import com.dradano.server.library.R;
import com.dradano.server.library.service.EventMessage;

import io.reactivex.observers.DisposableCompletableObserver;

class PreferenceFactoryReinstallFilesObserver
        extends DisposableCompletableObserver {

    final PreferenceFactoryReinstallFiles factory;

    PreferenceFactoryReinstallFilesObserver(PreferenceFactoryReinstallFiles factory) {
        super();
        this.factory = factory;
    }

    @Override
    public void onError(Throwable exception) {
        EventMessage.post(exception);
    }

    @Override
    public void onComplete() {
        EventMessage.post(R.string.reinstall_files_complete);
    }
}
