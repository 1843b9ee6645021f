/*
 * Checks the rules that the game flows rest on: SpriteMotion's start points and paths,
 * layoutText's breaks and pages, which start point each digit key aims at, and the ends of a level
 * (last life lost, last level cleared, pay prompt). The path test uses SpriteMotion alone with no
 * MIDlet; the rest start one through Phone and set fields or call resetGame by reflection to reach
 * cases that play alone would take long to reach.
 */
package fenteTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules that the jobs rest on: paths, text layout, aiming and the ends of a level. */
public class RulesTest {

    @Test
    public void everyStartPointLeadsTheEnemyAlongItsPathTowardsThePlayer() {
        SpriteMotion enemy = new SpriteMotion();
        for (int level = 0; level < 3; level++) {
            for (int start = 0; start < 8; start++) {
                // Each start point must take the opposite path, (start + 4) % 8, and the table
                // values: level 1, start 5 gives path 1, typeIndex 25 + 6 = 31, levelParam 6,
                // levelRank 3 and speed 3 or -3.
                enemy.reset(level, start);
                int path = (start + 4) % 8;
                assertEquals(path, enemy.path);
                assertEquals(new int[] {17, 25, 33}[level] + new int[] {0, 6, 6, 6, 4, 2, 2, 2}[path],
                        enemy.typeIndex);
                assertEquals(new int[] {4, 6, 3}[level], enemy.levelParam);
                assertEquals(level + 2, enemy.levelRank);
                assertEquals(new int[] {2, 3, 4}[level], Math.abs(enemy.speed));
                int x = enemy.x, y = enemy.y, miniX = enemy.miniX, miniY = enemy.miniY;
                // Taxicab distance to (88, 92), which four updates must shrink.
                int distance = Math.abs(x - 88) + Math.abs(y - 92);
                for (int i = 0; i < 4; i++) {
                    enemy.update();
                }
                assertTrue(Math.abs(enemy.x - 88) + Math.abs(enemy.y - 92) < distance);
                // Paths 0 and 4 must keep x and move the mini y by twice miniSpeed over the four
                // updates, paths 2 and 6 likewise with y and mini x, and odd paths must stay on
                // the fixed lines given by these integer formulas.
                if (path % 4 == 0) {
                    assertEquals(x, enemy.x);
                    assertEquals(miniY + 2 * enemy.miniSpeed, enemy.miniY);
                } else if (path % 4 == 2) {
                    assertEquals(y, enemy.y);
                    assertEquals(miniX + 2 * enemy.miniSpeed, enemy.miniX);
                } else if (path % 4 == 1) {
                    assertEquals((-151 * enemy.x + 29392) / 176, enemy.y);
                    assertEquals(196 - enemy.miniX, enemy.miniY);
                } else {
                    assertEquals((-155 * enemy.x - 2640) / -176, enemy.y);
                    assertEquals((-25 * enemy.miniX - 3637) / -23, enemy.miniY);
                }
            }
        }
        // Path 8 is outside the eight paths, and update must then leave the position alone.
        enemy.path = 8;
        int x = enemy.x, y = enemy.y;
        enemy.update();
        assertEquals(x, enemy.x);
        assertEquals(y, enemy.y);
    }

    @Test
    public void layoutTextBreaksAtCaretsWrapsWithinTheBoxAndKeepsThePage() throws Exception {
        Phone p = Phone.start();
        GameCanvas canvas = p.canvas;
        Font font = p.graphics.getFont();
        // A caret forces a break and is dropped; null text gives one empty line rather than
        // failing.
        canvas.layoutText(p.graphics, "ab^cd", 0, 0, 150, 100);
        assertArrayEquals(new String[] {"ab", "cd"}, canvas.pageLines);
        canvas.layoutText(p.graphics, null, 0, 0, 150, 100);
        assertArrayEquals(new String[] {""}, canvas.pageLines);

        String text = "您可以按发送软键发送短信后进入下一关也可以按右软键回到主菜单从头开始游戏";
        // Width 60 forces wrapping, and the height of two lines plus their 2-pixel gaps limits a
        // page: every line must be narrower than 60, joined lines must give the text back whole,
        // and more pages must remain.
        canvas.layoutText(p.graphics, text, 0, 0, 60, 2 * (font.getHeight() + 2));
        StringBuilder all = new StringBuilder();
        for (String line : canvas.pageLines) {
            assertTrue(line, font.stringWidth(line) < 60);
            all.append(line);
        }
        assertEquals(text, all.toString());
        assertTrue(canvas.hasNextPage());
        canvas.nextPage();
        // The same text keeps the page reached by nextPage, 1; new text starts again at page 0.
        canvas.layoutText(p.graphics, text, 0, 0, 60, 100);
        assertEquals(1, canvas.pageStart);
        canvas.layoutText(p.graphics, "ab", 0, 0, 60, 100);
        assertEquals(0, canvas.pageStart);
    }

