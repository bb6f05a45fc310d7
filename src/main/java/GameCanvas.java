/*
 * Runs a stage-based story game on a full-screen MIDP canvas, with one worker thread doing all
 * game work. The key callbacks only append IndexedValue events to eventQueue. run() drains that
 * queue on a tick of about 100 ms, calling handleKeyPress, handleKeyRelease, updateState and a
 * repaint; each update adds 100 to gameClock, and every timed effect measures against
 * actionStartTime. A stage change goes through pendingAction and pendingTransition: paint draws a
 * footer notice, updateState passes through modes 45 and 66, and loadStage parses the stage's
 * record into choice tables, board objects, hotspots and animation parameters, then loads their
 * images. Text comes from resources read once in mode 20, and drawTextBlock wraps and caches it.
 * The inventory in slots survives stage loads, and saveState and restoreState keep a copy of
 * progress for retries.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game loop in one class. run() on its own thread drives updateState and paint, and the
 * key callbacks only queue events. midletMode is the top-level state: 0 play, 1 pause menu, 2 main
 * menu, 3 two-option screen, 4 and 5 helpText and creditText, 6 intro lines, 7 chapter title, 8
 * and 9 fixed animations, 12 board click, 14 retry, 20 loading, 32 and 33 endingText, 40, 45 and 50
 * one-frame notices, 66 stage transition, 69 splash, 88 marker jump, 99 back to the main menu. In
 * mode 0, screenMode picks the view: 0 choice text, 1 object board, 2 inventory strip, 3 hotspot
 * cursor, 4 stage animation, 5 button bar. Layout assumes a 176x220 px screen.
 */
final class GameCanvas extends Canvas implements Runnable {
    /**
     * prevTime first keeps the previous pass's start; run() then overwrites it with the time this
     * pass's work took, which sets the sleep. currentTime is the current pass's start from
     * System.currentTimeMillis.
     */
    long prevTime;
    long currentTime;

    /**
     * Scratch buffer used to build the ending, credits and help strings in loadTextResources; mode
     * 12 also creates a fresh empty one on each of its updates.
     */
    private StringBuffer textBuffer;
    /**
     * normalFont is plain medium. smallFont holds the bold medium system font and is set for soft
     * keys and menus. boldFont, bold large, draws the chapter title.
     */
    private Font normalFont;
    private Font smallFont;
    private Font boldFont;
    /**
     * Lets item 13 hit hotspots on a screen with several hotspots; stage 44 sets it when the
     * hotspot cursor opens, and loadStage clears it.
     */
    private boolean startItemUsable;
    /**
     * True once loadGameImages has filled frameImages with the mode 8 sequence; action type 3 then
     * plays mode 8 rather than the stage animation.
     */
    private boolean sequenceLoaded;
    /**
     * Fields starting with saved hold the retry snapshot written by saveState and read by
     * restoreState; savedMidletMode and savedScreenMode instead hold where the pause menu returns
     * to.
     */
    private boolean savedSequenceLoaded;
    /**
     * Set by stage 37's change. While true, an action of type 1 plays the throw animation (mode
     * 9), which chooses the next stage itself.
     */
    private boolean miniGameActive;
    private boolean savedMiniGameActive;
    /**
     * Built in setupMenus and null until mode 20 has run, so nothing may open the pause menu
     * before loading.
     */
    private Menu pauseMenu;
    /**
     * Holds only the music setting byte: saveRecord writes it and loadSoundSetting reads it back.
     */
    SaveStore recordStore;
    SoundManager soundManager;
    /**
     * Items for drawTextBlock. In the text view each element is one selectable choice row. Element
     * 0 doubles as the key that decides whether the wrapped lines are rebuilt.
     */
    private Vector textLines;
    /**
     * stageData[hotspot][entry] holds the hotspot id, the item id and the target digit for that
     * pair, filled by loadHotspotData for the current stage.
     */
    private byte[][][] stageData;
    /**
     * Progress in pixels, from 0 to 42, of the highlight slide in the button bar.
     */
    private int scrollOffset;
    /**
     * Chapter number from 1 to 4 shown on the mode 7 title; textTable[31 + chapterIndex] gives its
     * subtitle, so the subtitle indexes run from 32 to 35.
     */
    private int chapterIndex;
    private int savedChapterIndex;
    private byte chapterCode;
    private byte savedChapterCode;
    /**
     * Shared image array: the stage animation frames, or the sequence images of mode 8.
     * loadSlotImages and the end of a stage animation drop it.
     */
    private Image[] frameImages;
    /**
     * Counts how many paints animation 6 has held its last frame, up to 5.
     */
    private byte blinkCount;
    /**
     * Stage animation parameters from the A# block: [0] and [1] are two digits forming the
     * animation id and image name, [2] the frame count, [3] milliseconds per frame, [4] and [5]
     * the draw position, and [6] one further digit.
     */
    private short[] animParams;
    /**
     * choiceData[choice][row] holds the choice id, the action type, the target and the text index,
     * with room for five rows per choice.
     */
    private byte[][][] choiceData;
    /**
     * entryData[choice] holds that choice's id and its row count.
     */
    private byte[][] entryData;
    /**
     * hotspotCount and subEntryCount size stageData; objectCount and choiceCount size the board
     * and choice tables of the current stage.
     */
    private byte hotspotCount;
    private byte subEntryCount;
    private byte objectCount;
    private byte choiceCount;
    /**
     * Strings from the static resource, placed by loadTextResources at the fixed indexes the
     * drawing code reads; 55 + musicEnabled picks the music toggle label.
     */
    public String[] textTable;
    /**
     * The has* flags are set by loadStage when the record has the matching part. loadStage only
     * sets them to true, so the normal stage change in mode 66 clears them first.
     */
    private boolean hasAnimation;
    private boolean hasHotspots;
    /**
     * Select in the button bar sets it; the next update shows the text for highlightIndex or opens
     * the inventory strip.
     */
    private boolean menuRequested;
    /**
     * True while the button bar shows a text; the next select hides that text instead of
     * requesting another.
     */
    private boolean textShown;
    /**
     * Set when a retry restores the snapshot; the stage 32 case of mode 66 clears it instead of
     * removing the start item a second time.
     */
    private boolean restoreRequested;
    private boolean hasObjects;
    /**
     * Set when the stage record's flag byte is 1: the player uses inventory items here, through
     * the strip, the button bar or the hotspots.
     */
    private boolean hasInteractive;
    /**
     * Held-key flags for help and credits scrolling: a press of down or up sets one, and any later
     * press or release clears both.
     */
    boolean scrollingDown;
    boolean scrollingUp;
    /**
     * Stage id that mode 66 loads next; it also selects that mode's per-stage side effects.
     */
    private byte pendingAction;
    private byte savedPendingAction;
    /**
     * While true, paint, the key callbacks and updateState return early. It is set around loading
     * work and during each mode 8 paint.
     */
    private boolean loading;
    /**
     * Armed by a hotspot hit whose first row targets 0. The next refresh then returns to item
     * selection, and a type 0 select resolves as a board click rather than a choice jump.
     */
    private boolean awaitingConfirm;
    private boolean savedAwaitingConfirm;
    /**
     * Request checked at the start of updateState to open the pause menu; the left soft key,
     * showNotify and hideNotify set it.
     */
    boolean needsPause;
    /**
     * Index into entryData, choiceData and choiceTexts of the choice whose rows are listed.
     */
    private byte selectedChoice;
    /**
     * Tells the next mode 0 update to rebuild textLines from selectedChoice.
     */
    private boolean needsRefresh;
    private boolean savedNeedsRefresh;
    /**
     * True right after restoreState; the next loadStage skips taking a snapshot and then clears
     * it.
     */
    private boolean stateRestored;
    /**
     * Highlighted button, 0 to 3, in the button bar.
     */
    private byte highlightIndex;
    private boolean hasChoiceTable;
    private boolean slideAnimating;
    /**
     * Progress of the intro from 0 to 4: a wait, three groups of sliding lines, then a final wait.
     */
    private byte introStep;
    /**
     * Two digits naming the background image; for example digits 1 and 0 load /10.
     */
    private byte[] stageCode;
    private Image backgroundImage;
    private byte[] frameDurations;
    private byte[] frameCounts;
    private boolean isSliding;
    private byte slideDirection;
    /**
     * Set to change stage: paint then draws the footer and switches to mode 45, and updateState
     * loads pendingAction through mode 66.
     */
    private boolean pendingTransition;
    /**
     * Target from findStageEntry for the last hotspot hit, matched against choice ids.
     */
    private byte hitTarget;
    private byte[] frameOffsets;
    /**
     * Pixels per update for help and credits scrolling.
     */
    private byte scrollStep;
    private boolean needsRepaint;
    private boolean savedNeedsRepaint;
    /**
     * Number of items wrapped by drawTextBlock, which is also the number of choice tabs and the
     * limit for picking rows with keys 1 to n.
     */
    private byte lineIndexCount;
    /**
     * Wrapped line count per item; with four entries, at most four items can be wrapped.
     */
    private byte[] linesPerItem;
    /**
     * Pixel offset of each item's first wrapped line, used as scrollPosition when that item is
     * selected.
     */
    private short[] lineOffsets;
    /**
     * 16 px per wrapped line; scroll steps and overflow tests are in these units.
     */
    byte lineHeight;
    /**
     * Updates left during which keyPressed drops every event; set to 4 after select or a soft key.
     * releaseCooldown does the same for keyReleased.
     */
    byte pressCooldown;
    byte releaseCooldown;
    /**
     * 0 or 1; it also offsets textTable to the matching toggle label.
     */
    private byte musicEnabled;
    /**
     * Number of board objects whose result field is -1, the objects to pick up; the board ends
     * when actionCounter reaches it.
     */
    private byte finalItemCount;
    private byte savedFinalItemCount;
    /**
     * 0 moves the button bar highlight left, 1 moves it right.
     */
    private byte slideDirectionFlag;
    /**
     * Image for the throw in mode 9, loaded on entering stage 37.
     */
    private Image animationImage;
    /**
     * Heights above y 70 for each throw step; only indexes 0 to 14 are read because the throw ends
     * at step 15.
     */
    static final byte[] frameYOffsets = {40, 40, 39, 39, 38, 37, 36, 34, 33, 31, 27, 22, 15, 7, 0, 0};
    /**
     * Set when item 9 hits a hotspot; the next stage-leaving action sets slot 0's image code to
     * 1/1 instead of removing the used item.
     */
    private boolean bonusArmed;
    private boolean savedBonusArmed;
    private MenuItem musicMenuItem;
    /**
     * Target written into every row when skipDataFlag is set.
     */
    private byte fallbackValue;
    /**
     * gameClock value when the current timed effect began; resetAnimTimer and the key handlers set
     * it.
     */
    private long actionStartTime;
    /**
     * Pointer position on the 176 px wide scene for the board and hotspot screens.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Direction of cursor movement, named after keypad digits: 2 up, 4 left, 6 right, 8 down.
     */
    private byte scrollDirectionCode;
    /**
     * Id of the loaded stage. loadStage sets it, and the end of a stage animation advances it by
     * one.
     */
    private byte currentStageId;
    private byte savedStageId;
    /**
     * Track index passed to soundManager.play when music resumes.
     */
    private byte musicTrack;
    private byte savedMusicTrack;
    /**
     * True while a direction key is held on the board or hotspot screen; updateState moves the
     * cursor on each tick.
     */
    private boolean isScrolling;
    private Image cursorImage;
    /**
     * 0 while the ending picture pans, 1 while the ending text scrolls.
     */
    private byte endingPhase;
    private byte savedEndingPhase;
    /**
     * Reused by loadStage, loadHotspotData and readTextEntry. Each opens its own resource on it
     * and closes it when reading succeeds.
     */
    private DataInputStream resourceStream;
    /**
     * Which option of the mode 3 screen is marked; a new game sets it to true.
     */
    private boolean retrySelected;
    private boolean savedRetrySelected;
    /**
     * mainTexts, altTexts and subTexts hold the texts of buttons 0, 1 and 2 of the button bar,
     * keyed by stage id, with key 0 as the default.
     */
    private Hashtable mainTexts;
    private Hashtable subTexts;
    private Hashtable altTexts;
    /**
     * -1 until the first button bar paint sets it to 44 px.
     */
    private int buttonSpacing;
    public byte midletMode;
    /**
     * Pixels the wrapped text is scrolled up within its block.
     */
    private int scrollPosition;
    /**
     * Where the pause menu returns to; savedScreenModeInternal instead belongs to the retry
     * snapshot.
     */
    public byte savedMidletMode;
    public byte savedScreenMode;
    private byte screenMode;
    private byte savedScreenModeInternal;
    /**
     * Next unread index in the string that wrapLine is splitting.
     */
    private int textCursor;
    /**
     * Current segment of the mode 8 sequence tables.
     */
    private int sequenceSegment;
    private int savedSequenceSegment;
    /**
     * Four button pictures for the button bar.
     */
    private Image[] buttonImages;
    /**
     * Drawn as the fourth button on stage 28 while exactly one item is held.
     */
    private Image extraImage;
    /**
     * True while the stage animation (screen 4) plays; key releases are ignored meanwhile.
     */
    private boolean inAnimation;
    /**
     * True during the throw; the background is not drawn meanwhile.
     */
    private boolean playingThrow;
    private boolean savedPlayingThrow;
    /**
     * hotspots[i] holds the id, then x, y, width and height, already scaled to screen pixels.
     */
    private short[][] hotspots;
    /**
     * Set when a stage has an animation; paint then draws the footer and enters mode 40.
     */
    private boolean showAnimationNotice;
    /**
     * Selected item in textLines: the choice row that select acts on and the item the text view
     * scrolls to.
     */
    private int selectedIndex;
    private boolean showSequenceNotice;
    /**
     * objectDefs[i] holds the item id, one raw byte and the two image code characters; 70 columns
     * are allocated but only four are written.
     */
    private byte[][] objectDefs;
    /**
     * Images and their highlighted versions, filled for the board objects or for the inventory
     * slots, whichever loaded last.
     */
    private Image[] objectImages;
    private Image[] objectHighlights;
    /**
     * Set by a hotspot hit; the next refresh may arm awaitingConfirm.
     */
    private boolean tapPending;
    private boolean savedTapPending;
    /**
     * Number of filled inventory rows; adders write at slots[slotCount] and then increment it.
     */
    private byte slotCount;
    private byte savedSlotCount;
    /**
     * Inventory rows: item id, occupied marker (115 when filled, 0 when cleared), and two image
     * code digits; ten rows in all.
     */
    private short[][] slots;
    private short[][] savedSlots;
    /**
     * Inventory cell under the frame: the item used on hotspots and consumed by actions.
     */
    private byte selectedSlotIndex;
    private byte savedSelectedSlotIndex;
    /**
     * Top of the strip below the text bar, where inventory cells and buttons are drawn.
     */
    private static int boardTopY = 146;
    /**
     * True after clicking a board object that has a result text; paint then draws that text over
     * the board.
     */
    private boolean showResultPanel;
    /**
     * hoverActive, hoverItemId and hoverObjectIndex are set by drawBoardObjects for the object
     * under the cursor.
     */
    private boolean hoverActive;
    /**
     * Names of items 0 to 14, indexed by item id.
     */
    private String[] itemNames;
    private byte hoverItemId;
    private byte hoverObjectIndex;
    private byte savedHoverObjectIndex;
    /**
     * objectStates[i] holds the item id, x and y in 0..255 stage units, a taken flag (1 once
     * picked up), and the choice id of its result text or -1 for an object to pick up.
     */
    private short[][] objectStates;
    /**
     * Scratch difference gameClock - actionStartTime for the cursor speed and the slides.
     */
    private long elapsedTime;
    /**
     * Game time in ms, advanced by 100 per update instead of being read from the system clock.
     */
    private long gameClock;
    private Menu mainMenu;
    /**
     * Line of the selected item shown at the top of the block when that item overflows.
     */
    private byte lineSubIndex;
    /**
     * Key releases counted in stage 11; they pick its extra text lines in mode 66.
     */
    private byte talkCount;
    /**
     * When set, loadStage reduces the stage to one choice, and drawBoardObjects clears it instead
     * of recording the stage.
     */
    private boolean skipDataFlag;
    private String endingText;
    private String helpText;
    private String creditText;
    private String lineText;
    /**
     * First item of the last wrapped text; drawTextBlock rewraps only when textLines' first item
     * differs from it.
     */
    private String lastFirstLine;
    private String currentLine;
    private String appVersion;
    /**
     * Pixels the inventory strip is shifted left to keep the frame in view.
     */
    private int scrollOffsetX;
    private int savedScrollOffsetX;
    /**
     * Select pressed on the board or hotspot screen, waiting to be resolved by mode 12 or by
     * paint.
     */
    private boolean clickPending;
    private boolean savedClickPending;
    /**
     * Objects picked up on the current board.
     */
    private byte actionCounter;
    private byte savedActionCounter;
    /**
     * Lets animation 2 grant its item once per game.
     */
    private boolean firstRun;
    private boolean savedFirstRun;
    /**
     * Set by drawTextBlock when the selected item has more lines than the block shows; it enables
     * line-by-line up and down.
     */
    private boolean hasOverflow;
    /**
     * Width of one inventory cell in pixels.
     */
    private static int cellWidth = 50;
    /**
     * Vector's methods are synchronized, so the UI thread can append while run() reads. Codes: 16
     * repaint, 32 update, 48 key press, 64 key release, 80 quit.
     */
    Vector eventQueue = new Vector(10, 2);
    private Vector[] choiceTexts;
    /**
     * Wrapped lines of all items, with one gap entry after each item.
     */
    private Vector wrappedLines;
    /**
     * Drops the next key release; resuming from the pause menu sets it.
     */
    private boolean skipNextKey;
    /**
     * Stage ids whose board was finished, up to 20; entering one of them again takes the forced
     * path in mode 66.
     */
    private byte[] visitedChoices;
    private byte[] savedVisitedChoices;
    private byte visitedCount;
    private byte savedVisitedCount;
    /**
     * Set in mode 66 for a stage already in visitedChoices; that stage then loads with the single
     * textTable[48] row.
     */
    private boolean forcedChoice;
    private boolean savedForcedChoice;
    private final GameMIDlet midlet;

