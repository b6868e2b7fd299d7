/*
 * Drives DataTJManager the way a game does, under Robolectric, with the real AppsFlyer SDK
 * instrumented. A shadow records each trackEvent name and value map, then passes the call on to
 * the SDK. Because DataTJManager is one shared instance, setUp resets the shadow's static lists
 * and listener, and each test calls init again. firstLaunch also wipes the stored preferences so
 * the counters and the first-launch time start over. Tests then check the names and values the
 * AppsFlyer agent sent, the counters in shared preferences, and the log lines of the TenjinSDK
 * stub.
 */
package com.melleTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerLibCore;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Runs each tracking call the way a game does: through DataTJManager, with the real AppsFlyer SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataTJManagerTest.ShadowAppsFlyer.class, instrumentedPackages = "com.appsflyer")
public class DataTJManagerTest {
    /** Records what reaches the AppsFlyer SDK, then hands it on to the SDK itself. */
    @Implements(AppsFlyerLibCore.class)
    public static class ShadowAppsFlyer {
        /**
         * These fields are static because Robolectric makes one shadow per SDK object; setUp
         * clears them between tests.
         */
        static final List<String> names = new ArrayList<>();
        static final List<Map<String, Object>> values = new ArrayList<>();
        /**
         * Holds the conversion listener the agent passed to the SDK's init. It stays null when the
         * agent never inits the SDK, as on a pad.
         */
        static AppsFlyerConversionListener listener;
        @RealObject private AppsFlyerLibCore real;

        @Implementation
        protected AppsFlyerLib init(String key, AppsFlyerConversionListener l, Context context) {
            listener = l;
            // Calls the SDK's own init through the @Direct reflector, so the shadow only observes
            // and the SDK still runs.
            return reflector(Sdk.class, real).init(key, l, context);
        }

        @Implementation
        protected void trackEvent(Context context, String name, Map<String, Object> eventValues) {
            names.add(name);
            values.add(eventValues);
            reflector(Sdk.class, real).trackEvent(context, name, eventValues);
        }
    }

    @ForType(AppsFlyerLibCore.class)
    interface Sdk {
        @Direct AppsFlyerLib init(String key, AppsFlyerConversionListener l, Context context);

        @Direct void trackEvent(Context context, String name, Map<String, Object> eventValues);
    }

    /**
     * The single shared instance. Each test calls init, which replaces its agents and its stored
     * Application.
     */
    private final DataTJManager manager = DataTJManager.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        ShadowAppsFlyer.names.clear();
        ShadowAppsFlyer.values.clear();
        ShadowAppsFlyer.listener = null;
        // setup() takes the Activity through create, start and resume, but nothing here calls
        // init; each test does that itself.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A first launch: forgets the earlier ones, inits, and clears what init sent. */
    private void firstLaunch() {
        // Judging by the keys the tests read, these three files hold the first-launch time and
        // purchase count, the organic type, and the Tenjin referrer.
        for (String name : new String[] {"appsflyer_tj", "vigame_tenjin", "tenjinInstallPreferences"}) {
            prefs(name).edit().clear().commit();
        }
        manager.init(activity);
        // init itself sends tj_first_launch, so the lists are cleared to leave only what the
        // test's own calls send.
        ShadowAppsFlyer.names.clear();
        ShadowAppsFlyer.values.clear();
    }

    private void referrer(String value) {
        prefs("tenjinInstallPreferences").edit().putString("tenjinGoogleInstallReferrer", value).commit();
    }

    private void idle(int seconds) {
        // Advances the main looper's clock and runs the tasks posted within that time;
        // tenjinReferrerSetsOrganicType relies on this to pick up a referrer stored after init.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int organicType() {
        // A value of -1 means no organic type has been stored yet; the tests pair 0 with the label
        // organic and 1 with unorganic.
        return prefs("vigame_tenjin").getInt("organic_type", -1);
    }

    private List<String> tenjinLogs() {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TenjinSDK")) logs.add(item.msg);
        return logs;
    }

