package com.dradano.server.library.activity.external;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The component hands it to screens opened from other apps' intents; the MariaDB app has none.
 */
@Singleton
public class IntentPresenter {

    @Inject
    public IntentPresenter() {
    }

}
