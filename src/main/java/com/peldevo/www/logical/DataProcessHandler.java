/*
 * Handler on a caller-supplied Looper that turns numbered messages into tracking calls, mostly on
 * the FTDHttpAgency singleton and, for tag lists, on FTDDBUtil. Each case unpacks msg.obj, usually
 * a Map with fixed string keys, into typed arguments and makes one call. Nothing runs until
 * PELDEVOLogical.isInit is true. The resume and pause cases share state through
 * PELDEVOLogical.mSharedPreferencesHelper: resume writes currentInTime and appIntime, pause reads
 * currentInTime and writes appOuttime, and resume reads appOuttime to ignore quick returns.
 */
package com.peldevo.www.logical;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.peldevo.www.db.FTDDBUtil;
import com.peldevo.www.http.FTDHttpAgency;
import com.peldevo.www.utils.LogUtil;

import java.util.Map;

import org.json.JSONObject;

public class DataProcessHandler extends Handler {

    private final static String TAG = "DataProcessHandler";

    /**
     * Handler semantics put every handleMessage call on the given looper's thread, so the agency
     * and database calls below run one at a time, in the order the messages were queued.
     */
    public DataProcessHandler (Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The check comes before the switch, so every message type, including init (120001), is
        // logged and dropped while isInit is false; a dropped message is not re-queued.
        if (!PELDEVOLogical.isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }
        switch (msg.what) {
            // init
            case 120001:
                FTDHttpAgency.getInstance().init();
                break;

            // attribution
            case 120002:
                try {
                    // msg.obj must be a JSONObject with a "channel" string; a missing channel
                    // throws JSONException, which is caught below, so nothing is sent.
                    JSONObject attributeContent = (JSONObject) msg.obj;
                    String channel = attributeContent.getString("channel");
                    // Any non-empty stored value under a per-channel key stops the send; for
                    // example channel "x" is checked under "sendagentattributex", and other
                    // channels are unaffected.
                    String lastVerAttr = PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference("sendagentattribute" + channel, "").toString();
                    if (!TextUtils.isEmpty(lastVerAttr)) {
                        LogUtil.i("DataProcessHandler", "Attribution already exists, no need to report attribution.");
                        return;
                    }
                    FTDHttpAgency.getInstance().sendAttributeData(channel, attributeContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // login
            case 120004: {
                // These casts and lookups are outside any try, so a value of the wrong type throws
                // ClassCastException, and a missing intime or outtime throws NullPointerException
                // when unboxed to long; either escapes handleMessage.
                Map<String, Object> loginRootParams = (Map<String, Object>) msg.obj;
                String loginChannel = (String) loginRootParams.get("channel");
                String loginname = (String)loginRootParams.get("name");
                String way = (String)loginRootParams.get("way");
                long intime = (Long) loginRootParams.get("intime");
                long loginOutTime = (Long) loginRootParams.get("outtime");
                Map<String, String> loginCustomParams = (Map<String, String>) loginRootParams.get("customparams");
                FTDHttpAgency.getInstance().logEventLogin(loginChannel,loginname,way,intime,loginOutTime,loginCustomParams);
                break;
            }

            // register
            case 120005: {
                Map<String, Object> registParams = (Map<String, Object>) msg.obj;
                String registChannel = (String) registParams.get("channel");
                String registname = (String)registParams.get("name");

                Map<String, String> registCustomParams = (Map<String, String>) registParams.get("customparams");
                FTDHttpAgency.getInstance().logEventRegist(registChannel,registname,registCustomParams);
                break;
            }

            // purchase
            case 120006: {
                Map<String, Object> params = (Map<String, Object>) msg.obj;
                // Arguments are read in the order logEventPurchase takes them; usdPrice and price
                // must be boxed Integer, so a Long or Double value throws ClassCastException.
                FTDHttpAgency.getInstance().logEventPurchase(
                        (String) params.get("channel"),
                        (String) params.get("itemid"),
                        (String) params.get("itemname"),
                        (Integer) params.get("usdPrice"),
                        (Integer) params.get("price"),
                        (String) params.get("currency"),
                        (Map<String, String>) params.get("customparams")
                );
                break;
            }

            // completed tutorial
            case 120007: {
                Map<String, Object> tutorialParams = (Map<String, Object>) msg.obj;
                // isSuccess must be present, since a null Boolean throws when unboxed.
                boolean isSuccess = (Boolean) tutorialParams.get("isSuccess");
                Map<String, String> tutorialCustomParams = (Map<String, String>) tutorialParams.get("customparams");
                FTDHttpAgency.getInstance().logEventCompletedTutorial(isSuccess, tutorialCustomParams);
                break;
            }

            // custom event
            case 120008: {
                Map<String, Object> params = (Map<String, Object>) msg.obj;
                String eventName = (String) params.get("eventName");
                String eventId = (String) params.get("eventId");
                // This case reads its extra map from the "params" key, not "customparams" as the
                // other cases do.
                Map<String, String> params2 = (Map<String, String>) params.get("params");
                FTDHttpAgency.getInstance().logCustomEvent(eventName, eventId, params2);
                break;
            }

            // lifecycle: onResume
            case 120009: {
                LogUtil.i(TAG, "LIFECYCLE_ONRESUME FTDHttpAgency.timeDif = " + FTDHttpAgency.timeDif);
                // Current time in whole seconds plus FTDHttpAgency.timeDif; for example a device
                // clock of 1000 s with timeDif 5 gives 1005.
                long nowTime = System.currentTimeMillis() / 1000 + FTDHttpAgency.timeDif;
                // currentInTime is stored before the 30-second check, so the next pause pairs its
                // out time with this resume even when no "in" event is sent.
                PELDEVOLogical.mSharedPreferencesHelper.put("currentInTime", nowTime);
                try {
                    // Defaults to 0 when no pause has been stored yet, so the first resume always
                    // passes the check below.
                    long appOuttime = (Long) PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference("appOuttime", (long) 0);
                    // coming back within 30 seconds of leaving is not reported as a new "in"
                    if (nowTime - appOuttime < 30) {
                        LogUtil.i(TAG, "(nowTime - appOuttime) < 30, no in");
                        return;
                    }
                    PELDEVOLogical.mSharedPreferencesHelper.put("appIntime", nowTime);
                    FTDHttpAgency.getInstance().lifecycle("in", nowTime, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    FTDHttpAgency.getInstance().lifecycle("in", nowTime, 0);
                }
                break;
            }

            // lifecycle: onPause
            case 120010: {
                long intime = 0;
                // Same seconds-plus-timeDif clock as resume, so intime and outtime are directly
                // comparable.
                long outtime = System.currentTimeMillis() / 1000 + FTDHttpAgency.timeDif;
                try {
                    // intime is the last resume time, or 0 if no resume was stored.
                    intime = (Long) PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference("currentInTime", (long) 0);
                    PELDEVOLogical.mSharedPreferencesHelper.put("appOuttime", outtime);
                    FTDHttpAgency.getInstance().lifecycle("out", intime, outtime);
                } catch (Exception e) {
                    e.printStackTrace();
                    FTDHttpAgency.getInstance().lifecycle("out", intime, outtime);
                }
                break;
            }

            // insert tags
            case 120011:
                // msg.obj must be a String array; the tags are written to the local database, not
                // sent.
                String[] tags = (String[]) msg.obj;
                FTDDBUtil.getInstance().insertTags(tags);
                break;

            // ad display
            case 120012: {
                Map<String, Object> adDisplayRootParams = (Map<String, Object>) msg.obj;
                // Ad display and ad click (120013) read the same five keys and differ only in the
                // agency method they call.
                String ad_app = (String) adDisplayRootParams.get("ad_app");
                String ad_media_source = (String)adDisplayRootParams.get("ad_media_source");
                String ad_campaign = (String)adDisplayRootParams.get("ad_campaign");
                String ad_channel = (String)adDisplayRootParams.get("ad_channel");
                String ad = (String)adDisplayRootParams.get("ad");
                Map<String, String> adDisplayCustomParams = (Map<String, String>) adDisplayRootParams.get("customparams");
                FTDHttpAgency.getInstance().adDisplayEvent(ad_app,ad_media_source,ad_campaign,ad_channel,ad,adDisplayCustomParams);
                break;
            }

            // ad click
            case 120013: {
                Map<String, Object> adClickRootParams = (Map<String, Object>) msg.obj;
                String cad_app = (String) adClickRootParams.get("ad_app");
                String cad_media_source = (String)adClickRootParams.get("ad_media_source");
                String cad_campaign = (String)adClickRootParams.get("ad_campaign");
                String cad_channel = (String)adClickRootParams.get("ad_channel");
                String cad = (String)adClickRootParams.get("ad");
                Map<String, String> adClickCustomParams = (Map<String, String>) adClickRootParams.get("customparams");
                FTDHttpAgency.getInstance().adClickEvent(cad_app,cad_media_source,cad_campaign,cad_channel,cad,adClickCustomParams);
                break;
            }

            // loading
            case 120014: {
                Map<String, Object> trackLoadingParams = (Map<String, Object>) msg.obj;
                boolean loadIsSuccess = (Boolean) trackLoadingParams.get("isSuccess");
                Map<String, String> trackLoadingCusParams = (Map<String, String>) trackLoadingParams.get("customparams");
                FTDHttpAgency.getInstance().trackEventLoading(loadIsSuccess, trackLoadingCusParams);
                break;
            }

            // level in
            case 120015: {
                Map<String, Object> trackInRootParams = (Map<String, Object>) msg.obj;
                String level = (String) trackInRootParams.get("level");
                String levelway = (String)trackInRootParams.get("way");
                // intime and outtime must be boxed Long; an Integer throws ClassCastException.
                long levelintime = (Long)trackInRootParams.get("intime");
                long levelouttime = (Long)trackInRootParams.get("outtime");
                Map<String, String> levelinCustomParams = (Map<String, String>) trackInRootParams.get("customparams");
                FTDHttpAgency.getInstance().trackLevelIn(level,levelway,levelintime,levelouttime,levelinCustomParams);
                break;
            }

            // level done
            case 120016: {
                Map<String, Object> trackDoneRootParams = (Map<String, Object>) msg.obj;
                boolean issuccess = (Boolean)trackDoneRootParams.get("isSuccess");
                String doneLevel = (String) trackDoneRootParams.get("level");
                Map<String, String> levelDoneCustomParams = (Map<String, String>) trackDoneRootParams.get("customparams");
                FTDHttpAgency.getInstance().trackLevelDone(issuccess,doneLevel,levelDoneCustomParams);
                break;
            }

            // prop purchase
            case 120017: {
                Map<String, Object> trackPropPurchaseRootParams = (Map<String, Object>) msg.obj;
                String propid = (String)trackPropPurchaseRootParams.get("propid");
                String propname = (String)trackPropPurchaseRootParams.get("propname");
                // propnum and costcoin must be boxed Integer, and both must be present to unbox.
                int propnum = (Integer)trackPropPurchaseRootParams.get("propnum");
                String coinid = (String)trackPropPurchaseRootParams.get("coinid");
                String coinname = (String)trackPropPurchaseRootParams.get("coinname");
                int costcoin = (Integer)trackPropPurchaseRootParams.get("costcoin");
                Map<String, String> trackPropPurchaseCustomParams = (Map<String, String>) trackPropPurchaseRootParams.get("customparams");
                FTDHttpAgency.getInstance().trackPropPurchase(propid,propname,propnum,coinid,coinname,costcoin,trackPropPurchaseCustomParams);
                break;
            }

            // prop use
            case 120018: {
                Map<String, Object> trackPropUseRootParams = (Map<String, Object>) msg.obj;
                String trackPropUsepropid = (String)trackPropUseRootParams.get("propid");
                String trackPropUsepropname = (String)trackPropUseRootParams.get("propname");
                // propnum must be a boxed Integer.
                int trackPropUsepropnum = (Integer)trackPropUseRootParams.get("propnum");
                Map<String, String> trackPropUseCustomParams = (Map<String, String>) trackPropUseRootParams.get("customparams");
                FTDHttpAgency.getInstance().trackPropUse(trackPropUsepropid,trackPropUsepropname,trackPropUsepropnum,trackPropUseCustomParams);
                break;
            }
        }

    }

}
