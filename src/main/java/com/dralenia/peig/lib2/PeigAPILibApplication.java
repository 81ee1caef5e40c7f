/*
 * Application subclass that creates one PeigAPI and one Papi when the app starts and exposes them
 * through getters.
 */
package com.dralenia.peig.lib2;

import com.dralenia.peig.api.Papi;
import com.dralenia.peig.lib.PeigLibApplication;

public class PeigAPILibApplication extends PeigLibApplication {

    protected Papi papi;
    protected PeigAPI peigAPI2;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both are built after the parent's setup, with this application passed in.
        peigAPI2 = new PeigAPI(this);
        papi = new Papi(this);
    }

    public PeigAPI getPeigAPI() {
        return peigAPI2;
    }

    public Papi getPapi() {
        return papi;
    }
}
