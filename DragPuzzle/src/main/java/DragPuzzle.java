/*
 * Runs a drag-to-swap photo puzzle as an applet. The photo is cut into rows×cols tile images and
 * shown in a shuffled order; the player restores it by dragging a tile onto another cell, which
 * swaps the two. tileOrder[cell] holds the photo piece shown at that cell, so the board is solved
 * when tileOrder[i] == i for every i. init reads page parameters and performs a registration
 * check. run loads the images once, then repaints every delay ms, advances the timer and opens the
 * win or lose link. The mouse handlers on the event thread change tileOrder, the drag and hover
 * state and gameState (0 playing, 1 won, 2 lost), while paint composes each frame off-screen.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class DragPuzzle extends Applet implements Runnable {

    private String version = "DragPuzzle (version: 2006.07.15 by www.gamestudio.example)";

    private Image photoImage;

    private Image bgImage = null;

    private Image titleImage = null;

    private String bgImageName = "";

    private String titleImageName = "";

    private Thread gameThread = null;

    private int width;

    private int height;

    /**
     * Milliseconds slept between repaints in run and between animation frames in scramble and
     * animateSolve; init replaces it with the "delay" parameter.
     */
    private int delay = 200;

    private String photoName;

    private int photoWidth;

    private int photoHeight;

    private Color panelBg;

    private Color panelFg;

    private Color buttonBg;

    private Color buttonFg;

    /**
     * Grid size, replaced in init by the "row" and "col" parameters; buildTiles divides the photo
     * size by these.
     */
    private int rows = 4;

    private int cols = 4;

    /**
     * When positive, run scrambles the board once right after loading.
     */
    private int scrambleStart = 0;

    /**
     * Normalised to 0 or 1 in init, so 1 + solveButton is the number of buttons drawn and
     * hit-tested.
     */
    private int solveButton = 1;

    private AudioClip winSound;

    private AudioClip moveSound;

    private String winFile;

    private String moveFile;

    private String winLink = "";

    private String winTarget = "";

    private String loseLink = "";

    private String loseTarget = "";

    /**
     * mouseUp declares a loss once moveCount exceeds this; a non-positive parameter becomes
     * 16777216.
     */
    private int maxMoves = -1;

    /**
     * Limit in seconds: the "maxtime" parameter is in minutes and is multiplied by 60, and a
     * non-positive value gives 36000 s.
     */
    private long maxTime = -1;

    private String newGameText;

    private String solveText;

    private String movesText;

    private String winText;

    private String loseText;

    private String bestText;

    /**
     * Off-screen image of the whole applet; paint draws everything here first and then copies it
     * to the screen in one call.
     */
    private Image bufferImage = null;

    private Graphics bufferGraphics = null;

    /**
     * Index into buttonRects of the button under the pointer, or -1. mouseDown acts on this rather
     * than on the click position, so a button only fires after mouseMove has set it.
     */
    private int hoveredButton = -1;

    /**
     * Both rectangles are 50×20, placed by the "startpos" and "solvepos" parameters.
     */
    private Rectangle[] buttonRects = new Rectangle[2];

    private String[] buttonLabels = { "New", "Solve" };

    private boolean registered = false;

    private boolean mouseInside = false;

    private Color lightColor = new Color(220, 220, 220);

    private Color darkColor = new Color(50, 50, 50);

    private int tileWidth;

    private int tileHeight;

    /**
     * Photo pixels in row-major order, photoWidth per row, filled by PixelGrabber in run.
     */
    private int pixels[];

    /**
     * One image per photo piece, numbered row-major from the photo's top-left; tileOrder values
     * index this array.
     */
    private Image tileImages[];

    /**
     * Tile of one constant colour, drawn offset beneath a lifted or moving tile as its shadow.
     */
    private Image blankTile;

    private int gameState = 0;

    /**
     * tileOrder[cell] is the piece drawn at that cell; buildTiles starts it as the identity, and
     * scramble, animateSolve and mouseUp only ever swap entries, so it stays a permutation.
     */
    private int tileOrder[];

    /**
     * Grid cell whose tile is being dragged, or -1. paint leaves that cell out of the grid and
     * draws its tile at dragX, dragY instead.
     */
    private int dragIndex = -1;

    /**
     * Top-left of the dragged tile in applet coordinates; it starts 5 px up and left of the cell
     * and moves by the mouseDrag deltas.
     */
    private int dragX = 0;

    private int dragY = 0;

    private int hoverTile = -1;

    private int moveCount = 0;

    private int mouseX = -1;

    private int mouseY = -1;

    /**
     * 9999 means no win yet; paint hides the best line while the value is at least 9999.
     */
    private int bestMoves = 9999;

    /**
     * The two cells being animated by scramble or animateSolve, -1 when idle; paint draws them
     * moving instead of in place.
     */
    private int swapFrom = -1;

    private int swapTo = -1;

    /**
     * Current step, 1..frames, of a swap animation; paint interpolates positions with it.
     */
    private int animFrame = 0;

    /**
     * Grid size the current tiles were built for. buildTiles returns early when rows and cols
     * match, and the initial 0 forces the first build.
     */
    private int lastRows = 0;

    private int lastCols = 0;

    /**
     * Seconds left of the unregistered notice; while positive, paint shows only the notice and
     * mouseDown opens the registration page.
     */
    private int unregCountdown = 0;

    private int gridX = 0;

    private int gridY = 0;

    private String elapsedText = "00:00:00";

    private int timerX = 0;

    private int timerY = 0;

    /**
     * Millisecond time the current game started, or 0 when the timer is stopped; run only updates
     * elapsedText while it is positive.
     */
    private long startTime = 0;

    private long nowTime = 0;

    private long elapsedSeconds = 0;

    /**
     * Number of steps in each swap animation, and the divisor in paint's interpolation.
     */
    private int frames = 10;

    private MediaTracker tracker;

    private int loadingMode = 1;

    /**
     * paint returns at once until run has loaded the images and built the tiles.
     */
    private boolean loaded = false;

    private int titleX = 0;

    private int titleY = 0;

    private boolean unregShown = false;

    @Override
    public void init() {
        super.init();
        // The size at init becomes the fixed canvas size used by the buffer, the background fill
        // and preferredSize.
        this.width = size().width;
        this.height = size().height;
        String masterCode = "";
        String parModule = "DragPuzzle";
        // Every parameter read in init must be present in the page: a missing one makes
        // getParameter return null, and the trim or Integer parse that follows throws.
        String parRegCode = this.getParameter("regcode").trim();
        String parDomain = this.getDocumentBase().getHost().toUpperCase();
        // Registration is accepted by the first of three tests that passes: a match with
        // masterCode, a checksum of the page's host name, or a valid 24-character code.
        if (masterCode.length() > 5 && masterCode.compareTo(parRegCode) == 0) {
            this.registered = true;
        } else if (checksumTail(parDomain, 12) == 230) {
            this.registered = true;
        } else if (parRegCode.length() == 24) {
            // The code is decoded in two passes: a pass with seed 0 yields characters 10-11, which
            // become the seed of a second pass. The result takes those two characters from the
            // first pass and the rest from the second.
            String tempDomain = deriveKey(parRegCode, parModule, 0);
            Integer domIndex = new Integer(tempDomain.substring(10, 12));
            String tempKey = deriveKey(parRegCode, parModule, domIndex
                    .intValue());
            parRegCode = tempKey.substring(0, 10)
                    + tempDomain.substring(10, 12)
                    + tempKey.substring(12, 24);

            // The decoded code is read as fixed-width decimal fields; any non-digit in a parsed
            // field makes new Integer throw NumberFormatException.
            Integer hostLength = new Integer(parRegCode.substring(0, 2));

            Integer dum01 = new Integer(parRegCode.substring(2, 5));

            Integer dum02 = new Integer(parRegCode.substring(5, 7));

            Integer regFlag = new Integer(parRegCode.substring(7, 10));

            Integer dum04 = new Integer(parRegCode.substring(12, 20));

            Integer regCheck = new Integer(parRegCode.substring(20, 24));
            int checksum = 0;
            // An empty host, as for a page opened from the local file system, leaves checksum 0
            // and fixes regCheck, so the comparison below then reduces to the flag test.
            if (parDomain.length() > 0) {
                // hostLength gives how many trailing alphanumeric characters of the upper-cased
                // host are summed.
                checksum = checksumTail(parDomain, hostLength.intValue());
            } else {
                regCheck = new Integer(7777);
            }
            if (332 == regFlag.intValue()
                    && regCheck.intValue() == (7777 + regFlag.intValue()
                            * checksum) % 10000) {
                this.registered = true;
            }
        }
        System.out.println("progver: " + this.version);
        // Prints the decoded code when the 24-character branch ran, otherwise the trimmed
        // parameter as given.
        System.out.println("proginfo: " + parDomain + " " + parRegCode);
        this.delay = new Integer(this.getParameter("delay")).intValue();
        this.loadingMode = Integer.parseInt(this.getParameter("loading"));
        this.photoName = this.getParameter("photo");
        this.scrambleStart = new Integer(this.getParameter("scramblestart"))
                .intValue();
        this.solveButton = new Integer(this.getParameter("solvebutton"))
                .intValue();
        // Any positive value becomes 1, because paint and mouseMove add this to 1 to count
        // buttons.
        this.solveButton = this.solveButton > 0 ? 1 : 0;
        this.frames = new Integer(this.getParameter("frames")).intValue();
        this.winFile = this.getParameter("winfile");
        this.moveFile = this.getParameter("movefile");
        // Positions need at least two space-separated numbers and colours at least three, or the
        // index reads throw ArrayIndexOutOfBoundsException.
        int intCoords[] = parseInts(this.getParameter("startpos"));
        this.buttonRects[0] = new Rectangle(intCoords[0], intCoords[1], 50, 20);
        intCoords = parseInts(this.getParameter("solvepos"));
        this.buttonRects[1] = new Rectangle(intCoords[0], intCoords[1], 50, 20);
        intCoords = parseInts(this.getParameter("gamepos"));
        this.gridX = intCoords[0];
        this.gridY = intCoords[1];
        intCoords = parseInts(this.getParameter("titlepos"));
        this.titleX = intCoords[0];
        this.titleY = intCoords[1];
        intCoords = parseInts(this.getParameter("timerpos"));
        this.timerX = intCoords[0];
        this.timerY = intCoords[1];
        this.bgImageName = this.getParameter("bgimage");
        this.titleImageName = this.getParameter("titleimage");
        int rgb[] = parseInts(this.getParameter("panelbg"));
        this.panelBg = new Color(rgb[0], rgb[1], rgb[2]);
        rgb = parseInts(this.getParameter("panelfg"));
        this.panelFg = new Color(rgb[0], rgb[1], rgb[2]);
        rgb = parseInts(this.getParameter("buttonbg"));
        this.buttonBg = new Color(rgb[0], rgb[1], rgb[2]);
        rgb = parseInts(this.getParameter("buttonfg"));
        this.buttonFg = new Color(rgb[0], rgb[1], rgb[2]);
        String parts[];
        // Each link parameter has the form "page|target", for example "win.html|_top", giving
        // {"win.html", "_top"}.
        parts = splitLinks(this.getParameter("winlink").trim());
        this.winLink = parts[0];
        this.winTarget = parts[1];
        parts = splitLinks(this.getParameter("loselink").trim());
        this.loseLink = parts[0];
        this.loseTarget = parts[1];
        this.rows = new Integer(this.getParameter("row")).intValue();
        this.cols = new Integer(this.getParameter("col")).intValue();
        this.maxMoves = new Integer(this.getParameter("maxmoves")).intValue();
        // Non-positive means effectively unlimited moves.
        if (this.maxMoves <= 0)
            this.maxMoves = 16777216;
        this.maxTime = new Integer(this.getParameter("maxtime")).intValue();
        // Converts minutes to seconds; for example "5" gives 300, and 0 gives 36000.
        if (this.maxTime <= 0)
            this.maxTime = 3600 * 10;
        else
            this.maxTime *= 60;
        this.newGameText = this.getParameter("NewGameText");
        // The page texts replace the default button labels that paint draws.
        this.buttonLabels[0] = this.newGameText;
        this.solveText = this.getParameter("SolvePuzzleText");
        this.buttonLabels[1] = this.solveText;
        String gridRowsText = this.getParameter("RowText");
        String gridColsText = this.getParameter("ColText");
        this.movesText = this.getParameter("MovesCountText");
        this.winText = this.getParameter("WinText");
        this.loseText = this.getParameter("LoseText");
        this.bestText = this.getParameter("BestText");
        // The buffer is created here once; paint recreates it only if bufferGraphics is null.
        this.bufferImage = createImage(this.width, this.height);
        this.bufferGraphics = this.bufferImage.getGraphics();
        // Sound files are resolved relative to the page's location.
        this.winSound = this.getAudioClip(this.getDocumentBase(), this.winFile);
        this.moveSound = this.getAudioClip(this.getDocumentBase(), this.moveFile);
    }

    @Override
    public void start() {
        // Starts at most one game thread; a second start while it exists does nothing.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    @Override
    public void stop() {
        if (this.gameThread != null && this.gameThread.isAlive()) {
            // Clearing gameThread also ends run's loop, whose condition compares the current
            // thread with this field. On a later start, loaded is still true, so run skips loading
            // and keeps the existing tiles.
            this.gameThread.stop();
        }
        this.gameThread = null;
        this.photoImage = null;
    }

    @Override
    public void run() {
        // Images are loaded only on the first run; restarts reuse them.
        if (!this.loaded) {
            // Loading messages are drawn straight to the screen because paint does nothing until
            // loaded is set.
            Graphics g = getGraphics();
            this.tracker = new MediaTracker(this);
            if (this.loadingMode == 1) {
                g.setColor(Color.white);
                g.fillRect(0, 0, this.width, this.height);
                g.setColor(Color.black);
                g.drawString("Loading \"" + this.photoName + "\"...", 4, 29);
            }
            this.photoImage = getImage(this.getDocumentBase(), this.photoName);
            this.tracker.addImage(this.photoImage, 0);
            // Blocks this thread until the photo has finished, so the width and height below are
            // known.
            waitForImage(0);
            this.photoWidth = this.photoImage.getWidth(this);
            this.photoHeight = this.photoImage.getHeight(this);
            // The array holds photoWidth*photoHeight ints; an interruption of grabPixels is
            // ignored, so the grab may then be left incomplete.
            this.pixels = new int[this.photoWidth * this.photoHeight];
            PixelGrabber pixelGrabber = new PixelGrabber(this.photoImage, 0, 0,
                    this.photoWidth, this.photoHeight, this.pixels, 0,
                    this.photoWidth);
            try {
                pixelGrabber.grabPixels();
            } catch (InterruptedException ignore) {
            }
            // Needs pixels, photoWidth/photoHeight and rows/cols all set, so it must follow the
            // grab.
            buildTiles();
            // The background is skipped when the trimmed name starts with "NONE" in any case,
            // while the title below is skipped only when its untrimmed name equals "none".
            if (!this.bgImageName.trim().toUpperCase().startsWith("NONE")) {
                if (this.loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, this.width, this.height);
                    g.setColor(Color.black);
                    g.drawString("Loading background \"" + this.bgImageName
                            + "\"...", 4, 29);
                }
                this.bgImage = getImage(this.getDocumentBase(),
                        this.bgImageName);
                this.tracker.addImage(this.bgImage, 1);
                waitForImage(1);
            }
            if (this.titleImageName.equalsIgnoreCase("none")) {
                this.titleImage = null;
            } else {
                if (this.loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, this.width, this.height);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + this.titleImageName + "\"...",
                            4, 29);
                }
                this.titleImage = getImage(this.getDocumentBase(),
                        this.titleImageName);
                this.tracker.addImage(this.titleImage, 2);
                waitForImage(2);
            }
            resize(this.width, this.height);
            repaint();
            this.loaded = true;
        }
        // Scrambles on this thread with the full animation before the repaint loop starts; the
        // timer is not started here, only by the New button.
        if (this.scrambleStart > 0) {
            scramble();
            repaint();
        }
        System.gc();
        Graphics g = getGraphics();
        int gcCount = 0;
        // Ends when stop replaces gameThread, because the loop checks identity with the field each
        // pass.
        while (Thread.currentThread() == this.gameThread) {
            // Requests a collection roughly once per 1000 frames.
            if (gcCount++ > 1000) {
                gcCount = 0;
                System.gc();
            }
            // Paints directly rather than through repaint; paint is synchronized, so this waits
            // while a mouse handler holds the lock.
            paint(g);
            try {
                Thread.sleep(this.delay);
            } catch (InterruptedException ignore) {
            }
            if (this.startTime > 0) {
                this.nowTime = System.currentTimeMillis();
                // Converts elapsed seconds to zero-padded h:m:s; for example 3725 s gives 1 h,
                // 125/60 = 2 min and 5 s, so "01:02:05".
                this.elapsedSeconds = (this.nowTime - this.startTime) / 1000;
                int hours = (int) (this.elapsedSeconds / 3600);
                int minutes = (int) ((this.elapsedSeconds % 3600) / 60);
                int seconds = (int) (this.elapsedSeconds % 60);
                String SElapsedTime = "";
                if (hours < 10)
                    SElapsedTime += "0";
                SElapsedTime += hours + ":";
                if (minutes < 10)
                    SElapsedTime += "0";
                SElapsedTime += minutes + ":";
                if (seconds < 10)
                    SElapsedTime += "0";
                SElapsedTime += seconds + "";
                this.elapsedText = SElapsedTime;
                // The time limit applies only while playing with the timer running; exceeding it
                // marks a loss and stops the timer.
                if (this.gameState == 0
                        && this.elapsedSeconds > this.maxTime) {
                    this.gameState = 2;
                    this.startTime = 0;
                }
            }
            // After a win, the page named by winLink is opened and the state returns to 0, so the
            // link opens once. With "none", the state stays 1 and the win text remains until a new
            // game.
            if (this.gameState == 1
                    && !this.winLink.equalsIgnoreCase("none")) {
                this.startTime = 0;
                try {
                    URL url = new URL(getDocumentBase(), this.winLink);
                    getAppletContext().showDocument(url, this.winTarget);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.gameState = 0;
            }
            // Same handling for a loss, using loseLink and loseTarget.
            if (this.gameState == 2
                    && !this.loseLink.equalsIgnoreCase("none")) {
                this.startTime = 0;
                try {
                    URL url = new URL(getDocumentBase(), this.loseLink);
                    getAppletContext().showDocument(url, this.loseTarget);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.gameState = 0;
            }
            if (!this.registered) {
                Date hrNow = new Date();
                // While unregistered, for the first 20 seconds of every minute divisible by 10,
                // unregCountdown counts 20 - seconds down to 0. When fewer than 3 seconds remain
                // and the notice has not been clicked, the registration page is opened in the
                // current window.
                if (hrNow.getMinutes() % 10 == 0 && hrNow.getSeconds() <= 20) {
                    this.unregCountdown = 20 - hrNow.getSeconds();
                    if (this.unregCountdown < 3 && !this.unregShown) {
                        try {
                            URL url = new URL(
                                    getDocumentBase(),
                                    "http://www.gamestudio.example/cgi-bin/unregistered.cgi?p=DragPuzzle");
                            getAppletContext().showDocument(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    this.unregCountdown = 0;
                }
            }
        }
    }

    /**
     * Splits on spaces and parses each token, so "10 20" gives {10, 20}; a non-number throws
     * NumberFormatException, and an empty string gives an empty array.
     */
    private static int[] parseInts(String intStr) {
        StringTokenizer tokens = new StringTokenizer(intStr, " ");
        int[] ret = new int[tokens.countTokens()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = Integer.parseInt(tokens.nextToken());
        return ret;
    }

    private static String[] splitLinks(String linkStr) {
        StringTokenizer tokens = new StringTokenizer(linkStr, "|");
        // At least two slots: a plain "none" leaves the target null, as no link opens.
        String[] ret = new String[Math.max(tokens.countTokens(), 2)];
        // With more than two parts the array grows, and callers read only slots 0 and 1.
        for (int i = 0; tokens.hasMoreTokens(); i++)
            ret[i] = tokens.nextToken();
        return ret;
    }

    @Override
    public void update(Graphics g) {
        // Skips the default clear-then-paint, because paint covers the whole area from the buffer;
        // this avoids flicker.
        paint(g);
    }

    @Override
    public Dimension preferredSize() {
        // Reports the size captured in init, not the current size.
        return new Dimension(this.width, this.height);
    }

    // Decodes each base-36 character of start against the cycled key user, shifted by seed.
    private static String deriveKey(String start, String user, int seed) {
        // For each input character, the key character's base-36 value (0-9, then A=10..Z=35) sets
        // codeOffset. A key character outside 0-9A-Z keeps the previous offset.
        int userIndex = 0;
        int codeOffset = 0;
        int rndSeed = 0;
        String regCode = "";
        int userLength = user.length();
        String codeStart = start.toUpperCase();
        String userTag = user.toUpperCase();
        for (int i = 0; i < codeStart.length(); i++) {
            char ch1 = userTag.charAt(userIndex);
            if (ch1 >= '0' && ch1 <= '9')
                codeOffset = ch1 - 48;
            else if (ch1 >= 'A' && ch1 <= 'Z')
                codeOffset = ch1 - 65 + 10;
            char ch0 = codeStart.charAt(i);
            int rndOffset = 0;
            int codePos = 0;
            char codeChar;
            // Counts steps until (codePos + codeOffset + seed) % 36 hits the input character, so
            // the output digit is (input - offset - seed) mod 36. For example, input 'C' (12) with
            // key 'D' (13) and seed 0 needs 35 steps and gives 'Z'. Input must be 0-9 or A-Z after
            // upper-casing, since the loop only ends on a match.
            do {
                rndOffset = (codePos + codeOffset + seed) % 36;
                if (rndOffset < 10)
                    codeChar = (char) (rndOffset + 48);
                else
                    codeChar = (char) (rndOffset + 65 - 10);
                codePos++;
            } while (ch0 != codeChar);
            if (codePos - 1 < 10)
                regCode += codePos - 1 + "";
            else
                regCode += (char) (codePos - 1 + 65 - 10);
            // Cycles through the key, so a key shorter than the input repeats.
            userIndex = (userIndex + 1) % userLength;
        }
        return regCode;
    }

    // Sums the base-36 values of the last count alphanumeric characters of value.
    private static int checksumTail(String value, int count) {
        // Scans from the end and skips characters that are not digits or upper-case letters;
        // lower-case letters are skipped too, which is why callers upper-case the host. For
        // example, "AB1" with count 2 sums '1'=1 and 'B'=11, giving 12.
        int digits = 0;
        int total = 0;
        for (int i = value.length() - 1; i >= 0; i--) {
            if (value.charAt(i) >= 'A' && value.charAt(i) <= 'Z') {
                total += value.charAt(i) - 65 + 10;
                digits++;
            } else if (value.charAt(i) >= '0' && value.charAt(i) <= '9') {
                total += value.charAt(i) - 48;
                digits++;
            }
            // The test runs after each character, so a count of 0 or less stops after the last
            // character.
            if (digits >= count)
                break;
        }
        return total;
    }

    private void buildTiles() {
        int i = 0;
        int c = 0;
        int r = 0;
        int left = 0;
        int adjRowCol = 0;
        int pixelOffset = 0;
        // Also keeps tileOrder as it is, so the New button rescrambles the current arrangement
        // unless the grid size changed.
        if (this.rows == this.lastRows && this.cols == this.lastCols)
            return;
        int numTiles = this.rows * this.cols;
        // Integer division drops leftover pixels: a 203-pixel-wide photo with 4 columns gives
        // 50-pixel tiles, and the last 3 pixel columns are never shown.
        this.tileWidth = this.photoWidth / this.cols;
        this.tileHeight = this.photoHeight / this.rows;
        this.tileImages = new Image[numTiles];
        this.tileOrder = new int[numTiles];
        int widths[] = new int[numTiles];
        int heights[] = new int[numTiles];
        this.blankTile = null;
        // One scratch array is refilled for every tile and for the blank tile.
        int blankPixels[] = new int[this.tileWidth * this.tileHeight];
        MemoryImageSource tilePixels;
        boolean dimWait;
        for (i = 0; i < numTiles; i++) {
            // Piece i is cut from column i % cols and row i / cols; for example, with cols 4,
            // piece 5 starts at (tileWidth, tileHeight).
            c = i % this.cols;
            r = i / this.cols;
            left = c * this.tileWidth;
            int top = r * this.tileHeight;
            for (int y = 0; y < this.tileHeight; y++)
                for (int x = 0; x < this.tileWidth; x++) {
                    adjRowCol = (y + top) * this.photoWidth + (x + left);
                    int red = this.pixels[adjRowCol] >> 16 & 0xFF;
                    int green = this.pixels[adjRowCol] >> 8 & 0xFF;
                    int blue = this.pixels[adjRowCol] & 0xFF;
                    // Rebuilding each pixel through Color(r, g, b) drops the source alpha, so
                    // every tile is opaque.
                    blankPixels[x + y * this.tileWidth] = new Color(red,
                            green, blue).getRGB();
                }
            tilePixels = new MemoryImageSource(this.tileWidth, this.tileHeight,
                    blankPixels, pixelOffset, this.tileWidth);
            this.tileImages[i] = createImage(tilePixels);
            heights[i] = -1;
            widths[i] = -1;
            // Spins without sleeping until the image reports its size.
            dimWait = (widths[i] < 0 || heights[i] < 0);
            while (dimWait) {
                widths[i] = this.tileImages[i].getWidth(this);
                heights[i] = this.tileImages[i].getHeight(this);
                dimWait = (widths[i] < 0 || heights[i] < 0);
            }
            // Starts every cell with its own piece, which is the solved order.
            this.tileOrder[i] = i;
        }
        for (int y = 0; y < this.tileHeight; y++)
            for (int x = 0; x < this.tileWidth; x++)
                blankPixels[pixelOffset + x + y * this.tileWidth] = 2132022292;

        tilePixels = new MemoryImageSource(this.tileWidth, this.tileHeight,
                blankPixels, pixelOffset, this.tileWidth);
        this.blankTile = createImage(tilePixels);
        // Reuses slot 0 of the size arrays to wait for the blank tile.
        i = 0;
        heights[i] = -1;
        widths[i] = -1;
        dimWait = (widths[i] < 0 || heights[i] < 0);
        while (dimWait) {
            widths[i] = this.blankTile.getWidth(this);
            heights[i] = this.blankTile.getHeight(this);
            dimWait = (widths[i] < 0 || heights[i] < 0);
        }
        // Records the size so later calls with the same grid return early.
        this.lastRows = this.rows;
        this.lastCols = this.cols;
    }

    private void animateSolve() {
        int index = 0;
        int numTiles = this.rows * this.cols;
        Graphics g = getGraphics();
        // Walks cells in order. Cells before i already hold their own pieces, so piece i must sit
        // in some later cell j; swapping it in fixes cell i, for at most numTiles - 1 swaps.
        for (int i = 0; i < numTiles; i++) {
            if (i != this.tileOrder[i]) {
                for (int j = i + 1; j < numTiles; j++)
                    if (this.tileOrder[j] == i) {
                        this.swapFrom = i;
                        this.swapTo = j;
                        break;
                    }
                // The tiles are animated first and swapped in tileOrder afterwards. When called
                // from mouseDown this runs on the event thread while holding the lock, so run's
                // paint waits until the solve finishes.
                for (int k = 1; k <= this.frames; k++) {
                    this.animFrame = k;
                    paint(g);
                    try {
                        Thread.sleep(this.delay);
                    } catch (Exception exception) {
                    }
                }
                index = this.tileOrder[this.swapFrom];
                this.tileOrder[this.swapFrom] = this.tileOrder[this.swapTo];
                this.tileOrder[this.swapTo] = index;
            }
        }
        this.swapTo = -1;
        this.swapFrom = -1;
        this.animFrame = 0;
    }

    private void scramble() {
        int temp = 0;
        int swapIndex1 = 0;
        int swapIndex2 = 0;
        int numTiles = this.rows * this.cols;
        Graphics g = getGraphics();
        // Swaps each cell once with a random partner, giving numTiles swaps. For example, with 16
        // tiles and a random value of 0.37, round(0.37*2560) = 947, and 947 % 16 = 3.
        for (int i = 0; i < numTiles; i++) {
            swapIndex1 = i;
            swapIndex2 = (int) (Math.round((Math.random() * 10.0D * numTiles * numTiles))
                    % numTiles);
            // Moves an equal pick to the next cell, so each swap involves two different cells
            // whenever there are at least two tiles.
            if (swapIndex1 == swapIndex2)
                swapIndex2 = (swapIndex1 + 1) % numTiles;
            // Unlike animateSolve, the swap is made before its animation frames are drawn.
            temp = this.tileOrder[swapIndex1];
            this.tileOrder[swapIndex1] = this.tileOrder[swapIndex2];
            this.tileOrder[swapIndex2] = temp;
            this.swapFrom = swapIndex1;
            this.swapTo = swapIndex2;
            for (int j = 1; j <= this.frames; j++) {
                this.animFrame = j;
                paint(g);
                try {
                    Thread.sleep(this.delay);
                } catch (Exception exception) {
                }
            }
        }
        this.swapTo = -1;
        this.swapFrom = -1;
        this.animFrame = 0;
    }

    // Synchronized with the mouse handlers that set dragIndex, swapFrom and swapTo back to -1:
    // run() paints while the event thread handles them, and paint reads these as indexes.
    @Override
    public synchronized void paint(Graphics g) {
        int x = 0;
        int y = 0;
        // The tile arrays and images are not ready before loading finishes.
        if (!this.loaded)
            return;
        int swapTile = 0;
        int targetX = 0;
        int numTiles = this.rows * this.cols;
        if (this.bufferGraphics == null) {
            this.bufferImage = createImage(this.width, this.height);
            this.bufferGraphics = this.bufferImage.getGraphics();
        }
        // While the notice runs it replaces the whole frame. x serves as the baseline y, starting
        // at height/2 - 30; after the third line the colour turns yellow and the gap becomes 20
        // px. For example, a height of 300 gives baselines 120, 136, 149 and 169.
        if (this.unregCountdown > 0) {
            this.bufferGraphics.setColor(Color.blue);
            this.bufferGraphics.fillRect(0, 0, this.width, this.height);
            this.bufferGraphics.setColor(Color.white);
            String[] msg = { "\"DragPuzzle\"", "by", "www.gamestudio.example",
                    "Click to register: " + this.unregCountdown };
            x = this.height / 2 - 30;
            int j = 0;
            int k = 0;
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    this.bufferGraphics.setFont(new Font("Helvetica", 1, 14));
                    k = 16;
                } else {
                    this.bufferGraphics.setFont(new Font("Helvetica", 1, 11));
                    k = 13;
                }
                j = (this.width - this.bufferGraphics.getFontMetrics()
                        .stringWidth(msg[i])) / 2;
                this.bufferGraphics.drawString(msg[i], j, x);
                if (i == 2) {
                    this.bufferGraphics.setColor(Color.yellow);
                    k = 20;
                }
                x += k;
            }
            g.drawImage(this.bufferImage, 0, 0, this);
            return;
        }
        // Tiles the background image from the top-left in steps of its own size, but only once its
        // size is known; otherwise the panel colour is filled.
        if (this.bgImage != null && this.bgImage.getWidth(this) > 0
                && this.bgImage.getHeight(this) > 0) {
            for (y = 0; y < this.height - 1; y += this.bgImage.getHeight(this)) {
                for (x = 0; x < this.width - 1;) {
                    this.bufferGraphics.drawImage(this.bgImage, x, y, this);
                    x += this.bgImage.getWidth(this);
                }
            }
        } else {
            this.bufferGraphics.setColor(this.panelBg);
            this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        }
        this.bufferGraphics.setColor(this.buttonFg);
        this.bufferGraphics.setFont(new Font("Helvetica", 1, 11));
        for (int i = 0; i < 1 + this.solveButton; i++) {
            this.bufferGraphics.setColor(this.buttonBg);
            this.bufferGraphics.fillRoundRect(this.buttonRects[i].x,
                    this.buttonRects[i].y, this.buttonRects[i].width,
                    this.buttonRects[i].height, 10, 10);
            if (i == this.hoveredButton) {
                this.bufferGraphics.setColor(Color.red);
            } else {
                this.bufferGraphics.setColor(this.buttonFg);
            }
            this.bufferGraphics.drawRoundRect(this.buttonRects[i].x,
                    this.buttonRects[i].y, this.buttonRects[i].width,
                    this.buttonRects[i].height, 10, 10);
            // The label is centred horizontally, with its baseline 5 px below the button's
            // vertical middle.
            this.bufferGraphics.drawString(this.buttonLabels[i],
                    this.buttonRects[i].x
                            + (this.buttonRects[i].width - this.bufferGraphics
                                    .getFontMetrics().stringWidth(
                                            this.buttonLabels[i])) / 2,
                    this.buttonRects[i].y + this.buttonRects[i].height / 2 + 5);
        }
        this.bufferGraphics.setColor(this.panelFg);
        this.bufferGraphics.setFont(new Font("Helvetica", 1, 12));
        this.bufferGraphics.drawString(this.elapsedText, this.timerX,
                this.timerY);
        if (this.titleImage != null)
            this.bufferGraphics.drawImage(this.titleImage, this.titleX,
                    this.titleY, this);
        // Cell i is drawn at column i % cols and row i / cols with piece tileOrder[i]. For
        // example, cols 4, tileWidth 50 and gridX 10 put i = 6 at x = 110. Dragged and swapping
        // cells are drawn later, on top.
        for (int i = 0; i < numTiles; i++) {
            if (i != this.dragIndex && i != this.swapFrom && i != this.swapTo) {
                x = this.gridX + i % this.cols * this.tileWidth;
                y = this.gridY + i / this.cols * this.tileHeight;
                this.bufferGraphics.drawImage(this.tileImages[this.tileOrder[i]],
                        x, y, this);
                // Tile borders appear only while playing, so a won or lost board shows the photo
                // without grid lines.
                if (this.gameState == 0) {
                    this.bufferGraphics.setColor(this.lightColor);
                    this.bufferGraphics.drawRect(x + 1, y + 1, this.tileWidth - 2,
                            this.tileHeight - 2);
                    if (i == this.hoverTile) {
                        this.bufferGraphics.setColor(Color.red);
                    } else {
                        this.bufferGraphics.setColor(this.darkColor);
                    }
                    this.bufferGraphics.drawRect(x, y, this.tileWidth - 1,
                            this.tileHeight - 1);
                }
            }
        }
        this.bufferGraphics.setColor(this.panelFg);
        // The frame uses the full photo size, 5 px outside it, even where integer tile sizes leave
        // a strip uncovered.
        this.bufferGraphics.drawRoundRect(this.gridX - 5, this.gridY - 5,
                this.photoWidth + 9, this.photoHeight + 9, 12, 12);
        // The counters appear only while a pointer position is recorded; mouseExit sets it to -1.
        // Each text is drawn four times offset by 1 px in black, then in white on top, giving an
        // outline.
        if (this.mouseX >= 0 && this.mouseY >= 0) {
            this.bufferGraphics.setFont(new Font("Helvetica", 1, 11));
            String tempString = this.movesText + " " + this.moveCount;
            this.bufferGraphics.setColor(Color.black);
            int ix = this.gridX + 5;
            int jx = this.gridY + 24;
            if (this.movesText.length() > 0) {
                this.bufferGraphics.drawString(tempString, ix, jx - 13);
                this.bufferGraphics.drawString(tempString, ix, jx - 11);
                this.bufferGraphics.drawString(tempString, ix - 1, jx - 12);
                this.bufferGraphics.drawString(tempString, ix + 1, jx - 12);
                this.bufferGraphics.setColor(Color.white);
                this.bufferGraphics.drawString(tempString, ix, jx - 12);
            }
            tempString = this.bestText + " " + this.bestMoves;
            // Blank until the first win lowers bestMoves below the 9999 sentinel.
            if (this.bestMoves >= 9999)
                tempString = "";
            if (this.bestText.length() > 0) {
                this.bufferGraphics.setColor(Color.black);
                this.bufferGraphics.drawString(tempString, ix, jx - 1);
                this.bufferGraphics.drawString(tempString, ix, jx + 1);
                this.bufferGraphics.drawString(tempString, ix - 1, jx);
                this.bufferGraphics.drawString(tempString, ix + 1, jx);
                this.bufferGraphics.setColor(Color.white);
                this.bufferGraphics.drawString(tempString, ix, jx);
            }
        }
        // dragX/dragY are already 5 px up and left of the cell origin, so the shadow drawn 10 px
        // further lands 5 px below and right of it, under the lifted tile.
        if (this.dragIndex >= 0) {
            this.bufferGraphics.setColor(this.darkColor);
            this.bufferGraphics.drawImage(this.blankTile, this.dragX + 5 + 5,
                    this.dragY + 5 + 5, this);
            this.bufferGraphics.drawImage(this.tileImages[this.tileOrder[this.dragIndex]],
                    this.dragX, this.dragY, this);
            if (this.gameState == 0) {
                this.bufferGraphics.setColor(this.lightColor);
                this.bufferGraphics.drawRect(this.dragX + 1, this.dragY + 1,
                        this.tileWidth - 2, this.tileHeight - 2);
                this.bufferGraphics.setColor(this.darkColor);
                this.bufferGraphics.drawRect(this.dragX, this.dragY, this.tileWidth - 1,
                        this.tileHeight - 1);
            }
        } else if (this.swapFrom >= 0) {
            for (swapTile = 0; swapTile < 2; swapTile++) {
                if (swapTile == 0) {
                    x = this.gridX + this.swapFrom % this.cols * this.tileWidth;
                    y = this.gridY + this.swapFrom / this.cols * this.tileHeight;
                    targetX = this.gridX + this.swapTo % this.cols * this.tileWidth;
                    int targetY = this.gridY + this.swapTo / this.cols * this.tileHeight;
                    x += this.animFrame * (targetX - x) / this.frames;
                    y += this.animFrame * (targetY - y) / this.frames;
                } else {
                    x = this.gridX + this.swapTo % this.cols * this.tileWidth;
                    y = this.gridY + this.swapTo / this.cols * this.tileHeight;
                    targetX = this.gridX + this.swapFrom % this.cols * this.tileWidth;
                    int targetY = this.gridY + this.swapFrom / this.cols * this.tileHeight;
                    x += this.animFrame * (targetX - x) / this.frames;
                    y += this.animFrame * (targetY - y) / this.frames;
                }
                this.bufferGraphics.drawImage(this.blankTile, x + 5, y + 5, this);
                if (swapTile == 0) {
                    this.bufferGraphics.drawImage(this.tileImages[this.tileOrder[this.swapFrom]],
                            x - 5, y - 5, this);
                } else {
                    this.bufferGraphics.drawImage(this.tileImages[this.tileOrder[this.swapTo]],
                            x - 5, y - 5, this);
                }
                this.bufferGraphics.setColor(this.lightColor);
                this.bufferGraphics.drawRect(x - 5 + 1, y - 5 + 1, this.tileWidth - 2,
                        this.tileHeight - 2);
                this.bufferGraphics.setColor(this.darkColor);
                this.bufferGraphics.drawRect(x - 5, y - 5, this.tileWidth - 1,
                        this.tileHeight - 1);
            }
        }
        // Any finished state stops the timer; a win lowers bestMoves when the count is better,
        // which is safe to repeat on every frame.
        if (this.gameState > 0) {
            this.startTime = 0;
            if (this.gameState == 1) {
                if (this.moveCount < this.bestMoves)
                    this.bestMoves = this.moveCount;
            }
            this.bufferGraphics.setFont(new Font("Helvetica", 1, 20));
            String tempString = this.winText;
            if (this.gameState == 2)
                tempString = this.loseText;
            // The result text is centred over the photo area.
            x = this.gridX
                    + (this.photoWidth - this.bufferGraphics.getFontMetrics()
                            .stringWidth(tempString)) / 2;
            y = this.gridY + this.photoHeight / 2 + 5;
            this.bufferGraphics.setColor(Color.black);
            this.bufferGraphics.drawString(tempString, x, y - 1);
            this.bufferGraphics.drawString(tempString, x, y + 1);
            this.bufferGraphics.drawString(tempString, x - 1, y);
            this.bufferGraphics.drawString(tempString, x + 1, y);
            this.bufferGraphics.setColor(Color.white);
            this.bufferGraphics.drawString(tempString, x, y);
        }
        this.bufferGraphics.setColor(this.panelBg);
        this.bufferGraphics.draw3DRect(0, 0, this.width - 1, this.height - 1,
                true);
        this.bufferGraphics.draw3DRect(1, 1, this.width - 3, this.height - 3,
                true);
        // The credit line is right-aligned 4 px from the edge and shows only while unregistered
        // and the pointer is inside.
        if (!this.registered && this.mouseInside) {
            this.bufferGraphics.setFont(new Font("Helvetica", 1, 11));
            String tempString = "DragPuzzle (C) gamestudio.example 2006";
            x = this.width - this.bufferGraphics.getFontMetrics().stringWidth(tempString)
                    - 4;
            y = this.height - 5;
            this.bufferGraphics.setColor(Color.blue);
            this.bufferGraphics.drawString(tempString, x, y - 1);
            this.bufferGraphics.drawString(tempString, x, y + 1);
            this.bufferGraphics.drawString(tempString, x - 1, y);
            this.bufferGraphics.drawString(tempString, x + 1, y);
            this.bufferGraphics.setColor(Color.cyan);
            this.bufferGraphics.drawString(tempString, x, y);
        }
        g.drawImage(this.bufferImage, 0, 0, this);
    }

    @Override
    public synchronized boolean mouseDown(Event evt, int x, int y) {
        // While the notice is shown, a click opens the registration page in a new window and marks
        // it shown, so run does not open it again.
        if (this.unregCountdown > 0) {
            try {
                URL url = new URL(getDocumentBase(),
                        "http://www.gamestudio.example/cgi-bin/unregistered.cgi?p=DragPuzzle");
                getAppletContext().showDocument(url, "_blank");
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.unregShown = true;
            return true;
        }
        int tempX = 0;
        int numTiles = this.rows * this.cols;
        this.hoverTile = -1;
        this.dragIndex = -1;
        // Hit-tests the click against every cell; the first cell containing it starts a drag and
        // restarts the move sound.
        for (int i = 0; i < numTiles; i++) {
            tempX = this.gridX + i % this.cols * this.tileWidth;
            int tempY = this.gridY + i / this.cols * this.tileHeight;
            if (x >= tempX && x < tempX + this.tileWidth && y >= tempY
                    && y < tempY + this.tileHeight) {
                this.moveSound.stop();
                this.moveSound.play();
                this.dragIndex = i;
                break;
            }
        }
        if (this.dragIndex >= 0) {
            // Lifts the tile 5 px up and left, matching the offsets paint uses for the shadow.
            this.dragX = this.gridX + this.dragIndex % this.cols * this.tileWidth - 5;
            this.dragY = this.gridY + this.dragIndex / this.cols * this.tileHeight - 5;
        }
        // New clears any drag just started, then scrambles with full animation inside this
        // handler. The timer starts afterwards, so the animation time is not counted.
        if (this.hoveredButton == 0) {
            this.hoveredButton = -1;
            this.dragIndex = -1;
            buildTiles();
            this.moveCount = 0;
            this.gameState = 0;
            scramble();
            this.startTime = System.currentTimeMillis();
        } else if (this.hoveredButton == 1) {
            this.hoveredButton = -1;
            this.startTime = 0;
            this.dragIndex = -1;
            animateSolve();
            this.moveCount = 0;
            this.gameState = 0;
        }
        return true;
    }

    @Override
    public synchronized boolean mouseExit(Event evt, int x, int y) {
        // Leaving the applet cancels any drag without a swap, because mouseUp then sees dragIndex
        // as -1.
        this.mouseInside = false;
        if (!this.registered) {
            showStatus("DragPuzzle (C) gamestudio.example 2006");
        } else {
            showStatus("");
        }
        this.mouseX = -1;
        this.mouseY = -1;
        this.hoverTile = -1;
        this.hoveredButton = -1;
        this.dragIndex = -1;
        return true;
    }

    @Override
    public synchronized boolean mouseUp(Event evt, int x2, int y2) {
        int nearestDistance = 0;
        int i = 0;
        int numTiles = this.rows * this.cols;
        int nearestCell = 0;
        int distance = 0;
        int temp = 0;
        // The drop target is the cell whose centre is nearest the dragged tile's centre, counted
        // only if closer than one tile diagonal (squared). For example, a 50×40 tile gives a limit
        // of 2500 + 1600 = 4100. If no cell is that close, the tile goes back with no move
        // counted.
        if (this.dragIndex >= 0) {
            x2 = this.dragX + this.tileWidth / 2;
            y2 = this.dragY + this.tileHeight / 2;
            int x1 = 0;
            int y1 = 0;
            i = nearestCell = this.dragIndex;
            nearestDistance = this.tileWidth * this.tileWidth + this.tileHeight * this.tileHeight;
            distance = 0;
            for (int j = 0; j < numTiles; j++) {
                x1 = this.gridX + j % this.cols * this.tileWidth + this.tileWidth / 2;
                y1 = this.gridY + j / this.cols * this.tileHeight + this.tileHeight / 2;
                distance = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
                if (distance < nearestDistance) {
                    nearestCell = j;
                    nearestDistance = distance;
                }
            }
            if (this.dragIndex != nearestCell)
                this.moveCount++;
            // Swapping a cell with itself leaves tileOrder unchanged, so the same three lines also
            // cover a tile dropped back in place.
            temp = this.tileOrder[this.dragIndex];
            this.tileOrder[this.dragIndex] = this.tileOrder[nearestCell];
            this.tileOrder[nearestCell] = temp;
            this.dragIndex = -1;
        }
        this.mouseInside = true;
        // Checked before the solved test, so a move that completes the photo but exceeds the limit
        // counts as a loss. For example, with maxMoves 20 the 21st move loses.
        if (this.moveCount > this.maxMoves) {
            this.startTime = 0;
            this.gameState = 2;
            return true;
        }
        repaint();
        int tileCount;
        // Counts leading cells holding their own piece; the count reaches numTiles only when the
        // whole board is solved.
        for (tileCount = 0; tileCount < numTiles && this.tileOrder[tileCount] == tileCount; tileCount++) {
        }
        // Only a drop that moved a tile (i is the cell it left, nearestCell the cell it
        // landed on) can complete the photo: not Solve, nor a click on a solved board.
        if (tileCount == numTiles && i != nearestCell) {
            this.startTime = 0;
            this.gameState = 1;
            this.winSound.play();
            repaint();
        }
        return true;
    }

    @Override
    public boolean mouseDrag(Event evt, int x, int y) {
        // Moves the dragged tile by the pointer's change since the last recorded position, which
        // mouseMove or the previous drag stored.
        this.dragX += x - this.mouseX;
        this.dragY += y - this.mouseY;
        this.mouseX = x;
        this.mouseY = y;
        // Hides the credit line while dragging.
        this.mouseInside = false;
        repaint();
        return true;
    }

    @Override
    public boolean mouseEnter(Event evt, int x, int y) {
        this.mouseInside = true;
        if (this.registered) {
            showStatus("");
        } else {
            showStatus("DragPuzzle (C) gamestudio.example 2006");
        }
        repaint();
        return true;
    }

    @Override
    public boolean mouseMove(Event evt, int x, int y) {
        int tempX = 0;
        int tempY = 0;
        int numTiles = this.rows * this.cols;
        this.hoverTile = -1;
        // Finds the cell under the pointer, for the red border paint draws.
        for (int i = 0; i < numTiles; i++) {
            tempX = this.gridX + i % this.cols * this.tileWidth;
            tempY = this.gridY + i / this.cols * this.tileHeight;
            if (x >= tempX && x < tempX + this.tileWidth && y >= tempY
                    && y < tempY + this.tileHeight) {
                this.hoverTile = i;
                break;
            }
        }
        this.mouseX = x;
        this.mouseY = y;
        this.hoveredButton = -1;
        // Records the button under the pointer, which mouseDown then acts on.
        for (int i = 0; i < 1 + this.solveButton; i++) {
            if (this.buttonRects[i].inside(x, y)) {
                this.hoveredButton = i;
                break;
            }
        }
        this.mouseInside = true;
        // Repaints at once only over a tile or button; other frames still update through run's
        // loop.
        if (this.hoverTile >= 0 || this.hoveredButton >= 0)
            repaint();
        return true;
    }

    private void waitForImage(int id) {
        // Polls every 20 ms; checkID with true also starts loading, and it reports an image as
        // done when loading finishes, fails or is aborted.
        while (!this.tracker.checkID(id, true)) {
            try {
                Thread.sleep(20L);
            } catch (Exception exception) {
            }
        }
    }
}
