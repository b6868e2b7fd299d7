/*
 * Sends analytics events to the AppsFlyer SDK and records whether the install is organic. init
 * sets up the SDK from the AppsFlyer_DevKey meta-data. It then uses the "appsflyer_tj" preferences
 * to store the start of the first launch day and to fire one-off retention events on later
 * launches. Organic status comes from conversion data or from any later launch, and is written
 * once to "organic_type" in "vigame_tenjin", the key TenjinAgent also writes, so whichever writes
 * first decides it. The game hooks turn level, item, coin, ad, purchase and lifecycle calls into
 * trackEvent calls; payCountsTj, setOrganicType and finishLevel read mActivity, so init must run
 * first.
 */
package com.melleTo.Agents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.google.extra.platform.Utils;
import com.melleTo.BaseTJAgent;
import com.melleTo.DataTJManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class AppsFlyerAgent extends BaseTJAgent {
    /**
     * Starts true, but init overwrites it with Utils.isPad() before anything reads it.
     */
    private boolean isPad = true;
    private String TAG = "AppsFlyerAgent";
    /**
     * Set by init and read later by payCountsTj, setOrganicType and finishLevel, which throw a
     * NullPointerException if init has not run.
     */
    private Activity mActivity;
    @Override
    public boolean init( final Activity activity) {
        try {
            mActivity = activity;
            isPad = Utils.isPad();
            // On a pad, init has already stored mActivity but returns false without setting up the
            // SDK or the retention counters.
            if(isPad) {
                return false;
            }
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String devKey = info.metaData.getString("AppsFlyer_DevKey");
            // Collection of IMEI, Android ID and OAID is turned off before init and startTracking
            // are called.
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
            AppsFlyerLib.getInstance().setCollectOaid(false);

            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    for (String attrName : conversionData.keySet())
                        Log.d(TAG,"onInstallConversionDataLoaded attribute: " + attrName + " = " + conversionData.get(attrName));
                    // af_status is the only conversion field used; setOrganicType records it only
                    // if no organic_type is stored yet.
                    if (conversionData.containsKey("af_status")) {
                        setOrganicType((String)conversionData.get("af_status"));
                    }
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    Log.d(TAG, "error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> deepLinkData) {
                    for (String attrName : deepLinkData.keySet())
                        Log.d(TAG, "onAppOpenAttribution attribute: " + attrName + " = " + deepLinkData.get(attrName));
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.d(TAG, "error onAttributionFailure : " + errorMessage);
                }
            };
            AppsFlyerLib.getInstance().init(devKey, conversionListener, activity.getApplicationContext());
            // The conversion listener is handed over in init; startTracking then begins tracking
            // for the whole Application.
            AppsFlyerLib.getInstance().startTracking(activity.getApplication());
            AppsFlyerLib.getInstance().registerValidatorListener(activity, new AppsFlyerInAppPurchaseValidatorListener() {
                public void onValidateInApp() {
                    Log.i(TAG, "Purchase validated successfully");
                }
                public void onValidateInAppFailure(String error) {
                    Log.i(TAG, "Purchase validated failed,errorMsg=" + error);
                }
            });

            //统计非organic
            SharedPreferences afPrefs = activity.getApplicationContext().getSharedPreferences("appsflyer_tj",Context.MODE_PRIVATE);
            // A stored 0 means no first launch has been recorded, so the else branch below runs.
            long firstTime = afPrefs.getLong("firstTime", 0);
            // 获取当前时间秒
            long currTime = System.currentTimeMillis() / 1000;
            if (firstTime != 0) {
                // 与第一次启动时间差，单位：秒
                long diffTime = currTime - firstTime;
                // firstTime is midnight of the first launch day, so any later launch, even later
                // that same day, gives a positive difference and marks the install not organic if
                // nothing was stored before; a relaunch at 14:00 on day one gives 50400.
                if (diffTime > 0) {
                    setOrganicType("unOrganic");
                }

                // 第二天 到 第三天
                if (diffTime > 60 * 60 * 24 && diffTime < 60 * 60 * 24 * 2) {
                    // Each window is open at both ends and measured from midnight of the first
                    // day, so exactly 86400 seconds fires nothing and days four to six have no
                    // event; a launch at 01:00 the next day gives 90000 and fires keep_second.
                    boolean keep_second = afPrefs.getBoolean("keep_second",false);
                    if (!keep_second) {
                        // The flag is stored before the event is sent, so each window fires at
                        // most once per install even when several launches fall inside it.
                        afPrefs.edit().putBoolean("keep_second", true).apply();
                        event(activity, "keep_second");
                    }
                }
                // 第三天 到 第四天
                else if (diffTime > 60 * 60 * 24 * 2 && diffTime < 60 * 60 * 24 * 3) {// 大于二天，小于三天
                    boolean keep_third = afPrefs.getBoolean("keep_third", false);
                    if (!keep_third) {
                        afPrefs.edit().putBoolean("keep_third", true).apply();
                        event(activity, "keep_third");
                    }
                }
                // keep_week 第一周,第6天到第7天
                else if (diffTime > 60 * 60 * 24 * 6 && diffTime < 60 * 60 * 24 * 7) {
                    boolean keep_week = afPrefs.getBoolean("keep_week", false);
                    if (!keep_week) {
                        afPrefs.edit().putBoolean("keep_week", true).apply();
                        event(activity, "keep_week");
                    }
                }
                else if (diffTime > 60 * 60 * 24 * 14 && diffTime < 60 * 60 * 24 * 15) {// 第14、15天
                    boolean keep_fifteen = afPrefs.getBoolean("keep_fifteen", false);
                    if (!keep_fifteen) {
                        afPrefs.edit().putBoolean("keep_fifteen", true).apply();
                        event(activity, "keep_fifteen");
                    }
                }
                else if (diffTime > 60 * 60 * 24 * 29 && diffTime < 60 * 60 * 24 * 30) {// 第29、30天
                    boolean keep_month = afPrefs.getBoolean("keep_month", false);
                    if (!keep_month) {
                        afPrefs.edit().putBoolean("keep_month", true).apply();
                        event(activity, "keep_month");
                    }
                }
            } else {// 第一次启动
                // 获取今天开始的秒数
                Calendar currentTime = Calendar.getInstance();
                // Subtracts the local hour, minute and second from the current epoch second to
                // reach local midnight; a first launch at 14:30:15 subtracts 52215 seconds.
                long start_of_day = currTime - currentTime.get(Calendar.SECOND)
                        - (60 * currentTime.get(Calendar.MINUTE))
                        - 60 * 60 * currentTime.get(Calendar.HOUR_OF_DAY);

                // Storing midnight rather than the launch time makes the windows above count from
                // the start of the first day.
                afPrefs.edit().putLong("firstTime", start_of_day).apply();
                event(activity, "tj_first_launch");
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void profileSignIn(String userId) {
    }

    @Override
    public void profileSignIn(String userId, String provider) {
    }

    @Override
    public void profileSignOff() {
    }

    @Override
    public void setPlayerLevel(int level) {
    }

    @Override
    public void startLevel(String level) {
    }

    @Override
    public void event(Context context, String eventId) {
        Log.i("Appsflyer", "eventId = " + eventId);
        AppsFlyerLib.getInstance().trackEvent(context, eventId, null);
    }

    @Override
    public void event(Context context, String eventId, String label) {
        Map<String, Object> eventValue = new HashMap<>();
        // The label is sent under the single key "label".
        eventValue.put("label", label);
        AppsFlyerLib.getInstance().trackEvent(context, eventId, eventValue);
    }

    @Override
    public void event(Context context, String eventId, HashMap<String, String> map) {
        // The String map is copied into a raw HashMap so it can be passed where trackEvent takes
        // Object values.
        AppsFlyerLib.getInstance().trackEvent(context, eventId, new HashMap(map));
    }

    @Override
    public void eventValue(Context context, String eventId, HashMap<String, String> map, int value) {
        Map<String, Object> eventValue = new HashMap<>(map);
        // value goes under "duration" and replaces any "duration" entry that came in with map.
        eventValue.put("duration", value);
        AppsFlyerLib.getInstance().trackEvent(context, eventId, eventValue);
    }

    @Override
    public void setDebugMode(boolean enable) {
    }

    @Override
    public void setOpenGLContext(GL10 gl) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Activity activity) {
        // Deep-link data is sent before the lifecycle event; all four lifecycle hooks share the
        // event name "activity" and differ only in which key is set to 1.
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
        Map<String, Object> map = new HashMap<>();
        map.put("onCreate", 1);
        AppsFlyerLib.getInstance().trackEvent(activity, "activity", map);
    }

    @Override
    public void onResume(Activity activity) {
        Map<String, Object> map = new HashMap<>();
        map.put("onResume", 1);
        AppsFlyerLib.getInstance().trackEvent(activity, "activity", map);
    }

    @Override
    public void onPause(Activity activity) {
        Map<String, Object> map = new HashMap<>();
        map.put("onPause", 1);
        AppsFlyerLib.getInstance().trackEvent(activity, "activity", map);
    }

    @Override
    public void onDestroy(Activity activity) {
        Map<String, Object> map = new HashMap<>();
        map.put("onDestroy", 1);
        AppsFlyerLib.getInstance().trackEvent(activity, "activity", map);
    }

    @Override
    public void pay(double cash, double coin, int source) {
        // Both pay overloads ignore the amounts and only count purchases.
        payCountsTj();
    }

    @Override
    public void pay(double cash, String item, int amount, double price, int source) {
        payCountsTj();
    }

    private void payCountsTj() {
        // The count persists across launches in "appsflyer_tj", next to firstTime and the
        // retention flags.
        SharedPreferences afPrefs = mActivity.getApplicationContext().getSharedPreferences("appsflyer_tj",Context.MODE_PRIVATE);
        int times = afPrefs.getInt("payTimes",0);
        times++;
        afPrefs.edit().putInt("payTimes",times).apply();
        if (times == 1 || times == 3 || times == 5 || times == 10) { // 动态事件只报1次,三次,5次,10次
            // The name carries the count, so the third purchase sends purchase_3, while the fourth
            // only updates the stored number.
            String event = "purchase_" + times;
            AppsFlyerLib.getInstance().trackEvent(DataTJManager.getInstance().getApplication(), event, null);
        }
    }

    @Override
    public void buy(String item, int amount, double price) {
        Map<String, Object> eventValue = new HashMap<>();
        // The currency is fixed to CNY whatever price is passed.
        eventValue.put("af_currency", "CNY");
        eventValue.put("af_item", item);
        eventValue.put("af_number", amount);
        eventValue.put("af_price", price);
        AppsFlyerLib.getInstance().trackEvent(DataTJManager.getInstance().getApplication(), "af_buy", eventValue);
    }

    @Override
    public void use(String item, int amount, double price) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_currency", "CNY");
        eventValue.put("af_item", item);
        eventValue.put("af_number", amount);
        eventValue.put("af_price", price);
        AppsFlyerLib.getInstance().trackEvent(DataTJManager.getInstance().getApplication(), "af_use", eventValue);
    }

    @Override
    public void bonus(double coin, int source) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_currency", "CNY");
        eventValue.put("af_coin", coin);
        eventValue.put("af_trigger", source);
        AppsFlyerLib.getInstance().trackEvent(DataTJManager.getInstance().getApplication(), "af_bonus_coin", eventValue);
    }

    @Override
    public void bonus(String item, int amount, double price, int source) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_currency", "CNY");
        eventValue.put("af_item", item);
        eventValue.put("af_number", amount);
        eventValue.put("af_price", price);
        eventValue.put("af_trigger", source);
        AppsFlyerLib.getInstance().trackEvent(DataTJManager.getInstance().getApplication(), "af_bonus_props", eventValue);
    }

    /**
     * True only for a non-empty string made entirely of characters Character.isDigit accepts,
     * checked from the end; null, "", "-1" and "1.5" give false.
     */
    boolean isNumeric(String str)
    {
        if(str == null || str.length()==0){
            return false;
        }
        for (int i = str.length(); --i>=0;)
        {
            if (!Character.isDigit(str.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void finishLevel(String level,String score) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_level", level);
        // A null or empty score becomes 0; any other value is parsed as a number and cut to an int,
        // so "12.5" gives 12.
        eventValue.put("af_score", score != null && score.length()>0?(int) Double.parseDouble(score):0);
        eventValue.put("af_success", true);
        AppsFlyerLib.getInstance().trackEvent(DataTJManager.getInstance().getApplication(), "af_level_achieved", eventValue);

        // A numeric level gets a "level" prefix, so "3" sends level3, while "boss" is sent
        // unchanged as the event name boss.
        if (isNumeric(level)){
            AppsFlyerLib.getInstance().trackEvent(this.mActivity, "level" + level, null);
        }else{
            AppsFlyerLib.getInstance().trackEvent(this.mActivity, level , null);
        }
    }

    @Override
    public void failLevel(String level, String score) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_level", level);
        // The score is parsed as in finishLevel, and a non-numeric score throws
        // NumberFormatException from parseDouble in both; unlike finishLevel, no per-level event
        // follows.
        eventValue.put("af_score", score != null && score.length()>0?(int) Double.parseDouble(score):0);
        eventValue.put("af_success", false);
        AppsFlyerLib.getInstance().trackEvent(DataTJManager.getInstance().getApplication(), "af_level_achieved", eventValue);
    }

    @Override
    public void adShowTJ(String adSDKName, String adPositionName, String adType, String id) {
        HashMap<String, Object> eventValue = new HashMap<String, Object>();
        // The ad type names the event, so adType "video" sends ad_video with the details, and
        // every call also sends a bare ad_all.
        String eventName = "ad_" + adType;
        eventValue.put("sid", adSDKName);
        eventValue.put("adPositionName", adPositionName);
        eventValue.put("type", adType);
        eventValue.put("param", id);
        AppsFlyerLib.getInstance().trackEvent(DataTJManager.getInstance().getApplication(), eventName, eventValue);
        AppsFlyerLib.getInstance().trackEvent(DataTJManager.getInstance().getApplication(), "ad_all", null);
    }

    /**
     * A status of "Organic" in any letter case stores 0 and any other non-empty status, including
     * the "unOrganic" passed by init, stores 1; an empty status or an already stored value leaves
     * the key as it is and sends nothing.
     */
    private void setOrganicType(String afStatus) {
        SharedPreferences prefs =  this.mActivity.getSharedPreferences("vigame_tenjin", Context.MODE_PRIVATE);
        if (afStatus.length() > 0) {
            int oldValue = prefs.getInt("organic_type",-1);
            if (oldValue == -1) {
                SharedPreferences.Editor e = prefs.edit();
                if (afStatus.equalsIgnoreCase("Organic")){
                    e.putInt("organic_type",0); //自然量
                    DataTJManager.getInstance().event(this.mActivity,"wb_organic_type","organic");
                } else {
                    e.putInt("organic_type",1); //非自然量
                    DataTJManager.getInstance().event(this.mActivity,"wb_organic_type","unorganic");
                }
                e.apply();
            }
        }
    }
}
