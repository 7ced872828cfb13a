import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, shows it and starts its loop. GameCanvas.run ends the
 * application through instance.destroyApp(true).
 */
public class Game extends MIDlet {
    public static Game instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            GameCanvas canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
