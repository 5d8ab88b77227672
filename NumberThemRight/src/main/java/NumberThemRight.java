import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Game to guess a string of unique digits.
 * Each guess reports how many digits are right and in the right place ("A")
 * and how many are right but in the wrong place ("B").
 */
public class NumberThemRight extends Applet implements Runnable {
    private String version = "NumberThemRight (version: 2008.02.24 by www.appletstudio.example)";

    private Image backgroundImage=null;
    private Thread animationThread=null;

    private int width, height;
    private int frameDelay=100;

    private Color backgroundColor;
    private Color textColor;
    private Image offscreenImage=null;
    private Graphics offscreenGraphics=null;

    private boolean mouseInside = false;
    private int nagCountdown = 0;

    private MediaTracker mediaTracker;
    private int backgroundLoadState = MediaTracker.LOADING;
    private boolean resourcesLoaded = false;

    private String dataFileName="";     // datafile with layout, colors, images, sounds and links
    private String backgroundImageName = "";

    private Button resetButton, answerButton, guessButton;
    private int resetButtonX=30, resetButtonY=100;
    private int answerButtonX=60, answerButtonY=50;
    private int guessButtonX=60, guessButtonY=50;
    private int resetButtonWidth=60, resetButtonHeight=25;
    private int answerButtonWidth=60, answerButtonHeight=25;
    private int guessButtonWidth=60, guessButtonHeight=25;

    private long timeLimit = -1;
    private String elapsedText = "00:00:00";
    private int timerX=0, timerY=0;
    private long startTime = 0;
    private long currentTime = 0;
    private long elapsedSeconds = 0;

    private int endState = 0;
    private String winUrl = "", winTarget="";
    private String loseUrl = "", loseTarget="";
    private String winMessage = "", loseMessage="";
    private AudioClip wrongSound, winSound;
    private String wrongSoundName, winSoundName;

    private int digitCount = 4;         // number of digits to guess at
    private Choice digitChoices[];
    private int choiceWidth = 40, choiceHeight = 20, choiceGap = 10;
    private int choicesVertical=0;
    private int choicesX = 0, choicesY = 0;

    private java.awt.List historyList = new List(10,false);            // guess history
    private int historyListWidth=100, historyListHeight=400;
    private int historyListX, historyListY;
    private int guessCount=0;
    private int exactMatches=0;
    private int misplacedMatches=0;

    private int selectedDigits[];            // indices into choice selections
    private int answerDigits[];

    private int bestGuessCount=0;
    private int highScoreX=0, highScoreY=0;
    private String title = "Number Them Right";
                                              // title to display on screen
    private int titleX = 0, titleY = 0;

    private boolean registered=false;