    /**
     * Sets up the state for the splash screen only; menus, texts and sounds are loaded later by
     * mode 20, after the first paint.
     */
    GameCanvas(final GameMIDlet gameMIDlet) {
        this.pressCooldown = 0;
        this.releaseCooldown = 0;
        this.talkCount = 0;
        this.restoreRequested = false;
        this.mainTexts = new Hashtable();
        this.subTexts = new Hashtable();
        this.altTexts = new Hashtable();
        this.textShown = false;
        this.startItemUsable = false;
        this.textTable = new String[59];
        this.choiceTexts = null;
        this.selectedChoice = 0;
        this.needsRefresh = false;
        this.awaitingConfirm = false;
        this.miniGameActive = false;
        this.sequenceLoaded = false;
        this.inAnimation = false;
        this.slideAnimating = false;
        this.slideDirectionFlag = 0;
        this.animationImage = null;
        this.hasChoiceTable = false;
        this.hasObjects = false;
        this.hasInteractive = false;
        this.hasHotspots = false;
        this.hasAnimation = false;
        this.buttonSpacing = -1;
        this.buttonImages = new Image[4];
        this.highlightIndex = 0;
        this.menuRequested = false;
        this.pendingAction = 0;
        this.scrollStep = 5;
        this.needsRepaint = false;
        // Tables for the mode 8 sequence, indexed by sequenceSegment: frame count, first image
        // index, and duration in 190 ms units. The -1 durations from segment 15 on end the
        // sequence.
        this.frameCounts = new byte[]{1, 2, 4, 2, 2, 2, 2, 2, 2, 2, 2, 4,
                1, 1, 1, 1, 1, 1};
        this.frameOffsets = new byte[]{0, 1, 3, 7, 9, 1, 9, 1, 9, 11, 13, 15,
                19, 20, 21, 0, 0, 0};
        this.frameDurations = new byte[]{10, 20, 20, 2, 20, 15, 15, 10, 10, 2,
                20, 3, 10, 10, 10, -1, -1, -1};
        this.sequenceSegment = 0;
        this.gameClock = 0L;
        this.actionStartTime = 0L;
        this.loading = false;
        this.introStep = 0;
        this.musicTrack = 0;
        this.resourceStream = null;
        this.skipNextKey = false;
        this.needsPause = false;
        this.firstRun = true;
        this.blinkCount = 0;
        this.backgroundImage = null;
        this.frameImages = null;
        this.objectImages = null;
        this.objectHighlights = null;
        this.skipDataFlag = false;
        this.cursorImage = null;
        this.extraImage = null;
        this.mainMenu = null;
        this.pauseMenu = null;
        this.scrollPosition = 0;
        this.wrappedLines = new Vector(50);
        this.textLines = new Vector();
        this.textCursor = 0;
        this.lastFirstLine = "";
        this.lineSubIndex = 0;
        this.fallbackValue = 0;
        this.lineOffsets = new short[10];
        this.lineIndexCount = 0;
        this.linesPerItem = new byte[4];
        this.hasOverflow = false;
        this.selectedIndex = 0;
        this.showAnimationNotice = false;
        this.isScrolling = false;
        this.scrollDirectionCode = 0;
        this.elapsedTime = 0L;
        this.hitTarget = 0;
        this.chapterIndex = 1;
        this.chapterCode = 0;
        this.currentStageId = 0;
        this.stageCode = null;
        this.choiceCount = 0;
        this.entryData = null;
        this.choiceData = null;
        this.finalItemCount = 0;
        this.objectCount = 0;
        this.objectDefs = null;
        this.objectStates = null;
        this.subEntryCount = 0;
        this.hotspots = null;
        this.stageData = null;
        // Ten inventory rows of four columns; removeSlot and the mode 12 pickup rely on this
        // shape.
        this.slots = new short[10][4];
        this.animParams = new short[7];
        this.slotCount = 0;
        this.hoverObjectIndex = 0;
        this.hoverActive = false;
        this.hoverItemId = 0;
        this.selectedSlotIndex = 0;
        this.isSliding = false;
        this.slideDirection = 0;
        this.tapPending = false;
        this.itemNames = new String[15];
        this.clickPending = false;
        this.actionCounter = 0;
        this.scrollOffsetX = 0;
        this.scrollOffset = 0;
        this.visitedChoices = new byte[20];
        this.visitedCount = 0;
        this.forcedChoice = false;
        this.retrySelected = false;
        this.showResultPanel = false;
        this.musicEnabled = 1;
        // The first paint draws the splash and switches to mode 20.
        this.midletMode = 69;
        this.savedMidletMode = 69;
        this.screenMode = 0;
        this.savedScreenMode = 0;
        this.showSequenceNotice = false;
        this.recordStore = new SaveStore("JRF");
        this.playingThrow = false;
        this.bonusArmed = false;
        this.endingPhase = 0;
        this.lineHeight = 16;
        this.cursorX = 70;
        this.cursorY = 88;
        this.pendingTransition = false;
        this.soundManager = new SoundManager(true);
        this.savedSlots = new short[10][4];
        // A missing splash image leaves backgroundImage null; paint only draws the background when
        // it is not null.
        try {
            this.backgroundImage = Image.createImage("/jp");
        } catch (Exception ex) {
        }
        this.midlet = gameMIDlet;
        // Read from the application descriptor and shown in the credits.
        this.appVersion = this.midlet.getAppProperty("MIDlet-Version");
        // One empty item keeps elementAt(0) valid for drawTextBlock and paint before any stage is
        // loaded.
        this.textLines.addElement(new String(""));
        this.normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.setFullScreenMode(true);
        // Replaces the default musicEnabled of 1 with the stored value, if there is one.
        this.loadSoundSetting();
    }

    /**
     * When openForRead reports more than zero, the first byte is the stored music setting;
     * otherwise music stays on.
     */
    private void loadSoundSetting() {
        if (this.recordStore.openForRead() > 0) {
            this.musicEnabled = this.recordStore.readByte();
            return;
        }
        this.musicEnabled = 1;
    }

