/*
 * Embeds the directory chooser as a plain fragment whose subclasses configure the shared view
 * model in setup. The view model is requested with the activity as owner. setup runs before the
 * chooser page is requested, and a dismissed state closes the parent dialog if there is one.
 */
package com.dradano.server.library.directorychooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.model.ViewModelProviders;
import com.dradano.server.library.service.KeyboardControl;

import javax.inject.Inject;

public abstract class DirectoryChooserViewFragment extends Fragment {

    @Inject
    ViewModelProviders viewModelProviders;

    private DirectoryChooserViewModel viewModel = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ((LibraryApplication)getActivity().getApplication()).getComponent().inject(this);

        // viewModelProviders is only set once the inject call above has run, so that call must
        // come first.
        viewModel = viewModelProviders.get(getActivity(), DirectoryChooserViewModel.class);
        return new DirectoryChooserView(this::getActivity, this, viewModel, new KeyboardControl(this), false).getView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setup(viewModel);
        viewModel.requestChooser();

        viewModel.getState().observe(this, state -> {
            if (state != null && state.isDismissed()) {
                dismiss();
            }
        });
    }

    private void dismiss() {
        // Does nothing when the fragment is not hosted inside a DialogFragment.
        if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment)getParentFragment()).dismiss();
        }
    }

    protected abstract void setup(DirectoryChooserViewModel viewModel);

}