    /**
     * Initialize applet.
     */
    public void init() {
        super.init();

        width = size().width;
        height = size().height;

        /*
            Check the registration: either the host name checksum matches, or a
            24-character regcode decodes to a checksum of the host name.
         */
        String masterCode = "";
        String regcode = getParameter("regcode");
        regcode = regcode.trim();

        String hostname = getDocumentBase().getHost().toUpperCase();
        if (masterCode.length() > 5 && masterCode.compareTo(regcode) == 0) {
            registered = true;
        } else if (digitChecksum(hostname,12) == 230) {
            registered = true;
        } else if (regcode.length() == 24) {
            // decode the key's special value
            String key1 = shiftCode(regcode,"NumberThemRight",0);
            // The first decode's characters 10-11 become the offset for a second decode. The final
            // code keeps those two characters from the first decode and takes the rest from the
            // second. Both substrings must parse as integers, otherwise init throws
            // NumberFormatException.
            String key2 = shiftCode(regcode,"NumberThemRight",(new Integer(key1.substring(10,12))).intValue());
            regcode = key2.substring(0,10)+key1.substring(10,12)+key2.substring(12,24);
            // Decoded layout: 0-1 is the number of host characters to sum, 7-9 must be 431, and
            // 20-23 must equal (431 * host checksum + 7777) % 10000.
            int nonZeroCount = 0, checkCount=(new Integer(regcode.substring(0,2))).intValue();
            int salt=(new Integer(regcode.substring(2,5))).intValue();
            int serial=(new Integer(regcode.substring(5,7))).intValue();
            int salt2=(new Integer(regcode.substring(7,10))).intValue();
            int serial2=(new Integer(regcode.substring(12,20))).intValue();
            int hostnameSum2 = (new Integer(regcode.substring(20,24))).intValue();

            // see if we have a good checksum
            if (hostname.length() > 0) {
                nonZeroCount = digitChecksum(hostname,checkCount);
            } else {
                // With an empty host, nonZeroCount stays 0, so the expected value is (0 + 7777) %
                // 10000 = 7777 and the check below passes whenever salt2 is 431.
                hostnameSum2 = 7777;
            }

            if (salt2 == 431) {
                if (hostnameSum2 == (salt2*nonZeroCount+7777) % 10000) {
                    registered = true;
                }
            }
        }
        System.out.println("progver: "+version);
        System.out.println("proginfo: "+hostname+" "+regcode);

        // read command parameters
        dataFileName=getParameter("NumberThemRightFile");
        dataFileName=dataFileName.trim();

        // read in information from the datafile
        DataInputStream dataStream = null;
        String line=null, tokens[];

        showStatus("Reading NumberThemRight datafile "+dataFileName+"...");

        try {
            // if dataFileName starts with HTTP, treat it as an absolute URL
            String urlString = dataFileName;
            URL url = null;
            // The prefix test ignores case and also matches HTTPS; any other name is resolved
            // relative to the document base.
            if (urlString.toUpperCase().startsWith("HTTP")) {
                url = new URL(urlString);
            } else {
                url = new URL(getDocumentBase(), urlString);
            }

            InputStream inputStream = url.openStream();
            dataStream = new DataInputStream(inputStream);
        } catch (Exception e) {
            showStatus("[Error]: Exception: "+e+" File = "+dataFileName);
            // A datafile that cannot be opened stops the animation thread and exits.
            stop();
            System.exit(-1);
        }

        // The datafile is read in a fixed line order, one readLine per setting. Fields are
        // separated by '|', numbers by spaces, and text after '#' is dropped. Only IOException is
        // caught here, so a short or malformed line throws out of init.
        try {
            // read the config strings
            line = dataStream.readLine();
            tokens = splitFields(line);
            title = tokens[0].trim();
            int ints[] = parseIntList(tokens[1]);
            titleX = ints[0];
            titleY = ints[1];

            tokens = splitFields(dataStream.readLine());
            ints = parseIntList(tokens[0]);
            digitCount = ints[0];

            tokens = splitFields(dataStream.readLine());
            ints = parseIntList(tokens[0]);
            // Each colour component must be in 0..255, or the Color constructor throws.
            backgroundColor = new Color(ints[0],ints[1],ints[2]);
            ints = parseIntList(tokens[1]);
            textColor = new Color(ints[0],ints[1],ints[2]);

            line = dataStream.readLine();
            tokens = splitFields(line);
            backgroundImageName=tokens[0].trim();

            tokens = splitFields(dataStream.readLine());
            ints = parseIntList(tokens[0]);
            historyListWidth = ints[0];
            historyListHeight = ints[1];
            ints = parseIntList(tokens[1]);
            historyListX = ints[0];
            historyListY = ints[1];

            tokens = splitFields(dataStream.readLine());
            resetButton = new Button(tokens[0].trim());
            ints = parseIntList(tokens[1]);
            resetButtonWidth = ints[0];
            resetButtonHeight = ints[1];
            ints = parseIntList(tokens[2]);
            resetButtonX = ints[0];
            resetButtonY = ints[1];

            tokens = splitFields(dataStream.readLine());
            answerButton = new Button(tokens[0].trim());
            ints = parseIntList(tokens[1]);
            answerButtonWidth = ints[0];
            answerButtonHeight = ints[1];
            ints = parseIntList(tokens[2]);
            answerButtonX = ints[0];
            answerButtonY = ints[1];

            tokens = splitFields(dataStream.readLine());
            guessButton = new Button(tokens[0].trim());
            ints = parseIntList(tokens[1]);
            guessButtonWidth = ints[0];
            guessButtonHeight = ints[1];
            ints = parseIntList(tokens[2]);
            guessButtonX = ints[0];
            guessButtonY = ints[1];

            tokens = splitFields(dataStream.readLine());
            ints = parseIntList(tokens[0]);
            choiceWidth = ints[0];
            choiceHeight = ints[1];
            ints = parseIntList(tokens[1]);
            choicesX = ints[0];
            choicesY = ints[1];
            ints = parseIntList(tokens[2]);
            choiceGap = ints[0];
            ints = parseIntList(tokens[3]);
            choicesVertical = ints[0];

            // The line reads as colour | font name | size | style.
            tokens = splitFields(dataStream.readLine());
            ints = parseIntList(tokens[0]);
            Color fontColor = new Color(ints[0],ints[1],ints[2]);
            ints = parseIntList(tokens[2]);
            int fontSize = ints[0];
            ints = parseIntList(tokens[3]);
            int fontStyle = ints[0];
            Font font = new Font(tokens[1],fontStyle,fontSize);

            line = dataStream.readLine();
            tokens = splitFields(line);
            ints = parseIntList(tokens[0]);
            highScoreX=ints[0];
            highScoreY=ints[1];

            line = dataStream.readLine();
            tokens = splitFields(line);
            ints = parseIntList(tokens[0]);
            timerX=ints[0];
            timerY=ints[1];
            ints = parseIntList(tokens[1]);
            // convert time limit from minutes to seconds
            timeLimit = ints[0];
            // A time limit of zero or less means 10 hours, which is 36000 seconds.
            if (timeLimit > 0) {
                timeLimit *= 60;
            } else {
                timeLimit = 10*60*60;
            }


            line = dataStream.readLine();
            tokens = splitFields(line);
            winMessage = tokens[0].trim();
            winUrl = tokens[1].trim();
            winTarget = tokens[2].trim();

            line = dataStream.readLine();
            tokens = splitFields(line);
            loseMessage = tokens[0].trim();
            loseUrl = tokens[1].trim();
            loseTarget = tokens[2].trim();

            line = dataStream.readLine();
            tokens = splitFields(line);
            wrongSoundName = tokens[0].trim();
            
            line = dataStream.readLine();
            tokens = splitFields(line);
            winSoundName = tokens[0].trim();

            // close datafile
            dataStream.close();
            dataStream=null;
        } catch (IOException e) {
            showStatus("[Error]: Exception: "+e+" File: "+dataFileName);
        }

        showStatus("");

        // set layout, buttons, and choices manually instead of default
        setLayout(null);

        // setup reset button
        add(resetButton);
        resetButton.setSize(resetButtonWidth,resetButtonHeight);
        resetButton.setLocation(resetButtonX,resetButtonY);

        // setup answer button
        add(answerButton);
        answerButton.setSize(answerButtonWidth,answerButtonHeight);
        answerButton.setLocation(answerButtonX,answerButtonY);

        // setup guess button
        add(guessButton);
        guessButton.setSize(guessButtonWidth,guessButtonHeight);
        guessButton.setLocation(guessButtonX,guessButtonY);

        // setup history list
        add(historyList);
        historyList.setSize(historyListWidth,historyListHeight);
        historyList.setLocation(historyListX,historyListY);

        // setup choices
        digitChoices = new Choice[digitCount];
        for (int i=0; i<digitCount; i++) {
            digitChoices[i] = new Choice();
            digitChoices[i].removeAll();
            // Item index equals the digit, so getSelectedIndex in checkGuess yields the digit
            // itself.
            for (int j=0; j<10; j++) {
                digitChoices[i].add(j+"");
            }
            add(digitChoices[i]);
            digitChoices[i].setSize(choiceWidth,choiceHeight);
            if (choicesVertical==0) {
                // Horizontal example: choicesX 0, width 40 and gap 10 place the choices at x = 0,
                // 50, 100, 150.
                digitChoices[i].setLocation(choicesX+i*(choiceWidth+choiceGap),choicesY);
            } else {
                digitChoices[i].setLocation(choicesX,choicesY+i*(choiceHeight+choiceGap));
            }
        }

        selectedDigits = new int[digitCount];
        answerDigits = new int[digitCount];

        // setup the problem
        generateAnswer();
        startTime = System.currentTimeMillis();

        // Created after width and height are read so the buffer covers the whole applet.
        offscreenImage = createImage(width,height);
        offscreenGraphics = offscreenImage.getGraphics();

        // show what we have initialized so far
        repaint();
        resize(width,height);

        // load our sounds
        wrongSound = getAudioClip(getDocumentBase(), wrongSoundName);
        winSound = getAudioClip(getDocumentBase(), winSoundName);
    }

