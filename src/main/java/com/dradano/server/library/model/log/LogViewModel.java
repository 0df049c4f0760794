/*
 * Exposes the log to the UI as LiveData: a snapshot of the newest records with their total, and
 * the result of exporting the log to a text file. onLogUpdated loads the newest record, then
 * updateTotal loads the total and posts a LogRecordList to listNewest. A lock on listNewest and
 * two flags fold calls that arrive during a load into one follow-up load. export asks the document
 * chooser for a destination. If that fails with anything other than DocumentChooserFailed, it
 * falls back to a new file in the public Downloads directory, and the path or error is posted to
 * logExport.
 */
package com.dradano.server.library.model.log;

import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.service.documentchooser.DocumentChooser;
import com.dradano.server.library.service.documentchooser.DocumentChooserResult;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

@Singleton
@SuppressWarnings({ "squid:S2095", "squid:S1192" })
public class LogViewModel extends ViewModel {

    private final LibraryApplication application;
    private final String packageName;
    private final Log log;
    private final DocumentChooser documentChooser;
    private final MutableLiveData<LogRecordList> listNewest = new MutableLiveData<>();
    private final MutableLiveData<LogExportResult> logExport = new MutableLiveData<>();

    // updateInProgress marks a load running between onLogUpdated and onLoaded, and updateRequested
    // records that onLogUpdated was called meanwhile; both are changed only while holding the
    // listNewest lock.
    private boolean updateRequested = false;
    private boolean updateInProgress = false;

    // Calls in this class set either path or error, never both. Being an inner class, each result
    // holds a reference to its view model.
    public class LogExportResult {

        public final String path;
        public final Throwable error;

        private LogExportResult(String path, Throwable error) {
            this.path = path;
            this.error = error;
        }
    }

    @Inject
    public LogViewModel(
        final LibraryApplication application,
        final Log log,
        final DocumentChooser documentChooser
    ) {
        this.application = application;
        this.packageName = application.getPackageName();
        this.log = log;
        this.documentChooser = documentChooser;
    }

    // Each call also starts a reload, so a new observer gets a fresh snapshot.
    public LiveData<LogRecordList> getListNewest() {
        onLogUpdated();
        return listNewest;
    }

    // Clears the last outcome so a new observer does not see an old export. setValue must run on
    // the main thread, unlike the postValue used by exportResult.
    public LiveData<LogExportResult> exportResult() {
        logExport.setValue(null);
        return logExport;
    }

