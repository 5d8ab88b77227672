/**
 * Keeps a 90-cell board as parallel arrays of piece codes and pixel positions, all derived from
 * one cell size; the constructor must set the offsets before initBoard, which reads them to place
 * each cell's top-left corner and then lays out the starting position.
 */
final class XiangqiBoard
{
    private int cellCount = 90;
    int cellSize;
    int margin;
    int xOffset;
    int yOffset;
    int[] pieces;
    int[] xs;
    int[] ys;

    public XiangqiBoard(int size)
    {
        cellSize = size;
        margin = cellSize / 2;
        xOffset = (int)(1.5F * cellSize);
        yOffset = cellSize * 2;
        pieces = new int[cellCount];
        xs = new int[cellCount];
        ys = new int[cellCount];
        initBoard();
    }

    // Board of 9 columns by 10 rows; negative codes are the top side's pieces, positive the bottom side's.
    public final void initBoard()
    {
        for(int i = 0; i < cellCount; i++)
        {
            pieces[i] = 0;
            // For example, with cell size 40, cell 10 (column 1, row 1) gets x = 40 + 60 − 20 =
            // 80.
            xs[i] = i % 9 * cellSize + xOffset - margin;
            ys[i] = i / 9 * cellSize + yOffset - margin;
        }

        pieces[4] = -1;
        pieces[3] = pieces[5] = -2;
        pieces[2] = pieces[6] = -3;
        pieces[0] = pieces[8] = -4;
        pieces[1] = pieces[7] = -5;
        pieces[19] = pieces[25] = -6;
        // Soldiers fill cells 27 to 35 in every other column.
        for(int i = 0; i < 5; i++)
            pieces[27 + i * 2] = -7;

        // Each bottom piece sits at index 89 minus its top counterpart's index.
        pieces[85] = 1;
        pieces[84] = pieces[86] = 2;
        pieces[83] = pieces[87] = 3;
        pieces[81] = pieces[89] = 4;
        pieces[82] = pieces[88] = 5;
        pieces[64] = pieces[70] = 6;
        for(int i = 0; i < 5; i++)
            pieces[54 + i * 2] = 7;

    }
}
