// Stand-in for the Mono runtime (Xamarin.Android host). register binds every n_ method a peer lists
// in __md_methods, through the JNI library built from stubs/monostub.c, so that a call reaches
// dispatch with the peer, the n_ method, its handler name and the arguments. What dispatch does
// stands in for the managed side: by default a class override runs its base method (as a managed
// base call does) and an interface callback returns the type's default; setHandler plays the
// managed side instead. Every call is logged. Without the library nothing is bound and a call
// throws UnsatisfiedLinkError.
package mono.android;

import android.util.Log;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Runtime {
	private static final String TAG = "MonoRuntime";
	/** The system property that names the JNI library; the build sets it for tests. */
	public static final String LIBRARY_PROPERTY = "monostub.lib";

	/** The managed side: answers a forwarded call. */
	public interface Handler {
		Object handle(Call call) throws Throwable;
	}

	/** One call that reached the runtime from a peer's n_ method. */
	public static final class Call {
		public final Class<?> peer;
		public final String method;
		public final String descriptor;
		public final String handler;
		/** The invoker type of an interface callback; null for a class override. */
		public final String invoker;
		public final Object self;
		public final Object[] args;

		Call(Class<?> peer, String method, String descriptor, String handler, String invoker, Object self, Object[] args) {
			this.peer = peer;
			this.method = method;
			this.descriptor = descriptor;
			this.handler = handler;
			this.invoker = invoker;
			this.self = self;
			this.args = args;
		}

		/** What the managed side does by default: the base method for an override, else the default. */
		public Object proceed() throws Throwable {
			if (invoker != null)
				return null;
			String name = method.substring(2);
			MethodType type = MethodType.fromMethodDescriptorString(descriptor, peer.getClassLoader());
			Method base = findMethod(peer.getSuperclass(), name, type.parameterArray());
			if (base == null || Modifier.isAbstract(base.getModifiers()))
				return null;
			return MethodHandles.privateLookupIn(peer, MethodHandles.lookup())
					.findSpecial(peer.getSuperclass(), name, type, peer)
					.bindTo(self).invokeWithArguments(args);
		}

		@Override
		public String toString() {
			List<String> shown = new ArrayList<>();
			for (Object arg : args)
				shown.add(String.valueOf(arg));
			return peer.getName() + "." + method + " -> " + handler + " " + shown;
		}
	}

	private static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
	private static volatile Handler handler = Call::proceed;
	private static Boolean loaded;

	private Runtime() {
	}

	public static synchronized void register(String managedType, Class cls, String methods) {
		trace("register " + cls.getName() + " as " + managedType);
		if (!loadLibrary())
			return;
		for (String line : methods.split("\n")) {
			if (line.isEmpty())
				continue;
			String[] parts = line.split(":", 4);
			// A trampoline exists only for int, boolean and reference parameters with a void,
			// boolean or reference return. Any other n_ signature makes register throw, whereas
			// the Xamarin.Android runtime registers n_ methods of any JNI signature.
			String shape = shapeOf(parts[1]);
			if (shape == null)
				throw new LinkageError("no trampoline for " + parts[0] + parts[1]);
			Method method = findNative(cls, parts[0], parts[1]);
			if (method == null || !Modifier.isNative(method.getModifiers()))
				continue;
			if (!bind(cls, parts[0], parts[1], shape))
				throw new LinkageError("could not bind " + cls.getName() + "." + parts[0] + parts[1]);
		}
	}

	public static void setHandler(Handler managedSide) {
		handler = managedSide == null ? Call::proceed : managedSide;
	}

	public static List<Call> calls() {
		return calls;
	}

	/** Called by the trampolines with the boxed arguments of the n_ method that is running. */
	static Object dispatch(Object self, Object[] args) throws Throwable {
		StackWalker.StackFrame frame = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(s -> s.skip(1).findFirst()).orElseThrow();
		Class<?> peer = frame.getDeclaringClass();
		String[] entry = entryOf(peer, frame.getMethodName(), frame.getDescriptor());
		Call call = new Call(peer, frame.getMethodName(), frame.getDescriptor(), entry[2],
				entry.length > 3 ? entry[3] : null, self, args);
		calls.add(call);
		trace(call.toString());
		return handler.handle(call);
	}

	static void trace(String message) {
		Log.i(TAG, message);
	}

	private static String[] entryOf(Class<?> peer, String name, String descriptor) throws ReflectiveOperationException {
		String methods = (String) peer.getField("__md_methods").get(null);
		for (String line : methods.split("\n")) {
			String[] parts = line.split(":", 4);
			if (parts.length >= 3 && parts[0].equals(name) && parts[1].equals(descriptor))
				return parts;
		}
		throw new LinkageError(peer.getName() + " lists no " + name + descriptor);
	}

	private static Method findNative(Class<?> cls, String name, String descriptor) {
		for (Method method : cls.getDeclaredMethods()) {
			if (method.getName().equals(name) && MethodType.methodType(method.getReturnType(),
					method.getParameterTypes()).toMethodDescriptorString().equals(descriptor))
				return method;
		}
		return null;
	}

	private static Method findMethod(Class<?> cls, String name, Class<?>[] params) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, params);
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		return null;
	}

	/** The trampoline shape of a JNI signature: L, I or Z per parameter, "_", then V, Z or L. */
	static String shapeOf(String descriptor) {
		StringBuilder shape = new StringBuilder();
		int i = 1;
		while (descriptor.charAt(i) != ')') {
			char c = descriptor.charAt(i);
			if (c == 'L' || c == '[') {
				while (descriptor.charAt(i) == '[')
					i++;
				i = descriptor.charAt(i) == 'L' ? descriptor.indexOf(';', i) + 1 : i + 1;
				shape.append('L');
			} else if (c == 'I' || c == 'Z') {
				shape.append(c);
				i++;
			} else {
				return null;
			}
		}
		char ret = descriptor.charAt(i + 1);
		if (ret == '[')
			ret = 'L';
		return ret == 'V' || ret == 'Z' || ret == 'L' ? shape + "_" + ret : null;
	}

	/** Each class loader loads its own copy: a JNI library belongs to one loader. */
	private static boolean loadLibrary() {
		if (loaded != null)
			return loaded;
		String path = System.getProperty(LIBRARY_PROPERTY);
		loaded = false;
		if (path == null || !new File(path).isFile()) {
			trace("no JNI library (" + LIBRARY_PROPERTY + "): n_ methods stay unbound");
			return false;
		}
		try {
			Path copy = Files.createTempFile("monostub", ".so");
			copy.toFile().deleteOnExit();
			Files.copy(Path.of(path), copy, StandardCopyOption.REPLACE_EXISTING);
			System.load(copy.toString());
			loaded = true;
		} catch (java.io.IOException e) {
			throw new LinkageError("cannot copy " + path, e);
		}
		return true;
	}

	private static native boolean bind(Class<?> cls, String name, String sig, String shape);
}
