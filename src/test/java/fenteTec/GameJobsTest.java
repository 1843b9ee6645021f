/*
 * Drives a fresh game MIDlet in each test through Phone, which sends key events, paints frames and
 * reads the canvas's private fields by reflection after each step. Every test starts from
 * Phone.start or Phone.atMainMenu and keeps the order the game needs: main menu before a new game,
 * a new game before the level's start key, a cleared level before the pay prompt. Record stores
 * and the SMS stub's static fields outlive a single Phone, so unpaid puts the paid flag back after
 * each test.
 */
package fenteTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** One test a job, each on a fresh MIDlet driven through its keys and paints. */
public class GameJobsTest {

    @After
    public void unpaid() {
        // The flag is static and survives each Phone; left true, it would make every later SMS in
        // the run succeed.
        org.microemu.cldc.sms.Connection.paid = false;
    }

    @Test
    public void startShowsSplashThenLoadsEveryIconThenTheMainMenu() throws Exception {
        Phone p = Phone.start();
        // The splash is the first screen; the loading screen and the menu are reached by the
        // game's own threads, so within waits on wall-clock time instead of painting frames.
        assertEquals(10, p.canvas.screenId);
        assertTrue(p.within(15000, () -> p.canvas.screenId == 11));
        assertTrue(p.within(15000, () -> p.canvas.screenId == 12));
        // By the time the menu shows, all 42 icons must be loaded, each non-null.
        assertEquals(42, p.canvas.loadedIcons);
        for (int i = 0; i < 42; i++) {
            assertNotNull("icon " + i, p.canvas.iconImages[i]);
        }
        assertNotNull(p.get("menuBackground"));
        assertFalse(p.flag("menuOpen"));
    }

    @Test
    public void mainMenuOpensWrapsBothWaysAndCloses() throws Exception {
        Phone p = Phone.atMainMenu();
        // After -6 opens the menu, -1 must land on entry 6 and -2 from there on entry 0, which
        // checks wrapping at both ends of the seven entries.
        p.key(-6);
        assertTrue(p.flag("menuOpen"));
        p.key(-1);
        assertEquals(6, p.num("menuCursor"));
        p.key(-2);
        assertEquals(0, p.num("menuCursor"));
        // -7 must close the menu and stay on the main-menu screen.
        p.key(-7);
        assertFalse(p.flag("menuOpen"));
        assertEquals(12, p.canvas.screenId);
    }

    @Test
    public void newGameRunsTheIntroAndReachesLevelOneWithThreeLivesAndFullAmmo() throws Exception {
        Phone p = Phone.atMainMenu();
        // -7 on the closed main menu starts a new game: screen 34 must follow within five frames,
        // and the game screen 35 within 200 painted frames.
        p.key(-7);
        assertTrue(p.until(5, () -> p.canvas.screenId == 34));
        assertTrue(p.until(200, () -> p.canvas.screenId == 35));
        // A new game is on level index 0 with three lives and 32 ammo, and gameStarted is still
        // false until 5 is pressed.
        assertEquals(0, p.num("levelIndex"));
        assertEquals(3, p.num("livesLeft"));
        assertEquals(32, p.num("ammoCount"));
        assertFalse(p.flag("gameStarted"));
    }

    @Test
    public void torchKillsTheEnemyItAimsAtAndACrossingEnemyCostsALife() throws Exception {
        Phone p = Phone.atMainMenu();
        p.newGame();
        p.key(Canvas.KEY_NUM5);
        assertTrue(p.flag("levelRunning"));
        SpriteMotion first = p.enemies()[0];
        // The test relies on the first spawn being the same each run: within 100 frames slot 0 is
        // active, spawnTimer reads 24 and its start point is 4.
        assertTrue(p.until(100, () -> first.active));
        assertEquals(24, p.num("spawnTimer"));
        assertEquals(4, first.startIndex);
        // State 2 is also the state playLevel waits for before it aims.
        assertTrue(p.until(10, () -> first.state == 2));
        p.key(Canvas.KEY_NUM2);
        // Pressed without release, 5 stays held, so the hit and the ammo drop can be watched frame
        // by frame.
        p.press(Canvas.KEY_NUM5);
        assertTrue(p.until(10, () -> first.hit));
        assertTrue(p.until(10, () -> p.num("ammoCount") < 32));
        p.release(Canvas.KEY_NUM5);
        // After release, ten more frames must leave the ammo unchanged: ammo is spent only while 5
        // is held.
        int ammo = p.num("ammoCount");
        // A condition that never holds makes until paint exactly ten frames.
        p.until(10, () -> false);
        assertEquals(ammo, p.num("ammoCount"));
        assertEquals(1, p.num("killCount"));

        // With no more shots, a later enemy must get through and cost a life within 200 frames;
        // the level restarts on screen 35 with gameStarted false and spawnIndex back to 0.
        assertTrue(p.until(200, () -> p.num("livesLeft") == 2));
        assertTrue(p.until(10, () -> p.canvas.screenId == 35 && !p.flag("gameStarted")));
        assertEquals(0, p.num("spawnIndex"));
    }

