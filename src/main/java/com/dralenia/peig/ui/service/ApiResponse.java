package com.dralenia.peig.ui.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to an API call: data or an exception, in the shape of {@link ApiRequest}.
 */
public final class ApiResponse extends ApiRequest {

    public ApiResponse() {
    }

    public ApiResponse(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ApiResponse> CREATOR = new Parcelable.Creator<ApiResponse>() {
        public ApiResponse createFromParcel(Parcel in) {
            return new ApiResponse(in);
        }

        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    };
}
