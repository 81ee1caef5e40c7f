/*
 * Callback whose only handler throws IllegalArgumentException for every action-finished
 * notification, whatever value it receives.
 */
package com.dralenia.peig.api;

public class ApiCallbackImpl implements ApiCallbackInterface {

    @Override
    public void onActionFinished(ApiCallbackEnum val) {
        throw new IllegalArgumentException("Not implemented.");
    }
}
