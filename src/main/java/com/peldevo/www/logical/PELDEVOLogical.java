/*
 * Receives analytics, attribution and ad events from the host app. Each event is wrapped in a
 * Message with an integer code and a payload, then posted to a Handler on a background thread. The
 * same call then goes to the mAdjustReflectUtil and mAppflyerReflectUtil helpers when they exist.
 * All state lives in static fields that every caller shares: the Application, the preferences
 * helper, the handler, the keys, the listener and the HTTP callback. init must run first, because
 * event methods drop calls while isInit is false and onResume and onPause post straight to the
 * handler that init creates. The overloads that take a JSON string parse it into a map and
 * delegate to the Map versions.
 */
package com.peldevo.www.logical;

import android.app.Application;
import android.os.Message;
import android.text.TextUtils;

import com.peldevo.www.api.FTAttributionListener;
import com.peldevo.www.api.IFTDSdkApi;
import com.peldevo.www.http.FTDHttpAgency;
import com.peldevo.www.http.base.FTHttpCallBack;
import com.peldevo.www.thirdad.adjust.AdjustReflectUtil;
import com.peldevo.www.thirdad.appflyer.AppflyerReflectUtil;
import com.peldevo.www.utils.JSONUtil;
import com.peldevo.www.utils.LogUtil;
import com.peldevo.www.utils.SharedPreferencesHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Used as a single object obtained through getInstance. Its instance methods read only static
 * fields, so every instance would behave the same.
 */
public class PELDEVOLogical implements IFTDSdkApi{

    private static String TAG = PELDEVOLogical.class.getSimpleName();

    /**
     * Preferences key under which setOnlineTimeParams keeps the merged map as JSON. It is public,
     * so other classes can read the same entry by this name.
     */
    public static String SPONLINETIMEPARAMSNAME = "onlineTimeParams";

    /**
     * Replaced on every init call and null before the first one.
     */
    public static Application appContext;
    private static IFTDSdkApi mPeldeVoApiInstance;
    /**
     * Created only on the first init and kept across later inits, so it stays built on the context
     * given that first time.
     */
    public static SharedPreferencesHelper mSharedPreferencesHelper;
    /**
     * Set to true by init just before its first message is posted and never reset in this class. A
     * later init therefore keeps event calls open while the worker thread is swapped.
     */
    public static boolean isInit = false;

    /**
     * Worker thread that is replaced on every init; init asks the previous one to quit before
     * starting a new one.
     */
    private static DataProcessThread mDataProcessThread;
    /**
     * Bound to the current worker thread's looper. Every event method posts here, so messages sent
     * without delay are handled one at a time, in send order, on that thread.
     */
    public static DataProcessHandler mDataProcessHandler;

    /**
     * Stored by setOnAttributeListener and passed on to the helpers; nothing else in this class
     * reads it.
     */
    public static FTAttributionListener mFTAttributionListener;
    /**
     * Stored by setHttpCallback and passed on to the helpers; nothing else in this class reads it.
     */
    public static FTHttpCallBack callback;
    /**
     * appId, appKey and signWay are copied from the init arguments and read back through the
     * getters at the end. All three are null until init runs.
     */
    private static String appId;
    private static String appKey;
    private static String signWay;
    /**
     * Only ever set through setUnitySDKVer, so the getter returns null when that setter was never
     * called.
     */
    private static String unitySDKVer = null;

    public static String getUnitySDKVer() {
        return unitySDKVer;
    }
    public static void setUnitySDKVer(String unitySDKVer) {
        PELDEVOLogical.unitySDKVer = unitySDKVer;
    }

    /**
     * Assigned in init from getInstance. If getInstance throws, the field stays null and every
     * forward to this helper is skipped by the null checks in the event methods.
     */
    private static AdjustReflectUtil mAdjustReflectUtil = null;
    private static AppflyerReflectUtil mAppflyerReflectUtil = null;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private PELDEVOLogical() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static IFTDSdkApi getInstance() {
        if (mPeldeVoApiInstance == null) {
            mPeldeVoApiInstance = new PELDEVOLogical();
        }
        return mPeldeVoApiInstance;
    }

