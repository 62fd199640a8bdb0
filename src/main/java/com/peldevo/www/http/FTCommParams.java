package com.peldevo.www.http;

import android.os.Build;

import com.peldevo.www.db.FTDDBUtil;
import com.peldevo.www.http.base.IFTHttpCommParams;
import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.utils.NetStateUtil;
import com.peldevo.www.utils.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Common parameterization
 */
public class FTCommParams implements IFTHttpCommParams {

    private static String androidId;
    //Operating system version
    private static String osVersion;
    //Device brand and model
    private static String deviceModel;
    //Receiving end local language
    private static String sysLanguage;
    //Local time zone
    private static String timeZoneID;
    //version code
    private static String versionCode;
    //version name
    private static String versionName;
    //App name
    private static String appName;
    //local country
    private static String devicecountry;
    //Unique pseudo ID
    private static String uuid;
    //packageName
    private static String packageName;
    //gps adid
    private static String gps_adid;

    private static FTCommParams mFTCommParams;

    /**
     * One map shared by every request. getParams rewrites timestamp, gps_adid and tags on each
     * call and returns this same map under "device", so earlier results also see later changes.
     */
    private static Map<String,String> commPram=new HashMap<>();

    private FTCommParams(){

    }

    /**
     * Get instance
     */
    public static synchronized FTCommParams getInstance() {
        if (mFTCommParams == null) {
            mFTCommParams = new FTCommParams();
            // Runs only once, on the first getInstance call, and reads PELDEVOLogical.appContext,
            // so the context must be set before that call.
            initCommParams();
        }
        return mFTCommParams;
    }



    /**
     * Assemble common parameters
     */
    @Override
    public synchronized  Map<String, Object> getParams() {

        // Seconds, shifted by the server offset. For example, 1,700,000,000,500 ms with timeDif 30
        // gives "1700000030".
        commPram.put("timestamp",""+(System.currentTimeMillis() / 1000 + FTDHttpAgency.timeDif));//Common time

        // Refreshed on every call because the advertising ID can arrive after init. Until it
        // arrives, this concatenation stores the text "null".
        commPram.put("gps_adid", ""+gps_adid);//gp User ID

        commPram.put("tags", ""+ FTDDBUtil.getInstance().selectTags().toString());//tags

        Map<String, Object> commPramsMap = new HashMap<>();
        commPramsMap.put("device", commPram);
        return commPramsMap;
    }


    /**
     * Initialize public request parameters
     */
    private static void initCommParams() {
        appName = Util.getAppName(PELDEVOLogical.appContext);
        versionName = Util.getVersionName(PELDEVOLogical.appContext);
        versionCode = Util.getVersionCode(PELDEVOLogical.appContext);
        osVersion = Build.VERSION.RELEASE;
        deviceModel = Build.MODEL;
        uuid = Util.getUniquePsuedoID();
        // If this callback fires after the map below is filled, the put at 113 keeps the earlier
        // value; getParams replaces it on the next request.
        Util.getGoogleAdid(PELDEVOLogical.appContext, new Util.GetGoogleAdidCallBack() {

            @Override
            public void onResult(String googleAdid) {
                gps_adid=googleAdid;
            }
        });

        androidId = Util.getAndroidId(PELDEVOLogical.appContext);
        sysLanguage = Util.getLocalLanguage();
        devicecountry = Util.getLocalCountry();
        timeZoneID = Util.getTimeZoneID();
        packageName = PELDEVOLogical.appContext.getPackageName();

        try {
            commPram.put("appname",appName);
            commPram.put("appver",versionName);
            commPram.put("appvercode",versionCode);
            commPram.put("sysver",osVersion);
            commPram.put("devicemodel",deviceModel);
            commPram.put("gps_adid",gps_adid);
            commPram.put("androidid",androidId);
            commPram.put("syslanguage",sysLanguage);
            commPram.put("devicecountry",devicecountry);
            commPram.put("timezone",timeZoneID);
            commPram.put("userid",uuid);
            // Captured once at init and not refreshed for later requests.
            commPram.put("netstatus",NetStateUtil.getNetWorkConnectionType(PELDEVOLogical.appContext)+"");
            commPram.put("packagename",packageName);
            // Drops the leading "V", so "V2.1.1" becomes "2.1.1".
            commPram.put("sdkver","V2.1.1".substring(1,"V2.1.1".length()));
            commPram.put("unitysdkver",PELDEVOLogical.getUnitySDKVer());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Set the GA ID of the android phone
     *
     * @param adid
     */
    public static void setAdid(String adid) {
        // Read by getParams, so a new value is sent from the next request on.
        gps_adid = adid;
    }

    /**
     * Get the GA ID of the android phone
     *
     * @return String
     */
    public static String getAdid() {
        return gps_adid;
    }


}
