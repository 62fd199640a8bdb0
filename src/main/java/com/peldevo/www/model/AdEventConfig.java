/*
 * Lazily loads a process-wide configuration from the asset ad_event.json into one shared instance,
 * using JSONUtil.json2Object to fill the instance and its three nested beans. A missing file,
 * empty content, read error, JSON error or any other exception produces a default instance, so
 * getInstance does not return null. After a successful read, it also sets LogUtil's debug flag
 * from the ftd bean.
 */
package com.peldevo.www.model;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldevo.www.utils.JSONUtil;
import com.peldevo.www.utils.LogUtil;
import com.peldevo.www.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;

public class AdEventConfig {
    /**
     * Set on the first getInstance call and never cleared, so later calls return the same object
     * whatever Context they pass.
     */
    private static AdEventConfig mAdEventConfig;

    private FTDBean ftd = new FTDBean();
    private AdjustBean adjust = new AdjustBean();
    private AppsflyerBean appsflyer = new AppsflyerBean();

    /**
     * synchronized so that concurrent first calls read and parse the asset only once; the Context
     * is used only on that first call.
     */
    public static synchronized AdEventConfig getInstance(Context context) {
        if (mAdEventConfig == null) {
            String jsonStr = "";
            try {

                String fileName="ad_event.json";
                // Returns early, so LogUtil.setDebug is not called when the file is absent.
                if (!Util.isFileExistsInAssets(context, fileName)) {
                    LogUtil.print("can not find ad_event.json");
                    mAdEventConfig = new AdEventConfig();
                    return mAdEventConfig;
                }

                InputStream is = context.getAssets().open(fileName);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                StringBuilder sb = new StringBuilder();
                String temp = null;
                // readLine drops line terminators, so the lines are joined with no separator
                // before parsing.
                while ((temp = bufferedReader.readLine()) != null) {
                    sb.append(temp);
                }
                jsonStr = sb.toString();
                is.close();
                bufferedReader.close();

                // An empty file gives an all-default instance instead of a parse error.
                if (!TextUtils.isEmpty(jsonStr)) {
                    mAdEventConfig = (AdEventConfig) JSONUtil.json2Object(jsonStr, AdEventConfig.class);
                } else {
                    mAdEventConfig = new AdEventConfig();
                }

                // Reads the ftd field directly, not through getFTD, so a null ftd here throws and
                // falls into the generic catch, which replaces the instance with defaults.
                LogUtil.setDebug(mAdEventConfig.ftd.isDebug);

            } catch (IOException e) {
                mAdEventConfig = new AdEventConfig();
                LogUtil.print("读取配置文件 ad_event.json 错误！");
                // A read failure leaves a default instance and shows a long Toast, so this path
                // needs a Context that can show one.
                Toast.makeText(context, "读取配置文件 ad_event.json 错误！", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                mAdEventConfig = new AdEventConfig();
                String msg = "配置文件 ad_event.json 格式有误！";
                // When the raw text contains "//", the JSON error message adds a hint asking
                // whether the file has comments.
                if (jsonStr.contains("//")) {
                    msg = "配置文件 ad_event.json 格式有误！是不是有注释？";
                }
                LogUtil.print(msg);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                mAdEventConfig = new AdEventConfig();
                e.printStackTrace();
            }
        }
        return mAdEventConfig;
    }

    public AdjustBean getAdjust () {
        return adjust;
    }
    public void setAdjust (AdjustBean adjust) {
        this.adjust = adjust;
    }

    public AppsflyerBean getAppsflyer () {
        return appsflyer;
    }
    public void setAppsflyer (AppsflyerBean appsflyer) {
        this.appsflyer = appsflyer;
    }

    public FTDBean getFTD() {
        // Replaces a null ftd with a default bean, so callers never get null here; getAdjust and
        // getAppsflyer return their fields as they are, null included.
        if (ftd == null) {
            ftd = new FTDBean();
        }
        return ftd;
    }
    public void setFTD (FTDBean ftd) {
        this.ftd = ftd;
    }

    /**
     * Its isDebug drives LogUtil's debug flag when the configuration loads.
     */
    public static class FTDBean {
        private boolean isDebug = false;
        public boolean isDebug () {
            return isDebug;
        }
        public void setDebug (boolean debug) {
            isDebug = debug;
        }
    }


    public static class AppsflyerBean {
        private String afDevkey;//appsflyer关联号
        public String getAfDevkey () {
            return afDevkey;
        }
        public void setAfDevkey (String afDevkey) {
            this.afDevkey = afDevkey;
        }
    }

    /**
     * Its isDebug is separate from FTDBean's and is not used by the loader above.
     */
    public static class AdjustBean {
        private boolean isDebug = false;
        private String appToken;//adjust关联号
        private String loginToken;
        private String registToken;//注册关联号
        private String revenueToken;//付费关联号
        private String completedTutorialToken;
        public String getAppToken () {
            return appToken;
        }
        public void setAppToken (String appToken) {
            this.appToken = appToken;
        }
        public String getLoginToken () {
            return loginToken;
        }
        public void setLoginToken (String loginToken) {
            this.loginToken = loginToken;
        }
        public String getRegistToken () {
            return registToken;
        }
        public void setRegistToken (String registToken) {
            this.registToken = registToken;
        }
        public String getRevenueToken () {
            return revenueToken;
        }
        public void setRevenueToken (String revenueToken) {
            this.revenueToken = revenueToken;
        }

        public String getCompletedTutorialToken () {
            return completedTutorialToken;
        }
        public void setCompletedTutorialToken (String completedTutorialToken) {
            this.completedTutorialToken = completedTutorialToken;
        }

        public boolean isDebug () {
            return isDebug;
        }
        public void setDebug (boolean debug) {
            isDebug = debug;
        }
    }
}
