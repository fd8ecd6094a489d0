/*
 * Stand-in for the Mono runtime's native side (Xamarin.Android host): binds the peers' n_ methods
 * with RegisterNatives to one trampoline per signature shape. Each trampoline boxes its arguments
 * into an Object[] and calls mono.android.Runtime.dispatch(self, args), which plays the managed side.
 * Built by gcc during the Maven build; each class loader loads its own copy, so the cached
 * references below belong to one loader.
 */
#include <jni.h>
#include <string.h>

static jclass runtimeClass, objectClass, integerClass, booleanClass;
static jmethodID dispatchId, integerValueOf, booleanValueOf, booleanValue;

static jobject call(JNIEnv *env, jobject self, const char *kinds, const jvalue *v)
{
	jsize n = (jsize) strlen(kinds);
	jobjectArray args = (*env)->NewObjectArray(env, n, objectClass, NULL);
	if (args == NULL)
		return NULL;
	for (jsize i = 0; i < n; i++) {
		jobject boxed = v[i].l;
		if (kinds[i] == 'I')
			boxed = (*env)->CallStaticObjectMethod(env, integerClass, integerValueOf, v[i].i);
		else if (kinds[i] == 'Z')
			boxed = (*env)->CallStaticObjectMethod(env, booleanClass, booleanValueOf, v[i].z);
		if ((*env)->ExceptionCheck(env))
			return NULL;
		(*env)->SetObjectArrayElement(env, args, i, boxed);
	}
	return (*env)->CallStaticObjectMethod(env, runtimeClass, dispatchId, self, args);
}

static jboolean unbox(JNIEnv *env, jobject result)
{
	if (result == NULL || (*env)->ExceptionCheck(env))
		return JNI_FALSE;
	return (*env)->CallBooleanMethod(env, result, booleanValue);
}

static void t__V(JNIEnv *env, jobject self)
{
	call(env, self, "", NULL);
}

static void t_L_V(JNIEnv *env, jobject self, jobject a)
{
	jvalue v[1]; v[0].l = a;
	call(env, self, "L", v);
}

static void t_LL_V(JNIEnv *env, jobject self, jobject a, jobject b)
{
	jvalue v[2]; v[0].l = a; v[1].l = b;
	call(env, self, "LL", v);
}

static void t_LLL_V(JNIEnv *env, jobject self, jobject a, jobject b, jobject c)
{
	jvalue v[3]; v[0].l = a; v[1].l = b; v[2].l = c;
	call(env, self, "LLL", v);
}

static void t_I_V(JNIEnv *env, jobject self, jint a)
{
	jvalue v[1]; v[0].i = a;
	call(env, self, "I", v);
}

static void t_Z_V(JNIEnv *env, jobject self, jboolean a)
{
	jvalue v[1]; v[0].z = a;
	call(env, self, "Z", v);
}

static void t_LI_V(JNIEnv *env, jobject self, jobject a, jint b)
{
	jvalue v[2]; v[0].l = a; v[1].i = b;
	call(env, self, "LI", v);
}

static jboolean t_L_Z(JNIEnv *env, jobject self, jobject a)
{
	jvalue v[1]; v[0].l = a;
	return unbox(env, call(env, self, "L", v));
}

static jboolean t_LL_Z(JNIEnv *env, jobject self, jobject a, jobject b)
{
	jvalue v[2]; v[0].l = a; v[1].l = b;
	return unbox(env, call(env, self, "LL", v));
}

static jboolean t_LLL_Z(JNIEnv *env, jobject self, jobject a, jobject b, jobject c)
{
	jvalue v[3]; v[0].l = a; v[1].l = b; v[2].l = c;
	return unbox(env, call(env, self, "LLL", v));
}

static jobject t_L_L(JNIEnv *env, jobject self, jobject a)
{
	jvalue v[1]; v[0].l = a;
	return call(env, self, "L", v);
}

static const struct { const char *shape; void *fn; } shapes[] = {
	{ "_V", (void *) t__V }, { "L_V", (void *) t_L_V }, { "LL_V", (void *) t_LL_V },
	{ "LLL_V", (void *) t_LLL_V }, { "I_V", (void *) t_I_V }, { "Z_V", (void *) t_Z_V },
	{ "LI_V", (void *) t_LI_V }, { "L_Z", (void *) t_L_Z }, { "LL_Z", (void *) t_LL_Z },
	{ "LLL_Z", (void *) t_LLL_Z }, { "L_L", (void *) t_L_L },
};

static jclass global(JNIEnv *env, const char *name)
{
	jclass local = (*env)->FindClass(env, name);
	return local == NULL ? NULL : (*env)->NewGlobalRef(env, local);
}

JNIEXPORT jboolean JNICALL Java_mono_android_Runtime_bind(JNIEnv *env, jclass runtime, jclass cls,
		jstring name, jstring sig, jstring shape)
{
	if (runtimeClass == NULL) {
		objectClass = global(env, "java/lang/Object");
		integerClass = global(env, "java/lang/Integer");
		booleanClass = global(env, "java/lang/Boolean");
		if (objectClass == NULL || integerClass == NULL || booleanClass == NULL)
			return JNI_FALSE;
		integerValueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
		booleanValueOf = (*env)->GetStaticMethodID(env, booleanClass, "valueOf", "(Z)Ljava/lang/Boolean;");
		booleanValue = (*env)->GetMethodID(env, booleanClass, "booleanValue", "()Z");
		dispatchId = (*env)->GetStaticMethodID(env, runtime, "dispatch",
				"(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
		if (dispatchId == NULL)
			return JNI_FALSE;
		runtimeClass = (*env)->NewGlobalRef(env, runtime);
	}
	const char *cshape = (*env)->GetStringUTFChars(env, shape, NULL);
	void *fn = NULL;
	for (size_t i = 0; i < sizeof shapes / sizeof shapes[0]; i++)
		if (strcmp(shapes[i].shape, cshape) == 0)
			fn = shapes[i].fn;
	(*env)->ReleaseStringUTFChars(env, shape, cshape);
	if (fn == NULL)
		return JNI_FALSE;
	const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
	const char *csig = (*env)->GetStringUTFChars(env, sig, NULL);
	JNINativeMethod method = { (char *) cname, (char *) csig, fn };
	jint rc = (*env)->RegisterNatives(env, cls, &method, 1);
	(*env)->ReleaseStringUTFChars(env, name, cname);
	(*env)->ReleaseStringUTFChars(env, sig, csig);
	return rc == 0 ? JNI_TRUE : JNI_FALSE;
}
