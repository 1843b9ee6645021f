/*
 * Runs a 176x220 full-screen MIDP game as a state machine that paint() drives: screenState picks
 * the paint branch, and screenId picks the screen within it (splash, loading, main menu, level
 * intro, play, pay prompt, end). Key handlers only change fields, and the next paint acts on them.
 * The constructor starts IconLoaderThread, which loads icons and then calls repaint every 100 ms,
 * and that becomes the game's frame clock. drawGameScreen moves sprites, spawns enemies from the
 * schedule, handles firing and switches phases, and resetGame reinitialises every per-level field
 * before each level or retry. Paint-side loops share the fields loopIndex and animTick, and while
 * bufferGraphics is non-null, image draws are mirrored into it to capture the in-game menu
 * background.
 */
package fenteTec;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

  private final int screenWidth = 176, screenHeight = 220, anchorTopLeft = 20;
  private mainClass midlet = null;
  private final String iconPath = "/icons/";
  /**
   * iconImages[i] is filled from "/icons/i.png" by the loader thread, and loadedIcons counts how
   * many are in place; the game screen uses fixed indices such as 0, 1, 5, 6, 7, 8..15, 16 and 41.
   */
  final int iconCount = 42;
  int loadedIcons = 0;
  Image[] iconImages = null;
  private Image logoImage = null, moreIcon = null, menuBackground = null;
  private Thread repaintThread = null;
  /**
   * screenState selects the branch in paint; only stateIdle, stateWaiting, stateSubScreen,
   * stateGameMenu and stateHit draw or change anything there.
   */
  private final int stateIdle = 1, stateSelecting = 2, stateWaiting = 3,
      stateSubScreen = 4, stateGameMenu = 5, stateHit = 6, stateResult = 7,
      stateOver = 8;
  private int screenState = stateIdle;
  private boolean soundOn = false;
  /**
   * drawSubScreen stores this value in pendingAction each time it paints the sound screen, and
   * handleSelect toggles sound only while pendingAction holds it.
   */
  private final int targetActionCode = 9;
  /**
   * drawMenuList and moveCursor test screenId < screenGameId to choose the main menu over the
   * in-game menu, so screens using the main menu need ids below 35.
   */
  final int screenSplash = 10, screenLoading = 11, screenMainMenu = 12,
      screenLevelIntro = 33, screenStartPlay = 34, screenGameId = 35,
      loadWaitFrames = 60, screenEnd = 678, screenPayPrompt = 888;
  int screenId = screenSplash;
  /**
   * The phases of drawGameScreen: normal play, then a level cleared, its success image, all levels
   * won, the player struck, the restart of play after a strike, and game over.
   */
  private final int phasePlay = 0, phaseCleared = 100, phaseSuccess = 110,
      phaseWin = 120, phaseStruck = 200, phaseRestart = 210, phaseFailed = 220;
  /**
   * stateFrames counts frames inside the success, win, restart and failed phases and restarts at 0
   * on each phase change.
   */
  private int phase = 0, stateFrames = 0;
  private Font defaultFont = Font.getDefaultFont(), boldFont = Font.getFont(
      Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE), smallFont = Font
      .getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Set when the in-game menu opens and cleared when it closes; while bufferGraphics is non-null,
   * drawImageAt and drawImageClipped draw into it as well as onto the screen.
   */
  private Image bufferImage = null;
  private Graphics bufferGraphics = null;

  private final char fieldSeparator = '|';

  private final int menuCount = 7;
  private final String[] mainMenuItems = { "开始游戏", "继续游戏", "游戏设置",
      "游戏帮助", "更多游戏", "关于我们", "退出游戏" };
  private final int submenuCount = 5;
  private final String[] subMenuItems = { "主菜单", "游戏设置", "游戏帮助", "关于我们",
      "退出游戏" };
  private final int lineGap = 2;
  private final int menuBoxWidth = 90;
  /**
   * Height of the soft-key bar at the bottom of the screen: one default-font line plus 2 px.
   */
  private final int lineStep = defaultFont.getHeight() + 2;
  /**
   * The long box holds the 7 main-menu rows, the short box the 5 in-game rows; with a 16 px font
   * the long box is 128 px high and drawMenuList centres it at top = (220 - 128) / 2 = 46.
   */
  private final int menuBoxHeightLong = defaultFont.getHeight() * 7 + 16, menuBoxHeightShort = defaultFont
      .getHeight() * submenuCount + 12;
  private final int originX = 0;
  private final int colorHighlight = 0x2093FC, colorWhite = 0xffffff,
      colorDarkBlue = 0x12FD;

  private boolean menuOpen = false;
  private boolean scrollMode = false;
  private int menuCursor = 0;
  /**
   * Lines of help text that fit below two bold-line heights; moveCursor and drawMultiLine compare
   * scrollOffset + visibleLines with lineCount to decide whether more lines remain.
   */
  private final int visibleLines = (screenHeight - boldFont.getHeight() * 2)
      / defaultFont.getHeight();
  private int lineCount = 0;
  private int scrollOffset = 0;
  /**
   * Reused by each screen: the splash frame count, the loading animation cycle, the level-title
   * timer, and in play a 0/1 toggle so that phase animations advance every second frame.
   */
  private int animTick = 0;
  /**
   * Also reused: progressStep is the loading-image frame and the width of the intro wipe, and
   * introStep is the loading-dot count, the intro step and the start-prompt blink cycle.
   */
  private int progressStep = 0, introStep = 0;
  /**
   * The loader thread counts its ticks here once every icon is loaded; LoadingRepaintThread stops
   * as soon as it turns positive, and the main menu appears once it passes 10.
   */
  int loadCount = 0;
  /**
   * Loop counters kept as fields, so resetGame and each loop in drawGameScreen overwrite the same
   * values; all of them run on the paint path.
   */
  private int loopIndex = 0, innerIndex = 0;
  private final int maxProgress = 100;
  private boolean hasMoreLines = false;

  private Image zImage = null;
  private boolean gameStarted = false;
  private boolean levelRunning = false;
  private final int maxLives = 3;
  private int livesLeft = 0;
  private final int maxSlots = 6;
  /**
   * levelIndex runs 0..5 and indexes levelSpawnCounts and spawnSchedule; lastLevel is where
   * "continue" resumes; pressedAction holds 3, 4 or 5 for rotate left, rotate right or fire until
   * a frame or key release consumes it.
   */
  private int levelIndex = 0, lastLevel = 0, pressedAction = 0;

  /**
   * One draw position for each of the two 41x29 frames of the loading image, indexed by
   * progressStep.
   */
  private final int[][] holeCoords = { { 55, 98 }, { 56, 97 } };
  /**
   * Positions of up to three 11x11 frames drawn from zImage on the loading screen, one more for
   * each introStep.
   */
  private final int[][] slotPositions = { { 101, 96 }, { 107, 83 }, { 112, 64 } };
  private final int loadingTextY = 130;
  private final int cardHeight = 12;

  /**
   * Each count equals the length of the matching row of spawnSchedule (18, 23, 21, 20, 25 and 31
   * entries), so a level is cleared only when every scheduled enemy has been killed.
   */
  private final int[] levelSpawnCounts = { 18, 23, 21, 20, 25, 31 };
  /**
   * Each entry is {spawn frame, reset's first argument 0..2, path 0..7}. Spawning uses an equality
   * test on spawnTimer, so the frames in a row must rise strictly; an entry whose frame has
   * already passed would block every entry after it. For example, level 0's first entry spawns on
   * path 4 at frame 24. In the last level, whose third values are all 0, a random path replaces
   * the third value.
   */
  private final int[][][] spawnSchedule = {
      { { 24, 0, 4 }, { 60, 0, 5 }, { 84, 0, 6 }, { 108, 0, 7 }, { 132, 0, 0 },
          { 156, 0, 1 }, { 180, 0, 2 }, { 204, 0, 3 }, { 228, 0, 1 },
          { 252, 0, 7 }, { 276, 0, 0 }, { 300, 0, 2 }, { 324, 0, 5 },
          { 348, 0, 1 }, { 372, 0, 6 }, { 384, 0, 1 }, { 396, 0, 4 },
          { 408, 0, 7 } },
      { { 24, 0, 2 }, { 48, 0, 0 }, { 60, 0, 5 }, { 84, 1, 4 }, { 108, 1, 7 },
          { 120, 0, 3 }, { 132, 1, 1 }, { 156, 1, 4 }, { 168, 0, 5 },
          { 180, 0, 6 }, { 204, 0, 2 }, { 216, 1, 4 }, { 240, 1, 5 },
          { 264, 1, 7 }, { 288, 1, 3 }, { 300, 1, 4 }, { 312, 1, 6 },
          { 324, 1, 1 }, { 348, 1, 1 }, { 360, 1, 1 }, { 372, 1, 5 },
          { 384, 0, 6 }, { 396, 1, 6 } },
      { { 12, 1, 1 }, { 36, 1, 2 }, { 60, 1, 7 }, { 72, 1, 4 }, { 96, 1, 6 },
          { 108, 1, 6 }, { 132, 1, 3 }, { 156, 1, 7 }, { 168, 1, 4 },
          { 180, 1, 1 }, { 204, 0, 5 }, { 216, 1, 2 }, { 228, 0, 4 },
          { 240, 1, 3 }, { 252, 0, 0 }, { 264, 0, 0 }, { 288, 0, 2 },
          { 300, 1, 5 }, { 312, 1, 4 }, { 336, 2, 7 }, { 360, 2, 1 } },
      { { 12, 1, 5 }, { 24, 0, 6 }, { 36, 1, 5 }, { 48, 0, 0 }, { 60, 1, 2 },
          { 72, 1, 4 }, { 84, 0, 4 }, { 96, 2, 1 }, { 108, 1, 0 },
          { 120, 0, 3 }, { 132, 2, 7 }, { 144, 1, 6 }, { 156, 2, 2 },
          { 168, 0, 4 }, { 180, 0, 4 }, { 192, 2, 4 }, { 204, 1, 6 },
          { 216, 0, 1 }, { 228, 0, 7 }, { 240, 1, 0 } },
      { { 12, 2, 4 }, { 24, 1, 6 }, { 36, 2, 5 }, { 48, 1, 4 }, { 60, 2, 3 },
          { 72, 2, 1 }, { 84, 1, 2 }, { 96, 2, 0 }, { 108, 1, 7 },
          { 120, 2, 4 }, { 132, 2, 6 }, { 144, 1, 6 }, { 156, 2, 0 },
          { 168, 1, 3 }, { 180, 0, 2 }, { 192, 2, 5 }, { 204, 1, 7 },
          { 216, 2, 4 }, { 228, 0, 6 }, { 240, 2, 1 }, { 252, 2, 1 },
          { 264, 1, 4 }, { 276, 0, 0 }, { 288, 2, 6 }, { 300, 1, 5 } },
      { { 12, 2, 0 }, { 24, 2, 0 }, { 36, 0, 0 }, { 48, 2, 0 }, { 60, 2, 0 },
          { 72, 2, 0 }, { 84, 0, 0 }, { 96, 2, 0 }, { 108, 2, 0 },
          { 120, 2, 0 }, { 132, 2, 0 }, { 144, 0, 0 }, { 156, 2, 0 },
          { 168, 2, 0 }, { 180, 2, 0 }, { 192, 2, 0 }, { 204, 2, 0 },
          { 216, 0, 0 }, { 228, 2, 0 }, { 240, 2, 0 }, { 252, 2, 0 },
          { 264, 2, 0 }, { 276, 2, 0 }, { 288, 2, 0 }, { 300, 0, 0 },
          { 312, 2, 0 }, { 324, 2, 0 }, { 336, 2, 0 }, { 348, 2, 0 },
          { 360, 2, 0 }, { 372, 2, 0 } } };
  private int killCount = 0;
  private boolean allSpawned = false;
  private int spawnIndex = 0;
  /**
   * One row per value 0..2 of SpriteMotion.level. The 16 columns are indexed by path * 2 +
   * frame, so path runs 0..7 and frame runs 0..1. The value is subtracted from the sprite's
   * x.
   */
  private final int[][] trackPositions = {
      { 12, 20, 15, 15, 15, 15, 15, 15, 17, 17, 15, 13, 15, 13, 15, 13 },
      { 14, 13, 14, 15, 14, 15, 14, 15, 13, 14, 17, 18, 17, 18, 17, 18 },
      { 15, 15, 16, 13, 16, 13, 16, 13, 20, 21, 19, 17, 19, 17, 19, 17 } };
  /**
   * Cycles 0..4 over the five sprite objects, so the sixth spawn goes back into slot 0.
   */
  private int nextEnemySlot = 0;
  /**
   * One unit is used for every 5 frames of holding fire, so full ammo lasts 32 * 5 = 160 firing
   * frames.
   */
  private final int maxAmmo = 32;
  private int ammoCount = 0;
  private final int maxEnemies = 5;
  private int spawnTimer = 0;
  private int ammoFrameTick = 0;
  /**
   * Maps the digit keys other than 5 to a direction: keys 1..4 use keyCode - 49 (indices 0..3) and
   * keys 6..9 use keyCode - 50 (indices 4..7). Key 8 gives 56 - 50 = 6, which maps to direction 0.
   */
  private final int[] keyToIcon = { 3, 4, 5, 2, 6, 1, 0, 7 };
  /**
   * Top-left position of icon selectedIcon + 8, drawn while firing, for each of the eight
   * directions.
   */
  private final int[][] iconCoords = { { 68, 78 }, { 0, 78 }, { 0, 63 },
      { 0, 0 }, { 70, 0 }, { 92, 0 }, { 96, 63 }, { 91, 77 } };
  /**
   * Direction 0..7 the player faces; firing affects only an enemy whose startIndex equals it.
   */
  private int selectedIcon = 0;
  private final int slotCount = 5;
  private SpriteMotion[] enemies = new SpriteMotion[slotCount];

  private int animFrame = 0;
  private SaveData saveData;
  /**
   * layoutText compares new text with this and returns early when they match, so pageStart
   * survives across repaints of the same text.
   */
  private String lastLayoutText = "";
  /**
   * pageLines and pageCount come from layoutText; pageStart is the first line drawn; linesPerPage
   * is how many lines fit in boxHeight.
   */
  int pageCount;
  String[] pageLines;
  int linesPerPage;
  boolean pagingDirty;
  int boxHeight, boxWidth;
  int pageStart;
  private BackgroundMusic soundManager;
  private int pendingAction;

  /**
   * True while the line after the current window exists; pageLines must already be built by
   * layoutText.
   */
  public boolean hasNextPage() {
    if (pageStart + linesPerPage < pageLines.length) {
      return true;
    }
    return false;
  }

  public boolean hasPrevPage() {
    if (pageStart > 0) {
      return true;
    }
    return false;
  }

  /**
   * Moves the window down one line, not one page, and stops when the last line is in view.
   */
  public void nextPage() {
    if (pageStart + linesPerPage < pageLines.length) {
      pageStart++;
    }
  }

  /**
   * Draws up to linesPerPage + 1 lines from pageStart, each font height + 2 below the last,
   * clipped to the box. layoutText leaves the lines untouched when the text is unchanged.
   */
  public void drawPagedText(Graphics g, String text, int x, int y, int width,
      int height) {
    layoutText(g, text, x, y, width, height);
    g.setClip(x, y, width, height);
    for (int i = pageStart; i < pageLines.length
        && i < pageStart + linesPerPage + 1; i++) {
      g.drawString(pageLines[i], x, y, Graphics.TOP | Graphics.LEFT);
      y += g.getFont().getHeight() + 2;
    }
    g.setClip(0, 0, 220, 220);
  }

  /**
   * Sets pagingDirty and returns to the first line; layoutText calls it only when the text
   * changes.
   */
  public void resetPaging() {
    pagingDirty = true;
    pageStart = 0;
    pageCount = 0;
  }

  /**
   * Breaks text into lines: '^' forces a break, and a line is cut once its width reaches width.
   * The appended space makes the last real character fall inside substring(begin, end) in the
   * final branch. For "ab^cd", the '^' at index 2 emits "ab" and sets begin to 3, and the last
   * index 5 emits "cd". When cutting, the character before i starts the next line.
   */
  public void layoutText(Graphics g, String s, int x, int y, int width,
      int height) {

    if (s == null)
      s = " ";
    else
      s = s + " ";
    if (lastLayoutText.compareTo(s) != 0) {
      lastLayoutText = s;
      resetPaging();
    } else {
      return;
    }

    boxWidth = width;
    boxHeight = height;

    String[] lines = new String[100];
    int begin = 0;
    int end = 0;
    int arry = 0;
    // With a height of 208 and a 16 px font, this gives 208 / 18 = 11 lines.
    linesPerPage = height / (g.getFont().getHeight() + 2);
    // The temporary array holds 100 entries; the arry <= 98 test stops the scan before it can
    // overflow, even when the last branch adds two lines.
    for (int i = 0; i < s.length() && arry <= 98; i++) {
      char ch = s.charAt(i);
      if (ch == '^') {
        end = i;
        String temp = s.substring(begin, end);
        begin = i + 1;
        lines[arry++] = temp;
      } else if (i == s.length() - 1) {
        end = i;
        String temp = s.substring(begin, end);
        if (g.getFont().stringWidth(temp) >= width) {
          temp = s.substring(begin, end - 1);
          lines[arry++] = temp;
          temp = s.substring(end - 1, end);
          lines[arry++] = temp;
        } else {
          lines[arry++] = temp;
        }
        break;
      } else {
        String temp = s.substring(begin, i);
        if (g.getFont().stringWidth(temp) >= width) {
          temp = s.substring(begin, i - 1);
          end = i - 1;
          begin = end;
          lines[arry++] = temp;
        }
      }
    }

    if (this.pageLines != null) {
      for (int i = 0; i < pageLines.length; i++) {
        pageLines[i] = null;
      }
      pageLines = null;
      System.gc();
    }
    // The old array has just been set to null, so a new one sized to the line count is always
    // built here.
    if (pageLines == null) {
      pageLines = new String[arry];
      for (int i = 0; i < pageLines.length; i++) {
        pageLines[i] = lines[i];
      }
    }

    pageCount = arry;

    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        lines[i] = null;
      }
      lines = null;
      System.gc();
    }
  }

  public void prevPage() {
    if (pageStart > 0) {
      pageStart--;
    }
  }

  /**
   * Fills with a colour and then restores the previous one, so text colours set by the caller
   * survive.
   */
  public static void fillRectColor(Graphics g, int x, int y, int width,
      int height, int color) {
    int oldColor = g.getColor();
    g.setColor(color);
    g.fillRect(x, y, width, height);
    g.setColor(oldColor);
  }

  private void drawAboutScreen(Graphics g) {
    fillRectColor(g, 0, 0, screenWidth, screenHeight, 0xFFFFFFFF);
    drawTitle(g, "关于我们");

    drawPagedText(
        g,
        "       开发商：示例游戏工作室。                            更多精彩请访问示例网站：wap.example",
        20, 40, 150, 208);
  }

  /**
   * The text's "40|" prefix sizes the line array in drawMultiLine. Segments starting with '0' are
   * left-aligned at indent 0, the others are centred, and the first line moves 8 px right.
   */
  private void drawHelpScreen(Graphics g) {
    fillRectColor(g, 0, 0, screenWidth, screenHeight, 0xFFFFFFFF);
    drawTitle(g, "电筒突围");
    drawMultiLine(
        g,
        0,
        "40|游戏很简单, 玩家在雷|达上可看到妖怪将会从哪|个方向出现。  在对应方|向开着电筒把妖怪消灭. |游戏共有5关. 每关只有3|次机会, 如果被鬼怪撞倒|的话. 便会扣除一条命. |0提示: 节约用电|0操作说明: |0左右功能键---菜单|0控制杆左---阿蒙逆时针转|0控制杆右---阿蒙顺时针转|控制 杆键---开电筒/确定|0/开始|01键---阿蒙向左上|02键---阿蒙向上|03键---阿蒙向右上|04键---阿蒙向左|05键---开电筒/确定/开始|06键---阿蒙向右|07键---阿蒙向左下|08键---阿蒙向下|09键---阿蒙向右下|",
        8, 0, false);
  }

  /**
   * Centres the title in the bold font at y = 4, then restores the default font that later text
   * relies on.
   */
  private void drawTitle(Graphics g, String title) {
    g.setFont(boldFont);
    g.drawString(title, (screenWidth - boldFont.stringWidth(title)) / 2, 4,
        Graphics.LEFT | Graphics.TOP);
    g.setFont(defaultFont);
  }

  /**
   * Shows the main menu when screenId is below screenGameId and the in-game menu otherwise. The
   * box is 90 px wide at x = 43 and centred vertically, with a (0,18,253) border; the row at
   * menuCursor gets an 86 px highlight bar, and rows are spaced font height + 2 apart.
   */
  private void drawMenuList(Graphics g) {
    int height = screenId < screenGameId ? menuBoxHeightLong
        : menuBoxHeightShort;
    int top = (screenHeight - height) / 2;
    int left = 43;
    fillRectColor(g, left, top, menuBoxWidth, height, colorWhite);
    drawLine(g, left, top, left, top + height, 0, 18, 253);
    drawLine(g, left, top, left + menuBoxWidth, top, 0, 18, 253);
    drawLine(g, left + menuBoxWidth, top, left + menuBoxWidth, top + height,
        0, 18, 253);
    drawLine(g, left, top + height, left + menuBoxWidth, top + height, 0, 18,
        253);
    g.setColor(0);
    top += 2;
    for (int i = 0; i < (screenId < screenGameId ? menuCount : submenuCount); i++) {
      if (i == menuCursor) {
        // 高亮当前选中项
        g.setColor(colorHighlight);
        g.fillRect(left + 2, top, 86, defaultFont.getHeight());
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM));
        g.setColor(0);
        g.drawString(screenId < screenGameId ? mainMenuItems[i]
            : subMenuItems[i], left + 4, top, Graphics.LEFT | Graphics.TOP);
        g.setFont(defaultFont);
        g.setColor(0);
      } else {
        g.drawString(screenId < screenGameId ? mainMenuItems[i]
            : subMenuItems[i], left + 4, top, Graphics.LEFT | Graphics.TOP);
      }
      top += defaultFont.getHeight() + 2;
    }
  }

  /**
   * Paints the bottom bar lineStep high; a null label is skipped, and the right label ends 2 px
   * from the right edge.
   */
  private void drawSoftKeys(Graphics g, String left, String right) {
    fillRectColor(g, 0, screenHeight - lineStep, screenWidth, lineStep,
        colorHighlight);
    g.setColor(0);
    drawLine(g, 1, screenHeight - lineStep, screenWidth, screenHeight
        - lineStep, 255, 255, 255);
    if (left != null)
      g.drawString(left, 2, screenHeight - lineStep + 1, Graphics.LEFT
          | Graphics.TOP);
    if (right != null)
      g.drawString(right, screenWidth - defaultFont.stringWidth(right) - 2,
          screenHeight - lineStep + 1, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * The '^' in the message forces a line break in layoutText; keys 2 and 8 page it through
   * hasPrevPage and hasNextPage.
   */
  private void drawNoticeScreen(Graphics g) {
    fillRectColor(g, 0, 0, screenWidth, screenHeight, 0xFFFFFFFF);
    drawTitle(g, "系统提示");
    drawPagedText(
        g,
        "        您可以按 \"发送\" 软键发送短信(收费一元)后，进入下一关,也可以按右软键回到主菜单，从头开始游戏.^欢迎加入示例游戏玩家群：00000000。",
        10, 25, 150, screenHeight - 20);
  }

  private void drawSoundScreen(Graphics g) {
    fillRectColor(g, 0, 0, screenWidth, screenHeight, 0xFFFFFFFF);
    drawTitle(g, "音效设置");
    if (soundOn) {
      g.drawString("音乐：开", 60, 50, Graphics.LEFT | Graphics.TOP);
    } else {
      g.drawString("音乐：关", 60, 50, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * On the main menu, entry 0 starts at level 0 and entry 1 continues from lastLevel. Other
   * entries open a text screen. pendingAction equals targetActionCode once the sound screen has
   * been painted, so a select pressed while it shows toggles sound. Setting it to -1, here and
   * when a sub screen is left, lets the next sound-screen paint set it again, so every further
   * press on that screen toggles once.
   */
  private void handleSelect() {
    if (screenId == screenMainMenu) {
      // Entries 0 and 1 close the menu and go to screenLevelIntro in stateWaiting, where the next
      // paint calls resetGame with the chosen levelIndex.
      if (menuCursor < 2) {
        if (menuCursor == 0) {
          levelIndex = 0;
          lastLevel = 0;
        } else {
          levelIndex = lastLevel;
        }
        menuOpen = false;
        screenId = screenLevelIntro;
        screenState = stateWaiting;
      } else if (menuCursor != 2 || pendingAction != targetActionCode) {
        moreIcon = loadImage("/icons/more.png");
        scrollMode = true;
        screenState = stateSubScreen;
      } else {
        toggleSound();
        initSound();
        pendingAction = -1;
        moreIcon = loadImage("/icons/more.png");
        scrollMode = true;
        screenState = stateSubScreen;
      }
    } else if (screenId == screenGameId) {
      // In the game menu every entry opens the sub screen, and drawSubScreen then acts on
      // menuCursor: entry 0 returns to the main menu and entry 4 ends the app.
      if (screenState != stateSubScreen || pendingAction != targetActionCode) {
        moreIcon = loadImage("/icons/more.png");
        scrollMode = true;
        screenState = stateSubScreen;
      } else {
        toggleSound();
        initSound();
        pendingAction = -1;
        moreIcon = loadImage("/icons/more.png");
        scrollMode = true;
        screenState = stateSubScreen;
      }
    }
  }

  /**
   * While a game-over screen shows, any key returns to the main menu. Otherwise one switch handles
   * screen keys while the menu is closed and another handles cursor, select and close while it is
   * open; codes -6 and -7 are the soft keys and -5 is select.
   */
  public synchronized void keyPressed(int keyCode) {

    if (screenState == stateOver) {
      levelIndex = 0;
      showMainMenu(false);
      screenState = stateIdle;
      return;
    }

    if (!menuOpen) {
      switch (keyCode) {
      // 右功能键
      case -7:
        // The right soft key starts level 0 straight from the main menu. On the pay prompt it
        // resets to a new game and returns to the menu.
        if (screenId == screenMainMenu) {
          levelIndex = 0;
          screenId = screenLevelIntro;
          screenState = stateWaiting;
          repaint();
        } else if (screenId == screenPayPrompt) {
          levelIndex = 0;
          resetGame(0);
          showMainMenu(false);
          screenState = stateIdle;
          repaint();
        }
        break;
      // 左功能键
      case -6:
        if (screenId == screenMainMenu) {
          menuOpen = true;
          repaint();
        } else {
          // 如果游戏正在运行，截取当前画面作为菜单背景
          if (levelRunning) {
            // The blank buffer is created before the forced paint. That paint still runs in
            // stateWaiting, so drawGameScreen draws the current frame, and drawImageAt and
            // drawImageClipped copy it into bufferGraphics. Only after that does stateGameMenu
            // show the buffer under the menu.
            bufferImage = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = bufferImage.getGraphics();
            menuOpen = true;
            repaint();
            serviceRepaints();
            screenState = stateGameMenu;
            repaint();
            return;
          }
          // A result of 0 from sendDefault stores levelIndex and resumes play; the screenId set
          // here is overwritten by resetGame(1), which shows the level intro unless the stored
          // value sends it back to the prompt.
          if (screenId == screenPayPrompt) {
            SmsSender smsSender = new SmsSender();
            if (smsSender.sendDefault() == 0) {
              saveData.storageDate(levelIndex);
              screenId = screenGameId;
              resetGame(1);
              repaint();
            } else {
              levelIndex = 0;
              resetGame(0);
              showMainMenu(false);
              screenState = stateIdle;
              repaint();
            }
          }
        }
        break;
      case -5:
      case KEY_NUM5:
        // 控制菜单或者屏幕
        if (screenId == screenMainMenu) {
          menuOpen = true;
          repaint();
        } else if (screenId == screenGameId) {
          // The first select on the game screen only starts play; later presses fire while ammo
          // remains, and keyReleased clears the fire action.
          if (!gameStarted) {
            introStep = 0;
            levelRunning = true;
            gameStarted = true;
            repaint();
          } else if (levelRunning) {
            if (ammoCount > 0) {
              pressedAction = 5;
              repaint();
            }
          }
        }
        break;
      // -4 and -3 set a rotation that the next game frame applies once: 4 turns selectedIcon
      // forward and 3 turns it back, both wrapping over 0..7.
      case -4:
        if (screenId == screenGameId) {
          if (levelRunning) {
            pressedAction = 4;
            repaint();
          }
        }
        break;
      case -3:
        if (screenId == screenGameId) {
          if (levelRunning) {
            pressedAction = 3;
            repaint();
          }
        }
        break;
      case -2:
      case KEY_NUM8:
        // -2 behaves like key 8: on the pay prompt it scrolls, and in play only key 8 itself turns
        // to its direction (56 - 50 = 6, mapping to 0).
        if (screenId == screenPayPrompt && hasNextPage()) {
          nextPage();
        } else if (keyCode == KEY_NUM8 && screenId == screenGameId
            && levelRunning) {
          selectedIcon = keyToIcon[keyCode - 50];
          repaint();
        }
        break;
      case -1:
      case KEY_NUM2:
        // Key 2 in play gives 50 - 49 = 1, which maps to direction 4.
        if (screenId == screenPayPrompt && hasPrevPage()) {
          prevPage();
        } else if (keyCode == KEY_NUM2 && screenId == screenGameId
            && levelRunning) {
          selectedIcon = keyToIcon[keyCode - 49];
          repaint();
        }
        break;
      default:
        if (screenId == screenGameId && levelRunning) {
          // Key 5 is excluded by the strict bounds; for example, key 9 gives 57 - 50 = 7, which
          // maps to direction 7.
          if (keyCode > KEY_NUM0 && keyCode < KEY_NUM5) {
            selectedIcon = keyToIcon[keyCode - 49];
            repaint();
          } else if (keyCode > KEY_NUM5 && keyCode <= KEY_NUM9) {
            selectedIcon = keyToIcon[keyCode - 50];
            repaint();
          }
        }
        break;
      }

    } else {
      switch (keyCode) {
      // The right soft key first leaves a sub screen back to the list; with no sub screen open, it
      // closes the menu and drops the captured buffer so draws stop being mirrored.
      case -7:
        if (scrollMode) {
          moreIcon = null;
          scrollOffset = 0;
          scrollMode = false;
          pendingAction = -1;
          if (screenId == screenMainMenu) {
            screenState = stateIdle;
          } else if (screenId == screenGameId) {
            screenState = stateGameMenu;
          }
          break;
        } else {
          bufferImage = null;
          bufferGraphics = null;
          menuOpen = false;
          if (screenId == screenMainMenu) {
            screenState = stateIdle;
          } else if (screenId == screenGameId) {
            screenState = stateWaiting;
          }
        }
        break;
      case -6:
      case -5:
      case KEY_NUM5:
        handleSelect();
        repaint();
        break;
      // 控制方向
      case -2:
      case KEY_NUM8:
        moveCursor(true);
        repaint();
        break;
      case -1:
      case KEY_NUM2:
        moveCursor(false);
        repaint();
        break;
      default:
        break;
      }
    }
  }

  /**
   * Clears fire and rotation when their key is released, so firing lasts only while the key is
   * held, and a rotation released before the next game frame is not applied.
   */
  protected synchronized void keyReleased(int keyCode) {
    if (!menuOpen && gameStarted && screenId == screenGameId) {
      switch (keyCode) {
      case -5:
      case -4:
      case -3:
      case KEY_NUM5:
        pressedAction = 0;
        break;
      default:
        break;
      }
    }
  }

  /**
   * Returns null and prints the message when the resource can't be created.
   */
  Image loadImage(String path) {
    Image img = null;
    try {
      img = Image.createImage(path);
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
    return img;
  }

  /**
   * In scroll mode the offset stays within 0..lineCount - visibleLines. Otherwise the cursor
   * wraps: with 7 entries, moving down from 6 gives 0 and moving up from 0 gives 6.
   */
  private void moveCursor(boolean down) {
    if (scrollMode) {
      if (down) {
        if (scrollOffset + visibleLines < lineCount) {
          scrollOffset++;
        }
      } else if (scrollOffset > 0) {
        scrollOffset--;
      }
      screenState = stateSubScreen;
    } else {
      int maxIndex = screenId < screenGameId ? menuCount : submenuCount;
      if (down) {
        menuCursor = menuCursor < maxIndex - 1 ? menuCursor + 1 : 0;
      } else {
        menuCursor = menuCursor > 0 ? menuCursor - 1 : maxIndex - 1;
      }
    }
  }

  /**
   * Shows a width x height window of img starting at (srcX, srcY) by shifting the whole image left
   * and up and clipping to the destination. Frame 2 of a 31 px strip uses srcX = 62. The clip is
   * then reset to the full screen.
   */
  private void drawImageClipped(Graphics g, int destX, int destY, Image img,
      int srcX, int srcY, int width, int height) {
    g.setClip(destX, destY, width, height);

    g.drawImage(img, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, screenWidth, screenHeight);

    if (bufferGraphics != null) {
      bufferGraphics.setClip(destX, destY, width, height);
      bufferGraphics.drawImage(img, destX - srcX, destY - srcY,
          Graphics.LEFT | Graphics.TOP);
      bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  private void drawImageAt(Graphics g, Image img, int x, int y) {
    g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
    if (bufferGraphics != null) {
      bufferGraphics.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Draws in the given RGB and restores the previous colour afterwards.
   */
  private void drawLine(Graphics g, int startX, int startY, int endX, int endY,
      int r, int gr, int b) {
    int oldColor = g.getColor();
    g.setColor(r, gr, b);
    g.drawLine(startX, startY, endX, endY);
    g.setColor(oldColor);
  }

  /**
   * 绘制以 '|' 分隔的多行文本，开头的数字为最大行数；以 '0' 开头的行左对齐，其余居中。
   */
  private void drawMultiLine(Graphics g, int indent, String text,
      int firstLineOffset, int top, boolean centered) {
    int separator = text.indexOf(fieldSeparator);
    // The number before the first '|' sizes the line array, so it must be at least the number of
    // segments.
    int total = Integer.parseInt(text.substring(0, separator));
    String[] lines = new String[total];
    int y;
    if (centered) {
      y = (screenHeight - defaultFont.getHeight() * total) / 2;
    } else {
      y = boldFont.getHeight() + 8;
      if (top != 0) {
        y = top;
      }
    }
    int count = 0;
    int next;
    // Only segments followed by '|' are kept, so the text must end with '|' or its last segment is
    // lost.
    for (int start = separator + 1; (next = text.indexOf(fieldSeparator,
        start)) != -1; start = next + 1) {
      lines[count++] = text.substring(start, next);
    }
    // lineCount feeds moveCursor's scroll limit, and hasMoreLines makes paint show moreIcon.
    lineCount = count;
    hasMoreLines = false;
    if (scrollOffset + visibleLines < count) {
      hasMoreLines = true;
    }
    for (int line = scrollOffset; line < count; line++) {
      int x;
      if (lines[line].charAt(0) == '0') {
        x = indent > 0 ? indent : 0;
        lines[line] = lines[line].substring(1);
      } else {
        x = (screenWidth - defaultFont.stringWidth(lines[line])) / 2;
      }
      x = x < 2 ? 2 : x;
      if (line == 0) {
        g.drawString(lines[line], x + firstLineOffset, y, Graphics.LEFT
            | Graphics.TOP);
      } else {
        g.drawString(lines[line], x, y, Graphics.LEFT | Graphics.TOP);
      }
      y += defaultFont.getHeight();
    }
  }

  /**
   * Leaves the colour set to white after drawing.
   */
  private void drawColoredText(Graphics g, String text, int x, int y, int color) {
    g.setColor(color);
    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    g.setColor(0xFFFFFFFF);
  }

  public synchronized void paint(Graphics g) {

    switch (screenState) {
    case stateIdle:
      // The splash logo is drawn only on the first tick; the loader thread's repaints advance
      // animTick, and at tick 60 the loading images are loaded and LoadingRepaintThread starts.
      if (screenId == screenSplash) {
        animTick++;
        if (animTick == 1) {
          g.drawImage(logoImage, 30, 50, Graphics.LEFT | Graphics.TOP);
        } else if (animTick == loadWaitFrames) {
          animTick = 0;
          progressStep = 0;
          zImage = loadImage(iconPath + "z.png");
          logoImage = loadImage(iconPath + "prog.png");
          screenId = screenLoading;
          repaintThread.start();
        }
      } else if (screenId == screenLoading) {

        fillRectColor(g, 0, 0, screenWidth, screenHeight, 0);

        // The frame is drawn with the progressStep left by the previous paint; animTick then
        // cycles through 0..6, and progressStep is 0 for ticks 0 and 1 and 1 otherwise.
        drawImageClipped(g, holeCoords[progressStep][0],
            holeCoords[progressStep][1], logoImage, progressStep == 0 ? 0 : 41,
            0, 41, 29);

        progressStep = animTick < 2 ? 0 : 1;
        animTick = animTick > 2 * 2 + 1 ? 0 : animTick + 1;
        if (progressStep == 1) {
          // While progressStep is 1, introStep steps 1, 2, 3, -1, 0, and that many 11 px frames
          // are drawn, none for -1 or 0.
          introStep = introStep > 2 ? -1 : introStep + 1;
          for (loopIndex = 0; loopIndex < introStep; loopIndex++) {
            drawImageClipped(g, slotPositions[loopIndex][0],
                slotPositions[loopIndex][1], zImage, loopIndex * 11, 0, 11, 11);
          }
        }

        String progressText = "请稍候…… (";
        // Percentage of icons loaded; for example, 21 of 42 gives 21 * 100 / 42 = 50.
        progressText += String.valueOf(loadedIcons * 100 / iconCount);
        progressText += "%" + maxProgress + ")";
        int textWidth = defaultFont.stringWidth("请稍候…… ");
        // Centres the label, with 48 px allowed for the number part.
        int textX = (screenWidth - textWidth - 48) / 2;
        drawColoredText(g, progressText, textX, loadingTextY, colorWhite);

      } else if (screenId == screenMainMenu) {

        drawImageAt(g, menuBackground, 0, 0);

        if (menuOpen) {
          drawMenuList(g);
          drawSoftKeys(g, "选择", "返回");
        } else {
          drawSoftKeys(g, "选项", "开始");
        }
      }
      break;
    case stateSelecting:
      break;
    case stateWaiting:
      if (screenId == screenGameId) {
        drawGameScreen(g);
      } else if (screenId == screenPayPrompt) {
        drawNoticeScreen(g);
        drawSoftKeys(g, "发送", "返回");
      } else if (screenId == screenStartPlay) {
        // A black band grows 10 px per frame from the left; after 17 drawn widths (10..170) the
        // step reaches 180, and introStep becomes -1. The level number then shows for 29 frames
        // before play begins on frame 30.
        if (introStep == 0) {
          progressStep = progressStep < screenWidth ? progressStep + 10
              : screenWidth;
          if (progressStep >= screenWidth) {
            introStep = -1;
          } else {
            fillRectColor(g, 0, 0, progressStep, screenHeight, 0);
          }
        } else {
          animTick++;
          if (animTick < 30) {
            fillRectColor(g, 0, 0, screenWidth, screenHeight, 0);
            g.setColor(0xFFFFFFFF);
            g.setFont(boldFont);
            g.drawString("第" + String.valueOf(levelIndex + 1) + "关", 78, 94,
                Graphics.LEFT | Graphics.TOP);
          } else {
            g.setColor(0);
            g.setFont(defaultFont);
            animTick = 0;
            progressStep = 0;
            introStep = 0;
            screenId = screenGameId;
          }
        }
      } else if (screenId == screenLevelIntro) {
        // Level 0 starts a new game (mode 0); any other level continues with full lives (mode 2).
        // Both set screenId to screenStartPlay.
        resetGame(levelIndex == 0 ? 0 : 2);
      }
      break;
    case stateSubScreen:
      drawSubScreen(g);
      drawSoftKeys(g, null, "返回");
      if (hasMoreLines) {
        g.drawImage(moreIcon, 83, 210, Graphics.LEFT | Graphics.TOP);
      }
      break;
    case stateGameMenu:
      if (menuOpen) {

        // Shows the frame captured when the menu opened, under the menu.
        g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawMenuList(g);
        drawSoftKeys(g, "选择", "返回");

      }
      break;
    case stateHit:
      if (screenId == 60 && stateFrames > 20) {
        screenId = screenEnd;
        screenState = stateOver;
      }
      break;
    case stateResult:
      break;
    case stateOver:
      break;
    default:
      break;
    }
  }

  /**
   * Runs one frame of play: it draws the fields and sprites, advances sprite states, applies
   * rotation and firing, spawns from the schedule, and runs the current phase's animation. The
   * lives and ammo readouts are drawn last.
   */
  private void drawGameScreen(Graphics g) {
    // Toggles every frame, so the cleared and struck animations advance on every second frame.
    animTick = animTick == 1 ? 0 : 1;
    drawImageAt(g, iconImages[0], 0, 0);
    drawImageAt(g, iconImages[1], 0, 158);
    drawSoftKeys(g, "菜单", null);
    if (gameStarted) {
      for (loopIndex = 0; loopIndex < slotCount; loopIndex++) {
        // Enemies are clipped above the bottom panel at y = 173 and drawn from the sprite's x and y.
        if (enemies[loopIndex].active) {
          g.setClip(0, 0, 176, 173);
          // The image index is typeIndex + frame, the x comes from trackPositions, and the y is
          // lowered by the sprite height so that y marks the sprite's bottom.
          drawImageAt(g, iconImages[enemies[loopIndex].typeIndex
              + enemies[loopIndex].frame],
              enemies[loopIndex].x
                  - trackPositions[enemies[loopIndex].level][enemies[loopIndex].path
                      * 2 + enemies[loopIndex].frame],
              enemies[loopIndex].y
                  - iconImages[enemies[loopIndex].typeIndex].getHeight());
          g.setClip(0, 0, screenWidth, screenHeight);

          // Drawn only on even counter values, so it blinks while state 1 counts.
          if (enemies[loopIndex].counter % 2 == 0) {
            drawImageAt(g, iconImages[enemies[loopIndex].levelRank],
                enemies[loopIndex].miniX, enemies[loopIndex].miniY);
          }
          // State values here are: 1 blinking for five frames, 2 moving, 3 frozen after the
          // player is struck, 6 just removed, 7 removal animation, and 0 free.
          if (enemies[loopIndex].state == 1) {

            // The counter reaches 5 after five frames, and the enemy then starts moving with its
            // counter back at 0.
            if (++enemies[loopIndex].counter > 4) {

              enemies[loopIndex].state = 2;
              enemies[loopIndex].counter = 0;
            }
          } else if (enemies[loopIndex].state == 2) {
            enemies[loopIndex].frame = enemies[loopIndex].frame == 0 ? 1
                : 0;
            // Each frame the beam points at the enemy's direction while firing, levelParam drops
            // by one. An enemy not yet finished pauses for 10 frames. hit is set only here, so at
            // the end of the removal animation it tells a torch kill apart from an enemy that
            // crossed its stop line.
            if (pressedAction == 5
                && enemies[loopIndex].startIndex == selectedIcon) {
              if (--enemies[loopIndex].levelParam < 1) {
                enemies[loopIndex].hit = true;
                enemies[loopIndex].state = 6;
                enemies[loopIndex].active = false;
              } else {
                enemies[loopIndex].hitTimer = 10;
              }
            } else {
              // While hitTimer is above 0 the enemy stays still and the timer counts down; once it
              // reaches 0 the enemy moves again and is checked against its stop line.
              if (enemies[loopIndex].hitTimer == 0) {
                enemies[loopIndex].update();
                // Stop line per path: 0 when y > 76, 1-3 when x < 106, 4 when y < 107,
                // and 5-7 when x > 75.
                if (enemies[loopIndex].path == 0) {
                  if (enemies[loopIndex].y > 76) {
                    enemies[loopIndex].state = 6;
                    enemies[loopIndex].active = false;
                  }
                } else if (enemies[loopIndex].path < 4) {
                  if (enemies[loopIndex].x < 106) {
                    enemies[loopIndex].state = 6;
                    enemies[loopIndex].active = false;
                  }
                } else if (enemies[loopIndex].path == 4) {
                  if (enemies[loopIndex].y < 107) {
                    enemies[loopIndex].state = 6;
                    enemies[loopIndex].active = false;
                  }
                } else if (enemies[loopIndex].path < 8) {
                  if (enemies[loopIndex].x > 75) {
                    enemies[loopIndex].state = 6;
                    enemies[loopIndex].active = false;
                  }
                }
              } else {
                enemies[loopIndex].hitTimer--;
              }
            }

          } else if (enemies[loopIndex].state == 3) {
            enemies[loopIndex].frame = enemies[loopIndex].frame == 0 ? 1
                : 0;
          }
        } else {
          if (enemies[loopIndex].state != 0) {
            // trackOffset and spriteHeight are captured once here because frame becomes the explosion
            // frame counter (0, 1, 2) and would otherwise shift the track offset.
            if (enemies[loopIndex].state == 6) {
              enemies[loopIndex].state = 7;
              enemies[loopIndex].frame = 0;
              enemies[loopIndex].trackOffset = trackPositions[enemies[loopIndex].level][enemies[loopIndex].path
                  * 2
                  + enemies[loopIndex].frame];
              enemies[loopIndex].spriteHeight = iconImages[enemies[loopIndex].typeIndex]
                  .getHeight();
            } else if (enemies[loopIndex].state == 7) {
              drawImageClipped(g, enemies[loopIndex].x
                  - enemies[loopIndex].trackOffset, enemies[loopIndex].y
                  - enemies[loopIndex].spriteHeight, iconImages[16],
                  31 * enemies[loopIndex].frame, 0, 31, 28);

              // The explosion shows three 31 px frames (0, 1, 2); after the last one the slot
              // becomes free.
              if (enemies[loopIndex].frame == 2) {
                animFrame = 0;
                enemies[loopIndex].state = 0;

                // An enemy that reached its stop line strikes the player: play stops, and every
                // other slot is set to state 3, which freezes the active ones in place.
                if (!enemies[loopIndex].hit) {
                  levelRunning = false;
                  phase = phaseStruck;
                  for (innerIndex = 0; innerIndex < slotCount; innerIndex++) {
                    if (innerIndex == loopIndex) {
                      continue;
                    }
                    enemies[innerIndex].state = 3;
                  }
                } else if (++killCount == levelSpawnCounts[levelIndex]) {
                  levelRunning = false;
                  phase = phaseCleared;
                }
              } else {
                enemies[loopIndex].frame++;
                enemies[loopIndex].update();
              }
            }
          }
        }
      }

      // A rotation is applied once and cleared; for example, turning back from 0 gives 7, and
      // turning forward from 7 gives 0.
      if (pressedAction == 3) {
        pressedAction = 0;
        selectedIcon = selectedIcon < 1 ? 7 : selectedIcon - 1;
      } else if (pressedAction == 4) {
        pressedAction = 0;
        selectedIcon = selectedIcon > 6 ? 0 : selectedIcon + 1;
      } else if (pressedAction == 5) {
        // ammoCount drops by one every fifth firing frame, and firing stops when it reaches 0.
        if (++ammoFrameTick == 5) {
          ammoFrameTick = 0;
          ammoCount--;
          if (ammoCount < 1) {
            pressedAction = 0;
          }
        }
        drawImageAt(g, iconImages[selectedIcon + 8], iconCoords[selectedIcon][0],
            iconCoords[selectedIcon][1]);
      }
      if (phase == phasePlay) {
        // spawnTimer advances only while entries remain; each entry fires when the timer equals
        // its frame, and in the last level the path comes from randomInRange seeded by the time
        // plus the entry index.
        if (spawnIndex < levelSpawnCounts[levelIndex]) {
          spawnTimer++;
          if (spawnTimer == spawnSchedule[levelIndex][spawnIndex][0]) {
            enemies[nextEnemySlot]
                .reset(spawnSchedule[levelIndex][spawnIndex][1],
                    levelIndex < 5 ? spawnSchedule[levelIndex][spawnIndex][2]
                        : randomInRange(System.currentTimeMillis() + spawnIndex,
                            0, 7));
            if (++nextEnemySlot == slotCount) {
              nextEnemySlot = 0;
            }
            spawnIndex++;
          }
        } else {
          allSpawned = true;
        }
        // Shows the 31 px frame of iconImages[5] that matches the facing direction.
        drawImageClipped(g, 75, 56, iconImages[5], 31 * selectedIcon, 0, 31, 31);
      } else if (phase == phaseCleared) {
        // Plays the four 47 px frames, then holds frame 3 and advances levelIndex; reaching 6
        // means every level is done.
        drawImageClipped(g, 66, 52, iconImages[6], animFrame * 47, 0, 47, 36);
        if (animTick == 1) {
          if (++animFrame == 4) {
            animFrame = 3;
            stateFrames = 0;
            if (++levelIndex == 6) {
              phase = phaseWin;
            } else {
              phase = phaseSuccess;
            }
          }
        }
      } else if (phase == phaseSuccess) {
        // Shows the success image for 19 frames, then calls resetGame(1) with the already advanced
        // levelIndex.
        if (++stateFrames < 20) {
          if (stateFrames == 1) {
            logoImage = loadImage(iconPath + "succ.png");
          }
          drawImageClipped(g, 66, 52, iconImages[6], animFrame * 47, 0, 47, 36);
          drawImageAt(g, logoImage, (screenWidth - logoImage.getWidth()) / 2,
              (screenHeight - logoImage.getHeight()) / 2);
        } else {
          resetGame(1);
        }
      } else if (phase == phaseWin) {
        // The image is loaded on the first frame; after frame 20 the screen moves to the game-over
        // state, and lastLevel returns to 0 so continue starts from the beginning.
        if (++stateFrames == 1) {
          logoImage = loadImage(iconPath + "succ.png");
        } else if (stateFrames > 20) {
          drawSoftKeys(g, null, "OK");
          lastLevel = 0;
          stateFrames = 0;
          screenId = screenEnd;
          screenState = stateOver;
        }
        drawImageClipped(g, 66, 52, iconImages[6], animFrame * 47, 0, 47, 36);

        drawImageAt(g, logoImage, (screenWidth - logoImage.getWidth()) / 2,
            (screenHeight - logoImage.getHeight()) / 2);
      } else if (phase == phaseStruck) {
        // Plays the four 41 px struck frames, then holds frame 3 and uses up a life.
        drawImageClipped(g, 71, 57, iconImages[7], animFrame * 41, 0, 41, 30);
        if (animTick == 1) {
          if (++animFrame == 4) {
            animFrame = 3;
            stateFrames = 0;
            // With lives left, spawning restarts from the first entry either way. Mode 3 replays
            // the intro, while the restart path uses mode -1 to go straight back to play.
            if (--livesLeft == 0) {
              phase = phaseFailed;
            } else {
              if (allSpawned) {
                resetGame(3);
              } else {
                phase = phaseRestart;
              }
            }
          }
        }
      } else if (phase == phaseRestart) {
        // Two frames of closing bars: on frame 1 they cover 0..44 and 132..176, on frame 2 they
        // cover 0..88 and 88..176; frame 3 resumes play with resetGame(-1).
        if (++stateFrames < 3) {
          fillRectColor(g, 0, 0, 44 * stateFrames, 220, 0);
          fillRectColor(g, 44 * 3 - 44 * (stateFrames - 1), 0, 44
              * stateFrames, 220, 0);
        } else {
          resetGame(-1);
        }
      } else if (phase == phaseFailed) {
        if (++stateFrames == 1) {
          logoImage = loadImage(iconPath + "fail.png");
        } else if (stateFrames > 20) {
          drawSoftKeys(g, null, "返回");
          stateFrames = 0;
          screenId = screenEnd;
          screenState = stateOver;
        }
        drawImageClipped(g, 71, 57, iconImages[7], animFrame * 41, 0, 41, 30);

        drawImageAt(g, logoImage, (screenWidth - logoImage.getWidth()) / 2,
            (screenHeight - logoImage.getHeight()) / 2);
      }
    } else {
      // Before play starts, introStep cycles 0..4, so the prompt is black on three frames and a
      // random colour on two.
      introStep = introStep > 3 ? 0 : introStep + 1;
      drawImageClipped(g, 75, 56, iconImages[5], 31 * selectedIcon, 0, 31, 31);
      drawColoredText(g, "按数字5键开始游戏",
          (screenWidth - defaultFont.stringWidth("按数字5键开始游戏")) / 2, 90,
          introStep > 2 ? randomInRange(System.currentTimeMillis(), 1, 0xffffff)
              : 0);
    }

    // The lives digit is a 6 px window of iconImages[41] at livesLeft * 6, for example srcX 18 for
    // 3 lives. The ammo bar is 66 * ammoCount / 32 wide: 66 px when full, 33 px at 16.
    drawImageClipped(g, 66, 183, iconImages[41], livesLeft * 6, 0, 6, 10);
    fillRectColor(g, 66 + 36, 181, 66 * ammoCount / maxAmmo, 13,
        0x3CF5BC);
    // fillRectColor is not mirrored like the image draws, so the bar is also painted into the
    // buffer directly while the menu is open.
    if (menuOpen) {
      fillRectColor(bufferGraphics, 66 + 36, 181, 66 * ammoCount
          / maxAmmo, 13, 0x3CF5BC);
    }
  }

  /**
   * Called on every paint of a sub screen, so its action repeats each frame. Sound entries mark
   * pendingAction for handleSelect, in-game entry 0 returns to the main menu, and main-menu
   * entries 4 and 6 and in-game entry 4 end the app.
   */
  private void drawSubScreen(Graphics g) {
    if (screenId == screenMainMenu) {

      switch (menuCursor) {
      case 2:
        pendingAction = targetActionCode;
        drawSoundScreen(g);
        break;
      case 3:
        drawHelpScreen(g);
        break;
      case 4:
        try {
          midlet.platformRequest("http://wap.example");
          midlet.destroyApp(true);
          midlet.notifyDestroyed();
        } catch (Exception e) {

        }
        break;
      case 5:
        drawAboutScreen(g);
        break;
      case 6:
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        break;

      }
    } else if (screenId == screenGameId) {
      switch (menuCursor) {
      case 0:
        menuOpen = false;
        scrollMode = false;
        showMainMenu(false);
        screenState = stateIdle;
        break;
      case 1:
        pendingAction = targetActionCode;
        drawSoundScreen(g);
        break;
      case 2:
        drawHelpScreen(g);
        break;
      case 3:
        drawAboutScreen(g);
        break;
      case 4:
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        break;
      }
    }
  }

  /**
   * After loading, the splash image and the loading thread reference are released; screenState is
   * left unchanged, so callers set it.
   */
  public void showMainMenu(boolean afterLoading) {
    if (afterLoading) {
      logoImage = null;
      repaintThread = null;
    }
    menuBackground = loadImage(iconPath + "l0.png");
    screenId = screenMainMenu;
  }

  /**
   * iconImages is allocated before the loader thread starts, because that thread fills it. The
   * loading repaint thread is only created here; paint starts it at the end of the splash.
   */
  public GameCanvas(mainClass midlet) {
    setFullScreenMode(true);

    saveData = new SaveData();
    soundOn = saveData.isMusicOn();
    initSound();
    this.midlet = midlet;
    iconImages = new Image[iconCount];
    for (loopIndex = 0; loopIndex < slotCount; loopIndex++) {
      enemies[loopIndex] = new SpriteMotion();
    }
    logoImage = loadImage("/icons/mocoo.png");
    repaintThread = new LoadingRepaintThread(this);
    Thread t = new IconLoaderThread(this);
    t.start();
  }

  /**
   * The music object is created once and then played or stopped to match soundOn.
   */
  private void initSound() {
    if (soundManager == null) {
      soundManager = new BackgroundMusic();
    }
    if (soundOn) {
      soundManager.play();
    } else {
      soundManager.stop();
    }
  }

  /**
   * Every mode clears the sprites, counters and menu state and ends in stateWaiting on the level
   * intro. Mode 0 frees the images and restores full lives. Mode 1 follows a cleared level,
   * records lastLevel and may switch to the pay prompt. Mode 2 restores full lives. Mode 3 keeps
   * the lives and replays the intro. Any other mode, such as -1, goes straight to the game screen.
   */
  private void resetGame(int mode) {

    for (loopIndex = 0; loopIndex < slotCount; loopIndex++) {
      enemies[loopIndex].state = 0;
      enemies[loopIndex].active = false;
    }
    animFrame = 0;
    allSpawned = false;
    selectedIcon = 0;
    nextEnemySlot = 0;
    ammoFrameTick = 0;
    ammoCount = maxAmmo;
    killCount = 0;
    spawnTimer = 0;
    spawnIndex = 0;
    stateFrames = 0;
    pressedAction = 0;
    phase = phasePlay;
    levelRunning = false;
    gameStarted = false;
    menuCursor = 0;
    menuOpen = false;
    scrollMode = false;
    loopIndex = 0;
    innerIndex = 0;
    animTick = 0;
    progressStep = 0;
    introStep = 0;
    loadCount = 0;
    screenState = stateWaiting;
    screenId = screenStartPlay;

    if (mode == 0) {
      moreIcon = null;
      zImage = null;
      menuBackground = null;
      logoImage = null;
      livesLeft = maxLives;
    } else if (mode == 1) {
      int savedScore = saveData.restoreDate();
      // After level 1 is cleared the prompt shows when the stored value is 0 or less, and after
      // level 3 is cleared it shows when the stored value is exactly 1.
      switch (levelIndex) {
      case 1:
        if (savedScore <= 0) {
          screenId = screenPayPrompt;
          repaint();
        }
        break;
      case 3:
        if (savedScore > 0 && savedScore == 1) {
          screenId = screenPayPrompt;
          repaint();
        }
        break;
      default:
        break;
      }
      lastLevel = levelIndex;
    } else if (mode == 2) {
      livesLeft = maxLives;
    } else if (mode != 3) {
      screenId = screenGameId;
    }
    System.gc();
  }

  /**
   * The new flag is stored through storageMusicOn.
   */
  private void toggleSound() {
    soundOn = !soundOn;
    if (saveData == null) {
      saveData = new SaveData();
    }
    saveData.storageMusicOn(soundOn);
  }

  /**
   * Seeds a new Random on each call, so the same seed always gives the same value; the result lies
   * in min..max, for example 0..7 from a range of 8.
   */
  public static int randomInRange(long seed, int min, int max) {
    Random random = new Random();
    random.setSeed(seed);
    return Math.abs(random.nextInt()) % (max + 1 - min) + min;
  }
}