    /**
     * Must run before the event methods, which return early until isInit is true. Each call stores
     * the keys, quits the previous DataProcessThread once its queued messages are handled, starts a
     * new one and points mDataProcessHandler at it.
     */
    public static synchronized void init(Application context, String appId, String appKey, String signWay) {
        // Any exception from the steps below is caught and printed. If one is thrown before isInit
        // is set on a first call, isInit stays false and every checked event method keeps dropping
        // calls.
        try {
            //初始化信息
            appContext = context;

            // 读写xml
            if (mSharedPreferencesHelper == null){
                // Built only when missing, so repeated init calls reuse the helper from the first
                // call.
                mSharedPreferencesHelper = new SharedPreferencesHelper(context);
            }
            // 获取当前时间与服务器时间的差值
            FTDHttpAgency.timeDif = (Long) mSharedPreferencesHelper.getSharedPreference("timeDif", 0L);
            LogUtil.i(TAG, "FTDHttpAgency.timeDif="+FTDHttpAgency.timeDif);

            //调用是否第三方,若有则激活第三方归因
            try {
                // Each helper has its own try, so a failure in one leaves the other helper and the
                // rest of init running. If Adjust_OnCreate throws after getInstance succeeded, the
                // field is still set and later calls are still forwarded.
                mAdjustReflectUtil = AdjustReflectUtil.getInstance();
                mAdjustReflectUtil.Adjust_OnCreate();
            }catch (Exception e){}
            try {
                mAppflyerReflectUtil = AppflyerReflectUtil.getInstance();
                mAppflyerReflectUtil.appsFlyer_OnCreate();
            }catch (Exception e){}

            //初始化
            PELDEVOLogical.appId = appId;
            PELDEVOLogical.appKey = appKey;
            PELDEVOLogical.signWay = signWay;

            // 数据处理
            if (mDataProcessThread != null) {
                // Null on the first call. On later calls the old thread is told to quit before the
                // field is overwritten, which leaves only the new thread taking new messages.
                mDataProcessThread.quitSafely();
            }
            mDataProcessThread = new DataProcessThread("DataProcessThread");
            mDataProcessThread.start();
            // The handler is built on the new thread's looper, so start must come before this
            // line.
            mDataProcessHandler = new DataProcessHandler(mDataProcessThread.getLooper());

            // Set before the start message is posted. Any event a caller sends after init returns
            // is queued behind that message on the same handler.
            isInit = true;

            // start init
            Message init_MSG = Message.obtain();
            // Message.obtain reuses a pooled Message. This message carries code 120001 and no
            // payload.
            init_MSG.what = 120001;
            mDataProcessHandler.sendMessage(init_MSG);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendAttributeData(String channel, JSONObject coversionData) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        if(coversionData == null){
            coversionData = new JSONObject();
        }
        try {
            // channel+"" turns a null channel into the text "null" instead of leaving the key out.
            // For example, a null channel with an empty object gives {"channel":"null"}. The
            // caller's object is changed in place.
            coversionData.put("channel", channel+"");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Message message = Message.obtain();
        message.what = 120002;
        message.obj = coversionData;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.sendAttributeData(channel, coversionData);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.sendAttributeData(channel, coversionData);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void logEventLogin(String loginChannel, String name, String way, long intime, long outtime, Map<String, String> customParams) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("channel", loginChannel);
        rootParams.put("name", name);
        rootParams.put("way", way);
        rootParams.put("intime", intime);
        rootParams.put("outtime", outtime);
        // The caller's map is stored by reference, and that same map object is passed to the
        // helpers below.
        rootParams.put("customparams", customParams);

        Message message = Message.obtain();
        message.what = 120004;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.logEventLogin(loginChannel, name, way, intime, outtime, customParams);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.logEventLogin(loginChannel, name, way, intime, outtime, customParams);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void logEventRegist(String registChannel, String name, Map<String, String> customParams) {
        // 注册
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("channel", registChannel);
        rootParams.put("name", name);
        rootParams.put("customparams", customParams);

        Message message = Message.obtain();
        message.what = 120005;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.logEventRegist(registChannel, name, customParams);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.logEventRegist(registChannel, name, customParams);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void logEventPurchase(String channel, String itemid, String itemName, int usdPrice, int price, String currency, Map<String, String> params) {
        // 内购
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("channel", channel);
        rootParams.put("itemid", itemid);
        rootParams.put("itemname", itemName);
        rootParams.put("usdPrice", usdPrice);
        rootParams.put("price", price);
        rootParams.put("currency", currency);
        rootParams.put("customparams", params);

        Message message = Message.obtain();
        message.what = 120006;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.logEventPurchase(channel, itemid, itemName, usdPrice, price, currency, params);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.logEventPurchase(channel, itemid, itemName, usdPrice, price, currency, params);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void logEventCompletedTutorial(boolean isSuccess, Map<String, String> customParams) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("isSuccess", isSuccess);
        rootParams.put("customparams", customParams);

        Message message = Message.obtain();
        message.what = 120007;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.logEventCompletedTutorial(isSuccess, customParams);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.logEventCompletedTutorial(isSuccess, customParams);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void logCustomEvent(String eventName, String eventId, Map<String, String> params) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> params1 = new HashMap<>();
        params1.put("eventName", eventName);
        params1.put("eventId", eventId);
        params1.put("params", params);

        Message message = Message.obtain();
        message.what = 120008;
        message.obj = params1;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.logCustomEvent(eventName, eventId, params);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.logCustomEvent(eventName, eventId, params);
            }
        }catch (Exception e){}
    }

    @Override
    public void setTags(String... tags) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        if(tags == null || tags.length < 1){
            return;
        }
        Message message = Message.obtain();
        message.what = 120011;
        message.obj = tags;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.setTags(tags);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.setTags(tags);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setOnlineTimeParams(Map<String, String> params) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        if (params == null || params.isEmpty()) {
            return;
        }

        String oldParams = (String) mSharedPreferencesHelper.getSharedPreference(SPONLINETIMEPARAMSNAME, "");
        LogUtil.print("oldParams =>" + oldParams);
        Map<String, String> oldMap = null;
        try {
            if (!TextUtils.isEmpty(oldParams)) {
                // A saved value that fails to parse is printed and treated as empty. The write
                // below then replaces it with only the new entries.
                oldMap = (Map<String, String>) JSONUtil.json2Object(oldParams, HashMap.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (oldMap == null) {
            oldMap = new HashMap<>();
        }

        // putAll lets new keys replace old ones. For example, saved {a:1,b:2} plus params
        // {b:3,c:4} gives {a:1,b:3,c:4}.
        oldMap.putAll(params);
        JSONObject newParams = new JSONObject(oldMap);
        LogUtil.print("newParams =>" + newParams.toString());

        mSharedPreferencesHelper.put(SPONLINETIMEPARAMSNAME, newParams);

    }

    @Override
    public void setOnAttributeListener(FTAttributionListener mListener) {
        mFTAttributionListener = mListener;

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.setOnAttributeListener(mListener);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.setOnAttributeListener(mListener);
            }
        }catch (Exception e){}
    }

    @Override
    public void setHttpCallback(FTHttpCallBack callback) {
        PELDEVOLogical.callback = callback;

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.setHttpCallback(callback);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.setHttpCallback(callback);
            }
        }catch (Exception e){}

    }

