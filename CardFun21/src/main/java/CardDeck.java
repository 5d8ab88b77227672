import java.awt.Canvas;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * A deck of cards whose pictures are cut from a single source image (that holds
 * all the deck pictures) into single tile images depending on the configured
 * <var>sheetCols</var> and <var>sheetRows</var>.
 */
final class CardDeck extends Canvas {

  private int sheetRows = 5;

  private int sheetCols = 13;

  /**
   * Computed once at construction, so changing sheetRows or sheetCols later does not update it.
   */
  private int sheetSize = sheetRows * sheetCols;

  private int tileWidth = 32;

  private int tileHeight = 32;

  /**
   * With 13 columns, index 56 is row 4, column 4, and must stay below sheetSize (65).
   */
  private int backImageIdx = 52 + 4;

  private int deckSize = 52;

  private int posIdx = 0;

  private int deckShuffle[] = new int[deckSize];

  private Image tiles[];

  /**
   * Just calls the restart method
   */
  public CardDeck() {
    restart();
  }

  /**
   * This method cuts up the source image into tiles depending on the <var>sheetCols</var>
   * and <var>sheetRows</var> variables.
   */
  public final void loadSheet(Image sheet) {
    int tile = 0;
    int sheetWidth = sheet.getWidth(this);
    int sheetHeight = sheet.getHeight(this);
    int pixels[] = new int[sheetHeight * sheetWidth];
    PixelGrabber pgr = new PixelGrabber(sheet, 0, 0, sheetWidth, sheetHeight, pixels, 0, sheetWidth);
    try {
      pgr.grabPixels();
    } catch (InterruptedException ex) {
    }
    // Integer division drops leftover pixels at the right and bottom edges; a 416x160 sheet gives
    // 32x32 tiles.
    tileWidth = sheetWidth / sheetCols;
    tileHeight = sheetHeight / sheetRows;
    tiles = null;
    tiles = new Image[sheetSize];
    int widths[] = new int[sheetSize]; // store temporarily in here the widths
    int heights[] = new int[sheetSize]; // store temporarily in here the heights
    for (tile = 0; tile < sheetSize; tile++) {
      int tilePixels[] = new int[tileWidth * tileHeight];
      int xOff = (tile % sheetCols) * tileWidth;
      int yOff = (tile / sheetCols) * tileHeight;
      for (int y = 0; y < tileHeight; y++) {
        for (int x = 0; x < tileWidth; x++) {
          tilePixels[y * tileWidth + x] = pixels[(y + yOff) * sheetWidth + (x + xOff)];
        }
      }
      tiles[tile] = createImage(new MemoryImageSource(tileWidth, tileHeight, tilePixels, 0, tileWidth));
      // wait until the created tile image reports its size
      heights[tile] = -1;
      widths[tile] = -1;
      // Spins on the calling thread until both getWidth and getHeight stop returning -1, so each
      // tile reports its size before the next one is cut.
      while ((widths[tile] < 0) || (heights[tile] < 0)) {
        widths[tile] = tiles[tile].getWidth(this);
        heights[tile] = tiles[tile].getHeight(this);
      }
    }
  }

  /**
   * Creates a new deck
   */
  private void restart() {
    posIdx = 0;
    for (int i = 0; i < deckSize; i++)
      deckShuffle[i] = i;
  }

  /**
   * Returns the current card, 0 to 51.
   */
  public final int getCurrentCard() {
    return deckShuffle[posIdx];
  }

  /**
   * Returns an image for a given card
   */
  public final Image getImage(int idx) {
    // loadSheet must run first; a negative idx stays negative and throws.
    return tiles[idx % sheetSize];
  }

  /**
   * Returns an image for the back side
   */
  public final Image getBackImage() {
    return tiles[backImageIdx];
  }

  /**
   * Moves to the next card
   */
  public final void next() {
    // The first pass after restart deals 0 to 51 in order; shuffling starts only on wrap.
    if ((posIdx + 1) >= deckSize) {
      posIdx = 0;
      shuffle();
    }
    else {
      posIdx++;
    }
  }

  /**
   * Shuffles the cards
   */
  public final void shuffle() {
    int src = 0;
    int dstIndex = 0;
    int tmp = 0;
    for (int i = 0; i < deckSize; i++) {
      // Scales a value in [0, 10) by 2704 and takes it modulo 52, giving 0 to 51.
      src = (int) (Math.round((0 + Math.random() * 10) * deckSize * deckSize) % deckSize);
      dstIndex = (int) (Math.round((0 + Math.random() * 10) * deckSize * deckSize) % deckSize);
      // Bumping dstIndex ensures each step swaps two distinct positions.
      if (src == dstIndex) {
        dstIndex = (src + 1) % deckSize;
      }
      tmp = deckShuffle[src];
      deckShuffle[src] = deckShuffle[dstIndex];
      deckShuffle[dstIndex] = tmp;
    }
  }

}