    /**
     * Generate an array of unique digits, one for every position in the
     * number guess.  Clear the history display at the same time.
     */
    private void generateAnswer() {
        historyList.removeAll();
        historyList.add("RULE: 'A' - both digit and order right");
        historyList.add("RULE: 'B' - right digit but wrong order");

        // generate a new answer
        int randNums[]=new int[10];
        for (int i=0; i<10; i++) {
            randNums[i] = i;
        }

        // randomize
        for (int i=0; i<10; i++) {
            // The swap partner is never the same index, so every position is exchanged with some
            // other position.
            int partner = (int)(Math.random()*10);
            if (partner == i) {
                partner = (partner+1)%10;
            }

            // swap
            int swapped = randNums[i];
            randNums[i] = randNums[partner];
            randNums[partner] = swapped;
        }

        // The answer is the first digitCount entries of a permutation of 0..9, which keeps its
        // digits unique; digitCount must therefore be at most 10.
        for (int i=0; i<digitCount; i++) {
            answerDigits[i] = randNums[i];
        }
    }

    /** shiftCode decodes a line of text by shifting each character back by the value
     *   of the matching key character plus the offset.
     */
    private static String shiftCode(String line, String key, int offset) {
        String result="";
        int pointer1=0;
        int pointer2=0;
        int keyValue = 0;
        int charVal = 0;

        int keyLength = key.length();
        line = line.toUpperCase();
        key = key.toUpperCase();

        for (pointer1=0; pointer1<line.length(); pointer1++) {
            // determine value of key to use to shift
            if (key.charAt(pointer2) >= '0' &&
                   key.charAt(pointer2) <= '9') {
                keyValue = key.charAt(pointer2)-'0';
            } else if (key.charAt(pointer2) >= 'A' &&
                          key.charAt(pointer2) <= 'Z') {
                keyValue = key.charAt(pointer2)-'A' + 10;
            }

            // determine value of character to decode
            char currChar=line.charAt(pointer1);
            // Searches for the charVal (0..35) whose shifted value equals currChar, so line must
            // contain only digits and letters. For key 'N' (23), offset 0 and currChar '5',
            // (charVal+23)%36 = 5 gives charVal 18, written as 'I'.
            for (charVal=0; ; charVal++) {
                char newChar=' ';
                if ((charVal+keyValue+offset)%36 < 10) {
                    newChar=(char)((charVal+keyValue+offset)%36 + '0');
                } else {
                    newChar=(char)((charVal+keyValue+offset)%36 + 'A' - 10);
                }

                if (currChar == newChar) {
                    break;
                }
            }

            // add character result to string
            if (charVal < 10) {
                result = result+(char)(charVal + '0');
            } else {
                result = result+(char)(charVal + 'A' - 10);
            }
            // The key repeats cyclically over the line.
            pointer2 = (pointer2+1)%keyLength;
        }
        return result;
    }

