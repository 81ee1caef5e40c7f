package com.dralenia.peig.api;

/**
 * Known result for Android API
 */
public enum ApiCallbackEnum {

    /**
     * Application is registered on server
     */
    URI_IS_REGISTERED("URI_IS_REGISTERED"),
    /**
     * Application is not registered on server
     */
    URI_NOT_REGISTERED("URI_NOT_REGISTERED"),
    /**
     * URI scheme invokes action
     */
    ACTION_IS_REGISTERED("ACTION_IS_REGISTERED"),
    /**
     * URI scheme does not invoke action
     */
    ACTION_NOT_REGISTERED("ACTION_NOT_REGISTERED"),
    /**
     * PEIG or PEIG-SNAPSHOT is installed
     */
    PEIG_IS_INSTALLED("PEIG_IS_INSTALLED"),
    /**
     * PEIG not installed
     */
    PEIG_NOT_INSTALLED("PEIG_NOT_INSTALLED"),
    /**
     * PEIG-SNAPSHOT is installed
     */
    PEIG_SNAPSHOT_IS_INSTALLED("PEIG_SNAPSHOT_IS_INSTALLED"),
    /**
     * PEIG-SNAPSHOT not installed
     */
    PEIG_SNAPSHOT_NOT_INSTALLED("PEIG_SNAPSHOT_NOT_INSTALLED"),
    /**
     * PEIG is reinstalled
     */
    PEIG_IS_REINSTALLED("PEIG_IS_REINSTALLED"),
    /**
     * Undefined return value
     */
    UNKNOWN(null);

    private String value;

    private ApiCallbackEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ApiCallbackEnum create(String val) {
        if (val != null) {
            for (ApiCallbackEnum ace : values()) {
                if (val.equalsIgnoreCase(ace.getValue())) {
                    return ace;
                }
            }
        }
        return UNKNOWN;
    }

    @Override
    @Deprecated
    public String toString() {
        return getValue();
    }
}
