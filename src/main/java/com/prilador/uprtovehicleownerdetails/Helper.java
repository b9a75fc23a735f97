/*
 * Gives the app shared helpers: label keys for lookup results, endpoint strings decoded from
 * Base64 string resources, and instance methods tied to one Context and Activity. Those instance
 * methods check connectivity, build a device and app metadata map, post reports with Ion, and load
 * AdMob ads. The static src fields stay null until the first Helper is constructed, so a Helper
 * must exist before any code reads them. getInfo builds the common parameter map that
 * SendAppInstallationDetails, SendHeartBeat and MainActivity's caching step each extend before
 * posting. loadInterstitialAd has to run before showInterstitialAd can show anything.
 */
package com.prilador.uprtovehicleownerdetails;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class Helper {
    /**
     * Used for system services, the content resolver, the package manager and Ion requests.
     */
    private Context mContext;
    /**
     * Used for its private preferences, string lookups and finish() when the offline dialog is
     * confirmed.
     */
    private Activity mActivity;
    /**
     * Stays null until loadInterstitialAd runs, which showInterstitialAd checks.
     */
    private InterstitialAd mInterstitialAd;
    public String strHeartbeat;
    public String strCache;
    public String strSource1;
    public String strSource2;
    public String strInstallInfo;

    /**
     * Each constant is both a display label and an Intent extra key in MainActivity.ShowResults,
     * so any reader of those extras must use exactly these strings.
     */
    public static String REG_NUM;
    public static String REG_DAT;
    public static String REG_AGE;
    public static String REG_CHA;
    public static String REG_ENG;
    public static String REG_CLS;
    public static String REG_FUL;
    public static String REG_NAM;
    public static String REG_MAK;
    public static String REG_INS;
    public static String REG_FIT;
    public static String REG_RTO;
    public static String REG_STA;

    /**
     * Static and process-wide: every Helper construction overwrites all eight from the same string
     * resources, and MainActivity reads them directly.
     */
    public static String src1;
    public static String src2;
    public static String src3;
    public static String src4;
    public static String src5;
    public static String src6;
    public static String src7;
    public static String src8;

    static {
        REG_NUM = "Registration #";
        REG_DAT = "Reg Data";
        REG_AGE = "Vehicle Age";
        REG_CHA = "Chassis #";
        REG_ENG = "Engine #";
        REG_CLS = "Vehicle Class";
        REG_FUL = "Fuel Type";
        REG_NAM = "Owner Name";
        REG_MAK = "Make/Model";
        REG_INS = "Insurance";
        REG_FIT = "FC Upto";
        REG_RTO = "Reg RTO";
        REG_STA = "State";
    }

    /**
     * Decodes the eight resource strings with Bd, so a malformed Base64 resource makes
     * construction throw.
     */
    Helper(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
        src1 = Bd(context.getString(R.string.test1));
        src2 = Bd(context.getString(R.string.test2));
        src3 = Bd(context.getString(R.string.test3));
        src4 = Bd(context.getString(R.string.test4));
        src5 = Bd(context.getString(R.string.test5));
        src6 = Bd(context.getString(R.string.test6));
        src7 = Bd(context.getString(R.string.test7));
        src8 = Bd(context.getString(R.string.test8));
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as offline here,
        // as does a network that is neither connected nor connecting.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Does nothing when online; it does not block the caller, so the caller's code keeps running
     * while the dialog is up.
     */
    public void checkConnectivity() {
        if (!isOnline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("No Internet Connection");
            // Not cancelable, so the only way out is OK, which finishes the activity.
            builder.setCancelable(false);
            builder.setMessage("Please check your mobile internet connection and then try again.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    mActivity.finish();
                }
            });
            builder.show();
        }
    }

    public void SendAppInstallationDetails() {
        // getPreferences uses a file private to this activity, so the once-only flag is tracked
        // per activity class.
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        if (prefs.getBoolean("appInstalled", false))
            return;

        Ion.with(mContext)
                .load(src4)
                .setHeader(mContext.getPackageName().split("\\.")[1], mContext.getPackageName().split("\\.")[2])
                .setBodyParameters(getInfo())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }
                        Log.i("NetworkOutput", result);
                    }
                });
        // Runs right after the request is queued, before the callback fires; commit() writes the
        // flag synchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("appInstalled", true);
        editor.commit();
    }

    /**
     * Sends the getInfo fields plus the given uid to src1 with the same package-derived header as
     * the installation post.
     */
    public void SendHeartBeat(String uid) {
        HashMap<String, List<String>> p = getInfo();
        p.put("uid", Collections.singletonList(uid));

        Ion.with(mContext)
                .load(src1)
                .setHeader(mContext.getPackageName().split("\\.")[1], mContext.getPackageName().split("\\.")[2])
                .setBodyParameters(p)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }
                        Log.i("NetworkOutput", result);
                    }
                });
    }

    /**
     * Returns a new mutable map on each call with every value a one-element list, so callers can
     * add keys without affecting other callers.
     */
    public HashMap<String, List<String>> getInfo() {

        HashMap<String, List<String>> p = new HashMap<>();

        // Time format yyyyMMddHHmmss
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The timestamp is in local time; the "tz" entry below carries the zone ID needed to
        // interpret it, e.g. 09:05:07 gives the last six digits "090507".
        sdf.setTimeZone(TimeZone.getDefault());
        p.put("ti", Collections.singletonList(sdf.format(new Date())));
        p.put("pkg", Collections.singletonList(mContext.getPackageName()));

        // "FF" stays as the value only when the package lookup throws NameNotFoundException.
        String versionCode = "FF";
        try {
            versionCode = Integer.toString(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        p.put("vc", Collections.singletonList(versionCode));

        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        p.put("did", Collections.singletonList(deviceId));

        // The "ui", "ph" and "em" entries are fixed constants, not read from the device.
        p.put("ui", Collections.singletonList("y"));

        String versionName = "FF";
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        p.put("vn", Collections.singletonList(versionName));

        String androidVersion = Build.VERSION.RELEASE;
        p.put("kv", Collections.singletonList(androidVersion));

        String model = Build.MODEL;
        p.put("pm", Collections.singletonList(model));

        String manufacturer = Build.MANUFACTURER;
        p.put("mf", Collections.singletonList(manufacturer));

        String zone = TimeZone.getDefault().getID();
        p.put("tz", Collections.singletonList(zone));

        p.put("ph", Collections.singletonList("0"));
        p.put("em", Collections.singletonList("-"));
        return p;
    }

    /**
     * Decodes with Base64.DEFAULT and builds the string with the platform default charset; invalid
     * Base64 input makes Base64.decode throw IllegalArgumentException.
     */
    public static String Bd(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }

    public void loadBannerAd(AdView adView) {
        // Initializes MobileAds with the app id on every call before loading the banner.
        MobileAds.initialize(mContext, mActivity.getString(R.string.app_id));
        // Devices whose IDs are listed here receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("FADFE10C0DF6FBC72B40E36C1F91FFC1")
                .addTestDevice("1BC54591EBC12B9C80CB70F85A04D7F5")
                .addTestDevice("74422DEDFFD84A3611936EE7EC61A44D")
                .addTestDevice("CA148042AD0D29A24EAEDAAE2018817E")
                .build();
        adView.loadAd(adRequest);
    }

    public void loadInterstitialAd() {
        // Each call replaces any earlier interstitial, which is then no longer reachable through
        // this Helper.
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(mActivity.getString(R.string.app_interstitial_id));

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("FADFE10C0DF6FBC72B40E36C1F91FFC1")
                .addTestDevice("1BC54591EBC12B9C80CB70F85A04D7F5")
                .addTestDevice("74422DEDFFD84A3611936EE7EC61A44D")
                .addTestDevice("CA148042AD0D29A24EAEDAAE2018817E")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    public void showInterstitialAd() {
        // Silently does nothing if no ad was requested or it has not finished loading.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
