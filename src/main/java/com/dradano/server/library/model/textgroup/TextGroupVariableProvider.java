package com.dradano.server.library.model.textgroup;

/**
 * Supplies the variables of text groups to apps that have them; the MariaDB app has none.
 */
public interface TextGroupVariableProvider {
}
