#include <jni.h>
#include <android/fdsan.h>

/* pl.welmeto.pos.FdsanHelper.disableFdsan(): fdsan reports a bad close once instead of aborting. */
JNIEXPORT void JNICALL Java_pl_welmeto_pos_FdsanHelper_disableFdsan(JNIEnv *env, jclass clazz) {
  android_fdsan_set_error_level(ANDROID_FDSAN_ERROR_LEVEL_WARN_ONCE);
}
