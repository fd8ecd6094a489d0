// Stand-in for Facebook Audience Network's ad type, passed to its listeners.
package com.facebook.ads;

/**
 * Declares no members here, while the SDK's Ad declares loading and destroying.
 */
public interface Ad {
}
