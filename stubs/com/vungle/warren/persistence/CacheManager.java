// Stand-in for the Vungle SDK 6.9.1, which no registry here serves: the type its peers use.
package com.vungle.warren.persistence;

public class CacheManager {
	public interface Listener {
		void onCacheChanged();
	}
}
