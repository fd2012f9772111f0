/* Stand-in for bionic's <android/fdsan.h> (not on this machine): the error levels and the two
 * calls that set and read the level, so that src/main/cpp builds and runs here. */
#pragma once

enum android_fdsan_error_level {
  ANDROID_FDSAN_ERROR_LEVEL_DISABLED,
  ANDROID_FDSAN_ERROR_LEVEL_WARN_ONCE,
  ANDROID_FDSAN_ERROR_LEVEL_WARN_ALWAYS,
  ANDROID_FDSAN_ERROR_LEVEL_FATAL,
};

enum android_fdsan_error_level android_fdsan_get_error_level(void);
enum android_fdsan_error_level android_fdsan_set_error_level(enum android_fdsan_error_level new_level);
