/*
 * Draws a percentage bar and forces the game canvas to repaint at once on each change. The bounds
 * and progress are static, so every instance shares them, and a new bar or a call to setBounds
 * resets progress to 0.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar
{
	private static int progress;
	private static int barX;
	private static int barY;
	private static int barWidth;
	private static int barHeight;

	public ProgressBar(int x, int y, int w, int h)
	{
		setBounds(x, y, w, h);
	}

	public final void setBounds(int x, int y, int w, int h)
	{
		barX = x;
		barY = y;
		barWidth = w;
		barHeight = h;
		progress = 0;
	}

	public final void increase(int amount)
	{
		setProgress(progress + amount);
	}

	/**
	 * Clamps the value to 0..100, then blocks until the canvas has repainted.
	 */
	public final void setProgress(int val)
	{
		if (val < 0)
			val = 0;
		else if (val > 100)
			val = 100;

		progress = val;
		Game.canvas.repaint();
		Game.canvas.serviceRepaints();
	}

	public final synchronized void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(barX, barY, barWidth, barHeight);
		g.setColor(0x000000);
		// The fill sits inside a 1-pixel white border; barWidth 102 at progress 50 gives a
		// 50-pixel bar.
		int length = (barWidth - 2) * progress / 100;
		g.fillRect(barX + 1, barY + 1, length, barHeight - 2);
	}
}
