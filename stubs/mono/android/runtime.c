/* Stand-in for the Mono for Android runtime's native part (a host that is not rebuilt here): binds the
 * n_* methods of a Java callable wrapper with RegisterNatives. Only the signature ([BI[BI)I, the one
 * the wrapper declares, has a bridge; it calls mono.android.Runtime.invoke, which reaches the managed
 * peer. */
#include <jni.h>
#include <string.h>

static jclass runtime;
static jmethodID invoke;
static jstring boundName;

static jobject box(JNIEnv *env, jint value) {
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, integer,
            (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), value);
}

static jint bridge(JNIEnv *env, jobject self, jbyteArray p0, jint p1, jbyteArray p2, jint p3) {
    jobjectArray args = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, args, 0, p0);
    (*env)->SetObjectArrayElement(env, args, 1, box(env, p1));
    (*env)->SetObjectArrayElement(env, args, 2, p2);
    (*env)->SetObjectArrayElement(env, args, 3, box(env, p3));
    jobject result = (*env)->CallStaticObjectMethod(env, runtime, invoke, self, boundName, args);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallIntMethod(env, result, (*env)->GetMethodID(env, integer, "intValue", "()I"));
}

JNIEXPORT void JNICALL Java_mono_android_Runtime_bind(JNIEnv *env, jclass cls, jclass javaClass,
        jstring name, jstring signature) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *s = (*env)->GetStringUTFChars(env, signature, NULL);
    if (strcmp(s, "([BI[BI)I") != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError"), s);
    } else {
        runtime = (*env)->NewGlobalRef(env, cls);
        invoke = (*env)->GetStaticMethodID(env, cls, "invoke",
                "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
        boundName = (*env)->NewGlobalRef(env, name);
        JNINativeMethod method = { (char *) n, (char *) s, (void *) bridge };
        (*env)->RegisterNatives(env, javaClass, &method, 1);
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, signature, s);
}
