package com.soldefen.toy;

import android.os.Bundle;

/**
 * Only calls super; it sets no layout.
 */
public class SplashActivity extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
