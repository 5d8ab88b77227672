/*
 * Runs a board game as an applet in which the human (cell value 0) and the computer (value 1)
 * capture pieces by enclosing them on a grid of rows by cols cells, where -1 marks an empty cell.
 * init reads every layout, colour, text and size setting from applet parameters and builds the
 * board. run then loads the images once and loops, repainting every half second, opening the win
 * or lose link and timing the register screen. mouseDown places the human piece and flips the
 * pieces that collectFlips gathers into the shared flipList, blinks them, then lets computerMove
 * answer. paint draws everything into an off-screen image and recomputes result and the piece
 * counts from the board on every call.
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
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class Sandwich extends Applet implements Runnable {
private String appVersion = "Sandwich (version: 2007.05.05 by www.AppletStudio.example)";
private Image bgImage;
private Thread thread = null;
/**
 * frameDelay is the length in milliseconds of one on or off phase in blinkHighlight.
 */
private int width,height,frameDelay=100;
private int gridWidth,gridHeight;
private Color panelBg,panelFg,buttonBg,buttonFg;
private int rows=4,cols=4;
private AudioClip moveSound,errorSound;
private String moveFile,errorFile,bgImageName,meImageName,foeImageName,titleImageName;
/**
 * 0 means the game is running, 1 the human won, 2 the computer won, 3 a tie; only paint sets it
 * from a full board, and the New button resets it.
 */
private int result=0;
private String winLink="",winTarget="",loseLink="",loseTarget="";
private String newGameText,winText,loseText,tieText;
private Image offscreenImage;
private Graphics offscreenGraphics=null;
/**
 * Index of the button under the pointer, or -1; mouseDown resets the game whenever it is 0.
 */
private int hoverButton=-1;
private Rectangle buttonRects[]=new Rectangle[1];
private String buttonLabels[]={"New"};
private boolean mouseInside=false;
private Image meImage,foeImage,titleImage;
/**
 * cellWidth and cellHeight are copied from gridwidth and gridheight; totalCells bounds the
 * hit-test scan in mouseDown.
 */
private int cellWidth,cellHeight,totalCells;
/**
 * Hold the cell chosen by the nearest-to-centre reply in mouseDown.
 */
private int lastRow=-1,lastCol=-1;
private String message="";
private boolean firstRun=true;
private int board[][];
private Vector flipList=new Vector();  //stores cells to flip; list of integer
/**
 * Refreshed by isBoardFull each time paint runs, and set back to 2 by New to match the starting
 * square.
 */
private int foeCount=2,meCount=2;
private int gridOriginX=0;
private int gridOriginY=0;
private int meX=0,meY=0,foeX=0,foeY=0;
private int titleX=0,titleY=0;
/**
 * Seconds left on the register screen; while it is above zero, paint shows only that screen and a
 * click opens the register page.
 */
private int registerCountdown=0;
private MediaTracker mediaTracker;
private int loadingMode=1;
/**
 * linkOpened keeps run from opening the win or lose link again on every pass while the finished
 * board stays on screen.
 */
private boolean loaded=false,registered=false,linkOpened=false;
private Vector highlightCells=new Vector();  // cells drawn with the translucent flashing overlay
/**
 * ARGB value of the flash overlay, built in init from the panel foreground colour.
 */
private int flashColorRgb=0x00000000;
private Image flashImage=null;
private int flashDuration=3000;
/**
 * Toggled by blinkHighlight so that paint draws the overlay on alternate frames.
 */
private boolean flashing=false;  

/**
 * A missing parameter makes getParameter return null, so the trim and parseInt calls below throw;
 * each list parameter needs at least as many space-separated numbers as are indexed.
 */
