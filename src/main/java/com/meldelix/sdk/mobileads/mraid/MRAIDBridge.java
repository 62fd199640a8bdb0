package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.mraid.util.Dips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>MRAIDBridge provides a way to communicate between {@link MRAIDWebView} and
 * MRAID ad JavaScript. This allows standard mraid.js to communicate with the native
 * app through the MRAID bridge, as well as the extended mraid_ext.js to perform
 * extended load/configuration/completion steps</p>
 */
public class MRAIDBridge {
    private static final String LOG_TAG = "MRAIDBridge";

    /**
     * <p>MRAIDBridgeInboundCommand defines all possible MRAID inbound commands sent from the ad. These
     * commands drive basic MRAID functionality</p>
     *
     * Inbound
     */
    interface MRAIDBridgeInboundCommand {
        /**
         * Values are compared case-sensitively with the URL host, so camelCase names such as
         * cacheGet must match exactly.
         */
        String Start = "start";
        String FailedToStart = "failedtostart";
        String Credit = "credit";
        String Report = "report";
        String Proceed = "proceed";
        String Finish = "finish";
        String Close = "close";
        String Expand = "expand";
        String Resize = "resize";
        String CacheGet = "cacheGet";
        String CacheSet = "cacheSet";
        String CacheRemove = "cacheRemove";
        String Open = "open";
        String SetOrientationProperties = "setOrientationProperties";
        String UseCustomClose = "usecustomclose";
        String PlayVideo = "playvideo";
        String Toast = "toast";
        String ShowFacebookRequestDialog = "showfacebookrequestdialog";
    }

    /**
     * <p>MRAIDBridgeScheme defines the list of recognized schemes: mraid: commands drive basic ad functionality,
     * mraidext: commands drive additional extensions and mraidinternal: commands drive internal features such as caching.</p>
     */
    interface MRAIDBridgeScheme {
        String Mraid = "mraid";
        String MraidExternal = "mraidext";
        String MraidInternal = "mraidinternal";
    }

    /**
     * <p>MRAIDBridgeParameter defines a list of valid parameter names used in mraid:// and mraid_ext:// protocol handling</p>
     *
     */
    interface MRAIDBridgeParameter {
        String URL = "url";
        String Duration = "duration";
        String Message = "message";
        String Type = "type";
        String Params = "params";
        String Payload = "payload";
        String Signature = "signature";
        String Resize = "resizeParams";
        String CallbackId = "callbackId";
        String Data = "data";
        String Key = "key";
        String Value = "value";
        String OrientationParams = "orientationParams";
        String ShouldUseCustomClose = "shouldUseCustomClose";
        String RequestId = "request";
        String To = "to";
        String Error = "error";
    }

    /**
     * <p>MRAIDBridgeSendDataAction defines a list of valid actions passed to fireEvent in the form MRAIDBridgeOutboundCommand.FireEvent(MRAIDBridgeSendDataAction)</p>
     */
    interface MRAIDBridgeSendDataAction {
        String CacheGetCompleted = "cacheGetCompletedEvent";
        String ShowFacebookRequestDialogCompleted = "showFacebookRequestDialogCompleted";
    }

    /**
     * <p>MRAIDBridgeOutboundCommand defines a list of standard MRAID commands that can be sent from this class
     * down into JavaScript.</p>
     */
    interface MRAIDBridgeOutboundCommand {
        String NativeCallComplete = "nativeCallComplete";

        String SetExpandedProperties = "setExpandProperties";
        String SetMaxSize = "setMaxSize";
        String SetScreenSize = "setScreenSize";
        String SetCurrentPosition = "setCurrentPosition";

        String FireChangeEvent = "fireChangeEvent";
        String FireErrorEvent = "fireErrorEvent";
        String FireReadyEvent = "fireReadyEvent";
        String FireVideoCompletedEvent = "fireVideoCompletedEvent";
        String FireEvent = "fireEvent";
    }

    // Reporting for privacy control changes.
    private static final String EXT_PRIVACY_REPORT_TYPE = "gdpr_consent";
    private static final String EXT_PRIVACY_REPORT_ACTION_KEY = "action";
    private static final String EXT_PRIVACY_REPORT_ACTION_VALUE_OPTIN = "optin";
    private static final String EXT_PRIVACY_REPORT_ACTION_VALUE_OPTOUT = "optout";

    private final MRAIDWebView mWebView;
    /**
     * Extension and internal commands are consumed but ignored until enabled, and nothing is sent
     * to the ad until setReady(true).
     */
    private boolean mExtensionEnabled = false;
    private boolean mInternalEnabled = false;
    private boolean mIsReady = false;

