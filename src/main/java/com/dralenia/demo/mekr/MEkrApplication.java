/*
 * Holds process-wide state for the app: a Papi built in onCreate, a "proofed" flag kept in the
 * default shared preferences, and a marker for the action currently running. Static methods share
 * these fields, and the constructor stores the instance so setProofed can reach a Context.
 */
package com.dralenia.demo.mekr;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dralenia.peig.api.Papi;

public class MEkrApplication extends Application {

    public static MEkrApplication instance;
    private static Papi papi;
    private static boolean proofed = false;
    private static int actionRunning = Constants.ACTION_NONE;

    public static int getRunningAction(){
        return actionRunning;
    }

    public static boolean isActionRunning(){
        // Any constant greater than ACTION_NONE counts as running.
        return actionRunning > Constants.ACTION_NONE;
    }

    public static void setActionLogin() {
        actionRunning = Constants.ACTION_LOGIN;
    }

    public static void resetActionRunning(){
        actionRunning = Constants.ACTION_NONE;
    }

    public static boolean isProofed(){
        return proofed;
    }

    /**
     * Each call also writes the value to preferences, so setting the flag in memory and on disk
     * stay in step.
     */
    public static void setProofed(boolean value){
        proofed = value;
        // saving to Shared settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Constants.PREF_PROOFED, proofed).apply();
    }

    public MEkrApplication() {
        // workaround for accessing context in the static method
        instance = this;
    }

    /**
     * Null until onCreate has run.
     */
    public static Papi getPapi(){
        return papi;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        papi = new Papi(this);
        // loading from Shared settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads false when nothing has been stored yet.
        setProofed(settings.getBoolean(Constants.PREF_PROOFED, false));
    }
}