public void init() {
super.init();
width=this.size().width;height=this.size().height;
String magic="";  // for backdoor registration
String regStr=getParameter("regcode").trim();
// The upper-case host name feeds the checksum tests below.
String url=getDocumentBase().getHost().toUpperCase();// host address only
if((magic.length()>5) && (magic.compareTo(regStr)==0))registered=true;
// simple registration check using url
else if(checksum(url,12)==230)registered=true;
else if(regStr.length()==24){
  // digits 10-11 of the first decoding give the offset used to decode the remaining digits
  String flStr=this.deriveKey(regStr,"Sandwich",0);
  String theStr=this.deriveKey(regStr,"Sandwich",(new Integer(flStr.substring(10,12))).intValue());
  regStr=theStr.substring(0,10)+flStr.substring(10,12)+theStr.substring(12,24);
  int chk1=0;
  int len=(new Integer(regStr.substring(0,2)));          
  (new Integer(regStr.substring(2,5))).intValue();
  (new Integer(regStr.substring(5,7))).intValue();
  int totLen=(new Integer(regStr.substring(7,10)));
  (new Integer(regStr.substring(12,20))).intValue();
  int readTot=(new Integer(regStr.substring(20,24)));
  if(url.length()>0)chk1=checksum(url,len);
  else readTot=7777;
  if(236==totLen && readTot==(totLen*chk1+7777)%10000)registered=true; // product code
}
// Writes the version and the host with the code to the console.
System.out.println("progver: "+appVersion);
System.out.println("proginfo: "+url+" "+regStr);

// loading set to 1 shows a loading message while images load; flashdelay is the total blink time
// in milliseconds.
loadingMode=Integer.parseInt(this.getParameter("loading"));
flashDuration=Integer.parseInt(this.getParameter("flashdelay"));
bgImageName=this.getParameter("bgimage");
titleImageName=this.getParameter("titleimage");
meImageName=this.getParameter("meimage");
foeImageName=this.getParameter("foeimage");
moveFile=this.getParameter("movefile");
errorFile=this.getParameter("errorfile");
int nums[]=this.parseIntList(this.getParameter("panelbg"));
panelBg=new Color(nums[0],nums[1],nums[2]);
nums=this.parseIntList(this.getParameter("panelfg"));
panelFg=new Color(nums[0],nums[1],nums[2]);
// The alpha byte 0x80 makes the overlay half transparent; for example panelfg "255 0 0" gives
// 0x80FF0000, a half-transparent red.
flashColorRgb=0x80000000|((nums[0]&0xff)<<16)|((nums[1]&0xff)<<8)|(nums[2]&0xff);
nums=this.parseIntList(this.getParameter("buttonbg"));
buttonBg=new Color(nums[0],nums[1],nums[2]);
nums=this.parseIntList(this.getParameter("buttonfg"));
buttonFg=new Color(nums[0],nums[1],nums[2]);

nums=this.parseIntList(this.getParameter("newpos"));
// The New button has a fixed 50 by 20 size at the position given by newpos.
buttonRects[0]=new Rectangle(nums[0],nums[1],50,20);
nums=this.parseIntList(this.getParameter("titlepos"));
titleX=nums[0];titleY=nums[1];
nums=this.parseIntList(this.getParameter("gamepos"));
gridOriginX=nums[0];gridOriginY=nums[1];
nums=this.parseIntList(this.getParameter("mepos"));
meX=nums[0];meY=nums[1];
nums=this.parseIntList(this.getParameter("foepos"));
foeX=nums[0];foeY=nums[1];

// winlink and loselink take the form "url|target"; the value "none" disables the link in run.
String linkFields[]=parseLinks(this.getParameter("winlink").trim());
winLink=linkFields[0];winTarget=linkFields.length>1?linkFields[1]:"_self";
linkFields=parseLinks(this.getParameter("loselink").trim());
loseLink=linkFields[0];loseTarget=linkFields.length>1?linkFields[1]:"_self";
rows=Integer.parseInt(this.getParameter("row"));
cols=Integer.parseInt(this.getParameter("col"));
gridWidth=Integer.parseInt(this.getParameter("gridwidth"));
gridHeight=Integer.parseInt(this.getParameter("gridheight"));
// flashImage is one cell in size, filled entirely with the flash colour, and paint draws it over
// each highlighted cell.
int flashBuf[]=new int[gridWidth*gridHeight];
for(int i=0;i<gridWidth*gridHeight;i++)flashBuf[i]=(flashColorRgb);
flashImage=createImage(new MemoryImageSource(gridWidth,gridHeight,flashBuf,0,gridWidth));

newGameText=this.getParameter("NewGameText");
buttonLabels[0]=newGameText;
winText=this.getParameter("WinText");
loseText=this.getParameter("LoseText");
tieText=this.getParameter("TieText");

moveSound=this.getAudioClip(this.getDocumentBase(), moveFile);
errorSound=this.getAudioClip(this.getDocumentBase(), errorFile);

// board must exist before resetBoard fills it.
board=new int[rows][cols];
resetBoard(-1);
totalCells=rows*cols;
cellWidth=gridWidth;cellHeight=gridHeight;
this.setBackground(panelBg);
this.setForeground(panelFg);
resize(width,height);
}