    /** digitChecksum - takes a string code and adds only the digit or alpha characters,
     * starting from the end and stopping after checkCount of them,
     * and returns the sum of those characters as integer.
     */
    private static int digitChecksum(String code, int checkCount) {
        int sum=0;
        int counter=0;

        // Sums from the end of the string, so for a host name the trailing characters count first;
        // dots and hyphens are skipped and do not count toward checkCount. Letters are worth
        // 10..35. For example, "AB.C" with checkCount 2 gives C=12 plus B=11, which is 23.
        for (int i=code.length()-1; i>=0; i--) {
            if (code.charAt(i) >= 'A' && code.charAt(i) <= 'Z') {
                sum = sum + (code.charAt(i)-'A' + 10);
                counter++;
            } else if (code.charAt(i) >= '0' && code.charAt(i) <= '9') {
                sum = sum + (code.charAt(i)-'0');
                counter++;
            }
            if (counter>=checkCount) {
                break;
            }
        }
        return sum;
    }


    /**
     * Called by browser when the applet is visible so start the thread to display.
     */
    public void start() {
        if (animationThread==null) {
          animationThread = new Thread(this);
          animationThread.start();
        }
    }


    /**
     * Called by browser when applet is not visible so stop the thread to prevent wasting CPU.
     */
     public void stop() {
        // Clearing animationThread below also ends the run loop, whose condition compares the
        // current thread with this field, and lets start() create a new thread.
        if (animationThread != null && animationThread.isAlive()) {
            animationThread.stop();
        }

        animationThread = null;
     }


