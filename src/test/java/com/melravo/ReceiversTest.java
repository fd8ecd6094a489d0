/*
 * Sends two system broadcasts through Robolectric and checks that the receivers declared in the
 * manifest hand each one to Runtime. Every recorded call must use the same onReceive handler and
 * carry a context that belongs to the application, plus the intent itself. The receivers must
 * answer in the order the broadcasts were sent.
 */
package com.melravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mono.android.Runtime;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	@Test
	public void manifestReceiversForwardConnectivityAndProxyChanges() {
		Context context = RuntimeEnvironment.getApplication();
		// Start-up also records calls here, so the list is emptied first; otherwise the handler
		// assertion below would see those calls too.
		Runtime.calls().clear();

		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		context.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE"));
		// Broadcasts are queued on the main looper, and idling it delivers both before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		List<String> received = new ArrayList<>();
		for (Runtime.Call call : Runtime.calls()) {
			assertEquals("GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler", call.handler);
			assertSame(context, ((Context) call.args[0]).getApplicationContext());
			received.add(call.peer.getSimpleName() + " " + ((Intent) call.args[1]).getAction());
		}
		assertEquals(List.of(
				"NetworkStatusMonitor_ConnectivityChangeBroadcastReceiver android.net.conn.CONNECTIVITY_CHANGE",
				"ProxyStatusMonitor_ProxyChangeBroadcastReceiver android.intent.action.PROXY_CHANGE"), received);
	}
}