/**
 * Blocks the calling thread, polling every 20 milliseconds until the tracker reports the images
 * with this id done; the true argument starts loading if it has not begun.
 */
private void waitForImage(int id){
	while (!mediaTracker.checkID(id, true))  // load images in the current thread, polling until done
		 try {
			  Thread.sleep(20);
		 } catch (Exception e) {
		 }
}

/**
 * For each character of theStr, takes the next character of keyStr, cycling, as a base-36 digit
 * and emits the base-36 digit i for which (i + key digit + derAdd) mod 36 equals the character;
 * for example key digit 'B' (11), derAdd 0 and character 'D' (13) give '2'.
 */
private static String deriveKey(String theStr,String keyStr,int derAdd){
String deriveStr="";
int kPtr=0,keyAsc=0,tempAsc=0;
int keyLen=keyStr.length();
theStr=theStr.toUpperCase();
keyStr=keyStr.toUpperCase();
for(int xi=0;xi<theStr.length();xi++){
 if((keyAsc=keyStr.charAt(kPtr))>='0' && keyAsc<='9'){
  keyAsc-='0';
 }else if(keyAsc>='A' && keyAsc<='Z'){
  keyAsc=keyAsc-'A'+10;
 }
 char theKeyChar=theStr.charAt(xi);
 int i=0;
 // find the shift that maps the key digit onto the character (base 36)
 for(;;i++){
   char chCode;
   if((tempAsc=(i+(keyAsc+derAdd))%36)<10)chCode=(char)(tempAsc+'0');
   else chCode=(char)(tempAsc+'A'-10);
   if(theKeyChar==chCode)break; 
 }
 if(i<10)deriveStr+=""+i;
 else deriveStr+=(char)(i+'A'-10);
 kPtr=(kPtr+1)%keyLen;
}
return deriveStr;
}

/**
 * Adds the base-36 values of letters A to Z and digits, scanning from the end and stopping once
 * size of them have been counted; other characters, lower case included, are skipped, so "AB1"
 * with size 2 gives 1 + 11 = 12.
 */
private static int checksum(String theStr,int size){
int cnt=0,wsum=0;
for(int xi=theStr.length()-1;xi>=0;xi--){
  if(theStr.charAt(xi)>='A' && theStr.charAt(xi)<='Z'){cnt++; wsum=wsum+(theStr.charAt(xi)-'A'+10);}
  else if(theStr.charAt(xi)>='0' && theStr.charAt(xi)<='9'){cnt++; wsum=wsum+(theStr.charAt(xi)-'0');}
  if(cnt>=size)break;
}
return wsum;
}

public void start(){
// Starts the loop thread only once; stop clears thread so a later start makes a new one.
if(thread==null){thread=new Thread(this); thread.start();}
}

public void stop(){
// Clearing thread also ends run's loop, whose condition compares the current thread with it.
if(thread!=null && thread.isAlive()) thread.stop();
thread=null;
}

/**
 * On the first call it loads the background, title, human and computer images one after another,
 * skipping the background or title when its name is "none"; it then repaints every 500
 * milliseconds until stopped.
 */
