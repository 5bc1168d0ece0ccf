/*
 * Activity whose creation only runs the AppCompatActivity base setup, with no layout and no
 * further work.
 */
package com.soldefen.toy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
