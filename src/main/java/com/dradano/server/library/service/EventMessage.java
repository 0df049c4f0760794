/*
 * Process-wide event bus for user-facing notices. post wraps either a Throwable or a pair of
 * resource ids in an EventMessage and pushes it to a shared PublishSubject. Subscribers obtained
 * from getEvents turn each event into text with a Context. The static helpers build localized
 * error and warning strings by placing inner text into a resource template.
 */
package com.dradano.server.library.service;

import android.content.Context;

import com.dradano.server.library.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class EventMessage {

    /**
     * A PublishSubject delivers only to observers subscribed when an event is posted; earlier
     * events are not replayed to later subscribers.
     */
    private static PublishSubject<EventMessage> subject = PublishSubject.create();

    private final Throwable error;
    private final int title;
    private final int message;
    private final Object[] messageParameters;

    private EventMessage(int title, int message, Object[] parameters) {
        this.title = title;
        this.message = message;
        this.messageParameters = parameters;
        this.error = null;
    }

    private EventMessage(Throwable error) {
        this.error = error;
        this.title = 0;
        this.message = 0;
        this.messageParameters = null;
    }

    public boolean isError() {
        return error != null;
    }

    /**
     * A zero id means no title, which is the case for every error event, so this returns null.
     */
    public String getTitle(Context context) {
        return title == 0 ? null : context.getString(title);
    }

    /**
     * Plain events format their message resource. An ErrorWithMessage contributes its own resolved
     * text, and any other Throwable falls back to the generic operation-failed string; both error
     * cases are wrapped by error.
     */
    public String getMessage(Context context) {
        if (!isError()) {
            return message == 0 ? null : context.getString(message, messageParameters);
        } else if (error instanceof ErrorWithMessage) {
            return error(context, ((ErrorWithMessage) error).getMessage(context));
        } else {
            return error(context, R.string.error_operation_failed);
        }
    }

    public static String error(Context context, int message) {
        return error(context, context.getString(message));
    }

    public static String error(Context context, String message) {
        return message(context, R.string.error, message);
    }

    /**
     * Nests two templates: the operation name and the cause text fill the operation-x-failed
     * template, and that result becomes the argument of the generic error template.
     */
    public static String errorOperation(Context context, String operation, Throwable error) {
        return EventMessage.error(
            context,
            new ErrorWithMessage(
                R.string.error_operation_x_failed_with_message,
                operation,
                error instanceof ErrorWithMessage ?
                    ((ErrorWithMessage) error).getMessage(context) :
                    error.getMessage()
            ).getMessage(context)
        );
    }

    /**
     * Without a Context no resource can be read, so a raw string with the numeric key is returned
     * instead of throwing.
     */
    private static String message(Context context, int key, String a) {
        if (context == null) {
            return "Cannot get context for error: " + key + ", " + a;
        }
        return context.getString(key, a);
    }

    public static String warning(Context context, int message) {
        return message(context, R.string.warning, context.getString(message));
    }

    public static void post(Throwable error) {
        subject.onNext(new EventMessage(error));
    }

    /**
     * Arguments arrive as message then title and are passed to the constructor as title then
     * message; no format arguments are attached.
     */
    public static void post(int message, int title) {
        subject.onNext(new EventMessage(title, message, null));
    }

    public static Observable<EventMessage> getEvents() {
        return subject;
    }

}