public void run(){
Graphics offgfx;
if(!loaded){
offgfx=getGraphics();
mediaTracker = new MediaTracker(this);
if(this.bgImageName.equalsIgnoreCase("none"))bgImage=null;
else{
 if(loadingMode==1){offgfx.setColor(Color.white);offgfx.fillRect(0,0,width,height);offgfx.setColor(Color.black);offgfx.drawString("Loading \""+bgImageName+"\"...",4,29);}
 bgImage=this.getImage(this.getDocumentBase(),bgImageName); 
 mediaTracker.addImage(bgImage, 0);
 waitForImage(0);
}
if(this.titleImageName.equalsIgnoreCase("none"))titleImage=null;
else {
 if(loadingMode==1){offgfx.setColor(Color.white);offgfx.fillRect(0,0,width,height);offgfx.setColor(Color.black);offgfx.drawString("Loading \""+titleImageName+"\"...",4,29);}
 titleImage=this.getImage(this.getDocumentBase(),titleImageName);
 mediaTracker.addImage(titleImage, 1);
 waitForImage(1);
}
meImage=this.getImage(this.getDocumentBase(),meImageName);
 mediaTracker.addImage(meImage, 2);
 waitForImage(2);
foeImage=this.getImage(this.getDocumentBase(),foeImageName);
 mediaTracker.addImage(foeImage, 3);
 waitForImage(3);
resize(width,height);
this.repaint();
loaded=true;
}
System.gc();
int waitCounter=0;
offgfx=getGraphics();
while(Thread.currentThread()==thread){
 // About every thousand half-second passes the counter wraps and a collection is requested.
 if(waitCounter++>1000){waitCounter=0;System.gc();}
 paint(offgfx);
 try{Thread.sleep(500);}catch(InterruptedException e){}
 // result is only nonzero after paint has found the board full.
 if(result==1 && !linkOpened && !winLink.equalsIgnoreCase("none")){
  try{URL winUrl=new URL(getDocumentBase(),winLink);getAppletContext().showDocument(winUrl,winTarget);}catch(Exception e){e.printStackTrace();}
  // paint recomputes result from the full board, so the link is marked opened until New.
  linkOpened=true;
 }
 if(result==2 && !linkOpened && !loseLink.equalsIgnoreCase("none")){
  try{URL loseUrl=new URL(getDocumentBase(),loseLink);getAppletContext().showDocument(loseUrl,loseTarget);}catch(Exception e){e.printStackTrace();}
  linkOpened=true;  
 }
 if(registered==false){
  // unregistered copies show the register screen during the first 20 seconds of every fifth minute
  Date dt;
  if((dt=new Date()).getMinutes()%5==0){
   // For example at seconds 7 of a minute divisible by five, registerCountdown becomes 13; outside
   // those 20 seconds it drops to 0.
   if(dt.getSeconds()<20)registerCountdown=20-dt.getSeconds();
   else registerCountdown=0;
  }else registerCountdown=0;
}
}    
}

/**
 * Splits on spaces, so "10 20 30" gives {10, 20, 30}; repeated spaces are skipped and a
 * non-numeric token throws NumberFormatException.
 */
private static int[] parseIntList(String theStr){
StringTokenizer theTokens=new StringTokenizer(theStr," ");
int intOut[]=new int[theTokens.countTokens()];
for(int i=0;i<intOut.length;i++)intOut[i]=Integer.parseInt(theTokens.nextToken());
return intOut;
}

/**
 * Expects "link|target". StringTokenizer drops empty fields; a value without '|', such as "none",
 * gives the link alone, and init then takes "_self" as its target.
 */
private static String[] parseLinks(String theStr){
StringTokenizer theTokens=new StringTokenizer(theStr,"|");
String strOut[]=new String[theTokens.countTokens()];
for(int i=0;i<strOut.length;i++)strOut[i]=theTokens.nextToken();
return strOut;
}


/**
 * Overrides the default update, which clears the background first; paint covers the whole area
 * from the off-screen image anyway.
 */
public void update(Graphics g){ 
paint(g);
}

