// Stand-in for Fyber Marketplace's spot manager: a spot's request answers on the main looper,
// success unless the SDK is not initialized, the spot id is empty or fill is off (NO_FILL).
package com.fyber.inneractive.sdk.external;

public class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager instance = new InneractiveAdSpotManager();

    public static InneractiveAdSpotManager get() {
        return instance;
    }

    public InneractiveAdSpot createSpot() {
        return new Spot();
    }

    static class Spot implements InneractiveAdSpot {
        private InneractiveUnitController controller;
        private RequestListener listener;
        private volatile boolean ready;

        @Override
        public void addUnitController(InneractiveUnitController controller) {
            this.controller = controller;
            if (controller instanceof InneractiveFullscreenUnitController) {
                ((InneractiveFullscreenUnitController) controller).spot = this;
            }
        }

        @Override
        public void setRequestListener(RequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void requestAd(InneractiveAdRequest request) {
            // The outcome is fixed when requestAd is called; the connection, timeout and server
            // errors the real SDK can report never occur here.
            final InneractiveErrorCode error = !InneractiveAdManager.wasInitialized() ? InneractiveErrorCode.ERROR_CONFIGURATION_MISMATCH
                    : request.spotId == null || request.spotId.isEmpty() ? InneractiveErrorCode.ERROR_CONFIGURATION_NO_SUCH_SPOT
                    : InneractiveAdManager.fill ? null : InneractiveErrorCode.NO_FILL;
            InneractiveAdManager.post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) {
                        return; // destroyed
                    }
                    ready = error == null;
                    if (error == null) {
                        listener.onInneractiveSuccessfulAdRequest(Spot.this);
                    } else {
                        listener.onInneractiveFailedAdRequest(Spot.this, error);
                    }
                }
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public InneractiveUnitController getSelectedUnitController() {
            return controller;
        }

        @Override
        public void destroy() {
            listener = null;
            controller = null;
            ready = false;
        }

        void shown() {
            ready = false;
        }
    }
}
