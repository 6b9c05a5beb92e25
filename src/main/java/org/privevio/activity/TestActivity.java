/*
 * Displays the activity_test layout in a plain AppCompatActivity, outside the BaseActivity setup
 * used by the other screens, with no behaviour of its own.
 */
package org.privevio.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.org.privevio.wordone.R;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);
    }
}
