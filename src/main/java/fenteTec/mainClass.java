/*
 * Application entry point: it builds the GameCanvas with this MIDlet and shows it each time
 * startApp runs.
 */
package fenteTec;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mainClass extends MIDlet {

    private Display display = null;
    private GameCanvas canvas = null;

    public mainClass() {
        canvas = new GameCanvas(this);
        display = Display.getDisplay(this);
    }

    protected void pauseApp() {
    }

    /**
     * Also runs on resume, so the canvas is shown again.
     */
    protected void startApp() {
        display.setCurrent(canvas);
    }

    protected void destroyApp(boolean unconditional) {
    }

    public Display getDisplay() {
        return display;
    }
}
