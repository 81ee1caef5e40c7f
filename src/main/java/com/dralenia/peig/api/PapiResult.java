/*
 * Holds one server reply as four strings parsed from JSON and carries it through a Bundle as a
 * Parcelable. The JSON constructor fills status, data, exception and redirect from the matching
 * keys. The query methods then classify the outcome by reading status, data and substrings of
 * exception.
 */
package com.dralenia.peig.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class  PapiResult implements Parcelable {
    /**
     * Fields start empty, so a blank reply leaves every query working on empty strings.
     */
    String status = "";
    String data = "";
    String redirect = "";
    String exception = "";

    public PapiResult(){
    }

    /**
     * Reads fields in the same order writeToParcel writes them: status, data, redirect, exception.
     */
    protected PapiResult(Parcel in) {
        status = in.readString();
        data = in.readString();
        redirect = in.readString();
        exception = in.readString();
    }

    public PapiResult(String jsonString){
        if(jsonString != null && !jsonString.isEmpty()) {
            try {
                JSONObject response = new JSONObject(jsonString);
                // Keys are read one at a time, so a reply without "exception" keeps the data it
                // already parsed, gets status ERROR from the catch, and keeps an empty redirect;
                // for example, {"status":"OK","data":"x"} ends with status ERROR and data x.
                status = response.get("status").toString();
                data = response.get("data").toString();
                exception = response.get("exception").toString();
                redirect = response.get("redirect").toString();
            } catch (JSONException je) {
                status = "ERROR"; // a reply that lacks a key is no valid result
            }
        }
    }

    public static final Creator<PapiResult> CREATOR = new Creator<PapiResult>() {
        @Override
        public PapiResult createFromParcel(Parcel in) {
            return new PapiResult(in);
        }

        @Override
        public PapiResult[] newArray(int size) {
            return new PapiResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(data);
        dest.writeString(redirect);
        dest.writeString(exception);
    }

    public String getData() {
        return data;
    }

    public String getException() {
        return exception;
    }

    public String getRedirect() {
        return redirect;
    }

    public boolean isOK(){
        return status.equals(Constants.RESULT_OK);
    }

    /**
     * Because && binds tighter than ||, a non-OK status with an empty exception still counts as
     * factor OK.
     */
    public boolean isFactorOK(){
        // OK status, or exception reports neither statusLF = KO nor statusLF = LLF
        return isOK() || !getException().contains("statusLF = KO") && !getException().contains("statusLF = LLF");
    }

    public boolean isFactorAbsent(){
        // exception reports statusLF = ALF
        return getException().contains("statusLF = ALF");
    }

    public boolean notAcceptedByUser(){
        // exception reports statusLF = NAU
        return getException().contains("statusLF = NAU");
    }

    public boolean doRedirect(){
        return(!redirect.isEmpty());
    }

    /**
     * True for Papi's prebuilt PNI error, whose status became ERROR through the catch in the
     * constructor and whose data is PNI.
     */
    public boolean peigNotInstalled(){
        return (status.equals("ERROR") && data.equals(Constants.RESULT_PNI));
    }

    public boolean notApproved(){
        return getData().contains("You are not approved");
    }

    public boolean isNetworkError() {
        return (status.equals("ERROR") && data.equals(Constants.RESULT_NTE));
    }
}