    @Test
    public void unpaidSmsAndBackAtThePayPromptBothGoToTheMainMenu() throws Exception {
        Phone p = Phone.atMainMenu();
        clearLevelOne(p);
        // -6 at the pay prompt sends the SMS; the stub records it and, as paid is false, throws,
        // and the game must answer by going to the main menu at level index 0.
        p.key(-6);
        assertEquals("sms://900000", org.microemu.cldc.sms.Connection.sentAddress);
        assertEquals("SUYOUR_APP_ID", org.microemu.cldc.sms.Connection.sentText);
        assertMainMenuAtLevelOne(p);
        // A failed send stores nothing, so restoreDate still gives -1.
        assertEquals(-1, new SaveData().restoreDate());

        clearLevelOne(p);
        // Second round: -7 at the same prompt declines, with the same result, and a new game from
        // there starts at level index 0.
        p.key(-7);
        assertMainMenuAtLevelOne(p);
        p.newGame();
        assertEquals(0, p.num("levelIndex"));
    }

    /** Plays level 1 to its end, where the pay prompt shows while level 2 is not paid. */
    private static void clearLevelOne(Phone p) {
        p.newGame();
        p.playLevel();
        assertTrue(p.until(100, () -> p.canvas.screenId == 888));
    }

    private static void assertMainMenuAtLevelOne(Phone p) {
        assertEquals(12, p.canvas.screenId);
        assertEquals(1, p.num("screenState"));
        assertEquals(0, p.num("levelIndex"));
        assertNotNull(p.get("menuBackground"));
    }

    @Test
    public void paidSmsStoresTheLevelPlayGoesOnAndContinueLaterStartsThere() throws Exception {
        Phone p = Phone.atMainMenu();
        // Set before the level is played, so the send at the prompt succeeds.
        org.microemu.cldc.sms.Connection.paid = true;
        clearLevelOne(p);
        p.key(-6);
        // A paid send stores 1, and play goes straight on through screen 34 to level index 1.
        assertEquals(1, new SaveData().restoreDate());
        assertEquals(34, p.canvas.screenId);
        assertTrue(p.until(200, () -> p.canvas.screenId == 35));
        assertEquals(1, p.num("levelIndex"));

        // 5 starts the level; -6 opens the game menu and a second -6 selects its first entry,
        // which leads to the main menu, as the last test also checks.
        p.key(Canvas.KEY_NUM5);
        p.key(-6);
        p.key(-6);
        assertTrue(p.until(5, () -> p.canvas.screenId == 12));
        // Entry 1 (continue) must start at the stored level index 1 with lives back to three.
        p.choose(1);
        assertTrue(p.until(200, () -> p.canvas.screenId == 35));
        assertEquals(1, p.num("levelIndex"));
        assertEquals(3, p.num("livesLeft"));
    }

    @Test
    public void soundScreenSelectTogglesTheStoredMusicFlagAndReopeningKeepsIt() throws Exception {
        Phone p = Phone.atMainMenu();
        boolean before = p.flag("soundOn");
        // Entry 2 opens screenState 4, where -5 toggles soundOn and writes the same value through
        // SaveData.
        p.choose(2);
        assertEquals(4, p.num("screenState"));
        p.key(-5);
        assertEquals(!before, p.flag("soundOn"));
        assertEquals(!before, new SaveData().isMusicOn());
        // -7 then -6 must bring the sound screen back without changing soundOn; a second -5 then
        // restores the stored value.
        p.key(-7);
        p.key(-6);
        p.frame();
        assertEquals(!before, p.flag("soundOn"));
        p.key(-5);
        assertEquals(before, new SaveData().isMusicOn());
    }