    /**
     * <p>Constructs an MRAIDBridge with a handle to the webView for this bridge. The WebView will be used
     * to pass back the events that have completed.</p>
     *
     * @param webView The {@link MRAIDWebView} will be used to emit commands executed from that webView
     *                as the result of ad action progression.
     */
    MRAIDBridge(MRAIDWebView webView) {
        mWebView = webView;
    }

    // Getters/Setters

    /**
     * <p>Returns the state of the Extension functionality for this bridge.</p>
     *
     * @return The state of the Extension functionality for this MraidWebView.
     */
    boolean isExtensionEnabled() {
        return mExtensionEnabled;
    }

    /**
     * <p>Sets the state of the Extension functionality for this bridge. By default, this is false
     * until explicitly enabled.</p>
     *
     * @param extensionEnabled The new state of the Extension functionality for this MraidWebView.
     */
    void setExtensionEnabled(boolean extensionEnabled) {
        mExtensionEnabled = extensionEnabled;
    }

    /**
     * <p>Returns the state of the Internal functionality for this bridge. The Internal functionality
     * allows JavaScript communication into native code to trigger behavior (i.e. for cache / storage needs)</p>
     *
     * @return The state of the Internal functionality for this MraidWebView.
     */
    boolean isInternalEnabled() {
        return mInternalEnabled;
    }

    /**
     * <p>Sets the state of the Internal functionality for this bridge. The Internal functionality
     * allows JavaScript communication into native code to trigger behavior (i.e. for cache / storage needs)</p>
     *
     * @param internalEnabled The new state of the Internal functionality for this MraidWebView.
     */
    void setInternalEnabled(boolean internalEnabled) {
        mInternalEnabled = internalEnabled;
    }

    void setReady(boolean ready) {
        mIsReady = ready;
    }

    // MRAIDBridge

    /**
     * <p>Makes an attempt to parse a passed URL into a command, and processes the command
     * over all 3 possible ways: mraid: mraidext: mraidinternal:. This is the main way
     * that URLs from ads use to communicate with native code.</p>
     *
     * @param command the url that contains an mraid: || mraidext: || mraidinternal: command /
     *                such as mraid://resize?x=0&y=0&w=320&h=240
     * @return true if the command was processed, false otherwise
     */
    boolean overrideUrlLoading(String command) {
        Uri uri = Uri.parse(command);
        String scheme = uri.getScheme();
        String type = uri.getHost();

        // Each handler returns false only when the scheme is not its own, so at most one handler
        // claims a URL. A recognised scheme is always consumed, even when the host is unknown or
        // that command group is disabled. A string with no scheme matches none and returns false.
        boolean handled = this.handleCommand(scheme, type, uri);
        if (!handled) {
            handled = this.handleExtensionCommand(scheme, type, uri);
        }
        if (!handled) {
            handled = this.handleInternalCommand(scheme, type, uri);
        }
        // NativeCallComplete is sent once per consumed URL, after its handler has run, including
        // for ignored commands. It is still subject to the ready gate in sendCommand.
        if (handled) {
            this.sendCommand(MRAIDBridgeOutboundCommand.NativeCallComplete);
        }

        return handled;
    }

    /**
     * <p>Sends the expanded properties to the webView for the current ad. These are used for resizing/expanding and
     * are based on the display height and width in pixels.</p>
     *
     * @param clientContext The context.
     */
    void sendExpandedProperties(Context clientContext) {
        // Dimensions are in raw pixels here, unlike setMaxSize and setScreenSize, which send dips.
        // Each value is a quoted JavaScript string such as '1920'.
        String height = "'" + Integer.toString(clientContext.getResources().getDisplayMetrics().heightPixels) + "'";
        String width = "'" + Integer.toString(clientContext.getResources().getDisplayMetrics().widthPixels) + "'";
        String useCustomClose = "'" + Boolean.toString(false) + "'";
        sendCommand(MRAIDBridgeOutboundCommand.SetExpandedProperties, height, width, useCustomClose);
    }

    /**
     * <p>Sends the maximum size of the ad based on the device display, in dips. This is used for resizing/expanding.</p>
     *
     * @param clientContext The context.
     */
    void setMaxSize(Context clientContext) {
        clientContext.getResources();
        DisplayMetrics displayMetrics = clientContext.getResources().getDisplayMetrics();
        // Dips are pixels divided by density. For example, 1920 px at density 3.0 gives 640.0,
        // sent as '640.0'.
        float heightFloat = (float)displayMetrics.heightPixels / displayMetrics.density;
        float widthFloat = (float)displayMetrics.widthPixels / displayMetrics.density;
        String height = "'" + Float.toString(heightFloat) + "'";
        String width = "'" + Float.toString(widthFloat) + "'";
        // Height is sent before width, the reverse of setScreenSize.
        sendCommand(MRAIDBridgeOutboundCommand.SetMaxSize, height, width);
    }

