/*
 * Stand-in for the Aviary photo editor's activity (an outside SDK that can't be had here): it edits
 * nothing and hands back the picture it was given, unchanged.
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.setData(getIntent().getData());
        result.putExtra("bitmap-changed", false);
        setResult(RESULT_OK, result);
        finish();
    }
}
