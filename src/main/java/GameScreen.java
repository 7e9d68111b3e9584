/*
 * Runs an eight-by-eight match-three gem game on a full-screen MIDP canvas, driven by the integer
 * state shared by every method. The game thread started by startGame loops in run: it advances the
 * current state's animation, sleeps, and asks for a repaint, and paint draws whatever that state
 * shows. keyPressed and keyRepeated, called on the UI thread, move the cursor, select gems and
 * start swaps by changing state. A player swap flows through the swap animation (4), the match
 * check (5), dissolve (3) or the blast effect (10), dropGems, falling (6), and back to 5 until
 * nothing matches. A once-a-second timer drains levelProgress while matches add to it; reaching
 * levelGoal leads through level clear and a bonus round to initLevel.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Game canvas: board, animation loop and key handling.
 */
public final class GameScreen
        extends Canvas
        implements Runnable {

    // a reference to the MIDlet
    private Diamond midlet;
    // the thread that controls the animation
    private Thread gameThread;
    // a flag to indicate when this canvas must stop its execution (for example to show the menu)
    public boolean finished;
    /**
     * State codes shared by run, paint and the key handlers: 0 level start, 1 idle, 2 gem
     * selected, 3 dissolve, 4 swap animation, 5 match check, 6 gems falling, 7 game over, 8 level
     * clear, 9 hint shown, 10 bomb or row/column clear effect, 11 level-clear bonus round.
     */
    public int state; // Current state of game.
    /**
     * Level number. initLevel increments it, so the first level shown is 1. It sets each level's
     * goal and the timer's drain rate.
     */
    private int level;
    /**
     * Board width and height in cells. Loops and the wrap-around cursor arithmetic use it, but
     * many bounds checks use the literal 7 as the last index, so those checks hold only while this
     * stays 8.
     */
    private static final int GRID_SIZE = 8;
    /**
     * Board image. Its width, centred on the screen, gives the x offset that every cell position
     * is computed from.
     */
    private Image boardImage;
    private Image backgroundImage;
    /**
     * Frame pieces drawn around the board by paint. They are placed from midlet.size rather than
     * from the board image's width.
     */
    private Image frameCorner;
    private Image frameLeft;
    private Image frameBottom;
    private Image frameRight;
    private Image menuImage;
    private Random random;
    private int cursorRow;
    private int cursorCol;
    /**
     * Horizontal board offset, (screen width - board image width) / 2. It is cached here for the
     * selector sprite, while the rest of the code recomputes the same expression inline.
     */
    private int boardOffsetX;
    /**
     * While initLevel fills the board, holds the gem type of a vertical run of three found at the
     * current cell, or -1 for none; horizMatch does the same for a horizontal run. Only initLevel
     * reads them.
     */
    private int vertMatch;
    private int horizMatch;
    /**
     * Cursor sprite. It blinks by flipping its frame between 0 and 1 on each animation tick.
     */
    private Sprite selectorSprite;
    /**
     * Bomb token overlay. Its frame cycles through 5 values while idle, selected, hinting,
     * swapping and falling.
     */
    private Sprite blockSprite;
    /**
     * Blast effect drawn in state 10. Its top-left corner is placed two cells up and two cells
     * left of the bomb cell.
     */
    private Sprite bombSprite;
    /**
     * Per-cell references for the row/column clear effect. initLevel fills every slot with
     * midlet.setSprite, so all cells share one sprite object.
     */
    private Sprite setSprites[][];
    private Sprite setSprite;
    /**
     * Frame offset, 0 to 2, of the glow on the cursor gem in states 1 and 9.
     */
    private int lightFrame;
    /**
     * Dissolve step, 0 to 2. State 3 refills the board once it passes 2.
     */
    private int dissolveFrame;
    /**
     * Rotation step, 0 to 4, added to a gem's base frame for the selected, swapping or hinted gem.
     */
    private int rotateFrame;
    /**
     * Cell chosen with Select, or -1 when none is selected. The swap animation moves this cell and
     * its neighbour in swapDirection.
     */
    private int selectedRow;
    private int selectedCol;
    /**
     * Direction set by the key handlers and read by the swap animation: 1 left, 2 right, 3 up, 4
     * down.
     */
    private int swapDirection;
    /**
     * During state 5 it first counts the matched cells, then it is replaced by the points that
     * match earns. paint shows it over the cleared cells and again while the gems fall.
     */
    private int scoreGain;
    /**
     * True for a swap the player starts, so the swap ends in a match check. It is set false for
     * the swap back after a no-match, which ends in idle.
     */
    private boolean cascading;
    /**
     * True from a player swap until the gems have landed. While it is true, a match check that
     * finds nothing swaps the gems back instead of ending the turn.
     */
    private boolean settling;
    private int gemTypes[][]; // Type 0 - 6
    /**
     * Fresh random types for the eight spawn rows above each column, refilled on each dropGems
     * call.
     */
    private int newGemTypes[][];
    /**
     * Holds the top-left pixel of the gem in each cell. It differs from the cell's home position
     * while a swap or a fall is animating.
     */
    private int blockX[][];			// Actual position on board
    private int blockY[][];
    /**
     * Spawn row r of a column starts at y = (r - 8) * cell + 10. So spawn row 7 sits one cell
     * above the board, and spawn row 0 sits a full board height above it.
     */
    private int spawnX[][];			// Off-screen spawn
    private int spawnY[][];
    /**
     * Marks the spawn cells already taken by the current dropGems call, so each new gem is used at
     * most once.
     */
    private boolean spawnUsed[][];
    /**
     * hasPossibleMove copies gemTypes here and tries swaps on the copy, which leaves the live
     * board untouched.
     */
    private int scratchGrid[][];		// For finding possible moves
    /**
     * Cells removed by the current match. State 5 sets them, and paint and dropGems read them.
     * dropGems also sets the cells whose gems it moved down, so those get refilled in turn.
     */
    private boolean matched[][];
    /**
     * Each flag travels with its gem through swaps and drops. A matched flagged cell blasts its
     * eight neighbours in the match check.
     */
    private boolean blockFlags[][];	// Bomb token flags
    /**
     * A matched cell with this flag removes its whole row and column in the match check.
     */
    private boolean setFlags[][];		// Row/column clear token flags
    /**
     * Reset to 300 per level and counted down once per timer tick. It is only used to run garbage
     * collection every fifth tick.
     */
    private int gameTimer;
    private Timer timer;
    /**
     * Counter modulo 3 that slows the bomb token animation in states 4 and 6 to one frame every
     * third 30 ms tick.
     */
    private int animTick;
    /**
     * Random rolls, 0 to 5 here and 0 to 3 in sparkRoll, that decide whether a match awards a bomb
     * token or a clear token.
     */
    private int bonusRoll;
    private int sparkRoll;
    /**
     * Number of bomb tokens on the board. New ones are awarded only while it is below 4, and the
     * blast search is skipped when it is 0.
     */
    private int blockCount;
    /**
     * Glow sprite for the cursor gem. Its frame is type * 3 + lightFrame.
     */
    private Sprite lightSprite;
    /**
     * Every slot holds midlet.DissSprite. Its frame is type * 3 + dissolveFrame.
     */
    private Sprite dissolveSprites[][];
    /**
     * Rotating gem sprite for the cursor cell. It is also the object that every gemSprites slot
     * refers to once the constructor has run.
     */
    private Sprite diamondSprite;
    /**
     * Every slot holds one shared sprite, so paint sets the frame and position right before each
     * paint call. The frame is type * 5, plus rotateFrame for a rotating gem.
     */
    private Sprite gemSprites[][];
    /**
     * Cell where the last match's points were first drawn in state 3 or 10. The points are drawn
     * there again while the gems fall.
     */
    private int scoreRow;
    private int scoreCol;
    private int score;
    /**
     * Moves toward levelGoal: matches add half their points and the timer subtracts each second.
     * The bar fills (progress - start) * size / (goal - start) pixels.
     */
    private int levelProgress;
    /**
     * Progress floor for the level. Falling below it ends the game.
     */
    private int levelStart;
    private int levelGoal;
    /**
     * Multipurpose counter: the level-start countdown from 20, the game-over scroll, the
     * level-clear row count from 8, the hint toggle, and the ticks spent at the bonus target.
     */
    private int animStep;
    /**
     * Number of matches since the swap. The swap state resets it to 0 and each cascade adds one,
     * multiplying that cascade's points.
     */
    private int comboCount;
    /**
     * Cell found by hasPossibleMove that completes a run once swapped. It rotates as the hint.
     */
    private int possibleRow;
    private int possibleCol;
    /**
     * Hints left in this level. initLevel grants one.
     */
    private int hintsLeft;
    /**
     * Which of the three backgrounds this level uses, 1 to 3.
     */
    private int backgroundIndex;
    /**
     * Step of the bomb or clear effect in state 10, 0 to 3. It also pushes unmatched gems out by
     * bombFrame / 2 pixels.
     */
    private int bombFrame;
    /**
     * Cell of the last bomb that exploded in the current match check, with bombRow set to -1 when
     * no bomb exploded.
     */
    private int bombRow;
    private int bombCol;
    /**
     * Number of clear tokens on the board. Awards stop while one exists.
     */
    private int clearTokens;
    /**
     * Row and column of the last row/column clear, with clearRow set to -1 when none happened.
     */
    private int clearRow;
    private int clearCol;
    /**
     * Cell holding the gem in the bonus round. Select moves it to the cursor.
     */
    private int movingRow;
    private int movingCol;
    /**
     * Bonus prize kind: 0 for a row/column clear token, 1 for a bomb token.
     */
    private int bonusKind;
    /**
     * Random target cell of the bonus round.
     */
    private int targetRow;
    private int targetCol;
    /**
     * Select presses left in the bonus round. It starts at 5.
     */
    private int bonusTurns;
    /**
     * Prize carried into the next level, which initLevel places. tokenRow -1 means there is none.
     */
    private int tokenRow;
    private int tokenCol;
    private int tokenKind;
    /**
     * Stored score record text, used while checking for a new high score.
     */
    private String recStr;
    /**
     * Player of the last sound effect. It is closed before each new effect and when the player
     * leaves for the menu.
     */
    private Player midiPlayer = null;
    /**
     * Set when a matched bomb token explodes during state 5. It chooses state 10 over state 3.
     */
    private boolean bombFound;

    /**
     * Constructor.
     */
    public GameScreen(Diamond jMidlet) {

        // Store a reference to the MIDlet
        midlet = jMidlet;

        // Hide the softkeys and allow paint of the full screen
        setFullScreenMode(true);

        random = new Random();
        // Load image resources
        boardImage = midlet.bgImage;
        frameCorner = midlet.khung1;
        frameLeft = midlet.khung2;
        frameBottom = midlet.khung3;
        frameRight = midlet.khung4;
        menuImage = midlet.menu;
        selectorSprite = midlet.selectorSprite;
        blockSprite = midlet.blockSprite;
        bombSprite = midlet.bombBlocksprite;
        setSprite = midlet.setSprite;
        // The sprite and position arrays are only allocated here. initLevel, called below, fills
        // them.
        setSprites = new Sprite[GRID_SIZE][GRID_SIZE];
        gemTypes = new int[GRID_SIZE][GRID_SIZE];
        blockY = new int[GRID_SIZE][GRID_SIZE];
        blockX = new int[GRID_SIZE][GRID_SIZE];
        scratchGrid = new int[GRID_SIZE][GRID_SIZE];
        newGemTypes = new int[GRID_SIZE][GRID_SIZE];
        spawnY = new int[GRID_SIZE][GRID_SIZE];
        spawnX = new int[GRID_SIZE][GRID_SIZE];
        spawnUsed = new boolean[GRID_SIZE][GRID_SIZE];
        gemSprites = new Sprite[GRID_SIZE][GRID_SIZE];
        dissolveSprites = new Sprite[GRID_SIZE][GRID_SIZE];
        blockFlags = new boolean[GRID_SIZE][GRID_SIZE];
        setFlags = new boolean[GRID_SIZE][GRID_SIZE];
        // Initialize the game attribute
        boardOffsetX = (getWidth() - boardImage.getWidth()) / 2;
        // Stores the shared sprites taken from the MIDlet. They are repositioned per cell at paint
        // time.
        lightSprite = midlet.lightSprite;
        lightFrame = 0;
        matched = new boolean[GRID_SIZE][GRID_SIZE];
        dissolveFrame = 0;
        diamondSprite = midlet.diamondSprite;
        rotateFrame = 0;
        // Set up new level.
        this.level = 0;
        this.selectedRow = -1;
        this.selectedCol = -1;
        score = 0;
        levelStart = 0;
        levelGoal = 0;
        // Must be -1 before initLevel, so the first level places no bonus token.
        tokenRow = -1;
        // initLevel increments level to 1 and builds on the zero levelGoal. This gives start 0,
        // goal 450 and initial progress 225.
        initLevel();
        // Scheduling of the timer begins here. The game thread itself starts separately in
        // startGame.
        startTimer();
    }

    /**
     * Initialize the level.
     */
    private void initLevel() {
        // Pick one of the three backgrounds
        backgroundIndex = random.nextInt(3) + 1;
        // backgroundIndex is 1 to 3, so exactly one of these three branches assigns the image.
        if (backgroundIndex == 1) {
            backgroundImage = midlet.background1;
        }
        if (backgroundIndex == 2) {
            backgroundImage = midlet.background2;
        }
        if (backgroundIndex == 3) {
            backgroundImage = midlet.background3;
        }

        // Initialize variables
        int j;
        int k;
        // Fills the board row by row, left to right. So the two cells above and the two cells to
        // the left already hold their final types when a cell is checked.
        for (int i = 0; i < GRID_SIZE; i++) {
            for (j = 0; j < GRID_SIZE; j++) {
                // Set random gem type
                gemTypes[i][j] = random.nextInt(7);
                // ---- Make sure no initial match ---
                vertMatch = -1;
                horizMatch = -1;
                // Check the two gems above
                if (i >= 2) {
                    if (gemTypes[i - 1][j] == gemTypes[i][j]
                            && gemTypes[i - 2][j] == gemTypes[i][j]) {
                        vertMatch = gemTypes[i][j];
                    }
                }
                // Check the two gems to the left
                if (j >= 2) {
                    if (gemTypes[i][j - 1] == gemTypes[i][j]
                            && gemTypes[i][j - 2] == gemTypes[i][j]) {
                        horizMatch = gemTypes[i][j];
                    }
                }
                // Avoid match by picking another type.
                if (vertMatch + horizMatch != -2) { // If vertMatch or horizMatch != -1  => Exist match
                    for (k = 0; k < 7; k++) {
                        if (vertMatch != k && horizMatch != k) {
                            gemTypes[i][j] = k;
                            break;
                        }
                    }
                }
                // Set pixel location; the board starts 10 pixels from the top
                blockY[i][j] = i * midlet.size / 8 + 10;
                // A cell is midlet.size / 8 pixels and the board top is at y 10. With size 176 a
                // cell is 22 pixels, so row 3 lies at y 76 and column j starts j * 22 pixels from
                // the centred board's left edge.
                blockX[i][j] = j * midlet.size / 8 + (getWidth() - boardImage.getWidth()) / 2;
                // Spawn positions lie one board height above the board
                spawnY[i][j] = (i - GRID_SIZE) * midlet.size / 8 + 10;
                // Spawn cells share the board's columns. Only their y lies above the board.
                spawnX[i][j] = j * midlet.size / 8 + (getWidth() - boardImage.getWidth()) / 2;
                scratchGrid[i][j] = 0;
                // Set sprite for block animation.
                gemSprites[i][j] = midlet.diamondSprite;
                dissolveSprites[i][j] = midlet.DissSprite;
                // Clearing both flags drops every token left from the previous level. Any bonus
                // prize is placed again at the end of this method.
                blockFlags[i][j] = false;
                setFlags[i][j] = false;
                setSprites[i][j] = midlet.setSprite;
            }
        }
        // Set some cursor.
        cursorRow = 3;
        cursorCol = 3;
        animTick = 0;
        blockCount = 0;
        clearTokens = 0;
        // Reset each level, but only used to pace garbage collection in onSecondTick.
        gameTimer = 300;
        comboCount = 0;
        // One hint per level. keyPressed spends it only when a move exists.
        hintsLeft = 1;

        // Setting level and progress.
        level++;
        // The new start is the previous goal, not the progress actually reached. Level n's goal is
        // start + 400 + 50n, and progress begins halfway between the two. For example, level 2
        // gets start 450, goal 950 and progress 700.
        levelStart = levelGoal;
        levelGoal = levelStart + 400 + (50 * level);
        levelProgress = (levelGoal + levelStart) / 2;

        // Setting animation and set game state.
        animStep = 20;
        // run lowers animStep from 20 every 50 ms and switches to idle below 0. paintLevelStart
        // shows the title while animStep is above 7, then reveals rows.
        state = 0; // Level start state.

        // Place the token won in the level-clear bonus round
        if (tokenRow >= 0) {
            // Kind 0 places a clear token and returns; kind 1 places a bomb token. Each count is
            // set to exactly one because the loop above cleared every flag.
            if (tokenKind == 0) {
                clearTokens = 1;
                setFlags[tokenRow][tokenCol] = true;
                return;
            }
            blockCount = 1;
            blockFlags[tokenRow][tokenCol] = true;
        }
    }

    /**
     * Draws the board in two phases that follow state 7's animStep. Above 7 the gems blink, drawn
     * only on even steps. From 7 down the board is drawn every frame, and the title slides down
     * from y = 10 - animStep until it holds at the board's middle, 10 + size / 2.
     */
    private void paintGameOver(Graphics g) {
        if (animStep > 7) {
            if (animStep % 2 == 0) {
                for (int i = 7; i >= 0; i--) {
                    for (int j = 0; j < GRID_SIZE; j++) {
                        gemSprites[i][j].setFrame(gemTypes[i][j] * 5);
                        if (gemTypes[i][j] * 5 > 34) {
                            System.out.println("Frame 34");
                        }
                        gemSprites[i][j].setPosition(blockX[i][j], blockY[i][j]);
                        gemSprites[i][j].setVisible(true);
                        gemSprites[i][j].paint(g);
                    }
                }
            }
        } else {
            // Iterating i from 7 down while indexing 7 - i visits rows 0 to 7, so the whole board
            // is drawn.
            for (int i = 7; i >= 0; i--) {
                for (int j = 0; j < GRID_SIZE; j++) {
                    // Paint animation here
                    gemSprites[7 - i][j].setFrame(gemTypes[7 - i][j] * 5);
                    if (gemTypes[7 - i][j] * 5 > 34) {
                        System.out.println("7 - i Frame 34");
                    }
                    gemSprites[7 - i][j].setPosition(blockX[7 - i][j], blockY[7 - i][j]);
                    gemSprites[7 - i][j].setVisible(true);
                    gemSprites[7 - i][j].paint(g);
                }
            }
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.setColor(16776960);
            // With size 176 the title starts at y 3 and moves down two pixels per tick. It holds
            // at y 98 once animStep falls below -88.
            if (animStep > -midlet.size / 2) {
                g.drawString("GAME OVER", getWidth() / 2, 10 - animStep, Graphics.BASELINE | Graphics.HCENTER);
            } else {
                g.drawString("GAME OVER", getWidth() / 2, 10 + midlet.size / 2, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws rows 7 - animStep to 7 only. As state 8 counts animStep down from 7, the board empties
     * from the top; for example, at animStep 3 only rows 4 to 7 remain.
     */
    private void paintLevelClear(Graphics g) {
        for (int i = animStep; i >= 0; i--) {
            for (int j = 0; j < GRID_SIZE; j++) {
                // Paint animation here
                gemSprites[7 - i][j].setFrame(gemTypes[7 - i][j] * 5);
                if (gemTypes[7 - i][j] * 5 > 34) {
                    System.out.println("Finish Level Frame 34");
                }
                gemSprites[7 - i][j].setPosition(blockX[7 - i][j], blockY[7 - i][j]);
                gemSprites[7 - i][j].setVisible(true);
                gemSprites[7 - i][j].paint(g);
            }
        }
    }

    /**
     * While animStep is above 7 only the level title shows. After that, rows animStep to 7 are
     * drawn, so the board fills in from the bottom at one row per 50 ms step.
     */
    private void paintLevelStart(Graphics g) {
        if (animStep > 7) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.setColor(16776960);
            g.drawString("Level " + level, getWidth() / 2, 10 + midlet.size / 2, Graphics.BASELINE | Graphics.HCENTER);
        } else {
            for (int i = 7; i >= animStep; i--) {
                for (int j = 0; j < GRID_SIZE; j++) {
                    // Paint animation here
                    gemSprites[i][j].setFrame(gemTypes[i][j] * 5);
                    if (gemTypes[i][j] * 5 > 34) {
                        System.out.println("Starting Frame 34");
                    }
                    gemSprites[i][j].setPosition(blockX[i][j], blockY[i][j]);
                    gemSprites[i][j].setVisible(true);
                    gemSprites[i][j].paint(g);
                }
            }
        }

        // A loading bar drawn where the progress bar sits during play. It grows by half a cell,
        // size / 16, per step, so at animStep 0 it is 9 * size / 16 wide.
        g.setColor(0x0E0346);
        g.fillRoundRect(((getWidth() - midlet.size) / 2),
                10 + midlet.size + 10, midlet.size, midlet.size / 8 / 3, 5, 5);
        g.setColor(0xB5C0B5);
        g.fillRoundRect(((getWidth() - midlet.size) / 2),
                10 + midlet.size + 10, (8 - animStep + 1) * (midlet.size / 16), midlet.size / 8 / 3, 5, 5);
        g.setColor(0x6F67B8);
        g.drawRoundRect(((getWidth() - midlet.size) / 2) - 1,
                10 + midlet.size + 10, midlet.size + 2, midlet.size / 8 / 3, 5, 5);
        g.drawRoundRect(((getWidth() - midlet.size) / 2) - 2,
                10 + midlet.size + 10 - 1, midlet.size + 4, midlet.size / 8 / 3 + 2, 5, 5);
    }

    /**
     * Draws one frame: the background, the board frame, score, level and the Menu and Hint labels,
     * then whatever the current state shows. States 0, 7, 8 and 11 return after their own drawing;
     * every other state draws the full grid and the cursor.
     */
    protected final void paint(Graphics g) {
        // The score text is drawn at most once per frame
        boolean scorePending = true;
        // Clear the screen
        g.setColor(0x1D558E);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Paint background
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Paint board
        g.drawImage(boardImage, (getWidth() - boardImage.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
        // The frame pieces are placed from midlet.size, the board's size in pixels, while the
        // board image is centred by its own width. Both are centred on the screen.
        g.drawImage(frameCorner, ((getWidth() - midlet.size) / 2) - 10, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameLeft, ((getWidth() - midlet.size) / 2) - 10, 10, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameBottom, (getWidth() - midlet.size) / 2, midlet.size + 10, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameRight, ((getWidth() - midlet.size) / 2) + midlet.size, 10, Graphics.TOP | Graphics.LEFT);
        // Paint score, level.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        g.setColor(0xFFFFFF);
        g.drawString("Level: " + level, getWidth() - 10, 10 + midlet.size + 10 + 5 + 5, Graphics.TOP | Graphics.RIGHT);
        g.drawString("Score: " + score, 10, 10 + midlet.size + 10 + 5 + 5, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0);
        // The labels sit slightly above the bottom edge, lifted by (size / 10 - 10) / 2 pixels.
        g.drawString("Menu", 10, getHeight() - ((midlet.size / 10 - 10) / 2), Graphics.BOTTOM | Graphics.LEFT);
        // Paint hint
        if (hintsLeft > 0) {
            // The Hint label is shown only while a hint remains, matching the check in keyPressed.
            g.drawString("Hint", getWidth() - 10, getHeight() - ((midlet.size / 10 - 10) / 2), Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Process game state here
        // If level start state, just paint a level start screen.
        if (state == 0) {
            paintLevelStart(g);
            return;
        } else {
            // Paint the progress bar.
            g.setColor(0x0E0346);
            g.fillRoundRect(((getWidth() - midlet.size) / 2),
                    10 + midlet.size + 10, midlet.size, midlet.size / 8 / 3, 5, 5);
            g.setColor(0xB5C0B5);
            // Caps the fill at the full board width once progress passes the goal. For example,
            // level 1 with start 0, goal 450, progress 225 and size 176 fills 88 pixels.
            if ((levelProgress - levelStart) * midlet.size / (levelGoal - levelStart) < midlet.size) {
                g.fillRoundRect(((getWidth() - midlet.size) / 2) - 1,
                        10 + midlet.size + 10, (levelProgress - levelStart) * midlet.size / (levelGoal - levelStart), midlet.size / 8 / 3, 5, 5);
            } else {
                g.fillRoundRect(((getWidth() - midlet.size) / 2),
                        10 + midlet.size + 10, midlet.size, midlet.size / 8 / 3, 5, 5);
            }
            g.setColor(0x6F67B8);
            g.drawRoundRect(((getWidth() - midlet.size) / 2) - 1,
                    10 + midlet.size + 10, midlet.size + 2, midlet.size / 8 / 3, 5, 5);
            g.drawRoundRect(((getWidth() - midlet.size) / 2) - 2,
                    10 + midlet.size + 10 - 1, midlet.size + 4, midlet.size / 8 / 3 + 2, 5, 5);
            if (state == 7) {
                paintGameOver(g);
                return;
            }
            // If level clear state, just jump out.
            if (state == 8) {
                paintLevelClear(g);
                return;
            }
            // Level-clear bonus round
            if (state == 11) {
                // In the bonus round only the moving gem, the cursor and a direction prompt are
                // drawn; the grid is not drawn at all.
                gemSprites[movingRow][movingCol].setFrame(gemTypes[movingRow][movingCol] * 5);
                gemSprites[movingRow][movingCol].setPosition(movingCol * midlet.size / 8 + (getWidth() - boardImage.getWidth()) / 2,
                        movingRow * midlet.size / 8 + 10);
                gemSprites[movingRow][movingCol].setVisible(true);
                gemSprites[movingRow][movingCol].paint(g);

                selectorSprite.setPosition(cursorCol * midlet.size / 8 + boardOffsetX, cursorRow * midlet.size / 8 + 10);
                selectorSprite.setVisible(true);
                selectorSprite.paint(g);
                g.setColor(0xFFFF);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE));
                // The prompt compares rows first, so it steers the gem vertically until it shares
                // the target's row, then horizontally. langID 1 selects the alternative-language
                // text, and the number shown is the turns left.
                if (bonusTurns > 0) {
                    if (movingRow < targetRow) {
                        if (midlet.langID == 1) {
                            g.drawString("Hướng xuống ( " + bonusTurns + ")",
                                    getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                        } else {
                            g.drawString("DOWN ( " + bonusTurns + ")",
                                    getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                        }
                    } else {
                        if (movingRow > targetRow) {
                            if (midlet.langID == 1) {
                                g.drawString("Hướng lên ( " + bonusTurns + ")",
                                        getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                            } else {
                                g.drawString("UP ( " + bonusTurns + ")",
                                        getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                            }
                        } else {
                            if (movingCol < targetCol) {
                                if (midlet.langID == 1) {
                                    g.drawString("Hướng phải: ( " + bonusTurns + ")",
                                            getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                                } else {
                                    g.drawString("RIGHT ( " + bonusTurns + ")",
                                            getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                                }
                            } else {
                                if (movingCol > targetCol) {
                                    if (midlet.langID == 1) {
                                        g.drawString("Hướng trái: ( " + bonusTurns + ")",
                                                getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                                    } else {
                                        g.drawString("LEFT ( " + bonusTurns + ")",
                                                getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                                    }
                                } else {
                                    // Target reached: remember the token for the next level
                                    tokenRow = targetRow;
                                    // The prize is recorded for initLevel only inside the
                                    // bonusTurns > 0 branch. So reaching the target with the final
                                    // Select records nothing, and run then starts the next level.
                                    tokenCol = targetCol;
                                    tokenKind = bonusKind;
                                    if (bonusKind == 0) {
                                        // animStep counts the ticks spent at the target in run, so
                                        // the token sprite cycles through its four frames while
                                        // the bonus screen lingers.
                                        setSprite.setFrame(animStep % 4);
                                        setSprite.setPosition(movingCol * midlet.size / 8 + (getWidth() - boardImage.getWidth()) / 2,
                                                movingRow * midlet.size / 8 + 10);
                                        setSprite.setVisible(true);
                                        setSprite.paint(g);
                                    } else {
                                        blockSprite.setFrame(animStep % 4);
                                        blockSprite.setPosition(movingCol * midlet.size / 8 + (getWidth() - boardImage.getWidth()) / 2,
                                                movingRow * midlet.size / 8 + 10);
                                        blockSprite.setVisible(true);
                                        blockSprite.paint(g);
                                    }
                                }
                            }
                        }
                    }
                }

                return;
            }
            // Layout and paint the game here
            for (int row = 0; row < GRID_SIZE; row++) {
                for (int col = 0; col < GRID_SIZE; col++) {
                    // Paint the gem under the cursor
                    if (row == cursorRow && col == cursorCol && (state < 3
                            || state == 4 || state == 9)) {
                        // The cursor cell draws a highlight in place of its plain gem: a glowing
                        // gem in states 1 and 9, a rotating one in states 2 and 4. State 0 returns
                        // earlier, so state < 3 covers only 1 and 2 here.
                        if (state == 1 || state == 9) {
                            lightSprite.setFrame((gemTypes[row][col] * 3) + lightFrame);
                            if ((gemTypes[row][col] * 3) + lightFrame > 20) {
                                System.out.println("Frame 20 Light");
                            }
                            lightSprite.setPosition(blockX[row][col], blockY[row][col]);
                            lightSprite.setVisible(true);
                            lightSprite.paint(g);
                        }
                        // Selected gem rotates
                        if (state == 2 || state == 4) {
                            // Gem frames are laid out five per type. For example, type 2 at
                            // rotation step 3 uses frame 13.
                            diamondSprite.setFrame((gemTypes[row][col] * 5) + rotateFrame);
                            if ((gemTypes[row][col] * 5) + rotateFrame > 34) {
                                System.out.println("Rotate Frame 34");
                            }
                            diamondSprite.setPosition(blockX[row][col], blockY[row][col]);
                            diamondSprite.setVisible(true);
                            diamondSprite.paint(g);
                        }
                    } else {
                        // In states 3 and 10, matched cells show the dissolve or blast effects and
                        // unmatched cells show their gems.
                        if (state == 3 || state == 10) { // State = 10 is repaint for bomb frame.
                            if (matched[row][col]) {
                                if (state == 3) { // State == 3 is squash diamond
                                    dissolveSprites[row][col].setFrame((gemTypes[row][col] * 3) + dissolveFrame);
                                    if ((gemTypes[row][col] * 3) + dissolveFrame > 20) {
                                        System.out.println("Diss Frame 20");
                                    }
                                    dissolveSprites[row][col].setPosition(blockX[row][col], blockY[row][col]);
                                    dissolveSprites[row][col].setVisible(true);
                                    dissolveSprites[row][col].paint(g);
                                } else {
                                    // Repaint bomb effect
                                    if (bombRow > 0) {
                                        // Drawn once for each matched cell, always at the same
                                        // spot, anchored two cells up and two cells left of the
                                        // bomb cell.
                                        bombSprite.setFrame(bombFrame % 4);
                                        if (bombFrame > 3) {
                                            System.out.println("Bomb Block");
                                        }
                                        bombSprite.setPosition(bombCol * midlet.size / 8 + (getWidth() - boardImage.getWidth()) / 2 - 2 * midlet.size / 8,
                                                bombRow * midlet.size / 8 + 10 - 2 * midlet.size / 8);
                                        bombSprite.setVisible(true);
                                        bombSprite.paint(g);
                                    }
                                    // Repaint clear effect
                                    if (clearRow > 0 && (row == clearRow || col == clearCol)) {
                                        // Only cells on the cleared row or column get the clear
                                        // sprite. It steps through five frames with bombFrame.
                                        setSprites[row][col].setFrame(bombFrame % 5);
                                        setSprites[row][col].setPosition((col * midlet.size / 8) + ((getWidth() - boardImage.getWidth()) / 2),
                                                (row * midlet.size / 8) + 10);
                                        setSprites[row][col].setVisible(true);
                                        setSprites[row][col].paint(g);
                                    }
                                }
                                // The first matched cell in row-major order shows the points in
                                // red. It is remembered so that state 6 can show the same points
                                // in white at the same place.
                                if (scorePending) {
                                    scoreRow = row;
                                    scoreCol = col;
                                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                                    g.setColor(0xFF0000);
                                    g.drawString("" + scoreGain,
                                            blockX[row][col],
                                            blockY[row][col],
                                            Graphics.TOP | Graphics.LEFT);
                                    scorePending = false;
                                }
                            } else {
                                // Non matched animation
                                if (state == 3) {
                                    gemSprites[row][col].setFrame((gemTypes[row][col] * 5));
                                    if (gemTypes[row][col] * 5  > 34) {
                                        System.out.println("Diss Frame 34");
                                    }
                                    gemSprites[row][col].setPosition(blockX[row][col], blockY[row][col]);
                                    gemSprites[row][col].setVisible(true);
                                    gemSprites[row][col].paint(g);
                                } else {
                                    gemSprites[row][col].setFrame(gemTypes[row][col] * 5);
                                    if(gemTypes[row][col] * 5 > 34) {
                                        System.out.println("Diamond Frame 34");
                                    }
                                    // Each unmatched gem shifts bombFrame / 2 pixels diagonally
                                    // away from the bomb: down when its row is below the bomb and
                                    // up otherwise, right when its column is right of it and left
                                    // otherwise. bombFrame stays below 4, so the shift is at most
                                    // 1 pixel.
                                    if (bombRow > 0) {
                                        // Push the gems away from the blast
                                        if (row > bombRow) {
                                            if (col > bombCol) {
                                                gemSprites[row][col].setPosition(blockX[row][col] + bombFrame / 2,
                                                        blockY[row][col] + bombFrame / 2);
                                            } else {
                                                gemSprites[row][col].setPosition(blockX[row][col] - bombFrame / 2,
                                                        blockY[row][col] + bombFrame / 2);
                                            }
                                        } else {
                                            if (col > bombCol) {
                                                gemSprites[row][col].setPosition(blockX[row][col] + (bombFrame / 2),
                                                        blockY[row][col] - bombFrame / 2);
                                            } else {
                                                gemSprites[row][col].setPosition(blockX[row][col] - bombFrame / 2,
                                                        blockY[row][col] - bombFrame / 2);
                                            }
                                        }
                                    } else {
                                        // A row/column clear draws each gem at its cell's home
                                        // position, computed from the indices rather than from
                                        // blockX and blockY.
                                        if (clearRow > 0) {
                                            System.out.println("Rong: " + (col * midlet.size / 8) + ((getWidth() - boardImage.getWidth()) / 2));
                                            gemSprites[row][col].setPosition((col * midlet.size / 8) + ((getWidth() - boardImage.getWidth()) / 2),
                                                    (row * midlet.size / 8) + 10);
                                            System.out.println("AAAAAAAAA");
                                        } else {
                                            gemSprites[row][col].setPosition(blockX[row][col], blockY[row][col]);
                                        }
                                    }
                                    gemSprites[row][col].setVisible(true);
                                    gemSprites[row][col].paint(g);
                                    System.out.println("BBBBBBBB");
                                }
                            }
                        } else {
                            // Normal gem
                            // In state 9 the gem of the possible move rotates.
                            if (state == 9 && row == possibleRow && col == possibleCol) {
                                // Hint: the gem that would complete a run after its swap rotates,
                                // while the cursor gem glows.
                                gemSprites[possibleRow][possibleCol].setFrame((gemTypes[possibleRow][possibleCol] * 5) + rotateFrame);
                                gemSprites[possibleRow][possibleCol].setPosition(blockX[possibleRow][possibleCol], blockY[possibleRow][possibleCol]);
                                gemSprites[possibleRow][possibleCol].setVisible(true);
                                gemSprites[possibleRow][possibleCol].paint(g);
                            } else {
                                gemSprites[row][col].setFrame(gemTypes[row][col] * 5);
                                gemSprites[row][col].setPosition(blockX[row][col], blockY[row][col]);
                                gemSprites[row][col].setVisible(true);
                                gemSprites[row][col].paint(g);
                                // While the gems fall, the last match's points are redrawn once,
                                // at the cell chosen during state 3 or 10.
                                if (scorePending && state == 6) {
                                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                                    g.setColor(0xFFFFFF);
                                    g.drawString("" + scoreGain,
                                            (scoreCol * midlet.size / 8) + ((getWidth() - boardImage.getWidth()) / 2),
                                            (scoreRow * midlet.size / 8) + 10,
                                            Graphics.TOP | Graphics.LEFT);
                                    scorePending = false;
                                }
                            }

                        }
                    }
                    // -------- Animating special block -------
                    if (blockFlags[row][col]) {
                        // Token overlays are drawn over the gem at its current pixel position, so
                        // they move with swaps and falls.
                        blockSprite.setPosition(blockX[row][col], blockY[row][col]);
                        blockSprite.setVisible(true);
                        blockSprite.paint(g);
                    }
                    if (setFlags[row][col]) {
                        // setSprite is shared, so its frame advances once for each flagged cell
                        // painted rather than once per frame.
                        setSprite.setFrame((setSprite.getFrame() + 1) % 5);
                        setSprite.setPosition(blockX[row][col], blockY[row][col]);
                        setSprite.setVisible(true);
                        setSprite.paint(g);
                    }
                }
            }
            // The selector is drawn last and on the cell grid, not at a moving gem's pixel
            // position.
            selectorSprite.setPosition(cursorCol * midlet.size / 8 + boardOffsetX, cursorRow * midlet.size / 8 + 10);
            selectorSprite.setVisible(true);
            selectorSprite.paint(g);
        }

    } // Method paint
    /**
     * Start the game thread
     */
    public final void startGame() {
        // create the thread and runs it
        gameThread = new Thread(this);
        // run loops only while finished is false. The back key and the end of the game-over
        // animation set it to true.
        gameThread.start();
        // set the finished flag to false
        finished = false;
    }

    /**
     * This routine represents the game's main loop. From it the game updates,
     * paints and sleep for the required amount of time.
     */
    public final void run() {

        // the main game loop
        while (!finished) {
            // Each pass runs one step of the current state and, in most states, sleeps and then
            // asks for a repaint. States 5 and 11 can change state without sleeping, so the next
            // state runs at once.
            switch (state) {
                case 0: // Start game
                    // Starting from 20, this takes 21 steps of 50 ms, about a second, before play
                    // begins.
                    animStep--;
                    if (animStep < 0) {
                        state = 1;
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        // Repaint the screen
                        repaint();
                    }
                    break;
                case 1: // Idle state
                    // Idle: the glow, the selector blink and the bomb tokens each advance one
                    // frame every 100 ms.
                    lightFrame = (lightFrame + 1) % 3;
                    selectorSprite.setFrame(1 - selectorSprite.getFrame());
                    blockSprite.setFrame((blockSprite.getFrame() + 1) % 5);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // Repaint the screen
                    repaint();
                    break;
                case 2: // Gem selected
                    rotateFrame = (rotateFrame + 1) % 5;
                    selectorSprite.setFrame(1 - selectorSprite.getFrame());
                    blockSprite.setFrame((blockSprite.getFrame() + 1) % 5);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // Repaint the screen
                    repaint();
                    break;
                case 3: // Gem dissolve
                    // Runs three 30 ms dissolve frames, then refills the matched cells and starts
                    // the fall.
                    dissolveFrame++;
                    if (dissolveFrame > 2) {
                        dropGems();
                        state = 6;
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // Repaint the screen
                    repaint();
                    break;
                case 4: // Swapping animation
                    rotateFrame = (rotateFrame + 1) % 5;
                    // Marks the move as unsettled and restarts the combo count. Both are reset on
                    // every tick of the swap, so cascades after it count from 1.
                    settling = true;
                    comboCount = 0;
                    switch (swapDirection) {
                        case 1: // Left swap
                            // Check the x:
                            if (blockX[selectedRow][selectedCol - 1] + midlet.size / 8 / 4 > selectedCol * midlet.size / 8 + ((getWidth() - boardImage.getWidth()) / 2)) {
                                // Each tick moves both gems a quarter cell toward each other's
                                // home, and the final tick snaps both exactly onto it. With a 22
                                // pixel cell the step is 5, so the neighbour moves 5 pixels on
                                // four ticks and snaps the last 2 on the fifth.
                                blockX[selectedRow][selectedCol - 1] = selectedCol * midlet.size / 8 + ((getWidth() - boardImage.getWidth()) / 2);
                                blockX[selectedRow][selectedCol] = (selectedCol - 1) * midlet.size / 8 + ((getWidth() - boardImage.getWidth()) / 2);
                            } else {
                                blockX[selectedRow][selectedCol] = blockX[selectedRow][selectedCol] - midlet.size / 8 / 4;
                                blockX[selectedRow][selectedCol - 1] = blockX[selectedRow][selectedCol - 1] + midlet.size / 8 / 4;
                            }

                            // Once the gems are in place, their types, x positions and token flags
                            // are exchanged between the two slots. Exchanging x puts each slot's x
                            // back at its own column's home, because the gem now lives in the slot
                            // it moved into.
                            if (blockX[selectedRow][selectedCol - 1] == selectedCol * midlet.size / 8 + ((getWidth() - boardImage.getWidth()) / 2)) {
                                // Swap type
                                int gemType;
                                gemType = gemTypes[selectedRow][selectedCol];
                                gemTypes[selectedRow][selectedCol] = gemTypes[selectedRow][selectedCol - 1];
                                gemTypes[selectedRow][selectedCol - 1] = gemType;
                                // Swap position.
                                int gemX;
                                gemX = blockX[selectedRow][selectedCol];
                                blockX[selectedRow][selectedCol] = blockX[selectedRow][selectedCol - 1];
                                blockX[selectedRow][selectedCol - 1] = gemX;
                                // Check cursor
                                cursorCol = selectedCol - 1;
                                // Swapping block flag
                                boolean blockFlag;
                                blockFlag = blockFlags[selectedRow][selectedCol];
                                blockFlags[selectedRow][selectedCol] = blockFlags[selectedRow][selectedCol - 1];
                                blockFlags[selectedRow][selectedCol - 1] = blockFlag;
                                // Swapping set flag
                                boolean setFlag;
                                setFlag = setFlags[selectedRow][selectedCol];
                                setFlags[selectedRow][selectedCol] = setFlags[selectedRow][selectedCol - 1];
                                setFlags[selectedRow][selectedCol - 1] = setFlag;
                                // Check match
                                if (cascading) {
                                    // A player swap continues to the match check, and the swap
                                    // back ends in idle. selectedRow and selectedCol are kept, so
                                    // a swap back in the same direction exchanges the same two
                                    // cells again.
                                    state = 5;
                                } else {
                                    state = 1;
                                }
                            }
                            // Repaint the screen
                            repaint();
                            break;
                        case 2: // Right
                            // Check the x:
                            if (blockX[selectedRow][selectedCol + 1] - midlet.size / 8 / 4 < selectedCol * midlet.size / 8 + ((getWidth() - boardImage.getWidth()) / 2)) {
                                // Mirror of the left swap: the right neighbour moves left onto
                                // this column's home while the selected gem moves right.
                                blockX[selectedRow][selectedCol + 1] = selectedCol * midlet.size / 8 + ((getWidth() - boardImage.getWidth()) / 2);
                                blockX[selectedRow][selectedCol] = (selectedCol + 1) * midlet.size / 8 + ((getWidth() - boardImage.getWidth()) / 2);
                            } else {
                                blockX[selectedRow][selectedCol] = blockX[selectedRow][selectedCol] + midlet.size / 8 / 4;
                                blockX[selectedRow][selectedCol + 1] = blockX[selectedRow][selectedCol + 1] - midlet.size / 8 / 4;
                            }

                            if (blockX[selectedRow][selectedCol + 1] == selectedCol * midlet.size / 8 + ((getWidth() - boardImage.getWidth()) / 2)) {
                                int gemType;
                                gemType = gemTypes[selectedRow][selectedCol];
                                gemTypes[selectedRow][selectedCol] = gemTypes[selectedRow][selectedCol + 1];
                                gemTypes[selectedRow][selectedCol + 1] = gemType;
                                int gemX;
                                gemX = blockX[selectedRow][selectedCol];
                                blockX[selectedRow][selectedCol] = blockX[selectedRow][selectedCol + 1];
                                blockX[selectedRow][selectedCol + 1] = gemX;
                                // Swapping block flag
                                boolean blockFlag;
                                blockFlag = blockFlags[selectedRow][selectedCol];
                                blockFlags[selectedRow][selectedCol] = blockFlags[selectedRow][selectedCol + 1];
                                blockFlags[selectedRow][selectedCol + 1] = blockFlag;
                                // Swapping set flag
                                boolean setFlag;
                                setFlag = setFlags[selectedRow][selectedCol];
                                setFlags[selectedRow][selectedCol] = setFlags[selectedRow][selectedCol + 1];
                                setFlags[selectedRow][selectedCol + 1] = setFlag;
                                // Check cursor
                                cursorCol = selectedCol + 1;
                                if (cascading) {
                                    state = 5;
                                } else {
                                    state = 1;
                                }
                            }
                            // Repaint the screen
                            repaint();
                            break;
                        case 3: // Up
                            // Check the y:
                            if (blockY[selectedRow - 1][selectedCol] + midlet.size / 8 / 4 > selectedRow * midlet.size / 8 + 10) {
                                // Vertical swaps move y in the same way as the horizontal ones;
                                // blockX stays untouched.
                                blockY[selectedRow - 1][selectedCol] = selectedRow * midlet.size / 8 + 10;
                                blockY[selectedRow][selectedCol] = (selectedRow - 1) * midlet.size / 8 + 10;
                            } else {
                                blockY[selectedRow][selectedCol] = blockY[selectedRow][selectedCol] - midlet.size / 8 / 4;
                                blockY[selectedRow - 1][selectedCol] = blockY[selectedRow - 1][selectedCol] + midlet.size / 8 / 4;
                            }

                            if (blockY[selectedRow - 1][selectedCol] == selectedRow * midlet.size / 8 + 10) {
                                int gemType;
                                gemType = gemTypes[selectedRow][selectedCol];
                                gemTypes[selectedRow][selectedCol] = gemTypes[selectedRow - 1][selectedCol];
                                gemTypes[selectedRow - 1][selectedCol] = gemType;
                                int gemY;
                                gemY = blockY[selectedRow][selectedCol];
                                blockY[selectedRow][selectedCol] = blockY[selectedRow - 1][selectedCol];
                                blockY[selectedRow - 1][selectedCol] = gemY;
                                // Swapping block flag
                                boolean blockFlag;
                                blockFlag = blockFlags[selectedRow][selectedCol];
                                blockFlags[selectedRow][selectedCol] = blockFlags[selectedRow - 1][selectedCol];
                                blockFlags[selectedRow - 1][selectedCol] = blockFlag;
                                // Swapping set flag
                                boolean setFlag;
                                setFlag = setFlags[selectedRow][selectedCol];
                                setFlags[selectedRow][selectedCol] = setFlags[selectedRow - 1][selectedCol];
                                setFlags[selectedRow - 1][selectedCol] = setFlag;
                                // Check cursor
                                cursorRow = selectedRow - 1;
                                if (cascading) {
                                    state = 5;
                                } else {
                                    state = 1;
                                }
                            }
                            // Repaint the screen
                            repaint();
                            break;
                        case 4: // Down
                            // Check the y:
                            if (blockY[selectedRow + 1][selectedCol] - midlet.size / 8 / 4 < selectedRow * midlet.size / 8 + 10) {
                                // Mirror of the up swap: the lower neighbour rises onto this row's
                                // home while the selected gem drops.
                                blockY[selectedRow + 1][selectedCol] = selectedRow * midlet.size / 8 + 10;
                                blockY[selectedRow][selectedCol] = (selectedRow + 1) * midlet.size / 8 + 10;
                            } else {
                                blockY[selectedRow][selectedCol] = blockY[selectedRow][selectedCol] + midlet.size / 8 / 4;
                                blockY[selectedRow + 1][selectedCol] = blockY[selectedRow + 1][selectedCol] - midlet.size / 8 / 4;
                            }

                            if (blockY[selectedRow + 1][selectedCol] == selectedRow * midlet.size / 8 + 10) {
                                int gemType;
                                gemType = gemTypes[selectedRow][selectedCol];
                                gemTypes[selectedRow][selectedCol] = gemTypes[selectedRow + 1][selectedCol];
                                gemTypes[selectedRow + 1][selectedCol] = gemType;
                                int gemY;
                                gemY = blockY[selectedRow][selectedCol];
                                blockY[selectedRow][selectedCol] = blockY[selectedRow + 1][selectedCol];
                                blockY[selectedRow + 1][selectedCol] = gemY;
                                // Swapping block flag
                                boolean blockFlag;
                                blockFlag = blockFlags[selectedRow][selectedCol];
                                blockFlags[selectedRow][selectedCol] = blockFlags[selectedRow + 1][selectedCol];
                                blockFlags[selectedRow + 1][selectedCol] = blockFlag;
                                // Swapping set flag
                                boolean setFlag;
                                setFlag = setFlags[selectedRow][selectedCol];
                                setFlags[selectedRow][selectedCol] = setFlags[selectedRow + 1][selectedCol];
                                setFlags[selectedRow + 1][selectedCol] = setFlag;
                                cursorRow = selectedRow + 1;
                                if (cascading) {
                                    state = 5;
                                } else {
                                    state = 1;
                                }
                            }
                            repaint();
                            break;
                    }
                    // Compute animation
                    animTick = (animTick + 1) % 3;
                    // Bomb tokens advance one frame every third 30 ms tick during the swap.
                    if (animTick == 0) {
                        blockSprite.setFrame((blockSprite.getFrame() + 1) % 5);
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 5: // Check for matches
                    // Match check: marks every run of three or more, adds blast and row/column
                    // clear cells, scores, may award tokens, then chooses dissolve, blast, idle,
                    // swap back, level clear or game over.
                    bombFound = false;
                    bombRow = -1;
                    clearRow = -1;
                    int foundRow;
                    scoreGain = 0;
                    for (int row = 0; row < GRID_SIZE; row++) {
                        for (int col = 0; col < GRID_SIZE; col++) {
                            matched[row][col] = false;
                        }
                    }
                    // A run is found at its last cell, where that cell is the last row or column
                    // or the next cell differs. The two cells before it must match, and then the
                    // run is extended backward. For example, a column with type 2 in rows 3 to 5
                    // and type 4 in row 6 is found at i = 5, which marks rows 3 to 5 and then
                    // tests row 2.
                    for (int i = 0; i < GRID_SIZE; i++) {
                        for (int j = 0; j < GRID_SIZE; j++) {
                            // Look for matches along the column
                            if (i == GRID_SIZE - 1 || (i < GRID_SIZE - 1 && i > 1 && gemTypes[i][j]
                                    != gemTypes[i + 1][j])) {
                                if (gemTypes[i][j] == gemTypes[i - 1][j]
                                        && gemTypes[i][j] == gemTypes[i - 2][j]) {
                                    // Each cell adds to scoreGain only the first time it is
                                    // marked, so a cell shared by a row run and a column run
                                    // counts once.
                                    if (!matched[i][j]) {
                                        scoreGain++;
                                    }
                                    matched[i][j] = true;
                                    if (!matched[i - 1][j]) {
                                        scoreGain++;
                                    }
                                    matched[i - 1][j] = true;
                                    if (!matched[i - 2][j]) {
                                        scoreGain++;
                                    }
                                    matched[i - 2][j] = true;
                                    // Mark additional matches
                                    for (foundRow = i - 3; foundRow >= 0; foundRow--) {
                                        if (gemTypes[foundRow][j] == gemTypes[i][j]) {
                                            if (!matched[foundRow][j]) {
                                                scoreGain++;
                                            }
                                            matched[foundRow][j] = true;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                            // Look for matches along the row
                            if (j == GRID_SIZE - 1 || (j < GRID_SIZE - 1 && j > 1
                                    && gemTypes[i][j] != gemTypes[i][j + 1])) {
                                if (gemTypes[i][j] == gemTypes[i][j - 1]
                                        && gemTypes[i][j] == gemTypes[i][j - 2]) {
                                    if (!matched[i][j]) {
                                        scoreGain++;
                                    }
                                    matched[i][j] = true;
                                    if (!matched[i][j - 1]) {
                                        scoreGain++;
                                    }
                                    matched[i][j - 1] = true;
                                    if (!matched[i][j - 2]) {
                                        scoreGain++;
                                    }
                                    matched[i][j - 2] = true;
                                    // Mark additional matchs
                                    for (int k = j - 3; k >= 0; k--) {
                                        if (gemTypes[i][k] == gemTypes[i][j]) {
                                            if (!matched[i][k]) {
                                                scoreGain++;
                                            }
                                            matched[i][k] = true;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Three or more cells mean a match; fewer mean the board is stable.
                    if (scoreGain > 2) {
                        comboCount++;
                        // Check to trigger bomb and pop black block
                        if (blockCount > 0) {
                            // Cells are visited from the bottom-right corner. A flagged cell above
                            // or to the left that is caught in a blast is visited later and
                            // explodes too, while one below or to the right has already been
                            // passed. bombRow and bombCol end up at the last bomb visited.
                            for (int k = 7; k >= 0; k--) {
                                for (int p = 7; p >= 0; p--) {
                                    if (matched[k][p]) {
                                        if (blockFlags[k][p]) {
                                            bombFound = true;
                                            bombRow = k;
                                            bombCol = p;
                                            // Destroy the gems nearby to explode
                                            if (k > 0 && p > 0) { // Top and left
                                                if (!matched[k - 1][p - 1]) {
                                                    matched[k - 1][p - 1] = true;
                                                    scoreGain++;
                                                }
                                            }
                                            if (k > 0) { // Top
                                                if (!matched[k - 1][p]) {
                                                    matched[k - 1][p] = true;
                                                    scoreGain++;
                                                }
                                            }
                                            if (k > 0 && p < 7) { // Top and right
                                                if (!matched[k - 1][p + 1]) {
                                                    matched[k - 1][p + 1] = true;
                                                    scoreGain++;
                                                }
                                            }
                                            //---------------------
                                            if (p > 0) { //  Left
                                                if (!matched[k][p - 1]) {
                                                    matched[k][p - 1] = true;
                                                    scoreGain++;
                                                }
                                            }
                                            if (p < 7) { // Right
                                                if (!matched[k][p + 1]) {
                                                    matched[k][p + 1] = true;
                                                    scoreGain++;
                                                }
                                            }
                                            //----------------------
                                            if (k < 7 && p > 0) { // Bottom and left
                                                if (!matched[k + 1][p - 1]) {
                                                    matched[k + 1][p - 1] = true;
                                                    scoreGain++;
                                                }
                                            }
                                            if (k < 7) { // Bottom
                                                if (!matched[k + 1][p]) {
                                                    matched[k + 1][p] = true;
                                                    scoreGain++;
                                                }
                                            }
                                            if (k < 7 && p < 7) { // Bottom and right
                                                if (!matched[k + 1][p + 1]) {
                                                    matched[k + 1][p + 1] = true;
                                                    scoreGain++;
                                                }
                                            }
                                            // The flag on this cell stays set here. dropGems
                                            // replaces it when it refills the cell.
                                            blockCount--;
                                        }
                                    }
                                }
                            }
                        }
                        // Check clear effect 
                        if (clearTokens > 0) {
                            // Each matched clear-token cell marks its whole row and column. The
                            // break below ends only the scan of the current row.
                            for (int row = 0; row < GRID_SIZE; row++) {
                                for (int col = 0; col < GRID_SIZE; col++) {
                                    if (matched[row][col]) {
                                        if (setFlags[row][col]) {
                                            clearRow = row;
                                            clearCol = col;
                                            // Grab the row and column of the gems.
                                            for (int k = 0; k < GRID_SIZE; k++) {
                                                if (!matched[k][col]) {
                                                    matched[k][col] = true;
                                                    scoreGain++;
                                                }
                                                if (!matched[row][k]) {
                                                    matched[row][k] = true;
                                                    scoreGain++;
                                                }
                                            }
                                            clearTokens = 0; // Pop the token
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Score grows with the combo count
                        switch (scoreGain) {
                            // Cell counts map to 10 * (count - 2) points times the combo count,
                            // with 12 or more cells giving 100 times the combo count. For example,
                            // a four-cell match as the second cascade earns 20 * 2 = 40.
                            case 3:
                                scoreGain = 10 * comboCount;
                                break;
                            case 4:
                                scoreGain = 20 * comboCount;
                                break;
                            case 5:
                                scoreGain = 30 * comboCount;
                                break;
                            case 6:
                                scoreGain = 40 * comboCount;
                                break;
                            case 7:
                                scoreGain = 50 * comboCount;
                                break;
                            case 8:
                                scoreGain = 60 * comboCount;
                                break;
                            case 9:
                                scoreGain = 70 * comboCount;
                                break;
                            case 10:
                                scoreGain = 80 * comboCount;
                                break;
                            case 11:
                                scoreGain = 90 * comboCount;
                                break;
                            default:
                                scoreGain = 100 * comboCount;
                                break;

                        }
                        score += scoreGain;
                        // Progress gains half the points, so the 40-point match above moves the
                        // bar 20 toward the goal.
                        levelProgress += scoreGain / 2;
                        // Prepare for dissolve animation
                        dissolveFrame = 0;
                        // Maybe add a new bomb token
                        bonusRoll = random.nextInt(6);
                        // One roll in six awards a bomb token when fewer than 4 exist and the
                        // match scored over 10. The first matched cell in row-major order becomes
                        // the token: it is unmarked as matched, so it keeps its gem and is not
                        // refilled.
                        if (bonusRoll == 0 && blockCount < 4 && scoreGain > 10) {
                            boolean blockSet = false;
                            for (int i = 0; i < GRID_SIZE; i++) {
                                for (int j = 0; j < GRID_SIZE; j++) {
                                    if (matched[i][j]) {
                                        blockFlags[i][j] = true;
                                        matched[i][j] = false;
                                        blockCount++;
                                        blockSet = true;
                                        // This break leaves only the column loop; blockSet then
                                        // ends the row loop.
                                        break;
                                    }
                                }
                                if (blockSet == true) {
                                    break;
                                }
                            }
                        }
                        // Maybe add a new row/column clear token
                        sparkRoll = random.nextInt(4);
                        // One roll in four awards a clear token when none is on the board and the
                        // match scored over 20. It goes to the first matched cell in row-major
                        // order without a bomb flag.
                        if (sparkRoll == 0 && clearTokens < 1 && scoreGain > 20) {
                            boolean setSet = false;
                            for (int i = 0; i < GRID_SIZE; i++) {
                                for (int j = 0; j < GRID_SIZE; j++) {
                                    if (matched[i][j] && blockFlags[i][j] == false) {
                                        setFlags[i][j] = true;
                                        matched[i][j] = false;
                                        clearTokens++;
                                        setSet = true;
                                        break;
                                    }
                                }
                                if (setSet == true) {
                                    break;
                                }
                            }
                        }
                        // Play the match sound
                        if (bombRow > 0 || clearRow > 0) {
                            // The blast sound needs bombRow or clearRow above 0. Both were reset
                            // to -1 at the start of this check.
                            playMusic("/bombsound.mid");
                        } else {
                            playMusic("/andiem.mid");
                        }
                        // A bomb or a row/column clear runs the four-frame effect before the
                        // refill; a plain match dissolves.
                        if (bombFound || clearRow > 0) {
                            bombFrame = 0;
                            state = 10; // Bomb animation state.
                        } else {
                            state = 3; // Gem dissolve state.
                        }
                        // Repaint the screen
                        repaint();
                    } else {
                        // When nothing matches and the move has settled, the turn ends. The tests
                        // run in order, so reaching the goal wins even when no move is left.
                        if (!settling) {
                            // Goal achieved?
                            if (levelProgress >= levelGoal) {
                                // Eight steps of 100 ms empty the board from the top before the
                                // bonus round.
                                animStep = 8;
                                state = 8;
                            } else if (!hasPossibleMove()) {
                                //Game over if no move.
                                animStep = 20;
                                state = 7;
                            } else {
                                // Return to idle state
                                state = 1;
                            }
                        } else {
                            // The swap made no match: swap the gems back
                            cascading = false;
                            // The swap animation runs again with the same cells and direction,
                            // undoing the move. It ends in idle because cascading is now false.
                            state = 4;
                        }
                    }
                    break;
                case 6: // Gems fall into place
                    // Each gem not yet settled drops half a cell per 30 ms tick, and snaps home
                    // once it is within half a cell plus one pixel. With a 22 pixel cell, a gem
                    // from row 2 at y 54 heading for row 3 at y 76 moves to 65, then snaps to 76.
                    boolean blocksSettled = true;
                    for (int i = 0; i < GRID_SIZE; i++) {
                        for (int j = 0; j < GRID_SIZE; j++) {
                            // Move down the gems that have not been settled yet.
                            if (blockY[i][j] < (i * midlet.size / 8 + 10 - ((midlet.size / 8) / 2) - 1)) {
                                blockY[i][j] = blockY[i][j] + (midlet.size / 8) / 2;
                                blocksSettled = false;
                            } else {
                                blockY[i][j] = i * midlet.size / 8 + 10;
                            }
                        }
                    }
                    // Once every gem is home, settling clears and the check runs again. Further
                    // cascades therefore score with a higher combo, and a later no-match ends the
                    // turn instead of swapping back.
                    if (blocksSettled) {
                        settling = false;
                        state = 5;
                    }
                    animTick = (animTick + 1) % 3;
                    if (animTick == 0) {
                        blockSprite.setFrame((blockSprite.getFrame() + 1) % 5);
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    repaint();
                    break;
                case 7: // Game over
                    // Game over: animStep steps by 1 from 20 down to 7 while the board blinks,
                    // then by 2 while the title slides down, until it reaches -size.
                    if (animStep > 7) {
                        animStep--;
                    } else {
                        if (animStep > 0) {
                            animStep = animStep - 2;
                        } else {
                            if (animStep > -midlet.size) {
                                animStep = animStep - 2;
                            } else {
                                // Stop the game and check whether the score is a new high score.
                                gameThread = null;
                                // Setting finished ends the loop after this pass, which still
                                // sleeps and repaints.
                                finished = true;
                                midlet.Score = score;
                                // Defaults to "0" without a store. The stored text is cut from
                                // just after its first "|||||" up to its first "||||||" and parsed
                                // as the best score.
                                recStr = "0";
                                if (midlet.scoreStore != null) {
                                    recStr = midlet.scoreStore.load();
                                }

                                if (recStr != null && recStr.indexOf("|||||") >= 0) {
                                    recStr = recStr.substring(recStr.indexOf("|||||") + 5,
                                            recStr.indexOf("||||||"));
                                } else {
                                    recStr = "0";
                                }
                                // If having new high score.
                                if (score > Integer.parseInt(recStr)) {
                                    // Only a score above the stored one goes to the save screen;
                                    // an equal score goes to the menu.
                                    midlet.saveScore();
                                } else {
                                    midlet.sunnetMenu();
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // Repaint the screen
                    repaint();
                    break;
                case 8: // Level clear
                    animStep--;
                    if (animStep < 0) {
                        // Set up the bonus round
                        tokenRow = -1;
                        // Bonus round setup: a random target cell, a random prize kind and five
                        // turns. Resetting tokenRow above drops any earlier prize unless this
                        // round wins a new one.
                        targetRow = random.nextInt(GRID_SIZE);
                        targetCol = random.nextInt(GRID_SIZE);
                        bonusKind = random.nextInt(2);
                        bonusTurns = 5;
                        cursorRow = random.nextInt(GRID_SIZE);
                        cursorCol = random.nextInt(GRID_SIZE);
                        // Shifting the column when it equals the target's keeps the gem from
                        // starting on the target. For example, column 7 wraps to 0.
                        if (cursorCol == targetCol) {
                            cursorCol = (cursorCol + 1) % GRID_SIZE;
                        }
                        movingRow = cursorRow;
                        movingCol = cursorCol;
                        // From here animStep counts the ticks spent at the target.
                        animStep = 0;
                        state = 11;
                    } else {
                        // Repaint the screen
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        repaint();
                    }
                    break;
                case 9: // Show hint
                    // Hint: animStep toggles between 0 and 1 and every highlight animates. Select
                    // in this state selects the cursor gem and ends the hint.
                    animStep = 1 - animStep;
                    lightFrame = (lightFrame + 1) % 3;
                    rotateFrame = (rotateFrame + 1) % 5;
                    selectorSprite.setFrame(1 - selectorSprite.getFrame());
                    blockSprite.setFrame((blockSprite.getFrame() + 1) % 5);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // Repaint the screen
                    repaint();
                    break;
                case 10: // Bomb animation
                    // bombFrame is 1, 2 and 3 across three repainted passes. It wraps to 0 on the
                    // fourth pass, which refills the board without a repaint and starts the fall.
                    bombSprite.setFrame(bombFrame % 4);
                    bombFrame = (bombFrame + 1) % 4;
                    if (bombFrame == 0) {
                        dropGems();
                        state = 6;
                    } else {
                        try {
                            Thread.sleep(100);

                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        // Repaint the screen
                        repaint();
                    }
                    break;
                case 11: // Level-clear bonus round
                    // At the target, animStep counts 50 ms ticks. After 41 of them the next level
                    // starts with the prize placed.
                    if (targetRow == movingRow && targetCol == movingCol) {
                        animStep++;
                        if (animStep > 40) {
                            initLevel();
                            break;
                        }
                    }
                    // Animation
                    selectorSprite.setFrame(1 - selectorSprite.getFrame());

                    // With no turns left, the next level starts at once.
                    if (bonusTurns <= 0) {
                        // Out of moves: start the next level
                        initLevel();
                    } else {
                        // Repaint the screen
                        repaint();
                        try {
                            Thread.sleep(50);

                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
            } // switch (state)
        } // while
    }

    /**
     * Tries swapping every cell with each in-bounds neighbour on a copy of the board, and checks
     * whether the gem moved into the cell forms a run of three through it along its row or column.
     * Each pair is tried from both of its cells, so checking only the moved-into cell covers both
     * gems. The first hit sets possibleRow and possibleCol and returns true without undoing the
     * swap, since the copy is rebuilt on each call. For example, with a row A A B A, swapping
     * column 2 right gives (row, 2).
     */
    private boolean hasPossibleMove() {

        // Copy the gem grid
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < GRID_SIZE; j++) {
                scratchGrid[i][j] = gemTypes[i][j];
            }
        }
        // Check each row.col.
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < GRID_SIZE; j++) {
                // Check swap right
                if (j < 7) {
                    // Swaps on the copy, counts the row run through (i, j) in both directions
                    // starting from 1, then the column run, and undoes the swap if neither count
                    // reaches 3.
                    int gemType = scratchGrid[i][j];
                    scratchGrid[i][j] = scratchGrid[i][j + 1];
                    scratchGrid[i][j + 1] = gemType;
                    // Check for a match
                    // Check to the left
                    int rowMatches = 1;
                    for (int foundCol = j - 1; foundCol >= 0; foundCol--) {
                        if (scratchGrid[i][foundCol] == scratchGrid[i][j]) {
                            rowMatches++;
                        } else {
                            break;
                        }
                    }
                    // Check to the right
                    for (int foundCol = j + 1; foundCol < GRID_SIZE; foundCol++) {
                        if (scratchGrid[i][foundCol] == scratchGrid[i][j]) {
                            rowMatches++;
                        } else {
                            break;
                        }
                    }
                    if (rowMatches >= 3) {
                        possibleRow = i;
                        possibleCol = j;
                        return true;
                    }
                    int colMatches = 1;
                    // Check up
                    for (int foundRow = i - 1; foundRow >= 0; foundRow--) {
                        if (scratchGrid[foundRow][j] == scratchGrid[i][j]) {
                            colMatches++;
                        } else {
                            break;
                        }
                    }
                    // Check down
                    for (int foundRow = i + 1; foundRow < GRID_SIZE; foundRow++) {
                        if (scratchGrid[foundRow][j] == scratchGrid[i][j]) {
                            colMatches++;
                        } else {
                            break;
                        }
                    }
                    if (colMatches >= 3) {
                        possibleRow = i;
                        possibleCol = j;
                        return true;
                    }
                    // Restore the board
                    gemType = scratchGrid[i][j];
                    scratchGrid[i][j] = scratchGrid[i][j + 1];
                    scratchGrid[i][j + 1] = gemType;
                }
                // ---------------------------
                // Swap left
                if (j > 0) {
                    // Same test with the left neighbour moved into (i, j).
                    int gemType = scratchGrid[i][j];

                    scratchGrid[i][j] = scratchGrid[i][j - 1];
                    scratchGrid[i][j - 1] = gemType;
                    // Check for a match
                    // Check to the left
                    int rowMatches = 1;
                    for (int foundCol = j - 1; foundCol >= 0; foundCol--) {
                        if (scratchGrid[i][foundCol] == scratchGrid[i][j]) {
                            rowMatches++;
                        } else {
                            break;
                        }
                    }
                    // Check to the right
                    for (int foundCol = j + 1; foundCol < GRID_SIZE; foundCol++) {
                        if (scratchGrid[i][foundCol] == scratchGrid[i][j]) {
                            rowMatches++;
                        } else {
                            break;
                        }
                    }
                    if (rowMatches >= 3) {
                        possibleRow = i;
                        possibleCol = j;
                        return true;
                    }
                    int colMatches = 1;
                    // Check up
                    for (int foundRow = i - 1; foundRow >= 0; foundRow--) {
                        if (scratchGrid[foundRow][j] == scratchGrid[i][j]) {
                            colMatches++;
                        } else {
                            break;
                        }
                    }
                    // Check down
                    for (int foundRow = i + 1; foundRow < GRID_SIZE; foundRow++) {
                        if (scratchGrid[foundRow][j] == scratchGrid[i][j]) {
                            colMatches++;
                        } else {
                            break;
                        }
                    }
                    if (colMatches >= 3) {
                        possibleRow = i;
                        possibleCol = j;
                        return true;
                    }
                    // Restore the board
                    gemType = scratchGrid[i][j];
                    scratchGrid[i][j] = scratchGrid[i][j - 1];
                    scratchGrid[i][j - 1] = gemType;
                }
                // ---------------------------
                // Swap down
                if (i < 7) {
                    // Same test with the neighbour below moved into (i, j).
                    int gemType = scratchGrid[i][j];
                    scratchGrid[i][j] = scratchGrid[i + 1][j];
                    scratchGrid[i + 1][j] = gemType;
                    // Check for a match
                    // Check to the left
                    int rowMatches = 1;
                    for (int foundCol = j - 1; foundCol >= 0; foundCol--) {
                        if (scratchGrid[i][foundCol] == scratchGrid[i][j]) {
                            rowMatches++;
                        } else {
                            break;
                        }
                    }
                    // Check to the right
                    for (int foundCol = j + 1; foundCol < GRID_SIZE; foundCol++) {
                        if (scratchGrid[i][foundCol] == scratchGrid[i][j]) {
                            rowMatches++;
                        } else {
                            break;
                        }
                    }
                    if (rowMatches >= 3) {
                        possibleRow = i;
                        possibleCol = j;
                        return true;
                    }
                    int colMatches = 1;
                    // Check up
                    for (int foundRow = i - 1; foundRow >= 0; foundRow--) {
                        if (scratchGrid[foundRow][j] == scratchGrid[i][j]) {
                            colMatches++;
                        } else {
                            break;
                        }
                    }
                    // Check down
                    for (int foundRow = i + 1; foundRow < GRID_SIZE; foundRow++) {
                        if (scratchGrid[foundRow][j] == scratchGrid[i][j]) {
                            colMatches++;
                        } else {
                            break;
                        }
                    }
                    if (colMatches >= 3) {
                        possibleRow = i;
                        possibleCol = j;
                        return true;
                    }
                    // Restore the board
                    gemType = scratchGrid[i][j];
                    scratchGrid[i][j] = scratchGrid[i + 1][j];
                    scratchGrid[i + 1][j] = gemType;
                }
                // ---------------------------
                // Swap up
                if (i > 0) {
                    // Same test with the neighbour above moved into (i, j).
                    int gemType = scratchGrid[i][j];
                    scratchGrid[i][j] = scratchGrid[i - 1][j];
                    scratchGrid[i - 1][j] = gemType;
                    // Check for a match
                    // Check to the left
                    int rowMatches = 1;
                    for (int foundCol = j - 1; foundCol >= 0; foundCol--) {
                        if (scratchGrid[i][foundCol] == scratchGrid[i][j]) {
                            rowMatches++;
                        } else {
                            break;
                        }
                    }
                    // Check to the right
                    for (int foundCol = j + 1; foundCol < GRID_SIZE; foundCol++) {
                        if (scratchGrid[i][foundCol] == scratchGrid[i][j]) {
                            rowMatches++;
                        } else {
                            break;
                        }
                    }
                    if (rowMatches >= 3) {
                        possibleRow = i;
                        possibleCol = j;
                        return true;
                    }
                    int colMatches = 1;
                    // Check up
                    for (int foundRow = i - 1; foundRow >= 0; foundRow--) {
                        if (scratchGrid[foundRow][j] == scratchGrid[i][j]) {
                            colMatches++;
                        } else {
                            break;
                        }
                    }
                    // Check down
                    for (int foundRow = i + 1; foundRow < GRID_SIZE; foundRow++) {
                        if (scratchGrid[foundRow][j] == scratchGrid[i][j]) {
                            colMatches++;
                        } else {
                            break;
                        }
                    }
                    if (colMatches >= 3) {
                        possibleRow = i;
                        possibleCol = j;
                        return true;
                    }
                    // Restore the board
                    gemType = scratchGrid[i][j];
                    scratchGrid[i][j] = scratchGrid[i - 1][j];
                    scratchGrid[i - 1][j] = gemType;
                }
            }
        }
        return false;
    }

    /**
     * Refills every matched cell, walking each column from the bottom. A hole takes the nearest
     * unmatched gem above it, with its type, pixel position and token flags, and that source is
     * then marked matched so it is refilled in turn. When nothing is left above, the next unused
     * spawn cell is taken. Keeping the old pixel positions lets state 6 animate the fall. For
     * example, with only row 7 matched, rows 0 to 6 shift down one and row 0 receives spawn row 7,
     * one cell above the board.
     */
    private void dropGems() {
        // Randomizes new gems and prepare for gem drop
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < GRID_SIZE; j++) {
                // A fresh random type is drawn for every spawn cell, but only the ones taken
                // appear on the board.
                newGemTypes[i][j] = random.nextInt(7);
                spawnUsed[i][j] = false;
            }
        }

        // Drop existing gems
        for (int i = 7; i >= 0; i--) {
            for (int j = 7; j >= 0; j--) {
                // Check for a matched gem here
                if (matched[i][j]) {
                    // Ok, we found a empty spot, now lets get 
                    // a gem from a higer row, if one available
                    for (int k = i - 1; k >= -GRID_SIZE; k--) {

                        // k runs from the row above down to -8. A negative k maps to spawn row k +
                        // 8, so k = -1 is the spawn row nearest the board.
                        if (k >= 0) {
                            // Take the nearest gem above that was not matched
                            if (!matched[k][j]) {
                                gemTypes[i][j] = gemTypes[k][j];
                                blockY[i][j] = blockY[k][j];
                                blockX[i][j] = blockX[k][j];
                                matched[k][j] = true;
                                // Keep special blocks
                                blockFlags[i][j] = blockFlags[k][j];
                                setFlags[i][j] = setFlags[k][j];
                                break;
                            }
                        } else {
                            // Above the board: take a new gem from the spawn rows
                            if (!spawnUsed[k + GRID_SIZE][j]) {

                                gemTypes[i][j] = newGemTypes[k + GRID_SIZE][j];
                                blockY[i][j] = spawnY[k + GRID_SIZE][j];
                                blockX[i][j] = spawnX[k + GRID_SIZE][j];
                                spawnUsed[k + GRID_SIZE][j] = true;
                                // New gems carry no tokens.
                                blockFlags[i][j] = false;
                                setFlags[i][j] = false;
                                break;
                            }
                        }

                    }
                }
            }
        }

    }

    /**
     * Handles a key press. The key code is mapped by the key mapper and the
     * game state is changed accordingly.
     *
     * @param keyCode keyCode of the pressed key
     */
    protected final void keyPressed(int keyCode) {
        // parse the key pressed
        int keyMap = KeyMapper.getInstance().translate(keyCode);
        // Codes come from KeyMapper. -202 and -201 match the Hint and Menu labels that paint
        // draws, and each direction has two codes here, while keyRepeated handles only 221 to 224.
        switch (keyMap) {
            case -202: // Hint
                // The hint is spent only when a move exists. With none, hintsLeft and the state
                // stay as they are.
                if (state == 1 && hintsLeft > 0) {
                    if (hasPossibleMove()) {
                        animStep = 0;
                        hintsLeft--;
                        state = 9;
                    }
                    return;
                }
                break;
            case -201: // Back to the menu
                // Stops the game loop, the timer and any sound, then hands control back to the
                // MIDlet's menu.
                gameThread = null;
                finished = true;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (midiPlayer != null) {
                    midiPlayer.close();
                    midiPlayer = null;
                }
                midlet.sunnetMenu();
                break;
            case 202:
            case 221: // Up
                // Game over ignores direction keys and Select.
                if (state == 7) {
                    break;
                }
                // In state 2, a direction with a neighbour starts the swap, and the cursor then
                // moves onto that neighbour because the state is no longer 2. At the edge, state 2
                // keeps the cursor still; in other states the cursor wraps, so moving up from row
                // 0 goes to row 7.
                if (state == 2 && cursorRow > 0) {
                    swapDirection = 3;
                    cascading = true;
                    state = 4; // Swap animation state
                }
                if (state != 2 || cursorRow != 0) {
                    // Adding GRID_SIZE before subtracting keeps the remainder from going negative.
                    cursorRow = (cursorRow + GRID_SIZE - 1) % GRID_SIZE;
                    lightFrame = 0;
                }
                repaint();
                break;
            case 204:
            case 223: // Left
                if (state == 7) {
                    break;
                }
                if (state == 2 && cursorCol > 0) {
                    swapDirection = 1;
                    cascading = true;
                    state = 4;
                }
                if (state != 2 || cursorCol != 0) {
                    cursorCol = (cursorCol + GRID_SIZE - 1) % GRID_SIZE;
                    lightFrame = 0;
                }
                repaint();
                break;
            case 206:
            case 224: // Right
                if (state == 7) {
                    break;
                }
                if (state == 2 && cursorCol < 7) {
                    swapDirection = 2;
                    cascading = true;
                    state = 4;
                }
                if (state != 2 || cursorCol != 7) {
                    cursorCol = (cursorCol + 1) % GRID_SIZE;
                    lightFrame = 0;
                }
                repaint();
                break;
            case 208:
            case 222: // Down
                if (state == 7) {
                    break;
                }
                if (state == 2 && cursorRow < 7) {
                    swapDirection = 4;
                    cascading = true;
                    state = 4;
                }
                if (state != 2 || cursorRow != 7) {
                    cursorRow = (cursorRow + 1) % GRID_SIZE;
                    lightFrame = 0;
                }
                repaint();
                break;
            case 225: // Select
                if (state == 7) {
                    break;
                } else if (state == 11) {
                    // In the bonus round, each Select jumps the gem to the cursor and costs a
                    // turn, wherever the cursor is.
                    movingRow = cursorRow;
                    movingCol = cursorCol;
                    bonusTurns--;
                    repaint();
                    break;
                }
                // In state 2 the direction keys either start a swap or leave the cursor on the
                // selected cell. So in state 2 the cursor sits on the selected cell and Select
                // deselects it.
                if (state == 1 || state == 9) {
                    // Select the gem under the cursor
                    selectedRow = cursorRow;
                    selectedCol = cursorCol;
                    state = 2;      // State locked.
                } else if (state == 2) {
                    if (cursorRow == selectedRow && cursorCol == selectedCol) {
                        // Staying on the same square so unlock
                        selectedRow = -1;
                        selectedCol = -1;
                        state = 1;
                    }
                }
                break;
        } // switch
    }

    /**
     * A held direction key repeats the keyPressed moves for codes 221 to 224, then sleeps 50 ms on
     * the calling thread to slow the repeat rate.
     */
    protected final void keyRepeated(int keyCode) {
        int keyMap = KeyMapper.getInstance().translate(keyCode);
        switch (keyMap) {
            case 221: // Up
                if (state == 7) {
                    break;
                }
                if (state == 2 && cursorRow > 0) {
                    swapDirection = 3;
                    cascading = true;
                    state = 4;
                }
                if (state != 2 || cursorRow != 0) {
                    cursorRow = (cursorRow + GRID_SIZE - 1) % GRID_SIZE;
                    lightFrame = 0;
                }
                repaint();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                break;
            case 222: // Down
                if (state == 7) {
                    break;
                }
                if (state == 2 && cursorRow < 7) {
                    swapDirection = 4;
                    cascading = true;
                    state = 4;
                }
                if (state != 2 || cursorRow != 7) {
                    cursorRow = (cursorRow + 1) % GRID_SIZE;
                    lightFrame = 0;
                }
                repaint();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                break;
            case 223: // Left
                if (state == 7) {
                    break;
                }
                if (state == 2 && cursorCol > 0) {
                    swapDirection = 1;
                    cascading = true;
                    state = 4;
                }
                if (state != 2 || cursorCol != 0) {
                    cursorCol = (cursorCol + GRID_SIZE - 1) % GRID_SIZE;
                    lightFrame = 0;
                }
                repaint();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                break;
            case 224: // Right
                if (state == 7) {
                    break;
                }
                if (state == 2 && cursorCol < 7) {
                    swapDirection = 2;
                    cascading = true;
                    state = 4;
                }
                if (state != 2 || cursorCol != 7) {
                    cursorCol = (cursorCol + 1) % GRID_SIZE;
                    lightFrame = 0;
                }
                repaint();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }
    /**
     * Play a sound effect once, if sound is enabled.
     */
    private void playMusic(String name) {

        // itemSound 0 turns sound effects off.
        if (midlet.itemSound == 0) {
            return;
        }

        // Only one player is kept, so the previous effect is closed even if it is still playing.
        if (midiPlayer != null) {
            try {
                midiPlayer.close();
                midiPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        InputStream input = getClass().getResourceAsStream(name);
        try {
            // If creation fails, the method returns with midiPlayer left null.
            midiPlayer = Manager.createPlayer(input, "audio/midi");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } catch (MediaException ioe) {
            ioe.printStackTrace();
            return;
        }
        try {

            midiPlayer.stop();
            // A loop count of 1 plays the clip once.
            midiPlayer.setLoopCount(1);
            midiPlayer.start();
        } catch (MediaException me) {
            me.printStackTrace();
        }

    }
    /**
     * Called once a second by the timer: drains the level progress and ends
     * the game when it drops below the level start.
     */
    public final void onSecondTick() {
        gameTimer--;
        // gameTimer starts at 300 each level, so collection runs at 295, 290 and so on.
        if (gameTimer % 5 == 0) {
            Runtime.getRuntime().gc();
        }
        // Check time left to see if you're still alive
        levelProgress = levelProgress - (((level - 1) / 2) + 1);
        // The drain per tick is (level - 1) / 2 + 1: 1 on levels 1 and 2, 2 on levels 3 and 4, 3
        // on level 5. The state test keeps an ongoing game over from restarting its animation.
        if (levelProgress < levelStart && state != 7) {
            animStep = 20;
            state = 7;
        }
        repaint();
    }

    public final void startTimer() {
        // Processing timer of game here.
        timer = new Timer();
        // TickTask receives this canvas. Its first run comes one second after scheduling, and the
        // back key cancels the timer when leaving for the menu.
        TickTask tt = new TickTask(this);
        // repeat this task once a second
        timer.schedule(tt, 1000, 1000);
    }
}
