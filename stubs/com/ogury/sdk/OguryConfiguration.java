// Stand-in for Ogury's start-up configuration: the asset key.
package com.ogury.sdk;

import android.content.Context;

public class OguryConfiguration {
    final String assetKey;

    OguryConfiguration(String assetKey) {
        this.assetKey = assetKey;
    }

    public static class Builder {
        private final String assetKey;

        /**
         * The context is ignored in this stub, whereas Ogury's builder keeps it.
         */
        public Builder(Context context, String assetKey) {
            this.assetKey = assetKey;
        }

        public OguryConfiguration build() {
            return new OguryConfiguration(assetKey);
        }
    }
}
