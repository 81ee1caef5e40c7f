package com.dralenia.peig.api;

public interface ApiCallbackInterface {

    /**
     * Invoked with known result after Android API method finished
     *
     * @param val
     * result value
     */
    void onActionFinished(ApiCallbackEnum val);
}
