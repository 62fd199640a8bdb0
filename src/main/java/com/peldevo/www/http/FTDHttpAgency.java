/*
 * Sends analytics events to a collection server and keeps failed requests in a local database so
 * they can be sent again later. getInstance builds one FTRetrofit connection after PELDEVOLogical
 * reports that it is initialized, attaching the common device parameters and a shared response
 * hook, and creates the PELDEVOServiceApi service from it. Each tracking method just calls the
 * matching service method with a fixed action string. On a non-200 response the hook stores the
 * body; on a 200 it records attribution per channel in shared preferences and runs checkMiss2Send,
 * which replays up to five stored rows under a lock. The static lifecycle and the instance methods
 * all use the static api field, so getInstance must have succeeded first.
 */
package com.peldevo.www.http;

import android.text.TextUtils;
import android.util.Log;

import com.peldevo.www.api.FTAttributionListener;
import com.peldevo.www.api.IFTDSdkApi;
import com.peldevo.www.db.FTDDBDataModel;
import com.peldevo.www.db.FTDDBUtil;
import com.peldevo.www.http.base.FTHttpCallBack;
import com.peldevo.www.http.base.FTHttpPostThread;
import com.peldevo.www.http.base.FTRequest;
import com.peldevo.www.http.base.FTResponse;
import com.peldevo.www.http.base.FTRetrofit;
import com.peldevo.www.http.base.FTThreadPoolUtils;
import com.peldevo.www.http.base.HTTPType;
import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.model.AdEventConfig;
import com.peldevo.www.utils.LogUtil;
import com.peldevo.www.utils.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class FTDHttpAgency implements IFTDSdkApi {
    private static final String TAG = "FTDHttpAgency";

    public static final String SENDAGENTATTRIBUTE = "sendagentattribute";
    private static final String GETONLINETIME = "getonlinetime";
    private static final String TRACKLOGIN = "tracklogin";
    private static final String TRACKREGIST = "trackregist";
    private static final String TRACKREVENUE = "trackrevenue";
    private static final String TRACKLEVELIN = "tracklevelin";
    private static final String TRACKLEVELDONE = "trackleveldone";
    private static final String TRACKPROPUSE = "trackpropuse";
    private static final String TRACKPURCHASE = "trackpurchase";
    private static final String TRACKLOADING = "trackloading";
    private static final String ADIMPRESSION = "adimpression";
    private static final String ADCLICK = "adclick";
    private static final String CUSTOMEVENT = "customevent";
    private static final String TRACKTUTORIAL = "tracktutorial";

    private static FTRetrofit mFTRetrofit;
    private static PELDEVOServiceApi api;
    private static FTDHttpAgency mFTDHttpAgency;
    /**
     * Seconds added to the device clock for the timestamp common parameter and for requests
     * without a time header. This class only reads it, so it stays 0 unless other code assigns it.
     */
    public static long timeDif = 0;


    private FTDHttpAgency() {

    }

    /**
     * Get instance
     */
    public static synchronized FTDHttpAgency getInstance() {

        // Returns null until the SDK is initialized, so callers must check for null. Nothing is
        // cached in that case, so a later call can still build the instance.
        if (!PELDEVOLogical.isInit) {
            LogUtil.print("PeldeVo not init.");
            return null;
        }

        if (mFTDHttpAgency == null) {
            // The production host is used unless the AdEventConfig debug flag selects the test
            // host.
            String httpUrl="https://c.analytics.example";
            try {
                if (AdEventConfig.getInstance(PELDEVOLogical.appContext).getFTD().isDebug()){
                    httpUrl="https://collectiontest.analytics.example";
                }
                // Builds the shared connection with 10 s connect and read timeouts, POST requests,
                // headers from HttpServiceHeader and the device map from FTCommParams. Calling
                // FTCommParams.getInstance here also runs its one-time parameter collection.
                mFTRetrofit = FTRetrofit.getConnection(httpUrl)
                        .setConnectTimeoutMills(10 * 1000)
                        .setReadTimeoutMills(10 * 1000)
                        .addHttpHeader(HttpServiceHeader.getInstance())
                        .setHttpType(HTTPType.POST)
                        .addCommonparams(FTCommParams.getInstance())
                        .setmAspectResponse(new FTHttpCallBack() {
                            // Shared hook for requests sent through this connection. After
                            // logging, it chooses between resending, storing and success handling,
                            // then forwards the result to the app's callback if one is set.
                            @Override
                            public void onResponse(int code, FTRequest request,FTResponse response, String tag) {

                                LogUtil.i("FTServiceInvocation", PELDEVOLogical.getAppId() + "  " + PELDEVOLogical.getSignWay() + " request : " + request);
                                LogUtil.i("ZKServiceInvocation", PELDEVOLogical.getAppId() + "  " + PELDEVOLogical.getSignWay() + " response : " + response);
                                // checkTimeDif always returns false, so the retry branch below is
                                // not taken and every non-200 response goes to the database.
                                boolean needTry= checkTimeDif(request,response);

                                if (code != 200 ) {
                                    if (needTry){//Need to retry
                                        try {
                                            // Resends the same body on the thread pool with no
                                            // per-request callback.
                                            FTThreadPoolUtils.execute(new FTHttpPostThread(mFTRetrofit, new JSONObject(request.getBody()), null, null));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return;
                                    }else{//Need to save to the database
                                        Log.i(TAG,"send fail.");
                                        try {
                                            // Marks the body with datastate 1 before it is stored,
                                            // so replays carry that flag. If the body is not JSON,
                                            // the exception is caught and the body is stored
                                            // unchanged.
                                            JSONObject mJsonObject = new JSONObject(request.getBody());
                                            mJsonObject.put("datastate","1");
                                            request.setBody(mJsonObject.toString());
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        // Stores the string form of the header map together with
                                        // the body. checkMiss2Send later reads the rows back and
                                        // posts only the body.
                                        FTDDBUtil.getInstance().insertData(request.getHeaders().toString(),request.getBody());
                                    }
                                }else {
                                    try {
                                        Log.i(TAG,"send success.");
                                        JSONObject mJsonObject = new JSONObject(request.getBody());
                                        String action = mJsonObject.getString("action");
                                        // After a successful attribution send, the attribution
                                        // JSON is saved under sendagentattribute plus its channel;
                                        // for example channel "x" gives key "sendagentattributex".
                                        // checkMiss2Send uses this key to drop stored duplicates
                                        // for the channel.
                                        if (SENDAGENTATTRIBUTE.equals(action)) {
                                            String attr = mJsonObject.getString("attributiondata");
                                            String channel = new JSONObject(attr).getString("channel");
                                            PELDEVOLogical.mSharedPreferencesHelper.put(SENDAGENTATTRIBUTE + channel, attr);
                                        }
                                        // Every successful response starts a replay pass. The pass
                                        // holds this callback's thread while it waits for the lock
                                        // and for its own resends to finish.
                                        checkMiss2Send();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (PELDEVOLogical.callback != null) {
                                    PELDEVOLogical.callback.onResponse(code, request, response, tag);
                                }
                            }
                        });
                // The instance is assigned only after the service is created. A
                // NumberFormatException during setup leaves it null, so this call returns null and
                // a later call tries again.
                api = mFTRetrofit.creatService(PELDEVOServiceApi.class);
                mFTDHttpAgency = new FTDHttpAgency();
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
        }
        return mFTDHttpAgency;
    }

    /**
     * Shared by init and lifecycle: after one empty advertising-ID result has been counted,
     * neither of them asks for the ID again.
     */
    private static int getAdidCount = 0;
    public static void init() {
        // Asks for the advertising ID only when none is known yet. A non-empty result goes to
        // FTCommParams, which sends it as the gps_adid common parameter.
        if (TextUtils.isEmpty(FTCommParams.getAdid())&&getAdidCount < 1) {
            Util.getGoogleAdid(PELDEVOLogical.appContext, new Util.GetGoogleAdidCallBack() {

                @Override
                public void onResult(String googleAdid) {
                    if (TextUtils.isEmpty(googleAdid)){
                        getAdidCount ++;
                        // The recursive call sees the count at 1 and returns without asking again.
                        init();
                    }else {
                        FTCommParams.setAdid(googleAdid);
                    }
                }
            });
        }
    }


    /**
     * Sends the getonlinetime event with the online-time params saved in shared preferences; these
     * are null if none are saved or they fail to parse. When the advertising ID is missing, it
     * fetches the ID first so the request carries it. If that fetch comes back empty, the
     * recursive call takes the else branch and sends anyway.
     */
    public static void lifecycle(String lifecycleName, long intime, long outtime) {
        String onlineTimeParams = (String) PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference(PELDEVOLogical.SPONLINETIMEPARAMSNAME, "");
        JSONObject paramsJSON = null;
        try {
            if (!TextUtils.isEmpty(onlineTimeParams)) {
                paramsJSON = new JSONObject(onlineTimeParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(FTCommParams.getAdid())&&getAdidCount < 1) {
            JSONObject finalParamsJSON = paramsJSON;
            Util.getGoogleAdid(PELDEVOLogical.appContext, new Util.GetGoogleAdidCallBack() {

                @Override
                public void onResult(String googleAdid) {
                    if (TextUtils.isEmpty(googleAdid)){
                        getAdidCount ++;
                        lifecycle(lifecycleName, intime, outtime);
                    }else {
                        FTCommParams.setAdid(googleAdid);
                        api.lifecycle(GETONLINETIME, lifecycleName, "" + intime,
                                "" + outtime,
                                finalParamsJSON);
                    }
                }
            });
        }else {
            api.lifecycle(GETONLINETIME, lifecycleName, "" + intime,
                    "" + outtime,
                    paramsJSON);
        }
    }

    @Override
    public void sendAttributeData(String channel, JSONObject coversionData) {
        // The conversion JSON becomes the attributiondata value. Both the response hook and
        // checkMiss2Send read its channel field; if the field is missing, the JSON lookup throws
        // and is caught, so nothing is recorded.
        api.sendAgenAttribute(SENDAGENTATTRIBUTE, channel, coversionData);
    }

    @Override
    public void logEventLogin(String loginChannel, String name, String way, long intime, long outtime, Map<String, String> customParams) {
        // Times are sent as decimal strings; for example intime 120 becomes "120".
        api.logEventLogin(TRACKLOGIN, loginChannel, name, way, "" + intime, "" + outtime, customParams);
    }

    @Override
    public void logEventRegist(String registChannel, String name, Map<String, String> customParams) {
        api.logEventRegist(TRACKREGIST, registChannel, name, customParams);
    }


    @Override
    public void logEventPurchase(String channel, String itemid, String itemName, int usdPrice, int price, String currency, Map<String, String> customParams) {
        api.logEventPurchase(TRACKREVENUE, channel, itemid, itemName, usdPrice, price, currency, customParams);
    }

    @Override
    public void logEventCompletedTutorial(boolean isSuccess, Map<String, String> params) {
        api.logEventCompletedTutorial(TRACKTUTORIAL, isSuccess, params);
    }

    @Override
    public void logCustomEvent(String eventName, String eventId, Map<String, String> params) {
        api.logCustomEvent(CUSTOMEVENT, eventName, eventId, params);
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

    }

    @Override
    public void onPause() {

    }

    @Override
    public void adDisplayEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad, Map<String, String> params) {
        String spKey = ad_app + ad_media_source + ad_campaign + ad_channel + ad;
        // Saves the impression time, in epoch seconds, under the five ad fields joined together,
        // so a later adClickEvent with the same five values can send it. A null field joins in as
        // "null".
        PELDEVOLogical.mSharedPreferencesHelper.put(spKey, ""+(System.currentTimeMillis() / 1000));
        api.adDisplay(ADIMPRESSION, ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
    }

    @Override
    public void adClickEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad, Map<String, String> params) {
        String spKey = ad_app + ad_media_source + ad_campaign + ad_channel + ad;
        // When no impression was saved for this key, impression_timestamp is sent as "0".
        String impression_timestamp = (String) PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference(spKey, "0");
        api.adClick(ADCLICK, ad_app, ad_media_source, ad_campaign, ad_channel, ad, impression_timestamp, params);
    }

    @Override
    public void trackLevelIn(String level, String way, long intime, long outtime, Map<String, String> customParams) {
        api.tracklevelin(TRACKLEVELIN, level, way, "" + intime, "" + outtime, customParams);
    }

    @Override
    public void trackLevelDone(boolean isSuccess, String level, Map<String, String> customParams) {
        api.trackleveldone(TRACKLEVELDONE, isSuccess, level, customParams);
    }

    @Override
    public void trackPropPurchase(String propid, String propname, int propnum, String coinid, String coinname, int costcoin, Map<String, String> customParams) {
        // The prop count and coin cost are sent as strings, while logEventPurchase passes its
        // prices as ints.
        api.trackPropPurchase(TRACKPURCHASE, propid, propname, "" + propnum, coinid, coinname, "" + costcoin, customParams);
    }

    @Override
    public void trackPropUse(String propid, String propname, int propnum, Map<String, String> customParams) {
        api.trackpropuse(TRACKPROPUSE, propid, propname, "" + propnum, customParams);
    }

    @Override
    public void trackEventLoading(boolean isSuccess, Map<String, String> customParams) {
        api.trackloading(TRACKLOADING, isSuccess, customParams);
    }


    /**
     * Serializes checkMiss2Send passes. A caller waits up to 2 s for the lock and skips the pass
     * if it cannot get it.
     */
    private static Lock lock = new ReentrantLock();//Exclusive lock instance can be used between multiple threads
    /**
     * Stays true while a pass still has stored rows outstanding. Callbacks clear it when the batch
     * list empties or when any send fails, and the holding thread releases the lock only after it
     * reads false.
     */
    private static volatile boolean isLock = false;

    /**
     * Check and resend failed data
     */
    private static void checkMiss2Send() {
        try {
            if (!lock.tryLock(2, TimeUnit.SECONDS)) {
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        isLock = true;

        // Reads at most five stored rows per pass; any remaining rows wait for a later successful
        // response.
        ArrayList<FTDDBDataModel> missDatas = FTDDBUtil.getInstance().selectDataLimit(5);
        if (missDatas != null && missDatas.size() > 0) {
            // The pool callbacks remove from missDatas while this loop runs, so it walks a copy.
            for (Iterator<FTDDBDataModel> iterator = new ArrayList<FTDDBDataModel>(missDatas).iterator(); iterator.hasNext(); ) {
                FTDDBDataModel data = iterator.next();
                try {
                    try {
                        //First judge whether the attribute data is repeated
                        JSONObject mJsonObject = new JSONObject(data.getBody());
                        String action = mJsonObject.getString("action");
                        if (SENDAGENTATTRIBUTE.equals(action)){
                            String attr = mJsonObject.getString("attributiondata");
                            String channel = new JSONObject(attr).getString("channel");
                            // A stored attribution row is deleted without sending when a success
                            // is already recorded for its channel. The last removal from the batch
                            // ends the wait.
                            if (!TextUtils.isEmpty(PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference(SENDAGENTATTRIBUTE + channel, "").toString())) {
                                LogUtil.i(TAG, "Attribution already exists, no need to report attribution.");
                                Log.i("checkMiss2Send", "The--" + data.getId() + "--send success，delete  [ThreadName="+Thread.currentThread().getName()+"]");
                                FTDDBUtil.getInstance().deleteById(data.getId());
                                synchronized (missDatas) {
                                    missDatas.remove(data);
                                    if (missDatas.size()==0){
                                        isLock=false;
                                    }
                                }
                                continue;
                            }
                        }
                        // Each remaining row is posted on the pool with its row id as the tag, so
                        // the callback can delete that exact row.
                        FTThreadPoolUtils.execute(new FTHttpPostThread(mFTRetrofit, new JSONObject(data.getBody()), new FTHttpCallBack() {
                            @Override
                            public void onResponse(int code, FTRequest request, FTResponse response,String tag) {
                                if (code == 200) {
                                    Log.i("checkMiss2Send", "The--" + tag+ "--send success，delete  [ThreadName="+Thread.currentThread().getName()+"]");
                                    try {
                                        JSONObject mJsonObject = new JSONObject(request.getBody());
                                        String action = mJsonObject.getString("action");
                                        if (SENDAGENTATTRIBUTE.equals(action)) {
                                            String attr = mJsonObject.getString("attributiondata");
                                            String channel = new JSONObject(attr).getString("channel");
                                            PELDEVOLogical.mSharedPreferencesHelper.put(SENDAGENTATTRIBUTE + channel, attr);
                                        }
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                    // The tag holds the row id. The list is removed from under
                                    // missDatas's monitor, so the last success can safely detect
                                    // the empty list and clear isLock.
                                    FTDDBUtil.getInstance().deleteById(Integer.valueOf(tag));
                                    synchronized (missDatas) {
                                        missDatas.remove(data);
                                        if (missDatas.size()==0){
                                            isLock=false;
                                        }
                                    }
                                } else {
                                    // Any failed resend ends the wait at once, and the row stays
                                    // stored for a later pass.
                                    isLock=false;
                                }
                            }
                        }, null, ""+data.getId()));
                    }catch (Exception e){
                        e.printStackTrace();
                        // A row whose body cannot be parsed or posted also clears isLock.
                        isLock = false;
                    }
                }finally {
                }
            }
        } else {
            isLock = false;
        }
        // Polls every 500 ms until isLock is false, then releases the lock. An exception thrown by
        // unlock is logged and ends the loop.
        while (true){
            try {
                if (!isLock){
                    lock.unlock();
                    LogUtil.i("checkMiss2Send", "Release lock [ThreadName="+Thread.currentThread().getName()+"]");
                    break;
                }
            }catch (Exception e){
                LogUtil.i("checkMiss2Send", "Release lock [ThreadName="+Thread.currentThread().getName()+"]"+e.getMessage());
                break;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Takes the request time from the request's "time" header, in seconds, or else from the
     * adjusted clock. Takes the response time from the response Date header converted to seconds,
     * or else uses the request time. For example, a time header of 1000 and a Date of 1003 s give
     * a difference of 3. It writes the current timeDif to shared preferences and always returns
     * false.
     */
    public static boolean checkTimeDif(FTRequest request,FTResponse mResponse){
        Long requestTime,responseTime;
        if (request!=null&&request.getHeaders()!=null&&!request.getHeaders().isEmpty()&&(request.getHeaders().containsKey("time"))){
            requestTime = Long.valueOf(request.getHeaders().get("time").get(0));
        }else{
            requestTime=System.currentTimeMillis() / 1000 + FTDHttpAgency.timeDif;
        }
        if (mResponse!=null&&mResponse.getHeaders()!=null&&!mResponse.getHeaders().isEmpty()&&(mResponse.getHeaders().containsKey("Date"))){
            responseTime = Util.date2mills(mResponse.getHeaders().get("Date").get(0))/1000;
        }else {
            responseTime = requestTime;
        }

        LogUtil.i("AspectResponse", "requestTime=" + requestTime);
        LogUtil.i("AspectResponse", "responseTime=" + responseTime);
        LogUtil.i("AspectResponse", "responseTime -requestTime =" + (responseTime - requestTime));

        long diff = responseTime - requestTime;
        if (PELDEVOLogical.mSharedPreferencesHelper != null) {
            PELDEVOLogical.mSharedPreferencesHelper.put("timeDif",timeDif);
        }
        return false;
    }

}
