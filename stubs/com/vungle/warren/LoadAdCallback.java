// Stand-in for the Vungle SDK 6.9.1, which no registry here serves: the load callback.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
	void onAdLoad(String placementId);

	void onError(String placementId, VungleException exception);
}
