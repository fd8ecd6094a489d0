// Stand-in for Google Mobile Ads' ad request: error codes and a builder holding network extras.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    final Map<Class<?>, Bundle> extras;
    final int tagForUnderAgeOfConsent;

    protected AdRequest(Builder builder) {
        extras = new HashMap<>(builder.extras);
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }

    public static class Builder {
        final Map<Class<?>, Bundle> extras = new HashMap<>();
        int tagForUnderAgeOfConsent = -1;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
