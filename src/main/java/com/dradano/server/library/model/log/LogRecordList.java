/*
 * Holds one snapshot of the log: the newest record, the total loaded with it and any load error.
 * Pages of records are then fetched through the log relative to that newest record.
 */
package com.dradano.server.library.model.log;

import io.reactivex.Single;

public class LogRecordList {

    private final Log log;
    private final LogRecord newest;
    private final long total;
    private final Throwable error;

    LogRecordList(Log log, LogRecord newest, long total, Throwable error) {
        this.log = log;
        this.newest = newest;
        this.total = total;
        this.error = error;
    }

    /**
     * With no newest record, or with an error, returns an empty array and does not call the log;
     * otherwise passes newest.id, older and limit to the log.
     */
    public Single<LogRecord[]> get(long older, long limit) {
        if (newest == null || error != null) {
            return Single.just(new LogRecord[0]);
        } else {
            return log.getList(newest.id, older, limit);
        }
    }

    public Throwable getError() {
        return error;
    }

    public long getTotal() {
        return total;
    }

}
