/* Placeholder until the embedding issue is done. */
#include <jni.h>
