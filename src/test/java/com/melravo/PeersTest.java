/*
 * Robolectric tests for generated Java peers. Each test creates peers and fires their callbacks,
 * either through real Android, Facebook, Appboy and Vungle paths or by direct calls. It then
 * compares the handler names and arguments that Runtime recorded for that peer. A Runtime handler
 * installed before each test plays the managed side: it answers from the answers map when a
 * handler name is registered and otherwise proceeds. The handler is removed after each test, and
 * TypeManager's recorded activations show what each peer's constructor passed.
 */
package com.melravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.appboy.models.IInAppMessage;
import com.appboy.models.MessageButton;
import com.appboy.ui.inappmessage.InAppMessageCloser;
import com.appboy.ui.inappmessage.InAppMessageOperation;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.vungle.warren.error.VungleException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mono.android.Runtime;
import mono.android.TypeManager;

/** Each peer's callbacks reach the runtime stand-in, and the managed side's answers come back. */
@RunWith(RobolectricTestRunner.class)
public class PeersTest {
	/**
	 * Maps a handler name to the value the managed side returns. A test fills it before the call
	 * it wants answered, and it starts empty for each test because JUnit makes a new instance per
	 * test.
	 */
	private final Map<String, Object> answers = new HashMap<>();

	@Before
	public void playManagedSide() {
		// Both recordings persist between tests, so they are cleared before the handler is set.
		Runtime.calls().clear();
		TypeManager.activations().clear();
		Runtime.setHandler(call -> answers.containsKey(call.handler) ? answers.get(call.handler) : call.proceed());
	}

	@After
	public void reset() {
		// Without this, later tests would still route calls through this instance's answers.
		Runtime.setHandler(null);
	}

	/** handler name and arguments of every call that reached the runtime for this peer */
	private static List<String> callsOf(Object peer) {
		// Compares call.self by identity, so equal but distinct peers are kept apart. Each entry
		// reads like GetOnItemClicked_IHandler[3], built from the handler name and the arguments'
		// toString.
		List<String> calls = new ArrayList<>();
		synchronized (Runtime.calls()) { // the SDK's executor may be adding to it
			for (Runtime.Call call : Runtime.calls())
				if (call.self == peer)
					calls.add(call.handler + Arrays.asList(call.args));
		}
		return calls;
	}

	@Test
	public void facebookCallbacks() throws Exception {
		// the SDK's first init calls back from its executor
		FacebookSdk.setApplicationId("1234");
		cydezo.InitializeCallback init = new cydezo.InitializeCallback();
		FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication(), init);
		// The callback arrives on the SDK's executor, so this polls every 20 ms, for up to 10 s,
		// until the init peer has a recorded call.
		for (long deadline = System.currentTimeMillis() + 10_000; callsOf(init).isEmpty() && System.currentTimeMillis() < deadline; )
			Thread.sleep(20);
		assertEquals(List.of("GetOnInitializedHandler[]"), callsOf(init));

		// login results reach the callback through LoginManager
		CallbackManager manager = CallbackManager.Factory.create();
		cydezo.FacebookCallback_1 callback = new cydezo.FacebookCallback_1();
		LoginManager.getInstance().registerCallback(manager, callback);
		int loginCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
		// RESULT_CANCELED reaches onCancel. RESULT_OK without data ends in onError with
		// LoginManager's unexpected-call message. Both times the manager reports the code as
		// handled.
		assertTrue(manager.onActivityResult(loginCode, Activity.RESULT_CANCELED, null));
		assertTrue(manager.onActivityResult(loginCode, Activity.RESULT_OK, null));
		// Called directly to check that the argument reaches the runtime unchanged.
		callback.onSuccess("token");
		assertEquals(List.of("GetOnCancelHandler[]",
				"GetOnError_Lcom_facebook_FacebookException_Handler[Unexpected call to LoginManager.onActivityResult]",
				"GetOnSuccess_Ljava_lang_Object_Handler[token]"), callsOf(callback));

