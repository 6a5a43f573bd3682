package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas), which no registry serves:
 * a Canvas in full-screen mode, so the soft keys reach keyPressed as -6 (left) and -7 (right).
 */
public abstract class FullCanvas extends Canvas
{
	/**
	 * Nokia's FullCanvas also declares soft key constants; this stub has none.
	 */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