    @Override
    public synchronized void onResume() {
        Message message = Message.obtain();
        message.what = 120009;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.onResume();
            }
        } catch (Exception e) {
        }
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.onResume();
            }
        } catch (Exception e) {
        }
    }
    @Override
    public synchronized void onPause() {
        Message message = Message.obtain();
        message.what = 120010;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.onPause();
            }
        } catch (Exception e) {
        }
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.onPause();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void adDisplayEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad, Map<String, String> params) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("ad_app", ad_app);
        rootParams.put("ad_media_source", ad_media_source);
        rootParams.put("ad_campaign", ad_campaign);
        rootParams.put("ad_channel", ad_channel);
        rootParams.put("ad", ad);
        rootParams.put("customparams", params);

        Message message = Message.obtain();
        message.what = 120012;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.adDisplayEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.adDisplayEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        }catch (Exception e){}

    }

    @SuppressWarnings("unchecked")
    @Override
    public void adClickEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad, Map<String, String> params) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("ad_app", ad_app);
        rootParams.put("ad_media_source", ad_media_source);
        rootParams.put("ad_campaign", ad_campaign);
        rootParams.put("ad_channel", ad_channel);
        rootParams.put("ad", ad);
        rootParams.put("customparams", params);

        Message message = Message.obtain();
        message.what = 120013;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.adClickEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.adClickEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void trackEventLoading(boolean isSuccess, Map<String, String> customParams) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("isSuccess", isSuccess);
        rootParams.put("customparams", customParams);

        Message message = Message.obtain();
        message.what = 120014;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.trackEventLoading(isSuccess, customParams);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.trackEventLoading(isSuccess, customParams);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void trackLevelIn(String level, String way, long intime, long outtime, Map<String, String> customParams) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("level", level);
        rootParams.put("way", way);
        rootParams.put("intime", intime);
        rootParams.put("outtime", outtime);
        rootParams.put("customparams", customParams);

        Message message = Message.obtain();
        message.what = 120015;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.trackLevelIn(level, way, intime, outtime, customParams);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.trackLevelIn(level, way, intime, outtime, customParams);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void trackLevelDone(boolean isSuccess, String level, Map<String, String> customParams) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("isSuccess", isSuccess);
        rootParams.put("level", level);
        rootParams.put("customparams", customParams);

        Message message = Message.obtain();
        message.what = 120016;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.trackLevelDone(isSuccess, level, customParams);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.trackLevelDone(isSuccess, level, customParams);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void trackPropPurchase(String propid, String propname, int propnum, String coinid, String coinname, int costcoin, Map<String, String> customParams) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("propid", propid);
        rootParams.put("propname", propname);
        rootParams.put("propnum", propnum);
        rootParams.put("coinid", coinid);
        rootParams.put("coinname", coinname);
        rootParams.put("costcoin", costcoin);
        rootParams.put("customparams", customParams);

        Message message = Message.obtain();
        message.what = 120017;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.trackPropPurchase(propid, propname, propnum, coinid, coinname, costcoin, customParams);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.trackPropPurchase(propid, propname, propnum, coinid, coinname, costcoin, customParams);
            }
        }catch (Exception e){}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void trackPropUse(String propid, String propname, int propnum, Map<String, String> customParams) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        Map<String, Object> rootParams = new HashMap<>();
        rootParams.put("propid", propid);
        rootParams.put("propname", propname);
        rootParams.put("propnum", propnum);
        rootParams.put("customparams", customParams);

        Message message = Message.obtain();
        message.what = 120018;
        message.obj = rootParams;
        mDataProcessHandler.sendMessage(message);

        // 其它归因SDK
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.trackPropUse(propid, propname, propnum, customParams);
            }
        }catch (Exception e){}
        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.trackPropUse(propid, propname, propnum, customParams);
            }
        }catch (Exception e){}
    }


    @SuppressWarnings("unchecked")
    public void logEventLogin(String loginChannel, String name, String way, long intime, long outtime, String mapParamsstr) {
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                logEventLogin(loginChannel, name, way, intime, outtime, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                logEventLogin(loginChannel, name, way, intime, outtime, params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            logEventLogin(loginChannel, name, way, intime, outtime, new HashMap<String, String>());
        }
    }

    @SuppressWarnings("unchecked")
    public void logEventRegist(String registChannel, String name, String mapParamsstr) {
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                logEventRegist(registChannel, name, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                logEventRegist(registChannel, name, params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            logEventRegist(registChannel, name, new HashMap<String, String>());
        }
    }

    @SuppressWarnings("unchecked")
    public void logEventPurchase(String channel, String itemid, String itemName, int usdPrice, int price, String currency, String mapParamsstr) {
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                logEventPurchase(channel, itemid, itemName, usdPrice, price, currency, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                logEventPurchase(channel, itemid, itemName, usdPrice, price, currency, params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            logEventPurchase(channel, itemid, itemName, usdPrice, price, currency, new HashMap<String, String>());
        }
    }

    @SuppressWarnings("unchecked")
    public void logEventCompletedTutorial(boolean isSuccess, String mapParamsstr) {
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                logEventCompletedTutorial(isSuccess, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                logEventCompletedTutorial(isSuccess, params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            logEventCompletedTutorial(isSuccess, new HashMap<String, String>());
        }
    }

    @SuppressWarnings("unchecked")
    public void logCustomEvent(String eventName, String eventId, String mapParamsstr) {
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                logCustomEvent(eventName, eventId, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                logCustomEvent(eventName, eventId, params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            logCustomEvent(eventName, eventId, new HashMap<String, String>());
        }
    }

    @SuppressWarnings("unchecked")
    public void setOnlineTimeParams(String mapParamsstr) {
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                setOnlineTimeParams(new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                setOnlineTimeParams(params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            setOnlineTimeParams(new HashMap<String, String>());
        }
    }

    @SuppressWarnings("unchecked")
    public void adDisplayEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad, String mapParamsstr) {
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                adDisplayEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                adDisplayEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public void adClickEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad, String mapParamsstr) {
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                adClickEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                adClickEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public void trackEventLoading(boolean isSuccess, String mapParamsstr) {
        // Checks isInit before parsing, so nothing is parsed when the SDK is not initialised; the
        // Map overload checks isInit again.
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                trackEventLoading(isSuccess, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                trackEventLoading(isSuccess, params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            trackEventLoading(isSuccess, new HashMap<String, String>());
        }
    }

    @SuppressWarnings("unchecked")
    public void trackLevelIn(String level, String way, long intime, long outtime, String mapParamsstr) {
        // Same early isInit check, then the same parse-or-empty fallback.
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                trackLevelIn(level, way, intime, outtime, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                trackLevelIn(level, way, intime, outtime, params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            trackLevelIn(level, way, intime, outtime, new HashMap<String, String>());
        }
    }

    @SuppressWarnings("unchecked")
    public void trackLevelDone(boolean isSuccess, String level, String mapParamsstr) {
        // Same early isInit check and fallback, delegating to the Map version of trackLevelDone.
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                trackLevelDone(isSuccess, level, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                trackLevelDone(isSuccess, level, params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            trackLevelDone(isSuccess, level, new HashMap<String, String>());
        }
    }

    @SuppressWarnings("unchecked")
    public void trackPropPurchase(String propid, String propname, int propnum, String coinid, String coinname, int costcoin, String mapParamsstr) {
        // Same early isInit check and fallback; the int counts pass through unchanged.
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                trackPropPurchase(propid, propname, propnum, coinid, coinname, costcoin, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                trackPropPurchase(propid, propname, propnum, coinid, coinname, costcoin, params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            trackPropPurchase(propid, propname, propnum, coinid, coinname, costcoin, new HashMap<String, String>());
        }
    }

    @SuppressWarnings("unchecked")
    public void trackPropUse(String propid, String propname, int propnum, String mapParamsstr) {
        // Same early isInit check and fallback, delegating to the Map version of trackPropUse.
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        try {
            if(TextUtils.isEmpty(mapParamsstr)){
                trackPropUse(propid, propname, propnum, new HashMap<String, String>());
            }else{
                Map<String, String> params = (Map<String, String>) JSONUtil.json2Object(mapParamsstr, HashMap.class);
                trackPropUse(propid, propname, propnum, params);
            }
        } catch (Exception e) {
            String msg = "检查传参格式是否有误！";
            LogUtil.print(msg + "\n" + e.getMessage());
            trackPropUse(propid, propname, propnum, new HashMap<String, String>());
        }
    }


    /**
     * These getters return the values from the latest init call and null before any init.
     */
    public static String getSignWay() {
        return signWay;
    }
    public static String getAppId() {
        return appId;
    }
    public static String getAppKey() {
        return appKey;
    }
}
