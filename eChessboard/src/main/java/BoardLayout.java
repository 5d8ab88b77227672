final class BoardLayout {
	private int squareCount = 64;
	int squareSize = 35; 

	int originX;      // startpositie van het schaakbord ==> hoeveel pixels er bij elke positie bij moeten om in z'n veld te komen
	int originY;

	int [] pieces;    // Pieces positions
	int [] xs;        // horizontal square positions <-- hoeveel pixels opschuiven
	int [] ys;        // vertical   square positions

	private eChessboard applet = null;

	public BoardLayout( eChessboard b , final int sqrSize ) {
		applet = b;
		squareSize = sqrSize;
		originX = squareSize;
		// Rounds the half square up, so a square size of 35 gives 35 + 18 = 53 pixels.
		originY = squareSize + (squareSize + 1) / 2;   // 1.5 * square_size;
	
		pieces  = new int[ squareCount ];
		xs      = new int[ squareCount ];
		ys      = new int[ squareCount ];

		initialize();
	}

	public final void initialize() {
		for ( int pos=0; pos<squareCount; pos++ )   {
			pieces[pos] = 0;   // reset board, by making it empty
			// Index pos is column pos%8 and row pos/8, so pos 9 sits one square right of and below
			// pos 0.
			xs[pos] = originX + (pos%8 ) * squareSize;   // 8x8 board, with so many pixes per square
			ys[pos] = originY + (pos/8) * squareSize;
		}

		// make initial position: negative values are white pieces, positive values black pieces

		pieces[60] = -1;            pieces[59] = -2;       // White
		pieces[61] = pieces[58] = -3;
		pieces[62] = pieces[57] = -4;
		pieces[63] = pieces[56] = -5;
		for (int i=48; i<56; i++) { pieces[i] = -6; }

		// Black fills rows 0 and 1 (drawn topmost), mirroring white's negative codes.
		pieces[4] =   1;  pieces[3] =   2;     // Black
		pieces[5] = pieces[2] =   3;
		pieces[6] = pieces[1] =   4;
		pieces[7] = pieces[0] =   5;
		for (int i=8; i<16; i++) { pieces[i] = 6; }
	}
}
