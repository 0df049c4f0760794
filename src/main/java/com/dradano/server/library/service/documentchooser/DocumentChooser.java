/*
 * Runs one Storage Access Framework pick at a time, either opening or creating a document, and
 * delivers the picked Uri through an RxJava Single. The hosting fragment must forward onStart,
 * onStop and onActivityResult. A request launches the system picker from the current fragment,
 * onActivityResult stores the outcome in the pending request, and onResumeResult hands it to the
 * subscriber once a fragment with an activity is attached. The fragment and the single pending
 * request are shared state guarded by one lock, and a second request while one is pending fails at
 * once.
 */
package com.dradano.server.library.service.documentchooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DocumentChooser {

    public static final String MIME_TYPE_ALL = "*/*";
    public static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * Request code given to startActivityForResult; onActivityResult ignores any result carrying a
     * different code.
     */
    private static final int REQUEST_CODE = 2;

    private final Object lock = new Object();
    @Nullable
    private Fragment fragment = null;
    @Nullable
    private DocumentChooserRequest request = null;

	@Inject
	public DocumentChooser() {
	}

	/**
	 * The fragment is stored before onResumeResult runs, so a result that arrived while no
	 * fragment was attached is delivered now.
	 */
	public void onStart(Fragment fragment) {
        synchronized (lock) {
            this.fragment = fragment;
        }
        onResumeResult();
	}

	/**
	 * Only the fragment is dropped; a pending request stays and keeps any stored result until the
	 * next onStart.
	 */
	public void onStop() {
        synchronized (lock) {
            fragment = null;
        }
	}

	public Single<DocumentChooserResult> requestDocumentOpen(String mimeType) {
		return requestDocument(false, mimeType,null);
	}

	public Single<DocumentChooserResult> requestDocumentWrite(String mimeType, String name) {
		return requestDocument(true, mimeType, name);
	}

    /**
     * The picker is launched inside create on the main thread, so nothing happens until
     * subscription. A null name adds no title extra, and a null mimeType means any type.
     */
    private Single<DocumentChooserResult> requestDocument(boolean write, String mimeType, String name) {

        return Single.<DocumentChooserResult>create(emitter -> {

            // The document actions exist only from KitKat on, so older releases fail immediately.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                emitter.onError(new Exception("SAF not supported"));
                return;
            }

            synchronized (lock) {

                // Only one request may be outstanding. With no fragment, or with a request still
                // pending, the new subscriber gets an error and the pending request is left
                // untouched.
                if (fragment == null || request != null) {
                    emitter.onError(new Exception("Fragment missing or other request in progress"));
                    return;
                }

                request = null;
                try {
                    request = new DocumentChooserRequest(
                            emitter,
                            fragment,
                            write,
                            mimeType,
                            name
                    );
                } catch (Throwable exception) {
                    // If building the intent or starting the activity throws, request stays null,
                    // so later requests are not blocked.
                    emitter.onError(new DocumentChooserFailed());
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * A cancelled pick, or a successful one without data, is stored as a null Uri, which onResume
	 * turns into DocumentChooserFailed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        synchronized (lock) {
            if (request != null) {
                request.setResult(
                        resultCode == Activity.RESULT_OK && data != null ?
                                data.getData() :
                                null
                );
            }
        }
        onResumeResult();
	}

    /**
     * Delivers only when a fragment with an activity is attached, a request exists and it holds a
     * result. The request is cleared under the lock and the emitter is called outside it, so a
     * subscriber can start a new request from its callback.
     */
    private void onResumeResult() {
        DocumentChooserRequest safeCopy;
        synchronized (lock) {
            if ((fragment == null ? null : fragment.getActivity()) == null || request == null || !request.hasResult()) {
                return;
            }
            safeCopy = request;
            request = null;
        }
        safeCopy.onResume();
    }

    public static class DocumentChooserFailed extends Exception {

	    private DocumentChooserFailed() {
	        super("Document choose failed or canceled");
        }
    }

    private static class DocumentChooserRequest {

        private final SingleEmitter<DocumentChooserResult> emitter;
        private final boolean write;
        @Nullable
        private Uri result;
        /**
         * A separate flag is needed because a null result is still a result (a failure), so result
         * == null cannot mean that no result has arrived yet.
         */
        private boolean resultSet = false;

        /**
         * Launches the picker as soon as the request is built: ACTION_CREATE_DOCUMENT when write
         * is true, ACTION_OPEN_DOCUMENT otherwise, limited to openable documents.
         */
        private DocumentChooserRequest(
                SingleEmitter<DocumentChooserResult> emitter,
                Fragment fragment,
                boolean write,
                String mimeType,
                String name
                ) {
            this.emitter = emitter;
            this.write = write;

            Intent intent = new Intent(
                    write ?
                            Intent.ACTION_CREATE_DOCUMENT :
                            Intent.ACTION_OPEN_DOCUMENT
            );
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType == null ? MIME_TYPE_ALL : mimeType);
            if (name != null) {
                intent.putExtra(Intent.EXTRA_TITLE, name);
            }
            fragment.startActivityForResult(intent, DocumentChooser.REQUEST_CODE);
        }

        private void setResult(@Nullable Uri result) {
            this.result = result;
            this.resultSet = true;
        }

        private boolean hasResult() {
            return resultSet;
        }

        private void onResume() {
            if (result != null) {
                emitter.onSuccess(new DocumentChooserResult(result, write));
            } else {
                emitter.onError(new DocumentChooserFailed());
            }
        }
    }
}
