/*
 * JNBTools native part: answers the native window of an AWT frame through the JDK's JAWT.
 * On X11 the answer is the frame's window id (the drawable). 0 when it cannot be had
 * (for instance when the frame is not displayable).
 */
#include <jni.h>
#include <jawt.h>
#include <jawt_md.h>

JNIEXPORT jlong JNICALL Java_com_jalvivik_jnbtools_JNBTools_fetchHwnd(JNIEnv *env, jclass cls, jobject frame)
{
	JAWT awt;
	JAWT_DrawingSurface *ds;
	JAWT_DrawingSurfaceInfo *dsi;
	jint lock;
	jlong hwnd = 0;

	awt.version = JAWT_VERSION_1_4;
	if (JAWT_GetAWT(env, &awt) == JNI_FALSE)
	{
		return 0;
	}
	ds = awt.GetDrawingSurface(env, frame);
	if (ds == NULL)
	{
		return 0;
	}
	lock = ds->Lock(ds);
	if ((lock & JAWT_LOCK_ERROR) == 0)
	{
		dsi = ds->GetDrawingSurfaceInfo(ds);
		if (dsi != NULL)
		{
			hwnd = (jlong)((JAWT_X11DrawingSurfaceInfo *)dsi->platformInfo)->drawable;
			ds->FreeDrawingSurfaceInfo(dsi);
		}
		ds->Unlock(ds);
	}
	awt.FreeDrawingSurface(ds);
	return hwnd;
}
