/*
 * Single-method callback that hands a chosen File to its implementer.
 */
package com.dradano.server.library.directorychooser;

import java.io.File;

public interface DirectoryChooserListener {

    void onChosen(File file);

}
