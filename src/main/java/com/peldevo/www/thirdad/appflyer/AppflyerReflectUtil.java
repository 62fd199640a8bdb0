/*
 * Bridges the SDK's event API to the AppsFlyer library purely through reflection, so the code
 * compiles and runs whether or not that library is on the classpath. getInstance looks up the
 * library classes, the init, startTracking and trackEvent methods and the AppsFlyerLib singleton,
 * and caches them in static fields that every other method reads. It returns null when the library
 * object, the init handle or the dev key from AdEventConfig is missing, so callers must null-check
 * it. The login, registration and purchase methods build parameter maps and send them through the
 * cached trackEvent handle. The remaining interface methods have empty bodies.
 */
package com.peldevo.www.thirdad.appflyer;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.peldevo.www.api.FTAttributionListener;
import com.peldevo.www.api.IFTDSdkApi;
import com.peldevo.www.http.base.FTHttpCallBack;
import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.model.AdEventConfig;
import com.peldevo.www.thirdad.FTAttributionChangedHandler;
import com.peldevo.www.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AppflyerReflectUtil implements IFTDSdkApi {
    /**
     * Reflective handles resolved in getInstance; the whole lookup is one try block, so any handle
     * after the failing step stays null.
     */
    private static Method init = null;
    private static Method startTracking = null;
    private static Method trackEvent = null;
    private static Class class_AppsFlyerConversionListener = null;
    private static Class class_AFInAppEventType = null;
    private static Class class_AFInAppEventParameterName = null;
    /**
     * The AppsFlyerLib singleton returned by its static getInstance; it is the target of every
     * reflective call here.
     */
    private static Object obj_AppsFlyerLib = null;
    /**
     * Dev key read from AdEventConfig; a null or empty value makes getInstance return null.
     */
    private static String AF_DEV_KEY = null;

    private static AppflyerReflectUtil instance;

    private AppflyerReflectUtil() {
        super();
    }

    /**
     * Resolves the reflection on the first call and re-checks availability on every call; when
     * anything required is missing it clears instance and returns null, so the next call repeats
     * the whole lookup.
     */
    public synchronized static AppflyerReflectUtil getInstance() {
        if (instance == null) {
            try {
                AF_DEV_KEY = AdEventConfig.getInstance(PELDEVOLogical.appContext).getAppsflyer().getAfDevkey();
                class_AppsFlyerConversionListener = Class.forName("com.appsflyer.AppsFlyerConversionListener");
                Class class_AppsFlyerLib = Class.forName("com.appsflyer.AppsFlyerLib");
                class_AFInAppEventType = Class.forName("com.appsflyer.AFInAppEventType");
                class_AFInAppEventParameterName = Class.forName("com.appsflyer.AFInAppEventParameterName");

                Method getInstance = class_AppsFlyerLib.getMethod("getInstance");
                init = class_AppsFlyerLib.getMethod("init", new Class[]{String.class, class_AppsFlyerConversionListener, Context.class});
                startTracking = class_AppsFlyerLib.getMethod("startTracking", new Class[]{Application.class});
                trackEvent = class_AppsFlyerLib.getMethod("trackEvent", new Class[]{Context.class, String.class, Map.class});

                // A null target works here because AppsFlyerLib.getInstance is static.
                obj_AppsFlyerLib = getInstance.invoke(null);

                if (TextUtils.isEmpty(AF_DEV_KEY)) {
                    LogUtil.print("AF_DEV_KEY==null");
                }
            } catch (Exception e) {
                LogUtil.print("无AppsFlyer模块");
            }
            instance = new AppflyerReflectUtil();
        }
        // Without this check, callers would receive an instance whose reflective calls run against
        // null handles.
        if (obj_AppsFlyerLib == null || init == null || TextUtils.isEmpty(AF_DEV_KEY)) {
            LogUtil.print("PeldeVo 无AppsFlyer模块");
            instance = null;
        }
        return instance;
    }

    /**
     * init must run before startTracking. startTracking is resolved with an Application parameter,
     * so PELDEVOLogical.appContext has to be an Application instance or invoke throws an unchecked
     * exception that is not caught.
     */
    public void appsFlyer_OnCreate() {
        LogUtil.print("Appsflyer_appsFlyer_OnCreate");
        try {
            init.invoke(obj_AppsFlyerLib, AF_DEV_KEY, FTAttributionChangedHandler.getInstance(class_AppsFlyerConversionListener), PELDEVOLogical.appContext);
            startTracking.invoke(obj_AppsFlyerLib, PELDEVOLogical.appContext);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setOnAttributeListener(FTAttributionListener mListener) {

    }

    @Override
    public void setHttpCallback(FTHttpCallBack callback) {

    }

    @Override
    public void adClickEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad, Map<String, String> params) {

    }

    @Override
    public void setOnlineTimeParams(Map<String, String> params) {

    }

    @Override
    public void adDisplayEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad, Map<String, String> params) {
    }

    @Override
    public void setTags(String... tags) {
    }

    /**
     * Sends the library's LOGIN event constant with a sorted map of channel plus customParams;
     * name, way and the two times are not included in the event.
     */
    public void logEventLogin(String loginChannel,String name, String way, long intime, long outtime, Map<String, String> customParams) {
        LogUtil.print("Appsflyer_logEventLogin");
        try {
            // Reads the public static LOGIN field, so the argument to get is ignored;
            // NoSuchFieldException is thrown if the class has no such field.
            String eventName = class_AFInAppEventType.getField("LOGIN").get(class_AFInAppEventType).toString();
            if (customParams == null) {
                customParams = new HashMap<String, String>();
            }
            Map<String, String> treeMap = new TreeMap<String, String>();
            treeMap.put("channel", loginChannel);
            // putAll runs after put, so a "channel" key in customParams overwrites loginChannel:
            // channel "google" with customParams {channel=fb} sends channel=fb.
            treeMap.putAll(customParams);
            trackEvent.invoke(obj_AppsFlyerLib, PELDEVOLogical.appContext, eventName, treeMap);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void trackLevelIn(String level, String way, long intime, long outtime, Map<String, String> customParams) {

    }

    @Override
    public void logCustomEvent(String eventName, String eventId, Map<String, String> params) {

    }

    /**
     * Same shape as logEventLogin, but the event name is the literal "regist" rather than a
     * library constant, so no field lookup or NoSuchFieldException is involved.
     */
    public void logEventRegist(String registChannel, String name, Map<String, String> customParams) {
        LogUtil.print("Appsflyer_logEventRegist");
        try {
            if (customParams == null) {
                customParams = new HashMap<String, String>();
            }
            Map<String, String> treeMap = new TreeMap<String, String>();
            treeMap.put("channel", registChannel);
            // As in logEventLogin, a "channel" entry in customParams wins over registChannel.
            treeMap.putAll(customParams);
            trackEvent.invoke(obj_AppsFlyerLib, PELDEVOLogical.appContext, "regist", treeMap);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void trackLevelDone(boolean isSuccess, String level, Map<String, String> customParams) {

    }

    @Override
    public void trackPropPurchase(String propid, String propname, int propnum, String coinid, String coinname, int costcoin, Map<String, String> customParams) {

    }

    @Override
    public void trackPropUse(String propid, String propname, int propnum, Map<String, String> customParams) {

    }

    @Override
    public void trackEventLoading(boolean isSuccess, Map<String, String> customParams) {

    }

    /**
     * Sends the PURCHASE event keyed by the library's parameter-name constants; only usdPrice
     * feeds the revenue, while price and currency are not read and the currency is always "USD".
     */
    public void logEventPurchase(String channel, String itemid, String itemName, int usdPrice, int price, String currency, Map<String, String> customParams) {
        LogUtil.print("Appsflyer_logEventPurchase");
        try {
            String eventName = class_AFInAppEventType.getField("PURCHASE").get(class_AFInAppEventType).toString();
            String REVENUE = class_AFInAppEventParameterName.getField("REVENUE").get(class_AFInAppEventParameterName).toString();
            String CONTENT_TYPE = class_AFInAppEventParameterName.getField("CONTENT_TYPE").get(class_AFInAppEventParameterName).toString();
            String CONTENT_ID = class_AFInAppEventParameterName.getField("CONTENT_ID").get(class_AFInAppEventParameterName).toString();
            String CURRENCY = class_AFInAppEventParameterName.getField("CURRENCY").get(class_AFInAppEventParameterName).toString();

            if (customParams == null) {
                customParams = new HashMap<String, String>();
            }
            // When the caller passes a map, this writes into that same map, adding or replacing
            // its "channel" entry.
            customParams.put("channel", channel);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // usdPrice is treated as cents: 499 becomes 4.99 through double division, whereas
            // integer division would give 4.
            eventValue.put(REVENUE, usdPrice / 100D);
            eventValue.put(CONTENT_TYPE, channel);
            eventValue.put(CONTENT_ID, itemid);
            eventValue.put(CURRENCY, "USD");
            // Custom params go in as one nested map under "customs", not as top-level event keys.
            eventValue.put("customs", customParams);
            trackEvent.invoke(obj_AppsFlyerLib, PELDEVOLogical.appContext, eventName, eventValue);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void logEventCompletedTutorial(boolean isSuccess, Map<String, String> customParams) {

    }

    @Override
    public void sendAttributeData(String channel, JSONObject coversionData) {
    }
}
