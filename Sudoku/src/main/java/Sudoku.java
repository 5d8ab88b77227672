/*
 * A Sudoku applet that reads puzzles from a text file of games, shows one at a time, and lets the
 * user type digits into the cell under the mouse. init reads the page parameters and calls
 * loadBoard, which copies game curGameId into matriz. start launches run, which loads the
 * background once and then repaints every 500 ms; when unregistered it also drives a timed
 * countdown screen. mouseMove sets row, col and hoverButton, which keyDown and mouseDown then act
 * on. paint draws everything into one offscreen image and is called from both the loop thread and
 * the event thread.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class Sudoku extends Applet implements Runnable {
    /**
     * Printed to the console at start-up as the program version line.
     */
    private String title = "Sudoku (version: 2007.05.30 by www.puzzlesite.example)";
    //Main Variables
    private Image bg=null;
    private Thread main_thread=null;
    /**
     * row and col are the hovered cell, -1 when none; gameState 0 means play and above 0 shows
     * winText and blocks keys; autoflag above 0 moves to the next game on completion; paint skips
     * the digit at hiddenRow, hiddenCol.
     */
    private int width,height,gridWidth,gridHeight,gridX,gridY,row=-1,col=-1,gameState,rowCount=4,columnCount=4,cellWidth,cellHeight,hiddenRow=-1,hiddenCol=-1,autoflag=1;
    private Color board_bg,board_fg,button_bg,button_fg,frame_color,user_color=new Color(0, 0, 255),hint_color=Color.red;
    private String bg_name,extra_text=null,winText;
    private Image off_image=null;
    private Graphics off_graphics=null;
    private int hoverButton=-1;
    private Rectangle[] buttons=new Rectangle[1];
    private String button_names[] = new String[]{"Reset"};
    private boolean loadedSprites=false;
    private boolean mouseOver=false;
    private Image cache_Image=null;
    /**
     * While above 0, paint draws the register screen instead of the board and mouseDown opens the
     * register page.
     */
    private int cheat_countdown=0;
    /**
     * Positive values are digits from the file and can't be edited, negative values are user
     * entries drawn in user_color, and 0 is an empty cell.
     */
    private int matriz[][]=null;
    private Image messageImage=null;
    private MediaTracker tracker=null;
    private int loadingStyle=1;
    /**
     * curGameId is the zero-based game that loadBoard copies; totalGames is recounted from the
     * file on every loadBoard.
     */
    private int curGameId=0,totalGames=0;
    private String messageStr="";
    private boolean registered_trial=false,nagScreen_startup=false;
    public void init() {
        super.init();
        width = size().width;
        height = size().height;
        int i,r;

        // registration: either the host checksum matches or the decoded registration code validates against the host
        String serial_code="";
        // The regcode parameter must be present, as getParameter gives null for a missing one.
        String def_serial = getParameter("regcode").trim();
        String code = getDocumentBase().getHost().toUpperCase();
        // Registration passes on any of three tests; it must be settled here because run, paint
        // and the mouse handlers all branch on registered_trial.
        if (serial_code.length()>5 && serial_code.compareTo(def_serial)==0) registered_trial=true;
        else if (alnumSum(code,12)==230) registered_trial=true;
        else if (def_serial.length()==24) {
            // The second unshift uses the two-digit offset at positions 10-11 of the first pass,
            // and those two characters are kept from the first pass in the rebuilt code.
            String firstPass = shiftString(def_serial,"Sudoku",0);
            String secondPass = shiftString(def_serial,"Sudoku",new Integer(firstPass.substring(10,12)).intValue());
            def_serial=secondPass.substring(0,10)+firstPass.substring(10,12)+secondPass.substring(12,24);
            int sumLength,part2,part3,productCode;
            // Fixed-width numeric fields: 0-1 how many host characters to sum, 7-9 the product
            // code, 20-23 the check value; non-digits in a field throw NumberFormatException out
            // of init.
            sumLength=new Integer(def_serial.substring(0,2));
            part2=new Integer(def_serial.substring(2,5)).intValue();
            part3=new Integer(def_serial.substring(5,7)).intValue();
            productCode=new Integer(def_serial.substring(7,10));
            int temp=new Integer(def_serial.substring(12,20)).intValue();
            int serial_code_check=new Integer(def_serial.substring(20,24));
            int val=0;
            if (code.length()>0) val=alnumSum(code,sumLength); else serial_code_check=7777;
            // With a host sum of 100 the check must be (332*100+7777)%10000 = 977.
            if (332==productCode && serial_code_check==(productCode*val + 7777)%10000) registered_trial=true;
        }
        System.out.println("progver: "+title);
        System.out.println("proginfo: "+code+" "+def_serial);
        bg_name = getParameter("bgimage");
        // Each colour list must give at least three numbers, red, green and blue, or the indexing
        // throws.
        int[] panelbg = parseIntList(getParameter("panelbg"));
        board_bg = new Color(panelbg[0], panelbg[1], panelbg[2]);
        int[] panelfg = parseIntList(getParameter("panelfg"));
        board_fg = new Color(panelfg[0], panelfg[1], panelfg[2]);
        int[] buttonbg = parseIntList(getParameter("buttonbg"));
        button_bg = new Color(buttonbg[0], buttonbg[1], buttonbg[2]);
        int[] buttonfg = parseIntList(getParameter("buttonfg"));
        button_fg = new Color(buttonfg[0], buttonfg[1], buttonfg[2]);
        autoflag = Integer.parseInt(getParameter("autoflag"));
        // beginid counts from 1 in the page and is stored counting from 0.
        curGameId = Integer.parseInt(getParameter("beginid"))-1;
        gridWidth = Integer.parseInt(getParameter("gridwidth"));
        gridHeight = Integer.parseInt(getParameter("gridheight"));
        int[] frame = parseIntList(getParameter("framecolor"));
        frame_color = new Color(frame[0], frame[1], frame[2]);
        int[] usercol = parseIntList(getParameter("usercolor"));
        user_color = new Color(usercol[0], usercol[1], usercol[2]);
        int[] butpos = parseIntList(getParameter("butpos"));
        // There is a single Reset button, always 50 by 15 pixels at the butpos corner.
        for (r = 0; r <= 0; r++) {
            buttons[0] = new Rectangle(butpos[0], butpos[1], 50, 15);
        }
        int[] gamepos = parseIntList(getParameter("gamepos"));
        gridX = gamepos[0];
        gridY = gamepos[1];
        rowCount = Integer.parseInt(getParameter("row"));
        columnCount = Integer.parseInt(getParameter("col"));
        winText = getParameter("WinText");
        // matriz has to exist before loadBoard, which writes into it.
        matriz = new int[rowCount][columnCount];
        loadBoard();
        cellWidth = gridWidth;
        cellHeight = gridHeight;
        // totalGames is known only after the first read, so an out-of-range beginid is caught
        // after it; that read copied nothing, and the file is read again for game 0.
        if (curGameId<0 || curGameId>=totalGames) {
        	curGameId=0;
        	loadBoard();
        }
        setBackground(board_bg);
        setForeground(board_fg);
        // A strip nine cells wide and 40 pixels high, filled with one constant colour, is used by
        // paint as the backing for messageStr.
        int[] pixels=new int[9*cellWidth*40];
        for(i=0; i<9*cellWidth*40;i++)pixels[i]=-872415232;
        messageImage=createImage(new MemoryImageSource(9*cellWidth,40,pixels,0,9*cellWidth));
        int w=-1,h=-1;
        // Spins until the new image reports its size.
        while (w<0 || h<0) {
          w=messageImage.getWidth(this);
          h=messageImage.getHeight(this);
        }
        resize(width,height);
    }

    /**
     * Only one loop thread runs at a time; stop clears main_thread so a later start makes a new
     * one.
     */
    public void start() {
        if (main_thread == null) {
            main_thread = new Thread(this);
            main_thread.start();
        }

    }

    public void stop() {
        if (main_thread != null) {
            if (main_thread.isAlive()) {
                main_thread.stop();
            }
        }
        // Clearing the field also ends the while loop in run, which checks it against the current
        // thread.
        main_thread = null;
    }

    public void run() {
        Date date;
        Graphics go=null;
        int cnt=0;
        // The first pass shows a loading notice, waits for the background through the
        // MediaTracker, and only then sets loadedSprites, which paint needs before it draws the
        // board.
        if(loadedSprites == false) {
            go = getGraphics();
            tracker = new MediaTracker(this);
            
            if (bg_name.equalsIgnoreCase("none")) bg=null;
            else {
              if (loadingStyle==1) {
                go.setColor(Color.white);
                go.fillRect(0, 0, width, height);
                go.setColor(Color.black);
                go.drawString("Loading \"" + bg_name + "\"...", 4, 29);
              }
              bg=getImage(getDocumentBase(), bg_name);
              tracker.addImage(bg, 0);
              try {
                  tracker.waitForAll();
              }  catch(InterruptedException e) {}
            }
            cache_Image = null;
            resize(width, height);
            repaint();
            loadedSprites = true;
        }
        System.gc();
        go = getGraphics();
        while (Thread.currentThread() == main_thread) {
            // Forces a collection about every 1000 ticks.
            if (cnt++>1000) { cnt=0; System.gc(); }
            paint(go);
            try {
                Thread.sleep(500L);
            } catch(InterruptedException e) {}
            if (false==registered_trial) {
                date = new Date();
                // When unregistered, the countdown runs during the first 20 seconds of every tenth
                // minute; at minute 30, second 5, cheat_countdown is 15.
                if (date.getMinutes()%10==0 && date.getSeconds()<=20) {
                    cheat_countdown = 20-date.getSeconds();
                    // Once fewer than 3 seconds remain and the user has not clicked the countdown
                    // screen, the register page opens in the current window.
                    if (nagScreen_startup==false && cheat_countdown<3) {
                        try {
                        	URL url = new URL(getDocumentBase(),"http://www.puzzlesite.example/cgi-bin/unregistered.cgi?p=Sudoku");
                        	getAppletContext().showDocument(url);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
		    }
                } else cheat_countdown=0;
            }
        }
    }
    
    /**
     * Splits on spaces; an empty string gives an empty array and a non-numeric token throws
     * NumberFormatException.
     */
    private static int[] parseIntList(String list) {
        StringTokenizer tokenizer = new StringTokenizer(list, " ");
        int n = tokenizer.countTokens();
        int[] array = new int[n];
        for (int i=0; i<array.length; i++)  {
          array[i] = Integer.parseInt(tokenizer.nextToken());
        }
        return array;
    }

    /**
     * Skips the default clear, as paint covers the whole area with the offscreen image anyway.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public Dimension preferredSize() {
        return new Dimension(width, height);
    }

    /**
     * Rereads the whole file on each call, so Reset and the move to the next game both go through
     * here.
     */
    private void loadBoard() {
        String fileName = getParameter("board").trim();
        DataInputStream dis;
        showStatus("Reading game file " + fileName+"...");
        totalGames  = 0;
        String line = null;
        try {
          URL u;
          // Names starting with http in any case are taken as full URLs; others are resolved
          // against the page's location.
          if (fileName.toUpperCase().startsWith("HTTP")) u = new URL(fileName);
          else u = new URL(getDocumentBase(), fileName);
          dis = new DataInputStream(u.openStream());
          // The loop ends at the first line shorter than 5 characters, or at the end of the file.
          // Lines starting with '#' are skipped. Each game takes rowCount lines, and only game
          // curGameId is copied into matriz, while every game adds to totalGames.
          while ((line=dis.readLine())!=null && (line=line.trim()).length()>=5) {
        	if (line.charAt(0)=='#') continue;
            for (int i=0;i<rowCount; i++) {
            	if (totalGames==curGameId) {
                  for (int j= 0; j<columnCount; j++) {
                    // Each character minus '0' gives the cell, so '5' becomes 5 and '0' an empty
                    // cell; a line shorter than columnCount throws into the catch below.
                    matriz[i][j]=line.charAt(j)-'0';
                  }
            	}
                if (i<rowCount-1) {
                	// A game cut short by the end of the file makes readLine give null, which
                	// throws here and lands in the catch.
                	line=dis.readLine().trim();
                }
            }
            totalGames++;
          }
          dis.close();
        }
        catch (Exception e) {
          // Any read or parse failure shows the error, stops the loop thread and exits.
          showStatus("[Error]: Exception: " + e + " File = " + fileName);
          stop();
          System.exit(-1);
        }
        showStatus("");
    }

    // Synchronized, as run() paints while the event thread repaints: both draw into off_graphics.
    public synchronized void paint(Graphics g) {
        int r,c,line=0,startX,startY,endY,w,h,fh;
        String str;
        // The first call only creates the offscreen buffer and draws nothing; the loop's next
        // paint draws the board.
        if (off_graphics == null) {
            off_image=createImage(width, height);
            off_graphics = off_image.getGraphics();
            return;
        }
        if (loadedSprites == false) return;
        // The four centred lines step down 16 pixels after the title, 20 after the third line,
        // where the colour turns yellow, and 13 otherwise.
        if (cheat_countdown>0) {
            off_graphics.setColor(Color.blue);
            off_graphics.fillRect(0, 0, width, height);
            off_graphics.setColor(Color.white);
        	String lines[]={"\"Sudoku\"","by","www.puzzlesite.example","Click to register: "+cheat_countdown};
        	startY=height/2-30;
        	for (int i=0; i<lines.length; i++) {
        		if (i==0) off_graphics.setFont(new Font("Helvetica",Font.BOLD,14));
	        	else off_graphics.setFont(new Font("Helvetica",Font.BOLD,11));
                w = off_graphics.getFontMetrics().stringWidth(lines[i]) ;
            	startX = (width-w)/2;
            	off_graphics.drawString(lines[i], startX, startY);
            	if (i==0) startY+=16;
            	else if (i==2) {
            		off_graphics.setColor(Color.yellow);
            		startY+=20;
            	} else {
            		startY+=13;
            	}
        	}
            g.drawImage(off_image, 0, 0, this);
            return;
        }
        // A background that failed to load has no size to tile by; the panel colour fills instead.
        if (bg!=null && bg.getWidth(this)>0 && bg.getHeight(this)>0) {
            // Tiles from the top-left corner in steps of the image's size until the width and
            // height are covered.
            for (r=0; r<height-1; r+=bg.getHeight(this)) {
            	for (c=0; c<width-1; c+=bg.getWidth(this)) {
                    off_graphics.drawImage(bg, c, r, this);
            	}
            }
        } else {
            off_graphics.setColor(board_bg);
            off_graphics.fillRect(0, 0, width, height);
        }
        off_graphics.setColor(board_fg);
        off_graphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        off_graphics.setColor(button_fg);
        // The button outline turns red while the mouse is over it.
        for (r=0; r<=0; r++) {
            off_graphics.setColor(button_bg);
            off_graphics.fillRoundRect(buttons[r].x, buttons[r].y, buttons[r].width, buttons[r].height,9,9);
            if(hoverButton == r)
                off_graphics.setColor(Color.red);
            else
                off_graphics.setColor(button_fg);
            off_graphics.drawRoundRect(buttons[r].x, buttons[r].y, buttons[r].width, buttons[r].height,9,9);
            str = button_names[r];
            w=off_graphics.getFontMetrics().stringWidth(str);
            off_graphics.drawString(str, buttons[r].x+(buttons[r].width-w)/2, buttons[r].y+buttons[r].height/2+5);
        }
        str = "Game: "+(curGameId+1);
        w=off_graphics.getFontMetrics().stringWidth(str);
        // The game number sits to the right of the button, centred in a box of the button's width
        // set 5 pixels past it.
        off_graphics.drawString(str, buttons[0].width+5+buttons[0].x+(buttons[0].width-w)/2, buttons[0].y+buttons[0].height/2+5);
        off_graphics.setColor(frame_color);
        off_graphics.setFont(new Font("Helvetica",Font.BOLD,24));
        off_graphics.drawString("SUDOKU", gridX, gridY-12);
        startX=gridX;
        // endY here holds the right-hand x of the horizontal lines.
        endY=gridX+gridWidth*columnCount;
        startY=gridY;
        line=0;
        for(r=0; r<=rowCount; r++) {
            off_graphics.drawLine(startX, startY, endY, startY );
            line++;
            if (line%3==1) {
            	off_graphics.drawLine(startX, startY - 1, endY, startY - 1 );
            	off_graphics.drawLine(startX, startY + 1, endY, startY + 1 );
            }
            startY+=gridHeight;
        }
        startX=gridX;
        startY=gridY;
        endY=gridY+gridHeight*rowCount;
        line=0;
        for (c=0; c<=columnCount; c++) {
           off_graphics.drawLine(startX, startY, startX, endY );
           line++;
            if (line%3==1) {
               off_graphics.drawLine(startX-1, startY, startX-1, endY );
               off_graphics.drawLine(startX+1, startY, startX+1, endY );
            }
           startX+=gridWidth;
        }
        off_graphics.setFont(new Font("Helvetica", Font.BOLD, 18));
        for(r=0; r<rowCount; ++r) {
            for(c=0; c<columnCount; ++c) {
                startX=c*cellWidth + gridX;
                startY=r*cellHeight + gridY;
                // The hovered cell gets a red outline, and its digit is drawn in hint_color.
                if(c==col && r==row) {
                    off_graphics.setColor(hint_color);
                    off_graphics.drawRect(startX, startY, cellWidth - 1, cellHeight - 1);
                } else if (matriz[r][c]<0) off_graphics.setColor(user_color);
				else off_graphics.setColor(frame_color);
                if(matriz[r][c]!=0 && (r!=hiddenRow || c!=hiddenCol)) {
                    // Math.abs lets user entries, stored negative, show as ordinary digits.
                    str = "" + Math.abs(matriz[r][c]);
                    w = off_graphics.getFontMetrics().stringWidth(str);
                    h = off_graphics.getFontMetrics().getHeight();
                    fh = off_graphics.getFontMetrics().getDescent();
                    off_graphics.drawString(str, startX + (cellWidth - w) / 2 + 1, startY+cellHeight-(cellHeight-h+fh)/2-4);
                }
            }
        }
        // The strip is drawn 40 pixels above the grid, and the message at gridY-20 is centred on
        // the applet's width rather than on the strip.
        if (messageStr.length()>0 && messageImage!=null) {
        	off_graphics.drawImage(messageImage,gridX,gridY-40,this);
        	off_graphics.setFont(new Font("Helvetica",Font.BOLD,12));
        	off_graphics.setColor(Color.white);
            w = off_graphics.getFontMetrics().stringWidth(messageStr);
            h = off_graphics.getFontMetrics().getHeight();
            fh = off_graphics.getFontMetrics().getDescent();
        	off_graphics.drawString(messageStr,(width-w)/2,gridY-20);
        }
        // winText gets a blue outline from four one-pixel offset copies, then a white copy on top.
        if (gameState > 0) {
            off_graphics.setFont(new Font("Helvetica", Font.BOLD, 20));
            str = winText;
            startX = (width - off_graphics.getFontMetrics().stringWidth(str))/2;
            startY = height / 2;
            off_graphics.setColor(Color.blue);
            off_graphics.drawString(str, startX, startY - 1);
            off_graphics.drawString(str, startX, startY + 1);
            off_graphics.drawString(str, startX - 1, startY);
            off_graphics.drawString(str, startX + 1, startY);
            off_graphics.setColor(Color.white);
            off_graphics.drawString(str, startX, startY);
        }
        if (false==registered_trial && mouseOver) {
            off_graphics.setFont(new Font("Helvetica",  Font.BOLD, 11));
            String title="Sudoku (C) puzzlesite.example 2007";
            startX = width - off_graphics.getFontMetrics().stringWidth(title)-2-2;
            startY = height - 3;
            off_graphics.setColor(Color.blue);
            off_graphics.drawString(title, startX, startY - 1);
            off_graphics.drawString(title, startX, startY + 1);
            off_graphics.drawString(title, startX - 1, startY);
            off_graphics.drawString(title, startX + 1, startY);
            off_graphics.setColor(Color.cyan);
            off_graphics.drawString(title, startX, startY);
        }
        g.drawImage(off_image, 0, 0, this);
    }

    /**
     * Keys act only in play, with a hovered cell that isn't a file digit; 1 to 9 are checked
     * against the row, the column and the 3x3 box, and any other key clears the cell.
     */
    public boolean keyDown(Event e, int key) {
        if (gameState == 0) {
        	int i,j,r,c,v,duplicate=0;
            if (row>=0 && col>=0 && matriz[row][col]<=0) {
                if (key>='1' && key<='9') {
                	key=key-'0';
                	r=row;
                	c=col;
                	v=key;
                    duplicate=0;
                    messageStr="";
                    for (i=0; i<columnCount; i++) {
                    	if (i==c) continue;
                    	// Absolute values are compared, so user entries block duplicates just as
                    	// file digits do.
                    	if (Math.abs(matriz[r][i])==v) {
                    		messageStr="Duplicate Number in this Row";
                    		duplicate=1;
                    		break;
                    	}
                    }
                    if (0==duplicate) {
	                    for (i=0; i<rowCount; i++) {
	                    	if (i==r) continue;
	                    	if (Math.abs(matriz[i][c])==v) {
	                    		messageStr="Duplicate Number in this Column";
	                    		duplicate=1;
	                    		break;
	                    	}
	                    }
                    }
                	if (0==duplicate) {
	                    // Rounds down to the box's top-left cell: row 4, column 7 gives the box
	                    // starting at row 3, column 6.
	                    i=r/3*3;
	                    j=c/3*3;
	                    duplicate=0;
	                    for (int m=i; m<i+3; m++) {
	                    	for (int n=j; n<j+3; n++) {
	                    		if (m==r && n==c) continue;
	                    		if (Math.abs(matriz[m][n])==v) {
	                        		messageStr="Duplicate Number in this 3x3 Cell";
	                        		// The break only leaves the inner loop. The outer loop keeps
	                        		// running, but duplicate stays 1, so the entry is still refused.
	                        		duplicate=1;
	                        		break;
	                    		}
	                    	}
	                    }
                	}
	                if (0==duplicate) {
	                	// Stored negative to mark a user entry, which can later be overwritten or
	                	// cleared.
	                	matriz[row][col]=-key;
	                }
                } else {
                    matriz[row][col] = 0;
                }
                // The board counts as done when no cell holds 0; the checks above have already
                // refused every duplicate entry.
                int empty_cells=0;
                for (i=0; i<9; i++) {
                	for (j=0; j<9; j++) {
                		if (matriz[i][j]==0) empty_cells++;
                	}
                }
                if (empty_cells==0) {
                    // gameState 2 shows winText and blocks keys until Reset; with autoflag the
                    // next game loads at once and wraps after the last, so with 5 games game index
                    // 4 goes to 0.
                    gameState = 2;
                    if (autoflag > 0) {
                        gameState = 0;
                        curGameId = (curGameId+1)%totalGames;
                        loadBoard();
                    }
                }
                repaint();
            }
        }
        return true;
    }

    public boolean mouseDown(Event e, int x, int y) {
    	// During the countdown a click opens the register page in a new window and sets
    	// nagScreen_startup, so run no longer opens it itself.
    	if (cheat_countdown>0) {
            URL url=null;
            try {
            	url = new URL(getDocumentBase(),"http://www.puzzlesite.example/cgi-bin/unregistered.cgi?p=Sudoku");
            	getAppletContext().showDocument(url,"_blank");
            }
            catch (Exception e2) {
            	e2.printStackTrace();
            }
            nagScreen_startup=true;
    		return true;
    	}
        // Reset reloads the current game from the file, which drops every user entry and clears
        // the win state.
        if (hoverButton == 0) {
            gameState = 0;
            loadBoard();
        }
        repaint();
        return true;
    }

    // each key character becomes its offset from the value of the cycled text character
    private static String shiftString(String key, String text, int contadorExternal) {
        int i=0;
        int j=0;
        int mcr,mcr2,v=0;
        String finalStr="";
        char c,c2;
        int k=text.length();
        key=key.toUpperCase();
        text=text.toUpperCase();
        // Values are base 36, 0-9 then A-Z; the search counts up from v plus contadorExternal
        // until it hits the key character, so text 'S' (28) and key '5' with offset 0 give 13,
        // written 'D'. Key characters must be digits or letters for the search to end.
        for (int i2=0; i2<key.length(); i2++) {
        	c=text.charAt(j);
        	c2=key.charAt(i2);
            if (c>='0' && c<='9') v=c-'0';
            else if (c>='A' && c<='Z') v=c-'A'+10;
	        i=0;
	        do {
	        	mcr=(i++ + v + contadorExternal)%36;
	            if (mcr<10) mcr2=mcr+'0'; else mcr2= mcr+'A'-10;
	        } while (c2!=(char)mcr2);
            i--;
	        if (i<10) finalStr+=""+i;
	        else finalStr+=(char)(i+'A'-10);
	        j++;
	        if (j>=k) {
	            j=0;
	        }
        }
        return finalStr;
    }

    // sums the values of the last maxChars alphanumeric characters of text
    private static int alnumSum(String text, int maxChars) {
        int posicion=0,i=0,count=0;
    	// Reads from the right, skipping other characters without counting them: "A1-B" with
    	// maxChars 12 gives 11+1+10 = 22. Lowercase letters are skipped too, so callers pass
    	// uppercase text.
    	for (i=text.length()-1; i>=0; i--) {
    		if (text.charAt(i)>='A' && text.charAt(i)<='Z' ) {
    			posicion += (text.charAt(i)-'A'+10);
    			count++;
    		} else if ( text.charAt(i)>='0' && text.charAt(i)<='9' ) {
    			posicion += (text.charAt(i)-'0');
    			count++;
    		}
    		if (count>=maxChars) break;
    	}
    	return posicion;
   }

    public boolean mouseExit(Event event, int x, int y) {
        // Clearing row and col drops the highlight and makes keyDown ignore keys until the mouse
        // moves back over a cell.
        col = row = -1;
        mouseOver=false;
        if (false==registered_trial) showStatus("Sudoku (C) puzzlesite.example 2007");
        else showStatus("");
        repaint();
        return true;
    }

    public boolean mouseEnter(Event event, int x, int y) {
        // mouseOver stays false until the first mouseMove, so the footer appears only after the
        // mouse moves.
        mouseOver=false;
        if (false==registered_trial) showStatus("Sudoku (C) puzzlesite.example 2007");
        else showStatus("");
        repaint();
        return true;
    }

    public boolean mouseMove(Event e, int x, int y) {
        int i;
        int total_cells=rowCount*columnCount;
        col=-1; row=-1;
        // Checks cells one by one against the pointer; with gridX 10, cellWidth 30 and x 75, the
        // match is column 2.
        for (i=0; i<total_cells; i++) {
	        int cellX=gridX + i%columnCount*cellWidth;
	        int cellY=gridY + i/columnCount*cellHeight;
	        if (x >= cellX && x < cellX + cellWidth)
	            if(y >= cellY && y < cellY + cellHeight) {
	                col = i%columnCount;
	                row = i/columnCount;
	                break;
	            }
        }
        hoverButton = -1;
        for (i=0; i==0; i++) {
            if (buttons[i].inside(x, y)) {
                hoverButton = i;
                break;
            }
        }
        mouseOver=true;
        // Repaints only over a cell or the button; leaving both is picked up by the loop's next
        // paint within 500 ms.
        if (col>=0 || hoverButton>=0) repaint();
        return true;
    }
    
}
