package com.garrovan.onlive;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Explains how the app is used, opened from the home screen's menu.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
