/* Placeholder until the shared memory issue is done. */
#include <jni.h>
