/*
 * Checked exception that carries a string resource id and format arguments instead of text; the
 * text is built only when a Context is passed to getMessage.
 */
package com.dradano.server.library.service;

import android.content.Context;

public class ErrorWithMessage extends Exception {

    private final int messageId;
    private final String[] parameters;

    public ErrorWithMessage(int messageId, String... parameters) {
        super();
        this.messageId = messageId;
        this.parameters = parameters;
    }

    public String getMessage(Context context) {
        return context.getString(messageId, (Object[]) parameters);
    }

}
