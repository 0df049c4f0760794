package com.dradano.server.library.service.text;

/**
 * Handles a tapped link; false lets the link open as usual.
 */
public interface LinkHandler {

    boolean onLinkClicked(String url);

}
