/*
 * STAND-IN, not the real .NET side. This stands for the .NET side's own native entry, which the
 * shared memory transport (SharedMemClientTransport) loads from dotNetSide.javaEntry and which
 * would host .NET in the Java process. Here each native method only reports to the Java class
 * com.jalvivik.stubs.StandInJavaEntry in the same JVM: the dotNetInit* overloads record which
 * one was called with its arguments and answer 0, setAssemblies records the list, and dotNetCall
 * hands the request bytes to the stand-in's request runner and returns its reply bytes.
 * Built with gcc and the JDK's headers (see pom.xml) into target/native/libJNBJavaEntry.so.
 */
#include <jni.h>

#define ENTRY "com/jalvivik/stubs/StandInJavaEntry"
#define NATIVE(name) Java_com_jalvivik_jnbcore_clientTransports_SharedMemClientTransport_##name

/* The method of StandInJavaEntry of that name and signature, or NULL with an exception pending. */
static jmethodID entryMethod(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, ENTRY);
	if (*cls == NULL)
	{
		return NULL;
	}
	return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* Records an init; NULL strings and a negative model stand for arguments the overload lacks. */
static jint recordInit(JNIEnv *env, const char *name, jstring appConfig, jstring appBase, jint model)
{
	jclass cls;
	jmethodID init = entryMethod(env, &cls, "init", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
	jstring jname;
	if (init == NULL || (jname = (*env)->NewStringUTF(env, name)) == NULL)
	{
		return -1;
	}
	(*env)->CallStaticVoidMethod(env, cls, init, jname, appConfig, appBase, model);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL NATIVE(dotNetInit__)(JNIEnv *env, jclass c)
{
	return recordInit(env, "dotNetInit", NULL, NULL, -1);
}

JNIEXPORT jint JNICALL NATIVE(dotNetInit__I)(JNIEnv *env, jclass c, jint model)
{
	return recordInit(env, "dotNetInit", NULL, NULL, model);
}

JNIEXPORT jint JNICALL NATIVE(dotNetInitAppBase__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring appBase)
{
	return recordInit(env, "dotNetInitAppBase", NULL, appBase, -1);
}

JNIEXPORT jint JNICALL NATIVE(dotNetInitAppBase__Ljava_lang_String_2I)(JNIEnv *env, jclass c, jstring appBase, jint model)
{
	return recordInit(env, "dotNetInitAppBase", NULL, appBase, model);
}

JNIEXPORT jint JNICALL NATIVE(dotNetInit__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring appConfig)
{
	return recordInit(env, "dotNetInit", appConfig, NULL, -1);
}

JNIEXPORT jint JNICALL NATIVE(dotNetInit__Ljava_lang_String_2I)(JNIEnv *env, jclass c, jstring appConfig, jint model)
{
	return recordInit(env, "dotNetInit", appConfig, NULL, model);
}

JNIEXPORT jint JNICALL NATIVE(dotNetInitAppBase__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c,
	jstring appConfig, jstring appBase)
{
	return recordInit(env, "dotNetInitAppBase", appConfig, appBase, -1);
}

JNIEXPORT jint JNICALL NATIVE(dotNetInitAppBase__Ljava_lang_String_2Ljava_lang_String_2I)(JNIEnv *env, jclass c,
	jstring appConfig, jstring appBase, jint model)
{
	return recordInit(env, "dotNetInitAppBase", appConfig, appBase, model);
}

/* The list is recorded; data2, data3 and data5 are taken and not used. */
JNIEXPORT void JNICALL NATIVE(setAssemblies)(JNIEnv *env, jclass c, jobjectArray assemblies, jint data2, jint data3,
	jstring data5)
{
	jclass cls;
	jmethodID set = entryMethod(env, &cls, "setAssemblies", "([Ljava/lang/String;)V");
	if (set != NULL)
	{
		(*env)->CallStaticVoidMethod(env, cls, set, assemblies);
	}
}

/* The reply of the stand-in's runner; with an exception pending, NULL. */
JNIEXPORT jbyteArray JNICALL NATIVE(dotNetCall)(JNIEnv *env, jclass c, jbyteArray request)
{
	jclass cls;
	jmethodID call = entryMethod(env, &cls, "call", "([B)[B");
	if (call == NULL)
	{
		return NULL;
	}
	return (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, call, request);
}
