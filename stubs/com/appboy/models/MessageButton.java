// Stand-in for the Appboy (Braze) SDK, which no registry here serves: the type the in-app message peer uses.
package com.appboy.models;

/**
 * Has no members here, unlike the SDK's message button.
 */
public class MessageButton {
}
