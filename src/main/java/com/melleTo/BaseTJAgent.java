/*
 * Declares the contract every analytics agent fills: init, the Activity lifecycle callbacks, and
 * calls for profiles, levels, custom events, purchases, virtual items and ad shows. DataTJManager
 * both extends this class and holds a list of agents of this type, so a game sees one object with
 * the same calls the agents have.
 */
package com.melleTo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * The calls a game makes for tracking. Each analytics agent extends it, and DataTJManager hands
 * every call on to its agents.
 */
public abstract class BaseTJAgent {
    /**
     * Returns whether the agent started; DataTJManager keeps an agent even when this is false.
     */
    public abstract boolean init(Activity activity);

    public abstract void profileSignIn(String userId);

    public abstract void profileSignIn(String userId, String provider);

    public abstract void profileSignOff();

    public abstract void setPlayerLevel(int level);

    public abstract void startLevel(String level);

    public abstract void finishLevel(String level, String score);

    public abstract void failLevel(String level, String score);

    public abstract void event(Context context, String eventId);

    public abstract void event(Context context, String eventId, String label);

    public abstract void event(Context context, String eventId, HashMap<String, String> map);

    public abstract void eventValue(Context context, String eventId, HashMap<String, String> map, int value);

    public abstract void setDebugMode(boolean enable);

    public abstract void setOpenGLContext(GL10 gl);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Each lifecycle call takes the Activity it comes from, and a game calls it from the matching
     * Activity callback.
     */
    public abstract void onCreate(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void pay(double cash, double coin, int source);

    public abstract void pay(double cash, String item, int amount, double price, int source);

    public abstract void buy(String item, int amount, double price);

    public abstract void use(String item, int amount, double price);

    public abstract void bonus(double coin, int source);

    public abstract void bonus(String item, int amount, double price, int source);

    /**
     * The only call with a body. It is empty, so an agent need not override it, and an agent that
     * doesn't simply ignores ad shows.
     */
    public void adShowTJ(String adSDKName, String adPositionName, String adType, String id) {
    }
}
