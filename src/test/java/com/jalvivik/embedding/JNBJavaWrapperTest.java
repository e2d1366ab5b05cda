/*
 * Tests, under an X server, that JNBJavaWrapper turns an AWT component into an undecorated frame
 * with the component's size, which gets a native window id only once it is shown. The tests also
 * move, size, raise and hide that frame, forward wheel events with their modifiers, and give SWT
 * controls an AWT frame through SWT_AWT.
 */
package com.jalvivik.embedding;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseWheelEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Embedding, run under an X server (Xvfb).
 */
public class JNBJavaWrapperTest
{
	@Test
	public void awtComponentBecomesAnUndecoratedFrameWithItsWindowId() throws Exception
	{
		Button button = new Button("b");
		button.setSize(120, 40);
		JNBJavaWrapper wrapper = new JNBJavaWrapper(button);
		assertTrue(wrapper.isUndecorated());
		assertEquals(new Rectangle(0, 0, 120, 40), wrapper.getBounds());
		// No native window exists before the frame is shown, so fetchHwnd answers 0 here.
		assertEquals(0, wrapper.fetchHwnd());
		wrapper.setVisible(true);
		// The X server's answer to the mapping would otherwise undo a resize that comes first.
		new Robot().waitForIdle();
		long hwnd = wrapper.fetchHwnd();
		// Once the frame is mapped, the id is nonzero and stays the same on later calls.
		assertNotEquals(0, hwnd);
		assertEquals(hwnd, wrapper.fetchHwnd());
		assertEquals(120, wrapper.getWidth());
		assertEquals(40, wrapper.getHeight());
		// The arguments are x, y, width and height, as the expected Rectangle shows.
		wrapper.resizeContainer(10, 20, 300, 100);
		assertEquals(new Rectangle(10, 20, 300, 100), wrapper.getBounds());
		wrapper.bringToFront(true);
		assertTrue(wrapper.isAlwaysOnTop());
		wrapper.closeJavaControl();
		assertFalse(wrapper.isVisible());
		wrapper.dispose();
	}

	@Test
	public void wheelEventReachesTheComponent()
	{
		Button button = new Button("b");
		MouseWheelEvent[] got = new MouseWheelEvent[1];
		button.addMouseWheelListener(e -> got[0] = e);
		// The wheel rotation is the fourth number; of the flags, the test expects shift and
		// control set and alt clear.
		new JNBJavaWrapper(button).mouseWheelEvent(5, 6, 0, -2, false, false, false, true, false, true);
		assertEquals(-2, got[0].getWheelRotation());
		assertTrue(got[0].isShiftDown());
		assertTrue(got[0].isControlDown());
		assertFalse(got[0].isAltDown());
	}

	@Test
	public void swtControlIsWrappedThroughSwtAwt()
	{
		Display display = new Display();
		Shell shell = new Shell(display);
		Composite embedded = new Composite(shell, SWT.EMBEDDED);
		Composite parent = new Composite(shell, SWT.EMBEDDED);
		org.eclipse.swt.widgets.Button control = new org.eclipse.swt.widgets.Button(parent, SWT.PUSH);
		// A Composite created with SWT.EMBEDDED gets its frame directly; for the plain button, the
		// test expects the frame on its embedded parent.
		new JNBJavaWrapper(embedded);
		new JNBJavaWrapper(control);
		assertNotNull(SWT_AWT.getFrame(embedded));
		assertNotNull(SWT_AWT.getFrame(parent));
		// Disposing the display releases the shell and all its widgets.
		display.dispose();
	}
}
