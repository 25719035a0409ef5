/*
 * Static helper that centers a window over the window enclosing a given component, over the screen
 * of a shared default parent, or over the default screen, in that order of preference. The default
 * parent is static state shared by every caller and set through setDefaultParent.
 */
package com.misarel.fsm.lib.qdialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

public abstract class QDialog {
	protected static Component defaultParent = null;

	/***
	 ******************************************************************************
	 **** Centers dialog windows
	 **** @param win
	 **** @param cmp
	 ******************************************************************************/
	public static void centerWindow( Window win, Component cmp ){
		final Dimension size = win.getSize();
		final Rectangle bnd;

		if( cmp != null ){
			final Component comp = cmp;

			// Walks up the parent chain to the first enclosing Window; if there is none, the
			// component's own bounds are used.
			for( cmp = comp; cmp != null; cmp = cmp.getParent()){
				if( cmp instanceof java.awt.Window ){
					break;
				}
			}
			if( cmp != null ){
				bnd = cmp.getBounds();
			}else{
				bnd = comp.getBounds();
			}
		}else if( defaultParent != null ){
			bnd = defaultParent.getGraphicsConfiguration().getBounds();
		}else{
		  bnd = GraphicsEnvironment.getLocalGraphicsEnvironment().
				getDefaultScreenDevice().
		  	getDefaultConfiguration().
		  	getBounds();
		}

		int w = bnd.width;
		int h = bnd.height;

		// Shift binds more loosely than subtraction, so this is (w - size.width) / 2 rounded down:
		// a 1920-wide area and a 400-wide window give 760, and a window larger than the area gives
		// a negative offset.
		int cx = w - size.width >> 1;
		int cy = h - size.height >> 1;

		// The rectangle keeps its original origin, so the offsets are added to it and the window
		// is centered inside that area rather than at the screen origin.
		bnd.setSize( size );
		bnd.translate( cx, cy );

		win.setBounds( bnd );
	}

  public static void setDefaultParent(Component defaultParent) {
    QDialog.defaultParent = defaultParent;
  }

  public static Component getDefaultParent() {
    return defaultParent;
  }
}
