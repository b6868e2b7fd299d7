/*
 * Shows the call order a game's Activity must keep. init builds the agents before any other call,
 * then each Activity lifecycle callback is handed to DataTJManager, and a few sample tracking
 * calls follow onCreate.
 */
package com.melleTo.example;

import android.app.Activity;
import android.os.Bundle;

import com.melleTo.DataTJManager;

/** A game's Activity as it uses the library: init and lifecycle, then a few tracking calls. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must come first: until it runs, the agent list is empty, so onCreate and the
        // tracking calls below would reach no agent.
        DataTJManager.getInstance().init(this);
        DataTJManager.getInstance().onCreate(this);

        DataTJManager.getInstance().event(this, "open_shop", "main_menu");
        DataTJManager.getInstance().pay(6, 60, 1);
        DataTJManager.getInstance().finishLevel("12", "3400");
        DataTJManager.getInstance().adShowTJ("sdk", "home", "video", "reward_1");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataTJManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        DataTJManager.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DataTJManager.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
