/*
 * Chooses and builds the instrumentor that rewrites one dex method, and supplies the rewriting
 * both steps share. The static factory `create` tests the method's name-plus-parameter descriptor,
 * its class flags and its defining class against fixed cases, and falls back to registry class or
 * interface info. Instrumenting then takes two halves. `createMovedMethod` copies the original
 * body into a new method named by `signature`. `createEntryImplementation` replaces the original
 * body with a stub that logs, loads the method key into register 0 and invokes the moved copy. The
 * register layout is computed in `createEntryImplementation` and kept in fields that
 * `getRegisterOffset` reads afterwards.
 */
package belnodor.instrumentors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belnodor.instrument.BaseInstrumentor;
import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationReport;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationType;
import com.safedk.appwrapper.dexInstrumentors.MethodInfo;
import com.safedk.appwrapper.dexInstrumentors.MethodMetadata;

import belnodor.dex.DexAccessFlag;
import belnodor.dex.DexOpcode;
import belnodor.iface.MethodCode;
import belnodor.iface.MethodItem;
import belnodor.immutable.MethodCodeImpl;
import belnodor.immutable.MethodItemImpl;
import belnodor.immutable.MethodParameterImpl;
import belnodor.instruction.InstructionFactory;
import belnodor.reference.MethodRef;
import belnodor.reference.StringRef;
import belnodor.registry.ClassInfo;
import belnodor.registry.ClassNameTracker;
import belnodor.registry.ClassRegistry;
import belnodor.registry.MethodRegistry;
import belnodor.util.DexNames;

/**
 * Base class for instrumenting dex methods.
 */
public abstract class MethodInstrumentor extends BaseInstrumentor {

	/**
	 * Factory handed to `addMoveResult` and `addReturn` when the stub copies the moved method's
	 * result and returns it.
	 */
	protected InstructionFactory registers = InstructionFactory.DEFAULT;
	/**
	 * The method being instrumented: its definition, its owning class, its registry key and the
	 * class-kind flags that `create` tests.
	 */
	protected MethodInfo info;


	/**
	 * The signature that will be used for the new method 
	 */
	String signature;
	/**
	 * Tag passed to the instrumentation report. It stays null unless a subclass or same-package
	 * code assigns it.
	 */
	String logTag = null;
	/**
	 * Set only by the constructor. When true, `createEntryImplementation` hands back the untouched
	 * original code and `createMovedMethod` returns null.
	 */
	private boolean disabled = false;

	/**
	 * The first register used by the generated entry code.
	 */
	private int startRegister = 0;


	/**
	 * The register count of the generated entry implementation.
	 */
	private int newMethod = 0;

