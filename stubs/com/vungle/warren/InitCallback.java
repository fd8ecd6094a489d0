// Stand-in for the Vungle SDK 6.9.1, which no registry here serves: the init callback.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
	void onSuccess();

	void onError(VungleException exception);
}
