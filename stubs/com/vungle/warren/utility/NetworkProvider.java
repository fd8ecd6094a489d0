// Stand-in for the Vungle SDK 6.9.1, which no registry here serves: the type its peers use.
package com.vungle.warren.utility;

public class NetworkProvider {
	public interface NetworkListener {
		void onChanged(int type);
	}
}
