package com.mellador.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The example's game screen (GAME_ENTRY). BaseApplication starts the SDK when it is created.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Example game running");
        setContentView(text);
    }
}
