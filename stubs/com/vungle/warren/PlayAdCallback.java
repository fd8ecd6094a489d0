// Stand-in for the Vungle SDK 6.9.1, which no registry here serves: the play callback.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface PlayAdCallback {
	void onAdStart(String placementId);

	void onAdViewed(String placementId);

	void onAdClick(String placementId);

	void onAdRewarded(String placementId);

	void onAdEnd(String placementId);

	void onError(String placementId, VungleException exception);
}
