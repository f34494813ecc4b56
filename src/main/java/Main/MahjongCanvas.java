package Main;

import cards.GameScene;

import menu.GameOptions;
import menu.MenuScreen;
import menu.SoundPlayer;
import menu.TextBox;

import engine.gfx.sprite.AnimSprite;
import engine.gfx.core.ResourceLoader;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main MIDP Canvas driving the Mahjong midlet.
 *
 * Manages the logo intro, the sound prompt, staged resource loading, the main menu,
 * the mode and stage selection screens and the running game.  A dedicated background
 * {@link Thread} (see {@code run()}) executes per-state logic and throttles itself
 * to about 100 ms per tick.
 *
 * <h3>State machine</h3>
 *
 * <table border="1">
 *   <tr><td>Value</td><td>Constant</td><td>Description</td></tr>
 *   <tr><td>0</td><td>{@link #screenIntro}</td>  <td>Logo animation on launch</td></tr>
 *   <tr><td>1</td><td>{@link #screenLoad}</td>   <td>Asset loading with progress bar</td></tr>
 *   <tr><td>2</td><td>{@link #screenMenu}</td>   <td>Main menu</td></tr>
 *   <tr><td>3</td><td>{@link #screenPlay}</td>   <td>Running game (delegates to {@link GameScene})</td></tr>
 *   <tr><td>5</td><td>{@link #screenSoundPrompt}</td> <td>Sound-enable prompt before the intro</td></tr>
 *   <tr><td>22</td><td>{@link #screenModeSelect}</td><td>Two-button mode selection</td></tr>
 *   <tr><td>222</td><td>{@link #screenStagePicker}</td> <td>Stage picker with scrolling descriptions</td></tr>
 * </table>
 */
public class MahjongCanvas extends Canvas implements Runnable {

    /** {@code true} until the first loading pass has completed. */
    boolean firstRun = true;

    /** Current screen state. */
    private int state;

    // ---- State constants ----

    /** Screen state: showing the animated logo intro. */
    private final int screenIntro = 0;

    /** Screen state: loading assets from JAR resources. */
    private final int screenLoad = 1;

    /** Screen state: main menu. */
    private final int screenMenu = 2;

    /** Screen state: sound-enable prompt. */
    private final int screenSoundPrompt = 5;

    /** Screen state: two-button mode selection. */
    private final int screenModeSelect = 22;

    /** Screen state: stage picker. */
    private final int screenStagePicker = 222;

    /** Screen state: active game (delegated to {@link GameScene}). */
    private final int screenPlay = 3;

    /** Back-reference to the MIDlet. */
    private MJ13MIDlet midlet;

    /** Main menu instance. */
    private MenuScreen menu;

    /** Frame sprite drawn on the stage picker. */
    private AnimSprite tileSprite;

    /** X origin of the stage selection arrow. */
    private int tileX;

    /** Horizontal pixel step between adjacent stage entries. */
    private int tileW;

    /** Animated selection arrow sprite. */
    private AnimSprite arrowSprite;

    /** Current animation frame of {@link #arrowSprite}; wraps after 100. */
    private int arrowFrame;

    /** Sprite set loaded from the menu bundle and handed to the menu. */
    public static AnimSprite titleSprite;

    /** Game options; created once during loading. */
    public static GameOptions gameOptions;

    /** Sound player. */
    public static SoundPlayer sound;

    /** Running game scene. */
    private GameScene gameScene;

    /** Loading screen background (index 0) and progress bar segment (index 1). */
    public static Image[] bgImages;

    /** Width of one progress bar segment. */
    public static int segmentWidth;

    /** Number of progress bar segments needed to span the screen width. */
    public static int segmentCount;

    /** Current loading stage; also used as the loading progress percentage. */
    public static int loadStep;

    /**
     * Menu background, also drawn on the sound prompt and passed to the menu at load stage 45.
     */
    public static Image backgroundImage;

    public static Image buttonImage;

    public static Image titleImage;

    public static Image labelImage;

    /** Images of the mode selection screen. */
    public static Image[] menuImages;

    public final int screenSetup = 4;

    /** Prompt image shown on the sound-enable screen. */
    Image soundAskImage;

    /** Mode selection buttons: left x, right x, y, width, height. */
    private int[] buttonBounds;

    /**
     * Bundle holding the loading background and the progress bar segment.
     */
    public static final String DATA_LOAD_PATH = "/DataLoad";

    private static final String DATA_MENU_PATH = "/DataMenu";

    /**
     * Game resource bundle path.
     */
    public static final String DATA_GAME_PATH = "/DataGame";

    /** Shared resource bundle loader. */
    public static ResourceLoader resources;

    /** Sound resource names. */
    public static String[] soundNames = new String[]{"dialog0", "majiang0", "momo0", "menu", "sound1"};

    /** Dialog text box handed to the menu. */
    public static TextBox dialogBox;

    /** Menu texts from the {@code /MenuHelp} bundle. */
    String[] menuLabels;

    /** Selected button on the mode selection screen (7 or 8). */
    private int menuSelection;

    /** Tick counter of the mode selection screen; wraps after 100. */
    private int idleTicks;

    /** Description text boxes of the stage picker, one per stage. */
    TextBox[] textBoxes;

    /** Whether the game has been left through the game scene, so the menu music is resumed. */
    private boolean gameFinished;

    /** Layout parameters from the {@code /MenuHelp} resource. */
    public static short[] layoutData;

    /** Anchor x of the stage picker sprites. */
    private int cursorBaseX;

    /** Anchor y of the stage picker sprites. */
    private int cursorBaseY;

    /** Per-stage picture bounds: {@code [x, y, width, height]}. */
    private int[][] tileBounds;

    /** Per-stage description text bounds: {@code [x, y, width, height]}. */
    private int[][] textBounds;

    /** Per-stage number of reveal bands (height / scrollStep, rounded up). */
    private int[] tileRowCounts;

    /** Stage under the selection arrow (0–3). */
    private int selectedIndex = 0;

    /** Stage whose description is currently shown (0–3). */
    private int activeIndex = 0;

    /** Height of one reveal band. */
    private int scrollStep;

    /** Current reveal offset within a band (0 to {@link #scrollStep}). */
    private int scrollOffset;

    /** Reveal offset change per tick. */
    private int scrollSpeed;

    /** Stage descriptions from the {@code /TextIntro} bundle. */
    private String[] introTexts;

    /** 0 while revealing the description, 1 while hiding it before switching stage. */
    private int scrollDirection;

    private final int firstCursor = 0;

    private final int focusFirst = 1;

    /** Set while {@link #paint} runs; the game loop waits for it to clear. */
    private volatile boolean painting;

    /** Whether sound was enabled on the prompt. */
    public static boolean soundOn;

    /** Mode the game was started in. */
    public static int playMode;

    /**
     * Small plain system font, set in readScreenConfig and used for every text box.
     */
    Font smallFont;

    /** Screen width in pixels, read from the {@code /ScreenWH} resource. */
    public static int screenWidth;

    /** Screen height in pixels, read from the {@code /ScreenWH} resource. */
    public static int screenHeight;

    /** Horizontal centre of the screen ({@code screenWidth / 2}). */
    public static int centerX;

    /** Vertical centre of the screen ({@code screenHeight / 2}). */
    public static int centerY;

    /** Intro logo frames loaded from the {@code /logo} resource. */
    private Image[] logoImages;

    private int logoFrameDelay = 20;

    /** Number of intro logo frames loaded from the {@code /logo} resource. */
    private int logoCount = 9;

    /** Ticks since the intro began; drives the intro sequencing. */
    public int introTick;

    private final int menuStart = 0;

    private final int cursorStart = 1;

    private final int cursorEnd = 2;

    /** Alternative soft-key mapping, read from the {@code /ScreenWH} resource. */
    public static boolean softKeysSwapped = false;

    /** When {@code true}, the digit keys 2, 4, 5, 6 and 8 act as direction and fire keys. */
    public static boolean keyMapAlt = false;

    /**
     * Each digit constant is a distinct single bit, 1 << n for digit n, so none of them equals a
     * negative action code.
     */
    public static final int DIGIT_0 = 1;
    public static final int DIGIT_1 = 2;
    public static final int DIGIT_2 = 4;
    public static final int DIGIT_3 = 8;
    public static final int DIGIT_4 = 16;
    public static final int DIGIT_5 = 32;
    public static final int DIGIT_6 = 64;
    public static final int DIGIT_7 = 128;
    public static final int DIGIT_8 = 256;
    public static final int DIGIT_9 = 512;

    /**
     * Several action codes equal the raw device codes they are mapped from. mapKeyCode still
     * remaps -5, -6 and -2 when soft keys are swapped.
     */
    public static final int ACTION_UP = -1;

    public static final int ACTION_DOWN = -2;

    public static final int ACTION_LEFT = -3;

    public static final int ACTION_RIGHT = -4;

    public static final int ACTION_FIRE = -5;

    public static final int ACTION_SOFT_LEFT = -6;

    public static final int ACTION_BACK = -7;

    /** Virtual code for the {@code #} key. */
    public static final int ACTION_HASH = 131072;

    /** Virtual code for the {@code *} key. */
    public static final int ACTION_STAR = 262144;

    /**
     * Loads the loading-screen background and progress bar segment from
     * the {@code /DataLoad} resource bundle, then closes the bundle.
     */
    public static void loadLoadingImages() {
        resources.open(DATA_LOAD_PATH);

        if (bgImages == null) {
            bgImages = new Image[2];
        }
        // Images already loaded are kept, so repeated reloads reopen the bundle but do not replace
        // them.
        if (bgImages[0] == null) {
            bgImages[0] = resources.getImage(0);
        }
        if (bgImages[1] == null) {
            bgImages[1] = resources.getImage(1);
        }
        segmentWidth = bgImages[1].getWidth();
        // This is a ceiling division, so the segments cover the full width. A width of 240 with a
        // 16 px segment gives 15; with a 7 px segment it gives 34 + 1 = 35. segmentWidth must not
        // be zero.
        segmentCount = screenWidth / segmentWidth + (screenWidth % segmentWidth == 0 ? 0 : 1);

        resources.close();
    }

    /** Draws a translucent black overlay of the given size at the origin. */
    private void drawDimOverlay(Graphics g, int width, int height) {
        // 0x99 is an alpha of 153 out of 255. The final drawRGB argument enables alpha processing,
        // so the overlay darkens rather than covers.
        int count = width * height;
        int[] data = new int[count];
        for (int i = 0; i < count; i++) {
            data[i] = 0x99000000;
        }
        g.drawRGB(data, 0, width, 0, 0, width, height, true);
    }

    /** Draws a translucent black 240 x 40 bar at (1, 1). */
    private void drawDimBar(Graphics g) {
        // 240 * 40 = 9600
        int[] dimBuf = new int[240 * 40];
        for (int i = 0; i < dimBuf.length; i++) {
            dimBuf[i] = 0x99000000;
        }
        g.drawRGB(dimBuf, 0, 240, 1, 1, 240, 40, true);
    }

    /**
     * Constructs the canvas, loads the screen configuration, menu texts and intro logo,
     * and starts the game-loop {@link Thread} on the sound-enable prompt.
     */
    public MahjongCanvas(MJ13MIDlet midlet) {
        try {
            soundAskImage = Image.createImage("/soundAsk.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        sound = new SoundPlayer();

        resources = new ResourceLoader();

        resources.open("/menuA");
        backgroundImage = resources.getImage(1);

        setFullScreenMode(true);

        resources.open("/ScreenWH");
        short[] screenParams = resources.getShorts(0);
        resources.close();
        // This must run before anything reads screenWidth, screenHeight or smallFont. The dialog
        // box set up below already uses smallFont.
        readScreenConfig(screenParams);

        resources.open("/MenuHelp");
        menuLabels = resources.getStrings(0);

        layoutData = resources.getShorts(1);

        resources.close();

        dialogBox = new TextBox(10);
        dialogBox.setText(menuLabels[8], layoutData[3], layoutData[4], smallFont);

        this.midlet = midlet;

        logoImages = new Image[logoCount];

        resources.open("/logo");

        for (int i = 0; i < logoCount; i++) {
            logoImages[i] = resources.getImage(i);
        }
        resources.close();

        introTick = 0;
        state = screenSoundPrompt;

        // The thread is started last, so every field the loop reads is assigned before the first
        // tick. The first state is the sound prompt.
        new Thread(this).start();
    }

    /**
     * Renders the mode selection screen: background, header and footer images and
     * two buttons, of which the selected one is drawn highlighted.
     */
    public void paintButtons(Graphics g0) {
        clearScreen(g0, 0);
        g0.drawImage(bgImages[0], screenWidth >> 1, screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);

        g0.drawImage(menuImages[2], screenWidth / 2 - menuImages[2].getWidth() / 2, screenHeight / 10, 0);
        g0.drawImage(menuImages[3], screenWidth / 2 - menuImages[3].getWidth() / 2, screenHeight / 5 * 4, 0);

        // menuImages[1] is centred on each button by offsetting it by half the size difference.
        g0.drawImage(menuImages[1], buttonBounds[0] - (menuImages[1].getWidth() - buttonBounds[3]) / 2, buttonBounds[2] - (menuImages[1].getHeight() - buttonBounds[4]) / 2, 0);
        g0.drawImage(menuImages[1], buttonBounds[1] - (menuImages[1].getWidth() - buttonBounds[3]) / 2, buttonBounds[2] - (menuImages[1].getHeight() - buttonBounds[4]) / 2, 0);

        // menuImages[0] is a strip of four button frames; pick the frame per button and selection
        if (menuSelection == 7) {
            // Each button is clipped to its own rectangle, and the strip is shifted left by frame
            // index times button width. Selection 7 shows frame 0 on the left button and frame 3
            // on the right. Selection 8 shows frame 2 on the left and frame 1 on the right.
            g0.setClip(buttonBounds[0], buttonBounds[2], buttonBounds[3], buttonBounds[4]);
            g0.drawImage(menuImages[0], buttonBounds[0], buttonBounds[2], 0);

            g0.setClip(buttonBounds[1], buttonBounds[2], buttonBounds[3], buttonBounds[4]);
            g0.drawImage(menuImages[0], buttonBounds[1] - buttonBounds[3] * 3, buttonBounds[2], 0);
        } else {
            g0.setClip(buttonBounds[0], buttonBounds[2], buttonBounds[3], buttonBounds[4]);
            g0.drawImage(menuImages[0], buttonBounds[0] - buttonBounds[3] * 2, buttonBounds[2], 0);

            g0.setClip(buttonBounds[1], buttonBounds[2], buttonBounds[3], buttonBounds[4]);
            g0.drawImage(menuImages[0], buttonBounds[1] - buttonBounds[3], buttonBounds[2], 0);
        }
    }

    /** Draws {@code text} with a 1-pixel {@code outlineColor} outline and a {@code fillColor} fill. */
    public void drawOutlinedString(Graphics g, String text, int x, int y, int anchor,
                                   int fillColor, int outlineColor) {
        g.setFont(menu.titleFont);
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /** Draws the description text of the active stage in yellow. */
    private void drawSelection(Graphics g0) {
        textBoxes[activeIndex].draw(
                g0,
                textBounds[activeIndex][0],
                textBounds[activeIndex][1],
                0,
                0xffff00);
    }

    /**
     * Renders the stage picker.  While {@link #scrollOffset} differs from {@link #scrollStep}
     * the description is partly covered band by band by the background.
     */
    protected void paintStagePicker(Graphics g0) {
        clearScreen(g0, 0);
        g0.drawImage(bgImages[0], centerX, centerY,
                Graphics.HCENTER | Graphics.VCENTER);
        menu.spriteSheet.drawFrame(cursorBaseX, cursorBaseY, activeIndex + 3, 0, g0);

        drawSelection(g0);

        // The description is fully shown only once scrollOffset equals scrollStep. Before that,
        // the background is redrawn through a series of clips so that part of every band stays
        // covered.
        if (scrollOffset != scrollStep) {
            // The first clip spans from the top of the screen down to the stage picture's top plus
            // the part of the first band not yet revealed. With step 8 and offset 3, the first 3
            // pixels of the band stay visible.
            int ty = tileBounds[activeIndex][1] + scrollStep - scrollOffset;

            g0.setClip(0, 0, screenWidth, ty);
            ty += scrollOffset;
            // Each pass draws the background through the clip set by the previous pass. After the
            // first pass, each clip covers the lower (scrollStep - scrollOffset) pixels of the
            // next band. As the offset grows, every band reveals more from its top.
            for (int row = 0; row < tileRowCounts[activeIndex]; row++) {
                g0.drawImage(bgImages[0], centerX, centerY,
                        Graphics.HCENTER | Graphics.VCENTER);
                g0.setClip(0, ty, screenWidth, scrollStep - scrollOffset);
                ty += scrollStep;
            }
        }

        AnimSprite.setClip(0, 0, screenWidth, screenHeight);

        tileSprite.drawFrame(cursorBaseX, cursorBaseY, 10, 0, g0);
        arrowSprite.draw(tileX + selectedIndex * tileW, cursorBaseY, 0, arrowFrame, 0, g0);

        resetClip(g0);

        // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT.
        drawOutlinedString(g0, menu.labels[3], menu.titleX, menu.titleY, 36, 0xffff00, 0x330000);
        drawOutlinedString(g0, menu.labels[5], menu.valueX, menu.valueY, 40, 0xffff00, 0x330000);
    }

    /**
     * Draws the loading screen with a progress bar at 5/6 of screen height.
     * The number of segments drawn is {@code loadStep * segmentCount / 100}.
     */
    public void paintLoading(Graphics g0) {
        clearScreen(g0, 0);
        g0.drawImage(bgImages[0], screenWidth >> 1, screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);

        // loadStep serves as the percentage here. At step 45 with 15 segments, 45 * 15 / 100 = 6
        // segments are drawn. At the final step 101, the result is still 15.
        int filledSlots = loadStep * segmentCount / 100;
        for (int slot = 0; slot < filledSlots; slot++) {
            g0.drawImage(bgImages[1], segmentWidth * slot, screenHeight / 6 * 5,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Loads the loading-screen images, resets {@link #loadStep} to 0
     * and switches to {@link #screenLoad}.
     */
    public void beginLoading() {
        loadLoadingImages();
        loadStep = 0;
        state = screenLoad;
    }

    /**
     * Releases the menu and stage picker objects before a game starts, to help the GC.
     */
    private void releaseScreen() {
        menu = null;
        tileSprite = null;
        arrowSprite = null;
        introTexts = null;
        textBoxes = null;
        tileBounds = null;
        textBounds = null;
        tileRowCounts = null;
    }

    /**
     * Executes one stage of the asset loading sequence and advances {@link #loadStep}.
     */
    private void runLoadStep() {
        // The stages must run in this order. Stage 10 creates titleSprite before 20 sets its image
        // and 30 hands it to the menu. Stages 45 and 60 need the menu, and 60 needs tileSprite
        // from 45. Each tick runs one stage so the progress bar can repaint in between.
        switch (loadStep) {
            case 0:
                loadStep = 10;
                break;

            case 10:
                resources.open(MahjongCanvas.DATA_MENU_PATH);
                titleSprite = null;
                titleSprite = new AnimSprite(resources, 0);
                resources.close();
                loadStep = 20;
                break;

            case 20:
                resources.open(MahjongCanvas.DATA_MENU_PATH);
                titleSprite.setData(resources.read(6));
                resources.close();
                loadStep = 30;
                break;

            case 30:
                resources.open(MahjongCanvas.DATA_MENU_PATH);

                menu = new MenuScreen(titleSprite, menuLabels, resources.getData(7), resources.getData(8), midlet);

                resources.close();
                loadStep = 45;
                break;
            case 45:
                resources.open("/menuA");

                buttonImage = resources.getImage(2);
                titleImage = resources.getImage(3);
                labelImage = resources.getImage(4);


                menuImages = new Image[4];
                for (int x = 0; x < menuImages.length; x++) {
                    menuImages[x] = resources.getImage(x + 5);
                }

                resources.close();

                resources.open(MahjongCanvas.DATA_MENU_PATH);

                buttonBounds = new int[5];

                // The button strip holds four equal frames side by side, so one button is a
                // quarter of its width. With an 80 px strip on a 240 px screen, the buttons are 20
                // px wide at x 60 and x 160.
                buttonBounds[3] = menuImages[0].getWidth() / 4;
                buttonBounds[4] = menuImages[0].getHeight();

                buttonBounds[0] = screenWidth / 2 - buttonBounds[3] * 3;
                buttonBounds[1] = screenWidth / 2 + buttonBounds[3] * 2;
                buttonBounds[2] = screenHeight / 3;


                menu.setBackground(backgroundImage, screenWidth, screenHeight);

                tileSprite = new AnimSprite(resources, 16);
                tileSprite.setData(resources.read(22));
                arrowSprite = new AnimSprite(resources, 23);
                arrowSprite.setData(resources.read(29));

                resources.close();

                loadStep = 60;
                break;

            // ---- Stage 60:  stage picker layout and texts ----
            case 60:
                // The layout is computed only while tileBounds is null. releaseScreen() clears it,
                // so it is rebuilt on each reload after a game.
                if (tileBounds == null) {
                    int[] slotBounds = new int[4];
                    tileSprite.getBounds(slotBounds, 10, 1, 0);

                    tileX = centerX + slotBounds[0];
                    tileW = slotBounds[2] - slotBounds[0];

                    cursorBaseX = centerX;
                    cursorBaseY = screenHeight + layoutData[5];

                    scrollStep = layoutData[6];
                    scrollSpeed = layoutData[7];

                    tileBounds = new int[4][4];
                    textBounds = new int[4][4];
                    tileRowCounts = new int[4];

                    int[] tileRect = new int[4];
                    int[] textRect = new int[4];
                    for (int i = 0; i < 4; i++) {
                        menu.spriteSheet.getBounds(tileRect, 3 + i, 0, 0);
                        menu.spriteSheet.getBounds(textRect, 3 + i, 1, 0);

                        tileBounds[i][0] = cursorBaseX + tileRect[0];
                        textBounds[i][0] = cursorBaseX + textRect[0];
                        tileBounds[i][1] = cursorBaseY + tileRect[1];
                        textBounds[i][1] = cursorBaseY + textRect[1];
                        tileBounds[i][2] = tileRect[2] - tileRect[0];
                        textBounds[i][2] = textRect[2] - textRect[0];
                        tileBounds[i][3] = tileRect[3] - tileRect[1];
                        textBounds[i][3] = textRect[3] - textRect[1];

                        // This is a ceiling division, so a partial last band still counts. A
                        // height of 50 with a step of 8 gives 6 + 1 = 7 bands.
                        tileRowCounts[i] = tileBounds[i][3] / scrollStep
                                + (tileBounds[i][3] % scrollStep == 0 ? 0 : 1);
                    }
                }

                resources.open("/TextIntro");
                introTexts = resources.getStrings(0);
                resources.close();


                textBoxes = new TextBox[]{
                        new TextBox(10),
                        new TextBox(10),
                        new TextBox(10),
                        new TextBox(10)};

                // One text box per stage, each wrapped to the width and height of that stage's
                // text bounds.
                for (int i = 0; i < 4; i++) {
                    textBoxes[i].setText(introTexts[i],
                            textBounds[i][2], textBounds[i][3], smallFont);
                }
                loadStep = 75;
                break;
            case 75:
                menu.setSoftKeyBar(
                        layoutData[0],
                        screenHeight - layoutData[0],
                        screenWidth - layoutData[0],
                        screenHeight - layoutData[0],
                        -1,
                        smallFont
                );
                menu.setDialogArea(
                        layoutData[1],
                        layoutData[2],
                        layoutData[3],
                        layoutData[4],
                        -1,
                        smallFont
                );
                menu.savedDialog = dialogBox;
                loadStep = 90;
                break;

            case 90:
                // Game options are created only once and kept across reloads.
                if (gameOptions == null) {
                    gameOptions = new GameOptions();
                }
                loadStep = 100;
                break;

            // ---- Stage 100:  create the live game ----
            case 100:
                gameScene = new GameScene();
                loadStep = 101;
                // The sound choice from the prompt is copied to the menu only on the first loading
                // pass. Later passes keep whatever the menu holds.
                if (firstRun) {
                    MenuScreen.soundOn = soundOn;
                }
                break;

            // ---- Stage 101:  finalize and transition ----
            case 101:
                firstRun = false;

                // A direct start skips the menu and opens the stage picker.
                if (GameScene.directStart) {
                    state = screenStagePicker;
                    break;
                }
                // After a finished game, the menu opens on page 0 and its music restarts. The
                // first pass opens page 8 instead.
                if (gameFinished) {
                    menu.setState(MenuScreen.STATE_HOME);
                    sound.play(soundNames[3], -1);
                } else {
                    menu.setState(MenuScreen.STATE_ENTRY);
                }
                state = screenMenu;
                break;
            default:
                break;
        }
    }

    /**
     * Background game-loop thread.  Executes per-state logic every tick,
     * triggers a repaint, waits for painting to finish, then sleeps so the
     * iteration takes about 100 ms.
     */
    public void run() {
        while (true) {
            long tickStart = System.currentTimeMillis();

            switch (state) {

                case screenIntro:
                    // The intro lasts 45 ticks, about 4.5 s, after which the logo frames are
                    // released and loading begins.
                    if (++introTick >= 45) {
                        logoImages = null;
                        gameFinished = false;
                        beginLoading();
                    }
                    break;

                case screenLoad:
                    runLoadStep();
                    break;

                case screenPlay: {
                    try {
                        int engineAction = gameScene.update();

                        switch (engineAction) {
                            case 1:
                                sound.stop(true);
                                gameFinished = true;
                                beginLoading();
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        System.out.println("MJ");
                        ex.printStackTrace();
                    }
                    break;
                }

                case screenModeSelect:
                    if (idleTicks < 100) {
                        idleTicks++;
                    } else {
                        idleTicks = 0;
                    }
                    break;
                case screenStagePicker: {
                    if (arrowFrame < 100) {
                        arrowFrame++;
                    } else {
                        arrowFrame = 0;
                    }

                    // Direction 0 grows the reveal up to scrollStep. Direction 1 shrinks it, and
                    // once it reaches zero or below, it switches the shown stage to the one under
                    // the arrow and starts revealing it.
                    switch (scrollDirection) {
                        case 0:
                            if (scrollOffset < scrollStep) {
                                scrollOffset += scrollSpeed;
                            }
                            break;
                        case 1:
                            if (scrollOffset > 0) {
                                scrollOffset -= scrollSpeed;
                            } else {
                                activeIndex = selectedIndex;
                                scrollDirection = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }

            repaint();

            // Spins until paint() clears the flag, so the next round of state logic does not run
            // while a frame is being drawn.
            while (painting) {
            }

            // elapsed is start minus now, so it is zero or negative. A 30 ms tick gives -30 and a
            // sleep of 70 ms, keeping the loop near 100 ms per iteration. At 100 ms or more the
            // sleep is skipped entirely.
            long elapsed = tickStart - System.currentTimeMillis();
            if (elapsed > -100) {
                try {
                    Thread.sleep(100 + elapsed);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Renders the current frame by dispatching to the appropriate screen-draw method.
     * Sets the {@link #painting} flag while the frame is in progress.
     */
    protected void paint(Graphics g0) {
        // run() waits on this flag after each repaint() request.
        painting = true;
        switch (state) {

            case screenIntro:
                paintIntro(g0);
                break;

            case screenLoad:
                paintLoading(g0);
                break;

            case screenMenu:
                menu.paint(g0);
                break;

            case screenPlay:
                try {
                    gameScene.draw(g0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case screenSoundPrompt:
                clearScreen(g0, 0);
                g0.setColor(0xffffff);
                // The lower half is filled black after the background is drawn, so only the upper
                // part of it shows.
                g0.drawImage(backgroundImage, 0, -130, 0);

                g0.setColor(0x000000);
                g0.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
                // logoImages must still be loaded here. They are nulled only when the intro ends.
                // Anchor 0x11 is HCENTER | TOP, placing the logo 100 px above the bottom-aligned
                // prompt.
                g0.drawImage(logoImages[6], screenWidth / 2, screenHeight - soundAskImage.getHeight() - 100, 0x11);
                g0.drawImage(soundAskImage, 0, screenHeight - soundAskImage.getHeight(), 0);
                break;

            case screenModeSelect:
                paintButtons(g0);
                break;

            case screenStagePicker:
                paintStagePicker(g0);
                break;

            default:
                break;
        }
        painting = false;
    }

    /**
     * Renders one frame of the logo intro animation.
     * Three logo parts cycle and then settle with staggered timing keyed off {@link #introTick}.
     */
    public void paintIntro(Graphics g0) {
        final int COLOR_BLACK = 0x000000;
        g0.setColor(COLOR_BLACK);
        g0.fillRect(0, 0, screenWidth, screenHeight);
        g0.clipRect(0, 0, MahjongCanvas.screenWidth + 1, MahjongCanvas.screenHeight + 1);
        g0.drawImage(logoImages[0], screenWidth >> 1, screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);

        final int ENTRY_TICK_1 = 10;
        final int ENTRY_TICK_2 = 13;
        final int ENTRY_TICK_3 = 15;
        final int ENTRY_TICK_4 = 22;
        final int ENTRY_TICK_5 = 25;
        final int ENTRY_TICK_6 = 28;
        final int PART_DEFAULT = 1;
        final int PART_ENTRY_RIGHT = 2;
        final int PART_CYCLE_BASE = 3;
        final int PART_CYCLE_END = 5;
        final int PART_BLINK_1 = 6;
        final int PART_BLINK_2 = 7;
        final int PART_BLINK_3 = 8;
        final int LEFT_PART_X = 53;
        final int RIGHT_PART_X = 51;

        int rightSprite = PART_ENTRY_RIGHT;
        int middleSprite = PART_DEFAULT;
        int leftSprite = PART_BLINK_1;

        // After tick 10, the right part cycles through frames 3, 4 and 5. The middle part follows
        // from tick 14 and the left from tick 16, each one frame ahead of its neighbour with 5
        // wrapping to 3. At tick 16, the right shows 4, the middle 5 and the left 3.
        if (introTick > ENTRY_TICK_1) {
            rightSprite = introTick % 3 + PART_CYCLE_BASE;
        }

        if (introTick > ENTRY_TICK_2) {
            if (rightSprite == PART_CYCLE_END) {
                middleSprite = PART_CYCLE_BASE;
            } else {
                middleSprite = rightSprite + 1;
            }
        }
        if (introTick > ENTRY_TICK_3) {
            if (middleSprite == PART_CYCLE_END) {
                leftSprite = PART_CYCLE_BASE;
            } else {
                leftSprite = middleSprite + 1;
            }
        }
        // The parts settle at ticks 23, 26 and 29 on frames 6, 7 and 8.
        if (introTick > ENTRY_TICK_4) {
            middleSprite = PART_BLINK_1;
        }
        if (introTick > ENTRY_TICK_5) {
            rightSprite = PART_BLINK_2;
        }
        if (introTick > ENTRY_TICK_6) {
            leftSprite = PART_BLINK_3;
        }

        g0.drawImage(logoImages[leftSprite],
                (screenWidth >> 1) - LEFT_PART_X, screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
        g0.drawImage(logoImages[middleSprite],
                (screenWidth >> 1) - 1, screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
        g0.drawImage(logoImages[rightSprite],
                (screenWidth >> 1) + RIGHT_PART_X, screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
 * Handles key-press events for the current {@link #state}.
 *
 * <ul>
 *   <li><b>Menu</b>: forwards the key to the menu and reacts to its resulting action
 *       (mode selection, direct game start, or exit).</li>
 *   <li><b>Game</b>: forwards the key to the game scene; result 1 reloads the menu,
 *       result 2 exits.</li>
 *   <li><b>Sound prompt</b>: left soft key enables sound, {@link #ACTION_BACK} disables it;
 *       both continue to the intro.</li>
 *   <li><b>Mode selection</b>: back returns to the menu, confirm starts the game or opens
 *       the stage picker, left/right toggles the selected button.</li>
 *   <li><b>Stage picker</b>: back returns to the mode selection, confirm starts the selected
 *       stage, left/right moves the selection.</li>
 * </ul>
 */
protected void keyPressed(int keyCode0) {
    final int mappedKey = mapKeyCode(keyCode0);
    switch (state) {

        case screenMenu:
            menu.handleKey(mappedKey);
            switch (menu.state) {
                // The menu's resulting state decides the action: 4 opens the mode selection, 5
                // starts a game with the stored options, and 11 quits.
                case MenuScreen.STATE_MODE_SELECT:
                    menuSelection = 7;

                    idleTicks = 0;
                    state = screenModeSelect;
                    break;
                case MenuScreen.STATE_CONTINUE:
                    releaseScreen();

                    gameScene.stage = gameOptions.stage;
                    gameScene.level = gameOptions.level;
                    gameScene.start(0);
                    playMode = 1;
                    sound.stop(true);
                    state = screenPlay;

                    break;
                case MenuScreen.STATE_QUIT:
                    sound.stop(true);
                    midlet.quit();
                    // This returns rather than breaks, so nothing after quitting runs.
                    return;
                default:
            }

            break;

        case screenPlay: {
            try {
                int engineAction = gameScene.handleKey(mappedKey);

                switch (engineAction) {
                    case 1:
                        sound.stop(true);
                        gameFinished = true;
                        beginLoading();
                        break;
                    case 2:
                        sound.stop(true);
                        midlet.quit();
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        }

        case screenSoundPrompt:
            switch (mappedKey) {
                case ACTION_BACK:
                    soundOn = false;
                    state = screenIntro;
                    break;
                case ACTION_SOFT_LEFT:
                    soundOn = true;
                    state = screenIntro;
                    sound.playEffect(soundNames[4], 1, true);
                    break;
            }

            break;

        case screenModeSelect:
            switch (mappedKey) {
                case ACTION_BACK:
                    menu.setState(MenuScreen.STATE_HOME);
                    state = screenMenu;
                    break;
                case ACTION_SOFT_LEFT:
                case ACTION_FIRE:
                case DIGIT_5:
                    switch (menuSelection) {
                        case 7:
                            releaseScreen();
                            gameScene.stage = 0;
                            gameScene.level = 0;
                            gameScene.start(0);

                            playMode = 0;

                            sound.stop(true);
                            state = screenPlay;
                            break;
                        case 8:
                            state = screenStagePicker;

                            selectedIndex = 0;

                            activeIndex = 0;
                            scrollDirection = 0;
                            scrollOffset = 0;
                            break;
                    }
                    break;

                case ACTION_RIGHT:
                case ACTION_LEFT:
                case DIGIT_4:
                case DIGIT_6:
                    // The two buttons are numbered 7 (left) and 8 (right), so any horizontal key
                    // toggles between them.
                    menuSelection = menuSelection == 7 ? 8 : 7;
                    break;
            }
            break;

        case screenStagePicker:
            switch (mappedKey) {
                case ACTION_BACK:
                    state = screenModeSelect;
                    break;
                case ACTION_SOFT_LEFT:
                case ACTION_FIRE:
                case DIGIT_5:
                    releaseScreen();
                    gameScene.stage = selectedIndex;
                    gameScene.level = 0;
                    gameScene.start(0);
                    playMode = 3;
                    sound.stop(true);
                    state = screenPlay;
                    activeIndex = selectedIndex;
                    scrollDirection = 0;
                    // Leaving the stage picker fully revealed means that a later direct return to
                    // it, through the loading stage 101, shows the description without a reveal.
                    scrollOffset = scrollStep;
                    break;
                case ACTION_RIGHT:
                case DIGIT_6:
                    arrowFrame = 0;
                    // Selection wraps, so 3 moves to 0.
                    if (selectedIndex == 3) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex++;
                    }
                    // A move during a reveal starts hiding the current description. A move during
                    // a hide keeps hiding, unless the arrow returns to the stage already shown; in
                    // that case the reveal resumes without a switch.
                    if (scrollDirection == 0) {
                        scrollDirection = 1;
                    } else {
                        if (selectedIndex == activeIndex) {
                            scrollDirection = 0;
                        }
                    }
                    break;
                case ACTION_LEFT:
                case DIGIT_4:
                    arrowFrame = 0;
                    // Selection wraps, so 0 moves to 3.
                    if (selectedIndex == 0) {
                        selectedIndex = 3;
                    } else {
                        selectedIndex--;
                    }
                    if (scrollDirection == 0) {
                        scrollDirection = 1;
                    } else {
                        if (selectedIndex == activeIndex) {
                            scrollDirection = 0;
                        }
                    }
                    break;
            }
            break;
    }
}

    /**
     * Forwards key-release events to the menu or the game scene.
     */
    protected void keyReleased(int keyCode0) {
        switch (state) {

            case screenMenu:
                try {
                    // Release events receive the raw key code, unlike keyPressed, which maps it
                    // first.
                    menu.clearArrowPressed(keyCode0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case screenPlay:
                try {
                    gameScene.handleKeyRelease(keyCode0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Called when the canvas is hidden.  Stops the sound and pauses a running game
     * unless it is in phase 0 or 21 or already paused.
     */
    protected void hideNotify() {
        // sound may still be null if the canvas is hidden before the constructor creates it.
        if (sound != null) {
            sound.stop(true);
        }
        switch (state) {
            case screenPlay:
                // In phases 0 and 21 the game is not paused on hide. In every other phase, a game
                // that is not already paused is paused.
                switch (GameScene.phase) {
                    case GameScene.PHASE_SETUP:
                    case GameScene.PHASE_RESULT:
                        return;
                    default:
                        if (!gameScene.paused) {
                            gameScene.pause();
                        }
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Called when the canvas is brought back to the foreground.
     * Restarts the menu music if the current screen is the main menu.
     */
    protected void showNotify() {
        if (state == screenMenu) {
            sound.play(soundNames[3], -1);
        }
    }

    /**
     * Parses the raw {@code short[]} screen-config array and stores the values in the
     * public globals used by the rest of the game.
     * <pre>
     *   [0..1]  screenWidth, screenHeight
     *   [2]     non-zero enables {@link #softKeysSwapped}
     * </pre>
     * Also creates the small {@link Font} used for the text boxes.
     */
    private void readScreenConfig(short[] cfg) {
        screenWidth = cfg[0];
        screenHeight = cfg[1];
        softKeysSwapped = cfg[2] != 0;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Sets the graphics {@link Graphics#setClip} to the full screen rectangle.
     */
    public static void resetClip(Graphics g0) {
        g0.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills the entire screen with {@code color} after resetting the clip.
     */
    public static void clearScreen(Graphics g0, int color) {
        resetClip(g0);
        g0.setColor(color);
        g0.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Translates a raw key code (device key code or game action) into the virtual key
     * constants used internally.  Unknown codes map to 0; the left soft key codes fall
     * through to {@link #ACTION_SOFT_LEFT}.
     */
    public static final int mapKeyCode(int code0) {

        switch (code0) {

            // Right soft key / back
            case -22:
            // Every one of these codes is treated as back.
            case -11:
            case -7:
            case 22:
                return ACTION_BACK;

            // Left soft key
            case -21:
            case 21:
                break;

            // With swapped soft keys, -5 becomes RIGHT. Otherwise it falls through to FIRE.
            case -5:
                if (softKeysSwapped) {
                    return ACTION_RIGHT;
                }
                // fall through
            case -20:
            case 20:
                return ACTION_FIRE;

            // With swapped soft keys, -6 becomes DOWN. Otherwise it breaks to the left soft key.
            case -6:
                if (softKeysSwapped) {
                    return ACTION_DOWN;
                }
                break;

            case -4:
            // The small positive codes 1, 2, 5 and 6 are the MIDP game action values for UP, LEFT,
            // RIGHT and DOWN, so game actions map the same way as key codes.
            case 5:
                return ACTION_RIGHT;

            case -3:
            case 2:
                return ACTION_LEFT;

            // With swapped soft keys, -2 becomes LEFT. Otherwise it falls through to DOWN.
            case -2:
                if (softKeysSwapped) {
                    return ACTION_LEFT;
                }
                // fall through
            case 6:
                return ACTION_DOWN;

            case -1:
            case 1:
                return ACTION_UP;

            // 35 and 42 are the character codes of '#' and '*'.
            case 35:
                return ACTION_HASH;
            case 42:
                return ACTION_STAR;

            // Digit keys 0–9
            case 48:
                // 48 to 57 are the character codes of '0' to '9'. Each digit becomes its own
                // single-bit constant.
                return DIGIT_0;
            case 49:
                return DIGIT_1;
            case 50:
                // With keyMapAlt set, 2, 4, 5, 6 and 8 become directions and fire. The other
                // digits keep their digit values.
                return keyMapAlt ? ACTION_UP : DIGIT_2;
            case 51:
                return DIGIT_3;
            case 52:
                return keyMapAlt ? ACTION_LEFT : DIGIT_4;
            case 53:
                return keyMapAlt ? ACTION_FIRE : DIGIT_5;
            case 54:
                return keyMapAlt ? ACTION_RIGHT : DIGIT_6;
            case 55:
                return DIGIT_7;
            case 56:
                return keyMapAlt ? ACTION_DOWN : DIGIT_8;
            case 57:
                return DIGIT_9;

            default:
                return 0;
        }
        // Reached only through a break: the codes 21, -21 and -6 (when soft keys are not swapped)
        // all become the left soft key.
        return ACTION_SOFT_LEFT;
    }

}
