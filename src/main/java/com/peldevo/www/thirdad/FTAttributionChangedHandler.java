/*
 * Builds a dynamic proxy for a given attribution callback interface and turns each callback into
 * one JSON record. For Adjust's onAttributionChanged, the fields of the first argument are read
 * one by one; for AppsFlyer's onInstallConversionDataLoaded, its Map is copied directly. The
 * record holds the channel, Util.getUniquePsuedoID() and the attribution. It is sent as message
 * 120002 to PELDEVOLogical.mDataProcessHandler, then passed as a string to
 * PELDEVOLogical.mFTAttributionListener when that is set. Any other method, or a call with no
 * arguments, does nothing and returns null.
 */
package com.peldevo.www.thirdad;

import android.os.Message;

import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.utils.LogUtil;
import com.peldevo.www.utils.Util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 因为Appflyer，Adjust的回调接口的方法和参数不一样，所以需要用动态代理实现
 */
public class FTAttributionChangedHandler implements InvocationHandler {

	private FTAttributionChangedHandler() {
	}

	/**
	 * A new handler is made for each call, and the proxy uses the interface's own class loader so
	 * it can implement a type that was loaded only through reflection.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> interfaces) {
		FTAttributionChangedHandler  mACHandler = new FTAttributionChangedHandler();

		T sub = (T) Proxy.newProxyInstance(interfaces.getClassLoader(), new Class[]{interfaces}, mACHandler);

		return sub;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		LogUtil.i("FTAttributionHandler", "proxy.getClass() : " + proxy.getClass().getSimpleName());
		LogUtil.i("FTAttributionHandler", "method : " + method.getName());
		if (args != null && args.length >= 1) LogUtil.i("FTAttributionHandler", "args : " + args[0]);

		if (args != null && args.length >= 1) {

			JSONObject attr = null;
			JSONObject jsonObject = new JSONObject();
			String channel;
			if ( "onAttributionChanged".equals(method.getName())) {
				// Adjust：通过反射读取归因对象的字段
				attr = getAdjustAttrbution(args);
				channel = FTAdChannel.ADJUST.getValue();
			} else if("onInstallConversionDataLoaded".equals(method.getName())) {
				// A non-Map argument leaves attr null, so the record is still sent but without an
				// attribution key, since JSONObject.put with a null value removes the key.
				if (null != args[0] && args[0] instanceof Map) {
					attr = new JSONObject((Map)args[0]);
				}
				channel=FTAdChannel.APPFLYER.getValue();
			} else {
				return null;
			}

			try {
				jsonObject.put("channel", channel);
				jsonObject.put("deviceid", Util.getUniquePsuedoID());
				jsonObject.put("attribution", attr);
				Message msg = Message.obtain();
				msg.what = 120002;
				msg.obj = jsonObject;
				PELDEVOLogical.mDataProcessHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}

			byte[] lock = new byte[0];
			synchronized (lock) {
				if (PELDEVOLogical.mFTAttributionListener != null ) {//外部监听：返回安装来源数据给外部
					PELDEVOLogical.mFTAttributionListener.onAttributionChanged(channel, jsonObject.toString());
				}
			}
		}
		return null;
	}

	/**
	 * Copies the first argument's own declared fields, private ones included through
	 * setAccessible, as name to string value. Inherited fields aren't read, the two serialization
	 * fields are skipped, and a field that fails to read is left out.
	 */
	private JSONObject getAdjustAttrbution(Object[] args) {
		JSONObject attr = new JSONObject();
		Field[] fields = args[0].getClass().getDeclaredFields();
		for (int j = 0; j < fields.length; j++) {
			try {
				Field f = fields[j];
				f.setAccessible(true);
				String name = f.getName();
				if (!"serialPersistentFields".equals(name) && !"serialVersionUID".equals(name)) {
					// Joining with an empty string turns a null field into the text null rather
					// than dropping it.
					String value = f.get(args[0]) + "";
					attr.put(name, value);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return attr;
	}

}