public Dimension preferredSize(){return new Dimension(width,height);}

/**
 * Empties every cell, then places the two-by-two starting square around the centre with each side
 * on one diagonal; on a 4 by 4 board the human gets (2,2) and (1,1), the computer (2,1) and (1,2).
 * rows and cols must be at least 2.
 */
private void resetBoard(int value){
for(int i=0;i<rows;i++)
for(int j=0;j<cols;j++)
 board[i][j]=-1;
 board[rows/2][cols/2]=0;  board[rows/2][cols/2-1]=1;
 board[rows/2-1][cols/2]=1;board[rows/2-1][cols/2-1]=0;
}

/**
 * Also recounts meCount and foeCount as a side effect, which paint relies on for the score
 * display.
 */
private boolean isBoardFull(){
boolean full=true;
meCount=0;foeCount=0;
for(int i=0;i<rows;i++)
for(int j=0;j<cols;j++)
 if(board[i][j]==-1)full=false;
 else if(board[i][j]==0)meCount++;
 else foeCount++;
return(full);
}

public void paint(Graphics gfx){
int x=0,y=0,ind=0;

// The first call only creates the off-screen buffer and draws nothing; the next call does the
// drawing.
if(offscreenGraphics==null){
     offscreenImage = createImage(width, height);
     offscreenGraphics = offscreenImage.getGraphics();
     return;
}
if(!loaded)return;
if(registerCountdown>0){
  offscreenGraphics.setColor(Color.blue);
  offscreenGraphics.fillRect(0,0,width,height);
  offscreenGraphics.setColor(Color.white);
  String lines[]={"\"Sandwich\"","by","www.appletstudio.example","Click to register: "+registerCountdown};
  int fontSize=14;
  int yStart=height/2-30;
  for(int liNum=0;liNum<4;liNum++){
   if(liNum==0)offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD,fontSize));
   else offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD,fontSize-3));
   // Centres each line horizontally using the width of the current font.
   int xLoc=(width-offscreenGraphics.getFontMetrics().stringWidth(lines[liNum]))/2;
   offscreenGraphics.drawString(lines[liNum],xLoc,yStart);
   if(liNum==0){yStart=yStart+(fontSize+2);}
   else if(liNum==2){offscreenGraphics.setColor(Color.yellow);yStart+=(fontSize+6);}
   else{yStart+=(fontSize-1);}
  }
  gfx.drawImage(offscreenImage,0,0,this);
  return;
}
   if(bgImage!=null && bgImage.getWidth(this)>0 && bgImage.getHeight(this)>0){
	  // Tiles the background image over the whole applet; one that failed to load has no size
	  // and the panel colour fills instead.
	  for(int y0=0;y0<this.height-1;y0+=bgImage.getHeight(this))
	   for(int x0=0;x0<this.width-1;x0+=bgImage.getWidth(this)) offscreenGraphics.drawImage(bgImage,x0,y0,this);
   }else{offscreenGraphics.setColor(panelBg);   
         offscreenGraphics.fillRect(0,0,width,height);
   }
offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD,11));
offscreenGraphics.setColor(panelBg);
offscreenGraphics.draw3DRect(0, 0,width-1,height-1,true);
offscreenGraphics.draw3DRect(1, 1,width-3,height-3,true);
offscreenGraphics.setColor(panelFg);

