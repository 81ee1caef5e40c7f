/*
 * Shows a fragment-capable activity whose whole screen is inflated from the activity_main layout.
 */
package com.dralenia.demo.mekr;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this super call; FragmentActivity also restores saved fragment state
        // here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
