/**
 * Holds an 8x8 chess position as 64 signed piece codes plus the pixel top-left corner of each
 * square, indexed row-major as row*8 + column. The constructor allocates the three arrays and
 * calls reset, which empties every square and computes its coordinates from cellSize and the
 * origin. setPosition then fills squares from eight text rows: uppercase letters give positive
 * (white) codes and lowercase letters give negative (black) codes. Any other character leaves the
 * square as it was, so callers reset before setPosition to clear earlier pieces.
 */
final class Board {
    public final static int NIL = 0, KING = 1, QUEEN = 2, BISHOP = 3, KNIGHT = 4,
                            ROOK = 5, PAWN = 6;
    private int             SQUARE_COUNT = 64;
    public int              cellSize = 35;
    public int              originX = 10, originY = 25;
    public int[]            pieces;
    public int[]            squareX,
                            squareY;
    private ChessSteps      owner = null;

    public void setPosition(final String[] desc) {
        int k, z;
        for (k = 0; k < 8; k++)
            for (z = 0; z < 8; z++) {
                // Row k, column z: desc[1].charAt(4) lands at index 12. desc needs at least eight
                // strings of at least eight characters each.
                int index = (k << 3) + z;
                switch (desc[k].charAt(z)) {
                    case 'K':
                        pieces[index] = Board.KING;
                        break;
                    case 'Q':
                        pieces[index] = Board.QUEEN;
                        break;
                    case 'B':
                        pieces[index] = Board.BISHOP;
                        break;
                    case 'N':
                        pieces[index] = Board.KNIGHT;
                        break;
                    case 'R':
                        pieces[index] = Board.ROOK;
                        break;
                    case 'P':
                        pieces[index] = Board.PAWN;
                        break;

                    case 'k':
                        pieces[index] = -Board.KING;
                        break;
                    case 'q':
                        pieces[index] = -Board.QUEEN;
                        break;
                    case 'b':
                        pieces[index] = -Board.BISHOP;
                        break;
                    case 'n':
                        pieces[index] = -Board.KNIGHT;
                        break;
                    case 'r':
                        pieces[index] = -Board.ROOK;
                        break;
                    case 'p':
                        pieces[index] = -Board.PAWN;
                        break;
                }
            }
    }

    public Board(ChessSteps _owner, int _cellSize) {
        owner = _owner;
        cellSize = _cellSize;
        pieces = new int[SQUARE_COUNT];
        squareX = new int[SQUARE_COUNT];
        squareY = new int[SQUARE_COUNT];
        reset();
    }

    public final void reset() {
        int k;
        for (k = 0; k < SQUARE_COUNT; k++) {
            pieces[k] = Board.NIL;
            // With cellSize 35 and origin (10, 25), square 10 is column 2, row 1, giving (80, 60).
            squareX[k] = (k % 8) * cellSize + originX;
            squareY[k] = (k / 8) * cellSize + originY;
        }
    }
}
