/*
 * Runs a Sudoku game on a MIDP full-screen canvas. A worker thread started by the constructor
 * ticks every 100 ms to drive the splash countdown, the play clock, the cell blinking, the
 * board-entry animation and held-key repeats, while keyPressed and paint both dispatch on the
 * screen field. Play uses four 9x9 grids indexed [x][y] and up to four notes per cell, which
 * setupBoard fills from SudokuPuzzles (shuffled and rotated), from a stored save or from a stored
 * record. Player-built puzzles are typed on the same grid, checked for conflicts and at least 20
 * givens, and passed to the solver; they are then named and kept as numbered records, which
 * reloadRecords orders newest first for the paged list and delete screens. Images are loaded and
 * dropped per screen, so a switch usually calls unloadImages for the old set and loadImages for
 * the new one before screen changes.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas owns all game state and acts as its own key handler, painter and timer. KEY_LETTERS
 * and BG_COLORS, used below, come through GameConstants.
 */
class SudokuCanvas extends Canvas implements GameConstants, Runnable, CommandListener {

    /**
     * In the code shown, only the exit entry of the main menu uses this, to call destroyApp.
     */
    private Game midlet;
    /**
     * Created on the first MODE_LOADING tick of run, so it is null until then.
     */
    private GameRecordStore store;
    /**
     * Created on the first loading tick. checkCompletion hands an edited board to it, and LEFT or
     * RIGHT in the editor stops it while solving is set.
     */
    private SudokuSolver solver;
    /**
     * Created on the first loading tick. Each sound call below is also gated by soundOn.
     */
    private SoundPlayer sound;
    /**
     * Screen ids held by screen and nextScreen. loadImages and unloadImages act on the first five
     * ids; the later screens reuse image sets that are already loaded.
     */
    private final int MODE_LOADING = 0;
    private final int MODE_MENU = 1;
    private final int MODE_PLAY = 2;
    private final int MODE_HELP = 3;
    private final int MODE_RANK = 4;
    private final int MODE_PROMPT = 5;
    private final int MODE_EDIT = 6;
    private final int MODE_SETTINGS = 7;
    private final int MODE_GAME_MENU = 8;
    private final int MODE_NAME = 9;
    private final int MODE_LIST = 10;
    private final int MODE_DELETE = 11;
    /**
     * screen selects both paint and key handling. MODE_PROMPT shows the confirmation prompts, and
     * MODE_DELETE the list used to delete a record and make room.
     */
    private int screen = MODE_LOADING;
    /**
     * Shared tick count whose meaning depends on the screen: the splash countdown in MODE_LOADING,
     * the blink phase in MODE_PLAY, and the score-once flag and auto-return timer in MODE_PROMPT.
     * Code that enters those screens resets it where the count matters.
     */
    private int tick = 0;
    /**
     * keyHeld, heldKey and repeatCounter drive key repeat. keyPressed arms them in MODE_PLAY and
     * MODE_EDIT, keyReleased clears keyHeld only for the same code, and run replays heldKey every
     * repeatDelay ticks.
     */
    private boolean keyHeld = false;
    private int heldKey = 0;
    private int repeatCounter = 0;
    /**
     * Counted in 100 ms worker ticks, so a held direction repeats every 500 ms.
     */
    private int repeatDelay = 5;
    private Image splashImg;
    private Image bgImg;
    private Image menuBgImg;
    private Image continueImg;
    private Image menuSetupImg;
    private Image dotImg;
    private Image arrowImg;
    private Image level6Img;
    private Image finishImg;
    /**
     * One image per level 0..4 for the menu and ranking screens; level6Img stands in for a
     * negative levelIndex.
     */
    private Image[] levelImgs = new Image[5];
    private Image[] tNumImgs = new Image[3];
    private Image[] setupImgs = new Image[3];
    /**
     * noImgs are digit sheets of nine frames for 1..9: [0] is plain, [1] is for the selected digit
     * and [2] is for the game menu. noImgsSmall [0] and [1] are the note versions, and [2] is a
     * ten-frame sheet for 0..9 used by the clock and the ranking times.
     */
    private Image[] noImgs = new Image[3];
    private Image[] noImgsSmall = new Image[3];
    private Image[] stateImgs = new Image[2];
    private Image[] helpImgs = new Image[3];
    private Image[] promptImgs = new Image[5];
    /**
     * Indexed as paint uses them: [0] solved check, [1] unsolved check, [2] save question, [3]
     * name entry, [4] restart question, [5] solved check with a negative difficulty.
     */
    private Image[] replyImgs = new Image[6];
    private Image yesImg;
    private Image noImg;
    private Image openImg;
    private Image closeImg;
    private Image boardBgImg;
    private Image optionIcon;
    private Image optionMenuImg;
    private Image cancelImg;
    private Image deleteImg;
    private Image dirImg;
    private Image rankImg;
    /**
     * Refreshed from the store on each menu image load. When true, the saved-game entry takes menu
     * row -1.
     */
    private boolean hasSave = false;
    /**
     * Ranges from -2 to 5. Rows -2 and -1 hold whichever of the resume and saved-game entries
     * exist, 0 is a new game, 1 the puzzle list, 2 settings, 3 help, 4 ranking and 5 exit.
     */
    private int menuCursor = 0;
    /**
     * Row 0 is sound, 1 conflict highlighting, 2 the candidate strip and 3 the background,
     * matching the cases of changeOption.
     */
    private int setupCursor = 0;
    private boolean soundOn = true;
    /**
     * Range 0..2. It picks BG_COLORS for the cell fills and bg1..bg3 for the background image.
     */
    private int bgIndex = 0;
    private int rankCursor = 0;
    private int helpPage = 0;
    /**
     * Indexed by store slot. Each entry holds the record's id, or 0 for a free slot. Ids run from
     * 1 to recordCount, and the highest id is the newest record.
     */
    private int[] recordIds = new int[30];
    /**
     * Names, indexed by the same slot as recordIds; a free slot holds an empty string.
     */
    private String[] recordNames = new String[30];
    /**
     * Maps a list position to slot + 1, where 0 means no record. Position 0 is the new-puzzle
     * entry, so 31 entries cover 30 records.
     */
    private int[] recordOrder = new int[31];
    /**
     * One "id,name" string per store slot ever used, read from the store and written back to it.
     */
    private Vector records = new Vector();
    /**
     * Row of the cursor on the current list page. The position it points at is listPage *
     * rowsPerPage + listCursor.
     */
    private int listCursor = 0;
    private int listPage = 0;
    /**
     * Computed by reloadRecords from the fixed screen height and fontHeight.
     */
    private int rowsPerPage = 0;
    /**
     * Page count over recordCount + 1 positions, since the new-puzzle entry also takes a row.
     */
    private int pageCount = 0;
    /**
     * The highest id present. deleteRecord keeps ids contiguous, so this equals the number of
     * records; at 30, saving is routed through MODE_DELETE first.
     */
    private int recordCount = 0;
    /**
     * Row on the delete page. The position it refers to is one more than the same row on the list,
     * because the new-puzzle entry is absent there.
     */
    private int deleteCursor = 0;
    /**
     * Name being typed, capped at 8 characters by typeDigit.
     */
    private String typedName = "";
    /**
     * Key and letter index of the last multi-tap press, which typeDigit compares with the next
     * press.
     */
    private int lastDigit = 0;
    private int letterIndex = 0;
    /**
     * 0 puts focus on the text field and 1 on the two buttons below it. With focus on the buttons,
     * nameFocusCol 0 saves and 1 cancels.
     */
    private int nameFocus = 0;
    private int nameFocusCol = 0;
    /**
     * Screen that the name and delete screens lead back to. It is MODE_PLAY for save-as-record
     * from the game menu, and MODE_MENU after a solved check or a finished edit.
     */
    private int nextScreen = 0;
    /**
     * Last press time of each digit key. typeDigit zeroes the other keys' times on each press.
     */
    private long[] keyTimes = new long[10];
    /**
     * Count of givens found by checkCompletion. At least 20 are needed before the solver runs.
     */
    private int givenCount = 0;
    private boolean hasConflict = false;
    /**
     * rejected and solving together select the editor prompt that paint shows.
     */
    private boolean rejected = false;
    private boolean solving = false;
    /**
     * Set by reveal-all. It stops the clock, hides the status bar and makes the soft keys and fire
     * return to the main menu.
     */
    private boolean solvedMode = false;
    /**
     * confirmCheck, confirmSave and confirmRestart tell which question MODE_PROMPT is asking;
     * confirmSelection reads them in a fixed order.
     */
    private boolean confirmCheck = false;
    private boolean confirmSave = false;
    /**
     * Result of the last checkSolution; paint, run and confirmSelection branch on it.
     */
    private boolean isSolved = true;
    private boolean confirmRestart = false;
    /**
     * Selected button on the prompt screen: 0 is yes and 1 is no.
     */
    private int buttonCursor = 0;
    /**
     * Default font height, measured once in the constructor. List rows are fontHeight + 2 pixels
     * apart.
     */
    private int fontHeight = 0;
    /**
     * Set by setupBoard and cleared by a solved check or by opening the editor. It shows the
     * resume entry and lets changeOption rebuild the conflict marks.
     */
    private boolean gameInProgress = false;
    /**
     * Level of the game on the board. At 0 or more, a solved check adds a score under it; a
     * negative value takes the path without a score.
     */
    private int difficulty = 0;
    /**
     * Level picked in the main menu. The arrows keep it in 0..4; it is negative only when copied
     * from a negative difficulty.
     */
    private int levelIndex = 0;
    private Random rng;
    private Thread worker;
    /**
     * Each grid is indexed [x][y], where x is the column 0..8 and y the row, since paint places
     * cell (x, y) at x * 23, y * 23. board holds the givens, with 0 for an empty cell.
     */
    private int[][] board = new int[9][9];
    /**
     * The answer grid, filled by loadPuzzle, parseBoards or setSolution.
     */
    private int[][] solution = new int[9][9];
    /**
     * The full player grid with the givens copied in, so unit checks, candidate scans and the
     * solution check read a single grid.
     */
    private int[][] userBoard = new int[9][9];
    /**
     * 1 marks a cell that shares a digit with a peer. Marking always sets both cells, so the marks
     * come in pairs.
     */
    private int[][] conflicts = new int[9][9];
    /**
     * Up to four notes per cell, with 0 for an empty slot, drawn as a 2x2 grid.
     */
    private int[][][] notes = new int[9][9][4];
    /**
     * Indexed by digit. A nonzero entry means that digit can still go in the cursor cell; entry 0
     * stays 0.
     */
    private int[] candidates = new int[10];
    /**
     * noteMode (after *) and pickMode (after #) apply to one digit only. noteToggle, flipped by
     * soft key 7, sends every digit to the notes until it is flipped back.
     */
    private boolean noteMode = false;
    private boolean pickMode = false;
    private boolean noteToggle = false;
    /**
     * Cells holding this digit are drawn from the alternate sheets; 0 means none.
     */
    private int selectedDigit = 0;
    private int gameMenuCursor = 0;
    /**
     * Clock in seconds, advanced by run and raised by 30 for each revealed cell.
     */
    private long elapsedSeconds = 0;
    /**
     * Time of the last counted second. 0 makes run take a new baseline instead of counting the
     * gap.
     */
    private long lastSecond = 0;
    private int cursorX = 0;
    private int cursorY = 0;
    private boolean highlightOn = true;
    private boolean autoNote = true;
    /**
     * True when the cursor cell holds a given or candidates are turned off. It hides the candidate
     * strip.
     */
    private boolean cursorBlocked = false;
    /**
     * The completed x line, y line and box found by highlightLines, or -1 for each that is not
     * complete. paint blinks these.
     */
    private int selX = -1;
    private int selY = -1;
    private int selBox = -1;
    /**
     * Board-entry animation state. run advances animFrame by one each tick and ends the animation
     * at frame 20.
     */
    private int animFrame = 0;
    private boolean blinkOn = false;
    private boolean animating = false;
    /**
     * Set by updateCell when the placed digit conflicts, so that the following highlightLines
     * skips the success sound for that press.
     */
    private boolean suppressSound = false;

    public void commandAction(Command c, Displayable s) {
    }

