/*
 * Passes each received broadcast to every receiver class named in classStrs, creating each by
 * reflection through its no-argument constructor and calling its onReceive with the same context
 * and intent.
 */
package com.peldevo.www.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldevo.www.utils.LogUtil;

/**
 * 统一安装来源静态注册广播，依次调用各第三方SDK的Receiver
 */
public class FTDReferrerReceiver extends BroadcastReceiver {
	private static String TAG = "FTDReferrerReceiver";
	private String[] classStrs = new String[]{
			"com.appsflyer.SingleInstallBroadcastReceiver",
			"com.adjust.sdk.AdjustReferrerReceiver"};

	@Override
	public void onReceive(Context context, Intent intent) {
		// 遍历classStrs执行每个onreceive
		for (String classstr : classStrs) {
			// Catching Throwable means a class that isn't on the classpath, or one that fails, is
			// logged and the loop moves on to the next one.
			try {
				Class<?> cls = Class.forName(classstr);
				BroadcastReceiver broadcastReceiver = (BroadcastReceiver) cls.newInstance();
				broadcastReceiver.onReceive(context, intent);
			} catch (Throwable e) {
				LogUtil.e("INSTALL_REFERRER Receiver Error : " + classstr
						+ "\n" + e.getMessage());
				e.printStackTrace();
			}
		}

	}

}