    public void run() {
        // check for any screen status to be displayed if resources are not yet loaded
        int count=0;
        // Resources are loaded only on the first run; later restarts go straight to the loop.
        if (!resourcesLoaded) {
            Graphics g = getGraphics();

            // create a MediaTracker to wait for the background image
            mediaTracker = new MediaTracker(this);

            // load the resources
            if (!backgroundImageName.trim().toUpperCase().startsWith("NONE")) {
                if (backgroundLoadState == MediaTracker.LOADING) {
                    g.setColor(Color.white);
                    g.fillRect(0,0,width,height);
                    g.setColor(Color.black);
                    g.drawString("Loading background \""+backgroundImageName+"\"...", 4, 29);
                }

                backgroundImage = getImage(getDocumentBase(),backgroundImageName);
                mediaTracker.addImage(backgroundImage,0);
                // Blocks until the image finishes so paint can tile it using known dimensions.
                waitForBackground(0);
            }

            // update the size display
            resize(width,height);
            repaint();
            resourcesLoaded = true;
        }

        System.gc();
        Graphics g = getGraphics();
        count = 0;

        // loop through animation...
        while (Thread.currentThread() == animationThread) {
            // With frameDelay at 100 ms, this collects roughly every 100 seconds.
            if (count++ > 1000) {
                count = 0;
                // garbage collect every so many iterations
                System.gc();
            }
            // Draws directly from this thread every frame instead of waiting for repaint.
            paint(g);

            // use less CPU time
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }

            // update timer
            if (startTime>0) {
                currentTime = System.currentTimeMillis();
                // 3725 elapsed seconds gives hours 1, minutes 2, seconds 5, shown as "01:02:05".
                // Hours of 100 or more print with three digits.
                elapsedSeconds = (currentTime-startTime)/1000;
                int hours = (int)(elapsedSeconds/3600);
                int minutes = (int)((elapsedSeconds%3600)/60);
                int seconds = (int)(elapsedSeconds%60);

                String text = "";
                if (hours<10) {
                    text += "0"+hours+":";
                } else {
                    text += hours+":";
                }

                if (minutes<10) {
                    text += "0"+minutes+":";
                } else {
                    text += minutes+":";
                }

                if (seconds<10) {
                    text += "0"+seconds;
                } else {
                    text = text+seconds+"";
                }
                elapsedText = text;

                // check for time limit reached
                if (endState == 0 && elapsedSeconds > timeLimit) {
                    historyList.add(loseMessage);
                    endState = 2;

                    // pause timer
                    startTime = 0;
                }
            }

            // check for jump to victory URL
            if (endState == 1 && !winUrl.equalsIgnoreCase("none")) {
                // prepare for next game
                startTime=0;

                // only happens once
                try {
                    URL url = new URL(getDocumentBase(),winUrl);
                    getAppletContext().showDocument(url,winTarget);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Resetting endState stops the loop from calling showDocument again on the next
                // frame.
                endState = 0;
            }

            // check for jump to defeat URL
            if (endState == 2 && !loseUrl.equalsIgnoreCase("none")) {
                // prepare for next game
                startTime=0;

                // only happens once
                try {
                    URL url = new URL(getDocumentBase(),loseUrl);
                    getAppletContext().showDocument(url,loseTarget);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                endState = 0;

            }

            // The banner replaces the history list during the first 15 seconds of every eighth
            // minute.
            if (!registered) {
                Date d = new Date();
                if (d.getMinutes()%8 == 0 && d.getSeconds() < 15) {
                    // show banner
                    historyList.hide();
                    // The countdown runs 15 down to 1; at second 3 it shows 12.
                    nagCountdown = 15 - d.getSeconds();
                } else {
                    historyList.show();
                    nagCountdown = 0;
                }
            }
        }
    }


    /**
     * Convenience method to split a space-delimited string into an array of integers.
     */
    private static int[] parseIntList(String s) {
        // strip out comments
        int pos = s.indexOf("#");
        if (pos >= 0) {
            s = s.substring(0,pos);
        }

        StringTokenizer stoken = new StringTokenizer(s," ");
        int ints[] = new int[stoken.countTokens()];

        for (int i=0; i<ints.length; i++) {
            ints[i]=Integer.parseInt(stoken.nextToken().trim());
        }

        return ints;
    }


    /**
     * Convenience method to split a set of fields in datafile.
     */
    private static String[] splitFields(String s) {
        // strip out comments
        int pos = s.indexOf("#");
        if (pos >= 0) {
            s = s.substring(0,pos);
        }

        // StringTokenizer skips empty tokens, so "a||b" yields two fields rather than three and
        // every later field index shifts down by one.
        StringTokenizer stoken = new StringTokenizer(s,"|");
        String parts[] = new String[stoken.countTokens()];

        for (int i=0; i<parts.length; i++) {
            parts[i]=stoken.nextToken().trim();
        }

        return parts;
    }


    public Dimension preferredSize() {
        return new Dimension(width,height);
    }


    /**
     * Convenience method to redraw the screen.
     */
     public void update(Graphics g) {
       paint(g);
     }


    /**
     * Check that the numbers selected by the user for this guess are unique
     * and count the exact and misplaced matches.
     * @return boolean
     */
    private boolean checkGuess() {
        misplacedMatches = 0;
        exactMatches = 0;

        for (int i=0; i<digitCount; i++) {
            selectedDigits[i] = digitChoices[i].getSelectedIndex();
        }

        // look for duplicate digits
        for (int i=0; i<digitCount; i++) {
            for (int j=0; j<digitCount; j++) {
                if (i!=j && selectedDigits[i] == selectedDigits[j]) {
                    return false;
                }
            }
        }

        // Both the guess and the answer hold distinct digits, so each guessed digit matches at
        // most one answer position and A+B never exceeds digitCount. For example, answer 1234 and
        // guess 1325 give A=1 (the 1) and B=2 (the 3 and the 2).
        for (int i=0; i<digitCount; i++) {
            for (int j=0; j<digitCount; j++) {
                if (i==j && selectedDigits[i] == answerDigits[j]) {
                    exactMatches++;
                } else if (i!=j && selectedDigits[i] == answerDigits[j]) {
                    misplacedMatches++;
                }
            }
        }
        return true;
    }


    /**
     * Called when buttons are pressed.  Handles the reset, guess and answer buttons.
     * @param evt interface which contains info on clicked item and button
     * @param what the event argument
     */
    public boolean action(Event evt, Object what) {

        if (evt.target == resetButton) {
            generateAnswer();

            // reset timer, repaint
            startTime = System.currentTimeMillis();
            endState = 0;
            guessCount = 0;
            historyList.show();

            repaint();
        } else if (evt.target == guessButton) {
            // startTime is 0 after the answer is shown or time runs out, so the next guess first
            // starts a fresh game with a new answer, no end state, and then scores against it.
            if (startTime==0) {
                   generateAnswer();
                   startTime = System.currentTimeMillis();
                   guessCount = 0;
                   endState = 0;
            }

            // check for valid answer
            String guess = "";
            for (int i=0; i<digitCount; i++) {
                guess = guess+digitChoices[i].getSelectedItem();
            }

            // A rejected guess does not add to guessCount.
            if (checkGuess()) {
                guessCount++;
                String result="("+guessCount+") "+guess+": ";
                result=result+exactMatches+" A "+misplacedMatches+" B";
                historyList.add(result);

                if (exactMatches == digitCount) {
                    historyList.add(winMessage);
                    endState = 1;

                    // bestGuessCount of 0 means no game has been won yet, so the first win always
                    // sets it.
                    if (bestGuessCount == 0 || guessCount < bestGuessCount) {
                        bestGuessCount = guessCount;
                    }
                    // make noise for success
                    winSound.play();
                } else {
                    // make noise for incorrect answer
                    wrongSound.play();
                }
            } else {
                historyList.add("ERROR - duplicate digits!");

                // make noise for error
                wrongSound.play();
            }
            repaint();
        } else if (evt.target == answerButton) {
            // guessCount is kept here; it resets when the next guess starts a new game.
            startTime = 0;      // stop timer
            String ansStr = "";
            for (int i=0; i<digitCount; i++) {
                ansStr=ansStr+""+answerDigits[i];
            }
            historyList.add(ansStr+" is the correct answer.");
            repaint();
        }
        return true;
    }


    /**
     * Draws the applet into the offscreen image and copies it to the screen.
     */
     public void paint(Graphics g) {
         if (offscreenGraphics == null) {
            offscreenImage = createImage(width,height);
            offscreenGraphics = offscreenImage.getGraphics();
         }
         // Nothing is drawn until run has finished loading the background.
         if (!resourcesLoaded) {
            return;
         }

         // if below nag time, draw request to register applet
         if (nagCountdown > 0) {
            offscreenGraphics.setColor(Color.black);
            offscreenGraphics.fillRect(0,0,width,height);
            offscreenGraphics.setColor(Color.white);
            String[] nagText = new String[] {"\"NumberThemRight\"",
                                                        "by",
                                                        "www.appletstudio.example",
                                                        "Click to register: "+nagCountdown
                                                      };
            int x, y;

            // While the banner shows, the history list is hidden, so the text is centred over the
            // area it occupies.
            y = historyListY+historyListHeight/2-10;
            for (int i=0; i<nagText.length; i++) {
                if (i==0) {
                    offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,14));
                } else {
                    offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,11));
                }
                // x = centered in history list window
                x = historyListX+(historyListWidth-offscreenGraphics.getFontMetrics().stringWidth(nagText[i]))/2;
                offscreenGraphics.drawString(nagText[i],x,y);
                if (i==0) {
                    y+=16;
                } else if (i==2) {
                    offscreenGraphics.setColor(Color.yellow);
                    y+=20;
                } else {
                    y+=13;
                }
            }

            g.drawImage(offscreenImage,0,0,this);
            return;
         }

         if (backgroundImage != null && backgroundImage.getWidth(this) > 0 && backgroundImage.getHeight(this) > 0) {
             // Tiles the image from the top-left corner across the whole applet.
             for (int j=0; j<height-1; j+=backgroundImage.getHeight(this)) {
                 for (int i=0; i<width-1; i+=backgroundImage.getWidth(this)) {
                 offscreenGraphics.drawImage(backgroundImage,i,j,this);
                 }
             }
         } else {
             offscreenGraphics.setColor(backgroundColor);
             offscreenGraphics.fillRect(0,0,width,height);
         }
         offscreenGraphics.setColor(textColor);
         offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,15));
         offscreenGraphics.drawString(title,titleX,titleY);
         offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,12));
         offscreenGraphics.drawString(elapsedText,timerX,timerY);

         if (bestGuessCount == 0) {
             offscreenGraphics.drawString("High: --",highScoreX,highScoreY);
         } else {
             offscreenGraphics.drawString("High: "+bestGuessCount,highScoreX,highScoreY);
         }
         offscreenGraphics.drawRect(0,0,width-1,height-1);

         // check for end of game (won or lost)
         if (endState > 0) {
             // draw text
             offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,25));
             String msg = winMessage;
             if (endState == 2) {
                 msg = loseMessage;
             }
             int y = height/2-30;
             int x = (width-offscreenGraphics.getFontMetrics().stringWidth(msg))/2;

             // Four red copies offset by one pixel, then pink on top, give the message an outline.
             offscreenGraphics.setColor(Color.red);
             offscreenGraphics.drawString(msg,x,y-1);
             offscreenGraphics.drawString(msg,x,y+1);
             offscreenGraphics.drawString(msg,x-1,y);
             offscreenGraphics.drawString(msg,x+1,y);

             offscreenGraphics.setColor(Color.pink);
             offscreenGraphics.drawString(msg,x,y);
         }

         if (!registered && mouseInside) {
                 // draw a credit line
                 offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,11));
                 String credit = "NumberThemRight (C) appletstudio.example 2008";
                 offscreenGraphics.setColor(Color.blue);
                 offscreenGraphics.drawString(credit,5,11);
                 offscreenGraphics.drawString(credit,5,13);
                 offscreenGraphics.drawString(credit,4,12);
                 offscreenGraphics.drawString(credit,6,12);
                 offscreenGraphics.setColor(Color.cyan);
                 offscreenGraphics.drawString(credit,5,12);
         }

         g.drawImage(offscreenImage,0,0,this);
     }


     /**
     * Called when the cursor moves over the applet.  Used to show the credit line
     * if not registered.
     * @returns boolean
     */
     public boolean mouseEnter(Event evt, int x, int y) {
         mouseInside = true;
         if (registered) {
            this.showStatus("");
         } else {
             this.showStatus("NumberThemRight (C) appletstudio.example 2008");
         }
         repaint();
         return true;
     }

     /**
     * Called when the cursor clicks over the applet.  Opens the registration page
     * while the registration banner is shown.
     * @returns boolean
     */
     public boolean mouseDown(Event evt, int x, int y) {
         // Clicks open the registration page only while the banner is showing.
         if (nagCountdown > 0) {
            // bring up registration page
            try {
                URL url = new URL(getDocumentBase(),"http://www.appletstudio.example/cgi-bin/unregistered.cgi?p=NumberThemRight");
                getAppletContext().showDocument(url,"_blank");
            } catch (Exception e) {
                e.printStackTrace();
            }
         }
         return true;
     }


    /**
     * Called when the cursor leaves the applet.  Used to show the credit line
     * if not registered.
     * @returns boolean
     */
    public boolean mouseExit(Event evt, int x, int y) {
        mouseInside = false;
        if (!registered) {
            this.showStatus("NumberThemRight (C) appletstudio.example 2008");
        } else {
            this.showStatus("");
        }
        repaint();
        return true;
    }

    /**
    * Called when the cursor moves within the applet.  Used to show the credit line
    * if not registered.
    * @returns boolean
    */
    public boolean mouseMove(Event evt, int x, int y) {
        mouseInside = true;
        if (!registered) {
            this.showStatus("NumberThemRight (C) appletstudio.example 2008");
        } else {
            this.showStatus("");
        }
        return true;
    }


    /**
     * Pause the main thread until all of the background image has been loaded.
     */
    private void waitForBackground(int id) {
        // wait for mediatracker
        while (!mediaTracker.checkID(0,true)) {
            try {
                Thread.sleep(20);
            } catch (Exception e) { }
        }
    }
}
