/*
 * Drives the Adjust SDK only through reflection, so this code runs whether or not that library is
 * present. getInstance loads the SDK classes and reads the app token and debug flag from
 * AdEventConfig, and it returns null when they are missing; every other method relies on the
 * static classes it loaded. Adjust_OnCreate builds an AdjustConfig, attaches the proxy attribution
 * listener and starts the SDK. The login, register and purchase hooks each build a sorted
 * parameter map and pass it, with their configured event token, to Adjust_trackEvent. onResume and
 * onPause forward to the SDK, and the remaining interface methods do nothing.
 */
package com.peldevo.www.thirdad.adjust;

import android.content.Context;
import android.text.TextUtils;

import com.peldevo.www.api.FTAttributionListener;
import com.peldevo.www.api.IFTDSdkApi;
import com.peldevo.www.http.base.FTHttpCallBack;
import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.model.AdEventConfig;
import com.peldevo.www.thirdad.FTAttributionChangedHandler;
import com.peldevo.www.utils.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AdjustReflectUtil implements IFTDSdkApi {
    /**
     * Singleton; it is set back to null whenever the SDK classes or the app token are unavailable,
     * so callers get null.
     */
    private static AdjustReflectUtil instance;
    /**
     * Reflected SDK types, filled by getInstance and shared by all instance methods; they stay
     * null when the SDK isn't on the classpath.
     */
    private static Class Class_adjust;
    private static Class Class_AdjustConfig;
    private static Class Class_AdjustEvent;
    private static Class Class_LogLevel;
    private static Class Class_OnAttributionChangedListener;
    /**
     * App token and sandbox switch, copied from the Adjust section of AdEventConfig when
     * getInstance builds the instance.
     */
    private static String appToken = null;
    private static boolean isDebug = false;

    /**
     * When an event's params contain these keys, Adjust_trackEvent sends them as Adjust callback
     * parameters.
     */
    public static final String KEY_BI_DEVICE_ID = "bi_device_id";
    public static final String KEY_GPS_ADID = "bi_gps_adid";
    public static final String KEY_UID = "uid";

    private AdjustReflectUtil() {
    }

    public static synchronized AdjustReflectUtil getInstance() {
        if (instance == null) {
            // Loading stops at the first class that isn't found, so the later Class_ fields stay
            // null and only a log line marks the failure.
            try {
                instance = new AdjustReflectUtil();
                appToken = AdEventConfig.getInstance(PELDEVOLogical.appContext).getAdjust().getAppToken();
                isDebug = AdEventConfig.getInstance(PELDEVOLogical.appContext).getAdjust().isDebug();

                Class_adjust = Class.forName("com.adjust.sdk.Adjust");
                Class_AdjustConfig = Class.forName("com.adjust.sdk.AdjustConfig");
                Class_AdjustEvent = Class.forName("com.adjust.sdk.AdjustEvent");
                Class_LogLevel = Class.forName("com.adjust.sdk.LogLevel");
                Class_OnAttributionChangedListener = Class.forName("com.adjust.sdk.OnAttributionChangedListener");
            } catch (Exception e) {
                LogUtil.print("\u65e0Adjust\u6a21\u5757");
            }
        }
        // Clearing instance here means the next call runs the whole lookup again. The LogLevel and
        // listener classes aren't part of this check.
        if (Class_adjust == null || Class_AdjustConfig == null || Class_AdjustEvent == null || TextUtils.isEmpty(appToken)) {
            LogUtil.print("PeldeVo \u65e0Adjust\u6a21\u5757");
            instance = null;
        }
        return instance;
    }

    /** class com.adjust.sdk.Adjust onCreate方法  */
    public void Adjust_OnCreate() {
        // Picks the sandbox environment in debug and production otherwise, builds the config from
        // the app context and token, sets VERBOSE logging in debug, and attaches the proxy
        // listener before calling Adjust.onCreate. A reflection failure before the last step is
        // printed, and onCreate is then never reached.
        try {
            Constructor AdjustConfigCons = Class_AdjustConfig.getConstructor(Context.class, String.class, String.class);//参数：Context；appToken；环境变量

            String ENVIRONMENT = "ENVIRONMENT_PRODUCTION";
            if (isDebug) {
                ENVIRONMENT = "ENVIRONMENT_SANDBOX";
            }
            // A static field read; Field.get ignores its object argument for static fields, so
            // passing the Class here has no effect.
            String environment = Class_AdjustConfig.getField(ENVIRONMENT).get(Class_AdjustConfig).toString();//环境变量

            Method onCreate = Class_adjust.getMethod("onCreate", Class_AdjustConfig);
            Method setOnAttributionChangedListener = Class_AdjustConfig.getMethod("setOnAttributionChangedListener", Class_OnAttributionChangedListener);

            Object adjustConfig = AdjustConfigCons.newInstance(PELDEVOLogical.appContext, appToken, environment);//AdjustConfig参数初始化
            if (isDebug) {
                Method setLogLevel = Class_AdjustConfig.getMethod("setLogLevel", Class_LogLevel);//配置日志，Class_LogLevel日志等级
                String VERBOSE = "VERBOSE";
                // Enum.valueOf finds the VERBOSE constant of the reflected LogLevel enum by its
                // name.
                setLogLevel.invoke(adjustConfig, Enum.valueOf(Class_LogLevel, VERBOSE));//设置日志等级
            }
            setOnAttributionChangedListener(adjustConfig, setOnAttributionChangedListener, Class_OnAttributionChangedListener);//动态代理设置归因回调

            // onCreate is static, so the invoke target is null.
            onCreate.invoke(null, adjustConfig);//adjust.OnCreate

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adjust事件上报
     */
    private void Adjust_trackEvent(String eventToken, TreeMap<String, String> params) {
        // Builds an AdjustEvent from the token, optionally sets revenue and up to three callback
        // parameters from params, then calls Adjust.trackEvent. A null or empty token skips the
        // event entirely.
        LogUtil.print("Adjust_trackEvent\u5f00\u59cb");
        if (!TextUtils.isEmpty(eventToken)) {

            try {
                Constructor adjustEventConstraItem = Class_AdjustEvent.getConstructor(String.class);
                Object AdjustEvent = adjustEventConstraItem.newInstance(eventToken);                  //构建AdjustEvent类型的实体

                //处理事件自定义参数
                if (params != null && !params.isEmpty()) {
                    // Revenue is set only when amount and currency are both non-empty. Amount must
                    // parse as a double, such as "4.99" from logEventPurchase; otherwise the
                    // exception is logged and the event is still tracked, without revenue.
                    if (params.containsKey("amount") && params.containsKey("currency") && !TextUtils.isEmpty(params.get("amount")) && !TextUtils.isEmpty(params.get("currency"))) {
                        try {
                            eventSetRevenue(AdjustEvent, Double.parseDouble(params.get("amount")), params.get("currency"));
                        } catch (Exception e) {
                            LogUtil.print("adjust\u4e0a\u62a5\u652f\u4ed8\u6570\u636e\u9519\u8bef");
                            e.printStackTrace();
                        }
                    }

                    // Only these three keys become callback parameters; other entries such as
                    // channel or name stay in the map and aren't sent.
                    if (params.containsKey(KEY_GPS_ADID)) {
                        try {
                            eventAddCallbackParameter(AdjustEvent, KEY_GPS_ADID, params.get(KEY_GPS_ADID));
                        } catch (Exception e) {
                            LogUtil.print("adjust\u4e0a\u62a5\u652f\u4ed8callback\u6570\u636e\u9519\u8bef");
                            e.printStackTrace();
                        }
                    }
                    if (params.containsKey(KEY_BI_DEVICE_ID)) {
                        try {
                            eventAddCallbackParameter(AdjustEvent, KEY_BI_DEVICE_ID, params.get(KEY_BI_DEVICE_ID));
                        } catch (Exception e) {
                            LogUtil.print("adjust\u4e0a\u62a5\u652f\u4ed8callback\u6570\u636e\u9519\u8bef");
                            e.printStackTrace();
                        }
                    }

                    if (params.containsKey(KEY_UID)) {
                        try {
                            eventAddCallbackParameter(AdjustEvent, KEY_UID, params.get(KEY_UID));
                        } catch (Exception e) {
                            LogUtil.print("adjust\u4e0a\u62a5\u652f\u4ed8callback\u6570\u636e\u9519\u8bef");
                            e.printStackTrace();
                        }
                    }
                }

                // Looked up and invoked statically on each call. Any reflection failure is logged
                // and the event isn't tracked.
                Method trackEvent = Class_adjust.getMethod("trackEvent", Class_AdjustEvent);//AdjustEvent
                trackEvent.invoke(null, AdjustEvent);
            } catch (NoSuchMethodException e) {
                LogUtil.print("adjust上报数据错误");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                LogUtil.print("adjust上报数据错误");
                e.printStackTrace();
            } catch (InstantiationException e) {
                LogUtil.print("adjust上报数据错误");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                LogUtil.print("adjust上报数据错误");
                e.printStackTrace();
            }
        }
    }

    //setRevenue(double revenue, String currency)
    private void eventSetRevenue(Object AdjustEvent, Double revenue, String currency) {
        // The boxed Double works for the double parameter because Method.invoke unboxes its
        // arguments.
        try {
            Method setRevenue = Class_AdjustEvent.getMethod("setRevenue", double.class, String.class);
            setRevenue.invoke(AdjustEvent, revenue, currency);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    //Map 参数addCallbackParameter
    private void eventAddCallbackParameter(Object AdjustEvent, String key, String value) {
        // The key and value are logged only after the SDK call returns without throwing.
        try {
            Method addCallbackParameter = Class_AdjustEvent.getMethod("addCallbackParameter", String.class, String.class);
            addCallbackParameter.invoke(AdjustEvent, key, value);
            LogUtil.print("eventAddCallbackParameter:" + key + " = " + value);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * 动态代理：appflyer，adjust的归因回调接口参数不一样
     */

    private <T> void setOnAttributionChangedListener(Object obj, Method mt,
                                                     Class<T> interfaces) throws InvocationTargetException, IllegalAccessException {
        // The proxy implements the listener interface loaded by reflection, so
        // FTAttributionChangedHandler receives onAttributionChanged without a compile-time link to
        // the SDK.
        mt.invoke(obj, FTAttributionChangedHandler.getInstance(interfaces));
    }

    // -------------------------------------------维护常规接口-------------------------------------------

    @Override
    public void sendAttributeData(String channel, JSONObject coversionData) {

    }

    @Override
    public void logEventLogin(String loginChannel, String name, String way, long intime, long outtime, Map<String, String> customParams) {
        // A null customParams is replaced with an empty map so that putAll below has something to
        // copy.
        if (customParams == null) {
            customParams = new HashMap<String, String>();
        }

        TreeMap<String, String> paramMap = new TreeMap<String, String>();
        paramMap.put("channel", loginChannel);
        paramMap.put("name", name);
        paramMap.put("way", way);
        paramMap.put("intime", intime + "");
        paramMap.put("outtime", outtime + "");
        // Custom entries go in last, so a custom key such as channel replaces the built-in value.
        paramMap.putAll(customParams);

        // Of this map, Adjust_trackEvent forwards only uid, bi_gps_adid and bi_device_id, and only
        // when customParams supplied them; the login token from AdEventConfig selects the event.
        Adjust_trackEvent(AdEventConfig.getInstance(PELDEVOLogical.appContext).getAdjust().getLoginToken(), paramMap);
    }

    @Override
    public void logEventRegist(String registChannel, String name, Map<String, String> customParams) {
        // Same null handling and override order as logEventLogin; the register token from
        // AdEventConfig selects the event.
        if (customParams == null) {
            customParams = new HashMap<String, String>();
        }

        TreeMap<String, String> paramMap = new TreeMap<String, String>();
        paramMap.put("channel", registChannel);
        paramMap.put("name", name);
        paramMap.putAll(customParams);

        Adjust_trackEvent(AdEventConfig.getInstance(PELDEVOLogical.appContext).getAdjust().getRegistToken(), paramMap);
    }

    @Override
    public void logEventPurchase(String channel, String itemid, String itemName, int usdPrice, int price, String currency, Map<String, String> customParams) {
        TreeMap<String, String> paramMap = new TreeMap<String, String>();
        // usdPrice is treated as cents: 499 / 100.0 gives 4.99, which is stored as "4.99", and the
        // currency is fixed to USD.
        paramMap.put("amount", usdPrice / 100.0 + "");
        paramMap.put("currency", "USD");
        if (customParams != null) {
            // Custom entries are added after, so a custom amount or currency replaces the computed
            // one.
            paramMap.putAll(customParams);
        }

        Adjust_trackEvent(AdEventConfig.getInstance(PELDEVOLogical.appContext).getAdjust().getRevenueToken(), paramMap);
    }

    @Override
    public void logEventCompletedTutorial(boolean isSuccess, Map<String, String> customParams) {
    }

    @Override
    public void logCustomEvent(String eventName, String eventId, Map<String, String> params) {
    }

    @Override
    public void setTags(String... tags) {
    }

    @Override
    public void setOnlineTimeParams(Map<String, String> params) {
    }

    @Override
    public void setOnAttributeListener(FTAttributionListener mListener) {

    }

    @Override
    public void setHttpCallback(FTHttpCallBack callback) {

    }

    @Override
    public void onResume() {
        // Forwards to the static Adjust.onResume; reflection errors are printed and ignored.
        try {
            LogUtil.print("adjust onResume");
            Method onResume = Class_adjust.getMethod("onResume");
            onResume.invoke(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Forwards to the static Adjust.onPause; reflection errors are printed and ignored.
        try {
            LogUtil.print("adjust onPause");
            Method onPause = Class_adjust.getMethod("onPause");
            onPause.invoke(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void adDisplayEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad, Map<String, String> params) {

    }

    @Override
    public void adClickEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad, Map<String, String> params) {

    }

    @Override
    public void trackLevelIn(String level, String way, long intime, long outtime, Map<String, String> customParams) {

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

    //-------------------------------------------结束-------------------------------------------

}
