/*
 * Wraps a JSON server reply in a Parcelable holder and offers yes/no checks over its status, data,
 * exception and redirect fields. The string constructor keeps the whole reply as origin and copies
 * four top-level keys as text. Each getter then builds a fresh nested object. UriData is read from
 * the data field, and PeigData is read from the full reply, creating one PeigInstanceData per
 * array element, each with its own PeigTypeData. The nested parsers catch JSON errors and leave
 * unread fields at their defaults.
 */
package com.dralenia.peig.lib2;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Result2 implements Parcelable {

    public static final String STATUS_LOGOUT = "LOGOUT";
    public static final String REDIRECT_NO_PEIG = "noPeig";

    /**
     * status, redirect and exception default to empty strings so the string checks below never see
     * null from the string constructor; data and origin stay null when absent.
     */
    private String status = "";
    private String data;
    private String redirect = "";
    private String exception = "";
    private String origin;

    public Result2() {

    }

    /**
     * Field order here must match writeToParcel one for one, or values land in the wrong fields.
     */
    protected Result2(Parcel in) {
        status = in.readString();
        data = in.readString();
        redirect = in.readString();
        exception = in.readString();
        origin = in.readString();
    }

    /**
     * Android looks up this public static final CREATOR field to rebuild instances and arrays from
     * a Parcel.
     */
    public static final Creator<Result2> CREATOR = new Creator<Result2>() {
        @Override
        public Result2 createFromParcel(Parcel in) {
            return new Result2(in);
        }

        @Override
        public Result2[] newArray(int size) {
            return new Result2[size];
        }
    };

    public Result2(String serverResult) {
        // Null or empty input returns at once, leaving origin null and status empty, so isOK is
        // false.
        if (serverResult == null || serverResult.isEmpty()) return;
        this.origin = serverResult;

        JSONObject json;
        try {
            json = new JSONObject(serverResult);
            // Each present key is stored via toString, so numbers, booleans and nested objects all
            // become text; the data object is reparsed later by getUriData.
            if (json.has("status"))status= json.get("status").toString();
            if (json.has("data"))data= json.get("data").toString();
            if (json.has("exception"))exception= json.get("exception").toString();
            if (json.has("redirect"))redirect= json.get("redirect").toString();
        } catch (JSONException e) {
            // Reached only when the reply is not a JSON object; the trace is printed, status
            // becomes "KO" and origin keeps the raw text.
            e.printStackTrace();
            status = "KO";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the same order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(data);
        dest.writeString(redirect);
        dest.writeString(exception);
        dest.writeString(origin);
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

    /**
     * Builds a new UriData from data each time; false unless refreshTimeout and push parsed before
     * redirectUrl was reached.
     */
    public boolean containsRedirectUri() {
        UriData uriData = getUriData();
        return uriData.redirectUrl != null;
    }

    public UriData getUriData() {
        return new UriData(data);
    }

    /**
     * Parses origin rather than data, expecting the full reply to carry an array under "data".
     */
    public PeigData getPeigData() {
        return new PeigData(origin);
    }

    public boolean isLogout() {
        return status.equals(STATUS_LOGOUT);
    }

    public boolean isOK() {
        return status.equals("OK");
    }

    /**
     * True when status is "OK", or else when neither "statusLF = KO" nor "statusLF = LLF" appears
     * in the exception; status "KO" with exception "statusLF = KO" gives false, and status "KO"
     * with exception "statusLF = ALF" gives true.
     */
    public boolean isFactorOK() {
        return isOK() || (!getException().contains("statusLF = KO") && !getException().contains("statusLF = LLF"));
    }

    /**
     * Substring match on the exception text, which stays empty unless the reply held an
     * "exception" key.
     */
    public boolean isFactorAbsent() {
        return getException().contains("statusLF = ALF");
    }

    public boolean notAcceptedByUser() {
        return getException().contains("statusLF = NAU");
    }

    public boolean notApproved() {
        return false;
    }

    public boolean doRedirect() {
        return !redirect.isEmpty();
    }

    /**
     * The literal-first equals keeps these from throwing when data was never set.
     */
    public boolean peigNotInstalled() {
        return status.equals("ERROR") && "PNI".equals(data);
    }

    public boolean isNetworkError() {
        return status.equals("ERROR") && "NTE".equals(data);
    }

    public static class UriData implements Serializable {
        private int refreshTimeout;
        private int peigDetectionTimeout;
        private boolean push;
        private String redirectUrl;
        private String qrCodePicture;

        /**
         * Catching every Exception covers null data as well as bad JSON; keys are read in order,
         * so a missing "refreshTimeout" leaves all five fields at 0, false or null.
         */
        private UriData(String jsonString) {
            try {
                JSONObject json = new JSONObject(jsonString);
                refreshTimeout = json.getInt("refreshTimeout");
                push = json.getBoolean("push");
                redirectUrl = json.getString("redirectUrl");
                qrCodePicture = json.getString("qrCodePicture");
                peigDetectionTimeout = json.getInt("peigDetectionTimeout");
            } catch (Exception e) {
                // do nothing
            }
        }

        public int getRefreshTimeout() {
            return refreshTimeout;
        }

        public boolean isPush() {
            return push;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public String getQrCodePicture() {
            return qrCodePicture;
        }

        public int getPeigDetectionTimeout() {
            return peigDetectionTimeout;
        }
    }

    public static class PeigData implements Serializable {
        private PeigInstanceData[] values;

        /**
         * values stays null when the reply lacks a "data" array, so getValues can return null.
         */
        private PeigData(String jsonString) {
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONArray arr = json.getJSONArray("data");
                // Each array element is read as a string and parsed separately; a bad element
                // yields default fields without ending the loop.
                values = new PeigInstanceData[arr.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = new PeigInstanceData(arr.getString(i));
                }
            } catch (JSONException e) {
                // do nothing
            }
        }

        public PeigInstanceData[] getValues() {
            return values;
        }
    }

    public static class PeigInstanceData implements Serializable {
        private String peigId;
        private String peigIdName;
        private String peigIdColor;
        private boolean peigIsActive;
        private PeigTypeData peigType;
        private boolean loggedIn;
        private String peigTypePictureAdmin;
        private String peigDeviceTypeColor;
        private String peigRealColor;

        /**
         * Parsing stops at the first missing or mistyped key, and later fields keep their
         * defaults.
         */
        private PeigInstanceData(String jsonString) {
            try {
                JSONObject json = new JSONObject(jsonString);
                peigId  = json.getString("peigId");
                peigIdName  = json.getString("peigIdName");
                peigIdColor = json.getString("peigIdColor");
                peigIsActive = json.getBoolean("peigIsActive");
                // The peigType value is taken as a string and handed to PeigTypeData to parse
                // again.
                peigType  = new PeigTypeData(json.getString("peigType"));
                loggedIn = json.getBoolean("loggedIn");
                peigTypePictureAdmin  = json.getString("peigTypePictureAdmin");
                peigDeviceTypeColor  = json.getString("peigDeviceTypeColor");
                peigRealColor  = json.getString("peigRealColor");
            } catch (JSONException e) {
                // do nothing
            }
        }

        public String getPeigId() {
            return peigId;
        }

        public boolean isPeigActive() {
            return peigIsActive;
        }

        public String getPeigIdName() {
            return peigIdName;
        }

        public String getPeigIdColor() {
            return peigIdColor;
        }

        public PeigTypeData getPeigType() {
            return peigType;
        }

        public boolean isLoggedIn() {
            return loggedIn;
        }

        public String getPeigTypePictureAdmin() {
            return peigTypePictureAdmin;
        }

        public String getPeigDeviceTypeColor() {
            return peigDeviceTypeColor;
        }

        public String getPeigRealColor() {
            return peigRealColor;
        }
    }

    /**
     * The TYPE_ and OS_ constants are for callers comparing getDeviceType and getOstype; parsing
     * does not check them.
     */
    public static class PeigTypeData implements Serializable {

        public static final String TYPE_PHONE = "PHONE";
        public static final String TYPE_TABLET = "TABLET";

        public static final String OS_IOS = "IOS";
        public static final String OS_ANDROID = "ANDROID";

        private String manufacturer;
        private String model;
        private String deviceType;
        private String buildVersion;
        private String buildNumber;
        private String ostype;

        /**
         * Reads keys in order and stops at the first failure, so without "model" only manufacturer
         * is set.
         */
        private PeigTypeData(String jsonString) {
            try {
                JSONObject json = new JSONObject(jsonString);
                manufacturer = json.getString("manufacturer");
                model = json.getString("model");
                deviceType = json.getString("deviceType");
                buildVersion = json.getString("buildVersion");
                buildNumber = json.getString("buildNumber");
                ostype = json.getString("ostype");
            } catch (JSONException e) {
                // do nothing
            }
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public String getModel() {
            return model;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public String getBuildVersion() {
            return buildVersion;
        }

        public String getBuildNumber() {
            return buildNumber;
        }

        public String getOstype() {
            return ostype;
        }
    }

    /**
     * Returns the unparsed reply, or null if the string constructor got null or empty text.
     */
    public String getContent() {
        return origin;
    }
}
