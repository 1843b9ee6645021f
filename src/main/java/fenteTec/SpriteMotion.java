/*
 * Moves one sprite along one of eight fixed tracks. reset picks the track, start position and
 * speed from the level and a start index, and update advances it each tick. Each track also moves
 * a second point, miniX/miniY, at half rate. typeIndex is derived from the level and the track.
 */
package fenteTec;

public class SpriteMotion {

    /**
     * levelBase[level] + pathOffset[path] gives typeIndex.
     */
    private final int[] levelBase;
    private final int[] pathOffset;
    /**
     * levelParams and levelSpeeds are indexed by level, so level must be 0 to 2.
     */
    private final int[] levelParams = new int[] {
        4, 6, 3
    };
    private final int[] levelSpeeds = new int[] {
        2, 3, 4
    };
    private final int stepUnit;
    public int speed;
    public int path;
    private int tickCount;
    public int startIndex;
    public int typeIndex;
    public int trackOffset;
    public boolean hit;
    public int levelParam;
    public int hitTimer;
    public int frame;
    public int miniSpeed;
    public int levelRank;
    public int state;
    public int miniX;
    public int miniY;
    public int level;
    public boolean active;
    public int x;
    public int counter;
    public int y;
    public int spriteHeight;

    public SpriteMotion() {
        levelBase = new int[] {
            17, 25, 33
        };
        pathOffset = new int[] {
            0, 6, 6, 6, 4, 2, 2, 2
        };
        level = 0;
        x = 0;
        y = 0;
        speed = 0;
        path = 0;
        startIndex = 0;
        levelParam = 0;
        typeIndex = 0;
        trackOffset = 0;
        hitTimer = 0;
        hit = false;
        active = false;
        state = 0;
        counter = 0;
        spriteHeight = 0;
        miniX = 0;
        miniY = 0;
        stepUnit = 1;
        miniSpeed = 0;
        levelRank = 0;
        frame = 0;
        tickCount = 0;
    }

    /**
     * Paths 0/4 move only y, 2/6 move only x, and 1/5 and 3/7 move x and then recompute y from a
     * line. The mini point moves on even ticks only.
     */
    public void update() {
        switch (path) {
        case 0: 
        case 4: 
            y += speed;
            if (++tickCount % 2 == 0) {
                miniY += miniSpeed;
            }
            break;

        case 1: 
        case 5: 
            // diagonal path: y follows x along a fixed line
            x += speed;
            // For example, on path 1 from x=191 with speed -3, x becomes 188 and y becomes
            // (−28388+29392)/176 = 5 by integer division. At x=191 the formula gives 3, the start
            // y.
            y = (-151 * x + 29392) / 176;
            if (++tickCount % 2 == 0) {
                miniX += miniSpeed;
                miniY = (22 * miniX - 4312) / -22;
            }
            break;

        case 6: 
        case 2: 
            x += speed;
            if (++tickCount % 2 == 0) {
                miniX += miniSpeed;
            }
            break;

        case 3: 
        case 7: 
            // diagonal path: y follows x along a fixed line
            x += speed;
            y = (-155 * x - 2640) / -176;
            if (++tickCount % 2 == 0) {
                miniX += miniSpeed;
                miniY = (-25 * miniX - 3637) / -23;
            }
            break;
        }
    }

    /**
     * Sets up a run from startIndex 0 to 7: indexes 0 to 3 start at the bottom or left, and 4 to 7
     * at the top or right. Another startIndex leaves path, position and speed unchanged.
     */
    public void reset(int level, int startIndex) {
        counter = 0;
        spriteHeight = 0;
        // Clearing tickCount makes the mini point take its first step on the second update.
        tickCount = 0;
        state = 1;
        frame = 0;
        trackOffset = 0;
        hitTimer = 0;
        hit = false;
        active = true;
        this.level = level;
        if (this.level == 0) {
            levelRank = 2;
        } else if (this.level == 1) {
            levelRank = 3;
        } else {
            levelRank = 4;
        }
        levelParam = levelParams[this.level];
        this.startIndex = startIndex;
        switch (this.startIndex) {
        case 0: 
            path = 4;
            speed = -levelSpeeds[this.level];
            x = 88;
            y = 206;
            miniSpeed = -1;
            miniX = 19;
            miniY = 192;
            break;

        case 1: 
            path = 5;
            speed = levelSpeeds[this.level];
            x = -15;
            y = 180;
            miniSpeed = 1;
            miniX = 8;
            miniY = 188;
            break;

        case 2: 
            path = 6;
            speed = levelSpeeds[this.level];
            x = -15;
            y = 92;
            miniSpeed = 1;
            miniX = 4;
            miniY = 177;
            break;

        case 3: 
            path = 7;
            speed = levelSpeeds[this.level];
            x = -15;
            y = 2;
            miniSpeed = 1;
            miniX = 8;
            miniY = 167;
            break;

        case 4: 
            path = 0;
            speed = levelSpeeds[this.level];
            x = 88;
            y = 0;
            miniSpeed = 1;
            miniX = 19;
            miniY = 164;
            break;

        case 5: 
            path = 1;
            speed = -levelSpeeds[this.level];
            x = 191;
            y = 3;
            miniSpeed = -1;
            miniX = 30;
            miniY = 166;
            break;

        case 6: 
            path = 2;
            speed = -levelSpeeds[this.level];
            x = 191;
            y = 92;
            miniSpeed = -1;
            miniX = 33;
            miniY = 177;
            break;

        case 7: 
            path = 3;
            speed = -levelSpeeds[this.level];
            x = 191;
            y = 183;
            miniSpeed = -1;
            miniX = 30;
            miniY = 191;
            break;
        }
        // For example, level 1 with startIndex 5 selects path 1, so typeIndex = 25 + 6 = 31.
        typeIndex = levelBase[this.level] + pathOffset[path];
    }

}
