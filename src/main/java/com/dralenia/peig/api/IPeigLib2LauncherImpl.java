/*
 * Launcher subclass with no behaviour of its own; its constructor hands the application and
 * callback unchanged to the parent launcher.
 */
package com.dralenia.peig.api;

import android.app.Application;

/**
 * The launcher to invoke PEIG2.
 *
 */
public class IPeigLib2LauncherImpl extends IPeigLibLauncher {

    public IPeigLib2LauncherImpl(Application context, ApiCallbackInterface apiCallbackInterface) {
        super(context, apiCallbackInterface);
    }
}
