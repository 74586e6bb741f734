/* Stand-in for the channel plugin framework's native side: nativeLoadPlugins records the load in
   android.util.Log under the tag "PluginWrapper"; there are no plugins to load. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_xd_hsqj_HSQJActivityBase_nativeLoadPlugins(JNIEnv *env, jobject self)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "PluginWrapper"),
			(*env)->NewStringUTF(env, "native plugins loaded"));
}
