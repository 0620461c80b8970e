/*
 * Gives the example a single screen whose whole content is one text view, so Robolectric has an
 * activity to start and bring to the front.
 */
package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The example's one screen. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Example");
        setContentView(text);
    }
}
