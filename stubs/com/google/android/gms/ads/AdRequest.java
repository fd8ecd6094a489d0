// Stand-in for Google Mobile Ads' ad request: error codes and a builder holding the under-age tag.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    final int tagForUnderAgeOfConsent;

    protected AdRequest(Builder builder) {
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }

    public static class Builder {
        int tagForUnderAgeOfConsent = -1;

        /**
         * The bundle is dropped in this stub, unlike Google Mobile Ads, which hands the extras to
         * that adapter.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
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
