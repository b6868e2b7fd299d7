/*
 * Records whether the install is organic from the referrer stored under
 * tenjinGoogleInstallReferrer, and connects the Tenjin SDK. If that referrer is already stored,
 * init sorts the install at once. Otherwise, while no organic_type is stored, init posts this
 * Runnable to poll every 3000 ms. The result goes once to "organic_type" in "vigame_tenjin",
 * shared with AppsFlyerAgent, along with a wb_organic_type event through DataTJManager. The SDK
 * key comes from TenJin_KEY meta-data and can be cleared by VigamePrefs.xml, in which case connect
 * is skipped.
 */
package com.melleTo.Agents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.melleTo.BaseTJAgent;
import com.melleTo.DataTJManager;
import com.tenjin.android.TenjinSDK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TenjinAgent extends BaseTJAgent implements Runnable {
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this agent, and run executes there.
     */
    private Handler handler = new Handler();
    private Activity mActivity = null;
    /**
     * Filled from meta-data, then possibly cleared by fixKeyByConfig; a null or empty key means
     * the SDK is never connected.
     */
    private String apiKey = "";

    @Override
    public boolean init( final Activity activity) {
        mActivity = activity;
        if (mActivity != null) {
            // AppsFlyerAgent writes the same file and key, so a value it stored first stops both
            // branches here.
            SharedPreferences prefs =  mActivity.getSharedPreferences("vigame_tenjin", Context.MODE_PRIVATE);
            SharedPreferences installPrefs =  mActivity.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
            // A referrer already stored at init is sorted as run() does: 0 and "organic" when it
            // contains "organic", else 1 and "unorganic".
            if (installPrefs.getString("tenjinGoogleInstallReferrer", "").length() > 0) {
                int oldValue = prefs.getInt("organic_type",-1);
                if (oldValue == -1) {
                    SharedPreferences.Editor e = prefs.edit();
                    boolean organic = installPrefs.getString("tenjinGoogleInstallReferrer", "").contains("organic");
                    e.putInt("organic_type",organic ? 0 : 1); //自然量 : 非自然量
                    DataTJManager.getInstance().event(mActivity,"wb_organic_type",organic ? "organic" : "unorganic");
                    e.apply();
                }
            } else {
                int oldValue = prefs.getInt("organic_type",-1);
                if (oldValue == -1) {
                    // Polling starts only while organic_type is unset; run keeps rescheduling
                    // itself until a referrer appears.
                    handler.postDelayed(this, 3000);
                }
            }
        }
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            apiKey = info.metaData.getString("TenJin_KEY");
            // Must run after the meta-data read, since it can only clear the key found there.
            fixKeyByConfig(activity);
            if(apiKey!=null && apiKey.length() > 0) {
                TenjinSDK instance = TenjinSDK.getInstance(activity, apiKey);
                instance.connect();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only printed; init still returns true.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads VigamePrefs.xml from the app files directory; the first MMChnl element holds a nested
     * XML document as text, which is parsed again to find shf. Only shf text exactly "0" clears
     * apiKey; a missing file, missing elements or any parse error leaves the key as it was, since
     * every exception is caught.
     */
    void fixKeyByConfig(Activity activity){
        String configPath = activity.getFilesDir().getAbsolutePath() + File.separator + "VigamePrefs.xml";
        File configFile = new File(configPath);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references stay as nodes instead of being expanded into the text.
        factory.setExpandEntityReferences(false);
        try {
            InputStream in = new FileInputStream(configFile);
            DocumentBuilder   builder = factory.newDocumentBuilder();
            Document document = builder.parse(in);
            in.close();
            Element rootElement = document.getDocumentElement();
            Element mmchnl = (Element) rootElement.getElementsByTagName("MMChnl").item(0);
            if (mmchnl != null) {
                in = new ByteArrayInputStream(mmchnl.getTextContent().getBytes());
                // The MMChnl text is parsed as a second document with the same builder.
                document = builder.parse(in);
                rootElement = document.getDocumentElement();
                Element shf = (Element) rootElement.getElementsByTagName("shf").item(0);
                if (shf == null || shf.getTextContent()==null) return;
                String text = shf.getTextContent();
                if (text.equals("0")) {
                    apiKey = "";
                }
            }
        } catch (Exception e) {}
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
    public void finishLevel(String level, String score) {
    }

    @Override
    public void failLevel(String level, String score) {
    }

    @Override
    public void event(Context context, String eventId) {
    }

    @Override
    public void event(Context context, String eventId, String label) {
    }

    @Override
    public void event(Context context, String eventId, HashMap<String, String> map) {
    }

    @Override
    public void eventValue(Context context, String eventId, HashMap<String, String> map, int value) {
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
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
        // Removes the pending poll so run does not fire after the activity is destroyed.
        handler.removeCallbacks(this);
    }

    @Override
    public void pay(double cash, double coin, int source) {
    }

    @Override
    public void pay(double cash, String item, int amount, double price, int source) {
    }

    @Override
    public void buy(String item, int amount, double price) {
    }

    @Override
    public void use(String item, int amount, double price) {
    }

    @Override
    public void bonus(double coin, int source) {
    }

    @Override
    public void bonus(String item, int amount, double price, int source) {
    }

    /**
     * Reschedules every 3000 ms for as long as the referrer is empty, even if organic_type was set
     * meanwhile. Once a referrer appears, it stores 0 when the referrer contains "organic"
     * (case-sensitive) and 1 otherwise, only if the key is still unset, and stops rescheduling.
     * onDestroy stops the rescheduling too.
     */
    @Override
    public void run() {
        if (mActivity != null) {
            SharedPreferences prefs =  mActivity.getSharedPreferences("vigame_tenjin", Context.MODE_PRIVATE);
            SharedPreferences installPrefs =  mActivity.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
            String googleInstallReferrer = installPrefs.getString("tenjinGoogleInstallReferrer", "");
            if (googleInstallReferrer.length() > 0) {
                int oldValue = prefs.getInt("organic_type",-1);
                if (oldValue == -1) {
                    SharedPreferences.Editor e = prefs.edit();
                    if (googleInstallReferrer.contains("organic")){
                        e.putInt("organic_type",0); //自然量
                        DataTJManager.getInstance().event(mActivity,"wb_organic_type","organic");
                    } else {
                        e.putInt("organic_type",1); //非自然量
                        DataTJManager.getInstance().event(mActivity,"wb_organic_type","unorganic");
                    }
                    e.apply();
                }
            } else {
                handler.postDelayed(this, 3000);
            }
        }
    }
}
