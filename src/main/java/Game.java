import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, shows it and starts its loop. GameCanvas.run ends the
 * application through instance.destroyApp(true).
 */
public class Game extends MIDlet {
    public static Game instance;
    private GameCanvas canvas;

    /** Called again after pauseApp, when the application returns. */
    protected void startApp() {
        if (instance == null) {
            instance = this;
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