// Each count is drawn 5 pixels right of its icon and 25 pixels below the icon's top.
offscreenGraphics.drawImage(foeImage,foeX,foeY,this);
offscreenGraphics.drawString(""+foeCount,foeX+foeImage.getWidth(this)+5,foeY+25);
offscreenGraphics.drawImage(meImage,meX,meY,this);
offscreenGraphics.drawString(""+meCount,meX+meImage.getWidth(this)+5,meY+25);
offscreenGraphics.setColor(buttonFg);
offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD,11));
for(int bNum=0;bNum<=0;bNum++){
offscreenGraphics.setColor(buttonBg);
offscreenGraphics.fillRoundRect(buttonRects[bNum].x,buttonRects[bNum].y,buttonRects[bNum].width,buttonRects[bNum].height,10,10);
if(hoverButton==bNum) offscreenGraphics.setColor(Color.red); else offscreenGraphics.setColor(buttonFg);
offscreenGraphics.drawRoundRect(buttonRects[bNum].x,buttonRects[bNum].y,buttonRects[bNum].width,buttonRects[bNum].height,10,10);
offscreenGraphics.drawString(buttonLabels[bNum],buttonRects[bNum].x+(buttonRects[bNum].width-offscreenGraphics.getFontMetrics().stringWidth(buttonLabels[bNum]))/2,buttonRects[bNum].y+(buttonRects[bNum].height)/2+5);
}
if(titleImage!=null)offscreenGraphics.drawImage(titleImage,titleX,titleY,this);

// The overlay is drawn before the pieces, so pieces stay on top of it.
if(flashing){
 for(ind=0;ind<highlightCells.size();ind++){
  // Cells are stored as row*cols+col; with cols 8, index 19 gives row 2, column 3.
  y=((Integer)(highlightCells.elementAt(ind))).intValue()/cols;
  x=((Integer)(highlightCells.elementAt(ind))).intValue()%cols;
  x=x*cellWidth+gridOriginX;
  y=y*cellHeight+gridOriginY;  
  offscreenGraphics.drawImage(flashImage,x,y,this);       
 }
}

for(int i=0;i<rows;i++)
for(int j=0;j<cols;j++){
int x0=j*cellWidth+gridOriginX;
int y0=i*cellHeight+gridOriginY;
if(board[i][j]==0)
 offscreenGraphics.drawImage(meImage,x0+(cellWidth-meImage.getWidth(this))/2,y0+(cellHeight-meImage.getHeight(this))/2,this);
else if(board[i][j]==1)
 offscreenGraphics.drawImage(foeImage,x0+(cellWidth-foeImage.getWidth(this))/2,y0+(cellHeight-foeImage.getHeight(this))/2,this);
}

// Ties count as result 3, and any empty cell puts result back to 0.
if(isBoardFull()){
 if(foeCount>meCount){message=loseText;result=2;}
 else if(foeCount<meCount){message=winText;result=1;}
 else {message=tieText;result=3;} 
 //game end ...Computer wins/Tie game/You win
}else{result=0;message="";}
offscreenGraphics.setColor(panelFg);
// Draws rows+1 horizontal and cols+1 vertical lines to frame every cell.
for(y=0;y<=rows;y++)
 offscreenGraphics.drawLine(gridOriginX,y*(cellHeight)+gridOriginY,gridOriginX+cols*(cellWidth),y*(cellHeight)+gridOriginY);
for(x=0;x<=cols;x++)
 offscreenGraphics.drawLine(x*(cellWidth)+gridOriginX,gridOriginY,x*(cellWidth)+gridOriginX,gridOriginY+rows*(cellHeight));    

if(result>0){
if(firstRun){
firstRun=false;
}
// The message is outlined by four blue copies offset by one pixel, then drawn in white on top.
offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD,20));
x=(width-offscreenGraphics.getFontMetrics().stringWidth(message))/2;
y=height/2;
offscreenGraphics.setColor(Color.blue);
offscreenGraphics.drawString(message,x,y-1);
offscreenGraphics.drawString(message,x,y+1);
offscreenGraphics.drawString(message,x-1,y);
offscreenGraphics.drawString(message,x+1,y);
offscreenGraphics.setColor(Color.white);
offscreenGraphics.drawString(message,x,y);
}
// The notice appears only after mouseMove has marked the pointer inside.
if(registered==false&&mouseInside){
 offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD,11));
 String notice="Sandwich (C) appletstudio.example 2007";
 x=width-offscreenGraphics.getFontMetrics().stringWidth(notice)-2-2;
 y=height-offscreenGraphics.getFontMetrics().getHeight()+6;
 offscreenGraphics.setColor(Color.blue);
 offscreenGraphics.drawString(notice,x,y-1);
 offscreenGraphics.drawString(notice,x,y+1);
 offscreenGraphics.drawString(notice,x-1,y);
 offscreenGraphics.drawString(notice,x+1,y);
 offscreenGraphics.setColor(Color.white);
 offscreenGraphics.drawString(notice,x,y);
}
gfx.drawImage(offscreenImage,0,0,this);
}

