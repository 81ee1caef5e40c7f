package com.dralenia.peig.api;

/**
 * Constants of values in JSON result
 */

public class Constants {

    /**
     * Default login method
     */
    public static final String DEFAULT_LOGIN_METHOD = "/authenticateRemote";

    /**
     * Result attribute stands for incorrect identity -
     * user is identified successfully but it is not the same user as
     * the one the current user claims to be.
     */
    public static final String RESULT_KO = "KO";

    /**
     * Network error
     */
    public static final String RESULT_NTE = "NTE";
    /**
     * Peig not installed
     */
    public static final String RESULT_PNI = "PNI";
    /**
     * Result attribute stands for correct identity
     */
    public static final String RESULT_OK = "OK";
}
