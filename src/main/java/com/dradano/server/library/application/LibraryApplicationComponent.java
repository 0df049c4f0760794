/*
 * Declares the app-wide Dagger graph: one singleton-scoped component built from the real module
 * and a module of placeholder bindings. Fragments, dialogs and services pass themselves to an
 * inject method to have their @Inject fields filled. The getters hand out the shared instances to
 * code that is not injected. The builder takes the LibraryApplication so that the application
 * itself can be injected.
 */
package com.dradano.server.library.application;

import com.dradano.server.library.activity.external.IntentPresenter;
import com.dradano.server.library.activity.main.MainFragment;
import com.dradano.server.library.activity.main.PermissionRequestFragment;
import com.dradano.server.library.activity.preferences.fragments.SettingsFragment;
import com.dradano.server.library.dialog.DialogMessage;
import com.dradano.server.library.dialog.DialogView;
import com.dradano.server.library.dialog.about.DialogAbout;
import com.dradano.server.library.dialog.network.DialogNetwork;
import com.dradano.server.library.directorychooser.DirectoryChooserViewFragment;
import com.dradano.server.library.model.module.ServerModuleManager;
import com.dradano.server.library.preferences.Preferences;
import com.dradano.server.library.server.ServerControl;
import com.dradano.server.library.server.ServerPreferences;
import com.dradano.server.library.server.installpackage.InstallerPackage;
import com.dradano.server.library.service.AutoStart;
import com.dradano.server.library.service.background.BackgroundService;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {LibraryApplicationModule.class, LibraryApplicationModuleDummy.class})
public
interface LibraryApplicationComponent {

    // Each overload fills the members of exactly the declared type and its supertypes. A subclass
    // passed through one of these gets no injection for fields it declares itself.
    void inject(MainFragment object);
    void inject(PermissionRequestFragment object);
    void inject(SettingsFragment object);

    void inject(DialogMessage object);
    void inject(DialogView object);
    void inject(DialogAbout object);
    void inject(DialogNetwork object);

    void inject(DirectoryChooserViewFragment object);

    void inject(AutoStart object);
    void inject(BackgroundService object);

    // Singleton-scoped bindings return the same instance on every call for the life of this
    // component.
    Preferences getPreferences();
    ServerPreferences getServerPreferences();
    ServerControl getServerControl();
    ServerModuleManager getServerModuleManager();
    IntentPresenter getIntentPresenter();
    InstallerPackage getInstallerPackage();

    @Component.Builder
    interface Builder {
        /**
         * Must be called before build; build throws IllegalStateException if the application was
         * never bound.
         */
        @BindsInstance
        Builder application(LibraryApplication application);
        LibraryApplicationComponent build();
    }

}
