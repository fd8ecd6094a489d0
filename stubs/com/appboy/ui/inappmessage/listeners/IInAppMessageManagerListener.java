// Stand-in for the Appboy (Braze) SDK, which no registry here serves: the type the in-app message peer uses.
package com.appboy.ui.inappmessage.listeners;

import android.view.View;

import com.appboy.models.IInAppMessage;
import com.appboy.models.MessageButton;
import com.appboy.ui.inappmessage.InAppMessageCloser;
import com.appboy.ui.inappmessage.InAppMessageOperation;

public interface IInAppMessageManagerListener {
	boolean onInAppMessageReceived(IInAppMessage message);

	InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage message);

	boolean onInAppMessageClicked(IInAppMessage message, InAppMessageCloser closer);

	boolean onInAppMessageButtonClicked(IInAppMessage message, MessageButton button, InAppMessageCloser closer);

	void onInAppMessageDismissed(IInAppMessage message);

	void beforeInAppMessageViewOpened(View view, IInAppMessage message);

	void afterInAppMessageViewOpened(View view, IInAppMessage message);

	void beforeInAppMessageViewClosed(View view, IInAppMessage message);

	void afterInAppMessageViewClosed(IInAppMessage message);
}
