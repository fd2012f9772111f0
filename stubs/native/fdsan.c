/* Stand-in for bionic's fdsan level (not on this machine); like bionic it starts at fatal. */
#include <android/fdsan.h>

static enum android_fdsan_error_level level = ANDROID_FDSAN_ERROR_LEVEL_FATAL;

enum android_fdsan_error_level android_fdsan_get_error_level(void) {
  return level;
}

/* Returns the previous level. */
enum android_fdsan_error_level android_fdsan_set_error_level(enum android_fdsan_error_level new_level) {
  enum android_fdsan_error_level old = level;
  level = new_level;
  return old;
}