	/**
	 * Create the method instrumentor.
	 * @param method
	 * @return
	 */
	public static MethodInstrumentor create(MethodInfo method) {

		// Stays null when no case below matches, and null tells the caller to leave the method
		// uninstrumented.
		MethodInstrumentor methodClassInstrumentor = null;
		
		// Method name joined to its parameter descriptor with no return type, e.g. `onNewIntent`
		// taking an Intent gives "onNewIntent(Landroid/content/Intent;)", the exact form the
		// string comparisons below expect.
		String name = method.definition.getName() + DexNames.getParameterDescriptor(method.definition);
		String methodClass = DexNames.toClassName(method.classDef.getType());
		// The class is recorded with the tracker for every method examined, before any match is
		// known.
		ClassNameTracker.getInstance().track(methodClass);

		//specific cases
		if (method.isActivity && name.equals("onNewIntent(Landroid/content/Intent;)")) {
			// These first cases rely only on the method's own name and class flags, so they apply
			// whether or not the method overrides a parent method.
			methodClassInstrumentor = new ActivityNewIntentInstrumentor(method);
		} else if (method.isActivity && name.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
			methodClassInstrumentor = new ActivityTouchInstrumentor(method, "Activity dispatchTouchEvent", false, "activityOnTouch");
		} else if (method.isWebViewClient && name.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)")) {
			methodClassInstrumentor = new WebViewShouldOverrideUrlInstrumentor(method, "WebViewClient shouldOverrideUrlLoading", false);
		} else if (method.isWebViewClient && name.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)")) {
			methodClassInstrumentor = new WebViewShouldOverrideUrlHeadersInstrumentor(method, "WebViewClient shouldOverrideUrlLoadingWithHeaders", false);
		} else if (method.isWebChromeClient && name.equals("onCreateWindow(Landroid/webkit/WebView;ZZLandroid/os/Message;)")) {
			methodClassInstrumentor = new WebViewCreateWindowInstrumentor(method);
		} else if (method.isView && name.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
			methodClassInstrumentor = new ViewTouchInstrumentor(method, "View dispatchTouchEvent", false);
		} else if (method.isViewGroup && 
				method.definition.toString().contains("Lcom/amazon/device/ads") &&
				name.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)")) {
			methodClassInstrumentor = new ViewGroupInterceptTouchInstrumentor(method, "ViewGroup onInterceptTouchEvent");
		} else if (methodClass.contains("com/braze/ui/inappmessage/") && name.equals("addInAppMessageViewToViewGroup(Landroid/view/ViewGroup;Lcom/braze/models/inappmessage/IInAppMessage;Landroid/view/View;Lcom/braze/ui/inappmessage/listeners/IInAppMessageViewLifecycleListener;)")) {
			methodClassInstrumentor = new BrazeViewAddedInstrumentor(method, "Braze viewAddedToViewGroupByExternalLib");
		} else {
			//class-based cases
			methodClassInstrumentor = createFromClassInfo(method);
		}
		
		// The second chain runs only when the first chain and its class-info fallback produced
		// nothing, and only for methods that override a super method.
		if (methodClassInstrumentor == null && method.superMethod != null) {
			//check parent class. 
			String parentName = MethodRegistry.getInstance().getParentClassName(method.methodKey);
			// The parent class's registry entry must be enabled, otherwise the method stays
			// uninstrumented and null is returned.
			if (MethodRegistry.getInstance().getEntry(parentName).isEnabled()) {
			
			String thisMethodName = method.definition.getName();
			// `thisName` is built the same way as `name`, and the chain below compares against
			// both. `thisClassName` is the dex descriptor form ("Lpkg/Cls;") that the `equals` and
			// `startsWith` checks expect.
			String thisName = thisMethodName + DexNames.getParameterDescriptor(method.definition);
			String thisClassName = method.definition.getDefiningClass();
			String thisTypeName = DexNames.toClassName(method.classDef.getType());
			// The type is tracked again under the same normalized name already tracked above.
			ClassNameTracker.getInstance().track(thisTypeName);


			if (method.isActivity && thisName.equals("onCreate(Landroid/os/Bundle;)")) {
				methodClassInstrumentor = new ActivityCreateInstrumentor(method);
			} else if (method.isActivity && thisName.equals("onNewIntent(Landroid/content/Intent;)")) {
				methodClassInstrumentor = new ActivityNewIntentInstrumentor(method);
			} else if (method.isActivity && thisName.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
				methodClassInstrumentor = new ActivityTouchInstrumentor(method, "Activity dispatchTouchEvent", false, "activityOnTouch");			
			} else if (method.isWebViewClient && thisName.equals("onLoadResource(Landroid/webkit/WebView;Ljava/lang/String;)")) {
				methodClassInstrumentor = new WebViewLoadResourceInstrumentor(method, "WebViewClient onLoadResource", false);
			} else if (method.isWebViewClient && thisName.equals("shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)")) {
				methodClassInstrumentor = new WebViewInterceptRequestInstrumentor(method, "WebViewClient shouldInterceptRequest", false);
			} else if (method.isWebViewClient && thisName.equals("shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)")) {
				methodClassInstrumentor = new WebViewInterceptRequestHeadersInstrumentor(method, "WebViewClient shouldInterceptRequestWithHeaders", false);
			} else if (method.isWebViewClient && thisName.equals("onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)")) {
				methodClassInstrumentor = new WebViewPageStartedInstrumentor(method, "WebViewClient onPageStarted", false);
			} else if (method.isWebViewClient && thisName.equals("onReceivedError(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)")) {
				methodClassInstrumentor = new WebViewReceivedErrorInstrumentor(method, "WebViewClient onReceivedError", false);
			} else if (method.isWebViewClient && thisName.equals("onReceivedError(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)")) {
				methodClassInstrumentor = new WebViewReceivedErrorRequestInstrumentor(method, "WebViewClient onReceivedError", false);
			} else if (method.isWebViewClient && thisName.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)")) {
				methodClassInstrumentor = new WebViewShouldOverrideUrlInstrumentor(method, "WebViewClient shouldOverrideUrlLoading", false);
			} else if (method.isWebViewClient && thisName.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)")) {
				methodClassInstrumentor = new WebViewShouldOverrideUrlHeadersInstrumentor(method, "WebViewClient shouldOverrideUrlLoadingWithHeaders", false);
			} else if (method.isWebChromeClient && thisName.equals("onCreateWindow(Landroid/webkit/WebView;ZZLandroid/os/Message;)")) {
				methodClassInstrumentor = new WebViewCreateWindowInstrumentor(method);
			} else if (method.isWebChromeClient && 
					thisName.equals("onConsoleMessage(Landroid/webkit/ConsoleMessage;)") && 
					method.definition.toString().contains("Lcom/chartboost/sdk")) {
				methodClassInstrumentor = new ChartboostConsoleMessageInstrumentor(method);
			} else if (method.isCompletionListener && thisName.equals("onCompletion(Landroid/media/MediaPlayer;)")) {
				methodClassInstrumentor = new MediaCompletionInstrumentor(method, "MediaPlayer.OnCompletionListener onCompletion", false);
			} else if (method.isClickListener && (method.definition.toString().contains("Lcom/fyber/inneractive/sdk") ||
					method.definition.toString().contains("Lcom/bytedance/sdk/openadsdk") ||
					method.definition.toString().contains("Lcom/inmobi/media")) && thisName.equals("onClick(Landroid/view/View;)")) {
				methodClassInstrumentor = new OnClickInstrumentor(method, "View.OnClickListener onClick", false);
			} else if (method.isTouchListener && (method.definition.toString().contains("Lcom/fyber/inneractive/sdk") ||
					method.definition.toString().contains("Lcom/bytedance/sdk/openadsdk") ||
					method.definition.toString().contains("Lcom/inmobi/media")) && thisName.equals("onTouch(Landroid/view/View;Landroid/view/MotionEvent;)")) {
				methodClassInstrumentor = new OnTouchInstrumentor(method, "View.OnTouchListener onTouch", false);
			} else if (method.isView && thisName.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
				methodClassInstrumentor = new ViewTouchInstrumentor(method, "WebView dispatchTouchEvent", false);
			} else if (method.isViewGroup && 
					thisName.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)") &&
							(method.definition.toString().contains("Lcom/bytedance/sdk") ||
					method.definition.toString().contains("Lcom/amazon/device/ads"))) {
				methodClassInstrumentor = new ViewGroupInterceptTouchInstrumentor(method, "ViewGroup onInterceptTouchEvent");		
			} else {
				// Several branches from here return directly instead of assigning the local, which
				// ends `create` at once and skips every later case.
				if (method.isExoPlayer) {
					// `contains` checks the whole name and descriptor string, so any method whose
					// name or parameter types include "start" (or, below, "release") matches.
					if (thisName.contains("start")) {
						return new ExoPlayerStartInstrumentor(method,"Line ExoPlayer Start  ", false);     
					}
					if (thisName.contains("release")) {
						return new ExoPlayerReleaseInstrumentor(method,"Line ExoPlayer Stop ", false);     
					}
				}
				if (thisClassName.equals("Lcom/applovin/mediation/ads/MaxAdView;") && thisMethodName.equals("<init>")) {
					methodClassInstrumentor = new MaxAdViewInstrumentor(method);    	
				} else if (thisClassName.equals("Lcom/applovin/mediation/nativeAds/MaxNativeAdView;") && thisMethodName.equals("<init>")) {
					methodClassInstrumentor = new MaxNativeAdViewInstrumentor(method); 
				} else if (thisClassName.equals("Lcom/applovin/mediation/nativeAds/MaxNativeAdLoader;") && thisMethodName.equals("render")) {
					methodClassInstrumentor = new MaxNativeAdRenderInstrumentor(method); 
				} else if ((thisClassName.equals("Lcom/applovin/mediation/adapters/ByteDanceMediationAdapter$RewardedAdListener;")  && 
						(thisMethodName.equals("onVideoComplete") || thisMethodName.equals("onSkippedVideo"))) ||
						(thisClassName.equals("Lcom/applovin/mediation/adapters/ByteDanceMediationAdapter$InterstitialAdListener;")  && 
								(thisMethodName.equals("onVideoComplete") || thisMethodName.equals("onSkippedVideo")))) {
					// The label joins a class prefix, the listener kind picked by whether the
					// class name contains "Rewarded", and the method name, e.g.
					// "...RewardedAdListener onSkippedVideo".
					methodClassInstrumentor = new RewardedVideoCompleteInstrumentor(method,"ByteDanceMediationAdapter." + 
									(thisClassName.contains("Rewarded") ? "RewardedAdListener " : "InterstitialAdListener ") + 
									thisMethodName, false);  			
				} else {
					// The method must be a JavaScript interface according to the class registry
					// and must also belong to the named package. Only the six exact descriptors
					// below return an instrumentor. Any other method falls through to the later
					// checks.
					if (ClassRegistry.isJavascriptInterface(method.definition) && 
							method.definition.toString().contains("Lcom/inmobi/media")) { 
						if (name.equals("open(Ljava/lang/String;Ljava/lang/String;)")) {
							return new MraidOpenInstrumentor(method, "mraid.open" ,"onMraidOpen", false);
						}
						if (name.equals("openEmbedded(Ljava/lang/String;Ljava/lang/String;)")) {
							return new MraidOpenInstrumentor(method, "imraid.openEmbedded", "onMraidOpen", false);
						}
						if (name.equals("openWithoutTracker(Ljava/lang/String;Ljava/lang/String;)")) {
							return new MraidOpenInstrumentor(method, "imraid.openWithoutTracker", "onMraidOpen", false);
						}
						if (name.equals("openExternal(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)")) {
							return new MraidOpenInstrumentor(method, "imraid.openExternal", "onMraidOpen", false);
						}
						if (name.equals("expand(Ljava/lang/String;Ljava/lang/String;)")) {
							return new MraidOpenInstrumentor(method, "mraid.expand", "onMraidExpand", false);
						}
						if (name.equals("customExpand(Ljava/lang/String;Ljava/lang/String;IFZZ)")) {
							return new MraidOpenInstrumentor(method, "imraid.customExpand", "onMraidExpand", false);
						}
					}
					// Two exact descriptors are matched for this class. Each passes a display
					// label and a callback name to the instrumentor.
					if (thisClassName.equals("Lcom/mbridge/msdk/mbsignalcommon/mraid/MraidSignalCommunication;")) {
						if (name.equals("open(Ljava/lang/Object;Ljava/lang/String;)")) {
							return new MraidSignalInstrumentor(method,"mraid.open", "onMraidOpen", false);
						}
						if (name.equals("expand(Ljava/lang/Object;Ljava/lang/String;)")) {
							return new MraidSignalInstrumentor(method, "mraid.expand", "onMraidExpand", false);
						} 				
					}
					// Both player classes share the same cases: stop() and release() yield the
					// same instrumentor type with the class name as label, and any constructor
					// gets the init instrumentor.
					if (thisClassName.equals("Lcom/mbridge/msdk/playercommon/exoplayer2/ExoPlayerImpl;") ||
							thisClassName.equals("Lcom/mbridge/msdk/playercommon/exoplayer2/SimpleExoPlayer;")) {
						if (name.equals("stop()")) {
							return new ExoPlayerImplInstrumentor(method, thisClassName, false);     
						}
						if (name.equals("release()")) {
							return new ExoPlayerImplInstrumentor(method, thisClassName, false);     
						}
						if (thisMethodName.equals("<init>")) {
							return new ExoPlayerInitInstrumentor(method, false);     
						} 
					}
					// In this and the following chains the first matching condition wins. The
					// final else of each chain leads to the next group of checks.
					if (thisClassName.equals("Lcom/mobilefuse/sdk/mraid/MraidAdRenderer;") && name.equals("bridge_SetState(Ljava/lang/String;)")) {
						methodClassInstrumentor = new MobileFuseSetStateInstrumentor(method, "MobileFuseSetState", true);     
					} else if (thisClassName.startsWith("Lcom/mobilefuse/sdk/MobileFuseBannerAd") && name.equals("onFullscreenChanged(Z)")) {
						methodClassInstrumentor = new MobileFuseFullScreenInstrumentor(method, "MobileFuseFullScreenChanged", true);     
					} else if (thisClassName.startsWith("Lcom/smaato/sdk/richmedia/mraid/presenter/MraidPresenter") && name.equals("processExpand(Ljava/lang/String;)")) {
						methodClassInstrumentor = new SmaatoProcessExpandInstrumentor(method, thisClassName, false);  
					} else if (thisClassName.startsWith("Lcom/smaato/sdk/richmedia/mraid/presenter/MraidPresenter") && name.equals("onWasExpanded()")) {
						methodClassInstrumentor = new SmaatoWasExpandedInstrumentor(method, thisClassName, false);
					} else if (thisClassName.startsWith("Lcom/mbridge/msdk/widget/FeedbackRadioGroup") && thisMethodName.equals("onLayout")) {
						methodClassInstrumentor = new FeedbackLayoutInstrumentor(method, false);  	    		  
					} else {
						// The class matches either by exact name or when `isAssignable` reports
						// that the named interface type accepts it. Argument order is target type
						// first, candidate class second, as in `createFromClassInfo`.
						if (thisClassName.equals("Lcom/unity3d/services/core/webview/bridge/WebViewBridgeInterface;") || 
								isAssignable(DexNames.normalize("Lcom/unity3d/ads/adplayer/model/WebViewBridgeInterface;"), DexNames.normalize(thisClassName))) {
							if (thisMethodName.equals("<init>")) {
								return new WebViewBridgeInstrumentor(method, thisClassName, false);  	    		  
							}
							if (ClassRegistry.isJavascriptInterface(method.definition) && name.equals("handleInvocation(Ljava/lang/String;)")) {
								// The type list and the index list are handed to the instrumentor
								// as given. They differ per case below along with the callback
								// name.
								return new ReflectiveCallbackInstrumentor(method, "onHandleInvocation", 
										false, "onHandleInvocation", 
										Arrays.asList("Ljava/lang/String;","Ljava/lang/Object;","Ljava/lang/String;"), 
										Arrays.asList(0,1));   	    		  
							}  
						}
						// The same close and expanded instrumentors are reused for two package
						// roots with parallel class layouts.
						if (thisClassName.equals("Lcom/explorestack/iab/mraid/MraidAdView;") && name.equals("closeExpanded()")) {
							methodClassInstrumentor = new BidMachineCloseInstrumentor(method, "BidMachineOnClose", true);     
						} else if (thisClassName.startsWith("Lcom/explorestack/iab/mraid/MraidView") && name.equals("onExpanded(Lcom/explorestack/iab/mraid/MraidAdView;)")) {
							methodClassInstrumentor = new BidMachineExpandedInstrumentor(method, "BidMachineOnExpanded", true);     
						} else if (thisClassName.equals("Lio/bidmachine/iab/mraid/MraidAdView;") && name.equals("closeExpanded()")) {
							methodClassInstrumentor = new BidMachineCloseInstrumentor(method, "BidMachineOnClose", true);     
						} else if (thisClassName.startsWith("Lio/bidmachine/iab/mraid/MraidView") && name.equals("onExpanded(Lio/bidmachine/iab/mraid/MraidAdView;)")) {
							methodClassInstrumentor = new BidMachineExpandedInstrumentor(method, "BidMachineOnExpanded", true);     
						} else if (thisClassName.startsWith("Lio/bidmachine/iab/mraid/MraidView") && name.equals("onExpandIntention(Lio/bidmachine/iab/mraid/MraidAdView;Landroid/webkit/WebView;Lio/bidmachine/iab/mraid/MraidOrientationProperties;Z)")) {
							methodClassInstrumentor = new BidMachineExpandIntentionInstrumentor(method, "BidMachineOnExpandIntention", true);     
						} else if (thisClassName.startsWith("Lcom/ironsource/") && 
								ClassRegistry.isJavascriptInterface(method.definition) && 
								name.equals("receiveMessageFromExternal(Ljava/lang/String;)")) {
							methodClassInstrumentor = new ReflectiveCallbackInstrumentor(method, "onReceiveMessageFromExternal", 
									false, "onReceiveMessageFromExternal", 
									Arrays.asList("Ljava/lang/String;","Ljava/lang/Object;","Ljava/lang/String;"), 
									Arrays.asList(0,1));   	    		  
						} else if (thisClassName.equals("Lnet/pubnative/lite/sdk/vpaid/VideoAdControllerVast;") && name.equals("buildVideoAdView(Lnet/pubnative/lite/sdk/vpaid/VideoAdView;)")) {
							methodClassInstrumentor = new ReflectiveCallbackInstrumentor(method, "onBindView", 
									false, "onBindView", 
									Arrays.asList("Ljava/lang/String;","Ljava/lang/Object;","Landroid/view/View;"), 
									Arrays.asList(0,1));   	    	
						} else if (thisClassName.equals("Lcom/mbridge/msdk/playercommon/PlayerView;") && thisMethodName.equals("initVFPData")) {
							methodClassInstrumentor = new ReflectiveCallbackInstrumentor(method, "onInitVFPData", 
									false, "onInitVFPData", 
									Arrays.asList("Ljava/lang/String;","Ljava/lang/Object;"), 
									Arrays.asList(0));   	    		  
						} else {
							if (thisClassName.equals("Lcom/pubmatic/sdk/video/player/POBVastPlayer;")) {
								if (name.equals("onReadyToPlay(Lcom/pubmatic/sdk/video/player/POBVideoPlayerView;)")) {
									return new ReflectiveCallbackInstrumentor(method, "onAdReadyToPlay", 
											false, "onAdReadyToPlay", 
											Arrays.asList("Ljava/lang/String;","Ljava/lang/Object;","Ljava/lang/Object;"), 
											Arrays.asList(0,1));   	    		  
								}
								if (name.equals("onStart()")) {
									return new ReflectiveCallbackInstrumentor(method, "onAdStarted", 
											false, "onAdStarted", 
											Arrays.asList("Ljava/lang/String;","Ljava/lang/Object;"), 
											Arrays.asList(0));   	    		  
								}
							}
							if (thisClassName.startsWith("Lcom/pubmatic/sdk/common/network/POBNetworkHandler")) {
								if (name.equals("onResponse(Ljava/lang/Object;)")) {
									return new ReflectiveCallbackInstrumentor(method, "onVolleyGetResponse", 
											false, "onVolleyGetResponse", 
											Arrays.asList("Ljava/lang/String;","Lcom/android/volley/Response$Listener;","Ljava/lang/Object;"), 
											Arrays.asList(0,1));   	    	
								}
								// The superclass is checked for null before comparing, so a class
								// with no recorded superclass skips the constructor case.
								if (method.classDef.getSuperclass() != null && 
										method.classDef.getSuperclass().equals("Lcom/android/volley/toolbox/StringRequest;") && 
										thisMethodName.equals("<init>")) {
									return new VolleyStringRequestInstrumentor(method, thisClassName, false);    	            		   
								}
							}
							// These checks are reached only when none of the return statements
							// above fired.
							if (ClassRegistry.isJavascriptInterface(method.definition) && method.definition.toString().contains("Lcom/pubmatic/sdk/webrendering/mraid") && thisName.equals("nativeCall(Ljava/lang/String;)")) {
								methodClassInstrumentor = new MraidNativeCallInstrumentor(method, "nativeCall", false);    				
							} else if (thisClassName.startsWith("Lcom/unity3d/services/core/network/core/CronetClient") && thisName.equals("onSucceeded(Lorg/chromium/net/UrlRequest;Lorg/chromium/net/UrlResponseInfo;[B)")) {
								methodClassInstrumentor = new ReflectiveCallbackInstrumentor(method, "onCronetClientGetResponse", 
										false, "onCronetClientGetResponse", 
										Arrays.asList("Ljava/lang/String;","Ljava/lang/Object;","[B"), 
										Arrays.asList(2,3));   	    	
							} else if (thisClassName.startsWith("Lcom/mbridge/msdk/mbnative/service/net/") 
									&& thisName.contains("(Ljava/util/List;Lorg/json/JSONObject;)")) {  
								methodClassInstrumentor = new MintegralNativeInstrumentor(method, "mintegralNativeController", true);     		    
							} else {
								// Only play() and stop() return here. Other methods in the package
								// continue to the final check.
								if (thisClassName.startsWith("Lcom/chartboost/sdk/impl/")) {
									if (name.equals("play()")) {
										return new ChartboostExoPlayerPlayInstrumentor(method, "chartboostExoPlayerPlay", true);     
									}
									if (name.equals("stop()")) {
										return new ChartboostExoPlayerStopInstrumentor(method, "chartboostExoPlayerStop", true);     
									} 
								}
								if (thisClassName.startsWith("Lcom/fyber/inneractive/sdk/flow") && name.equals("onCompleted()")) {
									methodClassInstrumentor = new FyberExoPlayerCompletedInstrumentor(method, "fyberExoPlayerCompleted", true);         
								} else {
									//class-based cases
									methodClassInstrumentor = createFromClassInfo(method);
								}
							}
						}
					}
				}
			}
			}
		}
		
		// Null here means no instrumentor, either because nothing matched or because the parent
		// entry was disabled.
		return methodClassInstrumentor;		
}

	/**
	 * Resolves a generic instrumentor from registry data. Direct class info for the method's class
	 * takes precedence. Otherwise the method's interfaces are scanned in the order the registry
	 * yields them, and the first one the defining class is assignable to supplies the class info.
	 * Returns null when neither exists.
	 */
	private static MethodInstrumentor createFromClassInfo(MethodInfo method) {
		MethodInstrumentor methodClassInstrumentor = null;
		ClassInfo classInfo = ClassRegistry.getInstance().getClassInfo(method.definition);
		if (classInfo != null) {
			//class info found for the method's class
			methodClassInstrumentor = new DefaultInstrumentor(method, classInfo);
		} else {
			//see if is there a parent interface or matching interface
			MethodItem methodClass = method.definition;
			// Both sides are normalized so the assignability test compares names in one format,
			// since interface entries are first converted with `toTypeName`.
			String methodClassName = DexNames.normalize(methodClass.getDefiningClass());
			Iterable<String> interfaces = ClassRegistry.getInstance().getInterfaces(methodClass);
			String matchingInterface = null;
			for (String anInterface : interfaces) {
				String interfaceClassName = DexNames.normalize(DexNames.toTypeName(anInterface));
				if (isAssignable(interfaceClassName, methodClassName)) {
					matchingInterface = anInterface;
					// Stops at the first assignable interface, so registry order decides between
					// several candidates.
					break;
				}
			}
			
			if (matchingInterface != null) {
				ClassInfo interfaceClassInfo = ClassRegistry.getInstance().getInterfaceClassInfo(matchingInterface);
				methodClassInstrumentor = new DefaultInstrumentor(method, interfaceClassInfo);			
			}
		}
		return methodClassInstrumentor;
	}

	/**
	 * Creates the instrumentor.
	 * @param method
	 * @param ignored whether the method key is marked in the method registry
	 * @param ignored2 instrumentation is disabled when false
	 */
	protected MethodInstrumentor(MethodInfo method, boolean ignored,boolean ignored2) {
		// `computeSignature` is called from the constructor, so a subclass override runs before
		// that subclass's own field initializers and must not depend on them.
		this.info = method;
		this.signature = computeSignature(method.definition);
		// The second flag turns instrumentation on. Passing false makes the instance return the
		// original code and no moved method.
		disabled = !ignored2; //if clients set this to false, we should not instrument.
		if (ignored) {
			// Marking happens at construction, before any code is generated, and is skipped for an
			// empty method key.
			if (!method.methodKey.isEmpty()) {
				MethodRegistry.getInstance().setInstrumented(method.methodKey, true);
			}
		}
	}
	
	/**
	 * @param method
	 */
	protected MethodInstrumentor(MethodInfo method) {
		// Convenience form: marks the key instrumented and leaves instrumentation enabled.
		this(method, true,true);
	}

	/**
	 * @param method
	 * @param ignored
	 */
	protected MethodInstrumentor(MethodInfo method, byte ignored) {
		// The byte argument is not read. This behaves exactly like the single-argument
		// constructor.
		this(method, true,true);
	}
	
	/**
	 * Final so every subclass gets the same frame layout and reporting, and customizes only
	 * through `getFirstRegister` and `addInvoke`.
	 */
	public final MethodCode createEntryImplementation() {
		if (disabled) {
			// A disabled instance returns the method's existing implementation unchanged, and
			// nothing is logged or reported.
			return info.definition.getImplementation();
		}
		// These fields are written here and later read by `getRegisterOffset` and by `addInvoke`
		// through `this.startRegister`, so this method must run first.
		startRegister = getFirstRegister();
		// Total registers for the stub. Dex places incoming arguments in the highest registers, so
		// with 5 scratch registers, an instance method and one object parameter this gives 5 + 1 +
		// 1 = 7, and `this` and the argument land in v5 and v6.
		newMethod = computeRegister(startRegister);
		// Metadata built here is handed only to `addInvoke`, which subclasses may use to read
		// parameter registers.
		MethodMetadata metadata = new MethodMetadata(this, info.definition, startRegister);
		CodeBuilder builder = new CodeBuilder(info.classDef);
		
		//add the logging call for the method key
		builder.addLogCall(info.methodKey, "Execution> " + DexNames.describe(info.classDef, info.definition));
		//load the method key into register 0
		builder.add(InstructionFactory.create(DexOpcode.CONST_STRING, 0,
				new StringRef(info.methodKey)));
		// Runs after the key is loaded into v0, so an override can pass v0 to its own calls. It
		// must also emit the return.
		addInvoke(builder, metadata, startRegister);
		
		// Recorded as an execution hook only after the stub instructions are complete.
		InstrumentationReport.getInstance().record(info.classDef.getType(), info.definition, info.methodKey, InstrumentationType.EXECUTION, logTag);
		
		// The stub gets no try blocks and no debug info. The original ones travel with the moved
		// method instead.
		return new MethodCodeImpl(newMethod, builder.getInstructions(), null, null);
	}
	
	/**
	 * Builds the copy the stub calls. It must carry the same name (`signature`), defining class,
	 * parameter types and return type that `addInvoke` uses in its `MethodRef`, or the generated
	 * invoke would not resolve.
	 */
	public MethodItem createMovedMethod(MethodCode originalMethod) {
		// Returns null when disabled, matching `createEntryImplementation`, which leaves the
		// original body in place.
		if (disabled) {
			return null;
		} else {
			boolean isStatic = DexAccessFlag.STATIC.isSet(info.definition.getAccessFlags());
		    boolean isPublic = DexAccessFlag.PUBLIC.isSet(info.definition.getAccessFlags());	
		    boolean isProtected = DexAccessFlag.PROTECTED.isSet(info.definition.getAccessFlags());	
		    boolean isPrivate = DexAccessFlag.PRIVATE.isSet(info.definition.getAccessFlags());
	
		    List<MethodParameterImpl> parameters = new ArrayList<MethodParameterImpl>();
		    int i = 0;		    
		    for (CharSequence type : info.definition.getParameterTypes()) {
		    	// Parameters are named p0, p1, ... in declaration order. A method with no
		    	// parameters gets an empty list.
		    	MethodParameterImpl parameter = new MethodParameterImpl(type.toString(), null, "p" + i);	 
		    	parameters.add(parameter);
		    	i++;
		    }
	
			//keep the visibility and static flags of the original method
			int accessFlags = (isPublic ? DexAccessFlag.PUBLIC.getValue() : 0) |
							  (isPrivate ? DexAccessFlag.PRIVATE.getValue() : 0) |
							  (isProtected ? DexAccessFlag.PROTECTED.getValue() : 0) |
							  (isStatic ? DexAccessFlag.STATIC.getValue() : 0);
						
			// The body, register count, try blocks and debug items all come from the passed code,
			// not from `info.definition`, so the caller decides which implementation is moved.
			return new MethodItemImpl(info.definition.getDefiningClass(), 
					signature,
					parameters,
					info.definition.getReturnType(),
					accessFlags,
					info.definition.getAnnotations(),
					info.definition.getHiddenApiFlags(),
					new MethodCodeImpl(
							originalMethod.getRegisterCount(), 
							originalMethod.getInstructions(), 
							originalMethod.getTryBlocks(), 
							originalMethod.getDebugItems()));
		}
	}

	/**
	 * returns the new method's signature for the method. 
	 * Subclasses should override it if the signature is different 
	 * than signature of current method.
	 * @param methodReference
	 * @return
	 */
	protected String computeSignature(MethodItem methodReference) {
		// The new name comes from the inherited `buildMethodName`, called with null as its first
		// argument, the defining class, the original name and a signature suffix. Overriding
		// subclasses must keep it consistent with their own `addInvoke`.
		return buildMethodName(null, methodReference.getDefiningClass(), 
			   methodReference.getName(), 
			   DexNames.getSignatureSuffix(methodReference));
	}
	
	/**
	 * returns the register count needed when the generated code starts at the given register.
	 * @param currentRegister
	 * @return
	 */
	private int computeRegister(int currentRegister) {
		// Instance methods need one extra register for `this`. Static methods need none.
		int isNotStatic = DexAccessFlag.STATIC.isSet(info.definition.getAccessFlags()) ? 0 : 1; 
		// Parameter registers are counted by `DexNames`, so this total is the entry frame size, as
		// in the 5 + 1 + 1 = 7 example above.
		return currentRegister + DexNames.getParameterRegisterCount(info.definition) + isNotStatic;  
	}
	
	@Override
	protected int getRegisterOffset(MethodItem clientMethod) {
		// Difference between the stub's frame size and the frame size computed for another method.
		// It reads `startRegister`, which is 0 until `createEntryImplementation` has run.
		return computeRegister(startRegister) - computeRegisterCount(clientMethod);
	}
	
	/**
	 * Fills in the entry code that invokes the 'real' method.
	 * Default implementation calls the new method assuming signatures are the same as the original.
	 */
	protected void addInvoke(CodeBuilder builder, MethodMetadata metadata, int startRegister) {
		// Decides both the invoke opcode and whether `this` is counted in the register range.
		int isNotStatic = DexAccessFlag.STATIC.isSet(info.definition.getAccessFlags()) ? 0 : 1; 
		boolean isPrivate = DexAccessFlag.PRIVATE.isSet(info.definition.getAccessFlags());		
		
		List<MethodParameterImpl> parameters = new ArrayList<MethodParameterImpl>();
	    int i = 0;		    
	    for (CharSequence type : info.definition.getParameterTypes()) {
	    	MethodParameterImpl parameter = new MethodParameterImpl(type.toString(), null, "p" + i);	 
	    	parameters.add(parameter);
	    	i++;
	    }
	    
		// Reference to the moved method, built from the same name and parameter list as
		// `createMovedMethod`.
		MethodRef invokeMethodReference = new MethodRef(
				info.definition.getDefiningClass(), 
				signature, 
				parameters, 
				info.definition.getReturnType());
		// Instance methods use invoke-direct when private and invoke-virtual otherwise. Static
		// methods use invoke-static. All are range forms, so the arguments must sit in consecutive
		// registers.
		DexOpcode invokeType = isNotStatic != 0 ? 
							  (isPrivate ? DexOpcode.INVOKE_DIRECT_RANGE : DexOpcode.INVOKE_VIRTUAL_RANGE) : 
							  DexOpcode.INVOKE_STATIC_RANGE;
		// The range starts at the first argument register and spans every incoming register,
		// `this` included, so the moved method receives exactly the caller's arguments. In the
		// 7-register example that is v5..v6, count 2.
		builder.add(InstructionFactory.createRange(invokeType, this.startRegister, DexNames.getParameterRegisterCount(info.definition) + isNotStatic, invokeMethodReference));
		
		// Any result is moved into register 2, which is below the first argument register and does
		// not overwrite the key held in v0.
		addMoveResult(builder, invokeMethodReference, registers, 2, false);		
		
		// Returns register 2 according to the original return type, so the caller sees the moved
		// method's result unchanged.
		addReturn(builder, registers, info.definition.getReturnType(), 2);	
	}

	
	protected int getFirstRegister() {
		// Registers 0 through 4 are reserved as scratch for the stub, and the arguments start at
		// 5. Subclasses that need more scratch registers override this, which also grows the frame
		// computed by `computeRegister`.
		return 5;
	}
	

}
