/*
 * Fans each tracking call out to a fixed set of analytics agents through one process-wide
 * instance. getInstance creates that instance lazily. init stores the Application, replaces the
 * agent list with a new AppsFlyer agent and a new Tenjin agent, and inits each one. Every other
 * method then loops over the list in that order. Calls made before init reach nothing because the
 * list starts empty, and a second init builds fresh agents rather than adding to the old ones.
 */
package com.melleTo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.melleTo.Agents.AppsFlyerAgent;
import com.melleTo.Agents.TenjinAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The one place a game calls: init(activity) in its Activity's onCreate, then the tracking calls,
 * each of which is handed on to every agent in turn.
 */
public class DataTJManager extends BaseTJAgent {
    /**
     * Shared by every caller; it is created on the first getInstance call and never reset.
     */
    private static DataTJManager instance;
    /**
     * Starts as an empty list so that calls before init loop over nothing instead of failing.
     * After init it is a fixed-size list from Arrays.asList, which cannot be added to.
     */
    private List<BaseTJAgent> agents = new ArrayList<>();
    /**
     * Set by init and null until then.
     */
    private Application application;

    /**
     * synchronized so that two threads calling at once get the same instance.
     */
    public static synchronized DataTJManager getInstance() {
        if (instance == null) {
            instance = new DataTJManager();
        }
        return instance;
    }

    /**
     * Returns null if init has not run.
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Creates the agents on the calling thread and inits each. An agent whose init returns false
     * is kept and still receives the later calls; the result is false when any init was.
     */
    @Override
    public boolean init(Activity activity) {
        application = activity.getApplication();
        // The order here is the order in which every later call reaches the agents: AppsFlyer
        // first, then Tenjin.
        agents = Arrays.asList(new AppsFlyerAgent(), new TenjinAgent());
        boolean result = true;
        for (BaseTJAgent agent : agents) {
            // &= does not short-circuit, so every agent is inited even after one returns false;
            // for example, true & false & true gives false.
            result &= agent.init(activity);
        }
        return result;
    }

    @Override
    public void profileSignIn(String userId) {
        // Each forwarding method passes its arguments on unchanged. An exception thrown by one
        // agent ends the loop, so the agents after it never get that call.
        for (BaseTJAgent agent : agents) agent.profileSignIn(userId);
    }

    @Override
    public void profileSignIn(String userId, String provider) {
        for (BaseTJAgent agent : agents) agent.profileSignIn(userId, provider);
    }

    @Override
    public void profileSignOff() {
        for (BaseTJAgent agent : agents) agent.profileSignOff();
    }

    @Override
    public void setPlayerLevel(int level) {
        for (BaseTJAgent agent : agents) agent.setPlayerLevel(level);
    }

    @Override
    public void startLevel(String level) {
        for (BaseTJAgent agent : agents) agent.startLevel(level);
    }

    @Override
    public void finishLevel(String level, String score) {
        for (BaseTJAgent agent : agents) agent.finishLevel(level, score);
    }

    @Override
    public void failLevel(String level, String score) {
        for (BaseTJAgent agent : agents) agent.failLevel(level, score);
    }

    @Override
    public void event(Context context, String eventId) {
        for (BaseTJAgent agent : agents) agent.event(context, eventId);
    }

    @Override
    public void event(Context context, String eventId, String label) {
        for (BaseTJAgent agent : agents) agent.event(context, eventId, label);
    }

    @Override
    public void event(Context context, String eventId, HashMap<String, String> map) {
        for (BaseTJAgent agent : agents) agent.event(context, eventId, map);
    }

    @Override
    public void eventValue(Context context, String eventId, HashMap<String, String> map, int value) {
        for (BaseTJAgent agent : agents) agent.eventValue(context, eventId, map, value);
    }

    @Override
    public void setDebugMode(boolean enable) {
        for (BaseTJAgent agent : agents) agent.setDebugMode(enable);
    }

    @Override
    public void setOpenGLContext(GL10 gl) {
        for (BaseTJAgent agent : agents) agent.setOpenGLContext(gl);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (BaseTJAgent agent : agents) agent.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Activity activity) {
        // onCreate is separate from init; the Activity calls init first so that this loop has
        // agents to reach.
        for (BaseTJAgent agent : agents) agent.onCreate(activity);
    }

    @Override
    public void onResume(Activity activity) {
        for (BaseTJAgent agent : agents) agent.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        for (BaseTJAgent agent : agents) agent.onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        for (BaseTJAgent agent : agents) agent.onDestroy(activity);
    }

    @Override
    public void pay(double cash, double coin, int source) {
        for (BaseTJAgent agent : agents) agent.pay(cash, coin, source);
    }

    @Override
    public void pay(double cash, String item, int amount, double price, int source) {
        for (BaseTJAgent agent : agents) agent.pay(cash, item, amount, price, source);
    }

    @Override
    public void buy(String item, int amount, double price) {
        for (BaseTJAgent agent : agents) agent.buy(item, amount, price);
    }

    @Override
    public void use(String item, int amount, double price) {
        for (BaseTJAgent agent : agents) agent.use(item, amount, price);
    }

    @Override
    public void bonus(double coin, int source) {
        for (BaseTJAgent agent : agents) agent.bonus(coin, source);
    }

    @Override
    public void bonus(String item, int amount, double price, int source) {
        for (BaseTJAgent agent : agents) agent.bonus(item, amount, price, source);
    }

    @Override
    public void adShowTJ(String adSDKName, String adPositionName, String adType, String id) {
        // Overrides the base class's empty adShowTJ so that ad shows reach the agents that handle
        // them.
        for (BaseTJAgent agent : agents) agent.adShowTJ(adSDKName, adPositionName, adType, id);
    }
}