		cydezo.GraphJsonObjectCallback objectCallback = new cydezo.GraphJsonObjectCallback();
		JSONObject me = new JSONObject("{\"id\":\"7\"}");
		objectCallback.onCompleted(me, null);
		// assertSame shows the recorded argument is the very JSONObject passed, not a copy.
		assertSame(me, Runtime.calls().get(Runtime.calls().size() - 1).args[0]);
		cydezo.GraphJsonArrayCallback arrayCallback = new cydezo.GraphJsonArrayCallback();
		arrayCallback.onCompleted(new JSONArray("[1]"), null);
		cydezo.GraphResponseCallback responseCallback = new cydezo.GraphResponseCallback();
		// A null response is passed through as a null argument.
		responseCallback.onCompleted(null);
		cydezo.DeferedCompletionHandler deferred = new cydezo.DeferedCompletionHandler();
		deferred.onDeferredAppLinkDataFetched(null);
		assertEquals(List.of("GetOnCompleted_Lorg_json_JSONArray_Lcom_facebook_GraphResponse_Handler[[1], null]"), callsOf(arrayCallback));
		assertEquals(List.of("GetOnCompleted_Lcom_facebook_GraphResponse_Handler[null]"), callsOf(responseCallback));
		assertEquals(List.of("GetOnDeferredAppLinkDataFetched_Lcom_facebook_applinks_AppLinkData_Handler[null]"), callsOf(deferred));
		// There is one activation per peer constructed here: init, callback and the four
		// completion peers make 6.
		assertEquals(6, TypeManager.activations().size());
	}

	@Test
	public void appboyAndVungleListenersReturnTheManagedAnswers() {
		mono.com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListenerImplementor listener =
				new mono.com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListenerImplementor();
		IInAppMessage message = new IInAppMessage() { };
		View view = new View(RuntimeEnvironment.getApplication());
		// Registered before the calls, so the four methods with return values give these answers
		// instead of proceeding.
		answers.put("GetOnInAppMessageReceived_Lcom_appboy_models_IInAppMessage_Handler", true);
		answers.put("GetBeforeInAppMessageDisplayed_Lcom_appboy_models_IInAppMessage_Handler", InAppMessageOperation.DISPLAY_LATER);
		answers.put("GetOnInAppMessageClicked_Lcom_appboy_models_IInAppMessage_Lcom_appboy_ui_inappmessage_InAppMessageCloser_Handler", true);
		answers.put("GetOnInAppMessageButtonClicked_Lcom_appboy_models_IInAppMessage_Lcom_appboy_models_MessageButton_Lcom_appboy_ui_inappmessage_InAppMessageCloser_Handler", true);
		assertTrue(listener.onInAppMessageReceived(message));
		assertEquals(InAppMessageOperation.DISPLAY_LATER, listener.beforeInAppMessageDisplayed(message));
		assertTrue(listener.onInAppMessageClicked(message, new InAppMessageCloser()));
		assertTrue(listener.onInAppMessageButtonClicked(message, new MessageButton(), new InAppMessageCloser()));
		listener.beforeInAppMessageViewOpened(view, message);
		listener.afterInAppMessageViewOpened(view, message);
		listener.beforeInAppMessageViewClosed(view, message);
		listener.afterInAppMessageViewClosed(message);
		listener.onInAppMessageDismissed(message);
		// Four answered calls plus five void ones make 9, recorded in call order.
		assertEquals(9, callsOf(listener).size());
		// Index 4 is the first view callback, after the four answered ones; the expected text uses
		// the view's and the message's own toString.
		assertEquals("GetBeforeInAppMessageViewOpened_Landroid_view_View_Lcom_appboy_models_IInAppMessage_Handler["
				+ view + ", " + message + "]", callsOf(listener).get(4));

		// Each Vungle peer is called directly and must record exactly one call with its arguments.
		mono.com.vungle.warren.ui.contract.AdContract_AdvertisementPresenter_EventListenerImplementor eventListener =
				new mono.com.vungle.warren.ui.contract.AdContract_AdvertisementPresenter_EventListenerImplementor();
		VungleException error = new VungleException("no ad");
		eventListener.onError(error, "P1");
		eventListener.onNext("end", "done", "P1");
		mono.com.vungle.warren.ui.view.FullAdWidget_OnItemClickListenerImplementor itemClickListener =
				new mono.com.vungle.warren.ui.view.FullAdWidget_OnItemClickListenerImplementor();
		itemClickListener.onItemClicked(3);
		mono.com.vungle.warren.persistence.CacheManager_ListenerImplementor cacheListener =
				new mono.com.vungle.warren.persistence.CacheManager_ListenerImplementor();
		cacheListener.onCacheChanged();
		mono.com.vungle.warren.utility.NetworkProvider_NetworkListenerImplementor networkListener =
				new mono.com.vungle.warren.utility.NetworkProvider_NetworkListenerImplementor();
		networkListener.onChanged(1);
		assertEquals(List.of("GetOnError_Lcom_vungle_warren_error_VungleException_Ljava_lang_String_Handler[" + error + ", P1]",
				"GetOnNext_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler[end, done, P1]"), callsOf(eventListener));
		// Int arguments are boxed and print as plain digits.
		assertEquals(List.of("GetOnItemClicked_IHandler[3]"), callsOf(itemClickListener));
		assertEquals(List.of("GetOnCacheChangedHandler[]"), callsOf(cacheListener));
		assertEquals(List.of("GetOnChanged_IHandler[1]"), callsOf(networkListener));
	}

	@Test
	public void androidCallbackPeers() {
		Context context = RuntimeEnvironment.getApplication();
		obtalin.AndroidWebViewClient client = new obtalin.AndroidWebViewClient();
		WebView webView = new WebView(context);
		webView.setWebViewClient(client);
		// No answer is registered yet, so the call proceeds and the result is false.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://a.example/"));
		answers.put("GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Ljava_lang_String_Handler", true);
		// Now the registered answer true is returned instead.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://b.example/"));
		client.onPageFinished(webView, "https://b.example/");
		// The two shouldOverrideUrlLoading calls come first, so onPageFinished is at index 2.
		assertEquals("GetOnPageFinished_Landroid_webkit_WebView_Ljava_lang_String_Handler[" + webView + ", https://b.example/]",
				callsOf(client).get(2));

		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		alrevia.AccelerometerWrapper_SensorEventListener listener = new alrevia.AccelerometerWrapper_SensorEventListener();
		sensors.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build();
		// Robolectric's SensorManager hands the event to the registered peer, which records
		// onSensorChanged; onAccuracyChanged is then called directly.
		shadowOf(sensors).sendSensorEventToListeners(event);
		listener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		// SENSOR_STATUS_ACCURACY_HIGH is 3, which is why the second entry ends in 3.
		assertEquals(List.of("GetOnSensorChanged_Landroid_hardware_SensorEvent_Handler[" + event + "]",
				"GetOnAccuracyChanged_Landroid_hardware_Sensor_IHandler[" + accelerometer + ", 3]"), callsOf(listener));

		Handler main = new Handler(Looper.getMainLooper());
		jalvifen.ContentObserverProxy observer = new jalvifen.ContentObserverProxy(main);
		Uri uri = Uri.parse("content://settings/system/volume");
		context.getContentResolver().registerContentObserver(uri, false, observer);
		// notifyChange posts onChange through the observer's Handler on the main looper, so
		// nothing is recorded until idle() runs it.
		context.getContentResolver().notifyChange(uri, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("GetOnChange_ZHandler[false]"), callsOf(observer));
		// The proxy's constructor made the last activation, passing the managed Handler type name
		// and the very Handler it was given.
		TypeManager.Activation activation = TypeManager.activations().get(TypeManager.activations().size() - 1);
		assertEquals("Android.OS.Handler, Mono.Android", activation.signature);
		assertSame(main, activation.args[0]);
	}
}
