/*
 * Starts the game MIDlet in MicroEmulator's headless host and moves it in three ways: key events
 * through the display's event thread, frames painted on the calling thread onto an offscreen
 * image, and wall-clock waits for what the game's own threads do. The canvas is whatever
 * Displayable the MIDlet sets first, and every helper then works on that one canvas, reading and
 * writing its private fields and calling resetGame by reflection. Each key call waits until its
 * events are handled, so a field read straight after a key sees its effect.
 */
package fenteTec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts mainClass in MicroEmulator's headless host and drives the GameCanvas that
 * it puts on the Display, with paints on an offscreen image (one paint, one frame) and key events
 * that go through MicroEmulator's event thread, as the phone's keys do.
 */
final class Phone {

    final mainClass midlet;
    final GameCanvas canvas;
    /**
     * One image serves every paint, at 176 by 220.
     */
    final Graphics graphics = Image.createImage(176, 220).getGraphics();
    private final DisplayAccess keys;

    private Phone(mainClass midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        // Keys are sent through DisplayAccess so they reach the canvas on MicroEmulator's event
        // thread, not the test's.
        keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A fresh MIDlet with an empty in-memory record store, still on its splash screen. */
    static Phone start() throws Exception {
        // The system class loader lets the casts to mainClass and GameCanvas below see the classes
        // the tests were compiled against.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "fenteTec.mainClass"});
        mainClass midlet = (mainClass) MIDletBridge.getCurrentMIDlet();
        // Polls for up to 10 seconds for the MIDlet to set a Displayable; if none comes, canvas
        // ends up null.
        long end = System.currentTimeMillis() + 10000;
        while (Display.getDisplay(midlet).getCurrent() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return new Phone(midlet, (GameCanvas) Display.getDisplay(midlet).getCurrent());
    }

    /**
     * A fresh MIDlet that has loaded its icons and shows the main menu. The splash is painted here;
     * the loading screen only by the game's own threads, which is all that the phone does.
     */
    static Phone atMainMenu() throws Exception {
        Phone phone = start();
        // The splash needs paints to move on; once it has, the rest is left to the game's threads
        // and a wall-clock wait.
        phone.until(100, () -> phone.canvas.screenId != 10);
        if (!phone.within(15000, () -> phone.canvas.screenId == 12)) {
            throw new AssertionError("main menu not reached");
        }
        return phone;
    }

    void frame() {
        canvas.paint(graphics);
    }

    /** Paints up to maxFrames frames; true as soon as done holds after a frame. */
    boolean until(int maxFrames, BooleanSupplier done) {
        for (int i = 0; i < maxFrames; i++) {
            // Paint and check run under the canvas's lock, so other code that synchronizes on the
            // canvas can't change it between the two; until(10, () -> false) paints exactly ten
            // frames and returns false.
            synchronized (canvas) {
                frame();
                if (done.getAsBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits up to millis for what the game's own threads drive. */
    boolean within(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any sleep, so one that already holds returns at once;
        // otherwise it is polled every 10 ms.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    void key(int keyCode) {
        // Both press and release are sent before settle, so the caller reads fields only after the
        // canvas has handled both.
        keys.keyPressed(keyCode);
        keys.keyReleased(keyCode);
        settle();
    }

    void press(int keyCode) {
        keys.keyPressed(keyCode);
        settle();
    }

    void release(int keyCode) {
        keys.keyReleased(keyCode);
        settle();
    }

    /** Waits until the event thread has handled every key event sent before. */
    private void settle() {
        // callSerially's runnable runs on the event thread after the events already queued there,
        // so the latch opening shows they were handled; five seconds without that fails the test.
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(handled::countDown);
        try {
            if (!handled.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("key events not handled");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the main menu, moves the cursor down to entry and selects it. */
    void choose(int entry) {
        // choose(3) sends -6, -2, -2, -2, -6 and paints one frame, so the chosen screen has
        // painted once before its fields are read.
        key(-6);
        for (int i = 0; i < entry; i++) {
            key(-2);
        }
        key(-6);
        frame();
    }

    /** 开始 from the main menu, through the level intro, to level 1's game screen. */
    void newGame() {
        key(-7);
        // The intro needs painted frames to reach the game screen 35; 200 are allowed.
        if (!until(200, () -> canvas.screenId == 35)) {
            throw new AssertionError("game screen not reached");
        }
    }

    /**
     * Starts the level with 5, then aims the torch at the first moving enemy and holds 5 while one
     * moves, until the level leaves normal play (cleared or a life lost).
     */
    void playLevel() {
        key(Canvas.KEY_NUM5);
        // Stops as soon as phase leaves 0, or after 5000 frames.
        for (int i = 0; i < 5000 && num("phase") == 0; i++) {
            frame();
            SpriteMotion target = null;
            for (SpriteMotion enemy : enemies()) {
                // Aims at the first slot that is active and in state 2; others are ignored this
                // frame.
                if (target == null && enemy.active && enemy.state == 2) {
                    target = enemy;
                }
            }
            if (target == null) {
                // With no target, 5 is let go so no ammo is spent.
                release(Canvas.KEY_NUM5);
            } else {
                // The characters '0' to '9' have the codes of Canvas.KEY_NUM0 to KEY_NUM9, so
                // startIndex 4 picks '1', which is KEY_NUM1.
                press("87412369".charAt(target.startIndex));
                press(Canvas.KEY_NUM5);
            }
        }
    }

    SpriteMotion[] enemies() {
        return (SpriteMotion[]) get("enemies");
    }

    Object get(String name) {
        try {
            // A missing name or an inaccessible field fails as an AssertionError rather than a
            // checked exception.
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int num(String name) {
        // The field must hold an Integer; a field of another type fails this cast.
        return ((Integer) get(name)).intValue();
    }

    boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    void resetGame(int mode) throws Exception {
        // Runs the private resetGame(int) directly on the test thread, with no key or frame in
        // between.
        Method method = GameCanvas.class.getDeclaredMethod("resetGame", int.class);
        method.setAccessible(true);
        method.invoke(canvas, Integer.valueOf(mode));
    }

    private static Field field(String name) {
        try {
            // Only fields declared by GameCanvas itself are found, not inherited ones, and each is
            // made accessible on every call.
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
