// Stand-in for the Mono runtime (Xamarin.Android host): records each managed activation.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeManager {
	/** One activation: the managed type, its constructor signature, the peer and the arguments. */
	public static final class Activation {
		public final String type;
		public final String signature;
		public final Object instance;
		public final Object[] args;

		Activation(String type, String signature, Object instance, Object[] args) {
			this.type = type;
			this.signature = signature;
			this.instance = instance;
			this.args = args;
		}

		@Override
		public String toString() {
			return "Activate " + type + " (" + signature + ") for " + instance.getClass().getName();
		}
	}

	private static final List<Activation> activations = Collections.synchronizedList(new ArrayList<>());

	private TypeManager() {
	}

	/**
	 * This stub only records and logs the activation. Xamarin.Android's Activate creates the
	 * managed object behind the peer, which nothing here does.
	 */
	public static void Activate(String type, String signature, Object instance, Object[] args) {
		Activation activation = new Activation(type, signature, instance, args);
		activations.add(activation);
		Runtime.trace(activation.toString());
	}

	public static List<Activation> activations() {
		return activations;
	}
}
