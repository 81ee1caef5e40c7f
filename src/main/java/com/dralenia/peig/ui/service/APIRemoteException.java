/*
 * Carries an error message across a remote call boundary, optionally with the exception behind it;
 * being Serializable lets ApiRequest write it into a Parcel.
 */
package com.dralenia.peig.ui.service;

import android.os.RemoteException;

import java.io.Serializable;

public class APIRemoteException extends RemoteException implements Serializable {
    private static final long serialVersionUID = -3055071451873707795L;
    private String mMessage;
    private Exception mException;

    public APIRemoteException() {

    }

    public APIRemoteException(String message) {
        mMessage = message;
    }

    /**
     * Copies the message of the given exception, so getMessage reports it; a null argument leaves
     * both fields null.
     */
    public APIRemoteException(Exception exception) {
        mException = exception;
        if (exception != null) {
            mMessage = exception.getMessage();
        }
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    public Exception getException() {
        return mException;
    }

}