/**
 * Walks from the neighbouring cell (row,col) in direction (rowStep,colStep), collecting opposing
 * pieces. They are appended to the shared flipList only if at least one was found and the run ends
 * on one of player's own pieces. Running into an empty cell or the board edge adds nothing.
 * Callers must clear flipList first.
 */
private void collectFlips(int player,int row,int col,int rowStep,int colStep){
int opponent=0,friend=0;
boolean status=true;
Vector runCells=new Vector();
// A run that reaches the board edge leaves friend at 0, so the check below rejects it.
for(;row>=0 && row<this.rows && col>=0 && col<this.cols;row+=rowStep,col+=colStep){  
  if(board[row][col]==-1){status=false;break;}
  else if(board[row][col]==player){friend++;break;}
  else {opponent++;runCells.addElement(new Integer(row*cols+col));}
}
if(status && (opponent==0 || friend!=1))status=false;
if(status){for(int i=0;i<runCells.size();i++)flipList.addElement(runCells.elementAt(i));}
}

/**
 * Checks all eight directions for the human player and leaves the captured cells in flipList;
 * mouseDown ignores the returned flag and uses only flipList, so a click on any empty cell places
 * a piece even when it flips nothing.
 */
private boolean hasFlips(int row,int col){
boolean status=true;
flipList.removeAllElements();
collectFlips(0,row-1,col,-1,0);
collectFlips(0,row+1,col,1,0);
collectFlips(0,row,col-1,0,-1);
collectFlips(0,row,col+1,0,1);
collectFlips(0,row-1,col-1,-1,-1);
collectFlips(0,row-1,col+1,-1,1);
collectFlips(0,row+1,col-1,1,-1);
collectFlips(0,row+1,col+1,1,1);
if(flipList.size()==0) status=false;
return(status); 
}

/**
 * Greedy reply: because the comparison is strict, ties go to the first cell in row-major order.
 * Returns false when no empty cell flips anything, leaving the board unchanged.
 */
private boolean computerMove(){
boolean ok=true;
int maxflips=0,maxCell=-1;
// pick the empty cell that flips the most human pieces
for(int i=0;i<rows;i++)
for(int j=0;j<cols;j++)if(board[i][j]==-1){
 flipList.removeAllElements();
 collectFlips(1,i-1,j,-1,0);
 collectFlips(1,i+1,j,1,0);
 collectFlips(1,i,j-1,0,-1);
 collectFlips(1,i,j+1,0,1);
 collectFlips(1,i-1,j-1,-1,-1);
 collectFlips(1,i-1,j+1,-1,1);
 collectFlips(1,i+1,j-1,1,-1);
 collectFlips(1,i+1,j+1,1,1);
 if(flipList.size()>maxflips){
  maxflips=flipList.size();
  maxCell=i*cols+j;
  // highlightCells keeps only the flips of the best cell found so far; mouseDown clears it before
  // calling.
  highlightCells.removeAllElements();
  for(int f=0;f<flipList.size();f++)highlightCells.addElement(flipList.elementAt(f));
 }
}
if(highlightCells.size()>0){
 moveSound.play();
 board[maxCell/cols][maxCell%cols]=1;
 // The placed cell joins the highlight, so the loop below also sets it and every flipped cell to
 // the computer.
 highlightCells.addElement(new Integer(maxCell));
 for(int s=0;s<highlightCells.size();s++){
  int cell=((Integer)highlightCells.elementAt(s)).intValue();
  board[cell/cols][cell%cols]=1;
 }
}else ok=false;
return ok;
}

/**
 * Runs on the event thread and paints directly, so input waits until it finishes; for example a
 * flashDuration of 3000 and a frameDelay of 100 give 30 frames, 15 with the overlay. The loop runs
 * at least once.
 */
