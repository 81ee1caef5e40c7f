/*
 * Lists three fixed values that form a closed set of authentication choices.
 */
package com.dralenia.peig.lib2.enums;

/**
 * authentication method
 */
public enum Authentication {
    Standard,
    PF,
    CF
}