    @Test
    public void initStartsBothAgentsOnFirstLaunch() {
        assertTrue(manager.init(activity));
        assertTrue(prefs("appsflyer_tj").getLong("firstTime", 0) > 0);
        assertEquals(Collections.singletonList("tj_first_launch"), ShadowAppsFlyer.names);
        assertEquals(Collections.singletonList("connected with key YOUR_TENJIN_API_KEY"), tenjinLogs());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void padSkipsAppsFlyerButKeepsItsAgent() {
        // On an xlarge screen, init returns false, the SDK's init is never called and no
        // first-launch time is stored. Yet pay still counts and sends purchase_1.
        assertFalse(manager.init(activity));
        assertNull(ShadowAppsFlyer.listener);
        assertEquals(0, prefs("appsflyer_tj").getLong("firstTime", 0));
        manager.pay(6, 60, 1);
        assertEquals(1, prefs("appsflyer_tj").getInt("payTimes", 0));
        assertEquals(Collections.singletonList("purchase_1"), ShadowAppsFlyer.names);
    }

    @Test
    public void laterLaunchesSendEachRetentionWindowOnce() {
        long now = System.currentTimeMillis() / 1000;
        // Each offset sets firstTime that many days back. For example, 1.5 days gives keep_second,
        // and a second 1.5 gives nothing because that window was already sent.
        double[] days = {1.5, 1.5, 2.5, 4.5, 6.5, 14.5, 29.5};
        String[] sent = {"keep_second", null, "keep_third", null, "keep_week", "keep_fifteen", "keep_month"};
        for (int i = 0; i < days.length; i++) {
            prefs("appsflyer_tj").edit().putLong("firstTime", now - (long) (days[i] * 86400)).commit();
            ShadowAppsFlyer.names.clear();
            manager.init(activity);
            List<String> keeps = new ArrayList<>();
            for (String name : ShadowAppsFlyer.names) if (name.startsWith("keep_")) keeps.add(name);
            assertEquals("day " + days[i], sent[i] == null ? Collections.emptyList() : Collections.singletonList(sent[i]), keeps);
        }
        assertEquals(1, organicType());
    }

    @Test
    public void organicTypeIsStoredOnceFromConversionData() {
        firstLaunch();
        // An empty af_status stores nothing. The first ORGANIC stores 0 and later data is ignored,
        // so only one wb_organic_type event goes out.
        ShadowAppsFlyer.listener.onConversionDataSuccess(Collections.<String, Object>singletonMap("af_status", ""));
        assertEquals(-1, organicType());
        ShadowAppsFlyer.listener.onConversionDataSuccess(Collections.<String, Object>singletonMap("af_status", "ORGANIC"));
        ShadowAppsFlyer.listener.onConversionDataSuccess(Collections.<String, Object>singletonMap("af_status", "Non-organic"));
        assertEquals(0, organicType());
        assertEquals(Collections.singletonList("wb_organic_type"), ShadowAppsFlyer.names);
        assertEquals("organic", ShadowAppsFlyer.values.get(0).get("label"));

        // A fresh first launch lets a Non-organic status be stored, as 1 with the label unorganic.
        firstLaunch();
        ShadowAppsFlyer.listener.onConversionDataSuccess(Collections.<String, Object>singletonMap("af_status", "Non-organic"));
        assertEquals(1, organicType());
        assertEquals("unorganic", ShadowAppsFlyer.values.get(0).get("label"));
    }

    @Test
    public void tenjinReferrerSetsOrganicType() {
        // A referrer already stored before init is read during init, and utm_medium=organic gives
        // 0.
        referrer("utm_medium=organic");
        manager.init(activity);
        assertEquals(0, organicType());
        assertEquals("organic", ShadowAppsFlyer.values.get(ShadowAppsFlyer.names.indexOf("wb_organic_type")).get("label"));

        firstLaunch();
        // With no referrer yet, nothing is stored; once a referrer appears, the next 3 s of looper
        // time picks it up.
        idle(3);
        assertEquals(-1, organicType());
        referrer("utm_medium=organic");
        idle(3);
        assertEquals(0, organicType());
        assertEquals(Collections.singletonList("wb_organic_type"), ShadowAppsFlyer.names);

        firstLaunch();
        // A referrer without utm_medium=organic counts as non-organic.
        referrer("utm_source=ads");
        idle(3);
        assertEquals(1, organicType());
        assertEquals("unorganic", ShadowAppsFlyer.values.get(0).get("label"));
    }

    @Test
    public void vigamePrefsShfDecidesWhetherTenjinConnects() throws Exception {
        File config = new File(activity.getFilesDir(), "VigamePrefs.xml");
        for (String shf : new String[] {"0", "1"}) {
            try (FileWriter out = new FileWriter(config)) {
                // With shf 0, Tenjin must stay unconnected; any other value must connect it once,
                // judged by the stub's log lines.
                out.write("<root><MMChnl><![CDATA[<c><shf>" + shf + "</shf></c>]]></MMChnl></root>");
            }
            ShadowLog.clear();
            manager.init(activity);
            assertEquals("shf " + shf, shf.equals("0") ? 0 : 1, tenjinLogs().size());
        }
    }

    @Test
    public void customEventsReachAppsFlyer() {
        firstLaunch();
        HashMap<String, String> map = new HashMap<>();
        map.put("duration", "long");
        manager.event(activity, "e1");
        manager.event(activity, "e2", "tag");
        manager.event(activity, "e3", map);
        manager.eventValue(activity, "e4", map, 7);
        assertEquals(Arrays.asList("e1", "e2", "e3", "e4"), ShadowAppsFlyer.names);
        // event without a label sends a null map, and a label goes in under the key label.
        // eventValue sends the map's keys with the int value in place of their strings.
        assertNull(ShadowAppsFlyer.values.get(0));
        assertEquals(Collections.singletonMap("label", "tag"), ShadowAppsFlyer.values.get(1));
        assertEquals(Collections.singletonMap("duration", "long"), ShadowAppsFlyer.values.get(2));
        assertEquals(Collections.singletonMap("duration", 7), ShadowAppsFlyer.values.get(3));
    }

    @Test
    public void lifecycleSendsActivityEvents() {
        firstLaunch();
        manager.onCreate(activity);
        manager.onResume(activity);
        manager.onPause(activity);
        manager.onDestroy(activity);
        // Each lifecycle call sends an activity event whose map holds the callback's name set to
        // 1.
        assertEquals(Collections.nCopies(4, "activity"), ShadowAppsFlyer.names);
        assertEquals(Collections.singletonMap("onCreate", 1), ShadowAppsFlyer.values.get(0));
        assertEquals(Collections.singletonMap("onDestroy", 1), ShadowAppsFlyer.values.get(3));
    }

    @Test
    public void onlyThe1st3rd5thAnd10thPurchaseAreSent() {
        firstLaunch();
        // Both pay overloads share one counter, so ten calls bring payTimes to 10, while only
        // counts 1, 3, 5 and 10 are sent.
        for (int i = 0; i < 5; i++) {
            manager.pay(6, 60, 1);
            manager.pay(6, "gem", 1, 6, 1);
        }
        assertEquals(10, prefs("appsflyer_tj").getInt("payTimes", 0));
        assertEquals(Arrays.asList("purchase_1", "purchase_3", "purchase_5", "purchase_10"), ShadowAppsFlyer.names);
    }

    @Test
    public void virtualItemsReachAppsFlyer() {
        firstLaunch();
        manager.buy("sword", 1, 9.5);
        manager.use("potion", 2, 1);
        manager.bonus(100, 3);
        manager.bonus("shield", 1, 5, 4);
        assertEquals(Arrays.asList("af_buy", "af_use", "af_bonus_coin", "af_bonus_props"), ShadowAppsFlyer.names);
        assertEquals("sword", ShadowAppsFlyer.values.get(0).get("af_item"));
        assertEquals(4, ShadowAppsFlyer.values.get(3).get("af_trigger"));
    }

    @Test
    public void levelsSendAchievedAndLevelEvents() {
        firstLaunch();
        manager.finishLevel("12", "30");
        manager.finishLevel("boss", "");
        manager.failLevel("3", null);
        manager.finishLevel("4", "12.5");
        manager.failLevel("4", "7.5");
        // A numeric level adds a levelN event after af_level_achieved, and a non-numeric one is
        // sent as it is; failLevel sends only af_level_achieved. Scores are cut to an int (12.5
        // gives 12), an empty score gives 0, and af_success tells a finish from a fail.
        assertEquals(Arrays.asList("af_level_achieved", "level12", "af_level_achieved", "boss", "af_level_achieved",
                "af_level_achieved", "level4", "af_level_achieved"), ShadowAppsFlyer.names);
        assertEquals(12, ShadowAppsFlyer.values.get(5).get("af_score"));
        assertEquals(7, ShadowAppsFlyer.values.get(7).get("af_score"));
        assertEquals(30, ShadowAppsFlyer.values.get(0).get("af_score"));
        assertEquals(true, ShadowAppsFlyer.values.get(0).get("af_success"));
        assertEquals(0, ShadowAppsFlyer.values.get(2).get("af_score"));
        assertEquals(false, ShadowAppsFlyer.values.get(4).get("af_success"));
    }

    @Test
    public void adShowSendsTypeAndAll() {
        firstLaunch();
        manager.adShowTJ("sdk", "home", "video", "1");
        // One ad show sends two events: ad_ followed by the ad type, then ad_all.
        assertEquals(Arrays.asList("ad_video", "ad_all"), ShadowAppsFlyer.names);
        assertEquals("home", ShadowAppsFlyer.values.get(0).get("adPositionName"));
    }

    @Test
    public void otherCallsAreHandedOnAndSendNothing() {
        firstLaunch();
        manager.profileSignIn("u");
        manager.profileSignIn("u", "google");
        manager.profileSignOff();
        manager.setPlayerLevel(2);
        manager.startLevel("1");
        manager.setDebugMode(true);
        manager.setOpenGLContext(null);
        manager.onActivityResult(activity, 1, Activity.RESULT_OK, null);
        // These calls reach the agents, but none sends an AppsFlyer event, and a null GL context
        // or Intent must not throw.
        assertTrue(ShadowAppsFlyer.names.isEmpty());
    }
}