    @Test
    public void eachDigitAimsAtTheSideItsEnemiesComeFromAndLeftRightTurnTheTorch() throws Exception {
        Phone p = Phone.atMainMenu();
        p.newGame();
        p.key(Canvas.KEY_NUM5);
        SpriteMotion enemy = new SpriteMotion();
        int[][] sides = {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
        String digits = "12346789";
        for (int i = 0; i < 8; i++) {
            // Each digit must select an icon whose start point, fed to reset, places the enemy on
            // the digit's side of (88, 92): 1 up and left, 2 straight up, 9 down and right.
            p.key(digits.charAt(i));
            enemy.reset(0, p.num("selectedIcon"));
            assertEquals(digits.charAt(i) + " x", sides[i][0], Integer.signum(enemy.x - 88));
            assertEquals(digits.charAt(i) + " y", sides[i][1], Integer.signum(enemy.y - 92));
        }
        p.key(Canvas.KEY_NUM8);
        // After 8, holding -3 for one frame must give selectedIcon 7, and -4 must then give 0, so
        // the selection wraps between 7 and 0.
        p.press(-3);
        p.frame();
        p.release(-3);
        assertEquals(7, p.num("selectedIcon"));
        p.press(-4);
        p.frame();
        p.release(-4);
        assertEquals(0, p.num("selectedIcon"));
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndAnyKeyGoesToTheMainMenu() throws Exception {
        Phone p = Phone.atMainMenu();
        p.newGame();
        for (int life = 3; life > 0; life--) {
            p.key(Canvas.KEY_NUM5);
            // Each round starts play with 5 and paints up to 400 frames until the life is lost
            // (gameStarted false) or the game is over (screenState 8).
            assertTrue(p.until(400, () -> p.num("screenState") == 8 || !p.flag("gameStarted")));
        }
        assertEquals(0, p.num("livesLeft"));
        assertEquals(8, p.num("screenState"));
        // Any key, here 1, must then lead to the main menu at level index 0.
        p.key(Canvas.KEY_NUM1);
        assertEquals(12, p.canvas.screenId);
        assertEquals(1, p.num("screenState"));
        assertEquals(0, p.num("levelIndex"));
    }

    @Test
    public void clearingTheLastLevelWinsAndContinueThenStartsOver() throws Exception {
        Phone p = Phone.atMainMenu();
        // Continue starts at lastLevel 5; clearing it must set phase 100, then screenState 8 with
        // levelIndex 6 and lastLevel back to 0, so a later continue starts over.
        p.set("lastLevel", Integer.valueOf(5));
        p.choose(1);
        assertTrue(p.until(200, () -> p.canvas.screenId == 35));
        p.playLevel();
        assertEquals(100, p.num("phase"));
        assertTrue(p.until(100, () -> p.num("screenState") == 8));
        assertEquals(6, p.num("levelIndex"));
        assertEquals(0, p.num("lastLevel"));
        p.key(-7);
        assertEquals(12, p.canvas.screenId);
    }

    @Test
    public void payPromptAsksAtLevelTwoUntilPaidAndAtLevelFourWhenOnlyLevelTwoIsPaid() throws Exception {
        Phone p = Phone.atMainMenu();
        // Each case is stored value (-1 for none), levelIndex, expected screen: with nothing
        // stored, level index 1 prompts (888) and 2 goes on to 34; with 1 stored, 1 goes on and 3
        // prompts; with 3 stored, 3 goes on. One record store serves every case in turn.
        int[][] cases = {{-1, 1, 888}, {-1, 2, 34}, {1, 1, 34}, {1, 3, 888}, {3, 3, 34}};
        for (int[] c : cases) {
            if (c[0] > 0) {
                new SaveData().storageDate(c[0]);
            }
            p.set("levelIndex", Integer.valueOf(c[1]));
            p.resetGame(1);
            assertEquals("paid " + c[0] + " level " + c[1], c[2], p.canvas.screenId);
            assertEquals(c[1], p.num("lastLevel"));
        }
    }
}