    /**
     * One step of game logic per tick, run before each repaint: it counts down the cooldowns,
     * opens the pause menu on request, handles midletMode, moves the cursor, advances gameClock
     * and starts a retry from mode 14.
     */
    private void updateState() {
        System.out.println("m_iMidletMode=" + this.midletMode + ", m_iScreenMode=" + this.screenMode);
        // Nothing advances while loading is set, not even gameClock.
        if (this.loading) {
            return;
        }
        // The cooldowns count updates, so 4 means about 400 ms of dropped key events.
        if (this.pressCooldown > 0) {
            this.pressCooldown--;
        }
        if (this.releaseCooldown > 0) {
            this.releaseCooldown--;
        }
        // Remembers where the game was, then opens the pause menu (mode 1). Its label refresh
        // needs musicEnabled to be 0 or 1, and it needs pauseMenu, which exists only after mode
        // 20 has run setupMenus.
        if (this.needsPause) {
            this.needsPause = false;
            this.savedMidletMode = this.midletMode;
            this.savedScreenMode = this.screenMode;
            this.soundManager.stopAll();
            final MenuItem menuItem = (MenuItem) this.pauseMenu.root.children.elementAt(2);
            menuItem.label = this.textTable[55 + this.musicEnabled];
            this.pauseMenu.current = (MenuItem) this.pauseMenu.root.children.elementAt(0);
            this.midletMode = 1;
        }
        switch (this.midletMode) {
            case 0: {
                // The refresh runs before the button request, so both apply in that order when
                // they arrive in the same tick.
                if (this.needsRefresh) {
                    // A refresh while awaitingConfirm is set rebuilds no text. It returns to the
                    // inventory strip, or on stage 44 to the hotspot cursor, and the return skips
                    // the rest of this update, including the cursor movement and the gameClock
                    // step.
                    if (this.awaitingConfirm) {
                        if (this.currentStageId == 44) {
                            this.screenMode = 3;
                            this.awaitingConfirm = false;
                        } else {
                            this.screenMode = 2;
                        }
                        this.awaitingConfirm = false;
                        return;
                    }
                    this.textLines = new Vector();
                    this.scrollPosition = 0;
                    this.selectedIndex = 0;
                    // entryData[choice][1] is the number of rows of that choice, and choiceTexts
                    // holds one text per row. The length check leaves textLines empty when
                    // selectedChoice points past the last choice.
                    if (this.entryData.length > this.selectedChoice) {
                        for (int i = 0; i < this.entryData[this.selectedChoice][1]; i++) {
                            this.textLines.addElement(this.choiceTexts[this.selectedChoice].elementAt(i));
                        }
                    }
                    // A hotspot hit whose choice's first row targets 0 and is not an animation
                    // (type 3) arms awaitingConfirm, so the next refresh returns to item selection
                    // instead of rebuilding text.
                    if (this.hasHotspots && this.tapPending && this.choiceData.length > this.selectedChoice && this.choiceData[this.selectedChoice][0][2] == 0 && this.choiceData[this.selectedChoice][0][1] != 3) {
                        if (this.currentStageId == 44) {
                            this.awaitingConfirm = true;
                            this.tapPending = false;
                        } else {
                            this.awaitingConfirm = true;
                            this.tapPending = false;
                        }
                    }
                    this.needsRefresh = false;
                }
                // Button bar request: buttons 0 to 2 show a text from their map for this stage,
                // falling back to key 0; button 3 opens the inventory strip at its first cell.
                if (this.menuRequested) {
                    this.textLines = new Vector();
                    this.scrollPosition = 0;
                    switch (this.highlightIndex) {
                        case 0: {
                            // On stage 44, button 0 opens the hotspot cursor instead and lets item
                            // 13 hit a hotspot.
                            if (this.currentStageId == 44) {
                                this.screenMode = 3;
                                this.startItemUsable = true;
                                break;
                            }
                            if (this.mainTexts.containsKey(new Integer(this.currentStageId))) {
                                this.textLines.addElement(this.mainTexts.get(new Integer(this.currentStageId)));
                            } else {
                                this.textLines.addElement(this.mainTexts.get(new Integer(0)));
                            }
                            this.textShown = true;
                            break;
                        }
                        case 1: {
                            if (this.altTexts.containsKey(new Integer(this.currentStageId))) {
                                this.textLines.addElement(this.altTexts.get(new Integer(this.currentStageId)));
                            } else {
                                this.textLines.addElement(this.altTexts.get(new Integer(0)));
                            }
                            this.textShown = true;
                            break;
                        }
                        case 2: {
                            if (this.subTexts.containsKey(new Integer(this.currentStageId))) {
                                this.textLines.addElement(this.subTexts.get(new Integer(this.currentStageId)));
                            } else {
                                this.textLines.addElement(this.subTexts.get(new Integer(0)));
                            }
                            this.textShown = true;
                            break;
                        }
                        case 3: {
                            this.screenMode = 2;
                            this.scrollOffsetX = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    this.menuRequested = false;
                }
                break;
            }
            case 4:
            case 5: {
                // Scrolling down stops once the remaining text fits in the 105 px block. Example:
                // 10 wrapped lines are 160 px, so scrollPosition grows by 5 until it reaches 55.
                if (this.scrollingDown && -this.scrollPosition + this.wrappedLines.size() * this.lineHeight > 105) {
                    this.scrollPosition += this.scrollStep;
                }
                // Scrolling up clamps at 0; from 3 it goes to 0 rather than -2.
                if (this.scrollingUp) {
                    if (this.scrollPosition - this.scrollStep > 0) {
                        this.scrollPosition -= this.scrollStep;
                        break;
                    }
                    this.scrollPosition = 0;
                }
                break;
            }
            // Resolves a click on the object board. Only the hovered object (hoverObjectIndex)
            // that is not yet taken reacts, and play then returns to the board view.
            case 12: {
                final byte[] imageCode = new byte[2];
                imageCode[0] = 0;
                imageCode[1] = 0;
                this.textBuffer = new StringBuffer();
                for (int index = 0; index < this.objectCount; index++) {
                    final byte itemId = this.objectDefs[index][0];
                    imageCode[0] = this.objectDefs[index][2];
                    imageCode[1] = this.objectDefs[index][3];
                    // Image code characters become digits by subtracting 48, the code of '0'; for
                    // example '3' (51) becomes 3.
                    imageCode[0] -= 48;
                    imageCode[1] -= 48;
                    if (this.hoverActive && this.clickPending & this.hoverObjectIndex == index & this.objectStates[index][3] != 1) {
                        // An object with a result id opens the result panel and selects the choice
                        // whose first row has that id; the refresh then lists that choice's rows.
                        if (this.objectStates[index][4] != -1) {
                            this.textLines = new Vector();
                            this.textLines.addElement(this.textBuffer.toString());
                            this.showResultPanel = true;
                            for (byte choice = 0; choice < this.choiceCount; choice++) {
                                if (this.objectStates[index][4] == this.choiceData[choice][0][0]) {
                                    this.selectedChoice = choice;
                                }
                            }
                            this.needsRepaint = true;
                            this.needsRefresh = true;
                            this.clickPending = false;
                            continue;
                        }
                        if (this.needsRepaint) {
                            this.needsRepaint = false;
                        }
                        // the object is picked up into the next inventory slot
                        this.objectStates[index][3] = 1;
                        // Column 1 gets the nonzero marker 115 so removeSlot keeps the row;
                        // actionCounter counts pickups toward finalItemCount.
                        this.slots[this.slotCount][0] = itemId;
                        this.slots[this.slotCount][1] = 115;
                        this.slots[this.slotCount][2] = imageCode[0];
                        this.slots[this.slotCount][3] = imageCode[1];
                        this.clickPending = false;
                        this.actionCounter++;
                        this.slotCount++;
                    }
                }
                // Mode 12 lasts one update; play resumes on the board view.
                this.midletMode = 0;
                this.screenMode = 1;
                break;
            }
            // Loading step after the splash. Order matters: loadTextResources fills textTable and
            // itemNames before setupMenus and fillTextMaps read them.
            case 20: {
                try {
                    this.backgroundImage = null;
                    this.cursorImage = null;
                    // The splash image is released and the heap collected before the larger
                    // resources load.
                    System.gc();
                    this.backgroundImage = Image.createImage("/00");
                    this.cursorImage = Image.createImage("/c");
                } catch (Exception ex) {
                }
                this.loadTextResources();
                this.setupMenus();
                this.loadButtonImages();
                this.fillTextMaps();
                // Five sounds are loaded here, and the play calls in this class use indexes 0 to
                // 4.
                this.soundManager.load("/a1.mid", "audio/midi");
                this.soundManager.load("/a2.mid", "audio/midi");
                this.soundManager.load("/a3.mid", "audio/midi");
                this.soundManager.load("/a4.mid", "audio/midi");
                this.soundManager.load("/cat.amr", "audio/amr");
                if (this.musicEnabled == 1) {
                    this.soundManager.play(3, 120);
                    this.musicTrack = 3;
                }
                // Starts the intro timer that mode 6 measures.
                this.actionStartTime = this.gameClock;
                this.midletMode = 6;
                break;
            }
            // Prepares the ending: it loads the ending picture, resets the timer for the pan in
            // endingPhase 0, and puts endingText in textLines for phase 1.
            case 32: {
                try {
                    this.backgroundImage = null;
                    System.gc();
                    this.backgroundImage = Image.createImage("/49");
                } catch (Exception ex) {
                }
                this.resetAnimTimer();
                this.needsRepaint = true;
                this.textLines = new Vector(1);
                this.textLines.addElement(this.endingText);
                this.midletMode = 33;
                break;
            }
            case 33: {
                // Nothing changes during phase 0; paint pans the picture and switches to phase 1.
                if (this.endingPhase == 1) {
                    // On entering the text phase, the music changes from track 3 to track 0 once.
                    if (this.musicTrack == 3) {
                        if (this.musicEnabled == 1) {
                            this.soundManager.play(0, 120);
                        }
                        this.musicTrack = 0;
                    }
                    // The ending text scrolls up 2 px per tick. Once its last line has left the
                    // top, the game returns to the main menu through mode 99.
                    this.scrollPosition += 2;
                    if (this.wrappedLines.size() > 0 && -this.scrollPosition + this.wrappedLines.size() * this.lineHeight < 0) {
                        this.midletMode = 99;
                    }
                }
                break;
            }
            // Clearing the notice flag stops the next paint from switching back to mode 40.
            case 40: {
                this.showAnimationNotice = false;
                this.midletMode = 0;
                break;
            }
            // This gives one frame with the footer drawn before the blocking load in mode 66.
            case 45: {
                this.midletMode = 66;
                break;
            }
            // Loads the sequence images and clears the notice flag that sent paint here.
            case 50: {
                this.loadGameImages();
                this.showSequenceNotice = false;
                break;
            }
            // Stage change. midletMode is set to 0 first so stages without a special case land in
            // play; cases that set 7 show the chapter title before play.
            case 66: {
                this.midletMode = 0;
                switch (this.pendingAction) {
                    // Stage 0 is the start of a new game: the current track resumes and chapter
                    // 1's title shows.
                    case 0: {
                        if (this.musicEnabled == 1) {
                            this.soundManager.play(this.musicTrack, 120);
                        }
                        this.midletMode = 7;
                        this.resetAnimTimer();
                        break;
                    }
                    case 24:
                    case 29: {
                        if (this.musicEnabled == 1) {
                            this.soundManager.play(0, 120);
                            this.musicTrack = 0;
                        }
                        break;
                    }
                    // Stage 32 starts chapter 2 and takes the start item from slot 0. A retry
                    // replays this case after restoreState, whose slots already lack that item
                    // because loadStage takes the snapshot after this removal; restoreRequested
                    // skips the second removal.
                    case 32: {
                        if (this.musicEnabled == 1) {
                            this.soundManager.play(1, 120);
                        }
                        this.musicTrack = 1;
                        this.chapterIndex = 2;
                        this.chapterCode = 32;
                        this.screenMode = 0;
                        this.midletMode = 7;
                        if (this.restoreRequested) {
                            this.restoreRequested = false;
                        } else {
                            this.removeSlot((short) 0);
                        }
                        // Puts the cursor 80 px from the right and 10 px from the bottom of the
                        // current background image.
                        this.cursorY = this.backgroundImage.getHeight() - 10;
                        this.cursorX = this.backgroundImage.getWidth() - 80;
                        this.resetAnimTimer();
                        break;
                    }
                    // Stage 37 turns on the throw mini-game and loads the throw image.
                    case 37: {
                        this.miniGameActive = true;
                        try {
                            this.animationImage = null;
                            System.gc();
                            this.animationImage = Image.createImage("/i01k");
                        } catch (Exception ex) {
                        }
                        break;
                    }
                    // Stage 40 adds items 14, 10, 11 and 12 with image codes 1/6, 1/2, 1/3 and
                    // 1/4.
                    case 40: {
                        this.slots[this.slotCount][0] = 14;
                        this.slots[this.slotCount][1] = 115;
                        this.slots[this.slotCount][2] = 1;
                        this.slots[this.slotCount][3] = 6;
                        this.slotCount++;
                        this.slots[this.slotCount][0] = 10;
                        this.slots[this.slotCount][1] = 115;
                        this.slots[this.slotCount][2] = 1;
                        this.slots[this.slotCount][3] = 2;
                        this.slotCount++;
                        this.slots[this.slotCount][0] = 11;
                        this.slots[this.slotCount][1] = 115;
                        this.slots[this.slotCount][2] = 1;
                        this.slots[this.slotCount][3] = 3;
                        this.slotCount++;
                        this.slots[this.slotCount][0] = 12;
                        this.slots[this.slotCount][1] = 115;
                        this.slots[this.slotCount][2] = 1;
                        this.slots[this.slotCount][3] = 4;
                        this.slotCount++;
                        break;
                    }
                    // Stage 43 starts chapter 3 and loads the mode 8 images, so action type 3
                    // plays them from now on. Each removal compacts the list, so removing index 1
                    // four times drops the items at 1 to 4, and the last call drops item 0.
                    // Example: A B C D E becomes A, then empty.
                    case 43: {
                        if (this.musicEnabled == 1) {
                            this.soundManager.play(2, 120);
                        }
                        this.musicTrack = 2;
                        this.loadGameImages();
                        this.removeSlot((short) 1);
                        this.removeSlot((short) 1);
                        this.removeSlot((short) 1);
                        this.removeSlot((short) 1);
                        this.removeSlot((short) 0);
                        this.chapterIndex = 3;
                        this.chapterCode = 43;
                        this.screenMode = 0;
                        this.midletMode = 7;
                        this.resetAnimTimer();
                        break;
                    }
                    // Stage 44 gives back item 13 with image code 1/5, the same item a new game
                    // starts with.
                    case 44: {
                        if (this.musicEnabled == 1) {
                            this.soundManager.play(0, 120);
                        }
                        this.musicTrack = 0;
                        this.slots[this.slotCount][0] = 13;
                        this.slots[this.slotCount][1] = 115;
                        this.slots[this.slotCount][2] = 1;
                        this.slots[this.slotCount][3] = 5;
                        this.slotCount++;
                        break;
                    }
                    // Stage 49 starts chapter 4 with track 3.
                    case 49: {
                        if (this.musicEnabled == 1) {
                            this.soundManager.play(3, 120);
                        }
                        this.musicTrack = 3;
                        this.chapterIndex = 4;
                        this.chapterCode = 49;
                        this.screenMode = 0;
                        this.midletMode = 7;
                        this.resetAnimTimer();
                        break;
                    }
                    default:
                        break;
                }
                // A stage already recorded in visitedChoices is entered in forced mode.
                // visitedCount keeps counting past the array length, which is why the length is
                // checked.
                for (int i = 0; i < this.visitedCount; ++i) {
                    if (this.visitedChoices.length > i && this.visitedChoices[i] == this.pendingAction) {
                        this.forcedChoice = true;
                    }
                }
                // While in stage 11, a change to target 9 with talkCount below 4 keeps the stage
                // loaded and only replaces the text: entry 29 when talkCount is 2, entry 30 when
                // it is 3, and no line otherwise.
                if (this.pendingAction == 9 && this.currentStageId == 11 && this.talkCount < 4) {
                    this.textLines = new Vector();
                    if (this.talkCount == 2) {
                        this.textLines.addElement(this.readTextEntry((byte) 29));
                    }
                    if (this.talkCount == 3) {
                        this.textLines.addElement(this.readTextEntry((byte) 30));
                    }
                } else if (this.forcedChoice) {
                    this.loadStage(this.pendingAction);
                    this.selectedChoice = 0;
                    this.loadStageImage();
                    this.textLines = new Vector();
                    this.textLines.addElement(this.textTable[48]);
                    this.choiceCount = 1;
                    this.lineIndexCount = 1;
                    this.choiceData[0][0][2] = 9;
                    this.screenMode = 0;
                } else {
                    this.hasChoiceTable = false;
                    this.hasObjects = false;
                    this.hasInteractive = false;
                    this.hasHotspots = false;
                    this.hasAnimation = false;
                    this.selectedChoice = 0;
                    this.loadStage(this.pendingAction);
                    this.loadStageImage();
                    this.needsRefresh = true;
                }
                this.pendingTransition = false;
                break;
            }
            // Mode 88 follows a hotspot hit whose text is the jmp marker: the used item is removed
            // and the stage animation starts at once.
            case 88: {
                this.resetAnimTimer();
                this.midletMode = 0;
                this.screenMode = 4;
                if (this.textLines.size() == 0) {
                    this.textLines.addElement("emtpy");
                }
                this.removeSlot(this.selectedSlotIndex);
                break;
            }
            // Back to the main menu: its background is reloaded and track 3 plays when music is
            // on.
            case 99: {
                try {
                    this.backgroundImage = null;
                    System.gc();
                    this.backgroundImage = Image.createImage("/00");
                } catch (Exception ex) {
                }
                if (this.musicEnabled == 1) {
                    this.soundManager.play(3, 120);
                    this.musicTrack = 3;
                }
                this.midletMode = 2;
                break;
            }
            default:
                break;
        }
        // Cursor movement while a direction key is held. step = (elapsed / 100) / 2, with elapsed
        // under 100 ms counted as 3: 0 ms gives 1 px, 100 to 199 ms give 0, and 1000 ms gives 5 px
        // per update. Positions clamp to 1..175 horizontally and 1..height - 1 of the background
        // vertically.
        if (this.isScrolling) {
            this.elapsedTime = this.gameClock - this.actionStartTime;
            int speed = (int) this.elapsedTime / 100;
            if (speed == 0) {
                speed = 3;
            }
            final int step = speed / 2;
            switch (this.scrollDirectionCode) {
                case 2: {
                    if (this.cursorY - step > 0) {
                        this.cursorY -= step;
                        break;
                    }
                    this.cursorY = 1;
                    break;
                }
                case 4: {
                    if (this.cursorX - step > 0) {
                        this.cursorX -= step;
                        break;
                    }
                    this.cursorX = 1;
                    break;
                }
                case 6: {
                    if (this.cursorX + step < 176) {
                        this.cursorX += step;
                        break;
                    }
                    this.cursorX = 175;
                    break;
                }
                case 8: {
                    if (this.cursorY + step < this.backgroundImage.getHeight()) {
                        this.cursorY += step;
                        break;
                    }
                    this.cursorY = this.backgroundImage.getHeight() - 1;
                    break;
                }
                default:
                    break;
            }
        }
        // gameClock advances by 100 on each update that reaches this point, whatever time has
        // really passed.
        this.gameClock += 100L;
        // Retry: pendingAction below 32 starts a new game. From 32 on, the snapshot taken on
        // entering stage 32, 43 or 49 is restored, which also restores pendingAction to that
        // stage. Either way, mode 66 then loads pendingAction.
        if (this.midletMode == 14) {
            if (this.pendingAction < 32) {
                this.resetGameState();
            } else {
                this.restoreRequested = true;
                this.restoreState();
            }
            this.midletMode = 0;
            this.loadStageImage();
            this.midletMode = 66;
        }
    }

    /**
     * Writes the music setting as the store's single byte, then returns recordStore.position after
     * the flush.
     */
    private int saveRecord() {
        this.recordStore.openForWrite();
        this.recordStore.writeByte(this.musicEnabled);
        this.recordStore.closeAndFlush();
        return this.recordStore.position;
    }

    // maps stage coordinates (0..255) onto the 176x116 scene area
    private static int[] scaleRect(final short x, final short y, final short width, final short height) {
        // Example: x 128 maps to 128 * 176 / 255 = 88, and y 255 maps to 116; integer division
        // rounds down.
        final int[] array = new int[4];
        array[0] = x * 176 / 255;
        array[1] = y * 116 / 255;
        array[2] = width * 176 / 255;
        array[3] = height * 116 / 255;
        return array;
    }

    /**
     * Loads the background named by stageCode, for example digits 1 and 0 give /10. The old image
     * is released first so the old and new images are not held at once. A failure leaves
     * backgroundImage null.
     */
    private final void loadStageImage() {
        try {
            this.backgroundImage = null;
            System.gc();
            this.backgroundImage = Image.createImage("/" + this.stageCode[0] + this.stageCode[1]);
        } catch (Exception ex) {
        }
    }

    /**
     * Loads /c0 to /c3. The loop is inside the try, so a failing image stops it and leaves the
     * later buttons null.
     */
    private final void loadButtonImages() {
        final String s = "/c";
        try {
            for (int i = 0; i < 4; ++i) {
                this.buttonImages[i] = Image.createImage(s + i);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stages 25 and 28 get their own button texts; any other stage falls back to key 0.
     */
    private final void fillTextMaps() {
        this.mainTexts.put(new Integer(0), this.textTable[18]);
        this.mainTexts.put(new Integer(25), this.textTable[19]);
        this.mainTexts.put(new Integer(28), this.textTable[20]);
        this.subTexts.put(new Integer(0), this.textTable[21]);
        this.subTexts.put(new Integer(25), this.textTable[22]);
        this.subTexts.put(new Integer(28), this.textTable[23]);
        this.altTexts.put(new Integer(0), this.textTable[24]);
        this.altTexts.put(new Integer(25), this.textTable[25]);
        this.altTexts.put(new Integer(28), this.textTable[26]);
    }

    /**
     * Builds both menus from textTable. The ids passed to addChild are what handleKeyPress
     * switches on: 50 starts a new game, 10 and 11 show help and credits, 2 saves and quits, 100
     * and 110 toggle music, 20 resumes, and 21 returns to the main menu. Both entries with id 1
     * receive children.
     */
    private void setupMenus() {
        // loading keeps paint, keys and updates out while the menus are half built.
        this.loading = true;
        this.mainMenu = new Menu(this);
        this.mainMenu.scrollY = 80;
        this.mainMenu.itemX = 10;
        this.mainMenu.selectX = 5;
        this.mainMenu.selectY = -1;
        this.mainMenu.itemHeight = 18;
        this.mainMenu.itemWidth = 110;
        final MenuItem root = this.mainMenu.root;
        root.label = this.textTable[49];
        root.addChild(50, this.textTable[50]);
        root.addChild(1, this.textTable[51]);
        root.addChild(10, this.textTable[52]);
        root.addChild(11, this.textTable[53]);
        root.addChild(1, this.textTable[54]);
        // The main menu opens on its first item.
        this.mainMenu.current = (MenuItem) root.children.elementAt(0);
        final MenuItem menuItem = (MenuItem) root.children.elementAt(1);
        menuItem.addChild(100, this.textTable[55 + this.musicEnabled]);
        menuItem.addChild(-1, this.itemNames[13]);
        // musicMenuItem is the main menu's music toggle. The pause menu toggle (id 110) keeps its
        // label in step with it.
        this.musicMenuItem = (MenuItem) menuItem.children.elementAt(0);
        final MenuItem menuItem2 = (MenuItem) root.children.elementAt(4);
        menuItem2.addChild(2, this.textTable[11]);
        menuItem2.addChild(-1, this.textTable[10]);
        this.pauseMenu = new Menu(this);
        final MenuItem root2 = this.pauseMenu.root;
        root2.label = this.textTable[57];
        root2.addChild(20, this.textTable[58]);
        root2.addChild(1, this.textTable[49]);
        final MenuItem menuItem3 = (MenuItem) root2.children.elementAt(1);
        menuItem3.addChild(21, this.textTable[11]);
        menuItem3.addChild(-1, this.textTable[10]);
        // The music toggle must stay the pause menu's third child, because updateState refreshes
        // its label through children.elementAt(2).
        root2.addChild(110, this.textTable[55 + this.musicEnabled]);
        this.pauseMenu.current = (MenuItem) root2.children.elementAt(0);
        this.pauseMenu.itemX = 88;
        this.pauseMenu.scrollY = 136;
        this.pauseMenu.selectX = 18;
        this.pauseMenu.selectY = -1;
        this.pauseMenu.itemHeight = 18;
        this.pauseMenu.itemWidth = 140;
        this.loading = false;
    }

    /**
     * Mode 3 screen with two options: textTable[n] above and textTable[n + 1] below. n depends on
     * the stage: 7 gives 0, 15 gives 2, 17 gives 4, 31 gives 6, 38 gives 8, and any other gives
     * 10. The filled circle marks the option retrySelected picks: false is the upper one, true
     * the lower. Runs on every paint and refills textLines each time.
     */
    private void drawOptionsScreen(final Graphics graphics) {
        graphics.setColor(16777214);
        graphics.fillRect(0, 0, 176, 220);
        this.needsRepaint = true;
        this.textLines.removeAllElements();
        int textIndex = 0;
        if (this.currentStageId == 7) {
            textIndex = 0;
        } else if (this.currentStageId == 15) {
            textIndex = 2;
        } else if (this.currentStageId == 17) {
            textIndex = 4;
        } else if (this.currentStageId == 31) {
            textIndex = 6;
        } else if (this.currentStageId == 38) {
            textIndex = 8;
        } else {
            textIndex = 10;
        }
        // Title textTable[37] is centred at the top; in mode 3, drawOutlinedText draws it in one
        // colour without a shadow.
        this.drawOutlinedText(graphics, this.textTable[37], 88, 15, Graphics.TOP | Graphics.HCENTER, 16715792, 12303291);
        graphics.setColor(16715792);
        // The filled dot marks the current option, and both rings are then outlined.
        if (!this.retrySelected) {
            graphics.fillArc(5, 56, 14, 14, 0, 360);
        } else {
            graphics.fillArc(5, 120, 14, 14, 0, 360);
        }
        graphics.setColor(1);
        graphics.drawArc(5, 56, 14, 14, 0, 360);
        graphics.drawArc(5, 120, 14, 14, 0, 360);
        // drawTextBlock wraps textLines, so the upper option is drawn from a one-item list.
        // Replacing element 0 changes the first item and forces a rewrap for the lower option, so
        // both texts are rewrapped on every paint.
        this.textLines.addElement(this.textTable[textIndex]);
        this.drawTextBlock(graphics, 26, 56, 147, 64, Graphics.TOP | Graphics.LEFT);
        this.textLines.setElementAt(this.textTable[textIndex + 1], 0);
        this.drawTextBlock(graphics, 26, 120, 147, 100, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears the soft-key bar and draws textTable[36] at the bottom centre with a 1 px grey
     * shadow.
     */
    private final void drawFooterText(final Graphics graphics) {
        this.drawSoftKeys(graphics, " ", " ");
        graphics.setColor(12303291);
        graphics.drawString(this.textTable[36], 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(16715792);
        graphics.drawString(this.textTable[36], 87, 219, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Wraps textLines into wrappedLines, draws the visible part inside a clip, and updates
     * hasOverflow and the scroll bars. The wrap is cached and redone only when element 0 differs
     * from lastFirstLine, so changing later items alone keeps the old lines.
     */
    private void drawTextBlock(final Graphics graphics, final int x, final int y, final int width, final int height, final int anchor) {
        final int top = y;
        if (this.textLines == null) {
            return;
        }
        if (this.textLines.size() == 0) {
            return;
        }
        // The overflow test further down reads the clip height, which this sets to the block
        // height.
        graphics.setClip(x, y, width, height);
        if (!((String) this.textLines.elementAt(0)).equals(this.lastFirstLine)) {
            this.wrappedLines = new Vector();
            this.lineSubIndex = 0;
            this.lineIndexCount = 0;
            this.scrollPosition = 0;
            this.linesPerItem[3] = 0;
            this.linesPerItem[2] = 0;
            this.linesPerItem[1] = 0;
            this.linesPerItem[0] = 0;
            for (int i = 0; i < this.textLines.size(); ++i) {
                this.textCursor = 0;
                // Records where this item's first line starts. Example: if item 0 wraps to 3 lines
                // plus its gap line, item 1 starts at 4 * 16 = 64 px.
                this.lineOffsets[this.lineIndexCount++] = (short) (this.wrappedLines.size() * this.lineHeight);
                this.currentLine = (String) this.textLines.elementAt(i);
                // A single space stays one line without wrapping.
                if (!this.currentLine.equals(" ")) {
                    while (this.textCursor < this.currentLine.length()) {
                        // width - 7 leaves a margin; wrapLine advances textCursor, which ends this
                        // loop once it passes the end of the string.
                        this.lineText = this.wrapLine(graphics.getFont(), this.currentLine, width - 7);
                        this.wrappedLines.addElement(this.lineText);
                        this.linesPerItem[i]++;
                    }
                } else {
                    this.wrappedLines.addElement(this.currentLine);
                    this.linesPerItem[i]++;
                }
                // the literal "" marks the gap between two items
                this.lineText = "";
                this.wrappedLines.addElement(this.lineText);
            }
            if (this.textLines.size() > 0) {
                this.lastFirstLine = (String) this.textLines.elementAt(0);
            }
        }
        // Lines are laid out from y minus scrollPosition, and only those whose top lies between
        // the block's top and bottom, inclusive, are drawn.
        int lineY = y - this.scrollPosition;
        boolean stop = false;
        for (int j = 0; j < this.wrappedLines.size(); ++j) {
            if (lineY >= top && lineY <= top + height) {
                this.lineText = (String) this.wrappedLines.elementAt(j);
                switch (this.midletMode) {
                    case 33: {
                        graphics.setColor(16777214);
                        graphics.drawString(this.lineText, x + (width >> 1), lineY, anchor);
                        break;
                    }
                    case 4:
                    case 5: {
                        this.drawOutlinedText(graphics, this.lineText, x + (width >> 1), lineY, anchor, 1, 12303291);
                        break;
                    }
                    case 3: {
                        this.drawOutlinedText(graphics, this.lineText, x, lineY, anchor, 1, 12303291);
                        break;
                    }
                    // In the text view, drawing stops at the first gap line in view, so only the
                    // selected item, scrolled to its offset, shows. Gap lines are recognised by
                    // identity with the literal added after each item; the gap itself is drawn
                    // only when the selected item is not the last.
                    case 0: {
                        if (this.lineText == "") {
                            if (this.textLines.size() > 1 && this.selectedIndex < this.textLines.size() - 1) {
                                this.drawOutlinedText(graphics, this.lineText, x, lineY, anchor, 1, 12303291);
                            }
                            stop = true;
                            break;
                        }
                        this.drawOutlinedText(graphics, this.lineText, x, lineY, anchor, 1, 12303291);
                        break;
                    }
                    default: {
                        this.drawOutlinedText(graphics, this.lineText, x, lineY, anchor, 1, 12303291);
                        break;
                    }
                }
                if (stop) {
                    break;
                }
            }
            lineY += this.lineHeight;
        }
        this.hasOverflow = false;
        // Overflow means the selected item has more lines than the clip holds. Example: a clip
        // height of 64 with lineHeight 16 fits 4 lines, and 5 lines (80 px) overflow. The ending
        // text (mode 33) and the mode 3 screen never count as overflowing.
        if (this.linesPerItem[this.selectedIndex] >= graphics.getClipHeight() / this.lineHeight && this.midletMode != 33 && this.midletMode != 3) {
            if (this.linesPerItem[this.selectedIndex] * this.lineHeight > graphics.getClipHeight()) {
                this.hasOverflow = true;
            } else {
                this.hasOverflow = false;
            }
        } else {
            this.hasOverflow = false;
        }
        // Help and credits get a dotted track at the right edge and a thumb placed by
        // scrollPosition over the scroll range. Example: 20 lines (320 px) in the 105 px block
        // give a range of 215, and scrollPosition 100 puts the thumb 100 * 100 / 215 = 46 px below
        // the top.
        if (this.midletMode == 4 || this.midletMode == 5) {
            this.hasOverflow = false;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(1);
            for (int k = top; k < top + height; k += 5) {
                graphics.drawRect(x + width, k, 1, 1);
            }
            final int scrollRange = this.wrappedLines.size() * this.lineHeight - height;
            final int thumbY = top + this.scrollPosition * (height - 5) / scrollRange;
            graphics.setColor(255);
            graphics.fillRect(x + width - 2, thumbY, 5, 5);
        }
        // Overflow bar at x 170. Thumb height is the bar height divided by the item's lines minus
        // one, and the thumb moves down one thumb per lineSubIndex; at the last position (lines -
        // 2) it fills to the end of the bar. Example: a 60 px bar and 6 lines give a 12 px thumb.
        if (this.hasOverflow) {
            try {
                final int barHeight = height - 4;
                final int barTop = top + 2;
                final int thumbHeight = barHeight / (this.linesPerItem[this.selectedIndex] - 1);
                final int thumbTop = barTop + thumbHeight * this.lineSubIndex + 1;
                if (barHeight > thumbHeight) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(16777214);
                    graphics.fillRect(170, barTop, 4, barHeight);
                    graphics.setColor(12303291);
                    if (this.lineSubIndex + 2 == this.linesPerItem[this.selectedIndex]) {
                        graphics.fillRect(170, thumbTop, 4, barHeight - (thumbTop - barTop));
                    } else {
                        graphics.fillRect(170, thumbTop, 4, thumbHeight);
                    }
                    graphics.setColor(1);
                    graphics.drawRect(170, barTop, 4, barHeight);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Two single spaces clear the 18 px bar instead of drawing labels. Labels sit at the bottom,
     * left-aligned at x 4 and right-aligned at x 170. In mode 33 the caller's colour is kept.
     */
    private void drawSoftKeys(final Graphics graphics, final String left, final String right) {
        if (left.equals(" ") && right.equals(" ")) {
            graphics.setColor(16777214);
            graphics.fillRect(0, 202, 176, 18);
        } else {
            graphics.setFont(this.smallFont);
            if (this.midletMode != 33) {
                graphics.setColor(1);
            }
            graphics.drawString(left, 4, 219, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(right, 170, 219, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setFont(this.normalFont);
        }
    }

    /**
     * Draws text with a 1 px shadow down and to the right, drawn first so the text covers it. In
     * mode 3 the shadow is left out, and the clip is widened to the full screen for the call and
     * then restored.
     */
    public final void drawOutlinedText(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int color, final int shadowColor) {
        if (this.midletMode == 3) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(color);
            graphics.drawString(s, x, y, anchor);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            graphics.setColor(shadowColor);
            graphics.drawString(s, x + 1, y + 1, anchor);
            graphics.setColor(color);
            graphics.drawString(s, x, y, anchor);
        }
    }

    /**
     * Finds the stage data row for a hotspot and item pair and returns its target minus one, which
     * is compared with choice ids; -1 when nothing matches. Both ids are narrowed to byte to match
     * the stored bytes.
     */
    private byte findStageEntry(final short hotspotId, final short itemId) {
        final byte hotspot = (byte) hotspotId;
        final byte item = (byte) itemId;
        for (int i = 0; i < this.hotspotCount; ++i) {
            for (int j = 0; j < this.subEntryCount; ++j) {
                if (((this.stageData[i][j][0] == hotspot) & (this.stageData[i][j][1] == item))) {
                    return (byte) (this.stageData[i][j][2] - 1);
                }
            }
        }
        return -1;
    }

    /**
     * Draws the board objects and the pointer and finds the object under the cursor. Once every
     * object to pick up is taken (actionCounter equals finalItemCount), it ends the board instead:
     * the stage id goes into visitedChoices, the view switches to choice text, and a refresh is
     * requested.
     */
    private void drawBoardObjects(final Graphics graphics) {
        if (this.actionCounter == this.finalItemCount) {
            this.screenMode = 0;
            if (this.skipDataFlag) {
                this.skipDataFlag = false;
            } else if (this.visitedChoices.length > this.visitedCount) {
                this.visitedChoices[this.visitedCount] = this.currentStageId;
            }
            this.showResultPanel = false;
            this.selectedChoice = 0;
            this.needsRefresh = true;
            ++this.visitedCount;
            return;
        }
        boolean found = false;
        this.hoverActive = false;
        short objectX = 0;
        short objectY = 0;
        // Each object's position is looked up by item id in objectStates, and with duplicate ids
        // the last match wins. Only the x and y of the scaled rectangle are used.
        if (this.objectCount > 0) {
            for (int i = 0; i < this.objectCount; ++i) {
                final byte itemId = this.objectDefs[i][0];
                for (int j = 0; j < this.objectCount; ++j) {
                    if (this.objectStates[j][0] == itemId) {
                        objectX = this.objectStates[j][1];
                        objectY = this.objectStates[j][2];
                    }
                }
                final int[] scaledRect = scaleRect(objectX, objectY, objectX, objectY);
                // Item 9 is not drawn, yet its image size still defines a hover area.
                if (this.objectStates[i][3] == 0 && itemId != 9) {
                    graphics.drawImage(this.objectImages[i], scaledRect[0], scaledRect[1], Graphics.TOP | Graphics.LEFT);
                }
                // Stage 45 clicks for the player: each object moves the cursor onto itself and
                // sends mode 12, so the last object in the list ends up under the cursor.
                if (this.currentStageId == 45) {
                    this.cursorX = scaledRect[0] + 1;
                    this.cursorY = scaledRect[1] + 1;
                    this.clickPending = true;
                    this.midletMode = 12;
                }
                // The first untaken object whose image strictly contains the cursor becomes the
                // hover target.
                if (this.cursorX > scaledRect[0] && this.cursorX < scaledRect[0] + this.objectImages[i].getWidth() && this.cursorY > scaledRect[1] && this.cursorY < scaledRect[1] + this.objectImages[i].getHeight() && this.objectStates[i][3] == 0 && !found) {
                    found = true;
                    this.hoverObjectIndex = (byte) i;
                    this.hoverActive = true;
                    this.hoverItemId = itemId;
                    if (itemId != 9) {
                        graphics.drawImage(this.objectHighlights[i], scaledRect[0], scaledRect[1], Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Without a hover the pointer is a cross with a 1 px shadow; over an object it is the
            // cursor image, 3 px to the left.
            if (!this.hoverActive) {
                graphics.setColor(1);
                graphics.drawLine(this.cursorX - 10, this.cursorY + 1, this.cursorX + 10, this.cursorY + 1);
                graphics.drawLine(this.cursorX + 1, this.cursorY - 10, this.cursorX + 1, this.cursorY + 10);
                graphics.setColor(16715792);
                graphics.drawLine(this.cursorX - 10, this.cursorY, this.cursorX + 10, this.cursorY);
                graphics.drawLine(this.cursorX, this.cursorY - 10, this.cursorX, this.cursorY + 10);
                return;
            }
            graphics.drawImage(this.cursorImage, this.cursorX - 3, this.cursorY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads animParams[2] frames named /a followed by the two id digits and the frame number;
     * digits 1 and 2 with three frames load /a120, /a121 and /a122. Old frames are released first,
     * and a frame that fails to load stays null.
     */
    private void loadAnimFrames() {
        this.blinkCount = 0;
        if (this.frameImages != null) {
            for (int i = 0; i < this.frameImages.length; ++i) {
                this.frameImages[i] = null;
            }
            this.frameImages = null;
            System.gc();
        }
        this.frameImages = new Image[this.animParams[2]];
        for (int j = 0; j < this.animParams[2]; ++j) {
            try {
                this.frameImages[j] = null;
                this.frameImages[j] = Image.createImage("/a" + this.animParams[0] + this.animParams[1] + j);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loads "/g0".."/g21" for the mode 8 sequence. The highest index the frame tables reach is 21
     * (offset 21, one frame). Setting sequenceLoaded makes action type 3 play this sequence.
     */
    private void loadGameImages() {
        this.loading = true;
        if (this.frameImages != null) {
            for (int i = 0; i < this.frameImages.length; ++i) {
                this.frameImages[i] = null;
            }
            this.frameImages = null;
            System.gc();
        }
        // 23 entries are allocated and 22 loaded, so index 22 stays null.
        this.frameImages = new Image[23];
        for (int j = 0; j < 22; ++j) {
            try {
                this.frameImages[j] = null;
                this.frameImages[j] = Image.createImage("/g" + j);
            } catch (Exception ex) {
            }
        }
        this.sequenceLoaded = true;
        this.loading = false;
    }

    // returns the next line of text that fits into maxWidth; '#' forces a line break
    private final String wrapLine(final Font font, final String text, final int maxWidth) {
        if (text.equals("")) {
            this.textCursor = text.length();
            return new String("");
        }
        // Walks forward word by word from textCursor: end moves to the next space, or to the next
        // '#' or the end of the string, while the text from start still fits. Example with room
        // for everything: 'ab cd' returns 'ab cd' and leaves textCursor at 6, past the end.
        final int start = this.textCursor;
        int end = start;
        int space = text.indexOf(" ", start);
        int lineEnd = text.indexOf("#", start);
        // A '#' right at the start yields an empty line: textCursor steps over it and
        // substring(start, start) is returned. So '##' gives a blank line, and each leading '#'
        // gives one empty line.
        if (lineEnd == start) {
            ++this.textCursor;
        }
        if (lineEnd == -1) {
            lineEnd = text.length();
        }
        while (true) {
            if (end >= lineEnd) {
                return text.substring(start, this.textCursor - 1);
            }
            if (space > lineEnd) {
                space = lineEnd;
            }
            if (space == -1) {
                end = lineEnd;
            } else {
                end = space;
            }
            // Too wide: the line ends at the last word that fitted. Example: for 'aaaa bbbb' where
            // only 'aaaa' fits, 'aaaa' is returned and textCursor is 5.
            if (font.stringWidth(text.substring(start, end)) >= maxWidth) {
                break;
            }
            if (space > lineEnd) {
                this.textCursor = lineEnd + 1;
                return text.substring(start, lineEnd - 1);
            }
            this.textCursor = end + 1;
            space = text.indexOf(" ", end + 1);
        }
        // A single word wider than maxWidth is not split: textCursor jumps past it and the whole
        // word is returned.
        if (start == this.textCursor) {
            this.textCursor = end + 1;
        }
        return text.substring(start, this.textCursor - 1);
    }

    /**
     * Runs on the loop thread for queued presses. Digit keys arrive as KEY_NUM0 to KEY_NUM9.
     * Negative codes are handled as -1 up, -2 down, -3 left, -4 right, -5 select, and -6 and -7
     * the soft keys, with -7 acting like select.
     */
    private void handleKeyPress(final int keyCode) {
        // Any press first stops help and credits scrolling; the end of this method turns it back
        // on for up or down.
        this.scrollingUp = false;
        this.scrollingDown = false;
        if (this.loading) {
            return;
        }
        switch (keyCode) {
            case -7:
            case -5:
            case KEY_NUM5: {
                // selected holds what the open menu's navigate(2) returns. The cases below match
                // the ids given to addChild in setupMenus, and 0, when no menu is open, matches
                // none of them.
                int selected = 0;
                if (this.midletMode == 2) {
                    selected = this.mainMenu.navigate(2);
                }
                if (this.midletMode == 1) {
                    selected = this.pauseMenu.navigate(2);
                }
                // Stage 28 with one item held and the fourth button highlighted: select starts a
                // change to stage 9.
                if (this.midletMode == 0 && this.currentStageId == 28 && this.slotCount == 1 && this.highlightIndex == 3) {
                    this.pendingAction = 9;
                    this.pendingTransition = true;
                }
                switch (selected) {
                    case 2: {
                        // Quit: the setting is stored and event 80 is queued, which run() handles
                        // by stopping sound and calling midlet.quit.
                        this.saveRecord();
                        this.eventQueue.addElement(new IndexedValue(80, null));
                        break;
                    }
                    case 10: {
                        this.scrollPosition = 0;
                        this.needsRepaint = true;
                        this.textLines = new Vector(1);
                        this.textLines.addElement(this.helpText);
                        this.midletMode = 4;
                        break;
                    }
                    case 11: {
                        this.scrollPosition = 0;
                        this.needsRepaint = true;
                        this.textLines = new Vector(1);
                        this.textLines.addElement(this.creditText);
                        this.midletMode = 5;
                        break;
                    }
                    // Resume: the saved modes come back, and skipNextKey drops the release of this
                    // same select so it does not also act in the game.
                    case 20: {
                        this.midletMode = this.savedMidletMode;
                        this.screenMode = this.savedScreenMode;
                        this.skipNextKey = true;
                        if (this.musicEnabled == 1) {
                            this.soundManager.play(this.musicTrack, 120);
                        }
                        break;
                    }
                    case 21: {
                        this.resetAnimTimer();
                        this.midletMode = 99;
                        break;
                    }
                    // New game: the state is reset and mode 66 loads stage 0, because
                    // resetGameState sets pendingAction to 0.
                    case 50: {
                        this.resetGameState();
                        this.midletMode = 66;
                        this.resetAnimTimer();
                        break;
                    }
                    // Main menu music toggle: turning music on plays track 3 at once; the label
                    // follows musicEnabled and the setting is saved.
                    case 100: {
                        if (this.musicEnabled == 0) {
                            this.musicEnabled = 1;
                            this.soundManager.play(3, 120);
                            this.musicTrack = 3;
                        } else {
                            this.musicEnabled = 0;
                            this.soundManager.stopAll();
                        }
                        this.mainMenu.current.label = this.textTable[55 + this.musicEnabled];
                        this.saveRecord();
                        break;
                    }
                    // Pause menu toggle: music is not restarted here, because resuming (id 20)
                    // plays musicTrack when enabled. Both toggle labels are kept in step.
                    case 110: {
                        if (this.musicEnabled == 0) {
                            this.musicEnabled = 1;
                        } else {
                            this.musicEnabled = 0;
                            this.soundManager.stopAll();
                        }
                        this.pauseMenu.current.label = this.textTable[55 + this.musicEnabled];
                        this.musicMenuItem.label = this.textTable[55 + this.musicEnabled];
                        this.saveRecord();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case -6: {
                // The left soft key pauses only in play and not while the stage animation runs; in
                // help or credits it goes back to the main menu.
                if (this.midletMode == 0 && this.screenMode != 4 && (this.midletMode == 0 || this.midletMode == 8 || this.midletMode == 9 || this.midletMode == 45 || this.midletMode == 66 || this.midletMode == 40)) {
                    this.needsPause = true;
                    if (this.musicEnabled == 1) {
                        this.soundManager.stopAll();
                    }
                }
                if (this.midletMode != 4 && this.midletMode != 5) {
                    break;
                }
                this.midletMode = 2;
                break;
            }
            case -2:
            case KEY_NUM8: {
                if (this.midletMode == 1) {
                    this.pauseMenu.navigate(0);
                }
                if (this.midletMode == 2) {
                    this.mainMenu.navigate(0);
                }
                break;
            }
            case -1:
            case KEY_NUM2: {
                if (this.midletMode == 1) {
                    this.pauseMenu.navigate(1);
                }
                if (this.midletMode == 2) {
                    this.mainMenu.navigate(1);
                }
                break;
            }
            default:
                break;
        }
        // On the board and the hotspot screen, a direction press starts cursor movement and resets
        // its acceleration; the release stops it.
        if (this.midletMode == 0 && (this.screenMode == 3 || this.screenMode == 1)) {
            this.actionStartTime = this.gameClock;
            this.elapsedTime = 0L;
            this.clickPending = false;
            switch (keyCode) {
                case -4:
                case KEY_NUM6: {
                    this.isScrolling = true;
                    this.scrollDirectionCode = 6;
                    break;
                }
                case -3:
                case KEY_NUM4: {
                    this.isScrolling = true;
                    this.scrollDirectionCode = 4;
                    break;
                }
                case -2:
                case KEY_NUM8: {
                    this.isScrolling = true;
                    this.scrollDirectionCode = 8;
                    break;
                }
                case -1:
                case KEY_NUM2: {
                    this.isScrolling = true;
                    this.scrollDirectionCode = 2;
                    break;
                }
                default:
                    break;
            }
            // textLines' first item becomes 'none', which hides the result text and lets the board
            // prompt show while the cursor moves.
            if (this.isScrolling) {
                this.textLines.removeAllElements();
                this.textLines.addElement(new String("none"));
            }
        }
        if (keyCode == -1 || keyCode == KEY_NUM2) {
            this.scrollingUp = true;
        }
        if (keyCode == -2 || keyCode == KEY_NUM8) {
            this.scrollingDown = true;
        }
    }

    /**
     * Most game input acts on release. Releases are ignored while loading, during the stage
     * animation or an inventory slide, and once after resuming from the pause menu.
     */
    private void handleKeyRelease(int keyCode) {
        this.scrollingUp = false;
        this.scrollingDown = false;
        if (this.loading || this.inAnimation || this.isSliding) {
            return;
        }
        if (this.skipNextKey) {
            this.skipNextKey = false;
            return;
        }
        // In the ending text, the first select skips the picture pan and the next one returns to
        // the main menu.
        if (this.midletMode == 33 && (keyCode == -7 || keyCode == KEY_NUM5 || keyCode == -5)) {
            if (this.endingPhase < 1) {
                ++this.endingPhase;
            } else {
                this.resetAnimTimer();
                this.midletMode = 99;
            }
        }
        if (this.midletMode == 0) {
            // Each release in stage 11 counts toward the extra texts chosen in mode 66.
            if (this.currentStageId == 11) {
                ++this.talkCount;
            }
            byte actionType = 0;
            byte actionTarget = 0;
            if (this.hasChoiceTable && (this.screenMode == 0 || this.screenMode == 1)) {
                // With items in play but none held, or in forced mode, only stage 20 reacts: key 1
                // or select takes action type 1 toward stage 9 and leaves forced mode.
                if ((this.hasInteractive && this.slotCount == 0) || this.forcedChoice) {
                    switch (this.currentStageId) {
                        case 20: {
                            if (keyCode != KEY_NUM1 && keyCode != KEY_NUM5 && keyCode != -7 && keyCode != -5) {
                                break;
                            }
                            actionType = 1;
                            actionTarget = 9;
                            this.forcedChoice = false;
                            if (keyCode == KEY_NUM1) {
                                keyCode = -5;
                            }
                            if (keyCode == KEY_NUM5) {
                                keyCode = -5;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else if (keyCode >= KEY_NUM1 && keyCode < KEY_NUM1 + this.lineIndexCount) {
                    if (this.choiceData.length > this.selectedChoice && this.choiceData[0].length > keyCode - KEY_NUM1) {
                        actionTarget = this.choiceData[this.selectedChoice][keyCode - KEY_NUM1][2];
                        actionType = this.choiceData[this.selectedChoice][keyCode - KEY_NUM1][1];
                        keyCode = -5;
                    }
                } else if (this.choiceData.length > this.selectedChoice && this.choiceData[0].length > this.selectedIndex) {
                    actionTarget = this.choiceData[this.selectedChoice][this.selectedIndex][2];
                    actionType = this.choiceData[this.selectedChoice][this.selectedIndex][1];
                }
                if (keyCode == -7 || keyCode == -5 || keyCode == KEY_NUM5) {
                    // Action types (column 1): 0 move within the stage, 1 go to another stage, 2
                    // show the mode 3 screen, 3 play an animation, 4 show the ending text.
                    switch (actionType) {
                        case 0: {
                            // Type 0 in the text view jumps to the choice whose id equals the
                            // target; the loop stops at the match, and with no match the index
                            // ends at choiceCount. On the board, or while awaitingConfirm is set,
                            // select resolves a click instead (mode 12), or on stage 44 opens the
                            // hotspot cursor.
                            if (this.screenMode != 1 && !this.awaitingConfirm) {
                                int index = 0;
                                for (int i = 0; i < this.choiceCount && this.entryData[i][0] != actionTarget; ++i) {
                                    ++index;
                                }
                                this.selectedChoice = (byte) index;
                                this.needsRefresh = true;
                                break;
                            }
                            if (this.currentStageId == 44) {
                                this.screenMode = 3;
                                // 400 matches no key code, so the cursor handling at the end of
                                // this method does not also set clickPending for this release.
                                keyCode = 400;
                                this.clickPending = false;
                                break;
                            }
                            this.midletMode = 12;
                            break;
                        }
                        case 1: {
                            // Type 1 leaves the stage from the text view. If items are in play,
                            // the used item is consumed, unless item 9 armed the bonus, which sets
                            // slot 0's image code to 1/1 instead.
                            if (this.screenMode != 1) {
                                if (this.hasInteractive) {
                                    if (this.bonusArmed) {
                                        this.slots[0][2] = 1;
                                        this.slots[0][3] = 1;
                                        this.bonusArmed = false;
                                    } else {
                                        this.removeSlot(this.selectedSlotIndex);
                                    }
                                }
                                // During the mini-game the change goes through the throw
                                // animation, which sets stage 39 when it ends.
                                if (this.miniGameActive) {
                                    this.resetAnimTimer();
                                    this.playingThrow = true;
                                    this.midletMode = 9;
                                    this.screenMode = 0;
                                    break;
                                }
                                this.pendingAction = actionTarget;
                                this.pendingTransition = true;
                            }
                            break;
                        }
                        case 2: {
                            this.midletMode = 3;
                            // 400 matches no key code, so the mode 3 handling further down does
                            // not take this same release as picking an option.
                            keyCode = 400;
                            break;
                        }
                        case 3: {
                            // Stage 23 plays sound 4 before its animation when music is on.
                            if (this.currentStageId == 23 && this.musicEnabled == 1) {
                                this.soundManager.play(4, 1);
                            }
                            if (this.hasInteractive) {
                                this.removeSlot(this.selectedSlotIndex);
                            }
                            // Once the sequence images are loaded, type 3 plays mode 8, and the
                            // return skips the navigation below.
                            if (this.sequenceLoaded) {
                                this.midletMode = 8;
                                this.resetAnimTimer();
                                return;
                            }
                            this.resetAnimTimer();
                            this.screenMode = 4;
                            break;
                        }
                        case 4: {
                            this.midletMode = 32;
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Left and right cycle the selected item with wrap-around and scroll to its first
                // line. Example: with 3 items, left from item 0 selects item 2 at lineOffsets[2].
                if (keyCode == -3 && this.screenMode == 0) {
                    this.hasOverflow = false;
                    if (this.selectedIndex == 0) {
                        final short offset = this.lineOffsets[this.lineIndexCount - 1];
                        this.selectedIndex = this.lineIndexCount - 1;
                        this.scrollPosition = offset;
                    } else {
                        --this.selectedIndex;
                        this.scrollPosition = this.lineOffsets[this.selectedIndex];
                    }
                    this.lineSubIndex = 0;
                }
                if (keyCode == -4 && this.screenMode == 0) {
                    this.hasOverflow = false;
                    if (this.selectedIndex == this.lineIndexCount - 1) {
                        this.scrollPosition = 0;
                        this.selectedIndex = 0;
                    } else {
                        ++this.selectedIndex;
                        this.scrollPosition = this.lineOffsets[this.selectedIndex];
                    }
                    this.lineSubIndex = 0;
                }
                // Up and down move one line through an overflowing item. Down stops at lines - 2,
                // so a 6-line item stops at 4 with scrollPosition at its offset + 64.
                if (keyCode == -1 && this.midletMode == 0 && this.screenMode == 0 && this.hasOverflow) {
                    if (this.lineSubIndex - 1 < 0) {
                        this.scrollPosition = this.lineOffsets[this.selectedIndex];
                        this.lineSubIndex = 0;
                    } else {
                        --this.lineSubIndex;
                        this.scrollPosition = this.lineOffsets[this.selectedIndex] + this.lineSubIndex * this.lineHeight;
                    }
                }
                if (keyCode == -2 && this.midletMode == 0 && this.screenMode == 0 && this.hasOverflow) {
                    if (this.lineSubIndex + 1 >= this.linesPerItem[this.selectedIndex] - 1) {
                        this.lineSubIndex = (byte) (this.linesPerItem[this.selectedIndex] - 2);
                        this.scrollPosition = this.lineOffsets[this.selectedIndex] + this.lineSubIndex * this.lineHeight;
                    } else {
                        ++this.lineSubIndex;
                        this.scrollPosition = this.lineOffsets[this.selectedIndex] + this.lineSubIndex * this.lineHeight;
                    }
                }
            } else if ((keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) && this.currentStageId == 28 && this.musicEnabled == 1 && this.screenMode == 5 && this.highlightIndex == 3) {
                this.soundManager.play(4, 1);
            }
            // A click on a hovered board object is resolved by mode 12 on the next update.
            if (this.hasObjects && (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) && this.screenMode == 1 && this.hoverActive) {
                this.clickPending = true;
                this.midletMode = 12;
            }
            if (this.hasInteractive && this.screenMode != 5) {
                // In the inventory strip, select takes the chosen item to the hotspot cursor; left
                // and right start a 50 px slide that paint finishes by moving selectedSlotIndex.
                if ((keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) && this.screenMode == 2 && this.hotspotCount > 0) {
                    this.isScrolling = false;
                    this.screenMode = 3;
                    this.clickPending = false;
                    return;
                }
                if ((keyCode == KEY_NUM4 || keyCode == -3) && this.screenMode == 2 && !this.isSliding && this.selectedSlotIndex > 0) {
                    this.isSliding = true;
                    this.slideDirection = 0;
                    this.actionStartTime = this.gameClock;
                }
                if ((keyCode == KEY_NUM6 || keyCode == -4) && this.screenMode == 2 && !this.isSliding && this.selectedSlotIndex < this.slotCount - 1) {
                    this.isSliding = true;
                    this.slideDirection = 1;
                    this.actionStartTime = this.gameClock;
                }
            }
            // Button bar: left and right start a 42 px highlight slide within buttons 0 to 3;
            // select toggles between hiding a shown text and requesting one; up and down scroll an
            // overflowing text one line.
            if (this.screenMode == 5) {
                if ((keyCode == KEY_NUM6 || keyCode == -4) && !this.slideAnimating && this.highlightIndex < 3) {
                    this.slideAnimating = true;
                    this.slideDirectionFlag = 1;
                    this.actionStartTime = this.gameClock;
                }
                if ((keyCode == KEY_NUM4 || keyCode == -3) && !this.slideAnimating && this.highlightIndex > 0) {
                    this.slideAnimating = true;
                    this.slideDirectionFlag = 0;
                    this.actionStartTime = this.gameClock;
                }
                if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) {
                    if (this.textShown) {
                        this.textShown = false;
                    } else {
                        this.menuRequested = true;
                    }
                }
                if (keyCode == -2 && this.hasOverflow) {
                    this.scrollDirectionCode = 8;
                }
                if (keyCode == -1 && this.hasOverflow) {
                    this.scrollDirectionCode = 2;
                }
                if (keyCode == -2 && this.hasOverflow) {
                    if (this.lineSubIndex + 1 >= this.linesPerItem[this.selectedIndex] - 1) {
                        this.lineSubIndex = (byte) (this.linesPerItem[this.selectedIndex] - 2);
                        this.scrollPosition = this.lineOffsets[this.selectedIndex] + this.lineSubIndex * this.lineHeight;
                    } else {
                        ++this.lineSubIndex;
                        this.scrollPosition = this.lineOffsets[this.selectedIndex] + this.lineSubIndex * this.lineHeight;
                    }
                }
                if (keyCode == -1 && this.hasOverflow) {
                    if (this.lineSubIndex - 1 < 0) {
                        this.scrollPosition = this.lineOffsets[this.selectedIndex];
                        this.lineSubIndex = 0;
                    } else {
                        --this.lineSubIndex;
                        this.scrollPosition = this.lineOffsets[this.selectedIndex] + this.lineSubIndex * this.lineHeight;
                    }
                }
            }
            // On release the movement stops; select sets clickPending, which paint resolves on the
            // hotspot screen.
            if (this.midletMode == 0 && (this.screenMode == 3 || this.screenMode == 1)) {
                this.isScrolling = false;
                this.actionStartTime = this.gameClock;
                switch (keyCode) {
                    case -7:
                    case -5:
                    case KEY_NUM5: {
                        this.clickPending = true;
                        break;
                    }
                    case -4:
                    case KEY_NUM6: {
                        this.scrollDirectionCode = 6;
                        break;
                    }
                    case -3:
                    case KEY_NUM4: {
                        this.scrollDirectionCode = 4;
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        this.scrollDirectionCode = 8;
                        break;
                    }
                    case -1:
                    case KEY_NUM2: {
                        this.scrollDirectionCode = 2;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Up or down flips between the two options. Select on the upper one resets the game to the
        // main menu, and on the lower one (retrySelected) enters mode 14 to retry.
        if (this.midletMode == 3) {
            if (keyCode == KEY_NUM2 || keyCode == -1) {
                if (this.retrySelected) {
                    this.retrySelected = false;
                } else {
                    this.retrySelected = true;
                }
            }
            if (keyCode == KEY_NUM8 || keyCode == -2) {
                if (this.retrySelected) {
                    this.retrySelected = false;
                } else {
                    this.retrySelected = true;
                }
            }
            if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) {
                if (!this.retrySelected) {
                    this.resetGameState();
                    this.currentStageId = 0;
                    this.resetAnimTimer();
                    this.midletMode = 99;
                } else {
                    this.midletMode = 14;
                }
            }
        }
        // Any release during the intro skips to the main menu.
        if (this.midletMode == 6) {
            this.midletMode = 2;
        }
    }

    /**
     * When the canvas is hidden, sound stops and, in play or an in-game transition or animation,
     * the pause menu is requested.
     */
    public final void hideNotify() {
        if (this.soundManager != null) {
            this.soundManager.stopAll();
        }
        if (this.midletMode == 0 || this.midletMode == 7 || this.midletMode == 8 || this.midletMode == 9 || this.midletMode == 45 || this.midletMode == 66 || this.midletMode == 40) {
            this.needsPause = true;
        }
    }

    /**
     * Reads the static resource: an int count, an int highest index, then count pairs of an int
     * index and a UTF string. The array grows to the highest index plus one, and after a read
     * error the strings read so far are kept. The fixed indexes below read entries up to 95.
     */
    private void loadTextResources() {
        final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/static"));
        String[] array = new String[0];
        try {
            final int count = stream.readInt();
            final int maxIndex = stream.readInt();
            if (maxIndex > array.length - 1) {
                final String[] oldArray = array;
                array = new String[maxIndex + 1];
                System.arraycopy(oldArray, 0, array, 0, oldArray.length);
            }
            for (int i = 0; i < count; ++i) {
                array[stream.readInt()] = stream.readUTF();
            }
            stream.close();
        } catch (Exception ex) {
        }
        this.textBuffer = new StringBuffer("############");
        // endingText opens with 12 breaks, which become 12 empty lines of 16 px = 192 px. In mode
        // 33 the text therefore starts near the bottom of the 200 px block and scrolls up into
        // view.
        this.textBuffer.append(array[21] + "##");
        this.textBuffer.append(array[22] + "##");
        this.textBuffer.append(array[23] + "##");
        this.textBuffer.append(array[24] + "##");
        this.textBuffer.append(array[25] + "##");
        this.textBuffer.append(array[26] + "##");
        this.textBuffer.append(array[27] + "##");
        this.textBuffer.append(array[28]);
        this.endingText = this.textBuffer.toString();
        // The credits open with a title and the version from the descriptor.
        this.textBuffer = new StringBuffer("Johnny Rocketfingers##");
        this.textBuffer.append("v" + this.appVersion);
        this.textBuffer.append("##");
        this.textBuffer.append(array[24] + "##");
        this.textBuffer.append(array[25] + "##");
        this.textBuffer.append(array[26] + "##");
        this.textBuffer.append(array[27] + "##");
        this.textBuffer.append(array[28]);
        this.creditText = this.textBuffer.toString();
        // Help text: a single '#' breaks a line and '##' adds a blank line between sections.
        this.textBuffer = new StringBuffer(array[36] + "#");
        this.textBuffer.append(array[37] + "##");
        this.textBuffer.append(array[29] + "#");
        this.textBuffer.append(array[30] + "#");
        this.textBuffer.append(array[31] + "##");
        this.textBuffer.append(array[32] + "##");
        this.textBuffer.append(array[33] + "##");
        this.textBuffer.append(array[34] + "##");
        this.textBuffer.append(array[35] + "##");
        this.textBuffer.append(array[38] + "#");
        this.textBuffer.append(array[39] + "#");
        this.textBuffer.append(array[40] + "##");
        this.textBuffer.append(array[41]);
        this.helpText = this.textBuffer.toString();
        // Entries 0 to 14 are the item names, indexed by item id.
        this.itemNames[0] = array[0];
        this.itemNames[1] = array[1];
        this.itemNames[2] = array[2];
        this.itemNames[3] = array[3];
        this.itemNames[4] = array[4];
        this.itemNames[5] = array[5];
        this.itemNames[6] = array[6];
        this.itemNames[7] = array[7];
        this.itemNames[8] = array[8];
        this.itemNames[9] = array[9];
        this.itemNames[10] = array[10];
        this.itemNames[11] = array[11];
        this.itemNames[12] = array[12];
        this.itemNames[13] = array[13];
        this.itemNames[14] = array[14];
        // textTable reorders the entries into the indexes the drawing code uses; entries 46 and 47
        // are set to empty strings.
        this.textTable[0] = array[48];
        this.textTable[1] = array[53];
        this.textTable[2] = array[45];
        this.textTable[3] = array[46];
        this.textTable[4] = array[52];
        this.textTable[5] = array[43];
        this.textTable[6] = array[47];
        this.textTable[7] = array[51];
        this.textTable[8] = array[44];
        this.textTable[9] = array[50];
        this.textTable[10] = array[49];
        this.textTable[11] = array[54];
        this.textTable[12] = array[78];
        this.textTable[13] = array[73];
        this.textTable[14] = array[74];
        this.textTable[15] = array[75];
        this.textTable[16] = array[77];
        this.textTable[17] = array[76];
        this.textTable[18] = array[81];
        this.textTable[19] = array[82];
        this.textTable[20] = array[83];
        this.textTable[21] = array[84];
        this.textTable[22] = array[85];
        this.textTable[23] = array[86];
        this.textTable[24] = array[87];
        this.textTable[25] = array[88];
        this.textTable[26] = array[89];
        this.textTable[27] = array[17];
        this.textTable[28] = array[18];
        this.textTable[29] = array[19];
        this.textTable[30] = array[20];
        this.textTable[31] = array[80];
        this.textTable[32] = array[90];
        this.textTable[33] = array[91];
        this.textTable[34] = array[92];
        this.textTable[35] = array[93];
        this.textTable[36] = array[15];
        this.textTable[37] = array[42];
        this.textTable[38] = array[16];
        this.textTable[39] = array[69];
        this.textTable[40] = array[65];
        this.textTable[41] = array[66];
        this.textTable[42] = array[67];
        this.textTable[43] = array[70];
        this.textTable[44] = array[13];
        this.textTable[45] = array[68];
        this.textTable[46] = "";
        this.textTable[47] = "";
        this.textTable[48] = array[95];
        this.textTable[49] = array[55];
        this.textTable[50] = array[56];
        this.textTable[51] = array[57];
        this.textTable[52] = array[58];
        this.textTable[53] = array[59];
        this.textTable[54] = array[60];
        this.textTable[55] = array[61];
        this.textTable[56] = array[62];
        this.textTable[57] = array[63];
        this.textTable[58] = array[64];
        // The scratch buffer is dropped and the heap collected once loading ends.
        this.textBuffer = null;
        System.gc();
    }

    /**
     * Runs on the UI thread and only queues the key for run(). After select or a soft key,
     * pressCooldown drops every further press for 4 updates while updateState counts it down.
     */
    public final void keyPressed(final int keyCode) {
        if (this.loading) {
            return;
        }
        if (this.pressCooldown == 0) {
            if (keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == KEY_NUM5) {
                this.pressCooldown = 4;
            }
            this.eventQueue.addElement(new IndexedValue(48, new Integer(keyCode)));
        }
    }

    /**
     * Same queueing as keyPressed, with its own releaseCooldown, so a dropped press does not drop
     * its release.
     */
    public final void keyReleased(final int keyCode) {
        if (this.loading) {
            return;
        }
        if (this.releaseCooldown == 0) {
            if (keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == KEY_NUM5) {
                this.releaseCooldown = 4;
            }
            this.eventQueue.addElement(new IndexedValue(64, new Integer(keyCode)));
        }
    }

    /**
     * Reads the stage data of this stage's hotspots from the int resource. A record is an id
     * digit, a byte, an entry count digit, a byte, four bytes per entry and two trailing bytes.
     * The stream is not rewound between hotspots, so the hotspots must appear in the file in the
     * order of the stage's list.
     */
    private void loadHotspotData() {
        boolean found = false;
        this.stageData = new byte[this.hotspotCount][15][3];
        this.subEntryCount = 0;
        if (this.hotspotCount > 0) {
            try {
                this.resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/int"));
                for (int i = 0; i < this.hotspotCount; ++i) {
                    final byte hotspotId = (byte) this.hotspots[i][0];
                    // skip the records of other hotspots
                    while (!found) {
                        boolean skipRecord;
                        // A record for another hotspot is skipped whole: the remaining byte, the
                        // count, its entries and the trailing bytes.
                        if ((byte) (this.resourceStream.readByte() - 48) == hotspotId) {
                            found = true;
                            skipRecord = false;
                            this.resourceStream.readByte();
                        } else {
                            skipRecord = true;
                        }
                        if (skipRecord) {
                            this.resourceStream.readByte();
                            final byte entryCount = (byte) (this.resourceStream.readByte() - 48);
                            this.resourceStream.skip((byte) (entryCount * 4));
                            this.resourceStream.skip(3L);
                        }
                    }
                    found = false;
                    final byte entryCount = (byte) (this.resourceStream.readByte() - 48);
                    // subEntryCount keeps the largest count of this stage's hotspots, and
                    // findStageEntry scans every hotspot up to it. The rows after a hotspot's real
                    // entries stay zero.
                    if (entryCount > this.subEntryCount) {
                        this.subEntryCount = entryCount;
                    }
                    this.resourceStream.readByte();
                    // Each entry is an item digit, a byte, a target digit and a byte.
                    for (int j = 0; j < entryCount; ++j) {
                        this.stageData[i][j][0] = hotspotId;
                        this.stageData[i][j][1] = this.resourceStream.readByte();
                        this.stageData[i][j][1] -= 48;
                        this.resourceStream.readByte();
                        this.stageData[i][j][2] = this.resourceStream.readByte();
                        this.stageData[i][j][2] -= 48;
                        this.resourceStream.readByte();
                    }
                    this.resourceStream.skip(2L);
                }
                this.resourceStream.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Loads inventory images named /i plus the two image digits, and highlighted versions with
     * suffix r; image code 1/5 loads /i15 and /i15r. It also releases frameImages and moves the
     * selection to the first cell.
     */
    private void loadSlotImages() {
        final String s = "/i";
        this.selectedSlotIndex = 0;
        if (this.frameImages != null) {
            for (int i = 0; i < this.frameImages.length; ++i) {
                this.frameImages[i] = null;
            }
            this.frameImages = null;
            System.gc();
        }
        this.objectImages = new Image[this.slotCount];
        if (this.objectHighlights != null) {
            for (int j = 0; j < this.objectHighlights.length; ++j) {
                this.objectHighlights[j] = null;
            }
            this.objectHighlights = null;
            System.gc();
        }
        this.objectHighlights = new Image[this.slotCount];
        for (int k = 0; k < this.slotCount; ++k) {
            try {
                this.objectImages[k] = null;
                this.objectImages[k] = Image.createImage(s + this.slots[k][2] + this.slots[k][3]);
                this.objectHighlights[k] = null;
                this.objectHighlights[k] = Image.createImage(s + this.slots[k][2] + this.slots[k][3] + "r");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Same naming as loadSlotImages, with the digits taken from the objectDefs characters. When a
     * stage has both items in play and objects, this runs second and its images replace the
     * inventory ones.
     */
    private void loadObjectImageSet() {
        final String s = "/i";
        if (this.objectImages != null) {
            for (int i = 0; i < this.objectImages.length; ++i) {
                this.objectImages[i] = null;
            }
            this.objectImages = null;
            System.gc();
        }
        this.objectImages = new Image[this.objectCount];
        if (this.objectHighlights != null) {
            for (int j = 0; j < this.objectHighlights.length; ++j) {
                this.objectHighlights[j] = null;
            }
            this.objectHighlights = null;
            System.gc();
        }
        this.objectHighlights = new Image[this.objectCount];
        for (int k = 0; k < this.objectCount; ++k) {
            try {
                this.objectImages[k] = null;
                this.objectImages[k] = Image.createImage(s + (this.objectDefs[k][2] - 48) + (this.objectDefs[k][3] - 48));
                this.objectHighlights[k] = null;
                this.objectHighlights[k] = Image.createImage(s + (this.objectDefs[k][2] - 48) + (this.objectDefs[k][3] - 48) + "r");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Parses the record of stageId from the bin resource and loads its images. Records are scanned
     * from the start of the file; each begins with the stage id plus 48 and ends with E#. Fields
     * follow in a fixed order: image code, interactive flag, choices with their rows, objects,
     * hotspots, then an optional animation block.
     */
    private final void loadStage(final byte stageId) {
        this.loading = true;
        boolean found = false;
        boolean scanning = true;
        this.stageCode = new byte[2];
        this.hoverObjectIndex = 0;
        this.selectedSlotIndex = 0;
        this.clickPending = false;
        this.actionCounter = 0;
        this.screenMode = 0;
        this.tapPending = false;
        this.currentStageId = stageId;
        this.finalItemCount = 0;
        this.scrollOffsetX = 0;
        this.lineIndexCount = 0;
        this.needsRepaint = false;
        this.startItemUsable = false;
        this.backgroundImage = null;
        this.extraImage = null;
        try {
            this.resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/bin"));
            // records are scanned until the one for this stage; each record ends with "E#"
            while (!found) {
                // When the first byte matches, the next byte is skipped and parsing starts.
                // Otherwise bytes are read up to E#, two more are skipped, and the next record is
                // tried; '#' is only checked right after an 'E'.
                if ((byte) (this.resourceStream.readByte() - 48) == stageId) {
                    found = true;
                    scanning = false;
                    this.resourceStream.readByte();
                }
                while (scanning) {
                    if (this.resourceStream.readByte() == 69 && this.resourceStream.readByte() == 35) {
                        scanning = false;
                        this.resourceStream.skip(2L);
                    }
                }
                scanning = true;
            }
            this.stageCode[0] = this.resourceStream.readByte();
            this.stageCode[1] = this.resourceStream.readByte();
            this.stageCode[0] -= 48;
            this.stageCode[1] -= 48;
            // Stage 11 uses background /10 whatever its record says.
            if (stageId == 11) {
                this.stageCode[0] = 1;
                this.stageCode[1] = 0;
            }
            this.resourceStream.skip(1L);
            // The interactive flag is compared as the raw byte 1, unlike the digit fields.
            if (this.resourceStream.readByte() == 1) {
                this.hasInteractive = true;
            }
            this.resourceStream.skip(4L);
            this.choiceCount = this.resourceStream.readByte();
            // skipDataFlag cuts the stage to one choice whose rows all take action type 1 to
            // fallbackValue, without objects or hotspots.
            if (this.skipDataFlag) {
                this.choiceCount = 1;
            }
            this.entryData = new byte[this.choiceCount][2];
            this.resourceStream.skip(4L);
            this.choiceData = new byte[this.choiceCount][5][4];
            for (int i = 0; i < this.choiceCount; ++i) {
                this.hasChoiceTable = true;
                this.entryData[i][0] = this.resourceStream.readByte();
                this.entryData[i][0] -= 48;
                final byte entryId = this.entryData[i][0];
                this.resourceStream.readByte();
                // The row count is a raw byte; choiceData has room for five rows.
                this.entryData[i][1] = this.resourceStream.readByte();
                for (int j = 0; j < this.entryData[i][1]; ++j) {
                    this.choiceData[i][j][0] = entryId;
                    this.resourceStream.readByte();
                    this.choiceData[i][j][1] = this.resourceStream.readByte();
                    this.resourceStream.readByte();
                    if (this.skipDataFlag) {
                        this.choiceData[i][j][1] = 1;
                    }
                    this.choiceData[i][j][2] = this.resourceStream.readByte();
                    this.choiceData[i][j][2] -= 48;
                    if (this.skipDataFlag) {
                        this.choiceData[i][j][2] = this.fallbackValue;
                    }
                    this.resourceStream.readByte();
                    this.choiceData[i][j][3] = this.resourceStream.readByte();
                    this.choiceData[i][j][3] -= 48;
                }
                this.resourceStream.skip(5L);
            }
            this.objectCount = this.resourceStream.readByte();
            if (this.skipDataFlag) {
                this.objectCount = 0;
            }
            this.resourceStream.skip(4L);
            this.objectStates = new short[this.objectCount][5];
            this.objectDefs = new byte[this.objectCount][70];
            // A stage with objects opens on the board view.
            if (this.objectCount > 0) {
                this.screenMode = 1;
            }
            for (int i = 0; i < this.objectCount; ++i) {
                this.hasObjects = true;
                this.objectStates[i][3] = 0;
                // readShort reads two bytes, so subtracting 48 gives the digit value when the
                // first byte is zero.
                this.objectStates[i][0] = this.resourceStream.readShort();
                this.objectStates[i][0] -= 48;
                this.resourceStream.readByte();
                this.objectDefs[i][0] = (byte) this.objectStates[i][0];
                this.objectDefs[i][1] = this.resourceStream.readByte();
                this.objectDefs[i][2] = this.resourceStream.readByte();
                this.objectDefs[i][3] = this.resourceStream.readByte();
                this.resourceStream.readByte();
                this.objectStates[i][1] = this.resourceStream.readShort();
                this.objectStates[i][1] -= 48;
                this.resourceStream.readByte();
                this.objectStates[i][2] = this.resourceStream.readShort();
                this.objectStates[i][2] -= 48;
                this.resourceStream.readByte();
                this.objectStates[i][4] = this.resourceStream.readShort();
                this.objectStates[i][4] -= 48;
                // A result of -1 marks an object to pick up, and finalItemCount counts them for
                // the end of the board.
                if (this.objectStates[i][4] == -1) {
                    ++this.finalItemCount;
                }
                this.resourceStream.skip(3L);
            }
            if (this.hasObjects) {
                // The cursor starts in the middle of the 176x116 scene.
                this.cursorX = 88;
                this.cursorY = 58;
            }
            if (this.objectCount > 0) {
                this.resourceStream.skip(2L);
            }
            this.hotspotCount = this.resourceStream.readByte();
            this.hotspotCount -= 48;
            if (this.skipDataFlag) {
                this.hotspotCount = 0;
            }
            this.hotspots = new short[this.hotspotCount][5];
            if (this.hotspotCount > 0) {
                this.resourceStream.skip(4L);
            }
            for (int i = 0; i < this.hotspotCount; ++i) {
                this.hasHotspots = true;
                this.hotspots[i][0] = this.resourceStream.readShort();
                this.hotspots[i][0] -= 48;
                this.resourceStream.readByte();
                this.hotspots[i][1] = this.resourceStream.readShort();
                this.hotspots[i][1] -= 48;
                this.resourceStream.readByte();
                this.hotspots[i][2] = this.resourceStream.readShort();
                this.hotspots[i][2] -= 48;
                this.resourceStream.readByte();
                this.hotspots[i][3] = this.resourceStream.readShort();
                this.hotspots[i][3] -= 48;
                this.resourceStream.readByte();
                this.hotspots[i][4] = this.resourceStream.readShort();
                this.hotspots[i][4] -= 48;
                // Hotspot rectangles are converted to screen pixels here, so paint compares cursor
                // coordinates with them directly.
                final int[] scaledRect = scaleRect(this.hotspots[i][1], this.hotspots[i][2], this.hotspots[i][3], this.hotspots[i][4]);
                this.hotspots[i][1] = (short) scaledRect[0];
                this.hotspots[i][2] = (short) scaledRect[1];
                this.hotspots[i][3] = (short) scaledRect[2];
                this.hotspots[i][4] = (short) scaledRect[3];
                // The gap after each hotspot depends on how many the stage has: four bytes with
                // several, two with one.
                if (this.hotspotCount > 1) {
                    this.resourceStream.skip(4L);
                } else {
                    this.resourceStream.skip(2L);
                }
            }
            if (this.hotspotCount == 0) {
                this.resourceStream.skip(2L);
            }
            // an "A#" block describes the stage animation
            if (this.resourceStream.readByte() == 65 & this.resourceStream.readByte() == 35) {
                this.hasAnimation = true;
                this.resourceStream.skip(4L);
                this.animParams[0] = this.resourceStream.readByte();
                this.animParams[0] -= 48;
                this.animParams[1] = this.resourceStream.readByte();
                this.animParams[1] -= 48;
                this.resourceStream.readByte();
                this.animParams[2] = this.resourceStream.readByte();
                this.animParams[2] -= 48;
                this.resourceStream.readByte();
                this.animParams[3] = this.resourceStream.readShort();
                this.animParams[3] -= 48;
                this.resourceStream.readByte();
                this.animParams[4] = this.resourceStream.readShort();
                this.animParams[4] -= 48;
                this.resourceStream.readByte();
                this.animParams[5] = this.resourceStream.readShort();
                this.animParams[5] -= 48;
                this.resourceStream.readByte();
                this.animParams[6] = this.resourceStream.readByte();
                this.animParams[6] -= 48;
                // Stage 11 draws its animation at the top left.
                if (this.currentStageId == 11) {
                    this.animParams[4] = 0;
                    this.animParams[5] = 0;
                }
                this.showAnimationNotice = true;
            }
            this.resourceStream.close();
            // Texts are read after the bin stream is closed, because readTextEntry reuses
            // resourceStream.
            if (this.hasChoiceTable) {
                this.buildChoiceTexts();
            }
            if (this.hasInteractive) {
                // With items in play and none held, the stage opens on choice text. Stages 25 and
                // 28 use the button bar, loading /i15 when exactly one item is held; other stages
                // open the inventory strip.
                if (this.slotCount == 0) {
                    this.screenMode = 0;
                } else {
                    switch (this.currentStageId) {
                        case 25:
                        case 28: {
                            if (this.slotCount == 1) {
                                this.extraImage = null;
                                System.gc();
                                this.extraImage = Image.createImage("/i15");
                            }
                            this.screenMode = 5;
                            break;
                        }
                        default: {
                            this.screenMode = 2;
                            break;
                        }
                    }
                }
                this.loadSlotImages();
            }
            if (this.hasObjects) {
                this.loadObjectImageSet();
            }
            if (this.hasAnimation) {
                this.loadAnimFrames();
            }
            if (this.hasHotspots) {
                this.loadHotspotData();
            }
        } catch (IOException ex) {
        }
        this.lineSubIndex = 0;
        this.hasOverflow = false;
        // The snapshot for the retry option is taken on entering stages 32, 43 and 49. It is
        // skipped once after restoreState has set stateRestored, so replaying from a snapshot does
        // not overwrite it, and later chapter starts and new games take their own.
        if ((this.currentStageId == 32 || this.currentStageId == 43 || this.currentStageId == 49) && !this.stateRestored) {
            this.saveState();
        }
        this.stateRestored = false;
        System.gc();
        this.loading = false;
    }

    /**
     * choiceTexts[i] holds one text per row of choice i, read by the row's text index (column 3).
     */
    private void buildChoiceTexts() {
        this.choiceTexts = new Vector[this.choiceCount];
        for (int i = 0; i < this.choiceCount; ++i) {
            this.choiceTexts[i] = new Vector();
            for (int j = 0; j < this.entryData[i][1]; ++j) {
                // Each lookup reopens the text resource and reads from its start.
                this.choiceTexts[i].addElement(this.readTextEntry(this.choiceData[i][j][3]));
            }
        }
    }

    /**
     * Returns the string at position entry in the text resource by reading past the earlier ones.
     * The byte is taken as unsigned, so -56 means 200. If reading fails, the initial empty string
     * is returned.
     */
    private String readTextEntry(final byte entry) {
        final int index = entry & 0xFF;
        int current = 0;
        String s = new String();
        try {
            this.resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/text"));
            while (current != index) {
                this.resourceStream.readUTF();
                ++current;
            }
            s = this.resourceStream.readUTF();
            this.resourceStream.close();
        } catch (IOException ex) {
        }
        return s;
    }

    /**
     * Draws the current mode and also drives some changes itself: notices switch to modes 40, 50
     * and 45, the splash hands over to mode 20, and the drawing code here advances the intro,
     * animations and sequences by gameClock.
     */
    public final void paint(final Graphics graphics) {
        if (this.loading) {
            return;
        }
        graphics.setFont(this.normalFont);
        // While a notice is set, the clear and the background below are skipped, so only the
        // footer and the mode's own drawing are painted.
        if (this.showAnimationNotice) {
            this.drawFooterText(graphics);
            if (this.midletMode != 11) {
                this.midletMode = 40;
            }
        }
        if (this.showSequenceNotice) {
            this.drawFooterText(graphics);
            this.midletMode = 50;
        }
        if (this.pendingTransition) {
            this.drawFooterText(graphics);
            if (this.midletMode != 66) {
                this.midletMode = 45;
            }
        }
        // Mode 20 loads on the next update; drawing stops here so nothing reads resources that are
        // not loaded yet.
        if (this.midletMode == 20) {
            return;
        }
        // The screen is cleared and the background drawn only when no notice is showing, or on the
        // splash frame. The splash (mode 69) is centred and then hands over
        // to loading in mode 20.
        if (!this.showAnimationNotice && !this.showSequenceNotice && !this.pendingTransition || this.midletMode == 69) {
            graphics.setColor(16777214);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            if (this.backgroundImage != null) {
                if (this.midletMode == 69) {
                    graphics.drawImage(this.backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                } else if (!this.playingThrow && this.midletMode != 66 && this.midletMode != 33) {
                    graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (this.midletMode == 69) {
                this.midletMode = 20;
            }
        }
        graphics.setColor(1);
        switch (this.midletMode) {
            case 0: {
                // The 16 px bar at y 116 separates the scene from the text area.
                graphics.setColor(10354945);
                graphics.fillRect(0, 116, 176, 16);
                switch (this.screenMode) {
                    case 0: {
                        graphics.setColor(16777214);
                        if (this.midletMode == 0) {
                            // With several items, numbered tabs of 43 px sit in the bar, the
                            // selected one in inverted colours. Example: the third tab starts at x
                            // 2 + 2 * 43 = 88 and its number is centred at 109.
                            if (this.textLines.size() > 1) {
                                for (int i = 0; i < this.textLines.size(); ++i) {
                                    final int number = i + 1;
                                    if (this.selectedIndex == i) {
                                        graphics.setColor(16777214);
                                        graphics.fillRoundRect(2 + i * 43, 116, 43, 16, 4, 4);
                                        graphics.setColor(16715792);
                                        graphics.drawString("" + number, 2 + i * 43 + 21, 116, Graphics.TOP | Graphics.HCENTER);
                                    } else {
                                        graphics.setColor(16715792);
                                        graphics.fillRoundRect(2 + i * 43, 116, 43, 16, 4, 4);
                                        graphics.setColor(16777214);
                                        graphics.drawString("" + number, 2 + i * 43 + 21, 116, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    graphics.setColor(1);
                                    graphics.drawRoundRect(2 + i * 43, 115, 43, 17, 4, 4);
                                }
                            }
                        }
                        graphics.setColor(1);
                        // The 64 px block shows four 16 px lines.
                        this.drawTextBlock(graphics, 6, 135, 164, 64, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 220);
                        if (this.textLines.size() > 1) {
                            if (!this.pendingTransition) {
                                this.drawSoftKeys(graphics, this.textTable[40], this.textTable[41]);
                            }
                        } else {
                            this.drawSoftKeys(graphics, this.textTable[40], this.textTable[42]);
                        }
                        break;
                    }
                    case 1: {
                        this.drawBoardObjects(graphics);
                        // Prompt: textTable[45] when idle, the hovered item's name, or
                        // textTable[39] after a click that hit nothing. It shows while no result
                        // panel is open and nothing is hovered, or while the cursor moves.
                        String s = "";
                        if (!this.clickPending) {
                            if (!this.hoverActive) {
                                s = this.textTable[45];
                            } else {
                                s = this.itemNames[this.hoverItemId];
                            }
                        } else if (!this.hoverActive) {
                            s = this.textTable[39];
                        }
                        graphics.setColor(16715792);
                        final String firstLine = (String) this.textLines.elementAt(0);
                        if ((!this.showResultPanel && !this.hoverActive) || firstLine.equals("none")) {
                            graphics.drawString(s, 88, 186, Graphics.TOP | Graphics.HCENTER);
                        }
                        graphics.setColor(1);
                        // The right soft key label appears only over an object.
                        if (!this.hoverActive && !this.pendingTransition) {
                            this.drawSoftKeys(graphics, this.textTable[40], " ");
                            break;
                        }
                        this.drawSoftKeys(graphics, this.textTable[40], this.textTable[43]);
                        break;
                    }
                    case 2: {
                        graphics.setColor(1);
                        if (!this.pendingTransition) {
                            this.drawSoftKeys(graphics, this.textTable[40], this.textTable[41]);
                        }
                        if (this.currentStageId != 44) {
                            graphics.setColor(16777214);
                            graphics.drawString(this.textTable[38], 88, 116, Graphics.TOP | Graphics.HCENTER);
                        }
                        // On stage 44 the strip is skipped for the hotspot cursor, and item 13
                        // becomes usable.
                        if (this.currentStageId == 44) {
                            this.screenMode = 3;
                            this.startItemUsable = true;
                            break;
                        }
                        if (this.slotCount > 0) {
                            int slotX = 10;
                            int offsetY = -2;
                            int offsetX = 0;
                            // Cells are 50 px wide from x 10, shifted left by scrollOffsetX.
                            // Images 30 px tall or less sit 10 px lower, and narrower images are
                            // centred in the cell.
                            for (int k = 0; k < this.slotCount; ++k) {
                                if (this.objectImages[k].getHeight() <= 30) {
                                    offsetY = 10;
                                }
                                if (this.objectImages[k].getWidth() < cellWidth) {
                                    offsetX = (cellWidth - this.objectImages[k].getWidth()) / 2;
                                }
                                if (this.selectedSlotIndex == k) {
                                    final short itemId = this.slots[k][0];
                                    graphics.setColor(10354945);
                                    graphics.fillRect(0, 116, 176, 16);
                                    graphics.setColor(16777214);
                                    if (this.itemNames.length > itemId) {
                                        graphics.drawString(this.itemNames[itemId], 88, 116, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    if (!this.isSliding) {
                                        graphics.setColor(16759739);
                                        graphics.drawRect(slotX - this.scrollOffsetX, boardTopY + 1, 48, 44);
                                        graphics.setColor(16715792);
                                        graphics.drawRect(slotX + 1 - this.scrollOffsetX, boardTopY + 1 + 1, 48, 44);
                                    } else {
                                        // The frame slides 1 px per 10 ms after a 100 ms delay,
                                        // capped at one cell. Example: 300 ms after the key, the
                                        // frame has moved 20 px.
                                        this.elapsedTime = this.gameClock - this.actionStartTime;
                                        this.elapsedTime -= 100L;
                                        int slide = (int) this.elapsedTime / 10;
                                        if (slide < 0) {
                                            slide = 0;
                                        } else if (slide >= cellWidth) {
                                            slide = cellWidth;
                                        } else if (slide <= -cellWidth) {
                                            slide = -cellWidth;
                                        }
                                        if (this.slideDirection == 0) {
                                            slide = -slide;
                                        }
                                        // The strip scrolls so the frame stays within the first
                                        // three cells, whose right edge is at 160. Example:
                                        // sliding right from the third cell (x 110) by 50 px
                                        // reaches 210, so scrollOffsetX becomes 50.
                                        if (slotX + slide + cellWidth > 3 * cellWidth + 10) {
                                            this.scrollOffsetX = slotX + slide + cellWidth - (3 * cellWidth + 10);
                                        } else {
                                            this.scrollOffsetX = 0;
                                        }
                                        graphics.setColor(16759739);
                                        graphics.drawRect(slotX + slide - this.scrollOffsetX, boardTopY + 1, 48, 44);
                                        graphics.setColor(16715792);
                                        graphics.drawRect(slotX + 1 + slide - this.scrollOffsetX, boardTopY + 1 + 1, 48, 44);
                                        // At the full 50 px the slide ends and the selection moves
                                        // one cell.
                                        if (slide >= cellWidth || slide <= -cellWidth) {
                                            this.isSliding = false;
                                            if (this.slideDirection == 0) {
                                                --this.selectedSlotIndex;
                                            } else {
                                                ++this.selectedSlotIndex;
                                            }
                                        }
                                    }
                                    graphics.drawImage(this.objectHighlights[k], slotX + offsetX - this.scrollOffsetX, boardTopY + offsetY + 2, Graphics.TOP | Graphics.LEFT);
                                }
                                graphics.drawImage(this.objectImages[k], slotX + offsetX - this.scrollOffsetX, boardTopY + offsetY + 2, Graphics.TOP | Graphics.LEFT);
                                slotX += cellWidth;
                                offsetY = 0;
                            }
                            // The arrows show only when more than three items are held and some
                            // are off screen. Anchor 0 is treated as TOP | LEFT.
                            if (this.slotCount > 3) {
                                if (this.scrollOffsetX > 0) {
                                    graphics.setColor(16777214);
                                    graphics.drawString("<<", 3, 116, 0);
                                }
                                // The >> arrow shows while the last cell's position, less the
                                // scroll, lies past x 150.
                                if (slotX + offsetX - this.scrollOffsetX - cellWidth > 150) {
                                    graphics.setColor(16777214);
                                    graphics.drawString(">>", 173, 116, Graphics.TOP | Graphics.RIGHT);
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.hotspotCount > 0) {
                            boolean hovering = false;
                            for (int h = 0; h < this.hotspotCount; ++h) {
                                final short hotspotId = this.hotspots[h][0];
                                final short left = this.hotspots[h][1];
                                final short top = this.hotspots[h][2];
                                final short width = this.hotspots[h][3];
                                final short height = this.hotspots[h][4];
                                // With several hotspots the cursor picks one, and item 13 works
                                // only once startItemUsable is set (stage 44 sets it). With a
                                // single hotspot the click resolves at once, without a cursor.
                                if (this.hotspotCount > 1) {
                                    final short itemId = this.slots[this.selectedSlotIndex][0];
                                    if ((itemId != 13 || this.startItemUsable)
                                            && (this.cursorX > left & this.cursorX < left + width)
                                            && (this.cursorY > top & this.cursorY < top + height)) {
                                        hovering = true;
                                        if (this.clickPending) {
                                            this.screenMode = 0;
                                            if (itemId == 9) {
                                                this.bonusArmed = true;
                                            }
                                            this.tapPending = true;
                                            // The hit target picks the choice to show; the refresh
                                            // then lists its rows and may arm awaitingConfirm.
                                            this.hitTarget = this.findStageEntry(hotspotId, itemId);
                                            for (byte choice = 0; choice < this.choiceCount; ++choice) {
                                                if (this.hitTarget == this.choiceData[choice][0][0]) {
                                                    this.selectedChoice = choice;
                                                }
                                            }
                                            this.needsRefresh = true;
                                        }
                                    }
                                } else {
                                    this.screenMode = 0;
                                    final short itemId = this.slots[this.selectedSlotIndex][0];
                                    if (itemId == 9) {
                                        this.bonusArmed = true;
                                    }
                                    // Item 0 on stage 37 starts the throw, and item 13 opens the
                                    // button bar. Other items look up their entry, and a choice
                                    // whose first text is jmp goes to mode 88 instead of showing
                                    // text.
                                    if (itemId == 0 && this.currentStageId == 37) {
                                        this.resetAnimTimer();
                                        this.playingThrow = true;
                                        this.midletMode = 9;
                                        this.screenMode = 0;
                                    } else if (itemId != 13) {
                                        this.tapPending = true;
                                        this.hitTarget = this.findStageEntry(hotspotId, itemId);
                                        for (byte choice = 0; choice < this.choiceCount; ++choice) {
                                            if (this.hitTarget == this.choiceData[choice][0][0]) {
                                                this.selectedChoice = choice;
                                            }
                                        }
                                        if (((String) this.choiceTexts[this.selectedChoice].elementAt(0)).equals("jmp")) {
                                            this.midletMode = 88;
                                        } else {
                                            this.needsRefresh = true;
                                        }
                                    } else {
                                        this.screenMode = 5;
                                    }
                                }
                            }
                            // Over a hotspot the cursor image and the right soft key show;
                            // elsewhere the cross pointer is drawn, but only when there are
                            // several hotspots.
                            if (hovering) {
                                graphics.drawImage(this.cursorImage, this.cursorX - 3, this.cursorY, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(1);
                                if (!this.pendingTransition) {
                                    this.drawSoftKeys(graphics, this.textTable[40], this.textTable[41]);
                                }
                            } else {
                                graphics.setColor(1);
                                if (!this.pendingTransition) {
                                    this.drawSoftKeys(graphics, this.textTable[40], " ");
                                }
                                if (this.hotspotCount > 1) {
                                    graphics.setColor(1);
                                    graphics.drawLine(this.cursorX - 10, this.cursorY + 1, this.cursorX + 10, this.cursorY + 1);
                                    graphics.drawLine(this.cursorX + 1, this.cursorY - 10, this.cursorX + 1, this.cursorY + 10);
                                    graphics.setColor(16715792);
                                    graphics.drawLine(this.cursorX - 10, this.cursorY, this.cursorX + 10, this.cursorY);
                                    graphics.drawLine(this.cursorX, this.cursorY - 10, this.cursorX, this.cursorY + 10);
                                }
                            }
                        }
                        graphics.setColor(1);
                        break;
                    }
                    // Stage animation: the frame index is (elapsed - 100) / ms per frame, or / 200
                    // for animation 10, and the clip keeps drawing above y 128. Example: 250 ms
                    // per frame and 700 ms elapsed give frame 2.
                    case 4: {
                        this.inAnimation = true;
                        graphics.setClip(0, 0, this.backgroundImage.getWidth(), 128);
                        final int animId = this.animParams[0] * 10 + this.animParams[1];
                        final long elapsed = this.gameClock - this.actionStartTime;
                        final long animTime = elapsed - 100L;
                        long frame;
                        if (animId == 10) {
                            frame = animTime / 200L;
                        } else {
                            frame = animTime / this.animParams[3];
                        }
                        // White rectangles, sized per animation id, cover the area each animation
                        // uses; animations 3 and 5 widen theirs after frame 2.
                        graphics.setColor(16777214);
                        switch (animId) {
                            case 1: {
                                graphics.fillRect(this.animParams[4] - 1, this.animParams[5], 62, 220 - this.animParams[5]);
                                break;
                            }
                            case 2: {
                                graphics.fillRect(this.animParams[4] - 1, this.animParams[5], 62, 220 - this.animParams[5]);
                                // Animation 2 gives item 5 with image code 0/6 once per game.
                                if (this.firstRun) {
                                    this.slots[this.slotCount][0] = 5;
                                    this.slots[this.slotCount][1] = 115;
                                    this.slots[this.slotCount][2] = 0;
                                    this.slots[this.slotCount][3] = 6;
                                    ++this.slotCount;
                                    this.firstRun = false;
                                }
                                break;
                            }
                            case 3: {
                                graphics.fillRect(this.animParams[4] - 1, this.animParams[5] - 1, 85, 110);
                                if (frame > 2L) {
                                    graphics.fillRect(this.animParams[4] - 1, this.animParams[5] - 1, 176, 220 - this.animParams[5]);
                                }
                                break;
                            }
                            case 4: {
                                graphics.fillRect(this.animParams[4] - 1, this.animParams[5] - 1, 176, 220 - this.animParams[5]);
                                break;
                            }
                            case 5: {
                                graphics.fillRect(this.animParams[4] - 1, this.animParams[5] - 1, 30, 220 - this.animParams[5]);
                                if (frame > 2L) {
                                    graphics.fillRect(this.animParams[4] - 1, this.animParams[5] - 1, 176, 220 - this.animParams[5]);
                                }
                                break;
                            }
                            // Animation 6 holds its last frame for up to five paints before the
                            // frame index can run on.
                            case 6: {
                                if (frame >= this.animParams[2] - 1 && this.blinkCount <= 4) {
                                    frame = this.animParams[2] - 1;
                                    ++this.blinkCount;
                                }
                                break;
                            }
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                graphics.fillRect(this.animParams[4] - 1, this.animParams[5] - 1, 176, 220 - this.animParams[5]);
                                break;
                            }
                            // Animation 12 loops its frames and stays on frame 3 once 1000 ms have
                            // passed.
                            case 12: {
                                frame %= this.animParams[2];
                                if (animTime >= 1000L) {
                                    frame = 3L;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // After the last frame the animation waits one more frame time, then moves
                        // to stage currentStageId + 1. Example: 4 frames of 250 ms end 100 + 5 *
                        // 250 = 1350 ms after the start.
                        if (frame < this.animParams[2]) {
                            graphics.drawImage(this.frameImages[(int) frame], this.animParams[4], this.animParams[5], Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(this.frameImages[this.animParams[2] - 1], this.animParams[4], this.animParams[5], Graphics.TOP | Graphics.LEFT);
                            if (frame >= this.animParams[2] + 1) {
                                this.pendingAction = ++this.currentStageId;
                                this.pendingTransition = true;
                                this.inAnimation = false;
                                // Frames are released as the change begins, and an empty item
                                // keeps textLines' first element valid.
                                this.frameImages = null;
                                System.gc();
                                this.textLines.removeAllElements();
                                this.textLines.addElement("");
                            }
                        }
                        graphics.setColor(10354945);
                        graphics.fillRect(0, 116, 176, 16);
                        break;
                    }
                    case 5: {
                        graphics.setColor(10354945);
                        graphics.fillRect(0, 116, 176, 16);
                        if (this.textShown) {
                            this.drawTextBlock(graphics, 6, 135, 164, 64, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, 176, 220);
                            this.drawSoftKeys(graphics, this.textTable[40], this.textTable[42]);
                            break;
                        }
                        graphics.setColor(1);
                        if (!this.pendingTransition) {
                            this.drawSoftKeys(graphics, this.textTable[40], this.textTable[41]);
                        }
                        // Buttons sit 44 px apart from x 0, with a 42 px frame around the
                        // highlighted one.
                        if (this.buttonSpacing < 0) {
                            this.buttonSpacing = 44;
                        }
                        int buttonX = 0;
                        for (int b = 0; b < 4; ++b) {
                            if (this.currentStageId == 28 && this.slotCount == 1 && b == 3) {
                                graphics.drawImage(this.extraImage, buttonX, boardTopY + 1, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(this.buttonImages[b], buttonX, boardTopY + 1, Graphics.TOP | Graphics.LEFT);
                            }
                            buttonX += this.buttonSpacing;
                        }
                        if (!this.slideAnimating) {
                            graphics.setColor(16759739);
                            graphics.drawRect(this.highlightIndex * this.buttonSpacing, boardTopY + 1, 42, 42);
                            graphics.setColor(16715792);
                            graphics.drawRect(this.highlightIndex * this.buttonSpacing + 1, boardTopY + 1 + 1, 42, 42);
                        } else {
                            // The highlight moves 1 px per 10 ms after 100 ms, up to 42 px, and
                            // then the index changes.
                            int slideOffset = 0;
                            this.elapsedTime = this.gameClock - this.actionStartTime;
                            this.elapsedTime -= 100L;
                            int progress = (int) this.elapsedTime / 10;
                            if (progress < 0) {
                                progress = 0;
                            }
                            if (progress > 42) {
                                this.scrollOffset = 42;
                            } else {
                                this.scrollOffset = progress;
                            }
                            switch (this.slideDirectionFlag) {
                                case 0: {
                                    slideOffset = -this.scrollOffset;
                                    break;
                                }
                                case 1: {
                                    slideOffset = this.scrollOffset;
                                    break;
                                }
                                default:
                                    break;
                            }
                            graphics.setColor(16759739);
                            graphics.drawRect(this.highlightIndex * this.buttonSpacing + slideOffset, boardTopY + 1, 42, 42);
                            graphics.setColor(16715792);
                            graphics.drawRect(this.highlightIndex * this.buttonSpacing + 1 + slideOffset, boardTopY + 1 + 1, 42, 42);
                            if (progress >= 42) {
                                this.slideAnimating = false;
                                switch (this.slideDirectionFlag) {
                                    case 0: {
                                        --this.highlightIndex;
                                        break;
                                    }
                                    case 1: {
                                        ++this.highlightIndex;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        // The label is textTable[12] followed by textTable[13 + index]; on stage
                        // 28 with one item, the fourth button uses index 4.
                        byte labelIndex = this.highlightIndex;
                        if (labelIndex == 3 && this.currentStageId == 28 && this.slotCount == 1) {
                            labelIndex = 4;
                        }
                        graphics.setColor(16777214);
                        graphics.drawString(this.textTable[12] + this.textTable[13 + labelIndex], 88, 116, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    default:
                        break;
                }
                // The result panel covers the text area, and the return skips the rest of paint.
                if (this.showResultPanel) {
                    final String firstLine = (String) this.textLines.elementAt(0);
                    if (!firstLine.equals("none")) {
                        this.drawTextBlock(graphics, 6, 135, 170, 85, Graphics.TOP | Graphics.LEFT);
                    }
                    return;
                }
                break;
            }
            case 1: {
                graphics.setColor(10354945);
                graphics.fillRect(0, 116, 176, 16);
                graphics.setFont(this.smallFont);
                this.pauseMenu.paint(graphics, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(1);
                this.drawSoftKeys(graphics, " ", this.textTable[41]);
                break;
            }
            case 2: {
                // The main menu appears 300 ms after actionStartTime.
                final long elapsed = this.gameClock - this.actionStartTime;
                graphics.setFont(this.smallFont);
                if (elapsed > 300L) {
                    this.mainMenu.paint(graphics, Graphics.TOP | Graphics.LEFT);
                }
                if (!this.pendingTransition) {
                    graphics.setColor(1);
                    this.drawSoftKeys(graphics, " ", this.textTable[41]);
                }
                break;
            }
            case 3: {
                this.drawOptionsScreen(graphics);
                if (!this.pendingTransition) {
                    this.drawSoftKeys(graphics, " ", this.textTable[41]);
                }
                break;
            }
            case 4: {
                this.drawTextBlock(graphics, 3, 72, 110, 105, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(1);
                if (!this.pendingTransition) {
                    this.drawSoftKeys(graphics, this.textTable[44], " ");
                }
                break;
            }
            case 5: {
                this.drawTextBlock(graphics, 3, 72, 110, 105, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(1);
                if (!this.pendingTransition) {
                    this.drawSoftKeys(graphics, this.textTable[44], " ");
                }
                break;
            }
            // Intro: after 1500 ms, each group of lines slides in from the right at 1 px per 10 ms
            // of clock (10 px per update) until x would fall below 5, then settles at x 10.
            // Example: 1720 ms after a reset, shift is 172 and x would be 4, so the group settles.
            // Two seconds after the last group, the main menu opens.
            case 6: {
                graphics.setColor(1);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
                graphics.fillRect(0, 0, 176, 220);
                final long elapsed = this.gameClock - this.actionStartTime;
                final int shift = (int) elapsed / 10;
                graphics.setColor(16715792);
                switch (this.introStep) {
                    case 0: {
                        if (elapsed >= 1500L) {
                            this.introStep = 1;
                            this.resetAnimTimer();
                        }
                        break;
                    }
                    case 1: {
                        if (176 - shift >= 5) {
                            graphics.drawString(this.textTable[27], 176 - shift, 44, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString(this.textTable[28], 176 - shift, 59, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.drawString(this.textTable[27], 10, 44, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(this.textTable[28], 10, 59, Graphics.TOP | Graphics.LEFT);
                        this.introStep = 2;
                        this.resetAnimTimer();
                        break;
                    }
                    case 2: {
                        if (176 - shift >= 5) {
                            graphics.drawString(this.textTable[29], 176 - shift, 109, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.drawString(this.textTable[29], 10, 109, Graphics.TOP | Graphics.LEFT);
                        this.introStep = 3;
                        this.resetAnimTimer();
                        break;
                    }
                    case 3: {
                        if (176 - shift >= 5) {
                            graphics.drawString(this.textTable[30], 176 - shift, 159, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.drawString(this.textTable[30], 10, 159, Graphics.TOP | Graphics.LEFT);
                        this.introStep = 4;
                        this.resetAnimTimer();
                        break;
                    }
                    case 4: {
                        if (elapsed > 2000L) {
                            this.midletMode = 2;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Groups that have already settled are redrawn on each frame.
                if (this.introStep > 1) {
                    graphics.drawString(this.textTable[27], 10, 44, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(this.textTable[28], 10, 59, Graphics.TOP | Graphics.LEFT);
                }
                if (this.introStep > 2) {
                    graphics.drawString(this.textTable[29], 10, 109, Graphics.TOP | Graphics.LEFT);
                }
                if (this.introStep > 3) {
                    graphics.drawString(this.textTable[30], 10, 159, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            // The chapter title shows for 3000 ms, then play begins.
            case 7: {
                graphics.setColor(1);
                graphics.fillRect(0, 0, 176, 220);
                final long elapsed = this.gameClock - this.actionStartTime;
                graphics.setFont(this.boldFont);
                graphics.setColor(16777214);
                graphics.drawString(this.textTable[31] + this.chapterIndex, 88, 94, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(this.textTable[31 + this.chapterIndex], 88, 111, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16715792);
                graphics.setFont(this.normalFont);
                graphics.drawString(this.textTable[36], 87, 219, Graphics.BOTTOM | Graphics.HCENTER);
                if (elapsed > 3000L) {
                    this.midletMode = 0;
                }
                break;
            }
            case 8: {
                // loading is held while this frame draws, so the key callbacks drop input during
                // it.
                this.loading = true;
                graphics.setColor(16777214);
                graphics.fillRect(0, 0, 176, 116);
                graphics.setClip(0, 0, 176, 220);
                final long elapsed = this.gameClock - this.actionStartTime;
                // Each segment shows frameCounts frames starting at frameOffsets, changing every
                // 190 ms, for 190 * frameDurations ms. Example: segment 1 alternates images
                // 1 and 2 for 3800 ms. Reaching a -1 duration ends the sequence with stage 44.
                final long frame = (elapsed / 190L) % this.frameCounts[this.sequenceSegment];
                if (elapsed <= 190 * this.frameDurations[this.sequenceSegment]) {
                    graphics.drawImage(this.frameImages[(int) frame + this.frameOffsets[this.sequenceSegment]], 88, 58, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    ++this.sequenceSegment;
                    this.resetAnimTimer();
                }
                graphics.setColor(10354945);
                graphics.fillRect(0, 116, 176, 16);
                // The check follows the segment step, so reaching a -1 duration starts the change
                // to stage 44 in the same paint.
                if (this.frameDurations[this.sequenceSegment] == -1) {
                    this.pendingAction = 44;
                    this.pendingTransition = true;
                }
                this.loading = false;
                break;
            }
            case 9: {
                final long elapsed = this.gameClock - this.actionStartTime;
                final long animTime = elapsed - 100L;
                // Throw animation: 15 steps of 50 ms after a 100 ms lead, drawn at x = 11 * step
                // and y = 70 - frameYOffsets[step]. Afterwards the thrown item's slot is consumed
                // and stage 39 follows.
                int step = (int) animTime / 50;
                // Example: step 7 draws at x 77 and y 70 - 34 = 36.
                if (step < 0) {
                    step = 0;
                }
                if (step < 15) {
                    graphics.drawImage(this.animationImage, 11 * step, 70 - frameYOffsets[step], Graphics.TOP | Graphics.LEFT);
                } else {
                    this.removeSlot(this.selectedSlotIndex);
                    this.pendingTransition = true;
                    this.screenMode = 0;
                    this.pendingAction = 39;
                    this.playingThrow = false;
                    this.miniGameActive = false;
                }
                graphics.setColor(10354945);
                graphics.fillRect(0, 116, 176, 16);
                break;
            }
            case 33: {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(1);
                graphics.fillRect(0, 0, 176, 220);
                switch (this.endingPhase) {
                    case 0: {
                        final long elapsed = this.gameClock - this.actionStartTime;
                        // The picture moves left 1 px per 100 ms (centred on y
                        // 110). Once its right edge is inside the screen, the text phase starts.
                        final int shift = (int) elapsed / 100;
                        graphics.drawImage(this.backgroundImage, -shift, 110, Graphics.VCENTER | Graphics.LEFT);
                        // Example: a 400 px wide picture reaches the text phase once shift passes
                        // 224, after 22500 ms.
                        if (this.backgroundImage.getWidth() - shift < 176) {
                            this.endingPhase = 1;
                        }
                        break;
                    }
                    case 1: {
                        this.drawTextBlock(graphics, 10, 0, 156, 200, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    default:
                        break;
                }
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(16777214);
                this.drawSoftKeys(graphics, " ", this.textTable[42]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fresh game: clears progress and starts with one item (id 13, image code 1/5) in slot 0.
     * retrySelected true preselects the lower option of the mode 3 screen. Rows past slotCount keep
     * their old values, but only rows below slotCount are ever read.
     */
    private void resetGameState() {
        // Progress counters and flags go back to their start values, and stage loading is left to
        // mode 66 with pendingAction 0.
        this.talkCount = 0;
        this.musicTrack = 0;
        this.hoverObjectIndex = 0;
        this.selectedSlotIndex = 0;
        this.clickPending = false;
        this.actionCounter = 0;
        this.screenMode = 0;
        this.tapPending = false;
        this.currentStageId = 0;
        this.forcedChoice = false;
        this.finalItemCount = 0;
        this.scrollOffsetX = 0;
        this.chapterIndex = 1;
        this.chapterCode = 0;
        this.slotCount = 0;
        this.visitedCount = 0;
        this.visitedChoices = new byte[20];
        this.firstRun = true;
        this.endingPhase = 0;
        this.pendingAction = 0;
        this.sequenceSegment = 0;
        this.needsRefresh = false;
        this.awaitingConfirm = false;
        this.miniGameActive = false;
        this.sequenceLoaded = false;
        this.playingThrow = false;
        this.bonusArmed = false;
        this.needsRepaint = false;
        this.retrySelected = true;
        this.restoreRequested = false;
        // The start item goes into slot 0 with the occupied marker 115.
        this.slots[this.slotCount][0] = 13;
        this.slots[this.slotCount][1] = 115;
        this.slots[this.slotCount][2] = 1;
        this.slots[this.slotCount][3] = 5;
        ++this.slotCount;
    }

    /**
     * Worker loop. Each pass handles the queued events in order, removes as many as it handled,
     * queues one update and one repaint, and sleeps so that a pass takes about 100 ms. Keys that
     * arrive during the sleep queue behind that update and repaint, so the next pass runs the
     * update, then the paint, then the keys.
     */
    public final void run() {
        while (this.midlet.running) {
            this.prevTime = this.currentTime;
            this.currentTime = System.currentTimeMillis();
            final Enumeration elements = this.eventQueue.elements();
            int handled = 0;
            while (elements.hasMoreElements()) {
                final IndexedValue indexedValue = (IndexedValue) elements.nextElement();
                ++handled;
                switch (indexedValue.index) {
                    case 16: {
                        // serviceRepaints waits until paint has run, so painting and the next
                        // event do not overlap.
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 32: {
                        this.updateState();
                        break;
                    }
                    case 48: {
                        this.handleKeyPress(((Integer) indexedValue.value).intValue());
                        break;
                    }
                    case 64: {
                        this.handleKeyRelease(((Integer) indexedValue.value).intValue());
                        break;
                    }
                    // Quit returns at once and leaves the rest of the queue unhandled.
                    case 80: {
                        this.soundManager.stopAll();
                        this.midlet.quit();
                        return;
                    }
                    default:
                        break;
                }
            }
            // Only the handled events are removed, so a key queued after the last one stays for
            // the next pass.
            while (handled-- > 0) {
                this.eventQueue.removeElementAt(0);
            }
            this.eventQueue.addElement(new IndexedValue(32, null));
            this.eventQueue.addElement(new IndexedValue(16, null));
            try {
                this.prevTime = System.currentTimeMillis() - this.currentTime;
                // Example: 30 ms of work sleeps 70 ms; 100 ms or more, or a clock that stepped
                // backwards, skips the sleep.
                if (this.prevTime >= 0L && this.prevTime < 100L) {
                    Thread.sleep(100L - this.prevTime);
                }
            } catch (Exception ex) {
            }
        }
        // Reached when midlet.running turns false.
        this.midlet.notifyDestroyed();
    }

    /**
     * Snapshot for retries, taken on entering stages 32, 43 and 49: copies the progress fields and
     * makes a deep copy of slots.
     */
    private void saveState() {
        this.savedMusicTrack = this.musicTrack;
        this.savedHoverObjectIndex = this.hoverObjectIndex;
        this.savedSelectedSlotIndex = this.selectedSlotIndex;
        this.savedClickPending = this.clickPending;
        this.savedActionCounter = this.actionCounter;
        this.savedScreenModeInternal = this.screenMode;
        this.savedTapPending = this.tapPending;
        this.savedStageId = this.currentStageId;
        this.savedScreenModeInternal = this.screenMode;
        this.savedForcedChoice = this.forcedChoice;
        this.savedFinalItemCount = this.finalItemCount;
        this.savedScrollOffsetX = this.scrollOffsetX;
        this.savedChapterIndex = this.chapterIndex;
        this.savedChapterCode = this.chapterCode;
        this.savedSlotCount = this.slotCount;
        this.savedVisitedCount = this.visitedCount;
        this.savedVisitedChoices = new byte[20];
        System.arraycopy(this.visitedChoices, 0, this.savedVisitedChoices, 0, this.visitedChoices.length);
        this.savedFirstRun = this.firstRun;
        this.savedEndingPhase = this.endingPhase;
        this.savedPendingAction = this.pendingAction;
        this.savedSequenceSegment = this.sequenceSegment;
        this.savedNeedsRefresh = this.needsRefresh;
        this.savedAwaitingConfirm = this.awaitingConfirm;
        this.savedMiniGameActive = this.miniGameActive;
        this.savedSequenceLoaded = this.sequenceLoaded;
        this.savedPlayingThrow = this.playingThrow;
        this.savedBonusArmed = this.bonusArmed;
        this.savedEndingPhase = this.endingPhase;
        this.savedNeedsRepaint = this.needsRepaint;
        this.savedRetrySelected = this.retrySelected;
        // Rows are copied one by one so later changes to slots do not reach the snapshot.
        this.savedSlots = new short[this.slots.length][this.slots[0].length];
        for (int i = 0; i < this.slots.length; ++i) {
            System.arraycopy(this.slots[i], 0, this.savedSlots[i], 0, this.slots[i].length);
        }
        this.savedSlotCount = this.slotCount;
        this.stateRestored = false;
    }

    /**
     * Restores the snapshot into fresh copies, so the snapshot survives a second retry.
     * stateRestored then keeps the next loadStage from overwriting it.
     */
    private void restoreState() {
        this.musicTrack = this.savedMusicTrack;
        this.hoverObjectIndex = this.savedHoverObjectIndex;
        this.selectedSlotIndex = this.savedSelectedSlotIndex;
        this.clickPending = this.savedClickPending;
        this.actionCounter = this.savedActionCounter;
        this.screenMode = this.savedScreenModeInternal;
        this.tapPending = this.savedTapPending;
        this.currentStageId = this.savedStageId;
        this.screenMode = this.savedScreenModeInternal;
        this.forcedChoice = this.savedForcedChoice;
        this.finalItemCount = this.savedFinalItemCount;
        this.scrollOffsetX = this.savedScrollOffsetX;
        this.chapterIndex = this.savedChapterIndex;
        this.chapterCode = this.savedChapterCode;
        this.slotCount = this.savedSlotCount;
        this.visitedCount = this.savedVisitedCount;
        this.visitedChoices = new byte[20];
        System.arraycopy(this.savedVisitedChoices, 0, this.visitedChoices, 0, this.savedVisitedChoices.length);
        this.firstRun = this.savedFirstRun;
        this.endingPhase = this.savedEndingPhase;
        this.pendingAction = this.savedPendingAction;
        this.sequenceSegment = this.savedSequenceSegment;
        this.needsRefresh = this.savedNeedsRefresh;
        this.awaitingConfirm = this.savedAwaitingConfirm;
        this.miniGameActive = this.savedMiniGameActive;
        this.sequenceLoaded = this.savedSequenceLoaded;
        this.playingThrow = this.savedPlayingThrow;
        this.bonusArmed = this.savedBonusArmed;
        this.endingPhase = this.savedEndingPhase;
        this.needsRepaint = this.savedNeedsRepaint;
        this.retrySelected = this.savedRetrySelected;
        this.slots = new short[this.savedSlots.length][this.savedSlots[0].length];
        for (int i = 0; i < this.savedSlots.length; ++i) {
            System.arraycopy(this.savedSlots[i], 0, this.slots[i], 0, this.savedSlots[i].length);
        }
        this.slotCount = this.savedSlotCount;
        this.stateRestored = true;
    }

    /**
     * When the canvas is shown again, sound stops and, in play or an in-game transition, the pause
     * menu is requested, so the player resumes through it.
     */
    public final void showNotify() {
        if (this.musicEnabled == 1) {
            this.soundManager.stopAll();
        }
        if ((this.midletMode == 0 || this.midletMode == 7 || this.midletMode == 8 || this.midletMode == 9 || this.midletMode == 45 || this.midletMode == 66 || this.midletMode == 40) && !this.needsPause) {
            this.needsPause = true;
        }
    }

    // clears the slot and compacts the remaining non-empty slots to the front
    private void removeSlot(final short index) {
        for (int i = 0; i < 4; ++i) {
            this.slots[index][i] = 0;
        }
        final short[][] array = new short[10][4];
        byte count = 0;
        for (int j = 0; j < this.slotCount; ++j) {
            // Rows count as filled when column 1 is nonzero, and every adder writes 115 there.
            // Example: A, B, C with index 1 removed become A, C, with slotCount 2.
            if (this.slots[j][1] != 0) {
                for (int k = 0; k < 4; ++k) {
                    array[count][k] = this.slots[j][k];
                }
                ++count;
            }
        }
        this.slotCount = count;
        this.slots = array;
    }

    /**
     * Starts a new timed effect; elapsed times are measured as gameClock - actionStartTime.
     */
    private void resetAnimTimer() {
        this.actionStartTime = this.gameClock;
    }
}
