/*
 * Shows the chooser's directory listing page and turns user actions into view model requests. The
 * constructor inflates the layout and wires the list, the action buttons and the optional close
 * button. Each time the page becomes current, onPageMadeCurrent reads the state and loads its
 * listing through the adapter off the main thread. On the main thread it then fills the list, the
 * selected-path title and the button states. Picking a list item updates the view model's file and
 * reloads the page.
 */
package com.dradano.server.library.directorychooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradano.server.library.R;
import com.dradano.server.library.service.EventMessage;
import com.dradano.server.library.service.KeyboardControl;
import com.dradano.server.library.service.Utils;
import com.dradano.server.library.widget.MessageView;
import com.dradano.server.library.widget.SeparatorItemDecoration;
import com.dradano.server.library.widget.ViewListAdapter;
import com.dradano.server.library.widget.pager.PagerPage;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;

class PageChooser implements PagerPage {

    private final DirectoryChooserViewModel viewModel;
    private final RecyclerView listView;
    private final PageChooserAdapter adapter;
    private final View buttonChoose;
    private final View buttonCreateDirectory;
    private final TextView viewError;
    private final TextView viewTitle;
    private final MessageView viewMessage;
    private final ViewGroup layout;
    private final KeyboardControl hideKeyboard;
    /**
     * Subscription of the listing load in flight or of the last one; null before the first load.
     */
    private Disposable loading = null;

    PageChooser(Context context, DirectoryChooserViewModel viewModel, KeyboardControl hideKeyboard, boolean showButtonClose) {
        super();

        this.hideKeyboard = hideKeyboard;
        this.viewModel = viewModel;

        layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.dialog_directory_chooser_page_choose, null, false);

        listView = layout.findViewById(R.id.list);
        adapter = new PageChooserAdapter(context, new ViewListAdapter.OnItemAction<PageChooserRecord>() {
            @Override
            public void onItemSelected(PageChooserRecord model) {
                // When directories are required, a picked directory becomes the selection itself.
                // Otherwise the current file name is carried into it, so picking Music with a.txt
                // selected gives Music/a.txt. A picked file is selected as it is.
                final DirectoryChooserState state = viewModel.getStateValue();
                viewModel.setFile(state.requireDirectory || model.file.isFile() ? model.file :
                        new File(model.file, state.getFilename())
                );
                // The page does not observe the state, so it reloads itself here for the new
                // selection.
                PageChooser.this.onPageMadeCurrent();
            }

            @Override
            public void onItemButtonClicked(PageChooserRecord model) {
                // do nothing
            }
        });
        viewError = layout.findViewById(R.id.error);
        viewMessage = layout.findViewById(R.id.message);
        viewTitle = layout.findViewById(R.id.title);
        buttonChoose = layout.findViewById(R.id.button_choose);
        buttonCreateDirectory = layout.findViewById(R.id.button_create_directory);

        buttonCreateDirectory.setOnClickListener(action -> viewModel.requestCreateDirectory());
        layout.findViewById(R.id.button_enter_directory).setOnClickListener(action -> viewModel.requestInput());
        buttonChoose.setOnClickListener(action -> viewModel.onChosen());
        setupButtonClose(layout.findViewById(R.id.dialog_button_close), showButtonClose);

        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter);
        listView.addItemDecoration(new SeparatorItemDecoration(context));
    }

    private void setupButtonClose(View buttonClose, boolean show) {
        buttonClose.setVisibility(show ? View.VISIBLE : View.GONE);
        // From the chooser page this asks the view model to close.
        buttonClose.setOnClickListener(action -> viewModel.onBackPressed());
    }

    @Override
    public ViewGroup getView() {
        return layout;
    }

    /**
     * While loading, the title and error are hidden and the loading message is shown. Ending
     * loading brings the title back but leaves the error hidden.
     */
    private void showLoading(boolean show) {
        viewTitle.setVisibility(show ? View.GONE : View.VISIBLE);
        viewError.setVisibility(View.GONE);
        if (show) {
            viewMessage.show(viewMessage.getContext().getString(R.string.loading_files), true);
        } else {
            viewMessage.hide();
        }
    }

    private void showError(String message) {
        // Clears the loading message first, then shows the error text.
        showLoading(false);
        viewError.setVisibility(View.VISIBLE);
        viewError.setText(message);
    }

    @Override
    public void onPageMadeCurrent() {
        // Read once, so the result handler works with the state the listing was loaded for, even
        // if the state changes meanwhile.
        final DirectoryChooserState state = viewModel.getStateValue();
        showLoading(true);

        hideKeyboard.hide();
        buttonChoose.requestFocus();
        // An earlier listing still loading is dropped, so it cannot replace this one.
        if (loading != null) {
            loading.dispose();
        }
        // subscribeWith returns the observer itself, which is the Disposable kept for cancelling.
        loading = adapter.load(state).subscribeWith(new DisposableSingleObserver<PageChooserAdapter.PageChooserAdapterData>() {
            @Override
            public void onSuccess(PageChooserAdapter.PageChooserAdapterData result) {
                showLoading(false);
                adapter.setData(result);
                // Without a file name, the choose button and title keep their previous values.
                // Otherwise the button is enabled only when the selected path is of the required
                // kind.
                if (state.getFilename() != null) {
                    buttonChoose.setEnabled(state.requireDirectory ? state.isDirectory() : state.isFile());
                    viewTitle.setText(
                            Utils.fromHtml(
                                    String.format(
                                            "%1$s<br /><b>%2$s</b>",
                                            viewTitle.getContext().getString(R.string.selected_path),
                                            state.getFullPath()
                                    )
                            )
                    );
                }
                // result.parent is the listed directory itself, so a required directory that
                // cannot be written to is flagged with a warning.
                if (state.requireDirectory && result.parent != null && !result.canWriteToParent) {
                    showError(EventMessage.warning(
                            viewMessage.getContext(), R.string.warning_selected_directory_not_writable
                    ));
                }
                // New directories can only be created inside a writable listed directory.
                buttonCreateDirectory.setEnabled(result.canWriteToParent);
            }

            @Override
            public void onError(Throwable exception) {
                showError(EventMessage.error(viewMessage.getContext(), R.string.error_loading_files));
            }

        });
        // Only the current page scrolls nested with its container; onPageMadeInactive turns this
        // off again.
        listView.setNestedScrollingEnabled(true);
    }

    @Override
    public void onPageMadeInactive() {
        listView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onPageChangeAnimation(boolean in, boolean out) {
        // do nothing
    }

    @Override
    public LiveData<CharSequence> getTitle() {
        return null;
    }
}
