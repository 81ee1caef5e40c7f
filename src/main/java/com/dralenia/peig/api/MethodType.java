package com.dralenia.peig.api;

/**
 *
 * Method type for request - either GET or POST
 */
public enum MethodType {
    /**
     * HTTP method of a request; only GET and POST exist.
     */
    GET, POST;
}