    public void export() {
        final Date date = new Date();
        // The date is taken once so the default name and every fallback candidate share one
        // timestamp.
        final String defaultFilename = createFilename(date, 0);
        documentChooser
            .requestDocumentWrite("text/plain", defaultFilename)
            .subscribe(
                new DisposableSingleObserver<DocumentChooserResult>() {
                    @Override
                    public void onSuccess(final DocumentChooserResult value) {
                        export(value, null, value.getFilename(application, defaultFilename));
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // A DocumentChooserFailed error is reported as is; any other error leads
                        // to the Downloads fallback.
                        if (e instanceof DocumentChooser.DocumentChooserFailed) {
                            exportResult(null, e);
                        } else {
                            final File dir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS
                            );
                            if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
                                // Tries names until one is not an existing file. If T is
                                // date.getTime(), the names are pkg_log_T.txt, then
                                // pkg_log_T_1.txt, pkg_log_T_2.txt and so on.
                                int index = 0;
                                while (true) {
                                    final File file = new File(dir, createFilename(date, index));
                                    if (!file.isFile()) {
                                        // With no chooser result, the reported path is the file's
                                        // absolute path, so defaultFilename is not used here.
                                        export(null, file, defaultFilename);
                                        break;
                                    }
                                    index++;
                                }
                            } else {
                                exportResult(null, new IOException("Cannot create export directory"));
                            }
                        }
                    }
                }
            );
    }

    // After the log is cleared, getListNewest is called only for its reload side effect, before
    // completing.
    public Completable clear() {
        return log
            .clear()
            .andThen(
                Completable.create((emitter) -> {
                    this.getListNewest();
                    emitter.onComplete();
                })
            );
    }

    public void onLogUpdated() {
        synchronized (listNewest) {
            // A call during a load only sets the flag; the running load will start one more when
            // it finishes.
            if (updateInProgress) {
                updateRequested = true;
                return;
            }
            updateRequested = false;
            updateInProgress = true;
        }
        log
            .getNewest()
            .subscribe(
                new DisposableSingleObserver<LogRecord>() {
                    @Override
                    public void onSuccess(final LogRecord value) {
                        updateTotal(value);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // A failed getNewest is treated as no newest record. The resulting
                        // snapshot's get returns an empty array, while the total still comes from
                        // getTotalOlder(null).
                        updateTotal(null);
                    }
                }
            );
    }

    private void updateTotal(final LogRecord value) {
        log
            .getTotalOlder(value)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new DisposableSingleObserver<Long>() {
                    private void onLoaded(LogRecordList list) {
                        synchronized (listNewest) {
                            updateInProgress = false;
                            listNewest.postValue(list);
                            // onLogUpdated is called after updateInProgress is cleared, so it
                            // starts a new load instead of being deferred again.
                            if (!updateRequested) {
                                return;
                            }
                        }
                        onLogUpdated();
                    }

                    @Override
                    public void onSuccess(final Long total) {
                        onLoaded(new LogRecordList(log, value, total, null));
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // The snapshot has no newest record and a total of 0, so get returns an
                        // empty array and getError returns e.
                        onLoaded(new LogRecordList(log, null, 0, e));
                    }
                }
            );
    }

    // The index suffix is only added when index is above 0, so index 0 gives the plain default
    // name.
    private String createFilename(final Date date, final int index) {
        return (
            String.format(
                "%1$s_log_%2$s%3$s.txt",
                packageName,
                date.getTime(),
                index > 0 ? "_" + index : ""
            )
        );
    }

    @SuppressWarnings("squid:S3776")
    private void export(
        final DocumentChooserResult result,
        final File file,
        final String defaultFilename
    ) {
        // A chosen document is written through its descriptor. Without a chooser result the
        // output goes to file.
        try {
            final ParcelFileDescriptor fileDescriptor = (
                result == null ? null : result.open(application)
            );
            // A chooser result whose descriptor cannot be opened fails with its URI, caught below,
            // rather than falling back to file.
            if (result != null && fileDescriptor == null) {
                throw new FileNotFoundException(result.uri.toString());
            }
            final FileOutputStream outputStream;
            // Because of the throw above, this branch is reached only when result is null.
            if (result == null || fileDescriptor == null) {
                try {
                    outputStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    exportResult(null, e);
                    return;
                }
            } else {
                outputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
            }
            log
                .export(outputStream)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            // The reported path is the absolute path for a fallback file, or the
                            // chosen filename for a document. A failed close is an error.
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                // onError closes the stream and descriptor quietly and posts the
                                // close error.
                                onError(e);
                                return;
                            }
                            IOUtils.closeQuietly(fileDescriptor);
                            exportResult(result == null ? file.getAbsolutePath() : defaultFilename, null);
                        }

                        @Override
                        public void onError(final Throwable e) {
                            IOUtils.closeQuietly(outputStream);
                            IOUtils.closeQuietly(fileDescriptor);
                            exportResult(null, e);
                        }
                    }
                );
        } catch (IOException e) {
            // Covers failures opening the chosen document and the FileNotFoundException thrown for
            // a null descriptor.
            exportResult(null, e);
        }
    }

    // postValue lets results be posted from any thread, including the chooser and export
    // callbacks.
    private void exportResult(String path, Throwable error) {
        logExport.postValue(new LogExportResult(path, error));
    }
}
