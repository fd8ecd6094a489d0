// Stand-in for Facebook Audience Network: SDK start-up (answered on the main looper) and the
// switch a test uses to have every load answer no-fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    /** Ads are served while true; a test sets it false to have every load answer error 1001 (no fill). */
    public static volatile boolean fill = true;

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            final InitListener l = listener;
            if (l != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        l.onInitialized(new InitResult() {
                            @Override
                            public boolean isSuccess() {
                                // Always reports success here; the real SDK can report a failed
                                // start through isSuccess.
                                return true;
                            }

                            @Override
                            public String getMessage() {
                                return "Initialized";
                            }
                        });
                    }
                });
            }
        }
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        boolean isSuccess();

        String getMessage();
    }
}
