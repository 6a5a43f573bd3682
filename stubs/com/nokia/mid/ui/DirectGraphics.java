package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves:
 * only the image drawing with a manipulation that the game uses.
 */
public interface DirectGraphics
{
	/** Draws the image mirrored left to right. */
	int FLIP_HORIZONTAL = 0x2000;

	/**
	 * Nokia's interface also has pixel and polygon methods; only drawImage is here.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
