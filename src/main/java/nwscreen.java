/*
 * Shows a remote 80x25 text screen inside a browser applet and passes the user's keys and button
 * clicks back to the web server that served the applet. init builds the button row and the request
 * paths, and start launches two threads that both enter run. The screen thread calls ScreenUpdate
 * to fetch the FULL path into readCharsBuffer, then loops: ScreenInput sends at most one pending
 * action or key batch, ScreenUpdate fetches again, the thread sleeps 100 ms and calls repaint.
 * paint parses the reply header with ReadScreenDataItem, compares each char/attribute pair with
 * screenBuffer and redraws only the cells that changed, using NWCharDraw and the draw helpers for
 * line-drawing glyphs. The key and action listeners run on the AWT event thread and mostly just
 * append escapes to screenInputBuffer or set flags, which the polling thread consumes.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import netscape.javascript.JSObject;

/*
Load this applet as follows: 
<applet code="nwscreen" height="500" width="700">
<param name="serverName" value="server2"> 
<param name="screen"     value="0"> 
<param name="fontSize"   value="12"> 
</applet>
*/
public class nwscreen extends Applet
                      implements KeyListener, ActionListener, Runnable {

  /**
   * Cursor states checked and set by UpdateCursor, which toggles cursorState between CURSOR_OFF
   * and CURSOR_ON on each paint.
   */
  final		int CURSOR_OFF=0;
  final 	int CURSOR_DRAWN=1;
  final 	int CURSOR_ON=2;
  final		int CURSOR_REMOVED=3;
		int cursorState=CURSOR_OFF;
		/**
		 * Pixel position where the cursor underscore was last drawn, kept so the next toggle can
		 * overdraw the same spot in black.
		 */
		int lastCursorY;
		int lastCursorX;
		/**
		 * Index into readCharsBuffer. ReadScreenDataItem advances it past each '/'-terminated
		 * header item, and paint then uses it as the start of the cell data.
		 */
		int screenDataOffset;
	  	/**
	  	 * Height of the button row. Every screen row is drawn this many pixels lower so the text
	  	 * sits under the buttons.
	  	 */
	  	int buttonRowHeight;
		/**
		 * Screen geometry: each cell takes two chars (glyph, then attribute), so a full screen is
		 * 25*80*2 = 4000 chars. Together with the header, this must fit in the 4096-char read
		 * buffer.
		 */
		int	scrRows=25;
		int scrCols=80;
		/**
		 * Stays 0 until the first paint measures the font; paint uses that 0 to run its one-time
		 * layout step.
		 */
		int fontWidth=0;
		int fontHeight=0;
		/**
		 * Neighbouring font sizes offered by the Font - and Font + buttons. A value of 0 means no
		 * such size, and init then leaves that button out.
		 */
		int fontSmaller;
		int fontSize=12;
		int fontLarger;
		/**
		 * Second header item of each reply. When it is 0, paint shows a notice instead of the
		 * screen.
		 */
		int timeSignature;
		/**
		 * Handle of the screen currently shown. paint compares it with the handle in each reply
		 * and resets screenBuffer when they differ.
		 */
		int screenHandle=0;
  		/**
  		 * Width left over in an 80-column row after the five fixed buttons. It is computed once on
  		 * the first paint and shared by the two font buttons.
  		 */
  		int buttonRowWidth=0;
  		
  /**
   * Polling thread. stop clears this field, and run's loop ends on its next check because
   * currentThread no longer matches.
   */
  Thread 		screenThread;
  /**
   * Second thread started by start. In run it performs a single ScreenInput call and then ends.
   */
  Thread 	 	inputThread;
  String		screenHandleString;
  String		serverNameString;
  /**
   * GET target for the full screen contents. It is built once in init from the code base's
   * protocol, host and port.
   */
  URL	 		screenInputURL;
  URL	 		screenOutputURL;
  InputStream	screenOutputStream;
  /**
   * Server paths, each built in init from the screen parameter. The INPUT path ends in '/' so
   * encoded keys can be appended directly.
   */
  String		screenHandlerInputMethod;
  String	    screenHandlerOutputMethod;
  String			scrListHandlerMethod;
  String			prevScreenHandlerMethod;
  String			nextScreenHandlerMethod;
  String			titleBarHandlerMethod;
  String			emergencyHandlerMethod;
  String			fontPlusHandlerMethod;
  String			fontMinusHandlerMethod;
  Button 			prevButton;
  Button 			nextButton;
  Button 			scrListButton;
  Button 			titleButton;
  Button 			emergencyButton;
  Button 			fontPlusButton;
  Button 			fontMinusButton;
  /**
   * Chars and attributes as last drawn, two per cell. paint diffs each new reply against it and
   * copies changed cells in.
   */
  char[] 		screenBuffer;
  /**
   * Latest reply decoded one char per byte. paint reads the header and the cell data from here.
   */
  char[]    readCharsBuffer;
  byte[]    readBytesBuffer;
  /**
   * Holds the cursor glyph '_' at index 0. Only that first char is ever drawn.
   */
  char[]    cursorBuffer;
  /**
   * Pending key escapes such as "%61%00". Listeners on the event thread append to it, and
   * ScreenInput on the polling thread drains it into a URL.
   */
  StringBuffer  screenInputBuffer;
  Font			screenFont;
  FlowLayout    screenLayout;
  /**
   * Stays false until the first ScreenUpdate finishes, so paint draws nothing before data exists.
   */
  boolean       screenInputReceived=false;
  /**
   * Set when paint should call requestFocus: after the first fetch and after Tab is pressed.
   */
  boolean	getFocusFlag=false;
  /**
   * True when the polling loop asked for the repaint. When it is false, paint redraws every cell
   * from screenBuffer before diffing, for example after AWT exposes the applet.
   */
  boolean	updatePaintEvent=false;
  /**
   * Button-click requests set by actionPerformed. ScreenInput handles one per call, in a fixed
   * order, and clears it.
   */
  boolean 			scrListFlag = false;
  boolean 			prevScreenFlag = false;
  boolean			nextScreenFlag = false;
  boolean			titleBarFlag = false;
  boolean			emergencyFlag = false;
  boolean			fontPlusFlag = false;
  boolean			fontMinusFlag = false;
  /**
   * Cache of prebuilt tile images, keyed by the string from ImageCacheCreateKey.
   */
  Hashtable imageCacheImages;
  /**
   * Hidden component used only to create offscreen images for drawTilePattern.
   */
  Canvas 	imageCanvas;

  /**
   * Browser window object. ScreenInput evaluates JavaScript through it to open a new window at
   * another font size and close this one.
   */
  JSObject window;
  JSObject document;

  	/**
  	 * Type tags that form the last field of an image-cache key, so images with the same size and
  	 * colours but a different kind get different keys.
  	 */
  	static final	int  TILE_IMAGE = 1;	
	static final	int  BLOCK_IMAGE = 2;
  	static final	int  UP_ARROW_IMAGE = 3;
  	static final	int  DWN_ARROW_IMAGE = 4;
	static final	int  LEFT_ARROW_IMAGE = 5;
	static final	int  RIGHT_ARROW_IMAGE = 6;
	static final	int  BRICK_TILE_IMAGE = 7;
  
  /**
   * Sets up buffers, the button row, the font and the request paths. It reads the applet
   * parameters fontSize, serverName and screen; a missing or non-numeric fontSize makes parseInt
   * throw.
   */
  public void init() {
    readBytesBuffer   =  new byte[4096];
    readCharsBuffer   =  new char[4096];
    cursorBuffer      =  new char[16];
    cursorBuffer[0]   =  '_';
    screenInputBuffer =  new StringBuffer(256);
    // Needs a browser JavaScript bridge, through LiveConnect's JSObject; the font buttons depend
    // on window.
    window          = JSObject.getWindow(this);
    document        = (JSObject) window.getMember("document" ); 

	// Left-aligned flow layout with zero gaps, so the canvas and buttons pack into one row at the
	// top and the text area is painted below them.
	screenLayout	 = new FlowLayout(FlowLayout.LEFT, 0, 0);
	setLayout(screenLayout);

	// The canvas is added to the layout so it has a peer; without one, createImage in
	// drawTilePattern returns null.
	imageCanvas = new Canvas();
	add(imageCanvas);

	// All text is drawn in a monospaced font so every cell has the width of 'A', which paint
	// measures.
	fontSize = Integer.parseInt(getParameter("fontSize"));
	screenFont = new Font("Monospaced", Font.PLAIN, fontSize);
	setFont(screenFont);

	// Takes the first size below fontSize that yields a Font. The constructor returns an object on
	// the first try, so the loop stops at once with fontSize-1. For fontSize 1 this gives 0, and
	// the minus button is not added.
	fontSmaller = fontSize -1;
	while (fontSmaller != 0) {
		Font tempFont = new Font("Monospaced", Font.PLAIN, fontSmaller);
		if (tempFont != null) {
			tempFont = null;
			break;
		}
		fontSmaller--;
	}

	// Looks for a larger size within nine steps. As above, the first try succeeds, so fontLarger
	// becomes fontSize+1.
	fontLarger = fontSize + 1;
	while (fontLarger < (fontSize + 10)) {
		Font tempFont = new Font("Monospaced", Font.PLAIN, fontLarger);
		if (tempFont != null) {
			tempFont = null;
			break;
		}
		fontLarger++;
	}
	// Reaching fontSize+10 means no size was found, and 0 tells the button code below to leave
	// Font + out.
	if (fontLarger == (fontSize + 10)) {
		fontLarger = 0;
	}


    // Keys typed into the applet go to keyTyped and keyPressed below, which encode them for the
    // INPUT path.
    addKeyListener(this);

	imageCacheImages = new Hashtable();

	imageCacheImages.clear();

    // The label of each button doubles as its action command, which actionPerformed compares to
    // pick the flag to set.
    prevButton = new Button("<<");
    prevButton.addActionListener(this);
	add(prevButton);

    nextButton = new Button(">>");
    nextButton.addActionListener(this);
	add(nextButton);

    scrListButton = new Button("Screen List");
    scrListButton.addActionListener(this);
	add(scrListButton);

	titleButton = new Button("Title Bar");
	titleButton.addActionListener(this);
	add(titleButton);

	emergencyButton = new Button("Emergency Console");
	emergencyButton.addActionListener(this);
	add(emergencyButton);

	// The font buttons exist only when a neighbouring size was found, so later code that uses
	// fontPlusButton or fontMinusButton expects them to be present.
	if (fontLarger != 0) {
		fontPlusButton = new Button("Font +");
		fontPlusButton.addActionListener(this);
		add(fontPlusButton);
	}

	if (fontSmaller != 0) {
		fontMinusButton = new Button("Font -");
		fontMinusButton.addActionListener(this);
		add(fontMinusButton);
	}
 
	// The handle from the screen parameter is baked into every handler path here. Later handle
	// changes in paint update screenHandleString only, and only the font-change URLs read it
	// again.
	serverNameString   = getParameter("serverName");
    screenHandleString = getParameter("screen");
   	screenHandlerInputMethod  = "/ServerScreens/NWSCRAPP/"+screenHandleString+"/FULL";
   	screenHandlerOutputMethod = "/ServerScreens/NWSCRAPP/"+screenHandleString+"/INPUT/";
	scrListHandlerMethod      = "/ServerScreens/NWSCRAPP/"+screenHandleString+"/CTRLESC/";
    prevScreenHandlerMethod   = "/ServerScreens/NWSCRAPP/"+screenHandleString+"/PREV/";
    nextScreenHandlerMethod   = "/ServerScreens/NWSCRAPP/"+screenHandleString+"/NEXT/";
	titleBarHandlerMethod     = "/ServerScreens/NWSCRAPP/"+screenHandleString+"/TITLE/";
	emergencyHandlerMethod    = "/ServerScreens/NWSCRAPP/"+screenHandleString+"/CTRLALTESC/";

  	// Requests go back to the same protocol, host and port that served the applet.
  	try {
		screenInputURL    = new URL(getCodeBase().getProtocol(), 
									getCodeBase().getHost(),
									getCodeBase().getPort(),
									screenHandlerInputMethod);
  	}
   	catch(MalformedURLException e) {
      	System.out.println("Bad URL:" + screenInputURL.toString());
    }

    // requestFocus asks for keyboard focus at startup; paint asks again once data has arrived.
    setBackground(Color.white);
    requestFocus();
  }

/**
 * Builds a space-separated key from size, both colours' hashCode (their RGB int) and type. For
 * example, 7x13, black on white, type 1 gives "7 13 -16777216 -1 1", so equal colour pairs map to
 * the same cache entry.
 */
String ImageCacheCreateKey(int xSize, int ySize, Color colorA, Color colorB, int type) {
	return String.valueOf(xSize)+" "+String.valueOf(ySize)+" "+String.valueOf(colorA.hashCode())+" "+String.valueOf(colorB.hashCode())+" "+String.valueOf(type);
}


/**
 * Returns the cached image for these parameters, or null if none has been stored yet.
 */
public Image ImageCacheGetImage(int xSize, int ySize, Color colorA, Color colorB, int type) {
	String key = ImageCacheCreateKey(xSize, ySize, colorA, colorB, type);
	Image retvalue = (Image) imageCacheImages.get(key);
	key = null;
	return (retvalue);
}

/**
 * Stores or replaces the image under the same key that ImageCacheGetImage looks up.
 */
public void ImageCachePutImage(Image imageObject, int xSize, int ySize, Color colorA, Color colorB, int type) {
	String key = ImageCacheCreateKey(xSize, ySize, colorA, colorB, type);
	
	imageCacheImages.put(key,imageObject);
	key=null;
}

/**
 * Maps the low four bits of an attribute char to a foreground colour, with 16 entries.
 */
private Color NWForeColorMap(char color) {
	Color retvalue = null;

	// For example, attribute 0x1F has low nibble 15, which gives white, and high nibble 1, which
	// NWBackColorMap maps to blue.
	switch (color & 0x0F) {
    	case 0:
		retvalue = Color.black;
		break;

	    case 1:
		retvalue = Color.blue;
		break;

	    case 2:
		retvalue = Color.green;
		break;

	    case 3:
		retvalue = Color.cyan;
		break;

	    case 4:
		retvalue = Color.red;
		break;

	    case 5:
		retvalue = Color.magenta;
		break;

	    case 6:
		retvalue = Color.lightGray;
		break;

	    case 7:
		retvalue = Color.lightGray;
		break;

	    case 8:
		retvalue = Color.gray;
		break;

	    case 9:
		retvalue = Color.blue.brighter();
		break;

	    case 10:
		retvalue = Color.green.brighter();
		break;

	    case 11:
		retvalue = Color.cyan.brighter();
		break;

	    case 12:
		retvalue = Color.red.brighter();
		break;

	    case 13:
		retvalue = Color.magenta.brighter();
		break;

	    case 14:
		retvalue = Color.yellow;
		break;

	    case 15:
		retvalue = Color.white;
		break;

	    default:
		retvalue = Color.lightGray;
		break;
	    }

	return (retvalue);
}

/**
 * Maps bits 4 to 7 of the attribute to the cell background. Only 0 to 7 have their own entries.
 */
private Color NWBackColorMap(char color) {
	Color retvalue = null;

	switch ((color & 0xF0) >> 4) {
	    case 0:
		retvalue = Color.black;
		break;

	    case 1:
		retvalue = Color.blue;
		break;

	    case 2:
		retvalue = Color.green;
		break;

	    case 3:
		retvalue = Color.cyan;
		break;

	    case 4:
		retvalue = Color.red;
		break;

	    case 5:
		retvalue = Color.magenta;
		break;

	    case 6:
		retvalue = Color.lightGray;
		break;

	    case 7:
		retvalue = Color.lightGray;
		break;

	    // High-nibble values 8 to 15 all fall through to light gray.
	    default:
		retvalue = Color.lightGray;
		break;
	    }

	return (retvalue);
}

/**
 * Decodes the byte buffer into charsDest as ISO-8859-1 with one read into the whole array. On an
 * I/O error it prints a message and leaves charsDest as the reader left it.
 */
private void TranslateBytesToChars(byte[] bytesSource, char[] charsDest) {

InputStreamReader inputReader=null;
ByteArrayInputStream bytesInputStream;

	try {
		bytesInputStream = new ByteArrayInputStream(bytesSource);
		inputReader      = new InputStreamReader(bytesInputStream, "ISO-8859-1");

		inputReader.read(charsDest, 0, charsDest.length);
		bytesInputStream.close();
		inputReader.close();
	}
	catch (IOException error) {
		System.out.println("InputStreamReader Exception" + error);
	}
		
	inputReader = null;
	bytesInputStream = null;
	return;
}


  	// Start the applet by creating and starting the screen and
  	// input threads.
  public void start() {
    // Both threads run this applet's run method, which tells them apart by comparing currentThread
    // with these fields.
    if (screenThread==null) {
    	screenThread=new Thread(this);
    	screenThread.start();
    }
    if (inputThread==null) {
    	inputThread=new Thread(this);
    	inputThread.start();
    }
  }

  	// The following method stops the threads.
  public void stop() {
    // Nothing is interrupted. Clearing the fields makes run's loop condition fail on its next
    // check, so the loop ends.
    if (screenThread!=null) 
		screenThread = null;
    if (inputThread!=null)
		inputThread = null;
  }

  /**
   * Sends at most one request per call. A set button flag wins over pending keys, checked in this
   * order: screen list, next, previous, title, emergency, font +, font -. Any other set flag waits
   * for the next poll.
   */
  public void ScreenInput() {
    if ( (screenInputBuffer.length()>0) || (nextScreenFlag == true) || (prevScreenFlag == true) || (scrListFlag == true) 
		|| (titleBarFlag == true) || (emergencyFlag == true) || (fontPlusFlag == true) || (fontMinusFlag == true)) {

		// Each branch builds its URL and clears its flag, so a click is sent once even if the
		// request then fails.
		if (scrListFlag == true) {
    	    try {
	    		screenOutputURL = new URL( getCodeBase().getProtocol(),
									    	getCodeBase().getHost(),
									    	getCodeBase().getPort(),
									    	scrListHandlerMethod);
	    	}
	    	catch(MalformedURLException e) {
	        	System.out.println("Bad URL:" + screenOutputURL.toString());
	    	}
			scrListFlag = false;
		}
		else if (nextScreenFlag == true) {
    	    try {
	    		screenOutputURL = new URL( getCodeBase().getProtocol(),
									    	getCodeBase().getHost(),
									    	getCodeBase().getPort(),
									    	nextScreenHandlerMethod);
	    	}
	    	catch(MalformedURLException e) {
	        	System.out.println("Bad URL:" + screenOutputURL.toString());
	    	}
			nextScreenFlag = false;
		}
		else if (prevScreenFlag == true) {
    	    try {
	    		screenOutputURL = new URL( getCodeBase().getProtocol(),
									    	getCodeBase().getHost(),
									    	getCodeBase().getPort(),
									    	prevScreenHandlerMethod);
	    	}
	    	catch(MalformedURLException e) {
	        	System.out.println("Bad URL:" + screenOutputURL.toString());
	    	}
			prevScreenFlag = false;
		}
		else if (titleBarFlag == true) {
    	    try {
	    		screenOutputURL = new URL( getCodeBase().getProtocol(),
									    	getCodeBase().getHost(),
									    	getCodeBase().getPort(),
									    	titleBarHandlerMethod);
	    	}
	    	catch(MalformedURLException e) {
	        	System.out.println("Bad URL:" + screenOutputURL.toString());
	    	}
			titleBarFlag = false;
		}
		else if (emergencyFlag == true) {
    	    try {
	    		screenOutputURL = new URL( getCodeBase().getProtocol(),
									    	getCodeBase().getHost(),
									    	getCodeBase().getPort(),
									    	emergencyHandlerMethod);
	    	}
	    	catch(MalformedURLException e) {
	        	System.out.println("Bad URL:" + screenOutputURL.toString());
	    	}
			emergencyFlag = false;
		}
		else if (fontPlusFlag == true) {
			// Opens the applet page at the next larger size in a new window sized for 80x25. For
			// fontLarger 13: width (13-5)*80+30 = 670, height (13+5)*25+30 = 480.
			int x = ((fontLarger - 5) * scrCols) + 30;
			int y = ((fontLarger + 5) * scrRows) + 30;
			String url = "window.open('/ServerScreens/NWSCRAPP/"+screenHandleString+"/FONT/"+fontLarger+"', '"+serverNameString+"_NWScreen_Applet"+fontLarger+"', 'width="+x+",height="+y+"')";
			// eval runs in the browser. The new window name includes the server name and the size,
			// and this window then closes itself. No HTTP request is sent on this path.
			window.eval(url);
			window.eval("window.close()");
			url=null;
			fontPlusFlag = false;
			screenOutputStream=null;
			screenOutputURL=null;
			return;
		}
		else if (fontMinusFlag == true) {
			// Same as font +, with a different width formula. For fontSmaller 11: width
			// (11-3)*80+30 = 670, height 16*25+30 = 430.
			int x = ((fontSmaller - 3) * scrCols) + 30;
			int y = ((fontSmaller + 5) * scrRows) + 30;
			String url = "window.open('/ServerScreens/NWSCRAPP/"+screenHandleString+"/FONT/"+fontSmaller+"', '"+serverNameString+"_NWScreen_Applet"+fontSmaller+"', 'width="+x+",height="+y+"')";
			window.eval(url);
			window.eval("window.close()");
			url=null;
			fontMinusFlag = false;
			screenOutputStream=null;
			screenOutputURL=null;
			return;
		}
		else {
			// Only the keys taken here are removed, so keys typed meanwhile wait for the next request.
			String keys = screenInputBuffer.toString();
		    try {
	    		screenOutputURL = new URL( getCodeBase().getProtocol(),
									    	getCodeBase().getHost(),
									    	getCodeBase().getPort(),
									    	screenHandlerOutputMethod +
									    	keys);

				screenInputBuffer.delete(0, keys.length());
	    	}
	    	catch(MalformedURLException e) {
	        	System.out.println("Bad URL:" + screenOutputURL.toString());
	    	}
		}

		// Opening the stream sends the GET. The response body is never read, and the stream is
		// closed right away.
		try {
    		screenOutputStream = screenOutputURL.openStream();
    	}
    	catch(IOException e) {
      		System.out.println("Error opening output stream." + screenOutputURL.toString());
			return;
    	}

    	if (screenOutputStream != null) {
      		try {
					screenOutputStream.close();
      		}
			catch(IOException e) {
	  			System.out.println("Error closing screen output stream.");
			}
	  		if (screenOutputStream!=null)
				screenOutputStream=null;
      	}
	if (screenOutputURL != null)
		screenOutputURL=null;
    }
  }

  /**
   * Fetches the whole screen from screenInputURL into readBytesBuffer and decodes it into
   * readCharsBuffer. Any connection or read error prints a message and returns without marking
   * data as received.
   */
  public void ScreenUpdate() {
	int bytesAvailable   = 0;
	InputStream screenInputStream = null;
	URLConnection screenInputURLConnection=null;

    if (screenInputURL != null) {
    	try {
			screenInputURLConnection = screenInputURL.openConnection();
    	}
    	catch(IOException e) {
      		System.out.println("Error opening URL connection. "+screenInputURL.toString());
			return;
    	}
    	if (screenInputURLConnection != null) {
			// Caching is turned off so every poll gets fresh screen contents rather than a cached
			// copy of the earlier reply.
			screenInputURLConnection.setUseCaches(false);
	    	try {
				screenInputURLConnection.connect();
    		}
	    	catch(IOException e) {
      			System.out.println("Error connecting URL connection. "+screenInputURL.toString());
				return;
    		}
      		try {
				screenInputStream = screenInputURLConnection.getInputStream();
      		}
			catch(IOException e) {
  				System.out.println("Error connecting URL connection. "+screenInputURL.toString());
				return;
			}
    	}

    	if (screenInputStream != null) {
      		try {
      	  		bytesAvailable=screenInputStream.available();
      		}
				catch(IOException e) {
	  			System.out.println("Error on getting avail.");
					try { screenInputStream.close(); } catch(IOException closeError) {}
					return;
				}
      		try {
				// Reads until the reply ends or 4096 bytes are held, as a reply may arrive in pieces.
				int bytesRead = 0, count;
				while (bytesRead < readBytesBuffer.length &&
				       (count = screenInputStream.read(readBytesBuffer, bytesRead, readBytesBuffer.length - bytesRead)) > 0)
					bytesRead += count;
	    	}
	 		catch(IOException e) {
	  			System.out.println("Error reading.");
				try { screenInputStream.close(); } catch(IOException closeError) {}
				return;
	 		}

			// Decodes one char per byte (ISO-8859-1), so codes 128-255 reach NWCharDraw; bytes past
			// those read in this call keep their values from the last read.
			TranslateBytesToChars(readBytesBuffer, readCharsBuffer);

			// Setting this lets paint start drawing, even if the reply was shorter than expected.
			screenInputReceived = true;

      		try {
				screenInputStream.close();
      		}
			catch(IOException e) {
	  			System.out.println("Error closing screen input stream.");
			}
	  		if (screenInputStream!=null)
	      		screenInputStream=null;
      	}
	if (screenInputURLConnection != null)
		screenInputURLConnection=null;
    }
  }

  /**
   * Both threads enter here. The screen thread does one fetch and a focus-grabbing repaint, then
   * polls: send input, fetch, sleep 100 ms, repaint. The input thread sends one batch of input and
   * ends.
   */
  public void run() {
    if (Thread.currentThread()==screenThread) {
		// Fetches once before the loop so the first paint has a header and cells to parse.
		ScreenUpdate();
        getFocusFlag = true;
        updatePaintEvent = true;
	    repaint();
	
	    // The loop runs until stop clears screenThread; ScreenInput and ScreenUpdate run in strict
	    // turn on this one thread.
	    while(Thread.currentThread()==screenThread) {
			ScreenInput();
	        ScreenUpdate();

    		try {
				// Roughly ten polls a second, plus the time each request takes.
				Thread.sleep(100);
			}
			catch (InterruptedException e){}

	        // Marks the repaint as coming from the poll, so paint redraws only the cells that
	        // changed.
	        updatePaintEvent = true;
	   	    repaint();
    	}
    }
    else if (Thread.currentThread()==inputThread) {
    	ScreenInput();
	}
  }

  /**
   * Calls paint directly instead of the default update, which would clear the applet to the
   * background first and erase cells that paint does not redraw.
   */
  public void update(Graphics g) {
	paint(g);
  }

  /**
   * Draws the cell glyph c at the cell whose top-left is (xUL, yUL+2). Ordinary chars go through
   * drawChars on the baseline yUL+fontHeight, and the listed codes are drawn by hand with lines,
   * wedges or fills in the current colour.
   */
  public void NWCharDraw(Graphics g, char c, char[] buf, int bufOffset, int xUL, int yUL) {

  switch (c) {
    // A zero char is stored back as a space in the buffer and then falls through to be drawn like
    // any other char.
    case 0:  buf[bufOffset]=' ';
    default:
		g.drawChars(buf, bufOffset, 1, xUL, yUL+fontHeight);
		break; 
    case 16: drawRightWedge(g, xUL,yUL); break;
    case 17: drawLeftWedge(g, xUL,yUL); break;
    case 30: drawUpWedge(g, xUL,yUL); break;
    case 31: drawDownWedge(g, xUL,yUL); break;
    // The shaded tiles take the cell's own background (attribute at bufOffset+1) as their first
    // colour and the current foreground as their second.
    case 176: drawTilePattern(g, xUL, yUL+2, (NWBackColorMap(buf[bufOffset+1])), g.getColor()); break;
    case 178: drawFullTile(g, xUL, yUL+2, (NWBackColorMap(buf[bufOffset+1])), g.getColor()); break;
    // Single and double lines that cross the whole cell are centred: vertical ones at half the
    // font width, horizontal ones at half the font height.
    case 179: drawVertLine(g, (xUL+(fontWidth/2)), yUL, fontHeight); break;
    case 180: drawRightTBar(g, xUL, yUL); break;
    case 183: drawDoubleToSingleUpperRightCorner(g, xUL, yUL); break;
    case 185: drawDBLRightTBar(g, xUL, yUL); break;
    case 186: drawDBLVertLine(g, (xUL+(fontWidth/2)), yUL, fontHeight); break;
    // Corner helpers take the centre point of the cell, not its corner.
    case 187: drawDBLUpperRightCorner(g, (xUL+(fontWidth/2)), (yUL+(fontHeight/2))); break;
    case 188: drawDBLLowerRightCorner(g, (xUL+(fontWidth/2)), (yUL+(fontHeight/2))); break;
    case 191: drawUpperRightCorner(g, (xUL+(fontWidth/2)), (yUL+(fontHeight/2))); break;
    case 192: drawLowerLeftCorner(g, (xUL+(fontWidth/2)), (yUL+(fontHeight/2))); break;
    case 195: drawLeftTBar(g, xUL, yUL); break;
    case 196: drawHorzLine(g, xUL, (yUL+(fontHeight/2)), fontWidth); break;
    case 199: drawDoubleToSingleLeftTBar(g, xUL, yUL); break;
    case 200: drawDBLLowerLeftCorner(g, (xUL+(fontWidth/2)), (yUL+(fontHeight/2))); break;
    case 201: drawDBLUpperLeftCorner(g, (xUL+(fontWidth/2)), (yUL+(fontHeight/2))); break;
    case 202: drawDBLUpTBar(g, xUL, yUL); break;
    case 204: drawDBLLeftTBar(g, xUL, yUL); break;
    case 205: drawDBLHorzLine(g, xUL, (yUL+(fontHeight/2)), fontWidth); break;
    case 210: drawSingleToDoubleDownTBar(g, xUL, yUL); break;
    case 214: drawDoubleToSingleUpperLeftCorner(g, xUL, yUL); break;
    case 217: drawLowerRightCorner(g, (xUL+(fontWidth/2)), (yUL+(fontHeight/2))); break;
    case 218: drawUpperLeftCorner(g, (xUL+(fontWidth/2)), (yUL+(fontHeight/2))); break;
    case 219: drawBlock(g, xUL, (yUL+2)); break;
    }
  }

  /**
   * Draws or erases a '_' cursor. With state false it erases only when the cursor is shown. With
   * state true each call flips it, drawing in white when off and overdrawing in black when on, so
   * it blinks once per poll. cursorX 0 draws nothing.
   */
  public void UpdateCursor(Graphics g, boolean state, int cursorY, int cursorX) {
    if (state==false && cursorState==CURSOR_ON) {
      g.setColor(Color.black);
      g.drawChars(cursorBuffer, 0, 1, lastCursorX, lastCursorY);
      cursorState=CURSOR_OFF;
    }
    else if (cursorX==0) {
      return;
    }
    else {
      switch (cursorState) {
	case CURSOR_OFF: {  
	  // Example: cursorX 10 and fontWidth 7 give x = 71; cursorY 5, fontHeight 15 and
	  // buttonRowHeight 24 give y = 97, two pixels above the bottom of screen row 4.
	  lastCursorX=1+cursorX*fontWidth;
	  lastCursorY=(cursorY*fontHeight)-2+buttonRowHeight;
	  g.setColor(Color.white);
	  g.drawChars(cursorBuffer, 0, 1, lastCursorX, lastCursorY);
	  cursorState=CURSOR_ON;
	  break;
	}
	case CURSOR_ON: {
	  g.setColor(Color.black);
	  g.drawChars(cursorBuffer, 0, 1, lastCursorX, lastCursorY);
	  cursorState=CURSOR_OFF;
	  break;
	}
      }    
    }
  }

  /**
   * Parses the decimal number between screenDataOffset and the next '/', and leaves the offset
   * just past that '/'. For "3/1234/..." the first call returns 3 with the offset at 2, and the
   * second returns 1234 with the offset at 7. A missing '/' runs off the buffer, and non-digits
   * make parseInt throw.
   */
  public int ReadScreenDataItem() {
	int startIndex=screenDataOffset;
	String itemText;

    while (readCharsBuffer[screenDataOffset]!='/')
       	screenDataOffset++;
    screenDataOffset++;
    itemText = new String(readCharsBuffer, startIndex, screenDataOffset-startIndex-1);
    startIndex = Integer.parseInt(itemText);
	itemText = null;
	return (startIndex);
  }

  /**
   * Renders the latest reply. The header is four '/'-terminated numbers: handle, time signature,
   * cursor row, cursor column. Then come 2000 cells as char/attribute pairs. Only cells that
   * differ from screenBuffer are redrawn, unless AWT asked for a full repaint.
   */
  public void paint(Graphics g) { 
    int 	j=0;
    int		k=0;
    int 	newScreenHandle=0;
    int 	cursorY=0;
    int 	cursorX=0;
    int		screenHeight=0;

    // Nothing has been fetched yet, so there is nothing to parse.
    if (screenInputReceived==false)
      return;

    // Runs on the first paint only: font metrics need a Graphics object, so the cell size and
    // button widths are settled here.
    if (fontWidth==0) {
          fontWidth	 = g.getFontMetrics().charWidth('A');
          fontHeight = g.getFontMetrics().getHeight();

		  buttonRowHeight = scrListButton.getSize().height;
		if (buttonRowWidth == 0) {
		  // Stretches Font + and Font - to share whatever width the 80 columns leave after the
		  // five fixed buttons, with Font - moved to follow Font +.
		  buttonRowWidth = (fontWidth*scrCols) - prevButton.getSize().width - nextButton.getSize().width - scrListButton.getSize().width - titleButton.getSize().width - emergencyButton.getSize().width;
		  fontPlusButton.setSize(buttonRowWidth/2, buttonRowHeight);
		  fontMinusButton.setLocation(fontPlusButton.getLocation().x + (buttonRowWidth / 2), fontMinusButton.getLocation().y);
		  fontMinusButton.setSize((buttonRowWidth/2)+2, buttonRowHeight);
		}
    }
    // Cells are normally one font height tall. The last row gets one extra pixel, below.
    screenHeight=fontHeight;

    screenDataOffset=0;

	// Each paint re-parses the header from offset 0, so the reply must start with these items in
	// this order.
	newScreenHandle=ReadScreenDataItem();
    timeSignature=ReadScreenDataItem();

    // A zero time signature means no text screen is available. A notice is painted and the handle
    // is recorded, but screenBuffer and the cursor are left alone.
    if (timeSignature==0) {
	  g.setColor(Color.black);
	  g.fillRect(0,buttonRowHeight+1,(scrCols*fontWidth),(scrRows*fontHeight));
	  g.setColor(Color.white);
	  g.drawString("A Server GUI Screen is currently active.", 50, 100);
	  g.drawString("This screen is not available through this applet.", 50, 100+(fontHeight*2));
      if (screenHandle==0 || screenHandle!=newScreenHandle) {
		screenHandle = newScreenHandle;
		screenHandleString = Integer.toString(screenHandle);
      }
	  return;
    }

	// The cursor row is shifted by one because UpdateCursor places its baseline at the bottom of
	// the row above the index it receives.
	cursorY=ReadScreenDataItem()+1;
	cursorX=ReadScreenDataItem();

    // A new handle means a different screen. Starting from an empty buffer makes most cells differ
    // from the new data and get drawn, and the old cursor is erased.
    if (screenHandle==0 || screenHandle!=newScreenHandle) {
      screenBuffer     = new char[4096];
      screenHandle     = newScreenHandle;
	  screenHandleString = Integer.toString(screenHandle);
      UpdateCursor(g, false, cursorY, cursorX);
    }

	if (getFocusFlag==true) {
	    requestFocus();
		getFocusFlag=false;
	}

    for (int i=0;i<scrRows;i++) {
    // The bottom row gets one more pixel of fill so no line is left unpainted under it.
    if (i==scrRows-1)
      screenHeight++;
      for (j=0;j<scrCols;j++) {
	    // Example: row 2, column 5 gives k = 2*80*2 + 5*2 = 330. The glyph is at
	    // screenDataOffset+330 and its attribute at +331, and the cell's x is 1+5*fontWidth.
	    k=(i*scrCols*2)+(j*2);
	    // For a repaint not from the poll, the whole cell is restored from screenBuffer first,
	    // since AWT may have cleared it.
	    if (updatePaintEvent==false) {
	    	g.setColor(NWBackColorMap(screenBuffer[k+1]));
	    	g.fillRect(1+(j*fontWidth), (i*fontHeight)+buttonRowHeight, fontWidth, screenHeight);
	    	g.setColor(NWForeColorMap(screenBuffer[k+1]));
			NWCharDraw(g, screenBuffer[k], screenBuffer, k, (1+j*fontWidth), (i*fontHeight-2)+buttonRowHeight);
		}
	    if (screenBuffer[k]!=readCharsBuffer[screenDataOffset+k] || screenBuffer[k+1]!=readCharsBuffer[screenDataOffset+k+1]) {
	    	// If the attribute changed, the new background fills the cell, erasing the old glyph,
	    	// and both chars are copied.
	    	if (screenBuffer[k+1]!=readCharsBuffer[screenDataOffset+k+1]) {
				g.setColor(NWBackColorMap(readCharsBuffer[screenDataOffset+k+1]));
				g.fillRect(1+(j*fontWidth), (i*fontHeight)+buttonRowHeight, fontWidth, screenHeight);
				screenBuffer[k] = readCharsBuffer[screenDataOffset+k];
				screenBuffer[k+1] = readCharsBuffer[screenDataOffset+k+1];
		    }
		    else if (screenBuffer[k]!=readCharsBuffer[screenDataOffset+k] && screenBuffer[k+1]==readCharsBuffer[screenDataOffset+k+1]) {
				g.setColor(NWBackColorMap(readCharsBuffer[screenDataOffset+k+1]));
				NWCharDraw(g, screenBuffer[k], screenBuffer, k, (1+j*fontWidth), (i*fontHeight-2)+buttonRowHeight);
				screenBuffer[k] = readCharsBuffer[screenDataOffset+k];
		    }
			// Both branches end by drawing the now-current glyph in its foreground colour.
			g.setColor(NWForeColorMap(screenBuffer[k+1]));
			NWCharDraw(g, screenBuffer[k], screenBuffer, k, (1+j*fontWidth), (i*fontHeight-2)+buttonRowHeight);
	    }
	}
    }
	// Reset so the next paint counts as a full repaint unless the poll sets the flag again.
	updatePaintEvent=false;
    // Called once per paint, so the cursor flips on every paint.
    UpdateCursor(g, true, cursorY, cursorX);

    return;
  }

  /**
   * Each button only sets a flag. The polling thread does the request, so the event thread never
   * waits on the network.
   */
  public void actionPerformed(ActionEvent e){
	if (e.getActionCommand().equals("Screen List")) {
	    scrListFlag = true;
	}
	else if (e.getActionCommand().equals("<<")) {
	    prevScreenFlag = true;
	}
	else if (e.getActionCommand().equals(">>")) {
	    nextScreenFlag = true;
	}
	else if (e.getActionCommand().equals("Title Bar")) {
	    titleBarFlag = true;
	}
	else if (e.getActionCommand().equals("Emergency Console")) {
	    emergencyFlag = true;
	}
	else if (e.getActionCommand().equals("Font +")) {
	    fontPlusFlag = true;
	}
	else if (e.getActionCommand().equals("Font -")) {
	    fontMinusFlag = true;
	}
	// Takes focus back from the button so the next keys reach the key listeners.
	requestFocus();
  }

  /**
   * Encodes a typed char as URL escapes "%<char hex>%<modifier hex>". Plain 'a' gives "%61%00",
   * Shift+'A' gives "%41%01" (SHIFT_MASK 1), and Ctrl+C (char 0x03) gives "%03%04".
   */
  public void keyTyped(KeyEvent KE) {
	char keyTypedChar=KE.getKeyChar();
	int modifier=KE.getModifiers();
	// Control is sent to the server as the meta bit.
   	if ((modifier & KeyEvent.CTRL_MASK) != 0) {
	    // Control and meta here are CTRL_MASK 2 and META_MASK 4, so Ctrl alone becomes modifier 4.
	    modifier = modifier - KeyEvent.CTRL_MASK;
	    modifier = modifier + KeyEvent.META_MASK;
	}
	// The KeyEvent codes for space, backspace, enter and escape equal those chars' values, so this
	// switch on the typed char catches them and sends them as fixed sequences.
	switch (keyTypedChar) {
		case KeyEvent.VK_SPACE:
		    screenInputBuffer.append("%20%" + '0' +  Integer.toHexString(modifier));
		    return;
		case KeyEvent.VK_BACK_SPACE:
		    screenInputBuffer.append("%01%04%" + '0' +  Integer.toHexString(modifier));
		    return;
		case '\r':
		case KeyEvent.VK_ENTER:
		    screenInputBuffer.append("%01%02%" + '0' +  Integer.toHexString(modifier));
		    return;
	 	case KeyEvent.VK_ESCAPE:
		    screenInputBuffer.append("%01%03%" + '0' +  Integer.toHexString(modifier));
		    return;
		// A typed '/' is sent as "%04" plus the modifier rather than as its own hex code.
		case KeyEvent.VK_SLASH:
		    screenInputBuffer.append("%04%" + '0' +  Integer.toHexString(modifier));
		    return;
		default:
		    break;
	}
	if (modifier!=0) {
		// Some modifier key is down. Pad single-digit codes with a leading zero.
		if (keyTypedChar<'\u0010')
	    	screenInputBuffer.append("%" + '0' + Integer.toHexString(keyTypedChar) + "%" + '0' +  Integer.toHexString(modifier));
		else
	    	screenInputBuffer.append("%" + Integer.toHexString(keyTypedChar) + "%" + '0' +  Integer.toHexString(modifier));
	} else {
	    // A char with no modifier always ends in "%00". The char code is not zero-padded here.
	    screenInputBuffer.append("%" + Integer.toHexString(keyTypedChar) + "%00");
	}
  }

  /**
   * Handles keys that produce no typed char (function, navigation, Insert, Delete, Tab) as "%01"
   * or "%02" sequences. Keys that only break out of the switch send nothing from here; some of
   * them, such as space and backspace, are sent by keyTyped.
   */
  public void keyPressed(KeyEvent KE) {
	int keytypeCode=KE.getKeyCode();
	int keyModifiers=KE.getModifiers();
	int modifier=keyModifiers;
	
	// Control is sent to the server as the meta bit.
   	if ((keyModifiers & KeyEvent.CTRL_MASK) != 0) {
	    modifier = modifier - KeyEvent.CTRL_MASK;
	    modifier = modifier + KeyEvent.META_MASK;
	}

	// Keys with no key code are ignored before the switch.
	if (keytypeCode==KeyEvent.VK_UNDEFINED)
		return;
	switch (keytypeCode) {
	    case KeyEvent.VK_JAPANESE_ROMAN:
		break;
	    case KeyEvent.VK_FINAL:
		break;
	    case KeyEvent.VK_JAPANESE_HIRAGANA:
		break;
	    case KeyEvent.VK_JAPANESE_KATAKANA:
		break;
	    // F5 is missing from this group and lands in the empty default at the end, so it sends
	    // nothing.
	    case KeyEvent.VK_F1:
	    case KeyEvent.VK_F2:
	    case KeyEvent.VK_F3:
	    case KeyEvent.VK_F4:
	    case KeyEvent.VK_F6:
	    case KeyEvent.VK_F7:
	    case KeyEvent.VK_F8:
	    case KeyEvent.VK_F9:
	    case KeyEvent.VK_F10:
	    case KeyEvent.VK_F11:
	    case KeyEvent.VK_F12:
			// VK_F1 is 112, so this maps F1 to F12 onto 1 to 12.
			keytypeCode -= 111;
		    screenInputBuffer.append("%02");
	 	   // Shift adds 10, Ctrl 20 and Alt 30. For example, Shift+F3 gives 13, sent as
	 	   // "%02%0d%01"; Ctrl+F2 gives 22, sent as "%02%16%04".
	 	   if ((keyModifiers & KeyEvent.SHIFT_MASK)!=0)
				keytypeCode += 10;
	  	  if ((keyModifiers & KeyEvent.CTRL_MASK)!=0)
				keytypeCode+= 20;
	  	  if ((keyModifiers & KeyEvent.ALT_MASK)!=0)
				keytypeCode+= 30;

	    	// Values below 16 are padded with a zero so each escape has two hex digits.
	    	if (keytypeCode<16) {
		   		screenInputBuffer.append("%" + '0' + Integer.toHexString(keytypeCode));
			} else {
			    screenInputBuffer.append("%" + Integer.toHexString(keytypeCode));
			}
	    	screenInputBuffer.append("%" + '0' +  Integer.toHexString(modifier));
		return;
	    // Lock keys are dropped without sending anything.
	    case KeyEvent.VK_SCROLL_LOCK:
	    case KeyEvent.VK_CAPS_LOCK:
	    case KeyEvent.VK_NUM_LOCK:
		return;
	    case KeyEvent.VK_DELETE:
			screenInputBuffer.append("%01%05%" + '0' +  Integer.toHexString(modifier));
		return;
	    case KeyEvent.VK_PRINTSCREEN:
		break;
	    case KeyEvent.VK_INSERT:
			screenInputBuffer.append("%01%06%" + '0' +  Integer.toHexString(modifier));
			return;
	    case KeyEvent.VK_HELP:
		break;
	    case KeyEvent.VK_META:
		break;
	    case KeyEvent.VK_BACK_QUOTE:
		break;
	    case KeyEvent.VK_QUOTE:
		break;
	    case KeyEvent.VK_BEGIN:
		break;
	    case KeyEvent.VK_AMPERSAND:
		break;
	    case KeyEvent.VK_ASTERISK:
		break;
	    case KeyEvent.VK_EXCLAMATION_MARK:
		break;
	    case KeyEvent.VK_BACK_SPACE:
		break;
	    case KeyEvent.VK_TAB:
		screenInputBuffer.append("%09%" + '0' +  Integer.toHexString(modifier));
		// Tab can move AWT focus away, so the next paint asks for focus again.
		getFocusFlag=true;
		return;
	    case KeyEvent.VK_CANCEL:
		break;
	    case KeyEvent.VK_CLEAR:
		break;
	    case KeyEvent.VK_SHIFT:
		break;
	    case KeyEvent.VK_CONTROL:
		break;
	    case KeyEvent.VK_ALT:
		break;
	    case KeyEvent.VK_PAUSE:
		break;
	    case KeyEvent.VK_ESCAPE:
		break;
	    case KeyEvent.VK_SPACE:
		break;
	    // Navigation keys send "%01" plus a fixed code and the modifier, for example a plain Page
	    // Up gives "%01%0D%00".
	    case KeyEvent.VK_PAGE_UP:
	    screenInputBuffer.append("%01%0D%" + '0' +  Integer.toHexString(modifier));
		return;
	    case KeyEvent.VK_PAGE_DOWN:
	    screenInputBuffer.append("%01%0E%" + '0' +  Integer.toHexString(modifier));
		return;
	    case KeyEvent.VK_END:
	    screenInputBuffer.append("%01%0C%" + '0' +  Integer.toHexString(modifier));
		return;
	    case KeyEvent.VK_HOME:
	    screenInputBuffer.append("%01%0B%" + '0' +  Integer.toHexString(modifier));
		return;
	    case KeyEvent.VK_LEFT:
	    screenInputBuffer.append("%01%0A%" + '0' +  Integer.toHexString(modifier));
		return;
	    case KeyEvent.VK_UP:
	    screenInputBuffer.append("%01%07%" + '0' +  Integer.toHexString(modifier));
		return;
	    case KeyEvent.VK_RIGHT:
	      screenInputBuffer.append("%01%09%" + '0' +  Integer.toHexString(modifier));
			return;
	    case KeyEvent.VK_DOWN:
	    screenInputBuffer.append("%01%08%" + '0' +  Integer.toHexString(modifier));
		return;
	    case KeyEvent.VK_F5:
	    default:
	}
  }


  /**
   * Releases send nothing; all input is encoded on press or type.
   */
  public void keyReleased(KeyEvent KE) {
  }

	/**
	 * drawLine includes both end points, so a line of width w covers w+1 pixels. The box-drawing
	 * helpers below rely on this.
	 */
	public void drawHorzLine(Graphics gHandle, int x, int y, int width) {

		gHandle.drawLine(x, y, x + width, y);

	}

	public void drawVertLine(Graphics gHandle, int x, int y, int height) {

		gHandle.drawLine(x, y, x, y + height);

	}

	/**
	 * The four single-line corners take the cell centre and draw half-cell arms from it, right or
	 * left and down or up.
	 */
	public void drawUpperLeftCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX, callerY, fontWidth / 2);
			drawVertLine(gHandle, callerX, callerY, fontHeight / 2);

	}

	public void drawUpperRightCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX - (fontWidth / 2), callerY, fontWidth / 2);

			drawVertLine(gHandle, callerX, callerY, fontHeight / 2);

	}

	public void drawLowerLeftCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX, callerY, fontWidth / 2);

			drawVertLine(gHandle, callerX, callerY - (fontHeight / 2), fontHeight / 2);

	}

	public void drawLowerRightCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX - (fontWidth / 2), callerY, fontWidth / 2);

			drawVertLine(gHandle, callerX, callerY - (fontHeight / 2), fontHeight / 2);

	}

	/**
	 * T-bars take the cell's top-left corner: a line down the whole cell at its centre column,
	 * with a half arm to one side at mid-height.
	 */
	public void drawDoubleToSingleLeftTBar(Graphics gHandle, int callerX, int callerY) {

			drawDBLVertLine(gHandle, callerX + (fontWidth / 2), callerY, fontHeight);

			drawHorzLine(gHandle, callerX + 1 + (fontWidth / 2), callerY + (fontHeight / 2), (fontWidth / 2) - 1);

	}

	public void drawLeftTBar(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX + (fontWidth / 2), callerY + (fontHeight / 2), (fontWidth / 2));

			drawVertLine(gHandle, callerX + (fontWidth / 2), callerY, fontHeight);

	}

	public void drawRightTBar(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX, callerY + (fontHeight / 2), (fontWidth / 2));

			drawVertLine(gHandle, callerX + (fontWidth / 2), callerY, fontHeight);

	}

	/**
	 * Double lines are two single lines one pixel either side of the given coordinate, leaving a
	 * one-pixel gap.
	 */
	public void drawDBLHorzLine(Graphics gHandle, int callerX, int callerY, int width) {

			gHandle.drawLine(callerX, callerY - 1, callerX + width, callerY - 1);

			gHandle.drawLine(callerX, callerY + 1, callerX + width, callerY + 1);

	}

	public void drawDBLVertLine(Graphics gHandle, int callerX, int callerY, int height) {

			gHandle.drawLine(callerX - 1, callerY, callerX - 1, callerY + height);

			gHandle.drawLine(callerX + 1, callerY, callerX + 1, callerY + height);

	}

	/**
	 * Double corners take the cell centre. The outer line of each pair is one pixel longer and the
	 * inner one pixel shorter, so the two strokes turn the corner without crossing.
	 */
	public void drawDBLUpperLeftCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX - 1, callerY - 1, (fontWidth / 2) + 1);

			drawHorzLine(gHandle, callerX + 1, callerY + 1, (fontWidth / 2) - 1);

			drawVertLine(gHandle, callerX - 1, callerY, fontHeight / 2);

			drawVertLine(gHandle, callerX + 1, callerY + 1, (fontHeight / 2) - 1);

	}

	public void drawDBLUpperRightCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX - (fontWidth / 2), callerY - 1, (fontWidth / 2) + 1);

			drawHorzLine(gHandle, callerX - (fontWidth / 2), callerY + 1, (fontWidth / 2) - 1);

			drawVertLine(gHandle, callerX - 1, callerY + 1, (fontHeight / 2) - 1);

			drawVertLine(gHandle, callerX + 1, callerY - 1, (fontHeight / 2) + 1);

	}

	public void drawDBLLowerLeftCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX + 1, callerY - 1, (fontWidth / 2) - 1);

			drawHorzLine(gHandle, callerX - 1, callerY + 1, (fontWidth / 2) + 1);

			drawVertLine(gHandle, callerX - 1, callerY - (fontHeight / 2), fontHeight / 2);

			drawVertLine(gHandle, callerX + 1, callerY - (fontHeight / 2), (fontHeight / 2) - 1);

	}

	public void drawDBLLowerRightCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX - (fontWidth / 2), callerY - 1, (fontWidth / 2) - 1);

			drawHorzLine(gHandle, callerX - (fontWidth / 2), callerY + 1, (fontWidth / 2) + 1);

			drawVertLine(gHandle, callerX - 1, callerY - (fontHeight / 2), (fontHeight / 2) - 1);

			drawVertLine(gHandle, callerX + 1, callerY - (fontHeight / 2), (fontHeight / 2) + 1);

	}

	/**
	 * The double line across the bottom runs the full width, while the upper one is split around
	 * the two verticals that rise from it to the top of the cell.
	 */
	public void drawDBLUpTBar(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX, callerY + (fontHeight / 2) + 1, fontWidth);

			drawHorzLine(gHandle, callerX, callerY + (fontHeight / 2) - 1, (fontWidth / 2) - 1);

			drawHorzLine(gHandle, callerX + (fontWidth / 2) + 1, callerY + (fontHeight / 2) - 1, (fontWidth / 2) - 1);

			drawVertLine(gHandle, callerX + (fontWidth / 2) - 1, callerY, (fontHeight / 2) - 1);

			drawVertLine(gHandle, callerX + (fontWidth / 2) + 1, callerY, (fontHeight / 2) - 1);

	}

	/**
	 * Single line across the middle with a double line going down from it to the bottom of the
	 * cell.
	 */
	public void drawSingleToDoubleDownTBar(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX, callerY + (fontHeight / 2), fontWidth);

			drawVertLine(gHandle, callerX + (fontWidth / 2) - 1, callerY + (fontHeight / 2), fontHeight / 2);

			drawVertLine(gHandle, callerX + (fontWidth / 2) + 1, callerY + (fontHeight / 2), fontHeight / 2);

	}

	public void drawDoubleToSingleUpperLeftCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX + (fontWidth / 2) - 1, callerY + (fontHeight / 2), (fontWidth / 2) + 1);

			drawVertLine(gHandle, callerX + (fontWidth / 2) - 1, callerY + (fontHeight / 2), fontHeight / 2);

			drawVertLine(gHandle, callerX + (fontWidth / 2) + 1, callerY + (fontHeight / 2), fontHeight / 2);

	}

	public void drawDoubleToSingleUpperRightCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX, callerY + (fontHeight / 2), (fontWidth / 2) + 1);

			drawVertLine(gHandle, callerX + (fontWidth / 2) - 1, callerY + (fontHeight / 2), fontHeight / 2);

			drawVertLine(gHandle, callerX + (fontWidth / 2) + 1, callerY + (fontHeight / 2), fontHeight / 2);

	}

	public void drawDBLLeftTBar(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX + (fontWidth / 2) + 1, callerY + (fontHeight / 2) - 1, (fontWidth / 2) - 1);

			drawHorzLine(gHandle, callerX + (fontWidth / 2) + 1, callerY + (fontHeight / 2) + 1, (fontWidth / 2) - 1);

			drawVertLine(gHandle, callerX + (fontWidth / 2) - 1, callerY, fontHeight);

			drawVertLine(gHandle, callerX + (fontWidth / 2) + 1, callerY, (fontHeight / 2) - 1);

			drawVertLine(gHandle, callerX + (fontWidth / 2) + 1, callerY + (fontHeight / 2) + 1, (fontHeight / 2) - 1);

	}

	public void drawDBLRightTBar(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX, callerY + (fontHeight / 2) - 1, (fontWidth / 2) - 1);

			drawHorzLine(gHandle, callerX, callerY + (fontHeight / 2) + 1, (fontWidth / 2) - 1);

			drawVertLine(gHandle, callerX + (fontWidth / 2) - 1, callerY, (fontHeight / 2) - 1);

			drawVertLine(gHandle, callerX + (fontWidth / 2) - 1, callerY + (fontHeight / 2) + 1, (fontHeight / 2) - 1);

			drawVertLine(gHandle, callerX + (fontWidth / 2) + 1, callerY, fontHeight);

	}

	/**
	 * Fills the cell from the given top-left point in the current colour.
	 */
	public void drawBlock(Graphics g, int UpperXCoord, int UpperYCoord){
	    g.fillRect(UpperXCoord, UpperYCoord, fontWidth, fontHeight);

		return;
	}

	/**
	 * Fans lines from one apex two pixels below the top to each pixel along the bottom, making a
	 * filled triangle that points up. With fontWidth 7, the apex is at x+3 and lines reach x+1 to
	 * x+5.
	 */
	public void drawUpWedge(Graphics g, int UpperXCoord, int UpperYCoord) {

    	int TopX;
    	int LowerLeftX;
    	int LowerY;
    	int WedgeWidth;

	    // For even widths the apex moves one pixel left, as the 1 to fontWidth-2 base is then
	    // centred on the left of the two middle columns.
	    if ((fontWidth & 1) == 0)
			TopX=UpperXCoord+(fontWidth/2)-1;
		else
			TopX=UpperXCoord+(fontWidth/2);
    	LowerLeftX=UpperXCoord+1;
    	LowerY=UpperYCoord+fontHeight-2;
    	WedgeWidth=fontWidth-2;
    	for (int i=0;i<WedgeWidth;i++) {
			g.drawLine(TopX, UpperYCoord+2, LowerLeftX+i, LowerY);
    	}
		return;
	}

	/**
	 * Mirror of drawUpWedge: the apex is near the bottom and the fan spreads along a line two
	 * pixels below the top, so the triangle points down.
	 */
	public void drawDownWedge(Graphics g, int UpperXCoord, int UpperYCoord) {
    	int TopX;
    	int TopY;
    	int LowerX;
    	int WedgeWidth;

	    if ((fontWidth & 1) == 0)
			TopX=UpperXCoord+(fontWidth/2)-1;
		else
			TopX=UpperXCoord+(fontWidth/2);
	    TopY=UpperYCoord+fontHeight-2;
    	LowerX=UpperXCoord+1;

	    WedgeWidth=fontWidth-2;
    	for (int i=0;i<WedgeWidth;i++) {
			g.drawLine(TopX, TopY, LowerX+i, UpperYCoord+2);
    	}
		return;
	}

	/**
	 * Draws fontWidth-4 vertical strokes starting two pixels in from the left, each one pixel
	 * further right and two pixels taller, centred on mid-height, so the triangle points left.
	 * With fontWidth 8 the strokes cover 2, 4, 6 and 8 pixels.
	 */
	public void drawLeftWedge(Graphics g, int UpperXCoord, int UpperYCoord) {
    	int XOffset=2;
    	int YOffset=fontHeight/2;
    	int YVert=1;
    	int MiddleWedgeWidth=fontWidth-4;

	    for (int i=0;i<MiddleWedgeWidth;i++) {
    	  	drawVertLine(g, UpperXCoord+XOffset, UpperYCoord+YOffset, YVert);
    		XOffset++;
    	  	YOffset--;
	      	YVert=YVert+2;
    	}
		return;
	}

	/**
	 * Same construction starting at fontWidth-2 and stepping left, so the widest stroke is on the
	 * left and the triangle points right.
	 */
	public void drawRightWedge(Graphics g, int UpperXCoord, int UpperYCoord) {
    	int XOffset=fontWidth-2;
    	int YOffset=fontHeight/2;
    	int YVert=1;
    	int MiddleWedgeWidth=fontWidth-4;

	    for (int i=0;i<MiddleWedgeWidth;i++) {
    	  	drawVertLine(g, UpperXCoord+XOffset, UpperYCoord+YOffset, YVert);
    		XOffset--;
    	  	YOffset--;
	      	YVert=YVert+2;
    	}
		return;
	}

	/**
	 * Draws a cell shaded with c2 diagonals on a c1 ground. The image is built once per size and
	 * colour pair, cached, and reused for every later cell with the same values.
	 */
	public void drawTilePattern(Graphics g, int UpperXCoord, int UpperYCoord, Color c1, Color c2){
	Graphics imageGraphics;
	Image imageTileBuffer;

		// The cache key includes both colours, so each background and foreground pair gets its own
		// image.
		imageTileBuffer = ImageCacheGetImage(fontWidth, fontHeight, c1, c2, TILE_IMAGE);
		if (imageTileBuffer == null) {
			// If the canvas cannot make an image, the cell is left as already painted.
			imageTileBuffer = imageCanvas.createImage(fontWidth, fontHeight);
			if (imageTileBuffer == null) {
				// no offscreen image available
				return;
			}
			imageGraphics = imageTileBuffer.getGraphics();
			imageGraphics.setColor(c1);
			imageGraphics.setClip(0, 0, fontWidth, fontHeight);
			imageGraphics.fillRect(0, 0, fontWidth, fontHeight);
			imageGraphics.setColor(c2);
			// The clip is one pixel narrower for the stripes, so the last column keeps colour c1.
			imageGraphics.setClip(0, 0, fontWidth-1, fontHeight);
			// The lines run from (topX, 0) to (0, leftY), so every second anti-diagonal (x+y = 1,
			// 3, ..., 27) gets drawn. This covers cells up to 28 pixels across the diagonal;
			// beyond that, cells are only partly striped.
			int count = 14;
		    	int topX=1, topY=0, leftX=0, leftY=1;
			for (int i=0; i<count; i++){
				imageGraphics.drawLine(topX, topY, leftX, leftY);

				topX += 2;
				leftY += 2;
			}
			// Extra corner pixels are drawn only when the font is exactly 11 pixels high.
			if (fontHeight == 11) {
				imageGraphics.drawLine(fontWidth-1, 0, fontWidth, 0);
				imageGraphics.drawLine(0, fontHeight-1, 0, fontHeight-1);
			}
			imageGraphics = null;
			ImageCachePutImage(imageTileBuffer, fontWidth, fontHeight, c1, c2, TILE_IMAGE);
		}
		// c1 is passed as the background for any transparent pixels in the image.
		g.drawImage(imageTileBuffer, UpperXCoord, UpperYCoord, c1, null);
		imageTileBuffer=null;
		return;
	}

	/**
	 * Corner variant that takes the cell centre: a single horizontal line meeting two vertical
	 * lines that run down from the centre.
	 */
	public void drawDBLVSHUpperLeftCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX - 1, callerY, (fontWidth / 2) + 1);

			drawVertLine(gHandle, callerX - 1, callerY, fontHeight / 2);

			drawVertLine(gHandle, callerX + 1, callerY, fontHeight / 2);

	}

	public void drawDBLVSHUpperRightCorner(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX - (fontWidth / 2), callerY, (fontWidth / 2) + 1);

			drawVertLine(gHandle, callerX - 1, callerY, fontHeight / 2);

			drawVertLine(gHandle, callerX + 1, callerY, fontHeight / 2);

	}

	public void drawDBLVSHUpperTBar(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX - (fontWidth / 2), callerY, fontWidth);

			drawVertLine(gHandle, callerX - 1, callerY, fontHeight / 2);

			drawVertLine(gHandle, callerX + 1, callerY, fontHeight / 2);

	}

	public void drawDBLVSHLeftTBar(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX + 1, callerY, (fontWidth / 2) - 1);

			drawVertLine(gHandle, callerX - 1, callerY - (fontHeight / 2), fontHeight);

			drawVertLine(gHandle, callerX + 1, callerY - (fontHeight / 2), fontHeight);

	}

	/**
	 * Takes the cell centre: a full-width double line at the bottom, with the upper line split
	 * around two verticals rising to the top.
	 */
	public void drawDBLLowerTBar(Graphics gHandle, int callerX, int callerY) {

			drawHorzLine(gHandle, callerX - (fontWidth / 2), callerY + 1, fontWidth);

			drawHorzLine(gHandle, callerX - (fontWidth / 2), callerY - 1, (fontWidth / 2) - 1);

			drawHorzLine(gHandle, callerX + 1, callerY - 1, (fontWidth / 2) - 1);

			drawVertLine(gHandle, callerX - 1, callerY - (fontHeight / 2), (fontHeight / 2) - 1);

			drawVertLine(gHandle, callerX + 1, callerY - (fontHeight / 2), (fontHeight / 2) - 1);

	}

	/* Draws the dense shade pattern line by line, clipped to one character cell. */
	public void drawFullTile(Graphics g, int UpperXCoord, int UpperYCoord, Color c1, Color c2){
			// The caller's clip is saved and restored, so the clip to this cell does not limit
			// later drawing.
			Shape savedClip = g.getClip();
                                               
			g.setClip(UpperXCoord, UpperYCoord, fontWidth, fontHeight);
		for (int i = UpperYCoord; i < UpperYCoord + fontHeight; i=i+2){
			drawHorzLine(g, UpperXCoord + 0, i, 1);
			drawHorzLine(g, UpperXCoord + 3, i, 2);
			drawHorzLine(g, UpperXCoord + 7, i, 2);
			drawHorzLine(g, UpperXCoord + 11, i, 2);
			drawHorzLine(g, UpperXCoord + 1, i+1, 2);
			drawHorzLine(g, UpperXCoord + 5, i+1, 2);
			drawHorzLine(g, UpperXCoord + 9, i+1, 2);
			drawHorzLine(g, UpperXCoord + 13, i+1, 2);
		}
			g.setClip(savedClip);
		savedClip = null;
	}
}
