// Stand-in for HyprMX's consent status.
package com.hyprmx.android.sdk.consent;

public enum ConsentStatus { CONSENT_STATUS_UNKNOWN, CONSENT_GIVEN, CONSENT_DECLINED }