    @Test
    public void helpScrollsWithinItsLinesAndShowsMoreWhileLinesRemain() throws Exception {
        Phone p = Phone.atMainMenu();
        // Entry 3 lays out 23 help lines, more than fit, so hasMoreLines starts true.
        p.choose(3);
        int lines = p.num("lineCount");
        int visible = p.num("visibleLines");
        assertEquals(23, lines);
        assertTrue(p.flag("hasMoreLines"));
        // Pressing -2 once per line overshoots on purpose: the offset must stop at lineCount -
        // visibleLines, for example 15 if 8 lines are visible.
        for (int i = 0; i < lines; i++) {
            p.key(-2);
        }
        p.frame();
        assertEquals(lines - visible, p.num("scrollOffset"));
        assertFalse(p.flag("hasMoreLines"));
        // The same number of -1 presses must clamp the offset at 0 and report more lines again.
        for (int i = 0; i < lines; i++) {
            p.key(-1);
        }
        p.frame();
        assertEquals(0, p.num("scrollOffset"));
        assertTrue(p.flag("hasMoreLines"));
    }

    @Test
    public void aboutLaysOutItsWholeText() throws Exception {
        Phone p = Phone.atMainMenu();
        // Entry 5 lays its text out into pageLines; there must be more than one line, and the
        // joined lines must still hold the closing and developer text unbroken.
        p.choose(5);
        String[] lines = (String[]) p.get("pageLines");
        assertTrue(lines.length > 1);
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            all.append(line);
        }
        assertTrue(all.toString().endsWith("更多精彩请访问示例网站：wap.example"));
        assertTrue(all.toString().contains("开发商：示例游戏工作室。"));
    }

    @Test
    public void moreGamesRequestsTheUrlAndDestroysTheMidlet() throws Exception {
        Phone p = Phone.atMainMenu();
        // A proxy records each emulator call by name and first argument, or name alone when there
        // are no arguments, and forwards it, so the platformRequest can be seen.
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        List<String> calls = new ArrayList<String>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return method.invoke(emulator, args);
                }));
        try {
            p.choose(4);
        } finally {
            // The real emulator is put back even if choose fails, so later tests are not left with
            // the proxy.
            MIDletBridge.setMicroEmulator(emulator);
        }
        // Entry 4 must request the URL and destroy the MIDlet, after which the bridge's current
        // MIDlet is no longer this one.
        assertTrue(calls.toString(), calls.contains("platformRequest http://wap.example"));
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone p = Phone.atMainMenu();
        // Entry 6 must destroy the MIDlet.
        p.choose(6);
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void gameMenuOpensOverTheCapturedFrameResumesAndGoesToTheMainMenu() throws Exception {
        Phone p = Phone.atMainMenu();
        p.newGame();
        p.key(Canvas.KEY_NUM5);
        p.until(30, () -> false);
        // After 30 frames of play, -6 opens the game menu: screenState 5 and a captured frame kept
        // in bufferImage.
        p.key(-6);
        assertTrue(p.flag("menuOpen"));
        assertEquals(5, p.num("screenState"));
        assertNotNull(p.get("bufferImage"));
        // spawnTimer must not move over ten frames while the menu is open, so play is paused.
        int timer = p.num("spawnTimer");
        p.until(10, () -> false);
        assertEquals(timer, p.num("spawnTimer"));

        // -7 resumes: screenState 3, the captured frame dropped, and the timer moving again within
        // ten frames.
        p.key(-7);
        assertEquals(3, p.num("screenState"));
        assertNull(p.get("bufferImage"));
        assertTrue(p.until(10, () -> p.num("spawnTimer") > timer));

        // After the sound screen is left, a select on help doesn't toggle the music.
        boolean sound = p.flag("soundOn");
        // -6 opens the game menu and -2, -6 enter its second entry, sound; -7 leaves it, and -2,
        // -6 enter the next entry, help, where -5 is sent.
        p.key(-6);
        p.key(-2);
        p.key(-6);
        p.frame();
        p.key(-7);
        p.key(-2);
        p.key(-6);
        p.frame();
        p.key(-5);
        assertEquals(sound, p.flag("soundOn"));
        // -7 leaves help, -1 twice brings the cursor back to the first entry and -7 closes the
        // menu.
        p.key(-7);
        p.key(-1);
        p.key(-1);
        p.key(-7);

        // -6 twice opens the game menu and selects its first entry, which must end play and show
        // the main menu with the menu closed.
        p.key(-6);
        p.key(-6);
        p.frame();
        assertEquals(12, p.canvas.screenId);
        assertEquals(1, p.num("screenState"));
        assertFalse(p.flag("menuOpen"));
    }
}
