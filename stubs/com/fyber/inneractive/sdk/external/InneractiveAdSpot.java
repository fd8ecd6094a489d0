// Stand-in for Fyber Marketplace's ad spot: requests an ad for its unit controller; destroy drops both.
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdSpot {
    void addUnitController(InneractiveUnitController controller);

    void setRequestListener(RequestListener listener);

    void requestAd(InneractiveAdRequest request);

    boolean isReady();

    InneractiveUnitController getSelectedUnitController();

    void destroy();

    interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }
}