    /**
     * <p>Sends the screen size of the device, in dips, to the webView.</p>
     *
     * @param clientContext The context.
     */
    void setScreenSize(Context clientContext) {
        List<Float> size = getScreenSize(clientContext);
        float width = size.get(0);
        String height = "'" + Float.toString(size.get(1)) + "'";
        String widthString = "'" + Float.toString(width) + "'";
        // Width is sent before height, matching the [width, height] order of getScreenSize.
        sendCommand(MRAIDBridgeOutboundCommand.SetScreenSize, widthString, height);
    }

    /**
     * <p>Sends a sizeChange event with the webView's size in dips if both dimensions are bigger than 0.
     */
    public boolean fireSizeChangeEvent(MRAIDWebView webView) {
        // The bridge is taken from the passed view, so the event goes through that view's bridge
        // and its ready state, not necessarily this instance's.
        MRAIDBridge mraidBridge = webView.getBridge();
        float heightFloat;
        float widthFloat;
        JSONObject sizeObject;
        sizeObject = null;

        if (webView != null && mraidBridge != null) {
            widthFloat = Dips.pixelsToFloatDips(webView.getWidth(), webView.getContext());
            heightFloat = Dips.pixelsToFloatDips(webView.getHeight(), webView.getContext());

            // Before layout, the view measures 0 x 0. Nothing is sent then and false is returned,
            // so a caller can retry after layout.
            if (widthFloat > 0 && heightFloat > 0) {
                sizeObject = createJsonForSizechange(widthFloat, heightFloat);
            }

            if (sizeObject != null) {
                JSONObject bundle = sizeObject;
                mraidBridge.sendChangeEvent(bundle.toString());

                return true;
            }
        }
        return false;
    }

