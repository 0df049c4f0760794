/*
 * Builds DialogNetwork.State objects from four dependencies: server control network, foreground
 * server control, server preferences and the network manager. get delegates to provideInstance,
 * which calls each provider once and passes the results to the State constructor, so every get
 * yields a new State with no caching here. create wraps the providers in a factory, and newState
 * builds a State from values that are already resolved, bypassing the providers.
 */
package com.dradano.server.library.dialog.network;

import com.dradano.server.library.model.manager.Network;
import com.dradano.server.library.server.ServerControlForeground;
import com.dradano.server.library.server.ServerControlNetwork;
import com.dradano.server.library.server.ServerPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DialogNetwork_State_Factory
implements Factory<DialogNetwork .State> {
    /**
     * The providers are held unresolved; nothing is fetched until get is called.
     */
    private final Provider<ServerControlNetwork> serverControlNetworkProvider;
    private final Provider<ServerControlForeground> serverControlForegroundProvider;
    private final Provider<ServerPreferences> serverPreferencesProvider;
    private final Provider<Network> networkProvider;

    public DialogNetwork_State_Factory(
            Provider<ServerControlNetwork> serverControlNetworkProvider ,
            Provider<ServerControlForeground> serverControlForegroundProvider ,
            Provider<ServerPreferences> serverPreferencesProvider , Provider<Network> networkProvider
                                      ) {
        this.serverControlNetworkProvider = serverControlNetworkProvider ;
        this.serverControlForegroundProvider = serverControlForegroundProvider ;
        this.serverPreferencesProvider = serverPreferencesProvider ;
        this.networkProvider = networkProvider ;
    }

    @Override
    public DialogNetwork .State get() {
        return provideInstance(serverControlNetworkProvider ,
                               serverControlForegroundProvider ,
                               serverPreferencesProvider ,
                               networkProvider) ;
    }

    public static DialogNetwork .State provideInstance (
            Provider<ServerControlNetwork> serverControlNetworkProvider ,
            Provider<ServerControlForeground> serverControlForegroundProvider ,
            Provider<ServerPreferences> serverPreferencesProvider ,
            Provider<Network> networkProvider) {
        // Provider calls run left to right, so the network control is obtained first and the
        // network manager last. A provider that throws stops construction before any State is
        // created.
        return new DialogNetwork .State ( serverControlNetworkProvider .get () ,
                                          serverControlForegroundProvider .get () ,
                                          serverPreferencesProvider .get () ,
                                          networkProvider .get ()) ;
    }

    public static DialogNetwork_State_Factory create (
            Provider<ServerControlNetwork> serverControlNetworkProvider ,
            Provider<ServerControlForeground> serverControlForegroundProvider ,
            Provider<ServerPreferences> serverPreferencesProvider , Provider<Network> networkProvider
                                                     ) {
        return new DialogNetwork_State_Factory ( serverControlNetworkProvider ,
                                                 serverControlForegroundProvider ,
                                                 serverPreferencesProvider ,
                                                 networkProvider) ;
    }

    /**
     * Argument order must match the State constructor exactly, since all four are passed by
     * position.
     */
    public static DialogNetwork .State newState (
            ServerControlNetwork serverControlNetwork ,
            ServerControlForeground serverControlForeground ,
            ServerPreferences serverPreferences , Network network) {
        return new DialogNetwork .State ( serverControlNetwork ,
                                          serverControlForeground ,
                                          serverPreferences , network) ;
    }
}
