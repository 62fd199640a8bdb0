/*
 * Declares one method per reported event, with every argument tagged by @HttpKeyName to give its
 * key in the request. FTDHttpAgency gets an implementation from FTRetrofit.creatService and always
 * passes a fixed action string first. The response hook and the replay pass later read the action
 * and attributiondata keys back from the request body. Every method returns void, so results
 * arrive only through the connection's response callbacks.
 */
package com.peldevo.www.http;

import com.peldevo.www.http.base.annotation.HttpKeyName;

import java.util.Map;

import org.json.JSONObject;

/**
 * Unified event reporting interface
 */
public interface PELDEVOServiceApi {

    /**
     * attributiondata carries a JSONObject whose channel field FTDHttpAgency reads after a
     * successful send to mark that channel as done.
     */
    void sendAgenAttribute(@HttpKeyName("action")String action,@HttpKeyName("channel")String channel, @HttpKeyName("attributiondata")JSONObject json);

    void logEventLogin(@HttpKeyName("action")String action, @HttpKeyName("channel")String loginChannel, @HttpKeyName("name")String name, @HttpKeyName("way")String way, @HttpKeyName("intime")String intime, @HttpKeyName("outtime")String outtime,@HttpKeyName("params")Map<String, String> params);

    void logEventRegist(@HttpKeyName("action")String action,@HttpKeyName("channel")String registChannel,@HttpKeyName("name")String name,@HttpKeyName("params")Map<String, String> params);

    /**
     * usdprice and price are ints, while the prop counts in trackPropPurchase are strings.
     */
    void logEventPurchase(@HttpKeyName("action")String action,@HttpKeyName("channel")String channel,@HttpKeyName("itemid")String itemid,@HttpKeyName("itemname")String itemname,@HttpKeyName("usdprice")int usdprice,@HttpKeyName("price")int price,@HttpKeyName("currency")String currency,@HttpKeyName("params")Map<String, String> params);

    void logEventCompletedTutorial(@HttpKeyName("action")String action, @HttpKeyName("issuccess")boolean isSuccess, @HttpKeyName("params") Map<String, String> params);

    void logCustomEvent(@HttpKeyName("action")String action,@HttpKeyName("name")String eventName,@HttpKeyName("id")String eventId, @HttpKeyName("params") Map<String, String> params);


    /**
     * params is a JSONObject here rather than a map, and it is null when no online-time params are
     * saved.
     */
    void lifecycle(@HttpKeyName("action")String action, @HttpKeyName("way")String lifecycleName, @HttpKeyName("intime")String intime, @HttpKeyName("outtime")String outtime, @HttpKeyName("params") JSONObject params);

    void adDisplay(@HttpKeyName("action")String action, @HttpKeyName("ad_app")String ad_app, @HttpKeyName("ad_media_source")String ad_media_source, @HttpKeyName("ad_campaign")String ad_campaign, @HttpKeyName("ad_channel")String ad_channel, @HttpKeyName("ad")String ad, @HttpKeyName("params")Map<String, String> params);

    /**
     * impression_timestamp is the epoch-second string saved by the matching impression, or "0" if
     * none was saved.
     */
    void adClick(@HttpKeyName("action")String action, @HttpKeyName("ad_app")String ad_app, @HttpKeyName("ad_media_source")String ad_media_source, @HttpKeyName("ad_campaign")String ad_campaign, @HttpKeyName("ad_channel")String ad_channel, @HttpKeyName("ad")String ad, @HttpKeyName("impression_timestamp")String impression_timestamp, @HttpKeyName("params")Map<String, String> params);

    void tracklevelin(@HttpKeyName("action")String action, @HttpKeyName("level")String level, @HttpKeyName("way")String way, @HttpKeyName("intime")String intime, @HttpKeyName("outtime")String outtime, @HttpKeyName("params")Map<String, String> params);

    void trackleveldone(@HttpKeyName("action")String action, @HttpKeyName("issuccess")boolean isSuccess, @HttpKeyName("level")String level, @HttpKeyName("params")Map<String, String> params);

    void trackPropPurchase(@HttpKeyName("action")String action, @HttpKeyName("propid")String propid, @HttpKeyName("propname")String propname, @HttpKeyName("propnum")String propnum, @HttpKeyName("coinid")String coinid, @HttpKeyName("coinname")String coinname, @HttpKeyName("costcoin")String costcoin, @HttpKeyName("params")Map<String, String> params);

    void trackpropuse(@HttpKeyName("action")String action, @HttpKeyName("propid")String propid, @HttpKeyName("propname")String propname, @HttpKeyName("propnum")String propnum, @HttpKeyName("params")Map<String, String> params);

    void trackloading(@HttpKeyName("action")String action, @HttpKeyName("issuccess")boolean isSuccess, @HttpKeyName("params")Map<String, String> params);
}
