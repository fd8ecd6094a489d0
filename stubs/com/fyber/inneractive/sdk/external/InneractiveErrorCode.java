// Stand-in for Fyber Marketplace's ad request errors.
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    NO_FILL, LOAD_TIMEOUT, SPOT_DISABLED, CANCELLED, CONNECTION_TIMEOUT, CONNECTION_ERROR,
    SERVER_INVALID_RESPONSE, SERVER_INTERNAL_ERROR, ERROR_CONFIGURATION_MISMATCH, ERROR_CONFIGURATION_NO_SUCH_SPOT
}
