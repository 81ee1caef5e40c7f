/*
 * Wraps a payload and an optional APIRemoteException in a Parcelable so both can cross process
 * boundaries. Each travels as a Java-serialized value in a fixed order, data first and then the
 * exception, and readFromParcel reads them back in that same order. CREATOR rebuilds instances
 * through the Parcel constructor.
 */
package com.dralenia.peig.ui.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ApiRequest implements Parcelable {
    private Object mData = null;
    private APIRemoteException mException = null;

    public ApiRequest() {
    }

    public ApiRequest(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (mData == null) {
            out.writeSerializable(null);
        } else {
            // The cast holds because mData is only ever set from a Serializable, either through
            // setData or by readSerializable.
            out.writeSerializable((Serializable) mData);
        }

        if (mException == null) {
            out.writeSerializable(null);
        } else {
            out.writeSerializable(mException);
        }
    }

    public static final Parcelable.Creator<ApiRequest> CREATOR = new Parcelable.Creator<ApiRequest>() {
        public ApiRequest createFromParcel(Parcel in) {
            return new ApiRequest(in);
        }

        public ApiRequest[] newArray(int size) {
            return new ApiRequest[size];
        }
    };

    public void readFromParcel(Parcel in) {
        mData = in.readSerializable();
        // The read order must match writeToParcel; swapping the two reads would cast the payload
        // to APIRemoteException.
        mException = (APIRemoteException) in.readSerializable();
    }

    public Object getData() {
        return mData;
    }

    public void setData(Serializable data) {
        this.mData = data;
    }

    public APIRemoteException getException() {
        return mException;
    }

    public void setException(APIRemoteException exception) {
        this.mException = exception;
    }
}