    /**
     * Starts the worker at once. store, solver and sound are created by the worker's first loading
     * tick, not here.
     */
    public SudokuCanvas(Game midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        rng = new Random();
        // A throwaway 1x1 image supplies a Graphics, and the default font height is read from it
        // before any paint has run.
        fontHeight = Image.createImage(1, 1).getGraphics().getFont().getHeight();
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Loads images per screen: MODE_LOADING the splash and shared glyphs, MODE_MENU the main menu
     * and lists, MODE_PLAY play, MODE_HELP the help pages and MODE_RANK the ranking. A failed load
     * leaves the field null. Images guarded by a null check load once and are kept across screens;
     * the others load each time.
     */
    private void loadImages(int mode) {
        switch (mode) {
            case MODE_LOADING:
                try {
                    splashImg = Image.createImage("/images/splash.png");
                } catch (Exception e) {
                }
                try {
                    yesImg = Image.createImage("/images/t_yes.png");
                } catch (Exception e) {
                }
                try {
                    noImg = Image.createImage("/images/t_no.png");
                } catch (Exception e) {
                }
                try {
                    openImg = Image.createImage("/images/t_open.png");
                } catch (Exception e) {
                }
                try {
                    closeImg = Image.createImage("/images/t_close.png");
                } catch (Exception e) {
                }

                for (int i = 0; i < tNumImgs.length; i++) {
                    try {
                        tNumImgs[i] = Image.createImage("/images/t_" + (i + 1) + ".png");
                    } catch (Exception e) {
                    }
                }

                for (int i = 0; i < levelImgs.length; i++) {
                    try {
                        levelImgs[i] = Image.createImage("/images/level" + (i + 1) + ".png");
                    } catch (Exception e) {
                    }
                }

                for (int i = 0; i < noImgs.length; i++) {
                    try {
                        noImgs[i] = Image.createImage("/images/no_" + (i + 1) + ".png");
                    } catch (Exception e) {
                    }
                    try {
                        noImgsSmall[i] = Image.createImage("/images/no_" + (i + 4) + ".png");
                    } catch (Exception e) {
                    }
                }

                try {
                    dotImg = Image.createImage("/images/dot.png");
                } catch (Exception e) {
                }
                break;
            case MODE_MENU:
                // store is created on the first loading tick, so the saved-game flag is refreshed
                // only once it exists.
                if (store != null) {
                    hasSave = store.hasSavedGame();
                }
                // The level selection starts at the current game's level. That level can be
                // negative after a stored game, in which case level6Img is shown.
                levelIndex = difficulty;

                try {
                    // unloadImages never clears bgImg, so after the first load this guard keeps
                    // whichever background changeOption last set.
                    if (bgImg == null) {
                        bgImg = Image.createImage("/images/bg1.png");
                    }
                } catch (Exception e) {
                }
                try {
                    level6Img = Image.createImage("/images/level6.png");
                } catch (Exception e) {
                }
                try {
                    if (menuBgImg == null) {
                        menuBgImg = Image.createImage("/images/menu.png");
                    }
                } catch (Exception e) {
                }
                try {
                    if (arrowImg == null) {
                        arrowImg = Image.createImage("/images/arrow.png");
                    }
                } catch (Exception e) {
                }
                try {
                    if (continueImg == null) {
                        continueImg = Image.createImage("/images/continue.png");
                    }
                } catch (Exception e) {
                }
                try {
                    menuSetupImg = Image.createImage("/images/menu_setup.png");
                } catch (Exception e) {
                }

                for (int i = 0; i < replyImgs.length; i++) {
                    try {
                        if (replyImgs[i] == null) {
                            replyImgs[i] = Image.createImage("/images/reply" + (i + 1) + ".png");
                        }
                    } catch (Exception e) {
                    }
                }

                for (int i = 0; i < setupImgs.length; i++) {
                    try {
                        if (setupImgs[i] == null) {
                            setupImgs[i] = Image.createImage("/images/t_setup" + (i + 1) + ".png");
                        }
                    } catch (Exception e) {
                    }
                }

                try {
                    if (cancelImg == null) {
                        cancelImg = Image.createImage("/images/i_cancel.png");
                    }
                } catch (Exception e) {
                }
                try {
                    if (deleteImg == null) {
                        deleteImg = Image.createImage("/images/i_del.png");
                    }
                } catch (Exception e) {
                }
                try {
                    if (dirImg == null) {
                        dirImg = Image.createImage("/images/i_dir.png");
                    }
                } catch (Exception e) {
                }
                break;
            case MODE_PLAY:
                try {
                    if (bgImg == null) {
                        // bgImg is normally set already by the menu load, so this background load
                        // happens only if it is still null.
                        bgImg = Image.createImage("/images/bg" + (bgIndex + 1) + ".png");
                    }
                } catch (Exception e) {
                }
                try {
                    if (boardBgImg == null) {
                        boardBgImg = Image.createImage("/images/play1.png");
                    }
                } catch (Exception e) {
                }
                try {
                    optionMenuImg = Image.createImage("/images/option.png");
                } catch (Exception e) {
                }
                try {
                    optionIcon = Image.createImage("/images/i_option.png");
                } catch (Exception e) {
                }
                try {
                    finishImg = Image.createImage("/images/i_finish.png");
                } catch (Exception e) {
                }

                for (int i = 0; i < stateImgs.length; i++) {
                    try {
                        stateImgs[i] = Image.createImage("/images/i_state" + (i + 1) + ".png");
                    } catch (Exception e) {
                    }
                }

                for (int i = 0; i < promptImgs.length; i++) {
                    try {
                        promptImgs[i] = Image.createImage("/images/t_prompt" + (i + 1) + ".png");
                    } catch (Exception e) {
                    }
                }
                break;
            case MODE_HELP:
                for (int i = 0; i < helpImgs.length; i++) {
                    try {
                        helpImgs[i] = Image.createImage("/images/help" + (i + 1) + ".png");
                    } catch (Exception e) {
                    }
                }
                break;
            case MODE_RANK:
                try {
                    rankImg = Image.createImage("/images/rank.png");
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Drops only the images that loadImages loads afresh for that screen; shared and null-guarded
     * images stay. A garbage collection is then requested.
     */
    private void unloadImages(int mode) {
        switch (mode) {
            case MODE_LOADING:
                splashImg = null;
                break;
            case MODE_MENU:
                menuSetupImg = null;
                level6Img = null;
                break;
            case MODE_PLAY:
                optionMenuImg = null;
                optionIcon = null;
                for (int i = 0; i < stateImgs.length; i++) {
                    stateImgs[i] = null;
                }
                for (int i = 0; i < promptImgs.length; i++) {
                    promptImgs[i] = null;
                }
                finishImg = null;
                break;
            case MODE_HELP:
                for (int i = 0; i < helpImgs.length; i++) {
                    helpImgs[i] = null;
                }
                break;
            case MODE_RANK:
                rankImg = null;
                break;
        }
        System.gc();
    }

    /**
     * Clears to black, draws the background, then draws the current screen. The catch-all ends the
     * frame without an error when anything throws, for example when drawing an image whose load
     * failed.
     */
    protected void paint(Graphics g) {
        try {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());

            if (bgImg != null) {
                g.drawImage(bgImg, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            switch (screen) {
                case MODE_LOADING:
                    g.setColor(0xFFFFFF);
                    if (splashImg != null) {
                        g.drawImage(splashImg, 0, 0, Graphics.LEFT | Graphics.TOP);
                    } else {
                        String welcome = "Loading...";
                        int width = g.getFont().stringWidth(welcome);
                        g.drawString(welcome, (getWidth() - width) / 2, getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    break;

                case MODE_MENU:
                case MODE_SETTINGS:
                    if (menuBgImg != null) {
                        int boxWidth = 10;
                        int boxHeight = 14;
                        // Menu rows are 24 pixels apart starting at originY + 10, and menuCursor c
                        // sits on row c + 2. So c = 0 puts the band at originY + 58, beside the
                        // level image.
                        int originX = (getWidth() - menuBgImg.getWidth()) / 2;
                        int originY = (getHeight() - menuBgImg.getHeight()) / 2;

                        g.setColor(0xFFFFFF);
                        g.fillRect(originX + 1, originY + 1, menuBgImg.getWidth() - 2, menuBgImg.getHeight() - 2);
                        g.setColor(0xFFFF00);
                        // The highlight band is filled before menuBgImg is drawn, so it shows only
                        // through the transparent parts of the menu image.
                        g.fillRect(originX + 20, originY + 10 + (menuCursor + 2) * 24, continueImg.getWidth() + 15, continueImg.getHeight());

                        g.drawImage(menuBgImg, originX, originY, Graphics.LEFT | Graphics.TOP);

                        // cover the first two entries; the available ones are redrawn below
                        g.drawImage(continueImg, originX + 20, originY + 0 + 10, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(continueImg, originX + 20, originY + 24 + 10, Graphics.LEFT | Graphics.TOP);

                        // draw arrow
                        if (arrowImg != null) {
                            g.drawImage(arrowImg, originX + 20 - arrowImg.getWidth() - 2, originY + 15 + (menuCursor + 2) * 24, Graphics.LEFT | Graphics.TOP);
                        }

                        // saved game entry
                        if (hasSave) {
                            // drawSprite copies a 24-pixel strip of menuBgImg that starts at (20,
                            // 10). Strip row 1 holds the saved-game label; it is drawn on menu row
                            // -1 with a yellow fill when selected and white otherwise.
                            drawSprite(g, menuBgImg, 20, 10, continueImg.getWidth(), 24, 0, 1, originX + 20, originY + 24 + 10, menuCursor == -1 ? 0xFFFF00 : 0xFFFFFF);
                        }

                        // resume current game entry
                        if (gameInProgress) {
                            if (hasSave) {
                                // Strip row 0 holds the resume label. It takes menu row -2 when
                                // the saved-game entry is also present and row -1 otherwise,
                                // matching activateMenuItem.
                                drawSprite(g, menuBgImg, 20, 10, continueImg.getWidth(), 24, 0, 0, originX + 20, originY + 0 + 10, menuCursor == -2 ? 0xFFFF00 : 0xFFFFFF);
                            } else {
                                drawSprite(g, menuBgImg, 20, 10, continueImg.getWidth(), 24, 0, 0, originX + 20, originY + 24 + 10, menuCursor == -1 ? 0xFFFF00 : 0xFFFFFF);
                            }
                        }

                        // level images
                        if (levelIndex >= 0) {
                            // The level image sits on the new-game row. A negative levelIndex
                            // shows level6Img instead.
                            g.drawImage(levelImgs[levelIndex], originX + continueImg.getWidth() + 2, originY + 48 + 15, Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawImage(level6Img, originX + continueImg.getWidth() + 2, originY + 48 + 15, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        String welcome = "Loading...";
                        int width = g.getFont().stringWidth(welcome);
                        g.drawString(welcome, (getWidth() - width) / 2, getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                    }

                    if ((screen == MODE_SETTINGS) && (menuSetupImg != null)) {
                        // The settings panel is anchored at the bottom right. Settings row k is
                        // highlighted 24 * (k + 1) + 5 pixels below the panel top, and each row's
                        // current value is drawn to its right.
                        int originX = getWidth() - menuSetupImg.getWidth() - 2;
                        int originY = getHeight() - menuSetupImg.getHeight() - 2;

                        g.setColor(0xFFFFFF);
                        g.fillRect(originX, originY, menuSetupImg.getWidth(), menuSetupImg.getHeight());
                        g.setColor(0xFFFF00);
                        g.fillRect(originX + 5, originY + 24 + setupCursor * 24 + 5, continueImg.getWidth(), continueImg.getHeight());
                        g.drawImage(menuSetupImg, originX, originY, Graphics.LEFT | Graphics.TOP);

                        g.drawImage(soundOn ? openImg : closeImg, originX + continueImg.getWidth() - 2, originY + 24 + 0 + 5, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(highlightOn ? openImg : closeImg, originX + continueImg.getWidth() - 2, originY + 24 + 24 + 5, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(autoNote ? openImg : closeImg, originX + continueImg.getWidth() - 2, originY + 24 + 48 + 5, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(tNumImgs[bgIndex], originX + continueImg.getWidth() - 2, originY + 24 + 72 + 5, Graphics.LEFT | Graphics.TOP);
                    }
                    break;

                case MODE_PLAY:
                case MODE_PROMPT:
                case MODE_EDIT:
                case MODE_GAME_MENU:
                    g.setColor(0xFFFFFF);
                    if (boardBgImg != null) {
                        int offsetX = 0;
                        int offsetY = 0;
                        // The board image is centered. Cell (x, y) starts one pixel inside originX
                        // + 23x, originY + 23y.
                        int originX = (getWidth() - boardBgImg.getWidth()) / 2;
                        int originY = (getHeight() - boardBgImg.getHeight()) / 2;

                        // While animating, only the sweeping arrow is drawn. The break leaves the
                        // whole switch, so neither the board nor the status bar appears until the
                        // animation ends.
                        if (animating) {
                            offsetX = 0;
                            offsetY = 0;
                            int width = (getWidth() - originX) / 5;
                            int height = (getHeight() - originY) / 5;
                            // Frames 0-5 sweep right at one third of the height, 6-10 at two
                            // thirds, 11-15 down at one third of the width, and 16-19 at two
                            // thirds. If boardBgImg were 208 pixels wide, originX would be 16 and
                            // each horizontal step (240 - 16) / 5 = 44 pixels.
                            if (animFrame <= 5) {
                                g.drawImage(arrowImg, originX + width * animFrame, originY + (getHeight() - originY) / 3, Graphics.LEFT | Graphics.TOP);
                            } else if (animFrame <= 10) {
                                g.drawImage(arrowImg, originX + width * (animFrame - 5), originY + (getHeight() - originY) * 2 / 3, Graphics.LEFT | Graphics.TOP);
                            } else if (animFrame <= 15) {
                                g.drawImage(arrowImg, originX + (getWidth() - originX) / 3, originY + height * (animFrame - 10), Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(arrowImg, originX + (getWidth() - originX) * 2 / 3, originY + height * (animFrame - 15), Graphics.LEFT | Graphics.TOP);
                            }
                            break;
                        } else {
                            g.drawImage(boardBgImg, originX, originY, Graphics.LEFT | Graphics.TOP);
                        }

                        // Cells are 23 pixels square. The cursor cell is filled yellow before any
                        // digit is drawn.
                        int cellSize = 23;
                        g.setColor(0xFFFF00);
                        g.fillRect(originX + offsetX + cursorX * cellSize + 1, originY + offsetY + cursorY * cellSize + 1, cellSize - 1, cellSize - 1);

                        for (int x = 0; x < 9; ++x) {
                            for (int y = 0; y < 9; ++y) {
                                // Each digit sprite is drawn over a fill. The fill is
                                // BG_COLORS[bgIndex] by default, orange when the cell is marked
                                // and highlighting is on, and yellow under the cursor; the later
                                // test wins.
                                int color = BG_COLORS[bgIndex];
                                g.setColor(color);

                                if ((conflicts[x][y] != 0) && highlightOn) {
                                    color = 0xFFCC00;
                                }
                                if ((cursorX == x) && (cursorY == y)) {
                                    color = 0xFFFF00;
                                }

                                // given digits
                                if (board[x][y] != 0) {
                                    // While blinkOn, digits in a completed x line, y line or box
                                    // are skipped, so they flash every 500 ms. selX, selY and
                                    // selBox are -1 when nothing is complete, and then no digit is
                                    // hidden.
                                    if (!blinkOn || ((x != selX) && (y != selY) && (((x / 3) + (y / 3) * 3) != selBox))) {
                                        // Draws frame board - 1 of the nine-frame sheet. A cell
                                        // holding selectedDigit uses the alternate sheet
                                        // noImgs[1].
                                        drawSprite(g, (board[x][y] == selectedDigit) ? noImgs[1] : noImgs[0], 0, 0, noImgs[0].getWidth() / 9, noImgs[0].getHeight(), board[x][y] - 1, 0, originX + offsetX + x * cellSize + 1, originY + offsetY + y * cellSize + 1, color);
                                    }
                                }

                                int fontColor = 0xFFFFFF;
                                // A marked player digit gets a reddish fill when highlighting is
                                // on. A filled cursor cell gets yellow instead.
                                if ((conflicts[x][y] != 0) && (userBoard[x][y] != 0) && (board[x][y] == 0) && highlightOn) {
                                    fontColor = 0xF08080;
                                }
                                if (((cursorX == x) && (cursorY == y)) && (userBoard[x][y] != 0)) {
                                    fontColor = 0xFFFF00;
                                }

                                // Givens were drawn above, so the player digit is shown only where
                                // board holds 0.
                                if (userBoard[x][y] != 0 && board[x][y] == 0) {
                                    if (!blinkOn || ((x != selX) && (y != selY) && (((x / 3) + (y / 3) * 3) != selBox))) {
                                        drawSprite(g, (userBoard[x][y] == selectedDigit) ? noImgs[1] : noImgs[0], 0, 0, noImgs[0].getWidth() / 9, noImgs[0].getHeight(), userBoard[x][y] - 1, 0, originX + offsetX + x * cellSize + 1, originY + offsetY + y * cellSize + 1, fontColor);
                                    }
                                }

                                // notes, drawn as a 2x2 grid inside the cell
                                for (int n = 0; n < notes[x][y].length; ++n) {
                                    if ((conflicts[x][y] != 0) && (board[x][y] == 0) && highlightOn) {
                                        fontColor = 0xF08080;
                                    }
                                    if ((cursorX == x) && (cursorY == y)) {
                                        fontColor = 0xFFFF00;
                                    }
                                    // Slot n sits in quadrant (n % 2, n / 2), each 11 pixels (23 /
                                    // 2) across, so slot 3 is bottom right. Notes on a given cell
                                    // are not drawn.
                                    if ((notes[x][y][n] != 0) && (board[x][y] == 0)) {
                                        drawSprite(g, (notes[x][y][n] == selectedDigit) ? noImgsSmall[1] : noImgsSmall[0], 0, 0, noImgsSmall[0].getWidth() / 9, noImgsSmall[0].getHeight(), notes[x][y][n] - 1, 0, originX + offsetX + x * cellSize + 1 + (n % 2) * cellSize / 2, originY + offsetY + y * cellSize + 1 + (n / 2) * cellSize / 2, fontColor);
                                    }
                                }
                            }
                        }

                        // The strip lists candidates for the cursor cell. It is skipped when the
                        // cursor is blocked or candidates are off, and in the editor.
                        if (autoNote && !cursorBlocked && (screen != MODE_EDIT)) {
                            for (int n = 0; n < candidates.length; ++n) {
                                if (candidates[n] != 0) {
                                    // vertical strip on small screens, horizontal strip above the board otherwise
                                    if (getHeight() < 10 * cellSize + optionIcon.getHeight() + 5) {
                                        // With the fixed height of 320 and 23-pixel cells, the
                                        // strip goes down the left side only if optionIcon is
                                        // taller than 85 pixels (320 < 230 + h + 5). Candidate n
                                        // lands on row n - 1 at the left, or on column n - 1 in
                                        // the strip above the board.
                                        drawSprite(g, noImgs[0], 0, 0, noImgs[0].getWidth() / 9, noImgs[0].getHeight(), candidates[n] - 1, 0, originX + offsetX - cellSize - 2, originY + offsetY - cellSize + n * cellSize + 1, 0xFFFFFF);
                                    } else {
                                        drawSprite(g, noImgs[0], 0, 0, noImgs[0].getWidth() / 9, noImgs[0].getHeight(), candidates[n] - 1, 0, originX + offsetX - cellSize + n * cellSize + 1, originY + offsetY - cellSize - 1, 0xFFFFFF);
                                    }
                                }
                            }
                        }
                    }

                    // The status bar appears only during unsolved play: the noteToggle state at
                    // the bottom right, the option icon at the bottom left and the clock between
                    // them.
                    if (!solvedMode && (screen != MODE_EDIT)) {
                        Image stateImg = (noteToggle) ? stateImgs[1] : stateImgs[0];
                        g.drawImage(stateImg, getWidth() - stateImg.getWidth() - 1, getHeight() - stateImg.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(optionIcon, 1, getHeight() - optionIcon.getHeight() - 1, Graphics.LEFT | Graphics.TOP);

                        g.setColor(0xFFFFFF);
                        // The clock is drawn glyph by glyph: each ':' becomes dotImg and each
                        // digit a frame of the ten-frame sheet. For example, 00:01:05 draws six
                        // digit frames and two dots, and lineX advances by each glyph's width.
                        String timeText = formatTime(elapsedSeconds);
                        int lineX = 1 + optionIcon.getWidth() + 15;
                        int lineY = getHeight() - noImgsSmall[2].getHeight() - 5;

                        while (timeText.length() != 0) {
                            String token = timeText.substring(0, 1);
                            if (token.equals(":")) {
                                g.setColor(0x000000);
                                g.fillRect(lineX, lineY, dotImg.getWidth(), dotImg.getHeight());
                                g.drawImage(dotImg, lineX, lineY, Graphics.LEFT | Graphics.TOP);
                                timeText = timeText.substring(1);
                                lineX += dotImg.getWidth();
                            } else {
                                int digit = Integer.parseInt(token);
                                drawSprite(g, noImgsSmall[2], 0, 0, noImgsSmall[2].getWidth() / 10, noImgsSmall[2].getHeight(), digit, 0, lineX, lineY, 0x000000);
                                timeText = timeText.substring(1);
                                lineX += noImgsSmall[2].getWidth() / 10;
                            }
                        }
                    }

                    // Editor prompts: rejected alone shows promptImgs[2] for a conflict or
                    // promptImgs[0] for too few givens. solving alone shows promptImgs[1] while
                    // solving, and both together show promptImgs[3].
                    if (screen == MODE_EDIT) {
                        // The two corner icons label soft key codes 7 (check the puzzle) and 6
                        // (leave the editor), as handled in keyPressed.
                        g.drawImage(finishImg, getWidth() - finishImg.getWidth() - 1, getHeight() - finishImg.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(cancelImg, 1, getHeight() - cancelImg.getHeight() - 1, Graphics.LEFT | Graphics.TOP);

                        int posX = 0;
                        int posY = 0;
                        if (rejected) {
                            if (hasConflict) {
                                posX = (getWidth() - promptImgs[2].getWidth()) / 2;
                                posY = (getHeight() - promptImgs[2].getHeight()) / 2;
                                g.setColor(0xFF0000);
                                g.fillRect(posX - 1, posY - 1, promptImgs[2].getWidth() + 2, promptImgs[2].getHeight() + 2);
                                g.drawImage(promptImgs[2], posX, posY, Graphics.LEFT | Graphics.TOP);
                            } else {
                                posX = (getWidth() - promptImgs[0].getWidth()) / 2;
                                posY = (getHeight() - promptImgs[0].getHeight()) / 2;
                                g.setColor(0xFF0000);
                                g.fillRect(posX - 1, posY - 1, promptImgs[0].getWidth() + 2, promptImgs[0].getHeight() + 2);
                                g.drawImage(promptImgs[0], posX, posY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        if (solving) {
                            if (rejected) {
                                posX = (getWidth() - promptImgs[3].getWidth()) / 2;
                                posY = (getHeight() - promptImgs[3].getHeight()) / 2;
                                g.setColor(0xFF0000);
                                g.fillRect(posX - 1, posY - 1, promptImgs[3].getWidth() + 2, promptImgs[3].getHeight() + 2);
                                g.drawImage(promptImgs[3], posX, posY, Graphics.LEFT | Graphics.TOP);
                            } else {
                                posX = (getWidth() - promptImgs[1].getWidth()) / 2;
                                posY = (getHeight() - promptImgs[1].getHeight()) / 2;
                                g.setColor(0xFF0000);
                                g.fillRect(posX - 1, posY - 1, promptImgs[1].getWidth() + 2, promptImgs[1].getHeight() + 2);
                                g.drawImage(promptImgs[1], posX, posY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }

                    // The game menu panel sits at the bottom right, with rows 24 pixels apart
                    // starting 24 below its top. Row 0 also shows selectedDigit from the third
                    // sheet when it is nonzero.
                    if (screen == MODE_GAME_MENU) {
                        int originX = getWidth() - optionMenuImg.getWidth() - 1;
                        int originY = getHeight() - optionMenuImg.getHeight();

                        g.setColor(0xFFFFFF);
                        g.fillRect(originX, originY, optionMenuImg.getWidth(), optionMenuImg.getHeight() + 2);
                        g.setColor(0xFFFF00);
                        g.fillRect(originX + 10, originY + 24 + gameMenuCursor * 24 + 3, continueImg.getWidth(), 24);

                        g.drawImage(optionMenuImg, originX, originY, Graphics.LEFT | Graphics.TOP);

                        if (selectedDigit != 0) {
                            drawSprite(g, noImgs[2], 0, 0, noImgs[2].getWidth() / 9, noImgs[2].getHeight(), selectedDigit - 1, 0, originX + continueImg.getWidth() + 10, originY + 24 + 0 + 8, 0x000000);
                        }
                    }

                    // A centered reply image is chosen by the confirm flags. If several flags were
                    // set, later images cover earlier ones.
                    if (screen == MODE_PROMPT) {
                        int originX = (getWidth() - replyImgs[0].getWidth()) / 2;
                        int originY = (getHeight() - replyImgs[0].getHeight()) / 2;

                        if (confirmRestart) {
                            g.drawImage(replyImgs[4], originX, originY, Graphics.LEFT | Graphics.TOP);
                        }

                        if (confirmCheck) {
                            if (isSolved) {
                                if (difficulty == -1) {
                                    g.drawImage(replyImgs[5], originX, originY, Graphics.LEFT | Graphics.TOP);
                                } else {
                                    g.drawImage(replyImgs[0], originX, originY, Graphics.LEFT | Graphics.TOP);
                                }
                            } else {
                                g.drawImage(replyImgs[1], originX, originY, Graphics.LEFT | Graphics.TOP);
                            }
                        }

                        if (confirmSave) {
                            g.drawImage(replyImgs[2], originX, originY, Graphics.LEFT | Graphics.TOP);
                        }

                        g.setColor(0xFFFF00);
                        // A solved check with a negative difficulty shows no buttons. keyPressed
                        // ignores keys then, and run returns to the menu after 30 ticks.
                        if ((difficulty < 0) && confirmCheck && isSolved) {
                            return;
                        }
                        // The button box is 35 + 62 * buttonCursor pixels from the image's left
                        // edge, so yes is boxed at 35 and no at 97.
                        g.drawRect(originX + 22 + 13 + buttonCursor * 62, originY + 63 + 18, 48, 24);
                    }
                    break;

                case MODE_HELP: {
                    // All help pages are centered by the size of the first one.
                    int helpX = (getWidth() - helpImgs[0].getWidth()) / 2;
                    int helpY = (getHeight() - helpImgs[0].getHeight()) / 2;
                    g.drawImage(helpImgs[helpPage], helpX, helpY, Graphics.LEFT | Graphics.TOP);
                    break;
                }

                case MODE_RANK:
                    if (rankImg != null) {
                        int offsetX = 0;
                        int offsetY = 0;
                        int originX = (getWidth() - rankImg.getWidth()) / 2;
                        int originY = (getHeight() - rankImg.getHeight()) / 2;
                        g.drawImage(rankImg, originX, originY, Graphics.LEFT | Graphics.TOP);
                        // The level title for rankCursor is centered. One time per row follows, 24
                        // pixels apart, drawn with the same glyph loop as the clock.
                        g.drawImage(levelImgs[rankCursor], originX + (rankImg.getWidth() - levelImgs[rankCursor].getWidth()) / 2 + 2, originY + 24 + 12, Graphics.LEFT | Graphics.TOP);

                        // store.scores[level] holds the stored times for that level, and its
                        // length sets how many rows are drawn.
                        for (int i = 0; i < store.scores[rankCursor].length; ++i) {
                            g.setColor(0x000000);
                            String timeText = formatTime(store.scores[rankCursor][i]);
                            int lineX = originX + 35 + 15;
                            int lineY = originY + 48 + 12 + i * 24 + 2;

                            while (timeText.length() != 0) {
                                String token = timeText.substring(0, 1);
                                if (token.equals(":")) {
                                    g.setColor(0x000000);
                                    g.fillRect(lineX, lineY, dotImg.getWidth(), dotImg.getHeight());
                                    g.drawImage(dotImg, lineX, lineY, Graphics.LEFT | Graphics.TOP);
                                    timeText = timeText.substring(1);
                                    lineX += dotImg.getWidth();
                                } else {
                                    int digit = Integer.parseInt(token);
                                    drawSprite(g, noImgsSmall[2], 0, 0, noImgsSmall[2].getWidth() / 10, noImgsSmall[2].getHeight(), digit, 0, lineX, lineY, 0x000000);
                                    timeText = timeText.substring(1);
                                    lineX += noImgsSmall[2].getWidth() / 10;
                                }
                            }
                        }
                    }
                    break;

                case MODE_NAME: {
                    // The name screen reuses the size of replyImgs[0] for centering. The typed
                    // name is drawn as plain text in the default font.
                    int nameX = (getWidth() - replyImgs[0].getWidth()) / 2;
                    int nameY = (getHeight() - replyImgs[0].getHeight()) / 2;
                    g.drawImage(replyImgs[3], nameX, nameY, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0xFFFF00);
                    g.drawString(typedName, nameX + 50 + 10, nameY + 30, Graphics.LEFT | Graphics.TOP);
                    // With focus on the buttons, a box surrounds the chosen one. Otherwise an
                    // underline below the text marks the field.
                    if (nameFocus == 1) {
                        g.drawRect(nameX + 22 + 13 + nameFocusCol * 62, nameY + 63 + 18, 45, 24);
                    } else {
                        g.drawLine(nameX + 50 + 10, nameY + 30 + g.getFont().getHeight(), nameX + replyImgs[3].getWidth() - 15, nameY + 30 + g.getFont().getHeight());
                    }
                    break;
                }

                case MODE_LIST: {
                    g.setColor(0xFFFFFF);
                    if (setupImgs[0] != null) {
                        g.drawImage(setupImgs[0], 27, 40 - setupImgs[0].getHeight() - 3, Graphics.LEFT | Graphics.TOP);
                    }
                    // setupImgs[1] labels position 0, the new-puzzle entry, so it appears only on
                    // page 0.
                    if ((setupImgs[1] != null) && (listPage == 0)) {
                        g.drawImage(setupImgs[1], 27, 42, Graphics.LEFT | Graphics.TOP);
                    }

                    for (int i = 0; i < rowsPerPage; ++i) {
                        // Row i shows position listPage * rowsPerPage + i as "position. name".
                        // recordOrder[0] is 0, so position 0 has no text, and the bounds test
                        // stops at 31 positions.
                        if (listPage * rowsPerPage + i < recordOrder.length && recordOrder[listPage * rowsPerPage + i] != 0) {
                            g.drawString("" + (listPage * rowsPerPage + i) + ". " + recordNames[recordOrder[listPage * rowsPerPage + i] - 1], 25, 40 + i * (fontHeight + 2), Graphics.LEFT | Graphics.TOP);
                        }
                    }

                    g.setColor(0xFF0000);
                    // The cursor box is six times as wide as that one-character string.
                    int textWidth = g.getFont().stringWidth("\u4e00");
                    g.drawRect(23, 40 + listCursor * (fontHeight + 2), textWidth * 6, fontHeight + 1);

                    if (dirImg != null) {
                        g.drawImage(dirImg, 1, getHeight() - dirImg.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
                    }
                    if (deleteImg != null) {
                        g.drawImage(deleteImg, getWidth() - deleteImg.getWidth() - 1, getHeight() - deleteImg.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }

                case MODE_DELETE: {
                    g.setColor(0xFFFFFF);
                    if (setupImgs[2] != null) {
                        g.drawImage(setupImgs[2], 27, 40 - setupImgs[2].getHeight() + 10, Graphics.LEFT | Graphics.TOP);
                    }

                    for (int i = 0; i < rowsPerPage; ++i) {
                        // The delete list starts at position 1, one row lower. Row i shows
                        // position listPage * rowsPerPage + i + 1, so the new-puzzle entry does
                        // not appear.
                        if (listPage * rowsPerPage + i + 1 < recordOrder.length && recordOrder[listPage * rowsPerPage + i + 1] != 0) {
                            g.drawString("" + (listPage * rowsPerPage + i + 1) + ". " + recordNames[recordOrder[listPage * rowsPerPage + i + 1] - 1], 25, 40 + (i + 1) * (fontHeight + 2), Graphics.LEFT | Graphics.TOP);
                        }
                    }

                    g.setColor(0xFF0000);
                    int textWidth = g.getFont().stringWidth("\u4e00");
                    // The box is drawn on row deleteCursor + 1, matching the shifted rows.
                    g.drawRect(23, 40 + (deleteCursor + 1) * (fontHeight + 2), textWidth * 6, fontHeight + 1);

                    if (cancelImg != null) {
                        g.drawImage(cancelImg, 1, getHeight() - cancelImg.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
                    }
                    if (deleteImg != null) {
                        g.drawImage(deleteImg, getWidth() - deleteImg.getWidth() - 1, getHeight() - deleteImg.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Used by both the key handlers and the worker. repaint only queues a paint, which runs later
     * on the UI thread.
     */
    public void refresh() {
        try {
            repaint();
        } catch (Exception e) {
        }
    }

    /**
     * Draws frame (col, row) of a sheet of width x height frames starting at (x1, y1) in image,
     * placed at (x2, y2) over a fill of color. Translating and clipping to one frame makes only
     * that frame visible: col 4 with width 20 puts the image at -80, so digit 5 shows. The clip is
     * then reset to the full 240x320 canvas, not to any earlier clip.
     */
    private void drawSprite(Graphics g, Image image, int x1, int y1, int width, int height, int col, int row, int x2, int y2, int color) {
        g.translate(x2, y2);
        g.clipRect(0, 0, width, height);
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.drawImage(image, -col * width - x1, -row * height - y1, Graphics.LEFT | Graphics.TOP);
        g.translate(-x2, -y2);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Returns the game action for a key, but 0 for soft key codes 6 and 7 of either sign and for
     * the digit keys. getGameAction may map digits such as 2, 4, 6 and 8 to directions; with this,
     * digits reach only the raw-code switches in keyPressed.
     */
    private int mapKey(int key) {
        int action = getGameAction(key);
        // soft keys
        if ((Math.abs(key) == 6) || (Math.abs(key) == 7)) {
            action = 0;
        }
        if (key == KEY_NUM0) {
            action = 0;
        }
        if (key == KEY_NUM1) {
            action = 0;
        }
        if (key == KEY_NUM2) {
            action = 0;
        }
        if (key == KEY_NUM3) {
            action = 0;
        }
        if (key == KEY_NUM4) {
            action = 0;
        }
        if (key == KEY_NUM5) {
            action = 0;
        }
        if (key == KEY_NUM6) {
            action = 0;
        }
        if (key == KEY_NUM7) {
            action = 0;
        }
        if (key == KEY_NUM8) {
            action = 0;
        }
        if (key == KEY_NUM9) {
            action = 0;
        }
        return action;
    }

    /**
     * Replays a held key through keyPressed only when it maps to a direction. Held digits and soft
     * keys do not repeat.
     */
    protected void repeatKey(int key) {
        switch (mapKey(key)) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                keyPressed(key);
                break;
        }
    }

    /**
     * Platform repeat events are ignored. Repetition comes from run instead, at the rate set by
     * repeatDelay.
     */
    public void keyRepeated(int keyCode) {
    }

    /**
     * Releasing a different key leaves the repeat running.
     */
    protected void keyReleased(int keyCode) {
        if (heldKey == keyCode) {
            keyHeld = false;
        }
    }

    /**
     * Each screen handles the raw code first (soft keys compared by absolute value, digits, * and
     * #) and then the game action from mapKey. Both switches run for the same press. run replays
     * held keys through here on the worker thread, so presses take turns.
     */
    protected synchronized void keyPressed(int key) {
        // A garbage collection is requested on each press before the key is handled.
        System.gc();
        switch (screen) {
            case MODE_MENU:
                switch (mapKey(key)) {
                    // Where the cursor wraps depends on which of rows -2 and -1 exist: both give
                    // the range -2..5, neither gives 0..5, and one gives -1..5.
                    case Canvas.UP:
                        --menuCursor;
                        if (hasSave && gameInProgress) {
                            if (menuCursor < -2) {
                                menuCursor = 5;
                            }
                        } else if ((!hasSave && !gameInProgress)) {
                            if (menuCursor < 0) {
                                menuCursor = 5;
                            }
                        } else if (menuCursor < -1) {
                            menuCursor = 5;
                        }
                        refresh();
                        break;

                    case Canvas.LEFT:
                        // Only the new-game row changes the level. LEFT from -1 wraps to 4, just
                        // as LEFT from 0 does.
                        if (menuCursor == 0) {
                            --levelIndex;
                            if (levelIndex < 0) {
                                levelIndex = 4;
                            }
                            refresh();
                        }
                        break;

                    case Canvas.RIGHT:
                        if (menuCursor == 0) {
                            // From -1, RIGHT gives 0.
                            levelIndex = (levelIndex + 1) % 5;
                            refresh();
                        }
                        break;

                    case Canvas.DOWN:
                        ++menuCursor;
                        if (hasSave && gameInProgress) {
                            if (menuCursor > 5) {
                                menuCursor = -2;
                            }
                        } else if ((!hasSave && !gameInProgress)) {
                            if (menuCursor > 5) {
                                menuCursor = 0;
                            }
                        } else if (menuCursor > 5) {
                            menuCursor = -1;
                        }
                        refresh();
                        break;

                    case Canvas.FIRE:
                        activateMenuItem();
                        refresh();
                        break;
                }
                break;

            case MODE_PLAY:
                // Keys are ignored during the board-entry animation.
                if (animating) {
                    return;
                }

                switch (Math.abs(key)) {
                    // Soft key 6 opens the game menu and cancels any one-shot note or pick mode.
                    // Setting lastSecond to 0 restarts the clock's baseline, so time spent in the
                    // menu is not counted on return. After reveal-all, the same key returns to the
                    // main menu.
                    case 6:
                        clearSelection();
                        if (!solvedMode) {
                            if (noteMode || pickMode) {
                                noteMode = false;
                                pickMode = false;
                            }
                            gameMenuCursor = 0;
                            screen = MODE_GAME_MENU;
                            lastSecond = 0;
                        } else {
                            unloadImages(MODE_PLAY);
                            loadImages(MODE_MENU);
                            screen = MODE_MENU;
                        }
                        refresh();
                        break;

                    case 7:
                        clearSelection();
                        if (!solvedMode) {
                            if (noteMode || pickMode) {
                                noteMode = false;
                                pickMode = false;
                            }
                            // Soft key 7 flips persistent note entry; after reveal-all it returns
                            // to the main menu.
                            noteToggle = !noteToggle;
                        } else {
                            unloadImages(MODE_PLAY);
                            loadImages(MODE_MENU);
                            screen = MODE_MENU;
                        }
                        refresh();
                        break;

                    // # arms a one-shot pick of selectedDigit and * a one-shot note, each
                    // cancelling the other. After reveal-all both keys only clear the selection.
                    case KEY_POUND:
                        clearSelection();
                        if (!solvedMode) {
                            if (noteMode) {
                                noteMode = false;
                            }
                            pickMode = true;
                        }
                        refresh();
                        break;

                    case KEY_STAR:
                        clearSelection();
                        if (!solvedMode) {
                            if (pickMode) {
                                pickMode = false;
                            }
                            noteMode = true;
                        }
                        refresh();
                        break;

                    // Digits go to applyNumber. 0 clears a cell, or ends a one-shot mode.
                    case KEY_NUM0:
                        applyNumber(0);
                        refresh();
                        break;
                    case KEY_NUM1:
                        applyNumber(1);
                        refresh();
                        break;
                    case KEY_NUM2:
                        applyNumber(2);
                        refresh();
                        break;
                    case KEY_NUM3:
                        applyNumber(3);
                        refresh();
                        break;
                    case KEY_NUM4:
                        applyNumber(4);
                        refresh();
                        break;
                    case KEY_NUM5:
                        applyNumber(5);
                        refresh();
                        break;
                    case KEY_NUM6:
                        applyNumber(6);
                        refresh();
                        break;
                    case KEY_NUM7:
                        applyNumber(7);
                        refresh();
                        break;
                    case KEY_NUM8:
                        applyNumber(8);
                        refresh();
                        break;
                    case KEY_NUM9:
                        applyNumber(9);
                        refresh();
                        break;
                }

                switch (mapKey(key)) {
                    // In a one-shot mode an arrow cancels the mode instead of moving. After a
                    // move, candidates are recomputed for an empty non-given cell; otherwise the
                    // strip is blocked. A digit typed afterwards is still in the strip until the
                    // next move.
                    case Canvas.UP:
                        clearSelection();
                        if (!noteMode && !pickMode) {
                            --cursorY;
                            if (cursorY < 0) {
                                cursorY = 8;
                            }
                            if (!solvedMode) {
                                if ((board[cursorX][cursorY] == 0) && autoNote) {
                                    computeCandidates(cursorX, cursorY);
                                    cursorBlocked = false;
                                } else {
                                    cursorBlocked = true;
                                }
                            }
                            refresh();
                        } else {
                            noteMode = false;
                            pickMode = false;
                        }
                        break;

                    case Canvas.LEFT:
                        clearSelection();
                        if (!noteMode && !pickMode) {
                            --cursorX;
                            if (cursorX < 0) {
                                cursorX = 8;
                            }
                            if (!solvedMode) {
                                if ((board[cursorX][cursorY] == 0) && autoNote) {
                                    computeCandidates(cursorX, cursorY);
                                    cursorBlocked = false;
                                } else {
                                    cursorBlocked = true;
                                }
                            }
                            refresh();
                        } else {
                            noteMode = false;
                            pickMode = false;
                        }
                        break;

                    case Canvas.RIGHT:
                        clearSelection();
                        if (!noteMode && !pickMode) {
                            cursorX = (cursorX + 1) % 9;
                            if (!solvedMode) {
                                if ((board[cursorX][cursorY] == 0) && autoNote) {
                                    computeCandidates(cursorX, cursorY);
                                    cursorBlocked = false;
                                } else {
                                    cursorBlocked = true;
                                }
                            }
                            refresh();
                        } else {
                            noteMode = false;
                            pickMode = false;
                        }
                        break;

                    case Canvas.DOWN:
                        clearSelection();
                        if (!noteMode && !pickMode) {
                            cursorY = (cursorY + 1) % 9;
                            if (!solvedMode) {
                                if ((board[cursorX][cursorY] == 0) && autoNote) {
                                    computeCandidates(cursorX, cursorY);
                                    cursorBlocked = false;
                                } else {
                                    cursorBlocked = true;
                                }
                            }
                            refresh();
                        } else {
                            noteMode = false;
                            pickMode = false;
                        }
                        break;

                    case Canvas.FIRE:
                        // Fire acts only after reveal-all, returning to the main menu.
                        if (solvedMode) {
                            unloadImages(MODE_PLAY);
                            loadImages(MODE_MENU);
                            screen = MODE_MENU;
                        }
                        refresh();
                        break;
                }

                // Any key in play, digits included, arms the repeat; repeatKey lets only
                // directions through.
                keyHeld = true;
                repeatCounter = 0;
                heldKey = key;
                break;

            case MODE_HELP:
                // Either soft key leaves help for the main menu.
                switch (Math.abs(key)) {
                    case 6:
                    case 7:
                        unloadImages(MODE_HELP);
                        loadImages(MODE_MENU);
                        screen = MODE_MENU;
                        refresh();
                        break;
                }

                switch (mapKey(key)) {
                    case Canvas.UP:
                    case Canvas.LEFT:
                        --helpPage;
                        if (helpPage < 0) {
                            helpPage = 2;
                        }
                        refresh();
                        break;

                    case Canvas.DOWN:
                    case Canvas.RIGHT:
                        helpPage = (helpPage + 1) % 3;
                        refresh();
                        break;
                }
                break;

            case MODE_RANK:
                switch (Math.abs(key)) {
                    case 6:
                    case 7:
                        unloadImages(MODE_RANK);
                        loadImages(MODE_MENU);
                        screen = MODE_MENU;
                        refresh();
                        break;
                }

                switch (mapKey(key)) {
                    case Canvas.LEFT:
                        --rankCursor;
                        if (rankCursor < 0) {
                            rankCursor = 4;
                        }
                        refresh();
                        break;

                    case Canvas.RIGHT:
                        rankCursor = (rankCursor + 1) % 5;
                        refresh();
                        break;
                }
                break;

            case MODE_PROMPT:
                // No input while the solved message for a negative difficulty waits for run to
                // return to the menu.
                if ((difficulty < 0) && confirmCheck && isSolved) {
                    return;
                }

                switch (mapKey(key)) {
                    case Canvas.LEFT:
                        --buttonCursor;
                        if (buttonCursor < 0) {
                            buttonCursor = 1;
                        }
                        refresh();
                        break;

                    case Canvas.RIGHT:
                        buttonCursor = (buttonCursor + 1) % 2;
                        refresh();
                        break;

                    case Canvas.FIRE:
                        confirmSelection();
                        refresh();
                        break;
                }
                break;

            case MODE_EDIT:
                // Any key dismisses a shown prompt. While solving alone is set, only LEFT or
                // RIGHT act: they stop the solver and abandon the check.
                if (rejected) {
                    rejected = false;
                    solving = false;
                    refresh();
                    return;
                }

                if (solving) {
                    switch (mapKey(key)) {
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                            // Stopping the solver clears confirmCheck too, so the check is
                            // abandoned rather than paused.
                            solver.stop();
                            solving = false;
                            confirmCheck = false;
                            refresh();
                            break;
                    }
                    return;
                }

                switch (Math.abs(key)) {
                    case 6:
                        // Soft key 6 leaves the editor without saving; soft key 7 starts the check
                        // that leads to naming.
                        unloadImages(MODE_PLAY);
                        loadImages(MODE_MENU);
                        screen = MODE_MENU;
                        refresh();
                        break;

                    case 7:
                        checkCompletion();
                        refresh();
                        break;

                    case KEY_NUM0:
                        // Digits set or clear givens through toggleValue.
                        toggleValue(0);
                        refresh();
                        break;
                    case KEY_NUM1:
                        toggleValue(1);
                        refresh();
                        break;
                    case KEY_NUM2:
                        toggleValue(2);
                        refresh();
                        break;
                    case KEY_NUM3:
                        toggleValue(3);
                        refresh();
                        break;
                    case KEY_NUM4:
                        toggleValue(4);
                        refresh();
                        break;
                    case KEY_NUM5:
                        toggleValue(5);
                        refresh();
                        break;
                    case KEY_NUM6:
                        toggleValue(6);
                        refresh();
                        break;
                    case KEY_NUM7:
                        toggleValue(7);
                        refresh();
                        break;
                    case KEY_NUM8:
                        toggleValue(8);
                        refresh();
                        break;
                    case KEY_NUM9:
                        toggleValue(9);
                        refresh();
                        break;
                }

                // Cursor moves in the editor wrap around but compute no candidates.
                switch (mapKey(key)) {
                    case Canvas.UP:
                        --cursorY;
                        if (cursorY < 0) {
                            cursorY = 8;
                        }
                        refresh();
                        break;

                    case Canvas.LEFT:
                        --cursorX;
                        if (cursorX < 0) {
                            cursorX = 8;
                        }
                        refresh();
                        break;

                    case Canvas.RIGHT:
                        cursorX = (cursorX + 1) % 9;
                        refresh();
                        break;

                    case Canvas.DOWN:
                        cursorY = (cursorY + 1) % 9;
                        refresh();
                        break;
                }

                keyHeld = true;
                repeatCounter = 0;
                heldKey = key;
                break;

            case MODE_SETTINGS:
                // Either soft key closes the settings panel. The menu images stay loaded, so none
                // are reloaded.
                switch (Math.abs(key)) {
                    case 6:
                    case 7:
                        screen = MODE_MENU;
                        refresh();
                        break;
                }

                switch (mapKey(key)) {
                    case Canvas.UP:
                        --setupCursor;
                        if (setupCursor < 0) {
                            setupCursor = 3;
                        }
                        refresh();
                        break;

                    case Canvas.LEFT:
                        // LEFT and RIGHT both toggle the on/off rows; only the background row uses
                        // the direction.
                        changeOption(-1);
                        refresh();
                        break;

                    case Canvas.RIGHT:
                        changeOption(1);
                        refresh();
                        break;

                    case Canvas.DOWN:
                        setupCursor = (setupCursor + 1) % 4;
                        refresh();
                        break;

                    case Canvas.FIRE:
                        changeOption(0);
                        refresh();
                        break;
                }
                break;

            case MODE_GAME_MENU:
                // Either soft key returns to play without acting on the menu row.
                switch (Math.abs(key)) {
                    case 6:
                    case 7:
                        screen = MODE_PLAY;
                        refresh();
                        break;
                }

                switch (mapKey(key)) {
                    case Canvas.UP:
                        --gameMenuCursor;
                        if (gameMenuCursor < 0) {
                            gameMenuCursor = 7;
                        }
                        refresh();
                        break;

                    case Canvas.LEFT:
                        // Row 0 cycles selectedDigit through 0..9, where 0 means none. LEFT from 0
                        // wraps to 9.
                        if (gameMenuCursor == 0) {
                            --selectedDigit;
                            if (selectedDigit < 0) {
                                selectedDigit = 9;
                            }
                            refresh();
                        }
                        break;

                    case Canvas.DOWN:
                        gameMenuCursor = (gameMenuCursor + 1) % 8;
                        refresh();
                        break;

                    case Canvas.RIGHT:
                        if (gameMenuCursor == 0) {
                            selectedDigit = (selectedDigit + 1) % 10;
                            refresh();
                        }
                        break;

                    case Canvas.FIRE:
                        activateGameMenu();
                        refresh();
                        break;
                }
                break;

            case MODE_NAME:
                switch (Math.abs(key)) {
                    // Each digit key adds or cycles a letter through typeDigit.
                    case KEY_NUM0:
                        typeDigit(0);
                        refresh();
                        break;
                    case KEY_NUM1:
                        typeDigit(1);
                        refresh();
                        break;
                    case KEY_NUM2:
                        typeDigit(2);
                        refresh();
                        break;
                    case KEY_NUM3:
                        typeDigit(3);
                        refresh();
                        break;
                    case KEY_NUM4:
                        typeDigit(4);
                        refresh();
                        break;
                    case KEY_NUM5:
                        typeDigit(5);
                        refresh();
                        break;
                    case KEY_NUM6:
                        typeDigit(6);
                        refresh();
                        break;
                    case KEY_NUM7:
                        typeDigit(7);
                        refresh();
                        break;
                    case KEY_NUM8:
                        typeDigit(8);
                        refresh();
                        break;
                    case KEY_NUM9:
                        typeDigit(9);
                        refresh();
                        break;
                }

                switch (mapKey(key)) {
                    case Canvas.UP:
                        nameFocus = 0;
                        refresh();
                        break;

                    case Canvas.LEFT:
                        // On the field, LEFT deletes the last character. On the buttons, LEFT and
                        // RIGHT both toggle between the two.
                        if (nameFocus == 0) {
                            if (typedName.length() > 0) {
                                typedName = typedName.substring(0, typedName.length() - 1);
                            }
                            refresh();
                        } else {
                            nameFocusCol = (nameFocusCol + 1) % 2;
                            refresh();
                        }
                        break;

                    case Canvas.RIGHT:
                        if (nameFocus == 1) {
                            nameFocusCol = (nameFocusCol + 1) % 2;
                            refresh();
                        }
                        break;

                    case Canvas.DOWN:
                        nameFocus = 1;
                        nameFocusCol = 0;
                        refresh();
                        break;

                    case Canvas.FIRE:
                        // The cancel button leaves for nextScreen without saving. Play images are
                        // dropped and menu images loaded only when that screen is the main menu.
                        if ((nameFocus == 1) && (nameFocusCol == 1)) {
                            if (nextScreen == MODE_MENU) {
                                unloadImages(MODE_PLAY);
                            }
                            if (nextScreen == MODE_MENU) {
                                loadImages(MODE_MENU);
                            }
                            screen = nextScreen;
                            refresh();
                        } else if (typedName.length() != 0) {
                            // Saving needs a non-empty name. With an empty name, fire moves focus
                            // back to the field.
                            saveRecord(nextScreen);
                            refresh();
                        } else {
                            nameFocus = 0;
                            refresh();
                        }
                        break;
                }
                break;

            case MODE_LIST:
                switch (Math.abs(key)) {
                    case 6:
                        screen = MODE_MENU;
                        refresh();
                        break;

                    case 7:
                        // Soft key 7 deletes the record at the cursor, unless that is position 0.
                        // The page and cursor are then clamped to the new last position,
                        // recordCount: with the cursor on page 0 row 5 and recordCount falling
                        // from 5 to 4, listCursor becomes 4.
                        int index = listPage * rowsPerPage + listCursor;
                        if (index != 0) {
                            deleteRecord(index);
                            if (listPage * rowsPerPage > recordCount) {
                                --listPage;
                            }
                            if (listPage * rowsPerPage + listCursor > recordCount) {
                                listCursor = recordCount - listPage * rowsPerPage;
                            }
                        }
                        refresh();
                        break;
                }

                switch (mapKey(key)) {
                    case Canvas.UP:
                        // UP from the first row goes to the last row of the previous page,
                        // wrapping to the last page, and is then clamped to position recordCount.
                        --listCursor;
                        if (listCursor < 0) {
                            listCursor = rowsPerPage - 1;
                            --listPage;
                            if (listPage < 0) {
                                listPage = pageCount - 1;
                            }
                        }
                        if (listPage * rowsPerPage + listCursor > recordCount) {
                            listCursor = recordCount - listPage * rowsPerPage;
                        }
                        refresh();
                        break;

                    case Canvas.DOWN:
                        ++listCursor;
                        // DOWN past the last position on the last page wraps to position 0.
                        // Otherwise, moving past a page's last row goes to the next page's first
                        // row.
                        if ((listPage == pageCount - 1) && (listPage * rowsPerPage + listCursor > recordCount)) {
                            listCursor = 0;
                            listPage = 0;
                        } else if (listCursor >= rowsPerPage) {
                            listCursor %= rowsPerPage;
                            ++listPage;
                            listPage %= pageCount;
                        }
                        refresh();
                        break;

                    case Canvas.FIRE:
                        // Position 0 starts a blank grid for puzzle editing in MODE_EDIT.
                        if ((listPage * rowsPerPage + listCursor) == 0) {
                            if (gameInProgress) {
                                gameInProgress = false;
                            }
                            // The editor starts from a cleared grid with no selection and no
                            // prompts. It loads the play images because it draws on the board
                            // screen.
                            clearBoard();
                            clearSelection();
                            cursorX = 0;
                            cursorY = 0;
                            hasConflict = false;
                            rejected = false;
                            solving = false;
                            unloadImages(MODE_MENU);
                            loadImages(MODE_PLAY);
                            screen = MODE_EDIT;
                            refresh();
                            break;
                        }
                        // Any other position opens that record for play.
                        loadRecord(listPage * rowsPerPage + listCursor);
                        refresh();
                        break;
                }
                break;

            case MODE_DELETE:
                switch (Math.abs(key)) {
                    case 6:
                        screen = nextScreen;
                        refresh();
                        break;

                    case 7:
                        // Delete list positions are one more than the row, because position 0 is
                        // absent. After a deletion a slot is free, so name entry follows directly.
                        deleteRecord(listPage * rowsPerPage + deleteCursor + 1);
                        if (listPage * rowsPerPage > recordCount) {
                            --listPage;
                        }
                        if (listPage * rowsPerPage + deleteCursor > recordCount) {
                            deleteCursor = recordCount - listPage * rowsPerPage;
                        }
                        screen = MODE_NAME;
                        refresh();
                        break;
                }

                switch (mapKey(key)) {
                    case Canvas.UP:
                        --deleteCursor;
                        if (deleteCursor < 0) {
                            deleteCursor = rowsPerPage - 1;
                            --listPage;
                            if (listPage < 0) {
                                // When the last page would start beyond position 30, it holds no
                                // record and is skipped. With 15 rows, 30 records give pageCount
                                // 3, and page 2 would start at position 31, so UP from page 0 goes
                                // to page 1.
                                if ((pageCount - 1) * rowsPerPage >= 30) {
                                    listPage = pageCount - 2;
                                } else {
                                    listPage = pageCount - 1;
                                }
                            }
                        }
                        // Clamps to the last record, at position recordCount, which is row
                        // recordCount - 1 - listPage * rowsPerPage.
                        if (listPage * rowsPerPage + deleteCursor >= recordCount) {
                            deleteCursor = recordCount - 1 - listPage * rowsPerPage;
                        }
                        refresh();
                        break;

                    case Canvas.DOWN:
                        ++deleteCursor;
                        if ((listPage == pageCount - 1) && (listPage * rowsPerPage + deleteCursor >= recordCount)) {
                            deleteCursor = 0;
                            listPage = 0;
                        } else if (deleteCursor >= rowsPerPage) {
                            deleteCursor %= rowsPerPage;
                            ++listPage;
                            listPage %= pageCount;
                            // The same empty last page is skipped when moving down, by wrapping to
                            // page 0.
                            if ((pageCount - 1) * rowsPerPage >= 30) {
                                listPage = 0;
                            }
                        }
                        refresh();
                        break;
                }
                break;
        }
    }

    /**
     * Routes a digit by mode: one-shot note, one-shot pick, persistent notes, or placing a player
     * digit in a non-given cell. After reveal-all it does nothing.
     */
    private void applyNumber(int num) {
        if (!solvedMode) {
            if (noteMode) {
                // Notes are not kept on a cell that holds a player digit, so the one-shot mode
                // ends with no change.
                if (userBoard[cursorX][cursorY] != 0) {
                    noteMode = false;
                    return;
                }

                // A digit already noted is removed from every slot holding it. Otherwise it takes
                // the first empty slot, and when all four slots are full it is dropped. 0 only
                // ends the mode.
                if (num != 0) {
                    int toggled = 0;
                    for (int i = 0; i < 4; ++i) {
                        if (notes[cursorX][cursorY][i] == num) {
                            notes[cursorX][cursorY][i] = 0;
                            toggled = 1;
                        }
                    }

                    if (toggled == 0) {
                        for (int i = 0; i < 4; ++i) {
                            if (notes[cursorX][cursorY][i] == 0) {
                                notes[cursorX][cursorY][i] = num;
                                break;
                            }
                        }
                    }
                    onUpdate();
                }
                noteMode = false;
                return;
            }

            if (pickMode) {
                // Picking the current digit again clears the selection.
                if (selectedDigit == num) {
                    selectedDigit = 0;
                } else {
                    selectedDigit = num;
                }
                pickMode = false;
                return;
            }

            // Persistent note entry follows the same toggle rule, but the mode stays on after the
            // digit.
            if (noteToggle) {
                if (userBoard[cursorX][cursorY] != 0) {
                    noteMode = false;
                    return;
                }

                if (num != 0) {
                    int toggled = 0;
                    for (int i = 0; i < 4; ++i) {
                        if (notes[cursorX][cursorY][i] == num) {
                            notes[cursorX][cursorY][i] = 0;
                            toggled = 1;
                        }
                    }

                    if (toggled == 0) {
                        for (int i = 0; i < 4; ++i) {
                            if (notes[cursorX][cursorY][i] == 0) {
                                notes[cursorX][cursorY][i] = num;
                                break;
                            }
                        }
                    }
                    onUpdate();
                }
            } else if (board[cursorX][cursorY] == 0) {
                // Typing the digit already there clears the cell, and 0 on a filled cell clears it
                // too; 0 on an empty cell leaves it empty. Notes are wiped either way.
                if (userBoard[cursorX][cursorY] == num) {
                    userBoard[cursorX][cursorY] = 0;
                    conflicts[cursorX][cursorY] = 0;
                } else {
                    userBoard[cursorX][cursorY] = num;
                }
                for (int i = 0; i < notes[cursorX][cursorY].length; ++i) {
                    notes[cursorX][cursorY][i] = 0;
                }
                // updateCell must run before highlightLines, so that a conflicting digit sets
                // suppressSound before the unit check decides on the success sound.
                updateCell(cursorX, cursorY);
                highlightLines(cursorX, cursorY);
            }
        }
    }

    /**
     * Editor entry: a digit becomes a given in both board and userBoard. Pressing the same digit
     * again clears the cell, and so does 0 on a filled cell.
     */
    private void toggleValue(int num) {
        if (board[cursorX][cursorY] == num) {
            board[cursorX][cursorY] = 0;
            userBoard[cursorX][cursorY] = 0;
            conflicts[cursorX][cursorY] = 0;
        } else {
            board[cursorX][cursorY] = num;
            userBoard[cursorX][cursorY] = num;
        }
        updateCell(cursorX, cursorY);
    }

    /**
     * Multi-tap text entry, at most 8 characters. A different key, the same key after more than
     * 2000 ms, or any key into an empty name, appends KEY_LETTERS[digit][0]. The same key within
     * 2000 ms replaces the last character with the key's next letter, wrapping round. So 2, 2
     * within two seconds leaves KEY_LETTERS[2][1], while 2, pause, 2 leaves KEY_LETTERS[2][0] twice.
     */
    private void typeDigit(int digit) {
        long now = System.currentTimeMillis();
        // The empty-name test matters because lastDigit survives from an earlier name, while
        // typedName is reset to "" whenever entry opens.
        if (lastDigit != digit || typedName.length() == 0) {
            letterIndex = 0;
            // Appending stops at 8 characters, or when focus is on the buttons.
            if (typedName.length() >= 8 || nameFocus == 1) {
                return;
            }
            typedName = typedName + KEY_LETTERS[digit][letterIndex];
            lastDigit = digit;
            keyTimes[digit] = now;
            for (int i = 0; i < keyTimes.length; ++i) {
                if ((i != digit) && (keyTimes[i] != 0)) {
                    keyTimes[i] = 0;
                }
            }
        } else {
            if ((now - keyTimes[digit]) > 2000) {
                letterIndex = 0;
                if (typedName.length() >= 8 || nameFocus == 1) {
                    return;
                }
                typedName = typedName + KEY_LETTERS[digit][letterIndex];
                keyTimes[digit] = now;
                for (int i = 0; i < keyTimes.length; ++i) {
                    if ((i != digit) && (keyTimes[i] != 0)) {
                        keyTimes[i] = 0;
                    }
                }
            } else {
                // Cycling replaces the last character in place, so the name does not get longer.
                ++letterIndex;
                letterIndex %= KEY_LETTERS[digit].length;
                typedName = typedName.substring(0, typedName.length() - 1) + KEY_LETTERS[digit][letterIndex];
                keyTimes[digit] = now;
                for (int i = 0; i < keyTimes.length; ++i) {
                    if ((i != digit) && (keyTimes[i] != 0)) {
                        keyTimes[i] = 0;
                    }
                }
            }
        }
    }

    private void onUpdate() {
    }

    /**
     * Worker loop, one pass per 100 ms: replay a held key, then advance the current screen. It
     * continues while worker refers to this thread.
     */
    public void run() {
        long start = System.currentTimeMillis();
        long delta = 0;
        long limit = 100;
        Thread me = Thread.currentThread();

        while (me == worker) {
            if (keyHeld) {
                ++repeatCounter;
                // repeatCounter counts ticks since the press. The replayed keyPressed resets it
                // again, so a repeat comes every repeatDelay ticks.
                if ((repeatCounter % repeatDelay) == 0) {
                    repeatKey(heldKey);
                }
            }

            switch (screen) {
                case MODE_LOADING:
                    // tick rises by two per pass, once here and once in the else below, so only
                    // the first pass sees 1 and does the setup. The pass that starts at 50 reaches
                    // 51 and leaves the splash, about 2.6 s after start.
                    ++tick;
                    if (tick == 1) {
                        // Splash images, sound, store, solver and the record list are all created
                        // on this first pass, so they are null before it runs.
                        loadImages(MODE_LOADING);
                        refresh();
                        sound = new SoundPlayer();
                        if (soundOn) {
                            sound.playSound(sound.soundSplash);
                        }
                        store = new GameRecordStore(5, 5);
                        solver = new SudokuSolver(this);
                        store.loadGame("SudokuGame", 1);
                        records = store.getBuilds();
                        reloadRecords();
                        hasSave = store.hasSavedGame();
                    }
                    if (tick >= 50) {
                        unloadImages(MODE_LOADING);
                        loadImages(MODE_MENU);
                        screen = MODE_MENU;
                        refresh();
                        // tick is zeroed so the screens that use it next start from 0.
                        tick = 0;
                    } else {
                        ++tick;
                    }
                    break;

                case MODE_PLAY:
                    // During the animation each pass advances one frame. At frame 20, after 2 s,
                    // the animation stops and the board appears.
                    if (animating) {
                        ++animFrame;
                        refresh();
                    }
                    if (animFrame >= 20) {
                        animating = false;
                        animFrame = 0;
                        refresh();
                    }
                    if (!animating) {
                        ++tick;
                        tick %= 10000;
                        // blinkOn flips every 5 ticks (500 ms) for the completed-unit blinking in
                        // paint.
                        if ((tick % 5) == 0) {
                            blinkOn = !blinkOn;
                            refresh();
                        }
                        if (!solvedMode && !animating) {
                            long current = System.currentTimeMillis();
                            // A zero lastSecond becomes the new baseline. Each pass at least 1000
                            // ms after it adds one second, so a long stall adds one second, not
                            // the whole gap.
                            if (lastSecond == 0) {
                                lastSecond = current;
                            }
                            if ((current - lastSecond) >= 1000) {
                                lastSecond = current;
                                ++elapsedSeconds;
                                refresh();
                            }
                        }
                    }
                    break;

                case MODE_PROMPT:
                    if (difficulty >= 0) {
                        // For levels 0 or more, checkSolution enters with tick 0, so the score is
                        // added once and tick 1 blocks further adds.
                        if (confirmCheck && isSolved && tick == 0) {
                            store.addScore(difficulty, elapsedSeconds);
                            ++tick;
                        }
                    } else if (confirmCheck && isSolved) {
                        // A negative difficulty adds no score. The message stays for 30 ticks (3
                        // s), then the main menu returns.
                        ++tick;
                        if (tick >= 30) {
                            unloadImages(MODE_PLAY);
                            loadImages(MODE_MENU);
                            menuCursor = 0;
                            screen = MODE_MENU;
                            tick = 0;
                            refresh();
                        }
                    }
                    break;
            }

            try {
                // Fixed-rate pacing: the target moves 100 ms each pass, and the sleep covers only
                // the time left, which is 0 when behind, so late passes run back to back until
                // they catch up.
                start += limit;
                delta = Math.max(0, start - System.currentTimeMillis());
                Thread.sleep(delta);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles fire on the main menu. Entries that open play swap the menu image set for the play
     * set first.
     */
    private void activateMenuItem() {
        switch (menuCursor) {
            // -2 resumes the game already on the board without changing it.
            case -2:
                unloadImages(MODE_MENU);
                loadImages(MODE_PLAY);
                screen = MODE_PLAY;
                break;

            // -1 loads the stored save when one exists. Without one, this row is the resume entry
            // and the board is kept.
            case -1:
                unloadImages(MODE_MENU);
                loadImages(MODE_PLAY);
                if (hasSave) {
                    store.loadGame("SudokuGame", 0);
                    setupBoard(2);
                }
                screen = MODE_PLAY;
                break;

            case 0:
                // A new game needs a level in 0..4. With a negative levelIndex, fire does nothing
                // until an arrow picks a level.
                if (levelIndex >= 0) {
                    unloadImages(MODE_MENU);
                    loadImages(MODE_PLAY);
                    setupBoard(0);
                    screen = MODE_PLAY;
                }
                break;

            case 1:
                // The list keeps the menu images. reloadRecords also resets listPage to 0.
                screen = MODE_LIST;
                reloadRecords();
                break;

            case 2:
                setupCursor = 0;
                screen = MODE_SETTINGS;
                break;

            case 3:
                unloadImages(MODE_MENU);
                loadImages(MODE_HELP);
                helpPage = 0;
                screen = MODE_HELP;
                break;

            case 4:
                unloadImages(MODE_MENU);
                rankCursor = 0;
                loadImages(MODE_RANK);
                screen = MODE_RANK;
                break;

            case 5:
                // Exit hands control to the midlet's destroyApp.
                midlet.destroyApp(true);
                break;
        }
    }

    /**
     * Each int in puzzle encodes one column x = i in nine decimal digits, the first digit being y
     * = 0: 530070000 gives board[i][0] = 5, board[i][1] = 3 and so on. Digits are taken from the
     * end into j = 8 down to 0, so a leading zero just makes the number shorter. Each array entry
     * is divided down to 0 in place, and userBoard gets the same givens.
     */
    private void loadPuzzle(int[] puzzle, int[] solution) {
        for (int i = 0; i < puzzle.length; ++i) {
            for (int j = 8; j >= 0; --j) {
                this.board[i][j] = puzzle[i] % 10;
                userBoard[i][j] = this.board[i][j];
                puzzle[i] /= 10;
            }
        }
        for (int i = 0; i < solution.length; ++i) {
            for (int j = 8; j >= 0; --j) {
                this.solution[i][j] = solution[i] % 10;
                solution[i] /= 10;
            }
        }
    }

    /**
     * Mode 0 starts a new puzzle, 1 restarts the current one, and 2 loads from the store's
     * getters. Each mode ends by putting the cursor on (0, 0), clearing reveal-all and the
     * selection, and starting the board animation.
     */
    private void setupBoard(int mode) {
        switch (mode) {
            // There is no break here: after drawing, shuffling and rotating, case 0 runs into case
            // 1, which copies the final board into userBoard, clears marks and notes, and zeroes
            // the clock. Rotation moves only board and solution, so this copy is what aligns
            // userBoard with them.
            case 0:
                SudokuPuzzles puzzles = new SudokuPuzzles();
                difficulty = levelIndex;
                // Picks a random row of the chosen level from SudokuPuzzles.
                int puzzleIndex = Math.abs(rng.nextInt()) % puzzles.getRowCount(difficulty);
                int[] puzzle = puzzles.getPuzzle(difficulty, puzzleIndex);
                int[] solution = puzzles.getSolution(difficulty, puzzleIndex);
                clearBoard();
                loadPuzzle(puzzle, solution);
                shuffleDigits();
                rotateBoard();

            case 1:
                for (int i = 0; i < board.length; ++i) {
                    for (int j = 0; j < board[i].length; ++j) {
                        userBoard[i][j] = board[i][j];
                        conflicts[i][j] = 0;
                        for (int k = 0; k < notes[i][j].length; ++k) {
                            notes[i][j][k] = 0;
                        }
                    }
                }
                elapsedSeconds = 0;
                break;

            case 2:
                // Grids are read from stored text. Elapsed seconds come from store.getTime() and
                // the level from store.getLevel(); each is left at 0 when unparsable.
                parseBoards(store.getPuzzle(), store.getSolution(), store.getCurrent());

                elapsedSeconds = 0;
                try {
                    elapsedSeconds = Long.parseLong(store.getTime());
                } catch (Exception e) {
                }

                levelIndex = 0;
                try {
                    levelIndex = Integer.parseInt(store.getLevel());
                } catch (Exception e) {
                }

                difficulty = levelIndex;

                // Conflict marks are rebuilt from the loaded player entries.
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < 9; ++j) {
                        if ((userBoard[i][j] != 0) && (board[i][j] == 0)) {
                            updateCell(i, j);
                        }
                    }
                }
                break;
        }

        cursorX = 0;
        cursorY = 0;
        // Computes candidates for the start cell, or blocks the strip if that cell is a given.
        if ((board[cursorX][cursorY] == 0) && autoNote) {
            computeCandidates(cursorX, cursorY);
            cursorBlocked = false;
        } else {
            cursorBlocked = true;
        }

        noteToggle = false;
        solvedMode = false;
        clearSelection();
        // It adds the resume entry to the main menu and enables the conflict rebuild in
        // changeOption.
        gameInProgress = true;
        // The animation hides the board and blocks play keys for about 2 s.
        animating = true;
        animFrame = 0;
        refresh();
    }

    /**
     * direction matters only for the background row: -1 steps back, and 0 or 1 step forward.
     */
    private void changeOption(int direction) {
        switch (setupCursor) {
            case 0:
                soundOn = !soundOn;
                break;
            case 1:
                highlightOn = !highlightOn;
                // While highlighting was off, updateCell marked nothing, so the marks are stale.
                // refreshConflicts alone could not find conflicts that arose meanwhile, so every
                // player entry is checked again. This only happens while a game is in progress
                // (gameInProgress).
                if (gameInProgress && highlightOn) {
                    clearConflicts();
                    for (int i = 0; i < 9; ++i) {
                        for (int j = 0; j < 9; ++j) {
                            if ((userBoard[i][j] != 0) && (board[i][j] == 0)) {
                                updateCell(i, j);
                            }
                        }
                    }
                }
                break;
            case 2:
                autoNote = !autoNote;
                break;
            case 3:
                // bgIndex wraps within 0..2, and the new image replaces bgImg at once for both
                // menu and play.
                if (direction >= 0) {
                    bgIndex = (bgIndex + 1) % 3;
                } else {
                    --bgIndex;
                    if (bgIndex < 0) {
                        bgIndex = 2;
                    }
                }
                try {
                    bgImg = Image.createImage("/images/bg" + (bgIndex + 1) + ".png");
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * In-game menu items, gameMenuCursor 0..7: back, reveal cell, reveal all, check, save game,
     * save as record, restart, main menu.
     */
    private void activateGameMenu() {
        switch (gameMenuCursor) {
            case 0:
                screen = MODE_PLAY;
                break;

            case 1:
                // Reveals only a non-given cell, adds 30 seconds and returns to play, running the
                // same conflict and unit checks as a typed digit. On a given, the menu stays open.
                if (board[cursorX][cursorY] == 0) {
                    userBoard[cursorX][cursorY] = solution[cursorX][cursorY];
                    updateCell(cursorX, cursorY);
                    highlightLines(cursorX, cursorY);
                    elapsedSeconds += 30;
                    screen = MODE_PLAY;
                }
                break;

            case 2:
                // Fills each cell from solution. solvedMode then stops the clock and limits input
                // to leaving.
                solvedMode = true;
                for (int i = 0; i < userBoard.length; ++i) {
                    for (int j = 0; j < userBoard[i].length; ++j) {
                        userBoard[i][j] = solution[i][j];
                    }
                }
                screen = MODE_PLAY;
                break;

            case 3:
                checkSolution();
                break;

            case 4:
                promptSave();
                break;

            case 5:
                // 30 records is the limit, so a record must be deleted first. nextScreen MODE_PLAY
                // returns the player to this game afterwards.
                if (recordCount == 30) {
                    buttonCursor = 0;
                    nameFocus = 0;
                    typedName = "";
                    nextScreen = MODE_PLAY;
                    screen = MODE_DELETE;
                    deleteCursor = 0;
                    reloadRecords();
                } else {
                    buttonCursor = 0;
                    nameFocus = 0;
                    typedName = "";
                    nextScreen = MODE_PLAY;
                    screen = MODE_NAME;
                }
                break;

            case 6:
                confirmRestart = true;
                confirmCheck = false;
                tick = 0;
                buttonCursor = 0;
                screen = MODE_PROMPT;
                break;

            case 7:
                unloadImages(MODE_PLAY);
                loadImages(MODE_MENU);
                screen = MODE_MENU;
                break;
        }
    }

    /**
     * Compares the non-given cells with solution. The break leaves only the inner loop, but
     * isSolved stays false once cleared. A solved board clears gameInProgress and resets
     * menuCursor, the sounds follow soundOn, and tick 0 lets run add the score once.
     */
    private void checkSolution() {
        confirmCheck = true;
        isSolved = true;
        confirmRestart = false;

        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                if ((board[i][j] == 0) && (userBoard[i][j] != solution[i][j])) {
                    isSolved = false;
                    break;
                }
            }
        }

        buttonCursor = 0;
        tick = 0;

        if (isSolved) {
            gameInProgress = false;
            menuCursor = 0;
            if (soundOn) {
                sound.playSound(sound.soundSuccess);
            }
        } else if (soundOn) {
            sound.playSound(sound.soundFail);
        }
        screen = MODE_PROMPT;
    }

    /**
     * Asks before writing the save; confirmSelection does the write when yes is chosen.
     */
    private void promptSave() {
        confirmCheck = false;
        confirmRestart = false;
        confirmSave = true;
        buttonCursor = 0;
        tick = 0;
        screen = MODE_PROMPT;
    }

    /**
     * Stores the grid in the first free slot (the first zero in recordIds) with id recordCount +
     * 1, making it the newest record. Every caller goes to MODE_DELETE first when 30 records exist,
     * so a slot is free here.
     */
    private void saveRecord(int target) {
        // slot stays 0 if no zero id is found.
        int slot = 0;
        for (int i = 0; i < recordIds.length; ++i) {
            if (recordIds[i] == 0) {
                slot = i;
                break;
            }
        }

        String record = "" + (recordCount + 1) + "," + typedName;
        // records has one entry per slot ever used. When it is longer than recordCount, a freed
        // slot exists and is reused. Otherwise the entry is appended at index recordCount, which
        // is also the first zero slot.
        if (recordCount < records.size()) {
            records.setElementAt(record, slot);
        } else {
            records.addElement(record);
        }

        store.setBuilds(records);
        // board is passed both as the puzzle grid and as the current grid. The list is then
        // re-read from the store.
        store.saveBuild(true, recordCount + 1, typedName, slot, board, solution, board, 0, -1);
        records = store.getBuilds();
        reloadRecords();

        if (target == MODE_MENU) {
            unloadImages(MODE_PLAY);
        }
        if (target == MODE_MENU) {
            loadImages(MODE_MENU);
        }
        screen = target;
    }

    /**
     * buttonCursor 0 is yes and 1 is no. The flags are checked in the order confirmRestart,
     * confirmCheck, confirmSave, so the first one set wins.
     */
    private void confirmSelection() {
        if (buttonCursor == 0) {
            if (confirmRestart) {
                // Restart keeps the givens and clears entries, notes, marks and the clock through
                // setupBoard(1).
                setupBoard(1);
                screen = MODE_PLAY;
                confirmRestart = false;
                return;
            }
            if (confirmCheck) {
                // Yes after a solved check goes to naming the puzzle as a record, through the
                // delete list when 30 records exist. Yes after a failed check goes back to play.
                if (isSolved) {
                    if (recordCount == 30) {
                        buttonCursor = 0;
                        nameFocus = 0;
                        typedName = "";
                        nextScreen = MODE_MENU;
                        screen = MODE_DELETE;
                        deleteCursor = 0;
                        reloadRecords();
                    } else {
                        buttonCursor = 0;
                        nameFocus = 0;
                        typedName = "";
                        nextScreen = MODE_MENU;
                        screen = MODE_NAME;
                    }
                } else {
                    screen = MODE_PLAY;
                }
                confirmCheck = false;
                return;
            }
            if (confirmSave) {
                // Writes board, solution, userBoard, the clock and the level under the same name
                // and index that menu row -1 loads from.
                store.saveGame("SudokuGame", 0, board, solution, userBoard, elapsedSeconds, difficulty);
                screen = MODE_PLAY;
                confirmSave = false;
                return;
            }
        } else {
            // No on the restart question returns to the game menu.
            if (confirmRestart) {
                screen = MODE_GAME_MENU;
                confirmRestart = false;
                return;
            }
            // No after either check goes to the main menu. Only the solved case clears
            // gameInProgress here, which checkSolution has already done.
            if (confirmCheck) {
                if (isSolved) {
                    unloadImages(MODE_PLAY);
                    gameInProgress = false;
                    loadImages(MODE_MENU);
                    screen = MODE_MENU;
                    menuCursor = 0;
                } else {
                    unloadImages(MODE_PLAY);
                    loadImages(MODE_MENU);
                    screen = MODE_MENU;
                    menuCursor = 0;
                }
                confirmCheck = false;
                return;
            }
            if (confirmSave) {
                screen = MODE_PLAY;
                confirmSave = false;
                return;
            }
        }
    }

    /**
     * Rebuilds the slot tables, the list order, recordCount and the paging from records, and
     * resets listPage to 0.
     */
    private void reloadRecords() {
        for (int i = 0; i < recordIds.length; ++i) {
            recordIds[i] = 0;
            recordNames[i] = "";
        }

        for (int i = 0; i < recordOrder.length; ++i) {
            recordOrder[i] = 0;
        }

        listPage = 0;

        // Each entry is "id,name", and its index in records is the store slot.
        for (int i = 0; i < records.size(); ++i) {
            String[] fields = GameRecordStore.splitCsv((String) records.elementAt(i));
            recordIds[i] = Integer.parseInt(fields[0]);
            recordNames[i] = fields[1];
        }

        // newest record first; slot 0 is reserved for the "new" entry
        int counter = 1;
        // Ids are searched from 30 down, so position 1 gets the slot holding the highest id,
        // stored as slot + 1. For example, ids {2, 0, 1} by slot give recordOrder[1] = 1 and
        // recordOrder[2] = 3.
        for (int i = 29; i >= 0; --i) {
            for (int j = 0; j < recordIds.length; ++j) {
                if (recordIds[j] == (i + 1)) {
                    recordOrder[counter++] = j + 1;
                    break;
                }
            }
        }

        recordCount = 0;
        // recordCount becomes the highest id present; for ids {2, 0, 1} it is 2.
        for (int i = 0; i < 30; ++i) {
            for (int j = 0; j < recordIds.length; ++j) {
                if (recordIds[j] == (i + 1)) {
                    recordCount = i + 1;
                    break;
                }
            }
        }

        // Counts the rows that fit below y = 40 with one row spare, using the fixed 320 height:
        // with fontHeight 16, (320 - 40 - 18) / 18 = 14. pageCount covers recordCount + 1
        // positions, so 20 records give 21 positions and 2 pages.
        rowsPerPage = (getHeight() - 40 - (fontHeight + 2)) / (fontHeight + 2);
        pageCount = (recordCount + 1) / rowsPerPage;
        if (((recordCount + 1) % rowsPerPage) != 0) {
            ++pageCount;
        }
    }

    /**
     * Checks an edited puzzle before it is named. Any conflict (hasConflict) or fewer than 20
     * givens shows a prompt and stops there. Otherwise solving is set and the board goes to
     * solver.solve.
     */
    private void checkCompletion() {
        givenCount = 0;
        hasConflict = false;

        for (int i = 0; i < board.length; ++i) {
            for (int j = 0; j < board[i].length; ++j) {
                if (board[i][j] != 0) {
                    ++givenCount;
                }
                // Any marked cell counts, because the editor marks givens directly.
                if (!hasConflict && conflicts[i][j] != 0) {
                    hasConflict = true;
                }
            }
        }

        rejected = false;
        solving = false;

        if (hasConflict || givenCount < 20) {
            rejected = true;
        }
        if (rejected) {
            return;
        }

        solving = true;
        // While solving stays set, the editor keys can only stop the solver.
        solver.solve(board);
    }

    /**
     * index is a list position. recordOrder maps it to slot + 1, and the slot is the store index of
     * the record's grids. Position 0 is the new-puzzle entry and is handled before this is
     * reached.
     */
    public void loadRecord(int index) {
        // clearBoard empties the notes and conflict marks, which parseBoards does not touch.
        int slot = recordOrder[index] - 1;
        clearBoard();
        store.loadGame("SudokuBuild", slot);
        setupBoard(2);
        unloadImages(MODE_MENU);
        loadImages(MODE_PLAY);
        screen = MODE_PLAY;
        refresh();
    }

    /**
     * Keeps the array it is given instead of copying into it, so later writes such as clearBoard
     * go into sol itself.
     */
    public void setSolution(int[][] sol) {
        solution = sol;
    }

    /**
     * false opens name entry, going through the delete list first when 30 records already exist.
     * true, while solving is still set, makes paint show promptImgs[3].
     */
    public void setRejected(boolean state) {
        rejected = state;
        if (!rejected) {
            if (recordCount == 30) {
                buttonCursor = 0;
                nameFocus = 0;
                typedName = "";
                nextScreen = MODE_MENU;
                screen = MODE_DELETE;
                deleteCursor = 0;
                reloadRecords();
            } else {
                buttonCursor = 0;
                nameFocus = 0;
                typedName = "";
                nextScreen = MODE_MENU;
                screen = MODE_NAME;
            }
        }
        refresh();
    }

    /**
     * Removes the record at list position position. Higher ids shift down by one so ids stay 1..n.
     * Every slot keeps its place in records, the freed one with id 0, so each record stays beside
     * its grids in the store and a new record can take the freed slot. reloadRecords then
     * recomputes recordCount, which the callers use to clamp page and cursor.
     */
    private void deleteRecord(int position) {
        // recordOrder[position] - 1 is the slot. For example, ids 1, 2, 3 with id 2 deleted become
        // 1, 0, 2.
        int id = recordIds[recordOrder[position] - 1];
        recordIds[recordOrder[position] - 1] = 0;
        recordNames[recordOrder[position] - 1] = "";

        for (int i = 0; i < recordIds.length; ++i) {
            if (recordIds[i] > id) {
                --recordIds[i];
            }
        }

        // Each slot's entry is rewritten, since the shifted ids change entries beyond the deleted
        // one.
        for (int i = 0; i < records.size(); ++i) {
            String entry = "" + recordIds[i] + "," + recordNames[i];
            records.setElementAt(entry, i);
        }

        store.setBuilds(records);
        // The freed slot is written with false, id 0 and an empty name.
        store.saveBuild(false, 0, "", recordOrder[position] - 1, board, solution, userBoard, 0, -1);
        reloadRecords();
    }

    /**
     * Formats a time as hh:mm:ss with two digits each; hours keep only their last two digits, so
     * 100 hours shows as 00. For example, 3725 s gives 01:02:05.
     */
    private String formatTime(long seconds) {
        String hours = "00";
        String minutes = "00";
        // Prefixing "00" and keeping the last two characters zero-pads: 5 becomes "005" and then
        // "05".
        String secs = "00" + (seconds % 60);
        secs = secs.substring(secs.length() - 2, secs.length());

        long minuteVal = seconds / 60;
        if (minuteVal > 0) {
            minutes = "00" + (minuteVal % 60);
            minutes = minutes.substring(minutes.length() - 2, minutes.length());

            long hourVal = minuteVal / 60;
            if (hourVal > 0) {
                hours = "00" + hourVal;
                hours = hours.substring(hours.length() - 2, hours.length());
            }
        }

        return hours + ":" + minutes + ":" + secs;
    }

    /**
     * Zeroes all four grids and each cell's notes before a board is loaded or edited.
     */
    private void clearBoard() {
        for (int i = 0; i < board.length; ++i) {
            for (int j = 0; j < board[i].length; ++j) {
                board[i][j] = 0;
                solution[i][j] = 0;
                userBoard[i][j] = 0;
                conflicts[i][j] = 0;
                for (int k = 0; k < notes[i][j].length; ++k) {
                    notes[i][j][k] = 0;
                }
            }
        }
    }

    /**
     * Reads three text grids of the same format into board (and userBoard), solution and
     * userBoard. '|', '-' and '+' are skipped as separators, digits and '.' are cells, and any
     * other character is skipped without taking a cell. Cells fill along x first and wrap to the
     * next y after nine, so the text reads row by row.
     */
    private void parseBoards(String puzzleStr, String solutionStr, String current) {
        int x = 0;
        int y = 0;
        while (puzzleStr.length() != 0) {
            String ch = puzzleStr.substring(0, 1);
            if (ch.startsWith("|") || ch.startsWith("-") || ch.startsWith("+")) {
                puzzleStr = puzzleStr.substring(1);
            } else {
                boolean numeric = false;
                for (int i = 0; i < 10; ++i) {
                    if (ch.startsWith("" + i)) {
                        numeric = true;
                        break;
                    }
                }
                // '.' counts as a cell. parseInt fails on it and leaves value 0, an empty cell.
                if (!numeric && ch.startsWith(".")) {
                    numeric = true;
                }

                if (numeric) {
                    int value = 0;
                    try {
                        value = Integer.parseInt(ch);
                    } catch (Exception e) {
                    }

                    // The puzzle text fills userBoard too, so the givens are in place before the
                    // third text overwrites it.
                    board[x][y] = value;
                    userBoard[x][y] = value;
                    ++x;
                    if ((x % 9) == 0) {
                        x = 0;
                        ++y;
                    }
                }
                puzzleStr = puzzleStr.substring(1);
            }
        }

        x = 0;
        y = 0;
        while (solutionStr.length() != 0) {
            String ch = solutionStr.substring(0, 1);
            if (ch.startsWith("|") || ch.startsWith("-") || ch.startsWith("+")) {
                solutionStr = solutionStr.substring(1);
            } else {
                boolean numeric = false;
                for (int i = 0; i < 10; ++i) {
                    if (ch.startsWith("" + i)) {
                        numeric = true;
                        break;
                    }
                }
                if (!numeric && ch.startsWith(".")) {
                    numeric = true;
                }

                if (numeric) {
                    int value = 0;
                    try {
                        value = Integer.parseInt(ch);
                    } catch (Exception e) {
                    }

                    solution[x][y] = value;
                    ++x;
                    if ((x % 9) == 0) {
                        x = 0;
                        ++y;
                    }
                }
                solutionStr = solutionStr.substring(1);
            }
        }

        x = 0;
        y = 0;
        while (current.length() != 0) {
            String ch = current.substring(0, 1);
            if (ch.startsWith("|") || ch.startsWith("-") || ch.startsWith("+")) {
                current = current.substring(1);
            } else {
                boolean numeric = false;
                for (int i = 0; i < 10; ++i) {
                    if (ch.startsWith("" + i)) {
                        numeric = true;
                        break;
                    }
                }
                if (!numeric && ch.startsWith(".")) {
                    numeric = true;
                }

                if (numeric) {
                    int value = 0;
                    try {
                        value = Integer.parseInt(ch);
                    } catch (Exception e) {
                    }

                    // The third text overwrites userBoard cell by cell with the player's grid,
                    // givens included.
                    userBoard[x][y] = value;
                    ++x;
                    if ((x % 9) == 0) {
                        x = 0;
                        ++y;
                    }
                }
                current = current.substring(1);
            }
        }
    }

    /**
     * Relabels the digits with a random permutation of 1..9 across board, userBoard and solution;
     * a Sudoku stays valid under relabelling. mapping[d - 1] is the new digit for d, so mapping[2]
     * = 7 turns each 3 into 7, and 0 stays 0.
     */
    private void shuffleDigits() {
        Vector pool = new Vector();
        int[] mapping = new int[9];

        for (int i = 1; i < 10; ++i) {
            pool.addElement("" + i);
            mapping[i - 1] = 0;
        }

        for (int i = 0; i < 9; ++i) {
            // Draws without replacement, so mapping ends as a permutation. The remainder's
            // absolute value lies in 0..size-1.
            int index = Math.abs(rng.nextInt() % pool.size());
            mapping[i] = Integer.parseInt((String) pool.elementAt(index));
            pool.removeElementAt(index);
        }

        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                int value = board[i][j];
                int solVal = solution[i][j];
                if (value != 0) {
                    board[i][j] = mapping[value - 1];
                    userBoard[i][j] = mapping[value - 1];
                }
                if (solVal != 0) {
                    solution[i][j] = mapping[solVal - 1];
                }
            }
        }
    }

    /**
     * Turns board and solution by 0-3 quarter turns, each moving (x, y) to (8 - y, x): (0, 0) goes
     * to (8, 0), and (8, 0) goes to (8, 8). Rows become columns and boxes map to boxes, so a valid
     * grid stays valid; userBoard is recopied by setupBoard's case 1.
     */
    private void rotateBoard() {
        int rotation = Math.abs(rng.nextInt()) % 4;
        if (rotation == 0) {
            return;
        }

        for (int i = 0; i < rotation; ++i) {
            // Uses a fresh grid for each turn, since writing in place would overwrite cells that
            // have not been moved yet.
            int[][] newBoard = new int[9][9];
            int[][] newSolution = new int[9][9];

            for (int x = 0; x < newBoard.length; ++x) {
                for (int y = 0; y < newBoard[x].length; ++y) {
                    int newX = 8 - y;
                    int newY = x;
                    newBoard[newX][newY] = board[x][y];
                    newSolution[newX][newY] = solution[x][y];
                }
            }

            for (int x = 0; x < board.length; ++x) {
                for (int y = 0; y < board[x].length; ++y) {
                    board[x][y] = 0;
                    solution[x][y] = 0;
                }
            }

            for (int x = 0; x < newBoard.length; ++x) {
                for (int y = 0; y < newBoard[x].length; ++y) {
                    board[x][y] = newBoard[x][y];
                    solution[x][y] = newSolution[x][y];
                }
            }
        }
    }

    /**
     * Marks conflicts for the cell just changed. In play, an empty cell or disabled highlighting
     * skips marking. Emptying a cell with highlighting on still refreshes, so stale partners are
     * released. While editing a puzzle (MODE_EDIT) marking always runs.
     */
    private void updateCell(int x, int y) {
        if (screen != MODE_EDIT) {
            if (userBoard[x][y] == 0 || !highlightOn) {
                if (highlightOn) {
                    refreshConflicts();
                }
                return;
            }
        }

        // Marks the changed cell and its matching peers; refreshConflicts then re-checks the cells
        // marked before, so pairs broken by this change lose their marks.
        markRowColConflicts(x, y, 1);
        markBoxConflicts(x, y, 1);
        // Marks laid from an empty cell in the editor drop away here, because refreshConflicts
        // re-marks only from cells that hold a digit.
        refreshConflicts();

        // A conflicting digit plays the error sound and suppresses the success sound in the
        // highlightLines call that follows.
        if (conflicts[x][y] != 0) {
            suppressSound = true;
            if (soundOn) {
                sound.playSound(sound.soundWrong);
            }
        }
    }

    /**
     * Rebuilds the marks starting from the cells marked before. Two 5s in a row are both marked;
     * when one becomes 3, updateCell marks the 3's matches, and here the other 5 is re-checked,
     * finds no partner and stays clear. Unmarked cells are not re-checked, so a new conflict must
     * first be marked from the cell that made it.
     */
    private void refreshConflicts() {
        // Snapshot first, because clearConflicts wipes conflicts and the loop below needs the old
        // marks to know which cells to re-check.
        int[][] old = new int[9][9];
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                old[i][j] = conflicts[i][j];
            }
        }

        clearConflicts();

        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                // A cell with no digit is not re-checked, so a mark that only an empty cell would
                // get is dropped.
                if (old[i][j] != 0 && (userBoard[i][j] != 0 || board[i][j] != 0)) {
                    markRowColConflicts(i, j, 1);
                    markBoxConflicts(i, j, 1);
                }
            }
        }
    }

    /**
     * selX, selY and selBox survive only if every cell of that x line, y line or box is
     * filled. paint then blinks those units and soundRight plays. The box number is x / 3 +
     * (y / 3) * 3, so x = 4, y = 7 gives 1 + 2 * 3 = 7.
     */
    private void highlightLines(int x, int y) {
        selX = x;
        selY = y;
        selBox = (x / 3) + (y / 3) * 3;

        for (int i = 0; i < 9; ++i) {
            try {
                if (userBoard[i][y] == 0) {
                    selY = -1;
                }
            } catch (Exception e) {
                System.out.println("setSelectLine Err: x = " + i + " " + e.getMessage());
            }
            try {
                if (userBoard[x][i] == 0) {
                    selX = -1;
                }
            } catch (Exception e) {
                System.out.println("setSelectLine Err: y = " + i + " " + e.getMessage());
            }
        }

        try {
            int boxX = x / 3;
            int boxY = y / 3;
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 3; ++j) {
                    try {
                        if (userBoard[boxX * 3 + i][boxY * 3 + j] == 0) {
                            selBox = -1;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("setSelectNine Err:" + e.getMessage());
        }

        // The success sound plays when any unit is complete, unless updateCell flagged a conflict.
        // The flag is cleared either way.
        if (((selX != -1) || (selY != -1) || (selBox != -1)) && !suppressSound) {
            if (soundOn) {
                sound.playSound(sound.soundRight);
            }
        }
        suppressSound = false;
    }

    /**
     * Stops the blink. In play, the soft keys, * , # and the arrows call it before acting.
     */
    private void clearSelection() {
        selX = -1;
        selY = -1;
        selBox = -1;
    }

    private void clearConflicts() {
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                conflicts[i][j] = 0;
            }
        }
    }

    /**
     * Builds the candidate strip for (x, y). candidates starts as {0, 1, ..., 9}, and every
     * digit found elsewhere in the cell's lines or box is zeroed. The nonzero entries are then the
     * candidates; entry 0 is always 0 and never drawn.
     */
    private void computeCandidates(int x, int y) {
        for (int i = 0; i < candidates.length; ++i) {
            candidates[i] = i;
        }

        for (int i = 0; i < 9; ++i) {
            try {
                // The cell's own value is skipped, so a filled cursor cell keeps its digit in the
                // strip unless it appears elsewhere.
                if (i != x && userBoard[i][y] != 0) {
                    candidates[userBoard[i][y]] = 0;
                }
            } catch (Exception e) {
                System.out.println("setSelectLine Err: x = " + i + " " + e.getMessage());
            }
            try {
                if (i != y && userBoard[x][i] != 0) {
                    candidates[userBoard[x][i]] = 0;
                }
            } catch (Exception e) {
                System.out.println("setSelectLine Err: y = " + i + " " + e.getMessage());
            }
        }

        try {
            int boxX = x / 3;
            int boxY = y / 3;
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 3; ++j) {
                    try {
                        // Box cells sharing the row or column are skipped here, since the line
                        // scans above already covered them.
                        if (boxX * 3 + i != x && boxY * 3 + j != y && userBoard[boxX * 3 + i][boxY * 3 + j] != 0) {
                            candidates[userBoard[boxX * 3 + i][boxY * 3 + j]] = 0;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("setSelectNine Err:" + e.getMessage());
        }
    }

    /**
     * Sets state on (x, y) and on each cell in its row or column whose given or player digit
     * equals userBoard[x][y]. Each call shown passes 1.
     */
    private void markRowColConflicts(int x, int y, int state) {
        try {
            for (int i = 0; i < 9; ++i) {
                try {
                    if (i != x && (board[i][y] == userBoard[x][y] || userBoard[i][y] == userBoard[x][y])) {
                        conflicts[x][y] = state;
                        conflicts[i][y] = state;
                    }
                } catch (Exception e) {
                    System.out.println("removeNoLine Err: x = " + i + " " + e.getMessage());
                }
                try {
                    if (i != y && (board[x][i] == userBoard[x][y] || userBoard[x][i] == userBoard[x][y])) {
                        conflicts[x][y] = state;
                        conflicts[x][i] = state;
                    }
                } catch (Exception e) {
                    System.out.println("removeNoLine Err: y = " + i + " " + e.getMessage());
                }
            }
        } catch (Exception e) {
            System.out.println("removeNoLine Err:" + e.getMessage());
        }
    }

    /**
     * Applies the same test over the 3x3 box of (x, y), skipping only (x, y) itself. Row and
     * column peers inside the box are checked again and get the same marks.
     */
    private void markBoxConflicts(int x, int y, int state) {
        try {
            int boxX = x / 3;
            int boxY = y / 3;
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 3; ++j) {
                    try {
                        if ((boxX * 3 + i != x || boxY * 3 + j != y) && (board[boxX * 3 + i][boxY * 3 + j] == userBoard[x][y] || userBoard[boxX * 3 + i][boxY * 3 + j] == userBoard[x][y])) {
                            conflicts[x][y] = state;
                            conflicts[boxX * 3 + i][boxY * 3 + j] = state;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("removeNoNine Err:" + e.getMessage());
        }
    }

    /**
     * Layout is computed for a fixed 240x320 screen whatever the device. paint's centering,
     * reloadRecords' row count and drawSprite's clip reset all use these values.
     */
    public int getHeight() {
        return 320;
    }

    public int getWidth() {
        return 240;
    }
}