    /**
     * <p>Construct JSON from available size.
     */
    public JSONObject createJsonForSizechange(float widthFloat, float heightFloat) {
        // The sizeChange value is the inner object serialised to a string, not a nested object.
        // Width 320 and height 50 give {"sizeChange":"{\"width\":320,\"height\":50}"}. On a
        // JSONException the bundle is returned as far as it was filled.
        JSONObject sizeObject = new JSONObject();
        JSONObject bundle = new JSONObject();
        try {
            sizeObject.put("width", widthFloat);
            sizeObject.put("height", heightFloat);
            bundle.put("sizeChange", sizeObject.toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return bundle;
    }

    /**
     * <p>Gets the current screen size for this device to be passed with {@link #setScreenSize(Context)}</p>
     *
     * @param clientContext The context whose display metrics are used.
     * @return The current screen size in dips as an ArrayList of Floats: [width, height]
     */
    ArrayList<Float> getScreenSize(Context clientContext) {
        ArrayList<Float> size = new ArrayList<>();
        clientContext.getResources();
        DisplayMetrics displayMetrics = clientContext.getResources().getDisplayMetrics();
        float heightFloat = (float)displayMetrics.heightPixels / displayMetrics.density;
        float widthFloat = (float)displayMetrics.widthPixels / displayMetrics.density;
        size.add(widthFloat);
        size.add(heightFloat);
        return size;
    }

    /**
     * <p>Sends a changeEvent to the ad's webView to fire mraid change events.</p>
     *
     * @param changeEventJson The json properties
     */
    public void sendChangeEvent(String changeEventJson) {
        // The JSON text is inserted unquoted, so it must form a valid JavaScript expression such
        // as an object literal.
        sendCommand(MRAIDBridgeOutboundCommand.FireChangeEvent, changeEventJson);
    }

    /**
     * <p>Sends an errorEvent to the ad's webView to fire mraid error events.</p>
     *
     * @param errorEventString The error parameter passed to the event
     */
    public void sendErrorEvent(String errorEventString) {
        // The string is inserted verbatim. Callers pass it through
        // encodeAndQuoteAsJavascriptParameter so it arrives as a quoted string.
        sendCommand(MRAIDBridgeOutboundCommand.FireErrorEvent, errorEventString);
    }

    /**
     * <p>Sends data to the webView's fireEvent handler where the data passed in is any String that
     * likely represents a json object, base64 encoded structure or any other String encapsulation of
     * potentially structured or serializable data objects. This is used for providing the cached
     * data pulled from local storage.</p>
     *
     * @param callbackId The callbackId identifying this return action to the webView
     * @param action     The action to preface to the fireEvent
     * @param data       The data to pass down into the webView to be interpreted as an argument
     */
    void sendData(final String action, final String data, final String callbackId) {
        // The action is quoted as a string. The builder's JSON is passed unquoted as an object
        // literal carrying callbackId and data.
        String actionParameter = encodeAndQuoteAsJavascriptParameter(action);
        JSONObjectBuilder jsonObjectBuilder = new JSONObjectBuilder();
        jsonObjectBuilder.put(MRAIDBridgeParameter.CallbackId, callbackId);
        jsonObjectBuilder.put(MRAIDBridgeParameter.Data, data);
        sendCommand(MRAIDBridgeOutboundCommand.FireEvent, actionParameter, jsonObjectBuilder.toString());
    }

    /**
     * This overload nests structured data as an object rather than as a string.
     */
    void sendData(final String action, final JSONObject data, final String callbackId) {
        String actionParameter = encodeAndQuoteAsJavascriptParameter(action);
        JSONObjectBuilder jsonObjectBuilder = new JSONObjectBuilder();
        jsonObjectBuilder.put(MRAIDBridgeParameter.CallbackId, callbackId);
        jsonObjectBuilder.put(MRAIDBridgeParameter.Data, data);
        sendCommand(MRAIDBridgeOutboundCommand.FireEvent, actionParameter, jsonObjectBuilder.toString());
    }

    void sendCommand(final String command) {
        // With null parameters the call has no arguments, for example
        // window.mraidbridge.nativeCallComplete().
        this.sendCommand(command, (String[])null);
    }

    /**
     * <p>Calls window.mraidbridge.command(parameters) in the webView, once the bridge is ready.
     *
     * @param command
     * @param parameters
     */
    private void sendCommand(final String command, final String... parameters) {
        // Until setReady(true), every outbound command is dropped, not queued. Events raised
        // before that point, NativeCallComplete included, never reach the ad.
        if (!mIsReady) {
            return;
        }

        // Parameters are joined raw with commas, so each must already be a JavaScript literal. For
        // example, setMaxSize passes '640.0' and '360.0', giving
        // javascript:window.mraidbridge.setMaxSize('640.0','360.0').
        String parameterString = parameters == null || parameters.length == 0 ? "" :
                                 TextUtils.join(",", parameters);

        String url = "javascript:window.mraidbridge." + command + "(" + parameterString + ")";

        mWebView.loadUrl(url);
    }

    private MRAIDDelegate getDelegate() {
        return mWebView.getDelegate();
    }

    /**
     * <p>Handles all MRAIDBridge commands and executes the necessary native logic for the command.</p>
     *
     * @param scheme  The scheme portion of the mraid URL.
     * @param type    The type portion of the mraid URL.
     * @param command The full mraid command.
     * @return true if 'mraid' was found as the scheme.
     */
    private boolean handleCommand(String scheme, String type, Uri command) {
        // Every mraid: host returns true, including unknown ones, so mraid: URLs never reach the
        // extension or internal handlers.
        if (!MRAIDBridgeScheme.Mraid.equals(scheme)) {
            return false;
        }
        // Close is a separate if, not part of the else-if chain below. An Expanded view collapses
        // back to Default instead of closing. Any other state asks the delegate to close.
        if (MRAIDBridgeInboundCommand.Close.equals(type)) {
            if (mWebView.getViewState() == MRAIDWebView.ViewState.Expanded) {
                getDelegate().collapse(mWebView);
                mWebView.setViewState(MRAIDWebView.ViewState.Default);
            } else {
                getDelegate().close(mWebView);
            }

            // A Resized view is reset to Default after the delegate close call.
            if (mWebView.getViewState() == MRAIDWebView.ViewState.Resized) {
                mWebView.setViewState(MRAIDWebView.ViewState.Default);
            }
        }
        if (MRAIDBridgeInboundCommand.SetOrientationProperties.equals(type)) {
            String orientationPropertiesString = command.getQueryParameter(MRAIDBridgeParameter.OrientationParams);
            if (!TextUtils.isEmpty(orientationPropertiesString)) {
                try {
                    // A parse failure is only logged and keeps the previous orientation
                    // properties. An empty parameter also reports an error event to the ad.
                    mWebView.orientationProperties = new JSONObject(orientationPropertiesString);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception parsing mraid.setOrientationProperties parameters " + orientationPropertiesString, e);
                }
            } else {
                Log.e(LOG_TAG, "mraid_ext.setOrientationProperties called empty type");
                sendErrorEvent(encodeAndQuoteAsJavascriptParameter("mraid_ext.setOrientationProperties called empty type"));
            }
        } else if (MRAIDBridgeInboundCommand.Expand.equals(type)) {
            // Expand is honoured only for an Inline placement in the Default state. Otherwise it
            // is ignored, though the URL is still consumed.
            if (mWebView.getPlacementType() == MRAIDWebView.PlacementType.Inline) {

                if (mWebView.getViewState() == MRAIDWebView.ViewState.Default) {
                    String urlString = command.getQueryParameter(MRAIDBridgeParameter.URL);
                    // With no url, this is a one-part expand. The state becomes Expanded only when
                    // the delegate accepts. A two-part expand leaves the view state unchanged
                    // here.
                    if (TextUtils.isEmpty(urlString)) {
                        // One part expand - just expand
                        boolean canHandleExpand = getDelegate().expand(mWebView);
                        if (canHandleExpand) {
                            mWebView.setViewState(MRAIDWebView.ViewState.Expanded);
                        } else {
                            Log.w(LOG_TAG, "mraid.expand (1-part) not handled by delegate");
                        }
                    } else {
                        // Two part expand - open the given url as MRAID
                        getDelegate().openMRAID(mWebView, urlString);
                    }
                }
            }
        } else if (MRAIDBridgeInboundCommand.Resize.equals(type)) {
            String resizeParametersString = command.getQueryParameter(MRAIDBridgeParameter.Resize);
            if (!TextUtils.isEmpty(resizeParametersString)) {
                JSONObject resizeParameters = null;
                try {
                    resizeParameters = new JSONObject(resizeParametersString);
                } catch (JSONException e) {
                    String errorString = "Exception parsing mraid_ext.Resize parameters" + resizeParametersString;
                    Log.e(LOG_TAG, errorString, e);
                    sendErrorEvent(encodeAndQuoteAsJavascriptParameter(errorString));
                }
                // The state becomes Resized only when the delegate reports that it handled the
                // resize.
                boolean canHandleResize = getDelegate().resize(mWebView, resizeParameters, this);
                if (canHandleResize) {
                    mWebView.setViewState(MRAIDWebView.ViewState.Resized);
                }
            } else {
                Log.e(LOG_TAG, "mraid_ext.Resize called empty type");
            }
        } else if (MRAIDBridgeInboundCommand.Open.equals(type)) {
            // Try to handle open full-screen ad like clickThroughs
            boolean canHandleShowFullscreenAd = getDelegate().showFullscreenAd(mWebView);
            // The url is opened only when the delegate declines the full-screen ad. That route
            // takes precedence even when a url is given.
            if (!canHandleShowFullscreenAd) {
                String urlString = command.getQueryParameter(MRAIDBridgeParameter.URL);
                if (!TextUtils.isEmpty(urlString)) {
                    getDelegate().openURL(mWebView, urlString);
                } else {

                    Log.e(LOG_TAG, "mraid.open called with empty url");
                }
            }
        } else if (MRAIDBridgeInboundCommand.UseCustomClose.equals(type)) {
            // UseCustomClose
            String toString = command.getQueryParameter(MRAIDBridgeParameter.ShouldUseCustomClose);
            // A missing value, or anything other than "true" ignoring case, parses as false.
            boolean canUseCustomClose = Boolean.parseBoolean(toString);
            getDelegate().useCustomClose(mWebView, canUseCustomClose);
        } else if (MRAIDBridgeInboundCommand.PlayVideo.equals(type)) {
            String urlString = command.getQueryParameter(MRAIDBridgeParameter.URL);
            // The callback is created first so that every failure path reports back through
            // FireVideoCompletedEvent, carrying a message.
            MRAIDBridgePlayVideoCallback callback = new MRAIDBridgePlayVideoCallback();
            if (!TextUtils.isEmpty(urlString)) {
                boolean canHandlePlayVideo = getDelegate().playVideo(mWebView, urlString, callback);
                if (!canHandlePlayVideo) {
                    Log.w(LOG_TAG, "Delegate did not handle mraid.playVideo " + urlString);
                    callback.onComplete(false, "Delegate did not playVideo");
                }
            } else {
                Log.w(LOG_TAG, "mraid.playVideo called with invalid url " + urlString);
                callback.onComplete(false, "URL was empty");
            }
        }
        return true;
    }

    /**
     * <p>Sends the current position of the ad to the webView.</p>
     */
    public void setCurrentPosition(String x, String y, String width, String height) {
        sendCommand(MRAIDBridgeOutboundCommand.SetCurrentPosition, x, y, width, height);
    }

    /**
     * <p>Handles all MRAIDBridge extension commands and executes the necessary native
     * logic for the command. This is used by the mraid_ext specification for things
     * like privacy consent reporting, notifications of ad start/finish, credits and
     * reporting.</p>
     *
     * @param scheme  The scheme portion of the mraid URL.
     * @param type    The type portion of the mraid URL.
     * @param command The full mraid command.
     * @return true if 'mraidext' was found as the scheme - if mExtensionEnabled is false
     * when handleExtensionCommand() is called, it will absorb/ignore all calls and not process
     * any new commands that trigger this method to be invoked (until mExtensionEnabled
     * goes true).
     */
    private boolean handleExtensionCommand(String scheme, String type, Uri command) {
        if (!MRAIDBridgeScheme.MraidExternal.equals(scheme)) {
            return false;
        }

        if (!mExtensionEnabled) {
            // Consumed but ignored, so the URL does not fall through to the internal handler or
            // load as a page.
            return true; // swallow all calls while extensions are disabled
        }

        if (MRAIDBridgeInboundCommand.Start.equals(type)) {
            mWebView.onStart();
        } else if (MRAIDBridgeInboundCommand.FailedToStart.equals(type)) {
            mWebView.onFailedToStart();
        } else if (MRAIDBridgeInboundCommand.Credit.equals(type)) {
            String payload = command.getQueryParameter(MRAIDBridgeParameter.Payload);
            String signature = command.getQueryParameter(MRAIDBridgeParameter.Signature);
            getDelegate().credit(mWebView, payload, signature);
        } else if (MRAIDBridgeInboundCommand.Finish.equals(type)) {
            getDelegate().close(mWebView);
        } else if (MRAIDBridgeInboundCommand.Toast.equals(type)) {
            String toastMessage = command.getQueryParameter(MRAIDBridgeParameter.Message);
            int toastDuration = parseIntSafe(command.getQueryParameter(MRAIDBridgeParameter.Duration));
            // parseIntSafe maps a missing or non-numeric duration to 0. This one check therefore
            // rejects absent, invalid, zero and negative durations.
            if (!TextUtils.isEmpty(toastMessage) && toastDuration > 0) {
                getDelegate().toast(mWebView, toastMessage, toastDuration);
            } else {
                Log.e(LOG_TAG, "mraid_ext.toast called invalid message " + toastMessage + " or duration " + toastDuration);
            }
        } else if (MRAIDBridgeInboundCommand.Report.equals(type)) {
            String reportType = command.getQueryParameter(MRAIDBridgeParameter.Type);
            if (!TextUtils.isEmpty(reportType)) {
                // Convert the encoded json params to a JSONObject
                JSONObject params = null;
                String paramString = command.getQueryParameter(MRAIDBridgeParameter.Params);
                if (!TextUtils.isEmpty(paramString)) {
                    try {
                        params = new JSONObject(paramString);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Exception parsing mraid_ext.report parameters " + paramString, e);
                    }
                }

                // A missing or unparseable params value still reaches the delegate as an empty
                // object, never null.
                if (params == null) {
                    params = new JSONObject();
                }

                // Handle the gdpr_consent calls.
                if (reportType.toLowerCase().equals(EXT_PRIVACY_REPORT_TYPE)) {

                    try {

                        // The reported 'version' acts as a flag: anything greater than zero is an opt in.
                        long versionNumber = params.getLong("version");
                        Long version = versionNumber;
                        params.put("versionString", String.valueOf(version));

                        // Record the user action.
                        String action = versionNumber > 0 ?
                                        EXT_PRIVACY_REPORT_ACTION_VALUE_OPTIN : EXT_PRIVACY_REPORT_ACTION_VALUE_OPTOUT;
                        params.put(EXT_PRIVACY_REPORT_ACTION_KEY, action);

                        // Deliver the new value when the user changes the state.
                        PrivacyConsent.getInstance().updateVersion(version);

                        getDelegate().reportAdConsent(params);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Exception parsing mraid_ext.report 'EXT_PRIVACY_REPORT_TYPE' parameters " + paramString, e);
                    }
                } else {
                    getDelegate().report(mWebView, reportType, params);
                }
            } else {
                Log.e(LOG_TAG, "mraid_ext.report called empty type");
            }
        } else if (MRAIDBridgeInboundCommand.Proceed.equals(type)) {
            getDelegate().proceed(mWebView);
        }
        return true;
    }

    /**
     * <p>Handles all MRAIDBridge internal commands and executes the necessary native
     * logic for the command. This is used for requests to get/set/remove cached data
     * from native code and for showing facebook request dialogs.</p>
     *
     * @param scheme  The scheme portion of the mraid URL.
     * @param type    The type portion of the mraid URL.
     * @param command The full mraid command.
     * @return true if 'mraidinternal' was found as the scheme
     */
    private boolean handleInternalCommand(String scheme, String type, Uri command) {
        if (!MRAIDBridgeScheme.MraidInternal.equals(scheme)) {
            return false;
        }

        if (!mInternalEnabled) {
            // Consumed but ignored while internal commands are disabled, as with extension
            // commands.
            return true; // swallow all calls while internal commands are disabled
        }

        if (MRAIDBridgeInboundCommand.CacheGet.equals(type)) {
            MRAIDCache cache = mWebView.getCache();
            String callbackId = command.getQueryParameter(MRAIDBridgeParameter.CallbackId);
            String key = command.getQueryParameter(MRAIDBridgeParameter.Key);
            // A reply needs a callbackId to be routed. When the id is present but the cache or key
            // is missing, the ad still gets a reply with null data, so its callback fires. Without
            // an id, nothing can be returned and the request is only logged.
            if (cache != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(callbackId)) {
                // callbackId tells the webviews fireEvent where to route the data back through.
                MRAIDBridgeCacheGetCallback cacheGetCallback = new MRAIDBridgeCacheGetCallback(callbackId);
                cache.cacheGet(mWebView.getContext(), key, cacheGetCallback);
            } else if (!TextUtils.isEmpty(callbackId)) {
                if (cache == null) {
                    Log.w(LOG_TAG, "mraid_internal.cacheGet called but the cache is null");
                } else {
                    Log.w(LOG_TAG, "mraid_internal.cacheGet called with invalid key " + key);
                }
                // Return an empty MRAIDBridgeCacheGetCallback.
                new MRAIDBridgeCacheGetCallback(callbackId).onComplete(null);
            } else {
                Log.e(LOG_TAG, "mraid_internal.cacheGet called with no callbackId");
            }
        } else if (MRAIDBridgeInboundCommand.CacheSet.equals(type)) {
            MRAIDCache cache = mWebView.getCache();
            String key = command.getQueryParameter(MRAIDBridgeParameter.Key);
            String data = command.getQueryParameter(MRAIDBridgeParameter.Value);
            // An empty value is rejected like a missing one, so an empty string can never be
            // stored. Clearing an entry goes through cacheRemove.
            if (cache != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(data)) {
                cache.cacheSet(mWebView.getContext(), key, data);
            } else if (cache == null) {
                Log.w(LOG_TAG, "mraid_internal.cacheSet called but the cache is null");
            } else {
                Log.w(LOG_TAG, "mraid_internal.cacheSet called with invalid key " + key + " or value " + data);
            }
        } else if (MRAIDBridgeInboundCommand.CacheRemove.equals(type)) {
            MRAIDCache cache = mWebView.getCache();
            String key = command.getQueryParameter(MRAIDBridgeParameter.Key);
            if (cache != null && !TextUtils.isEmpty(key)) {
                cache.cacheRemove(mWebView.getContext(), key);
            } else if (cache == null) {
                Log.w(LOG_TAG, "mraid_internal.cacheRemove called but the cache is null");
            } else {
                Log.w(LOG_TAG, "mraid_internal.cacheRemove called with invalid key " + key);
            }
        } else if (MRAIDBridgeInboundCommand.ShowFacebookRequestDialog.equals(type)) {
            String parameterString = command.getQueryParameter(MRAIDBridgeParameter.Params);
            Map<String, String> parameters = null;
            try {
                // A missing params value parses as empty text, which fails like malformed JSON.
                JSONObject jsonObject = new JSONObject(parameterString != null ? parameterString : "");
                parameters = new HashMap<>();
                for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String value = jsonObject.optString(key);
                    // optString returns an empty string for a missing key, never null. Every key
                    // is kept, with non-string values in their string form.
                    if (value != null) {
                        parameters.put(key, value);
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Exception parsing mraid.showFacebookRequestDialog parameters " + parameterString, e);
            }
            String callbackId = command.getQueryParameter(MRAIDBridgeParameter.CallbackId);
            MRAIDDelegate.FacebookRequestDialogCallback callback = new MRAIDBrdigeFacebookRequestDialogCallback(callbackId);
            // The dialog needs both a callbackId and parsed parameters. If either is missing,
            // nothing is sent back to the ad. If the delegate declines, an error reply is sent
            // through the same callback.
            if (TextUtils.isEmpty(callbackId)) {
                Log.e(LOG_TAG, "mraid_internal.showFacebookRequestDialog called with no callbackId");
            } else if (parameters == null) {
                Log.e(LOG_TAG, "Unable to showFacebookRequestDialog for parameters " + parameters);
            } else if (!getDelegate().showFacebookRequestDialog(parameters, callback)) {
                callback.onComplete(null, null, "MRAIDDelegate does not support facebook requests");
            }
        }

        return true;
    }

    /**
     * Returns 0 for null or any text Integer.parseInt rejects. "2000" gives 2000, while "2.5", ""
     * and values outside the int range give 0.
     */
    static int parseIntSafe(String duration) {
        int result = 0;
        if (duration != null) {
            try {
                result = Integer.parseInt(duration);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Exception parsing integer " + duration, e);
            }
        }
        return result;
    }


    /**
     * <p>Escapes characters like quote marks, backslashes and control characters, which would
     * interfere with putting the message in a quoted javascript string.</p>
     *
     * @param input A string which may contain characters which must be escaped to be
     *              enclosed in a single quoted javascript string
     * @return The escaped string enclosed in single quotes
     */
    public static String encodeAndQuoteAsJavascriptParameter(String input) {
        // The result is meant to sit inside single quotes in a javascript: URL. For example, it's
        // becomes 'it\'s' and a line break becomes \n. Every occurrence is escaped, backslashes
        // first so that the escapes added after them stay as they are.
        String escaped;
        escaped = input.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t").replace("\b", "\\b").replace("\f", "\\f");
        return "'" + escaped + "'";
    }

    private class SendDataRunnable implements Runnable {
        private String mAction;
        private JSONObject mData;
        private String mCallbackId;

        SendDataRunnable(String action, JSONObject data, String callbackId) {
            super();
            this.mAction = action;
            this.mData = data;
            this.mCallbackId = callbackId;
        }

        @Override
        public void run() {
            MRAIDBridge.this.sendData(this.mAction, this.mData, this.mCallbackId);
        }
    }

    /**
     * <p>MRAIDBridgeCacheGetCallback is a callback object that is instantiated inside MRAIDBridge
     * and passed into the cache to allow completion of the reading, and then push back the
     * data from inside the callback object when the cache has finished reading.</p>
     *
     */
    class MRAIDBridgeCacheGetCallback implements
                                     CompletionBlock<String> {
        private final String mCallbackId;

        public MRAIDBridgeCacheGetCallback(String callbackId) {
            super();
            mCallbackId = callbackId;
        }

        @Override
        public void onComplete(String data) {
            // The data may be null when the request could not be served. The callbackId still
            // routes the reply to the waiting caller.
            MRAIDBridge.this.sendData(MRAIDBridgeSendDataAction.CacheGetCompleted, data, mCallbackId);
        }
    }

    class MRAIDBridgePlayVideoCallback implements MRAIDDelegate.PlayVideoCallback {

        public MRAIDBridgePlayVideoCallback() {
            super();
        }

        @Override
        public void onComplete(boolean success, String message) {
            // Success fires the event with no argument. Failure passes one quoted message, with a
            // default when none is given.
            if (success) {
                MRAIDBridge.this.sendCommand(MRAIDBridgeOutboundCommand.FireVideoCompletedEvent);
            } else {

                String[] param = {
                                     MRAIDBridge.encodeAndQuoteAsJavascriptParameter(message == null ? "Unknown failure" : message)
                                 };
                MRAIDBridge.this.sendCommand(MRAIDBridgeOutboundCommand.FireVideoCompletedEvent, param);
            }
        }
    }

    class MRAIDBrdigeFacebookRequestDialogCallback implements MRAIDDelegate.FacebookRequestDialogCallback {
        private final String mCallbackId;

        public MRAIDBrdigeFacebookRequestDialogCallback(String callbackId) {
            super();
            mCallbackId = callbackId;
        }

        @Override
        public void onComplete(String requestId, List<String> to, String error) {
            JSONObjectBuilder params = new JSONObjectBuilder();
            // An error takes precedence over a requestId. When both are null, the reply still
            // carries an error, so the ad never gets an empty result.
            if (error != null) {
                params.put(MRAIDBridgeParameter.Error, error);
            } else if (requestId != null) {
                params.put(MRAIDBridgeParameter.RequestId, requestId);
                params.put(MRAIDBridgeParameter.To, new JSONArray(to));
            } else {
                params.put(MRAIDBridgeParameter.Error, "No requestId");
            }

            MRAIDBridge.this.sendData(MRAIDBridgeSendDataAction.ShowFacebookRequestDialogCompleted, params.getJSONObject(), mCallbackId);
        }
    }
}
