// Stand-in for the Vungle SDK 6.9.1, which no registry here serves: the type its peers use.
package com.vungle.warren.ui.contract;

import com.vungle.warren.error.VungleException;

public interface AdContract {
	interface AdvertisementPresenter {
		interface EventListener {
			void onError(VungleException exception, String placementId);

			void onNext(String action, String value, String placementId);
		}
	}
}
