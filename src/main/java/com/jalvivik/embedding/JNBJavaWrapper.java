package com.jalvivik.embedding;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This class is used internally to prepare a java control (AWT or SWT) for embedding into a Windows Forms 
 * control.  This class is not to be used directly.    
 * 
 */
public class JNBJavaWrapper extends Frame {
	/*
	 * The component that the .NET control is wrapping.  It could be either SWT or AWT.
	 * If it is SWT, it will be wrapped into an AWT component
	 */
	private Component m_Component;
	/*
	 * Fields to save container size and position values
	 */
	private int m_left 		= 0;
	private int m_top		= 0;
	private int	m_width		= 0;
	private int	m_height	= 0;

	/**
	 * The constructor. The object must be a Component (if AWT) or Control (if SWT).
	 * @param component The component to be made into a Frame window and ultimately into a Java-based windows forms control.
	 */
	public JNBJavaWrapper(Object component) {
		// Precondition: the argument is an AWT Component or an SWT Control. Anything else leaves
		// m_Component null, and the getSize call below throws NullPointerException.
		if (component instanceof Component) { //an AWT Component

			// Nothing special has to happen because the Frame class can be wrapped around an AWT component
			this.m_Component = (Component)component;
			this.add(m_Component);

		} else if (component instanceof Control) { //an SWT Control

			/*
			 * The argument must be converted into an AWT Component.
			 * To do this, we take the control itself if it is a Composite,
			 * otherwise its parent, and create an AWT frame inside it.
			 */
			
			Composite composite;	//Have to turn the parent into an SWT Composite, which is a subclass of Control	
			// A plain Control cannot host an AWT frame, so its parent composite is used and the
			// new frame occupies that parent. SWT_AWT.new_Frame expects a composite created with
			// the SWT.EMBEDDED style.
			if (component instanceof Composite) {
				composite = (Composite)component;
			} else {
				composite = ((Control)component).getParent();
			}	
			// create a new AWT frame embedded in the SWT composite; being a window, it cannot be
			// added to this frame, so it stays in the composite
			this.m_Component = SWT_AWT.new_Frame(composite);
		}
		//Now that we have the right component we just have to wrap it up
		
		this.setUndecorated(true);
		// setUndecorated must run before the frame becomes displayable, so it stays in the
		// constructor. The frame starts at the component's current size; a zero-size component
		// gives a zero-size frame until resizeContainer is called.
		this.setSize(this.m_Component.getSize());
	}
	
	/**
	 * We have to get the window handle manually
	 * Use the JNBTools JNI call for this
	 * @return The window handle
	 */
	public long fetchHwnd() {
		return com.jalvivik.jnbtools.JNBTools.fetchHwnd(this);
	}
	
	/**
	 * Return the width of the Component we're embedding
	 * @return The width of the Component we're embedding
	 */
	@Override
	public int getWidth() {
		// Reports the embedded component's width, not this frame's, so after setBounds the two can
		// differ.
		return this.m_Component.getSize().width;
	}
	
	/**
	 * Return the height of the Component we're embedding
	 * @return The height of the Component we're embedding
	 */
	@Override
	public int getHeight() {
		return this.m_Component.getSize().height;
	}

	/**
	 * Send an artificial MouseWheel event to the Component that we're embedding.
	 * @param x The x coordinate of the event
	 * @param y The y coordinate of the event
	 * @param clickCount Refers to number of mouse clicks
	 * @param wheelRotation Refers to direction of wheel 
	 * @param button1 Did button 1 get pushed
	 * @param meta Sets the meta modifier
	 * @param alt Sets the alt modifier
	 * @param shift Sets the shift modifier
	 * @param altGraph Sets the alt modifier as well
	 * @param ctrl Sets the ctrl modifier
	 */
	public void mouseWheelEvent(int x, int y, int clickCount, int wheelRotation, boolean button1,
			boolean meta, boolean alt, boolean shift, boolean altGraph, boolean ctrl) {
		// mouse wheel setup
		int modifiers = 0;
		if (button1) {
			modifiers |= MouseEvent.BUTTON1_MASK;
		}
		if (alt) {
			modifiers |= MouseEvent.ALT_MASK;
		}
		if (meta) {
			modifiers |= MouseEvent.META_MASK;
		}//if meta
		if (shift) {
			modifiers |= MouseEvent.SHIFT_MASK;
		}//if shift
		if (altGraph) {
			modifiers |= MouseEvent.ALT_MASK;
		}//if alt graph
		if (ctrl) {
			modifiers |= MouseEvent.CTRL_MASK;
		}//if ctrl

		//Create the event and send it to the embedded component
		MouseWheelEvent mwe = new MouseWheelEvent(this.m_Component, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
				modifiers, x, y, clickCount, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, wheelRotation);
		// The scroll amount is fixed at 3 units per notch, and a negative wheelRotation means away
		// from the user. redispatchEvent delivers the event straight to the component without the
		// focus manager dispatching it again.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(
				this.m_Component, mwe);

	}
	
	/**
	 * Set whether the frame with the embedded component stays on top.
	 * @param thisTop Does the window become top-level
	 */
	public void bringToFront(boolean thisTop) {
		this.setAlwaysOnTop(thisTop);
	}

	/**
	 * Close (make invisible) the frame of the Component we're embedding.
	 */
	public void closeJavaControl() {
		//Hide the frame/window
		this.setVisible(false);
	}
	
	/**
	 * Reposition/resize the Component that we're embedding.
	 * @param left The new leftmost point (in absolute screen coordinates) of the embedded component
	 * @param top The new topmost point (in absolute screen coordinates) of the embedded component
	 * @param width The new width of the embedded component
	 * @param height The new height of the embedded component
	 */
	public void resizeContainer(int left, int top, int width, int height) {
		this.m_left		= left;
		this.m_top		= top;
		this.m_width	= width;
		this.m_height	= height;

		// left and top are screen coordinates because this is a top-level window.
		this.setBounds(left,top,width,height);
		this.repaint();
	}
	
}