private void blinkHighlight(){
Graphics offgfx=getGraphics();
int time=0;
flashing=true;
do{
 paint(offgfx);
 try{ Thread.sleep(frameDelay);} catch(Exception e){}
 flashing=!flashing;
 time+=frameDelay;
}while(time<flashDuration);
flashing=false;
}

@Override
public boolean mouseDown(Event evt, int x, int y){
// While the register screen shows, a click opens the register page and does nothing else.
if(registerCountdown>0){
  try{URL url=new URL(getDocumentBase(),"http://www.appletstudio.example/cgi-bin/unregistered.cgi?p=Sandwich");
   getAppletContext().showDocument(url,"_blank");}catch(Exception e){e.printStackTrace();}
  return true;
}
int x0=0,y0=0,col=0,row=0;
 int cell=0;
 // Board clicks are ignored once result marks the game as over.
 while(cell<totalCells && result==0){
  col=cell%cols;row=cell/cols;
  x0=col*cellWidth+gridOriginX;
  y0=row*cellHeight+gridOriginY;
  if(x>=x0&&x<x0+cellWidth&&y>=y0&&y<y0+cellHeight){
   if(board[row][col]==-1){
    // -1=empty square
    highlightCells.removeAllElements();
    hasFlips(row,col);  // fills flipList with the pieces this move captures
    board[row][col]=0;    //set cell to human
    moveSound.play();
    highlightCells.addElement(new Integer(row*cols+col));
    for(int xi=0;xi<flipList.size();xi++){
     int flipCell=((Integer)flipList.elementAt(xi)).intValue();
     board[flipCell/cols][flipCell%cols]=0;
     highlightCells.addElement(new Integer(flipCell));
    }
    blinkHighlight();
    highlightCells.removeAllElements();
    // result is current here because the paint calls inside blinkHighlight recomputed it after the
    // human move.
    boolean computerMoved=computerMove();
    if(result==0&&computerMoved==false){
     // no capturing move: take the empty cell nearest the centre
     int centerRow=rows/2;
     int centerCol=cols/2;
     // rows+cols exceeds any distance on the board, so the test below holds only if some empty
     // cell was found; ties go to the first cell in scan order.
     int bestDist=rows+cols;
     for(int i=0;i<rows;i++)
     for(int j=0;j<cols;j++)
      if(board[i][j]==-1)if(bestDist>Math.abs(i-centerRow)+Math.abs(j-centerCol)){lastRow=i;lastCol=j;bestDist=Math.abs(i-centerRow)+Math.abs(j-centerCol);}
     if(bestDist<rows+cols){
      board[lastRow][lastCol]=1;highlightCells.addElement(new Integer(lastRow*cols+lastCol));
     }
    }
    if(highlightCells.size()>0)blinkHighlight();
   }else errorSound.play();   
   break;
  }
  cell++;
 }
 // A click on the New button restores the starting position and allows the end-of-game link to
 // open again.
 if(hoverButton>=0){result=0;resetBoard(-1);firstRun=true;linkOpened=false;meCount=2;foeCount=2;}
repaint();
return true;
}

@Override
public boolean mouseExit(Event evt, int x, int y){
mouseInside=false;
if(!registered)this.showStatus("Sandwich (C) appletstudio.example 2007");
else this.showStatus("");
repaint();
return true;
}

@Override
public boolean mouseEnter(Event evt, int x, int y){
// Both enter and exit clear mouseInside; only mouseMove sets it, so the notice shows after the
// pointer moves.
mouseInside=false;
if(!registered)this.showStatus("Sandwich (C) appletstudio.example 2007");
else this.showStatus("");
repaint();
return true;
}

@Override
public boolean mouseMove(Event evt, int x, int y){
hoverButton=-1;
for(int i=0;i<=0;i++)if(buttonRects[i].inside(x,y)){hoverButton=i;break;}
mouseInside=true;
if(hoverButton>=0)repaint();
return true;
}

}
