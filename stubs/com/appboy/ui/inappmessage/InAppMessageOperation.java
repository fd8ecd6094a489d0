// Stand-in for the Appboy (Braze) SDK, which no registry here serves: the type the in-app message peer uses.
package com.appboy.ui.inappmessage;

public enum InAppMessageOperation {
	DISPLAY_NOW, DISPLAY_LATER, DISCARD
}
