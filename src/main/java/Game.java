import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application entry point. Loads the static game data and hands
 * control to the main game canvas.
 */
public class Game extends MIDlet
{
	public static Display  display;
	public static Game     instance;
	public static GameCanvas canvas;

	public Game()
	{
        instance = this;
        display  = Display.getDisplay(this);

        // The loads run in this order, and the first failure skips the rest and leaves canvas
        // null.
        try {
            // Load all static data.
            Assets.loadIndex();
            Assets.loadStrings();
            Assets.loadConfig();
            Assets.loadSettings();

            // Create the game canvas.
            canvas = new GameCanvas();
        } catch (Exception e) {
            // Critical failure at startup — nothing we can do gracefully.
        }
	}

    /**
     * MIDP lifecycle callback. Makes the canvas the current displayable.
     */
    public final void startApp()
    {
        try
        {
            display.setCurrent(canvas);
        }
        catch (Exception e)
        {
            // If the canvas cannot be shown, fall back to the splash state and retry
            try
            {
                Assets.loadStrings();          // ensure strings are loaded
                // Resets the splash state and its logo frame, so the canvas starts over from the
                // splash when shown again.
                GameCanvas.state = GameCanvas.stateSplash;
                GameCanvas.logoFrame = 0;
                display.setCurrent(canvas);
            }
            catch (Exception ex)
            {
                // No fallback possible
            }
        }
    }

    /**
     * MIDP lifecycle callback. Called when the app loses focus (e.g. an
     * incoming call). Delegates to GameCanvas.hideNotify().
     */
    public final void pauseApp()
    {
        canvas.hideNotify();
    }

    /**
     * MIDP lifecycle callback. Called by the application manager just before
     * the application is terminated.
     */
    public final void destroyApp(boolean UnconditionalTerminate)
    {
        // Stop the game loop
        GameCanvas.ready = false;

        // Stop sound
        Assets.stopSound();

        // Give threads a moment to exit
        try { Thread.sleep(200); } catch (Exception e) {}

        // Only a hint; the VM may ignore it.
        System.gc();
    }

    public final void quit()
	{
        try
        {
            Assets.saveSettings();
        }
        catch (Exception e)
        {
            // The settings are lost; the game quits all the same.
            e.printStackTrace();
        }
        // notifyDestroyed does not call destroyApp, so shutdown runs here first. Settings are
        // saved before it, so a failed save still quits.
        destroyApp(false);
        notifyDestroyed();
    }
}
