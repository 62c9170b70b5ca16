/*
 * Runs a game on one full-screen MIDP canvas in which an object is launched upward from the player
 * and the height it gains is scored as distance. run() calls update() and then waitFrame() about
 * 18 times a second; update() advances a state machine held in the static field state, and paint()
 * draws whatever that state shows. All game data lives in static fields that both sides share,
 * including temporaries such as scratch that several methods overwrite. World positions are
 * fixed-point with 1024 units per pixel over a map of 16-pixel tiles, kept pre-rendered in a back
 * buffer that scrollCamera and redrawStrip shift one tile at a time. The constructor runs first
 * and picks state 0 or 1; loadAssets, called from state 2, must finish before any play state,
 * because it creates the objects table and the images that later states index by number.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

class GameScreen extends Canvas implements Runnable{


	/**
	 * A 192x240 image holding a 12x15 grid of 16-pixel map tiles, one tile wider and taller than
	 * the 176x220 area drawn on, so paint can draw it at a negative (offsetX, offsetY) for
	 * sub-tile scrolling without redrawing any tiles.
	 */
	static Image backBuffer;
	static Graphics bufferGraphics;
	
	/**
	 * The tile sheet is laid out 8 tiles per row: a map value v (1-based) is found at column
	 * (v-1)%8 and row (v-1)/8, so 10 lies at column 1, row 1.
	 */
	static Image tileSheet;
	static Image tileSheetFlipped;
	/**
	 * Number of 16-pixel tiles in the sheet; besides the flipped-sheet index math, revealTile
	 * writes this value into the map and startLevel turns it back into 1.
	 */
	static int tileCount = 0;
	
	/**
	 * Six images used as wind arrows for wind types 2 to 7; drawObjects also takes an object's
	 * image from here, at index image-10, when its image set is not 0.
	 */
	static Image[] bigSprites;
	static Image[] images;
	
	
	/**
	 * Raw code of the key that is held, or 0; states check it for -6 and -7 before looking at
	 * action, because keyPressed turns both of those codes into FIRE.
	 */
	static int lastKey;
	static int action;
	/**
	 * Selects what both update and paint do: 0 language, 1 to 4 start-up, 10 menu, 198 to 210
	 * play, 398 to 404 game over, names, scores and upload, 500 and 800 text screens.
	 */
	static int state;
	static int menuIndex;
	static int score = 0;
	
	static boolean soundOn = false;
	static boolean sfxOn = false;
	
	/**
	 * One row of 12 ints per object slot: [0] -1 free, 0 hidden, above 0 drawn; [1] image index;
	 * [2],[3] x and y at 1024 per pixel; [4] anchor; [5] image set; [6] type; [7] timer; [8],[9]
	 * velocity; [10] animation mask; [11] frame or phase.
	 */
	static int[][] objects;
	/**
	 * Slot of the player; startLevel frees every slot before adding objects, so the helpers sit at
	 * playerIndex+1 (type 202), +2 (type 204) and +3 (type 203, the launched object), and the
	 * object added in state 201 lands at +4.
	 */
	static int playerIndex;
	static int maxObjects = 5;
	
	/**
	 * Integer division gives a framePeriod of 55 ms per frame at 18 frames per second.
	 */
	static int framesPerSecond = 18;
	static int framePeriod = 1000 / framesPerSecond;
	
	static Image fontImage;
	static int fontCharWidth;
	static int fontHeight;
	
	/**
	 * Row-major tile values, mapWidth per row; a value of 0 is left undrawn by drawTile.
	 */
	static byte[] mapData;
	/**
	 * One byte per cell: a negative byte draws the tile from the flipped sheet, and getTileType
	 * adds 128 to it to get the cell type (1 start, 2 and 3 end a flight with no distance).
	 */
	static byte[] mapFlags;
	static int mapWidth = 0;
	static int mapHeight = 0;
	
	/**
	 * Map tile shown at the top-left of the back buffer; prevCol and prevRow remember the last
	 * values so scrollCamera redraws a strip only when a tile boundary is crossed.
	 */
	static int tileCol = 0;
	static int tileRow = 0;
	static int prevCol = -1;
	static int prevRow = -1;
	/**
	 * Camera position at 1024 units per pixel; shifting right by 10 gives pixels.
	 */
	static int cameraX = 0;
	static int cameraY = 0;
	/**
	 * Pixel shift of the back buffer on screen, 0 down to -15; scrollCamera recomputes it from the
	 * camera.
	 */
	static int offsetX = 0;
	static int offsetY = 0;
	
	/**
	 * Result of setDirection: the larger axis is plus or minus 1024 and the other axis is scaled
	 * by the ratio of the two.
	 */
	static int dirX;
	static int dirY;
	
	static Random random;
	
	public static Thread thread;
	static Font font;
	
	static Player song0;
    static Player song1;
    static Player song2;
    static Player song3;
    static Player song4;
    static Player song5;
    static Player song6;
    static Player song7;
    static Player song8;
    static Player song9;
	static Player song10;
	
	
	/**
	 * Temporaries written by update, paint, drawHud and setDirection for different purposes; they
	 * only carry a value from one frame to the next in states 0 and 1, where they hold the chosen
	 * language and the logo fade colour and phase.
	 */
	static int scratch;
	static int scratchY;
	
	/**
	 * Wind direction 0 to 7, named by the labels in updateSprites, and strength 0 to 10; speedText
	 * shows strength*10/2, so strength 7 reads "35kmh".
	 */
	static int windType;
	static int windStrength;
	static String speedText;
	
	/**
	 * Frame counter for the logo fade in state 1; paint and drawHud reuse it as a temporary.
	 */
	static int animTick;
	
	/**
	 * 0 to 2; picks the smoke frame set and scales the bar marker speeds by a third up or down.
	 */
	static int difficulty = 0;
	/**
	 * Screen x of the direction marker, centred on 88; swingSpeed is its step per frame and is
	 * reused for the slide speed of the bars in state 203 and for the power marker.
	 */
	static int swingX;
	static int swingSpeed;
	/**
	 * Screen x of the power marker, later turned into the launch speed in state 205.
	 */
	static int secondSwingX;
	/**
	 * Downward pixel offset of the bar while it slides out and back in state 203.
	 */
	static int dropY;
	
	/**
	 * 1 to 3 in a game with laps, -1 in a game without laps; distance counts pixels, and
	 * formatMeters shows 5 of them as one metre.
	 */
	static int stage;
	static int distance;
	static int spareE = 0;
	
	/**
	 * State to resume from the menu's return entry, or -1 when no game is paused; the menu hides
	 * that entry and scrolls the scenery only when it is -1.
	 */
	static int returnState = -1;
	/**
	 * Frames spent in the current state, reset on most state changes.
	 */
	static int stateTimer;
	/**
	 * fadeLevel is the half-size of the box drawn over the screen while fadeDir, the step per
	 * frame, is non-zero.
	 */
	static int fadeLevel;
	static int fadeDir;
	
	static String[] strings;
	
	static int spareC = 0;
	/**
	 * Shared by several states: the top of the text on the text screens, and the insert position
	 * during name entry.
	 */
	static int scrollY;

	static int spareB = 0;
	/**
	 * In the menu its sign gives the scenery scroll direction and its size the speed; in name
	 * entry it is the letter being edited; on text screens it holds the bottom that paint got from
	 * drawWrappedText.
	 */
	static int textScroll;
	
	static int spareZ = 0;
	/**
	 * Index into the letter grid of strings[length-4], laid out 7 per row, with one extra position
	 * after the last letter.
	 */
	static int cursorIndex;
	
	/**
	 * Parallel lists of names and scores, kept in descending score order and capped at five
	 * entries by state 399.
	 */
	static Vector recordNames;
	static Vector recordScores;
	static RecordStore recordStore;
	/**
	 * Always six characters; letters are replaced in place, never inserted.
	 */
	static StringBuffer nameBuffer;
	
	/**
	 * Holds language names only before the first language is chosen and is nulled afterwards.
	 */
	static String[] levelNames;
    static main midlet;
    /**
     * Incremented once per update; its low bits pace blinking and animation, as in (frameCount &
     * 3) == 1 for every fourth frame.
     */
    static int frameCount;
    /**
     * Fixed-point position of the start tile's type-1 cell, 8 px across and 13 px down into it.
     */
    static int startX;
    static int startY;
    
	/**
	 * Sets up sound, loads saved settings and scores, creates the back buffer once, and loads the
	 * image shown by the logo fade in state 1.
	 */
	public GameScreen(main midlet1){
		
		this.setFullScreenMode(true);
		
		midlet = midlet1;
		random = new Random();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		recordNames = new Vector();
		recordScores = new Vector();
		nameBuffer = new StringBuffer("AAAAAA");
				
		// Each song is realized up front at half volume so that playSound only has to prefetch and
		// start it.
		try{
		
			song0 = Manager.createPlayer(getClass().getResourceAsStream("/s0.MID"), "audio/midi");
			song0.realize();
			((VolumeControl) song0.getControl("VolumeControl")).setLevel(50);
			
			song1 = Manager.createPlayer(getClass().getResourceAsStream("/s1.MID"), "audio/midi");
			song1.realize();
			((VolumeControl) song1.getControl("VolumeControl")).setLevel(50);
			
			song2 = Manager.createPlayer(getClass().getResourceAsStream("/s2.MID"), "audio/midi");
			song2.realize();
			((VolumeControl) song2.getControl("VolumeControl")).setLevel(50);
			
			song3 = Manager.createPlayer(getClass().getResourceAsStream("/s3.MID"), "audio/midi");
			song3.realize();
			((VolumeControl) song3.getControl("VolumeControl")).setLevel(50);
			
			song4 = Manager.createPlayer(getClass().getResourceAsStream("/s4.MID"), "audio/midi");
			song4.realize();
			((VolumeControl) song4.getControl("VolumeControl")).setLevel(50);
			
			song5 = Manager.createPlayer(getClass().getResourceAsStream("/s5.MID"), "audio/midi");
			song5.realize();
			((VolumeControl) song5.getControl("VolumeControl")).setLevel(50);
			
			song6 = Manager.createPlayer(getClass().getResourceAsStream("/s6.MID"), "audio/midi");
			song6.realize();
			((VolumeControl) song6.getControl("VolumeControl")).setLevel(50);
			
			song7 = Manager.createPlayer(getClass().getResourceAsStream("/s7.MID"), "audio/midi");
			song7.realize();
			((VolumeControl) song7.getControl("VolumeControl")).setLevel(50);
			
			song8 = Manager.createPlayer(getClass().getResourceAsStream("/s8.MID"), "audio/midi");
			song8.realize();
			((VolumeControl) song8.getControl("VolumeControl")).setLevel(50);
			
			song9 = Manager.createPlayer(getClass().getResourceAsStream("/s9.MID"), "audio/midi");
			song9.realize();
			((VolumeControl) song9.getControl("VolumeControl")).setLevel(50);
			
			song10 = Manager.createPlayer(getClass().getResourceAsStream("/s10.MID"), "audio/midi");
			song10.realize();
			((VolumeControl) song10.getControl("VolumeControl")).setLevel(50);
			
		}catch(Exception e){
		}
		
		// Must run after the two score vectors exist, since it fills them, and it sets the first
		// state.
		openRecords();
		
		// The buffer is static and created only when absent, so a second canvas reuses the first
		// one's buffer.
		if(backBuffer == null){
			backBuffer = Image.createImage(192, 240);
			bufferGraphics = backBuffer.getGraphics();
		}
		
		images = new Image[63];
		loadImage(0, "iecom");
	}
	/**
	 * Called from hideNotify so that a key held while the canvas was hidden is not treated as
	 * still held.
	 */
	public void resetInput() {
		// only the play states 199 to 210 take the right soft key as a pause
		lastKey = (state >= 199 && state <= 210) ? -7 : 0;
		action = 0;
	}
	
	/**
	 * In play states this leaves lastKey at -7, so the next update opens the pause menu.
	 */
	public void hideNotify() {
		resetInput();
	}
	
	/**
	 * Starts the loop only once; run keeps looping while the thread field still refers to its own
	 * thread, so setting that field to null ends it.
	 */
	public void startThread(){
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}
	}
	
	/**
	 * Reads the language file as a run of UTF strings: the language name, then 43 texts.
	 * Afterwards it passes the longer texts through wrapText so they carry the '&' separators that
	 * drawWrappedText splits lines on.
	 */
	void loadStrings(int lang){
		
		strings = null;
		strings = new String[43];
		
		DataInputStream dis = null;
		try{
			dis = new DataInputStream(getClass().getResourceAsStream("/LANG" + lang + ".JUTF"));
			
			// The first string is the language name, which openRecords lists during the first run.
			dis.readUTF();
			for(int i = 0; i < strings.length; i++){
				strings[i] = dis.readUTF();
			}
		}catch(Exception e){
		}finally{
			if(dis != null){
				try{
					dis.close();
				}catch(IOException e){
				}
			}
		}
		
		// The last entries are wrapped to 160 or 168 pixels to fit their boxes; the entry at
		// length-4 is left alone because it is the letter grid for name entry.
		strings[strings.length - 1] = wrapText(strings[strings.length - 1], 168, '&');
		strings[strings.length - 2] = wrapText(strings[strings.length - 2], 168, '&');
		strings[strings.length - 3] = wrapText(strings[strings.length - 3], 160, '&');
		
		strings[strings.length - 5] = wrapText(strings[strings.length - 5], 168, '&');
		strings[strings.length - 6] = wrapText(strings[strings.length - 6], 160, '&');

		strings[23] = wrapText(strings[23], 160, '&');
	
	}
	/**
	 * Uses record store "TTC", where record 1 holds the language byte and record 2 holds the score
	 * list. On first run it lists the languages and sets state 0; otherwise it loads the strings
	 * and sets state 1.
	 */
	void openRecords(){
		
		DataInputStream dis;
		
		try{
		
			recordStore = RecordStore.openRecordStore("TTC", true);
			
			if(recordStore.getNumRecords() < 1){
				
				/*
				 * no settings or scores; new game
				 */
				
				Vector languages = new Vector();
				
				try{
					dis = null;
					int i = 0;			
					// Opens LANG0, LANG1 and so on and keeps each language name; the loop ends at
					// the first index whose file cannot be read.
					while(true){
						dis = new DataInputStream(getClass().getResourceAsStream("/LANG" + i + ".JUTF"));
						languages.addElement(dis.readUTF());
						dis.close();
						dis = null;
						i++;
					}
				}catch(Exception e){
					
					/*
					 * reached end of registered languages
					 */
					
					levelNames = new String[languages.size()];
					for(int i = 0; i < languages.size(); i++){
						levelNames[i] = (String) languages.elementAt(i);
					}
					languages.removeAllElements();
					
					if(levelNames.length < 2){
						scratch = 0;
						action = Canvas.FIRE;
					}
					
					// number of empty high score slots
					scratch = 5;
					state = 0;
					
					String s = "EMPTY ";
					for(int i = 0; i < scratch; i++){
						recordNames.addElement(new String(s));
						recordScores.addElement(new Integer(0));
					}
					
					scratch = 0;
				}
				
			}else{
				
				/*
				 * settings and scores exist; start game
				 */
				
				byte[] buffer = recordStore.getRecord(1);
				// The first byte of record 1 is the language index chosen in state 0.
				dis = new DataInputStream(new ByteArrayInputStream(buffer));
				loadStrings(dis.readByte());
				dis.close();
				
				// Starts the logo fade of state 1 from white: scratch 0xFF is the grey level it
				// fades from.
				state = 1;
				scratch = 0xFF;
				
				// Record 2 is a run of UTF name and int score pairs, read until the stream ends
				// and throws, so the record's length fixes the number of entries.
				if((buffer = recordStore.getRecord(2)) != null){
					dis = new DataInputStream(new ByteArrayInputStream(buffer));
					try{
						while(true){
							recordNames.addElement(dis.readUTF());
							recordScores.addElement(new Integer(dis.readInt()));
						}
					}catch(Exception e){
						dis.close();
					}
				}
			}
		
		}catch(Exception e){
		}
	}
	
	/**
	 * Writes the score list into record 2 and closes the store; the store reference is then null,
	 * so a second call returns at once. The exit menu entry calls it before destroying the MIDlet.
	 */
	public void saveRecords(){
		
		if(recordStore == null){
			return;
		}
		
		try{
			
			if(recordNames.size() != 0){
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				
				for(int i = 0; i < recordNames.size(); i++){
					dos.writeUTF((String) recordNames.elementAt(i));
					dos.writeInt(((Integer) recordScores.elementAt(i)).intValue());
				}
				
				dos.close();
				
				byte[] buffer = baos.toByteArray();
				recordStore.setRecord(2, buffer, 0, buffer.length);
				buffer = null;
				baos.close();
				
			}else{
				// An empty list is stored as a zero-length record 2, which openRecords reads as no
				// entries.
				recordStore.setRecord(2, null, 0, 0);
			}
			
			recordStore.closeRecordStore();
			recordStore = null;
			
		}catch(Exception e){
		}
		
	}
	
	/**
	 * Codes -6 and -7 become FIRE while lastKey keeps the raw code, so a state can tell the two
	 * keys apart; getGameAction throws IllegalArgumentException for codes it does not map.
	 */
	protected void keyPressed(int keyCode) {
		
		if(keyCode == -6 || keyCode == -7){
			action = Canvas.FIRE;
		}else{
			try{
				action = getGameAction(keyCode);
			}catch(IllegalArgumentException e){
				action = 0;
			}
		}
		
		lastKey = keyCode;
	}
	
	/**
	 * update also calls this with 0 to use up a press, so a held key acts only once.
	 */
	protected void keyReleased(int keyCode){
		action = 0;
		lastKey = 0;
	}
	
	/**
	 * Builds a checksum key as the sum of the name's chars times the sum of the chars of the
	 * formatted distance, then POSTs name, distance and key to the address in strings[24]. With
	 * name "AB" (65+66=131) and distance 7 ("1.4", 49+46+52=147), the key is 19257. Any thrown
	 * exception or a reply other than 200 sets state 404.
	 */
	final static void submitScore(String name, int distance){
		
		HttpConnection con = null;
		OutputStream out = null;
		InputStream in = null;
		int key = 0;
		int nameSum = 0;
		int scoreSum = 0;
		
		for(int i = 0; i < name.length(); i++){
			nameSum += name.charAt(i);
		}
		
		String s = formatMeters(distance);
		
		for(int i = 0; i < s.length(); i++){
			scoreSum += s.charAt(i);
		}
		
		key = nameSum * scoreSum;
		
		try{
			// Spaces in the name become '.' so the form body has no space in the data value.
			s = name.toString().replace(' ', '.');
			byte[] buffer = ("data=" + s + "_" + formatMeters(distance) + "&key=" + key).getBytes();
			
			try{
				/*
				 * open a connection to a web page
				 */
				con = (HttpConnection) Connector.open(strings[24]);
				con.setRequestMethod(HttpConnection.POST);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setRequestProperty("Content-Length", Integer.toString(buffer.length));
				out = con.openOutputStream();
				out.write(buffer);
				out.flush();
				out.close();
			}catch(Exception e){
				state = 404;
			}
			
			/*
			 * get server response
			 */
			if(con.getResponseCode() != HttpConnection.HTTP_OK){
				state = 404;
			}
			
		}catch(Exception e){
			state = 404;
		}finally{
			if(in != null){
				try{
					in.close();
				}catch(IOException e){
				}
			}
			
			if(out != null){
				try{
					out.close();
				}catch(IOException e){
				}
			}
			
			if(con != null){
				try{
					con.close();
				}catch(IOException e){
				}
			}
		}
	}
	
	/**
	 * The first frame waits 200 ms; after that each pass runs one update and sleeps out the frame.
	 * An exception inside update is dropped, so one bad frame does not stop the loop.
	 */
	public void run(){
		Thread curThread = Thread.currentThread();
		
		try{
			Thread.sleep(200);
		}catch(Exception e){
		}
		
		while (thread == curThread) {
			long startTime = System.currentTimeMillis();
			try{
				update();
			}catch(Exception e){
			}
			waitFrame(curThread, startTime);
		}
	}
	
	/**
	 * Advances one frame: a running fade takes over the frame, otherwise the branch for the
	 * current state runs and the screen is repainted at once.
	 */
	public void update(){
		
		frameCount++;
		
		// During a fade no state logic runs and input is thrown away. With fadeDir 10 the level
		// goes 10 to 80, is clamped from 90 to 88, and the next step gives 98, which equals 88+10
		// and ends the fade; the exact-equality test relies on that clamp.
		if(fadeDir != 0){
			if(fadeDir > 0){
				fadeLevel += fadeDir;
				
				if(fadeLevel == 88 + fadeDir){
					fadeDir = 0;
					fadeLevel = 0;
				}else if (fadeLevel > 88){
					fadeLevel = 88;
				}
				
			}else{
				fadeLevel += fadeDir;
				
				if(fadeLevel <= 0){
					fadeDir = 0;
					fadeLevel = 0;
				}
			}
			
			keyReleased(0);
			repaint();
			serviceRepaints();
			return;
		}
		
		switch(state){
		
			// Language choice: UP and DOWN wrap through the list, and with fewer than two
			// languages the first one is taken without input.
			case 0:
				
				if(levelNames.length < 2){
					scratch = 0;
					action = Canvas.FIRE;
				}
				
				switch(action){
				
					case Canvas.FIRE:
						
						// Loads the chosen language, then stores its index as record 1 and adds
						// empty records 2 and 3; in a new store these get ids 1, 2 and 3, so the
						// later setRecord(2) has a record to replace.
						loadStrings(scratch);
						
						try{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							dos.writeByte(scratch);
							
							dos.close();
							
							byte[] buffer = baos.toByteArray();
							recordStore.addRecord(buffer, 0, buffer.length);
							recordStore.addRecord(null, 0, 0);
							recordStore.addRecord(null, 0, 0);
						}catch(Exception e){
						}			
						
						state = 1;
						scratch = 0xFF;
				
						levelNames = null;					
						
						break;
						
					case Canvas.UP:
						scratch--;
						if(scratch < 0){
							scratch = levelNames.length - 1;
						}
						break;
						
					case Canvas.DOWN:
						scratch++;
						if(scratch >= levelNames.length){
							scratch = 0;
						}
						break;
				
				}
				
				action = 0;
				lastKey = 0;
				
				break;
		
			// Logo sequence in four phases of scratchY, 16 frames each: fade the buffer from grey
			// 255 to 0 in steps of 17, draw the logo over a rectangle rising from 0 to 255, hold,
			// then fade down again. After 18 frames of the last phase it loads the splash and
			// builds the menu scenery.
			case 1:
				
				
				switch(scratchY){
				
					case 0:
						bufferGraphics.setColor(scratch, scratch, scratch);
						bufferGraphics.fillRect(0, 0, 176, 220);
						scratch -= 17;
						
						animTick++;
						if(animTick == 16){
							animTick = 0;
							scratch = 0;
							scratchY = 1;
						}
						
						break;
						
					case 1:
						
						bufferGraphics.setColor(scratch, scratch, scratch);
						bufferGraphics.fillRect((176 - images[0].getWidth()) / 2, (220 - images[0].getHeight()) / 2, images[0].getWidth(), images[0].getHeight());
						bufferGraphics.drawImage(images[0], (176 - images[0].getWidth()) / 2, (220 - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						
						animTick++;
						scratch += 17;
						if(animTick == 16){
							animTick = 0;
							scratch = 255;
							scratchY = 2;
						}
						
						break;
						
					case 2:
						
						animTick++;
						if(animTick == 16){
							scratchY = 3;
							animTick = 0;
						}
						
						break;
						
					case 3:
						
						bufferGraphics.setColor(scratch, scratch, scratch);
						bufferGraphics.fillRect((176 - images[0].getWidth()) / 2, (220 - images[0].getHeight()) / 2, images[0].getWidth(), images[0].getHeight());
						bufferGraphics.drawImage(images[0], (176 - images[0].getWidth()) / 2, (220 - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						
						animTick++;
						scratch -= 17;
						scratch = Math.max(0, scratch);
						if(animTick > 17){
							loadImage(0, "splash");
							state = 2;
							resetToStart();
						}
						
						break;
				
				}
				
				break;
				
			// Shows the splash for one second, then paints state 3 before the slow loadAssets
			// call, so that screen stays up while it runs; serviceRepaints is needed because
			// update blocks the game thread here.
			case 2:
				
				repaint();
				serviceRepaints();
				
				try{
					Thread.sleep(1000);
				}catch(Exception e){
				}
				
				state = 3;

				repaint();
				serviceRepaints();
				
				try{
					Thread.sleep(200);
				}catch(Exception e){
				}
				
				loadAssets();
				
				state = 4;
				break;				
				
			// Sound prompt: -7 turns music on and loops song0, while -6 or FIRE from any other key
			// turns it off; the -7 test must come first because that key also yields FIRE.
			case 4:
				
				if(lastKey == -7){
					soundOn = true;
					playSound(song0, -1);
					keyReleased(0);
					state = 10;
					
				}else if(lastKey == -6 || action == Canvas.FIRE){
					soundOn = false;
					keyReleased(0);
					state = 10;
				
				}else{
					keyReleased(0);
				}
				
				break;
			
			case 10:
				
				/*
				 * menu
				 * 0: new game
				 * 1: game without laps
				 * 2: return to game
				 * 3: sound
				 * 4: skipped
				 * 5: high scores
				 * 6: text screen 500
				 * 7: text screen 800
				 * 8: exit
				 */
				
				switch(menuIndex){
					
					// New game with laps: stage 1 and a fade into difficulty selection.
					case 0:
						
						if(action == Canvas.FIRE){
							state = 199;
							returnState = -1;
							
							stage = 1;
							distance = 0;
							score = 0;
														
							fadeDir = 10;
							fadeLevel = 0;
							
							keyReleased(0);
						}
						
						break;
					
					// Game without laps: stage -1 makes each round go back to the direction bar
					// with no score added.
					case 1:
						
						if(action == Canvas.FIRE){
							state = 199;
							keyReleased(0);
							
							stage = -1;
							distance = 0;
							score = 0;
							
							fadeDir = 10;
							fadeLevel = 0;
							
							keyReleased(0);
						}
						
						break;
						
					case 2:
						
						// Resumes the paused state; playSound(null, 0) stops every song and starts
						// none.
						if(action == Canvas.FIRE){
							state = returnState;
							returnState = -1;
							playSound(null, 0);
							keyReleased(0);
						}
						
						break;
						
					case 3:
						
						// playSound stops everything and starts song0 only when soundOn is true,
						// so this one call both starts and stops the menu music.
						if(action == Canvas.FIRE){
							soundOn = !soundOn;
							action = 0;
							playSound(song0, -1);
						}
						
						break;
						
					case 5:
						
						if(action == Canvas.FIRE){
							state = 400;
							keyReleased(0);
						}
						
						break;
						
					case 6:
						if(action == Canvas.FIRE){
							state = 500;
							
							// Starts the text one baseline below the header line and sets
							// textScroll to the screen bottom, so DOWN works before the first
							// paint has measured the text.
							scrollY = 4 + (font.getBaselinePosition() * 2);
							textScroll = 220 - font.getBaselinePosition() - 4;
							
							fadeDir = 10;
							keyReleased(0);
						}
						break;
						
					case 7:
						
						if(action == Canvas.FIRE){
							state = 800;
							
							scrollY = 4 + (font.getBaselinePosition() * 2) + 1;
							textScroll = 220 - font.getBaselinePosition() - 4;
							
							fadeDir = 10;
							keyReleased(0);
						}
						
						break;
						
					case 8:
						if(action == Canvas.FIRE){
							action = 0;
							saveRecords();
							midlet.destroyApp(false);
						}
						break;
				
				}
				
				// RIGHT wraps from 8 to 0, skips 2 when no game is paused and always skips 4; from
				// 1 with no paused game the next entry is 3.
				if(action == Canvas.RIGHT){
					if(menuIndex == 8){
						menuIndex = 0;
					}else{
						menuIndex++;
					}
					
					if(menuIndex == 2 && returnState == -1){
						menuIndex++;
					}
					
					if(menuIndex == 4){
						menuIndex++;
					}
					
					action = 0;
				}
				
				// LEFT mirrors RIGHT: from 5 it passes 4 to reach 3, and from 3 with no paused
				// game it passes 2 to reach 1.
				if(action == Canvas.LEFT){
					if(menuIndex == 0){
						menuIndex = 8;
					}else{
						menuIndex--;
					}
					
					if(menuIndex == 4){
						menuIndex--;
					}
					
					if(menuIndex == 2 && returnState == -1){
						menuIndex--;
					}
					
					action = 0;
				}
				
				// With no paused game the scenery scrolls: a positive textScroll moves down by
				// that many fixed-point units per frame, a negative one moves up by its size, and
				// the sign flips when scrollCamera refuses the move at a map edge.
				if(returnState == -1){
					if(textScroll > 0){
						if(!scrollCamera(8, textScroll, true)){
							textScroll = -textScroll;
						}
					}else{
						if(!scrollCamera(2, -textScroll, true)){
							textScroll = -textScroll;
						}
					}
				}
				
				break;
				
			/*
			 * level setup
			 */
			case 199:
				
				// Every play state checks -7 before action, since that key also yields FIRE; it
				// saves the state in returnState and opens the menu on its return entry.
				if(lastKey == -7){
					state = 10;
					returnState = 199;
					menuIndex = 2;
					keyReleased(0);
					playSound(song0, -1);
					break;
				}
				
				switch(action){
					
					// Shows state 198 while the smoke frames load, then starts the level behind a
					// fade-out and redraws the whole buffer for the new camera. The helper at
					// playerIndex+1 is visible only in a game with laps.
					case Canvas.FIRE:
						
						state = 198;
						playSound(null, 0);
						repaint();
						serviceRepaints();
						
						loadSmokeFrames(difficulty);
						
						state = 200;
						fadeDir = -10;
						fadeLevel = 88;
						
						startLevel(0);
						
						if(stage != -1){
							objects[playerIndex + 1][0] = 1;
						}else{
							objects[playerIndex + 1][0] = 0;
						}
						
						redrawStrip(0);
						break;
						
					case Canvas.DOWN:
						
						// DOWN and UP cycle difficulty through 0, 1 and 2 with wrap-around.
						difficulty++;
						if(difficulty > 2){
							difficulty = 0;
						}
						
						action = 0;
						break;
						
					case Canvas.UP:
						
						difficulty--;
						if(difficulty < 0){
							difficulty = 2;
						}
						
						action = 0;
						break;
				
				}
				
				break;
				
			case 200:
				
				if(lastKey == -7){
					state = 10;
					returnState = 200;
					menuIndex = 2;
					keyReleased(0);
					playSound(song0, -1);
					break;
				}
				
				// startLevel places the player one screen below the camera; it rises 2 px a frame
				// while the camera rises 1 px, until it reaches startY. On odd frames [11] steps
				// the image and flips direction when it leaves 12 to 14, giving 13, 14, 13, 12, 13
				// and so on.
				if(objects[playerIndex][3] > startY){
					
					objects[playerIndex][3] -= 2048;
					scrollCamera(2, 1024, true);
					
					if((frameCount & 1) == 1){
					
						objects[playerIndex][1] += objects[playerIndex][11];
						
						if (objects[playerIndex][1] > 14 || objects[playerIndex][1] < 12){
							objects[playerIndex][1] = 13;						
							objects[playerIndex][11] = -objects[playerIndex][11];
						}				
					}				
				}else{
					
					objects[playerIndex][1] = 13;
					stateTimer = 0;
					
					// With laps the stage intro follows; without laps the direction bar starts at
					// once.
					if(stage != -1){
						state = 201;
					}else{
						state = 202;
					
						// Marker speed is a fifteenth of the bar width, a third faster on
						// difficulty 1 and a third slower on 2, with a random sign: width 150
						// gives 10, 13 or 7. The start lies within a quarter width of centre, 51
						// to 125 for width 150.
						swingSpeed = images[3].getWidth() / 15;
						
						if(difficulty == 1){
							swingSpeed += swingSpeed / 3;
						}else if (difficulty == 2){
							swingSpeed -= swingSpeed / 3;
						}
						
						if(randomInt(1024) < 512){
							swingSpeed = -swingSpeed;
						}
						
						swingX = 88 + randomInt(images[3].getWidth() / 2) - (images[3].getWidth() / 4);
					}
					
				}
				
				updateWind();
				break;
				
			/*
			 * stage intro
			 */
			case 201:
				
				if(lastKey == -7){
					state = 10;
					returnState = 201;
					menuIndex = 2;
					keyReleased(0);
					playSound(song0, -1);
					break;
				}
				
				// Stage intro timed in frames: from 19 to 26 image 28 is shown and song6 plays
				// once, on the first such frame; after 27 image 27 is shown and a type-204 object
				// with image 29 is added; after 36 image 26 is shown, that object (slot
				// playerIndex+4) is freed, and the direction bar begins.
				stateTimer++;
				
				if(stateTimer > framesPerSecond){
					
					if(stateTimer < framesPerSecond + (framesPerSecond / 2)){
						if(objects[playerIndex + 1][1] != 28){
							playSound(song6, 1);
						}
						objects[playerIndex + 1][1] = 28;
						objects[playerIndex + 1][11] = 1;
					}
					
					switch(objects[playerIndex + 1][11]){
						
						case 1:
							
							if(stateTimer > framesPerSecond + (framesPerSecond / 2)){
								objects[playerIndex + 1][1] = 27;
								addObject(29, objects[playerIndex + 1][2] - ((images[26].getWidth() / 2) * 1024), objects[playerIndex + 1][3] - ((images[26].getHeight() / 2) * 1024), Graphics.BOTTOM | Graphics.LEFT, 0, 204, 0, 0, 0, 0, 0);
								objects[playerIndex + 1][11] = 2;
							}
							
							break;
							
						case 2:
							
							if(stateTimer > framesPerSecond * 2){
								objects[playerIndex + 1][1] = 26;
								objects[playerIndex + 4][0] = -1;
								objects[playerIndex + 1][11] = 3;
								
								state = 202;
								swingSpeed = images[3].getWidth() / 15;
								
								if(difficulty == 1){
									swingSpeed += swingSpeed / 3;
								}else if (difficulty == 2){
									swingSpeed -= swingSpeed / 3;
								}
								
								if(randomInt(1024) < 512){
									swingSpeed = -swingSpeed;
								}
								
								swingX = 88 + randomInt(images[3].getWidth() / 2) - (images[3].getWidth() / 4);
							}
							
							break;
					}
					
				}
				
				updateWind();
				break;
				
			/*
			 * direction bar
			 */
			case 202:
				
				if(lastKey == -7){
					state = 10;
					returnState = 202;
					menuIndex = 2;
					keyReleased(0);
					playSound(song0, -1);
					break;
				}
				
				// FIRE freezes the direction and starts the bar swap; swingSpeed is reused as the
				// slide speed of 2 px per frame, and the power marker gets a random start near
				// centre.
				if(action == Canvas.FIRE){
					
					swingSpeed = 2;
					secondSwingX = 88 + randomInt(images[4].getWidth() / 2) - (images[4].getWidth() / 4);
					
					action = 0;
					state = 203;
					dropY = 2;
					
				}else{
					
					// Bounces the marker between 88 minus and plus half the bar width, reversing
					// its step at each end.
					scratch = images[3].getWidth() / 2;
					swingX = swingX + swingSpeed;
					
					if(swingX > 88 + scratch){
						swingX = 88 + scratch;
						swingSpeed = -swingSpeed;
					}else if (swingX < 88 - scratch){
						swingX = 88 - scratch;
						swingSpeed = -swingSpeed;
					}
				}
				
				updateWind();
				break;
			
			/*
			 * swap bars
			 */
			case 203:
				
				if(lastKey == -7){
					state = 10;
					returnState = 203;
					menuIndex = 2;
					keyReleased(0);
					playSound(song0, -1);
					break;
				}
						
				action = 0;
				lastKey = 0;
				
				// The bar slides down until it is off screen, then swingSpeed flips and it slides
				// back up; paint shows the direction bar on the way down and the power bar on the
				// way up. Once dropY is below 0 the power marker speed is set, here faster on
				// difficulty 2 and slower on 1.
				dropY = dropY + swingSpeed;
				
				if(202 + dropY > 220 + images[3].getHeight()){
					swingSpeed = -swingSpeed;
				}else if (dropY < 0){
					
					swingSpeed = images[3].getWidth() / 15;
					
					if(difficulty == 2){
						swingSpeed += swingSpeed / 3;
					}else if (difficulty == 1){
						swingSpeed -= swingSpeed / 3;
					}
					
					state = 204;
				}
				
				updateWind();
				break;
				
			/*
			 * power bar
			 */
			case 204:
				
				if(lastKey == -7){
					state = 10;
					returnState = 204;
					menuIndex = 2;
					keyReleased(0);
					playSound(song0, -1);
					break;
				}
				
				// FIRE fixes the power and starts the throw animation from image 13.
				if(action == Canvas.FIRE){
					
					state = 205;
					objects[playerIndex][1] = 13;
				
				}else{
					
					// Moves the marker right; past the right end it is clamped, and on the next
					// frame the sum equals end plus step, which sends it back to the left end, so
					// it rests one frame at the right end before it jumps.
					scratch = images[4].getWidth() / 2;
					secondSwingX = secondSwingX + swingSpeed;
					
					if(secondSwingX == 88 + scratch + swingSpeed){
						secondSwingX = 88 - scratch;
					}else if (secondSwingX > 88 + scratch){
						secondSwingX = 88 + scratch;
					}
				}
				
				updateWind();
				break;
				
			case 205:
				
				if(lastKey == -7){
					state = 10;
					returnState = 205;
					menuIndex = 2;
					keyReleased(0);
					break;
				}
				
				action = 0;
				lastKey = 0;
				
				// Every fourth frame the player image runs 13, 15, 16, 17, 18, and the step after
				// 18 launches the object, about 20 frames after FIRE.
				if((frameCount & 3) == 1){
					
					if(objects[playerIndex][1] == 13){
						objects[playerIndex][1] = 15;
					}else{
						
						objects[playerIndex][1]++;
						
						if(objects[playerIndex][1] > 18){
							
							objects[playerIndex][1] = 13;
							
							/*
							 * aim the flight
							 */
							setDirection(objects[playerIndex + 3][2], objects[playerIndex + 3][3], objects[playerIndex + 3][2] + ((swingX - 88) * 1024), objects[playerIndex][3] - (70 * 1024));
							
							// Turns the marker's screen x into pixels along the power bar and
							// divides by 7, with 3 as the least: bar width 140 gives an edge of
							// 18, so x 158 becomes 140 and then 20; aiming straight up, the
							// velocity is then -20480, i.e. 20 px a frame.
							secondSwingX -= (176 - images[4].getWidth()) / 2;
							secondSwingX /= 7;
							
							secondSwingX = Math.max(secondSwingX, 3);
							
							objects[playerIndex + 3][0] = 1;
							objects[playerIndex + 3][8] = dirX * secondSwingX;
							objects[playerIndex + 3][9] = dirY * secondSwingX;
							
							/*
							 * set animation rate
							 */
							scratch = Math.abs(dirX);
							if(scratch < 128){
								objects[playerIndex + 3][10] = 3;
							}else if(scratch < 256){
								objects[playerIndex + 3][10] = 1;
							}else{
								objects[playerIndex + 3][10] = 0;
							}
							
							state = 206;
						}		
					}
				}
					
				updateWind();
				break;
			
			case 206:
				
				if(lastKey == -7){
					state = 10;
					returnState = 206;
					menuIndex = 2;
					keyReleased(0);
					break;
				}
				
				// The flight is run by updateSprites, which switches to state 207 when the object
				// stops.
				updateSprites();
				updateWind();
				break;
				
			/*
			 * update camera after a flight
			 */
			case 207:
				
				if(lastKey == -7){
					state = 10;
					returnState = 207;
					menuIndex = 2;
					keyReleased(0);
					break;
				}
				
				stateTimer++;
				
				// After one second the camera catches up with the player: 2 px a frame sideways
				// until the player is 86 to 90 px from the camera's left edge (88064 and 92160
				// fixed-point), and 8 px a frame down while the player is more than 165 px below
				// the camera's top.
				if(stateTimer > framesPerSecond){
					
					scratch = 0;
					if(objects[playerIndex][2] - cameraX > 92160){
						if(scrollCamera(6, 2048, false)){
							scratch = 1;
						}
					}else if(objects[playerIndex][2] - cameraX < 88064){
						if(scrollCamera(4, 2048, false)){
							scratch = 1;
						}
					}
					
					if(objects[playerIndex][3] - cameraY > 168960){
						if(scrollCamera(8, 8192, false)){
							scratch = 1;
						}
					}
					
					// When the camera no longer moves, the result picks the ending: under 176
					// units (35.2 m), under 352 (70.4 m), or more, each with its own image run and
					// sound.
					if(scratch == 0){
						
						if(distance < 176){
							state = 208;
							objects[playerIndex][1] = 22;
							playSound(song9, 1);
						}else if(distance < 352){
							state = 209;
							objects[playerIndex][1] = 30;
							playSound(song8, 1);
						}else{
							state = 210;
							objects[playerIndex][1] = 19;
							playSound(song7, 1);
						}
						
						stateTimer = 0;
					}
				}
				
				updateWind();
				break;
				
			case 208:
				
				if(lastKey == -7){
					state = 10;
					returnState = 208;
					menuIndex = 2;
					keyReleased(0);
					break;
				}
				
				stateTimer++;
				
				// From one to three seconds the player alternates images 23 and 24 every fourth
				// frame, then shows 25 until four seconds, and then the round ends.
				if(stateTimer > framesPerSecond){
					
					if(stateTimer < 3 * framesPerSecond){
						if((frameCount & 3) == 1){
							if(objects[playerIndex][1] == 23){
								objects[playerIndex][1] = 24;
							}else{
								objects[playerIndex][1] = 23;
							}
						}
					}else if(stateTimer < 4 * framesPerSecond){
						objects[playerIndex][1] = 25;
					}else{
						
						// Positions shifted right by 14 are tile indices (10 bits of fraction plus
						// 16-pixel tiles); revealTile marks the landing spot.
						if(distance > 0){
							revealTile(objects[playerIndex + 3][2] >> 14, objects[playerIndex + 3][3] >> 14);
						}
						
						objects[playerIndex][1] = 19;
						
						// With laps, distance goes into score and the stage advances; after stage
						// 3 the game-over screen fades in. Otherwise the launched object is reset,
						// hidden, 16 px above the player, and the stage intro runs again.
						if(stage > -1){
							
							score += distance;				
							distance = 0;
							stage++;
							
							if(stage > 3){
								state = 398;
								fadeDir = 10;
								fadeLevel = 0;
							}else{
								state = 201;
								stateTimer = 0;								
								objects[playerIndex][1] = 13;							
								objects[playerIndex + 3][2] = objects[playerIndex][2];
								objects[playerIndex + 3][3] = objects[playerIndex][3] - (16 * 1024);						
								objects[playerIndex + 3][0] = 0;
							}				
						}else{
							
							// Without laps the score never changes and the direction bar starts
							// again with a fresh random speed and start.
							state = 202;						
							
							swingSpeed = images[3].getWidth() / 15;
							if(difficulty == 1){
								swingSpeed += swingSpeed / 3;
							}else if (difficulty == 2){
								swingSpeed -= swingSpeed / 3;
							}
							
							if(randomInt(1024) < 512){
								swingSpeed = -swingSpeed;
							}
							
							swingX = 88 + randomInt(images[3].getWidth() / 2) - (images[3].getWidth() / 4);
							
							stateTimer = 0;								
							objects[playerIndex][1] = 13;							
							objects[playerIndex + 3][2] = objects[playerIndex][2];
							objects[playerIndex + 3][3] = objects[playerIndex][3] - (16 * 1024);						
							objects[playerIndex + 3][0] = 0;
							distance = 0;
						}
					}
				}
				
				updateWind();
				break;
				
			case 209:
				
				if(lastKey == -7){
					state = 10;
					returnState = 209;
					menuIndex = 2;
					keyReleased(0);
					break;
				}
				
				// Steps the player image up to 32, one step every fourth frame, then waits two
				// seconds before ending the round as in state 208.
				if(objects[playerIndex][1] < 32){
					if((frameCount & 3) == 1){
						objects[playerIndex][1]++;
					}
				}else{
					
					stateTimer++;
					
					if(stateTimer > 2 * framesPerSecond){
						
						if(distance > 0){
							revealTile(objects[playerIndex + 3][2] >> 14, objects[playerIndex + 3][3] >> 14);
						}
						
						objects[playerIndex][1] = 19;
						
						if(stage > -1){
							
							score += distance;				
							distance = 0;
							stage++;
							
							if(stage > 3){
								
								state = 398;
								fadeDir = 10;
								fadeLevel = 0;
								
							}else{
								state = 201;
								stateTimer = 0;								
								objects[playerIndex][1] = 13;							
								objects[playerIndex + 3][2] = objects[playerIndex][2];
								objects[playerIndex + 3][3] = objects[playerIndex][3] - (16 * 1024);						
								objects[playerIndex + 3][0] = 0;
							}				
						}else{
							
							state = 202;						
							
							swingSpeed = images[3].getWidth() / 15;
							if(difficulty == 1){
								swingSpeed += swingSpeed / 3;
							}else if (difficulty == 2){
								swingSpeed -= swingSpeed / 3;
							}
							
							if(randomInt(1024) < 512){
								swingSpeed = -swingSpeed;
							}
							
							swingX = 88 + randomInt(images[3].getWidth() / 2) - (images[3].getWidth() / 4);
							
							stateTimer = 0;								
							objects[playerIndex][1] = 13;							
							objects[playerIndex + 3][2] = objects[playerIndex][2];
							objects[playerIndex + 3][3] = objects[playerIndex][3] - (16 * 1024);						
							objects[playerIndex + 3][0] = 0;
							distance = 0;
						}
					}
				}
				
				updateWind();
				break;
			
			case 210:
				
				if(lastKey == -7){
					state = 10;
					returnState = 210;
					menuIndex = 2;
					keyReleased(0);
					break;
				}
				
				// Switches image 19 to 20 on the first frame, then alternates 20 and 21 every
				// fourth frame for three seconds before ending the round as in state 208.
				if(objects[playerIndex][1] == 19){
					objects[playerIndex][1] = 20;
				}else{
					
					stateTimer++;
					if(stateTimer < framesPerSecond * 3){
						
						if((frameCount & 3) == 1){
							if(objects[playerIndex][1] == 20){
								objects[playerIndex][1] = 21;
							}else{
								objects[playerIndex][1] = 20;
							}
						}
						
					}else{
						
						if(distance > 0){
							revealTile(objects[playerIndex + 3][2] >> 14, objects[playerIndex + 3][3] >> 14);
						}
						
						objects[playerIndex][1] = 19;
						
						if(stage > -1){
							
							score += distance;				
							distance = 0;
							stage++;
							
							if(stage > 3){
								
								state = 398;
								fadeDir = 10;
								fadeLevel = 0;
								
							}else{
								state = 201;
								stateTimer = 0;								
								objects[playerIndex][1] = 13;							
								objects[playerIndex + 3][2] = objects[playerIndex][2];
								objects[playerIndex + 3][3] = objects[playerIndex][3] - (16 * 1024);						
								objects[playerIndex + 3][0] = 0;
							}				
						}else{
							
							state = 202;						
							
							swingSpeed = images[3].getWidth() / 15;
							if(difficulty == 1){
								swingSpeed += swingSpeed / 3;
							}else if (difficulty == 2){
								swingSpeed -= swingSpeed / 3;
							}
							
							if(randomInt(1024) < 512){
								swingSpeed = -swingSpeed;
							}
							
							swingX = 88 + randomInt(images[3].getWidth() / 2) - (images[3].getWidth() / 4);
							
							stateTimer = 0;								
							objects[playerIndex][1] = 13;							
							objects[playerIndex + 3][2] = objects[playerIndex][2];
							objects[playerIndex + 3][3] = objects[playerIndex][3] - (16 * 1024);						
							objects[playerIndex + 3][0] = 0;
							distance = 0;
						}
					}					
				}
				
				updateWind();
				break;
				
			/*
			 * game over
			 */
			case 398:
				
				// -7 opens name entry with song10 looping; -6 drops the score and returns to the
				// menu with the scenery reset.
				if(lastKey == -7){
					state = 399;
					cursorIndex = 0;
					textScroll = 0;
					fadeDir = -10;
					fadeLevel = 88;
					playSound(song10, -1);
					keyReleased(0);
					break;
				}
				
				if(lastKey == -6){
					state = 10;
					score = 0;
					returnState = -1;
					fadeDir = -10;
					fadeLevel = 88;
					resetToStart();
					keyReleased(0);
					playSound(song0, -1);
					break;
				}
				
				keyReleased(0);
				break;
				
			/*
			 * name entry; the position after the last letter deletes
			 */
			case 399:
				
				if(lastKey == -7){
					
					scrollY = 0;
					
					// Insert position is the number of entries scoring at least as much, so ties
					// go after older entries. With [500, 300, 300, 0, 0] and a new 300 it is 3,
					// and reaching six entries drops the last one.
					if(recordScores.size() == 0){
						
						recordNames.addElement(nameBuffer.toString());
						recordScores.addElement(new Integer(score));
					}else{
						int i = 0;
						while(i < recordScores.size() && ((Integer) recordScores.elementAt(i)).intValue() >= score){
							i++;
							scrollY++;
						}
						
						recordNames.insertElementAt(nameBuffer.toString(), scrollY);
						recordScores.insertElementAt(new Integer(score), scrollY);
						if(recordNames.size() == 6){
							recordNames.removeElementAt(5);
							recordScores.removeElementAt(5);
						}
					}
					
					state = 401;
					fadeDir = 7;
					keyReleased(0);
					playSound(null, 0);
					break;
				}
				
				switch(action){
					
					case Canvas.LEFT:
						
						// LEFT never leaves its row: from 7 the step to 6 gives 6 mod 7, so it is
						// undone, and from 0 the step to -1 is undone too.
						cursorIndex--;
						if(cursorIndex % 7 == 6 || cursorIndex < 0){
							cursorIndex++;
						}
						keyReleased(0);
						break;
						
					case Canvas.RIGHT:
						
						// RIGHT stops at the row end: 6 to 7 gives 7 mod 7 = 0, so it is undone.
						cursorIndex++;
						if(cursorIndex % 7 == 0){
							cursorIndex--;
						}
						keyReleased(0);
						break;
						
					case Canvas.UP:
						
						cursorIndex = cursorIndex - 7;
						if(cursorIndex < 0){
							cursorIndex += 7;
						}						
						keyReleased(0);
						break;
						
					case Canvas.DOWN:
						
						// DOWN may reach an index equal to the grid length, the position after the
						// last letter, but not beyond it.
						cursorIndex = cursorIndex + 7;
						if(cursorIndex > strings[strings.length - 4].length()){
							cursorIndex -= 7;
						}
						keyReleased(0);
						break;
						
					case Canvas.FIRE:
						
						// A letter overwrites the name at the edit position, which then advances
						// but stays on the sixth char; the position after the last letter only
						// moves the edit position back, stopping at 0.
						if(cursorIndex < strings[strings.length - 4].length()){
							nameBuffer.setCharAt(textScroll, strings[strings.length - 4].charAt(cursorIndex));
							textScroll++;
							if(textScroll > nameBuffer.length() - 1){
								textScroll--;
							}
						}else{
							textScroll--;
							if(textScroll < 0){
								textScroll++;
							}
						}
						
						keyReleased(0);
						break;
						
					default:
						break;
				}
				
				break;
			
			case 400:
				
				// -7 opens the summary for the top entry by copying its name and score, which lets
				// the best score be sent again; it does nothing while the list is empty.
				if(lastKey == -7){
					
					if(recordNames.size() > 0){
						
						state = 401;
						nameBuffer.delete(0, nameBuffer.length());
						nameBuffer.append((String) recordNames.elementAt(0));
						score = ((Integer) recordScores.elementAt(0)).intValue();
						
						fadeDir = 7;
					}
					
					keyReleased(0);
					break;
				}
				
				if(action == Canvas.FIRE){
					state = 10;
					action = 0;
					break;
				}				
				
				break;
			
			/*
			 * score summary; submit or go back
			 */
			case 401:
				
				if(lastKey == -7){
					state = 402;
					keyReleased(0);
					break;
				}
				
				// -6 drops the summary and shows the scoreboard with the scenery reset.
				if(lastKey == -6){
					state = 400;
					score = 0;
					returnState = -1;
					fadeDir = -10;
					fadeLevel = 88;
					menuIndex = 0;
					resetToStart();
					keyReleased(0);
					playSound(song0, -1);
					break;
				}
				
				
				keyReleased(0);
				break;
				
			case 402:
				
				// Paints the waiting screen first, because submitScore blocks the game thread
				// until the exchange ends; if submitScore set state 404 the error screen follows,
				// otherwise the scoreboard returns.
				repaint();
				serviceRepaints();
				
				try{
					submitScore(nameBuffer.toString(), score);
				}catch(Exception e){
					state = 404;
				}
				
				if(state != 404){
					
					score = 0;
					returnState = -1;
					resetToStart();
					state = 400;
					fadeDir = -10;
					fadeLevel = 88;
					playSound(song0, -1);
				}
				
				keyReleased(0);
				break;
				
			case 404:
				
				if(lastKey == -7){
					state = 401;
					keyReleased(0);
					break;
				}
				
				keyReleased(0);
				break;
				
			case 500:
			case 800:
				
				// FIRE returns to the menu; -2048 restarts the scenery scroll upward when no game
				// is paused.
				switch(action){
					case Canvas.FIRE:
						
						state = 10;
						action = 0;
						fadeDir = -10;
						fadeLevel = 88;
						
						if(returnState == -1){
							textScroll = -2048;
						}else{
							textScroll = 0;
						}
						
						break;
						
					case Canvas.UP:
						
						// UP scrolls toward the start, stopping once the top is back at its first
						// line.
						scratch = font.getBaselinePosition();
						
						if(scrollY < 4 + (font.getBaselinePosition() * 2)){
							scrollY += scratch;
						}
						
						break;
						
					case Canvas.DOWN:
						
						// DOWN scrolls only while the bottom paint measured last frame is still
						// below the lower text edge.
						scratch = font.getBaselinePosition();
						
						if(textScroll + scratch > 220 - 4 - scratch){
							scrollY -= scratch;
						}
						
						break;
				}
				
				break;
				
		}
		
		repaint();
		serviceRepaints();
		
	}
	
	/**
	 * Draws the wind arrow and speed: types 0 and 1 use images[42] and [43], types 2 to 7 use
	 * bigSprites[0] to [5], all centred at 3+w/2, 3w/4 with w the width of images[42]; no arrow is
	 * drawn in calm. It overwrites scratch, scratchY and animTick.
	 */
	final void drawHud(Graphics g){
		
		animTick = images[42].getWidth();
		scratch = 3 + (animTick / 2);
		scratchY = (animTick / 2) + (animTick / 4);
		
		if(windStrength != 0){
			if(windType < 2){
				g.drawImage(images[42 + windType], scratch, scratchY, Graphics.VCENTER | Graphics.HCENTER);
			}else{
				g.drawImage(bigSprites[windType - 2], scratch, scratchY, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		
		drawText(g, speedText, scratch + animTick, scratchY - (fontHeight / 2), Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Takes half-sizes and centres on (88, 110), so (88, 110) fills the whole 176x220 screen with
	 * a 4-pixel white frame.
	 */
	final void drawFramedBox(Graphics g, int boxWidth, int boxHeight){
		
		g.setColor(0xFFFFFF);
		g.fillRect(88 - boxWidth, 110 - boxHeight, boxWidth * 2, boxHeight * 2);

		g.setColor(0x212042);
		g.fillRect(88 - boxWidth + 4, 110 - boxHeight + 4, (boxWidth * 2) - 8, (boxHeight * 2) - 8);
		
	}
	/**
	 * Takes full sizes: a white box with a red header two font lines tall and a blue body below
	 * it, both inset 4 px.
	 */
	final void drawInfoBox(Graphics g, int width, int height){
		
		int spare = 0;
		
		g.setColor(0xFFFFFF);
		g.fillRect(88 - (width / 2), 110 - (height / 2), width, height);
		g.setColor(0xCC0000);
		g.fillRect(88 - (width / 2) + 4, 110 - (height / 2) + 4, width - 8, 2 * font.getHeight());
		g.setColor(0x000080);
		g.fillRect(88 - (width / 2) + 4, 110 - (height / 2) + 8 + (2 * font.getHeight()), width - 8, height - 12 - (2 * font.getHeight()));
		
	}
	
	public void paint(Graphics g){

		String s = null;
		
		switch(state){			
			
			/*
			 * language select
			 */
			case 0:
				
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 220);
				
				// Centres the list vertically using the font height and marks the current choice
				// in red.
				if(levelNames.length > 1){
					
					g.setFont(font);
					
					int ds = font.getHeight();
					int dy = (220 - (ds * levelNames.length)) / 2;
					for(int i = 0; i < levelNames.length; i++){
						
						if(scratch == i){
							g.setColor(0xFF0000);
						}else{
							g.setColor(0);
						}
						
						g.drawString(levelNames[i], 88, dy + (i * ds), Graphics.TOP | Graphics.HCENTER);
					}
				}
				
				break;
				
			/*
			 * logo fade
			 */
			case 1:
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			
			/*
			 * splash 
			 */
			case 2:
				
				g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
				
				break;
			
			case 3:
				
				g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
				
				g.setFont(font);
				drawOutlinedText(g, strings[12], 88, 215, Graphics.HCENTER | Graphics.BOTTOM);
				
				break;
			
			/*
			 * sound on/off prompt
			 */
			case 4:
				
				drawFramedBox(g, 88, 110);
				
				g.setFont(font);
				drawWrappedText(g, strings[strings.length - 5], 88, 55, 0, 220, 0xFFFFFF, 0xFFFF00);

				g.setColor(0xFFFFFF);
				g.drawString(strings[18], 170, 214, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString(strings[19], 6, 214, Graphics.LEFT | Graphics.BOTTOM);
				
				break;
				
			case 10:
				
				// The menu sits over the scenery; objects are drawn only when a game is paused,
				// and the entry label is hidden until any fade ends.
				g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				
				if(returnState != -1){
					drawObjects(g);
				}
				
				g.drawImage(images[0], 88, 55, Graphics.TOP | Graphics.HCENTER);
				g.setFont(font);
				drawOutlinedText(g, strings[35], 88, 55 - (font.getHeight() / 2), Graphics.HCENTER | Graphics.BOTTOM);
				
	            g.drawImage(images[1], 88, 218, Graphics.HCENTER | Graphics.BOTTOM);
				
				if(fadeDir != 0){
					break;
				}
				
				g.setFont(font);
								
				switch(menuIndex){
					
					case 0:
						s = strings[0];
						break;
						
					case 1:
						s = strings[11];
						break;
						
					case 2:
						s = strings[1];
						break;
						
					case 3:
						s = strings[2];
						
						if(!soundOn){
							s += strings[9];
						}else{
							s += strings[8];
						}
						
						break;
						
					case 4:
						s = strings[3];
						
						if(!sfxOn){
							s += strings[9];
						}else{
							s += strings[8];
						}
						
						break;
						
					case 5:
						s = strings[4];
						break;
						
					case 6:
						s = strings[5];
						break;
						
					case 7:
						s = strings[6];
						break;
						
					case 8:
						s = strings[7];
						break;
						
				}
				
				drawOutlinedText(g, s, 88, 205, Graphics.HCENTER | Graphics.BOTTOM);
				
				// The side arrows blink: shown for 4 frames of every 8.
				if(frameCount  % 8 < 4){
					g.drawImage(images[5], 8, 205 - font.getBaselinePosition() / 2, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(images[6], 168, 205 - font.getBaselinePosition() / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				
				break;
			
			case 198:
			case 199:
				
				if(fadeDir != 0){
					g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				
				drawFramedBox(g, 88, 110);
				
				g.drawImage(images[2], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
				
				g.setFont(font);
				g.setColor(0xFFFFFF);
				
				scratch = font.getHeight();
				// Keeps the title above the preview image but never above the top of the screen.
				g.drawString(strings[14], 88, Math.max(110 - (images[2].getHeight() / 2) - 4, scratch + 2 + 4), Graphics.BOTTOM | Graphics.HCENTER);
				
				g.drawImage(images[9 + difficulty], 14, 110, Graphics.LEFT | Graphics.VCENTER);
				
				drawOutlinedText(g, strings[15 + difficulty], 55, 110 - (scratch * 2) - (scratch / 4), Graphics.TOP | Graphics.LEFT);
				drawOutlinedText(g, strings[25], 55, 110 - (scratch / 2) - (scratch / 4), Graphics.TOP | Graphics.LEFT);
				drawOutlinedText(g, strings[26], 55, 110 + (scratch / 2) - (scratch / 4), Graphics.TOP | Graphics.LEFT);
				drawOutlinedText(g, strings[27], 55, 110 + scratch + (scratch / 2) - (scratch / 4), Graphics.TOP | Graphics.LEFT);
				
				// The percentages shown on the right are fixed text per difficulty.
				switch(difficulty){
					case 0:
						drawText(g, "30%", 162, 110 - (scratch / 2) - (scratch / 4) + ((scratch - fontHeight) / 2) - 1, Graphics.TOP | Graphics.RIGHT);
						drawText(g, "20%", 162, 110 + (scratch / 2) - (scratch / 4) + ((scratch - fontHeight) / 2) - 1, Graphics.TOP | Graphics.RIGHT);
						drawText(g, "10%", 162, 110 + (scratch) + (scratch / 2) - (scratch / 4) + ((scratch - fontHeight) / 2) - 1, Graphics.TOP | Graphics.RIGHT);
						break;
						
					case 1:
						drawText(g, "60%", 162, 110 - (scratch / 2) - (scratch / 4) + ((scratch - fontHeight) / 2) - 1, Graphics.TOP | Graphics.RIGHT);
						drawText(g, "50%", 162, 110 + (scratch / 2) - (scratch / 4) + ((scratch - fontHeight) / 2) - 1, Graphics.TOP | Graphics.RIGHT);
						drawText(g, "30%", 162, 110 + (scratch) + (scratch / 2) - (scratch / 4) + ((scratch - fontHeight) / 2) - 1, Graphics.TOP | Graphics.RIGHT);
						break;
						
					case 2:
						drawText(g, "50%", 162, 110 - (scratch / 2) - (scratch / 4) + ((scratch - fontHeight) / 2) - 1, Graphics.TOP | Graphics.RIGHT);
						drawText(g, "30%", 162, 110 + (scratch / 2) - (scratch / 4) + ((scratch - fontHeight) / 2) - 1, Graphics.TOP | Graphics.RIGHT);
						drawText(g, "60%", 162, 110 + (scratch) - (scratch / 4) + (scratch / 2) + ((scratch - fontHeight) / 2) - 1, Graphics.TOP | Graphics.RIGHT);
						break;
				}
				
				if(state == 198){
					drawOutlinedText(g, strings[12], 88, 213, Graphics.BOTTOM | Graphics.HCENTER);
				}else{
					g.setColor(0xFFFFFF);
					g.drawString(strings[32], 88, Math.min(110 + (images[2].getHeight() / 2) + 4, 214 - scratch), Graphics.TOP | Graphics.HCENTER);
				}
				
				break;
			
			case 200:
				g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(g);
				
				if(fadeDir != 0){
					break;
				}
				
				g.drawImage(images[8], 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
				drawHud(g);
				break;
			
			/*
			 * begin stage
			 */
			case 201:
				
				g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(g);
				
				if(fadeDir != 0){
					break;
				}
				
				g.drawImage(images[8], 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
				g.setFont(font);
				
				// The stage label shows while the intro phase in [11] is below 3: strings[28] to
				// [30] for stages 1 to 3 and strings[31] in a game without laps.
				if(objects[playerIndex  + 1][11] < 3){
					
					if(stage > 0){
						drawOutlinedText(g, strings[27 + stage], 88, 202, Graphics.BOTTOM | Graphics.HCENTER);
					}else{
						drawOutlinedText(g, strings[31], 88, 202, Graphics.BOTTOM | Graphics.HCENTER);
					}
					
				}
				
				g.drawImage(images[8], 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
				drawHud(g);
				break;
				
			case 202:
				
				g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(g);
				
				// The bar is drawn one pixel above the bottom edge and shifted right by half the
				// width of images[47], which is drawn on its left; the marker's two arrows sit
				// above and below it.
				scratch = images[3].getHeight() + 1;
				scratchY = images[47].getWidth() >> 1;
				g.drawImage(images[3], 88 + scratchY, 220 - scratch, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(images[47], 88 - (images[3].getWidth() / 2) - 3 + scratchY, 217, Graphics.RIGHT | Graphics.BOTTOM);
				
				animTick = images[3].getHeight() / 2;
				g.drawImage(images[8], swingX + scratchY, 220 - scratch - animTick, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(images[7], swingX + scratchY, 220 - scratch + animTick, Graphics.HCENTER | Graphics.VCENTER);
				
				g.setFont(font);
				drawOutlinedText(g, strings[33], 88, 220 - scratch - animTick - 5, Graphics.BOTTOM | Graphics.HCENTER);
				
				g.drawImage(images[8], 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
				drawHud(g);
				break;
				
			/*
			 * swap bars
			 */
			case 203:
				
				g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(g);
				
				scratch = images[3].getHeight() + 1;
				scratchY = images[47].getWidth() >> 1;
				
				if (swingSpeed > 0){
					g.drawImage(images[3], 88 + scratchY, 220 - scratch + dropY, Graphics.HCENTER | Graphics.VCENTER);
				}else{
					g.drawImage(images[4], 88 + scratchY, 220 - scratch + dropY, Graphics.HCENTER | Graphics.VCENTER);
				}
				
				g.drawImage(images[47], 88 - (images[3].getWidth() / 2) - 3 + scratchY, 217, Graphics.RIGHT | Graphics.BOTTOM);
				
				animTick = images[3].getHeight() / 2;
				
				// The marker follows the bar being shown: the direction while sliding down, the
				// power while sliding up.
				if(swingSpeed > 0){
					scrollY = swingX;
				}else{
					scrollY = secondSwingX;
				}
				
				g.drawImage(images[8], scrollY + scratchY, 220 - scratch - animTick + dropY, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(images[7], scrollY + scratchY, 220 - scratch + animTick + dropY, Graphics.HCENTER | Graphics.VCENTER);
			
				g.drawImage(images[8], 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
				drawHud(g);
				break;
			
			case 204:
				
				g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(g);
				
				scratch = images[3].getHeight() + 1;
				scratchY = images[47].getWidth() >> 1;
				g.drawImage(images[4], 88 + scratchY, 220 - scratch, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(images[47], 88 - (images[3].getWidth() / 2) - 3 + scratchY, 217, Graphics.RIGHT | Graphics.BOTTOM);
				
				animTick = images[3].getHeight() / 2;
				g.drawImage(images[8], secondSwingX + scratchY, 220 - scratch - animTick, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(images[7], secondSwingX + scratchY, 220 - scratch + animTick, Graphics.HCENTER | Graphics.VCENTER);
				
				g.setFont(font);
				drawOutlinedText(g, strings[34], 88, 220 - scratch - animTick - 5, Graphics.BOTTOM | Graphics.HCENTER);
				
				g.drawImage(images[8], 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
				drawHud(g);
				break;
				
			case 205:
			case 206:
				
				g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(g);
				
				g.drawImage(images[8], 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
				drawHud(g);
				if(distance != 0){
					drawText(g, formatMeters(distance) + "m", 175, 110, Graphics.TOP | Graphics.RIGHT);
				}
				break;
				
			case 207:
			case 208:
			case 209:
			case 210:
				
				g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(g);
				
				// The rating blinks, 3 frames of 6: images[37] for no distance, then 33 to 36 at
				// limits of 176, 352 and 528 units.
				if(frameCount % 6 < 3){
				
					if (distance == 0){
						scratch = 37;
					}else if (distance < 176){
						scratch = 33;
					}else if(distance < 352){
						scratch = 34;
					}else if(distance < 528){
						scratch = 35;
					}else{
						scratch = 36;
					}
					
					g.drawImage(images[scratch], 88, 55, Graphics.HCENTER | Graphics.VCENTER);
				}
				
				g.drawImage(images[8], 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
				drawHud(g);
				if(distance != 0){
					drawText(g, formatMeters(distance) + "m", 175, 110, Graphics.TOP | Graphics.RIGHT);
				}
				break;
			
			/*
			 * game over
			 */
			case 398:
				
				if(fadeDir != 0){
					g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					drawObjects(g);
					break;
				}
				
				drawFramedBox(g, 88, 110);
				
				scratchY = font.getHeight();
				scratch = 4 + scratchY;
				
				g.setFont(font);
				g.setColor(0xFFFFFF);
				g.drawString(strings[21], 88, scratch, Graphics.TOP | Graphics.HCENTER);
				
				scratch += scratchY << 1;
				
				g.setColor(0xFFFF00);
				g.drawString(formatMeters(score) + "m", 88, scratch, Graphics.TOP | Graphics.HCENTER);
				
				scratch += scratchY << 1;
				
				drawWrappedText(g, strings[strings.length - 2], 88, scratch, 0, 220, 0xFFFFFF, 0xFFFF00);
				
				g.drawString(strings[18], 171, 215, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(strings[19], 5, 215, Graphics.BOTTOM | Graphics.LEFT);
				break;
				
			/*
			 * enter nick
			 */
			case 399:
				
				g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				
				drawInfoBox(g, 161, 220 - (font.getHeight() * 2));
				
				if(fadeDir != 0){
					break;
				}
				
				g.setFont(font);
				g.setColor(0xFFFFFF);
				
				// The name is centred using the width of 'W' for every char; the letter being
				// edited blinks on odd frames.
				scratch = (176 - (font.charWidth('W')  * nameBuffer.length())) / 2;
				
				int length = nameBuffer.length();
				int x = font.charWidth('W');
				int y = 110 - ((220 - (font.getHeight() * 2)) / 2) + 4 + (font.getHeight()) - (font.getBaselinePosition() / 2);
					
				for (int i = 0; i < length; i++) {
					if (i != textScroll || ((frameCount & 0x1) == 1)) {
						g.drawChar(nameBuffer.charAt(i), scratch + x * i, y, Graphics.TOP | Graphics.LEFT);
					}
				}
				
				// Letter grid of 7 columns: the cell gap is (155-2-8w)/7 for w = width of 'W', so
				// w = 10 gives 10 and a step of 20; images[5] is drawn at column 6 of row 3.
				scrollY = font.charWidth('W');
				scratch = (155 - 2 - scrollY - (scrollY * 7)) / 7;
				
				scratchY = 88 - (((scrollY + scratch) * 7) / 2) + (scrollY / 4);
				animTick = 110- ((220 - (font.getHeight() * 2)) / 2) + 8 + (font.getHeight() * 2) + 4;
				dropY = scratch;
				
				length = strings[strings.length - 4].length();
				x = scratchY;
				y = animTick;
				int stepX = scrollY + scratch;
				int stepY = font.getBaselinePosition() + dropY;
				for (int i = 0; i < length; i++) {
					g.drawChar(strings[strings.length - 4].charAt(i), x + (i % 7) * stepX, y + (i / 7) * stepY, Graphics.TOP | Graphics.LEFT);
				}
				
				g.drawImage(images[5], scratchY + (6 * (scrollY + scratch)), animTick + (3 * (font.getBaselinePosition() + dropY)), Graphics.TOP | Graphics.LEFT);
								
				if((frameCount & 1) == 1){
					g.drawRoundRect(scratchY + ((cursorIndex % 7) * (scrollY + scratch)) - 2, animTick + ((cursorIndex / 7) * (font.getBaselinePosition() + dropY)) - 2, scrollY + 3, font.getBaselinePosition() + 3, 3, 3);
				}
				
				drawOutlinedText(g, strings[20], 174, 220 - font.getBaselinePosition() - 2, Graphics.TOP | Graphics.RIGHT);
				
				break;
				
			/*
			 * scoreboard
			 */
			case 400:
				
				g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				
				if(returnState != -1){
					drawObjects(g);
				}
				
				drawInfoBox(g, 161, 220 - (font.getHeight() * 3));
				
				if(fadeDir != 0){
					break;
				}
				
				g.setFont(font);
				
				drawOutlinedText(g, strings[4], 88, 110 - ((220 - (font.getHeight() * 3)) / 2) + 4 + font.getHeight() - (font.getBaselinePosition() / 2), Graphics.TOP | Graphics.HCENTER);
				
				scratch = 110 - ((220 - (font.getHeight() * 3)) / 2) + 12 + (font.getHeight() * 2) + 4;
				
				g.setColor(0xFFFFFF);
				
				// Rows step one baseline plus a third; scores are shown in metres via
				// formatMeters.
				int jump = font.getBaselinePosition() + (font.getBaselinePosition() / 3);
				for(int i = 0; i < recordNames.size(); i++){
					g.drawString(((i + 1) + " " + recordNames.elementAt(i)), 15, scratch + (i * jump), Graphics.TOP | Graphics.LEFT );
					g.drawString(formatMeters(((Integer) recordScores.elementAt(i)).intValue()), 161, scratch + (i * jump), Graphics.TOP | Graphics.RIGHT );
				}
				
				drawOutlinedText(g, strings[36], 174, 220 - font.getBaselinePosition() - 2, Graphics.RIGHT | Graphics.TOP);
				drawOutlinedText(g, strings[20], 2, 220 - font.getBaselinePosition() - 2, Graphics.TOP | Graphics.LEFT);
				
				break;
			
			/*
			 * score summary; submit prompt
			 */
			case 401:
				
				g.setFont(font);
				
				if(fadeDir != 0){
					g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					drawInfoBox(g, 161, 220 - (font.getHeight() * 3));
					break;
				}
				
				drawFramedBox(g, 88, 110);
								
				scratch = 4 + 5;
				scratchY = font.getHeight();
				
				g.setColor(0xFFFFFF);
				g.drawString(nameBuffer.toString(), 88, scratch, Graphics.TOP | Graphics.HCENTER);
				
				scratch += scratchY;
				
				g.drawString(strings[21], 88, scratch, Graphics.TOP | Graphics.HCENTER);
				
				scratch += scratchY;
				
				g.setColor(0xFFFF00);
				g.drawString(formatMeters(score) + "m", 88, scratch, Graphics.TOP | Graphics.HCENTER);
				
				scratch += scratchY + (scratchY / 2);
				
				drawWrappedText(g, strings[strings.length - 3], 88, scratch, 0, 220, 0xFFFFFF, 0xFFFF00);
				
				g.setColor(0xFFFFFF);
				g.drawString(strings[18], 171, 215, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(strings[19], 5, 215, Graphics.BOTTOM | Graphics.LEFT);
				break;
				
			case 402:
				
				drawFramedBox(g, 88, 110);
				
				drawWrappedText(g, strings[22], 88, 55, 0, 220, 0xFFFFFF, 0xFFFF00);
				break;
				
			case 404:
				
				drawFramedBox(g, 88, 110);
				
				drawWrappedText(g, strings[23], 88, 8, 0, 220, 0xFFFFFF, 0xFFFF00);
				g.drawString(strings[20], 171, 215, Graphics.BOTTOM | Graphics.RIGHT);
				break;
				
			/*
			 * scrolling text screens
			 */
			case 500:
			case 800:
				
				if(fadeDir != 0){
					g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					if(returnState != -1){
						drawObjects(g);
					}
					g.drawImage(images[0], 88, 55, Graphics.TOP | Graphics.HCENTER);
		            g.drawImage(images[1], 88, 218, Graphics.HCENTER | Graphics.BOTTOM);
					break;
				}
				
				drawFramedBox(g, 88, 110);
				
				g.setFont(font);
				
				if(state == 500){
					s = strings[5];
					drawOutlinedText(g, s, 88, 5, Graphics.TOP | Graphics.HCENTER);
				}
				
				if(state == 500){
					s = strings[strings.length - 6];
				}else if(state == 800){
					s = strings[strings.length - 1];
				}
								
				scratch = font.getBaselinePosition();
				
				// Clips the text to the band between the header and footer; the bottom that
				// drawWrappedText returns goes into textScroll for the DOWN check in update.
				g.setClip(0, 4 + (scratch * 2), 176, (220 - ((4 + (scratch * 2)) * 2)) - 1);
				textScroll = drawWrappedText(g, s, 88, scrollY, 4 + scratch, 216 - scratch, 0xFFFFFF, 0xFFFF00);
				g.setClip(0, 0, 176, 220);
								
				g.drawString(strings[13], 171, 215, Graphics.BOTTOM | Graphics.RIGHT);
									
				// The up arrow shows while text lies above the band, the down arrow while it runs
				// past the bottom.
				if(scrollY < 4 + (scratch * 2)){
					g.drawImage(images[7], 78, 216, Graphics.HCENTER | Graphics.BOTTOM);
				}
				
				if(textScroll + scratch > 216 - scratch){
					g.drawImage(images[8], 98, 216, Graphics.HCENTER | Graphics.BOTTOM);
				}
				
				break;
			
		}
		
		// The fade box is drawn on every state except 198, whose screen is shown while the smoke
		// frames load.
		if(fadeDir != 0 && state != 198){
			g.setClip(0, 0, 176, 220);
			drawFramedBox(g, fadeLevel, fadeLevel);
		}
		
	}
	
	/**
	 * Moves the objects of types 203 (the launched object) and 204 (its trail); other types are
	 * only drawn.
	 */
	final void updateSprites(){
	
		int[] obj = null;
		int[] player = objects[playerIndex];
		
		for(int i = 0; i < maxObjects; i++){
			
			obj = objects[i];
			
			if(obj[0] > -1){
				
				switch(obj[6]){
					
					case 203:
						
						if(obj[0] > 0){
							
							// Position advances by velocity each frame in fixed-point units.
							obj[2] += obj[8];
							obj[3] += obj[9];
							
							// Frame [11] counts down from 15 to 0 and wraps, showing smoke images
							// 47 to 62 at the rate set by the mask in [10].
							if(obj[10] == 0 || (frameCount & obj[10]) == 1){
								obj[11]--;
								if(obj[11] < 0){
									obj[11] = 15;
								}
								obj[1] = 47 + obj[11];
							}
							
							// The camera follows the object: sideways by the horizontal speed,
							// which moves 64 toward zero each frame; upward by the vertical speed,
							// which loses 128 a frame until it is within -128 and then becomes 0.
							if(obj[8] < -64){
								scrollCamera(4, -obj[8], false);
								obj[8] += 64;
							}else if (obj[8] > 64){
								scrollCamera(6, obj[8], false);
								obj[8] -= 64;
							}
							
							if(obj[9] < -128){
								scrollCamera(2, -obj[9], false);
								obj[9] += 128;
							}else{
								obj[9] = 0;
							}
							
							// Distance is the height gained over the player in pixels.
							distance = (objects[playerIndex][3] - obj[3]) / 1024;
							
							// A vertical speed of 0 or more ends the flight: the trail is hidden,
							// a type-3 cell under the object clears the distance, and the landing
							// sound is picked by the same limits paint uses.
							if(obj[9] >= 0){
								
								obj[9] = 0;
								obj[8] = 0;
								objects[playerIndex + 2][0] = 0;
								
								if(getTileType(obj[2] >> 10, obj[3] >> 10) == 3){
									distance = 0;
								}
								
								state = 207;
								stateTimer = 0;
								
								if(distance == 0){
									playSound(song5, 1);
								}else if(distance < 176){
									playSound(song4, 1);
								}else if(distance < 352){
									playSound(song3, 1);
								}else if(distance < 528){
									playSound(song2, 1);
								}else{
									playSound(song1, 1);
								}
							}
							
							// Wind adds strength*16 to the velocity each frame, 160 at strength
							// 10; diagonals use half of that, and the three southern directions
							// use an eighth.
							scratch = windStrength << 4;
							
							switch(windType){
								
								case 0: // E
									obj[8] -= scratch;
									break;
									
								case 1: // NE
									scratch = scratch >> 1;
									obj[8] -= scratch;
									obj[9] += scratch;
									break;
									
								case 2: // N
									obj[9] += scratch >> 1;
									break;
									
								case 3: // NW
									scratch = scratch >> 1;
									obj[8] += scratch;
									obj[9] += scratch;
									break;
									
								case 4: // W
									obj[8] += scratch;
									break;
									
								case 5: // SW
									scratch = scratch >> 3;
									obj[8] += scratch;
									obj[9] -= scratch;
									break;
									
								case 6: // S
									obj[9] -= scratch >> 3;
									break;
								
								case 7: // SE
									scratch = scratch >> 3;
									obj[8] -= scratch;
									obj[9] -= scratch;
									break;
							
							}
							
							// A type-2 cell anywhere along the path ends the flight at once with
							// no distance.
							if(getTileType(obj[2] >> 10, obj[3] >> 10) == 2){
								distance = 0;
								obj[9] = 0;
								obj[8] = 0;
								objects[playerIndex + 2][0] = 0;
								state = 207;
								stateTimer = 0;
								playSound(song5, 1);
							}
						}
						
						break;
					
					case 204:
						
						// The trail shows while it or the launched object is active. For its first
						// 20 frames it grows, images 38, 39, 40, placed timer/2 px left of and
						// timer px below the object.
						if(obj[0] > 0 || objects[playerIndex + 3][0] > 0){
							
							obj[0] = 1;
							
							if(obj[7] < 20){
								
								obj[7]++;
								
								if(obj[7] < 7){
									obj[1] = 38;
								}else if(obj[7] < 15){
									obj[1] = 39;
								}else{
									obj[1] = 40;
								}
								
								obj[2] = objects[playerIndex + 3][2] - ((obj[7] / 2) << 10);
								obj[3] = objects[playerIndex + 3][3] + (obj[7] << 10);
								
							}else{
								
								// After that its image follows the object's climb speed and it
								// trails by vy/260 px sideways and vy/130 px down, capped at 10
								// and 20 px: vy -2600 puts it 10 px left and 20 px below. It hides
								// once vy is -128 or more.
								obj[7] = 40;
								
								scratch = objects[playerIndex + 3][9];
								if(scratch < -2048){
									obj[1] = 40;
								}else if(scratch < -1024){
									obj[1] = 39;
								}else if(scratch < -128){
									obj[1] = 38;
								}else{
									obj[0] = 0;
									obj[7] = 0;
								}
								
								obj[2] = objects[playerIndex + 3][2] + (Math.max(-10240, (objects[playerIndex + 3][9] / 260) << 10));
								obj[3] = objects[playerIndex + 3][3] - (Math.max(-20480, (objects[playerIndex + 3][9] / 130) << 10));
								
							}
						}
						
						break;
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Scales the vector (to - from) so that its larger axis is plus or minus 1024 and the other
	 * axis keeps the ratio, by dividing by the larger axis shifted right by 10. For dx 35*1024 and
	 * dy -70*1024 this gives dirX 512 and dirY -1024. If the larger axis is under 1024, that
	 * divisor is 0 and both results become 0.
	 */
	final void setDirection(int fromX, int fromY, int toX, int toY){
		
		scratch = toX - fromX;
		scratchY = toY - fromY;
		
		try{
		
			if(scratch >= 0 && scratchY <= 0){
				
				if(scratch <= scratchY * -1){
					dirX = scratch / (scratchY >> 10) * -1;
					dirY = -1024;
				}else{
					dirX = 1024;
					dirY = scratchY / (scratch >> 10);
				}
			
			}
			
			if(scratch >= 0 && scratchY >= 0){
				
				if(scratch >= scratchY){
					dirX = 1024;
					dirY = scratchY / (scratch >> 10);
				}else{
					dirX = scratch / (scratchY >> 10);
					dirY = 1024;
				}
				
			}
			
			if(scratch <= 0 && scratchY >= 0){
				
				if(scratch * -1 <= scratchY){
					dirX = scratch / (scratchY >> 10);
					dirY = 1024;
				}else{
					dirX = -1024;
					dirY = scratchY / (scratch >> 10) * -1;
				}
				
			}
			
			if(scratch <= 0 && scratchY <= 0){
				
				if(scratch <= scratchY){
					dirX = -1024;
					dirY = scratchY / (scratch >> 10) * -1;
				}else{
					dirX = scratch / (scratchY >> 10) * -1;
					dirY = -1024;
				}
				
			}
			
		}catch(ArithmeticException e){
			dirX = 0;
			dirY = 0;
		}
	}

	final void updateWind(){
		
		// Every 8 frames: a 1-in-4 chance to change the strength by one within 0 to 10, and while
		// there is wind, a 1-in-4 chance to turn one step, wrapping between 7 and 0.
		if((frameCount & 7) == 1){
			if(randomInt(256) < 64){
				
				if(randomInt(256) < 128){
					windStrength--;
					if(windStrength < 0){
						windStrength = 0;
					}
				}else{
					windStrength++;
					if(windStrength > 10){
						windStrength = 10;
					}
				}
				
				speedText = (windStrength * 10) / 2 + "kmh";
			}
						
			if(windStrength != 0){
				if(randomInt(256) < 64){
					
					if(randomInt(256) < 128){
						windType--;
						if(windType < 0){
							windType = 7;
						}
					}else{			
						windType++;
						if(windType > 7){
							windType = 0;
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * One unit is a fifth of a metre: 13 gives 13/5 = 2 and (13%5)*2 = 6, so "2.6".
	 */
	static final String formatMeters(int distance){
		return "" + (distance / 5) + "." + ((distance % 5) * 2);
	}
	/**
	 * Sets the cell to the value tileCount and redraws it. A cell holding 1 is changed directly,
	 * one already holding tileCount is left alone, and otherwise the same row is searched at
	 * offsets -1, +1, -2, +2, -3, +3 for a 1, with an out-of-range index counting as not found.
	 */
	static final void revealTile(int col, int row){
		
		byte posValue = mapData[row * mapWidth + col];
		int result = 1;
		
		if(posValue == tileCount){
			result = 0;
		}
		
		if(posValue != 1 && posValue != tileCount){
			int deviation = -1;
			result = 0;
			
			for(int i = 0; i < 6; i++){
				try{
					posValue = mapData[row * mapWidth + (col + deviation)];
				}catch(Exception e){
					posValue = -1;
				}
				
				if(posValue == 1){
					result = 1;
					col += deviation;
					break;
				}
				
				if(deviation > 0){
					deviation++;
					deviation *= -1;
				}else{
					deviation *= -1;
				}
			}
		}
		
		if(result != 0){
			mapData[row * mapWidth + col] = (byte) tileCount;
			drawTile(col, row);
		}
		
	}
	
	public void drawObjects(Graphics g){
		
		int x = 0;
		int y = 0;
	    int[] object = null;
	    
	    // Converts map pixels to screen pixels: subtract the buffer's top-left pixel (tileCol*16)
	    // and add the sub-tile offset.
	    x = -(tileCol * 16) + offsetX;
	    y = -(tileRow * 16) + offsetY;
	    
		for(int i = 0; i < maxObjects; i++){
			
			if(objects[i][0] > 0){
				object = objects[i];
				
				int ox = (object[2] >> 10) + x;
				int oy = (object[3] >> 10) + y;
				
				// Image set 0 takes images[[1]]; any other set takes bigSprites[[1]-10].
				if(object[5] == 0){
					g.drawImage(images[object[1]], ox, oy, object[4]);
				}else{
					g.drawImage(bigSprites[object[1] - 10], ox, oy, object[4]);
				}
			}
			
		}
		
	}
	
	/**
	 * Tile count is width/16*height/16 evaluated left to right, so a 128x64 sheet gives 32; the
	 * flipped sheet must share the same layout.
	 */
	public void loadTileSheet(int level){
		tileSheet = null;
		try{
			tileSheet = Image.createImage("/icons" + level + ".png");
			tileCount = tileSheet.getWidth() / 16 * tileSheet.getHeight() / 16;
			tileSheetFlipped = null;
			tileSheetFlipped = Image.createImage("/icons" + level + "f.png");
		}catch(Exception e){}
	
	}
	
	/**
	 * Draws with the bitmap font image, which covers only digits, '%', 'k', 'm', 'h' and '.'. The
	 * anchor is reduced to TOP or BOTTOM (BOTTOM moves up one font height) plus HCENTER, RIGHT or
	 * LEFT.
	 */
	public void drawText(Graphics g, String s, int ox, int oy, int anchor){
		
		if(anchor < 32){
			anchor -= 16;
		}else{
			anchor -= 32;
			oy -= fontHeight;
		}
		
		switch(anchor){
			
			case 1:
				ox -= s.length() * fontCharWidth / 2;
				break;
			
			case 8:
				ox -= s.length() * fontCharWidth;
				break;
				
		}
		
		
		int baseValue = 0;
		int letter = 0;
		
		for(int i = 0; i < s.length(); i++){
		
			letter = s.charAt(i);
			
			// Maps chars to glyph cells: '0' to '9' are 0 to 9, '%' 10, 'k' 11, 'm' 12, 'h' 13,
			// '.' 14.
			switch(letter){
				case '.':
					letter = 14;
					break;
				case 'k':
					letter = 11;
					break;
				case 'm':
					letter = 12;
					break;
				case 'h':
					letter = 13;
					break;
				case '%':
					letter = 10;
					break;
				default:
					letter -= 48;
					break;
			}
			
			// Clips to one char cell and shifts the strip left by letter*fontHeight so only the
			// wanted glyph shows through.
			g.setClip(ox + (i * fontCharWidth), oy, fontCharWidth, fontHeight);
			g.drawImage(fontImage ,ox + (i * fontCharWidth) - (letter * fontHeight), oy, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setClip(0, 0, 176, 220);
	}
	
	final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor){
		// Four black copies one pixel off on each side give the outline, then white text goes on
		// top.
		g.setColor(0);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, anchor);
	}
	
	/**
	 * Map file: one byte width, one byte height, then width*height tile bytes and width*height
	 * flag bytes. Returns true on failure and false on success, and resets the top-left tile to 0.
	 */
	public boolean loadMap(String file){
		
		mapData = null;
		mapFlags = null;
		int total = 0;
		int got = 0;
		int newBytes = 0;
		int width;
		int height;
		
		try{
			InputStream in = null;
			
			try{
				in = getClass().getResourceAsStream("/" + file);
			}catch(Exception e){
				return true;
			}
			
			width = in.read();
			height = in.read();
			total = width * height;
			mapData = new byte[total];
			mapFlags = new byte[total];
			
			got = 0;
			total = 0;
			
			// read may return fewer bytes than asked, so it loops until the array is full or the
			// stream ends.
			do{
				got = in.read(mapData, total, mapData.length - total);
				total += got;
			}while(got != -1 && total < mapData.length);
			
			total = 0;
			
			do{
				got = in.read(mapFlags, total, mapFlags.length - total);
				total += got;
			}while(got != -1 && total < mapFlags.length);
			
			in.close();
		}catch(Exception e){
			return true;
		}
		
		mapWidth = width;
		mapHeight = height;
		
		tileCol = 0;
		tileRow = 0;
		
		return false;
	}
	
	/*
	 * x and y are tile coordinates in the map
	 */
	static final void drawTile(int x, int y){
		
		int tx = x - tileCol;
		int ty = y - tileRow;
		
		// Cells outside the 12x15 window the buffer now holds are skipped; only the normal sheet
		// is used here.
		if(tx < 0 || ty < 0 || ty >= 15 || tx >= 12){
			return;
		}
		
		int offset = (mapWidth * tileRow) + tileCol;
		int base = mapData[offset + (tx + (mapWidth * ty))];
		
		if(base != 0){
			bufferGraphics.setClip(tx * 16, ty * 16, 16, 16);
			bufferGraphics.drawImage(tileSheet, (tx * 16) - (((base - 1) % 8) * 16), (ty * 16) - (((base - 1) / 8) * 16), Graphics.TOP | Graphics.LEFT);
		}
		
		bufferGraphics.setClip(0, 0, 192, 240);
	}
	
	
	/*
	 * direction as in scrollCamera; 0 redraws the whole view
	 */
	public void redrawStrip(int direction){
		
		int offset = 0;
		int base = 0;
		
		offset = (mapWidth * tileRow) + tileCol;
		
		Graphics g = bufferGraphics;
		
		if(direction == 0){
			
			prevCol = tileCol;
			prevRow = tileRow;
			
			for(int y = 0; y < 15; y++){
				for(int x = 0; x < 12; x++){
					
					base = mapData[offset + (x + (mapWidth * y))];
					
					g.setClip(x * 16, y * 16, 16, 16);
					
					// Negative flag bytes use the flipped sheet at index tileCount-base: with 32
					// tiles, value 30 is taken from column 2, row 0 there.
					if(mapFlags[offset + (x + (mapWidth * y))] < 0){
						g.drawImage(tileSheetFlipped, (x * 16) - (((tileCount - base) % 8) * 16), (y * 16) - (((tileCount - base) / 8) * 16), Graphics.TOP | Graphics.LEFT);
					}else{
						g.drawImage(tileSheet, (x * 16) - (((base - 1) % 8) * 16), (y * 16) - (((base - 1) / 8) * 16), Graphics.TOP | Graphics.LEFT);
					}
					
				}
			}
			
		}else if (direction == 2){
			
			// Moving content down copies 16-pixel bands from the bottom up, so each band is read
			// from the row above before that row is overwritten.
			for(int yy = 224; yy > 0; yy -= 16){
				bufferGraphics.setClip(0, yy, 192, 16);
				bufferGraphics.drawImage(backBuffer, 0, 16, Graphics.TOP | Graphics.LEFT);
			}
			
			int y = 0;
			
			for(int x = 0; x < 12 ; x++){
				
				if(tileRow < 0){
					continue;
				}
				
				// Reading past the map array ends the strip at the map edge.
				try{
					base = mapData[offset + (x + (mapWidth * y))];
				}catch(ArrayIndexOutOfBoundsException e){
					break;
				}
				
				g.setClip(x * 16, y * 16, 16, 16);
				
				if(mapFlags[offset + (x + (mapWidth * y))] < 0){
					g.drawImage(tileSheetFlipped, (x * 16) - (((tileCount - base) % 8) * 16), -(((tileCount - base) / 8) * 16), Graphics.TOP | Graphics.LEFT);
				}else{
					g.drawImage(tileSheet, (x * 16) - (((base - 1) % 8) * 16), -(((base - 1) / 8) * 16), Graphics.TOP | Graphics.LEFT);
				}
			}
			
		}else if(direction == 8){
			
			// Moving content up reads from below what it writes, so one self-copy is enough; the
			// new row 14 is then drawn.
			bufferGraphics.drawImage(backBuffer, 0, -16, Graphics.TOP | Graphics.LEFT);
						
			int y = 15 - 1;
			
			for(int x = 0 ; x < 12 ; x++){
				
				try{
					base = mapData[offset + (x + (mapWidth * y))];
				}catch(ArrayIndexOutOfBoundsException e){
					break;
				}
				
				g.setClip(x * 16 , 16 * 14, 16, 16);

				if(mapFlags[offset + (x + (mapWidth * y))] < 0){
					g.drawImage(tileSheetFlipped, (x * 16) - (((tileCount - base) % 8) * 16), 16 * 14 - (((tileCount - base) / 8) * 16), Graphics.TOP | Graphics.LEFT);
				}else{
					g.drawImage(tileSheet, (x * 16) - (((base - 1) % 8) * 16), 16 * 14 - (((base - 1) / 8) * 16), Graphics.TOP | Graphics.LEFT);
				}
			}
			
		}else if(direction == 4){
			// Moving content right copies columns from the right end back to the left for the same
			// reason as the downward shift.
			for(int x = 176; x > 0; x -= 16){
				bufferGraphics.setClip(x, 0, 16, 240);
				bufferGraphics.drawImage(backBuffer, 16, 0, Graphics.TOP | Graphics.LEFT);
			}
			
			int x = 0;
			
			for(int y = 0 ; y < 15 ; y++){
				
				if(tileRow + y < 0){
					continue;
				}
				
				try{
					base =  mapData[offset + (x + (mapWidth * y))];
				}catch(ArrayIndexOutOfBoundsException e){
					break;
				}
				g.setClip(0, y * 16, 16, 16);

				if(mapFlags[offset + (x + (mapWidth * y))] < 0){
					g.drawImage(tileSheetFlipped, -(((tileCount - base) % 8) * 16), (y * 16) - (((tileCount - base) / 8) * 16), Graphics.TOP | Graphics.LEFT);
				}else{
					g.drawImage(tileSheet, -(((base - 1) % 8) * 16), (y * 16) - (((base - 1) / 8) * 16), Graphics.TOP | Graphics.LEFT);
				}
			}
		}else if (direction == 6){
			
			bufferGraphics.drawImage(backBuffer, -16, 0, Graphics.TOP | Graphics.LEFT);
			
			int x = 12 - 1;
			
			for(int y = 0 ; y < 15 ; y++){
				
				if(tileRow + y < 0){
					continue;
				}
				
				try{
					base =  mapData[offset + x + (mapWidth * y)];
				}catch(ArrayIndexOutOfBoundsException e){
					break;
				}
				
				g.setClip(x * 16, y * 16, 16, 16);

				if(mapFlags[offset + x + (mapWidth * y)] < 0){
					g.drawImage(tileSheetFlipped, (x * 16) - (((tileCount - base) % 8) * 16), (y * 16) - (((tileCount - base) / 8) * 16), Graphics.TOP | Graphics.LEFT);
				}else{
					g.drawImage(tileSheet, (x * 16) - (((base - 1) % 8) * 16), (y * 16) - (((base - 1) / 8) * 16), Graphics.TOP | Graphics.LEFT);
				}
			}
			
		}
		
		bufferGraphics.setClip(0, 0, 192, 240);
	}
	
	/*
	 * direction in keypad layout: 2 up, 4 left, 6 right, 8 down
	 */
	public boolean scrollCamera(int direction, int speed, boolean force){
		
		boolean result = false;
		
		switch(direction){
			
			case 2:
				if(cameraY - speed > 0){
					cameraY -= speed;
					result = true;
				}
				break;
				
			case 4:
				if(cameraX - speed > 0){
					cameraX -= speed;
					result = true;
				}
				break;
				
			case 8:
				// Shift binds looser than +, so this tests (cameraY + speed) >> 10 in pixels
				// against the last camera top that keeps 220 px of map in view.
				if(cameraY + speed >> 10 <= (mapHeight * 16) - 220){
					cameraY += speed;
					result = true;
				}
				break;			
				
			case 6:
				if(cameraX + speed >> 10 <= (mapWidth * 16) - 176){
					cameraX += speed;
					result = true;
				}
				break;
				
		}
		
		// Splits the camera into a tile and a pixel offset: camera pixel 40 gives tileCol 2 and
		// offsetX 32-40 = -8.
		tileCol = (cameraX >> 10) / 16;
		offsetX = (tileCol * 16) - (cameraX >> 10);
		
		tileRow = (cameraY >> 10) / 16;
		offsetY = (tileRow * 16) - (cameraY >> 10);
		
		// Only one strip is redrawn per call, so the buffer changes only when the move crosses a
		// tile boundary.
		if(tileCol != prevCol && direction == 6){
			
			redrawStrip(6);
		
		}else if(tileCol != prevCol && direction == 4){
			
			redrawStrip(4);
			
		}
		
		if(tileRow != prevRow && direction == 8){
			
			redrawStrip(8);
			
		}else if(tileRow != prevRow && direction == 2){
			
			redrawStrip(2);
			
		}
		
		prevCol = tileCol;
		prevRow = tileRow;
		
		return result;
	}
	
	/**
	 * Takes pixel coordinates, shifts them right by 4 to get the cell, and returns 0 for any cell
	 * outside the flag array.
	 */
	final int getTileType(int ox, int oy){
	
		try{
			int v = mapFlags[(mapWidth * (oy >> 4)) + (ox >> 4)];
			if(v < 0){
				v += 128;
			}
			return v;
		}catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * Frees every slot, rolls wind, and for the type-1 cell adds the player and its three helpers
	 * in slots 0 to 3, two of them hidden. It then turns cells marked tileCount by revealTile
	 * above the start row back to 1, centres the camera, and puts the player one screen lower for
	 * the rise in state 200.
	 */
	public void startLevel(int level){
		
		for(int i = 0; i < maxObjects; i++){
			objects[i][0] = -1;
		}
		
		windType = randomInt(8);
		windStrength = randomInt(10);

		speedText = (windStrength * 10) / 2 + "kmh";
		
		int oy = 0;
		int ox = 0;
		
		int spareR = 0;
		int spareT = 0;
		int spareY = 0;
		int spareX = 0;
		int spareS = 0;
		int spareW = -1;
		
		int object = -1;
		
		for(int y = 0; y < mapHeight; y++){
			
			for(int x = 0; x < mapWidth; x++){
				
				scratchY = getTileType(x << 4, y << 4);
				
				switch(scratchY){
				
					/*
					 * level start
					 */
					case 1:
						
						startX = (x << 10) * 16 + (8 * 1024);
						startY = (y << 10) * 16 + (13 * 1024);
						
						playerIndex = addObject(12, startX, startY, Graphics.BOTTOM | Graphics.HCENTER, 0, 201, 0, 0, 0, 0, 1);
						
						object = addObject(26, startX - (48 * 1024), startY - (16 * 1024), Graphics.VCENTER | Graphics.HCENTER, 0, 202, 0, 0, 0, 0, 0);
						
						object = addObject(38, startX, startY - (16 * 1024), Graphics.VCENTER | Graphics.HCENTER, 0, 204, 0, 0, 0, 0, 0);
						objects[object][0] = 0;
						
						object = addObject(47, startX, startY - (16 * 1024), Graphics.VCENTER | Graphics.HCENTER, 0, 203, 0, 0, 0, 0, 0);
						objects[object][0] = 0;
						
						break;
						
				}
				
			}
		}
		
		// Tile row of the start less one; only rows above it are restored.
		scratch = (startY >> 14) - 1;
		
		for(int y = 0; y < scratch ; y++){
			for(int x = 0; x < mapWidth; x++){
				if(mapData[y * mapWidth + x] == tileCount){
					mapData[y * mapWidth + x] = 1;					
				}
			}
		}
		
		centerCamera();
		// Puts the player 220 px below the camera top, just under the screen, for state 200 to
		// raise.
		objects[playerIndex][3] = cameraY + (220 * 1024);
		
	}
	
	/**
	 * Centres on the player and clamps to the map; past the far edge it sets the camera one tile
	 * short of the last position. The final call updates tileCol, tileRow and the offsets; the
	 * caller must still call redrawStrip(0).
	 */
	public void centerCamera(){
	
		cameraX = (objects[playerIndex][2] - (176 * 1024 / 2));
		cameraY = (objects[playerIndex][3] - (220 * 1024 / 2));
		
		if(cameraX < 0){
			cameraX = 0;
		}
		
		if(cameraY < 0){
			cameraY = 0;
		}
		
		if(cameraX > (mapWidth * 1024 * 16) - (176 * 1024)){
			cameraX = (mapWidth * 16 - 176 - 16) * 1024;
		}
		
		if(cameraY > (mapHeight * 1024 * 16) - (220 * 1024)){
			cameraY = (mapHeight * 16 - 220 - 16) * 1024;
		}
		
		scrollCamera(0, 0, false);
	}
	
	final void resetToStart(){
		
		// Loads the first map and tile sheet only on the first call; later calls reuse them.
		if(mapData == null){
			loadMap("map0.NOK");
			loadTileSheet(0);
		}
		
		// Scans the whole map, so the last type-1 cell in row order becomes the start.
		for(int y = 0; y < mapHeight; y++){
			
			for(int x = 0; x < mapWidth; x++){
				
				if(getTileType(x << 4, y << 4) == 1){
					startX = (x << 10) * 16 + (8 * 1024);
					startY = (y << 10) * 16 + (13 * 1024);
				}
				
			}
		}
		
		// Centres the camera on the start sideways and places it one tile above its lowest
		// position; -2048 makes the menu scenery scroll up 2 px a frame.
		cameraX = startX - (176 * 1024 / 2);
		cameraY = (mapHeight * 16 - 220 - 16) * 1024;
		
		textScroll = -2048;
		scrollCamera(0, 0, true);
		
		redrawStrip(0);
	}

	/**
	 * Draws text split at each '&', every line centred at x 88, skipping lines whose bottom is not
	 * below minTop and stopping once a line's top passes maxTop. Text after the last '&' is never
	 * drawn, so wrapText always ends its output with a separator. Returns the y just below the
	 * last line it handled.
	 */
	final static int drawWrappedText(Graphics graphics, String text, int x, int top, int minTop, int maxTop, int color1, int color2){
		
		graphics.setFont(font);
		int lineHeight = font.getHeight();
		int bottom = 0;
		int len = text.length();
		int previousLineEnd = 0;
		int nextTop = top;
		int i = 0;
		
		while(i < len){
			
			if(text.charAt(i) == '&'){
				
				if(nextTop + lineHeight > minTop){					
					String s = text.substring(previousLineEnd, i);					
					graphics.setColor(color1);
					graphics.drawString(s, 88, nextTop, Graphics.TOP | Graphics.HCENTER);
				}
				
				nextTop += lineHeight;
				previousLineEnd = i + 1;
				bottom = nextTop;
				
				if(nextTop > maxTop){
					return bottom;
				}
				
			}
			i++;
		}
		
		return bottom;
	}
	
	/**
	 * Word-wraps text to max pixels by measuring chars with the shared font, keeping given
	 * separators and adding new ones. When a word pushes the line past max and an earlier fit
	 * point is recorded, it cuts the buffer there and restarts the scan from that point; otherwise
	 * it ends the line after the word.
	 */
	static final String wrapText(String text, int max, char sep){
		
		StringBuffer buffer = new StringBuffer();
		int lineWidth = 0;
		char ch;
		int wordLength = 0;
		int lastBreak = 0;
		int deviation = 0;
		int breaks = 0;
		
		for(int i = 0; i < text.length(); i++){
			
			ch = text.charAt(i);
			
			if (ch != ' ' && ch != sep){
				
				buffer.append(text.charAt(i));
				lineWidth += font.charWidth(ch);
			}
			
			if(ch == sep){
				
				buffer.append(sep);
				
				if(breaks == 0){
					lineWidth = 0;
					lastBreak = i;
				}
				
			}
			
			if(ch == ' ' || i + 1 == text.length() || ch == sep){
				
				lineWidth += font.charWidth(' ');
				
				if(lineWidth > max){
					
					if(breaks == 1){
						
						String s = buffer.toString().substring(0, lastBreak);						
						s = s + sep;
						
						breaks = 0;
						buffer = null;
						buffer = new StringBuffer(s);
						
						i = lastBreak;
						lineWidth = 0;
						
					}else{
						buffer.append(sep);
						lastBreak = i;
						lineWidth = 0;
						breaks = 0;
					}
					
				}else{
					
					if(ch == ' '){
						buffer.append(' ');
					}
					
					if(ch == sep){
						lineWidth = 0;
					}
					
					lastBreak = i;
					breaks = 1;
				}
			}
		}
		
		// drawWrappedText only draws text ending in a separator, so one is appended; a leading
		// separator gets a space in front of it.
		if(buffer.charAt(buffer.length() - 1) != sep){
			buffer.append(sep);
		}
		
		if(buffer.charAt(0) == sep){
			buffer.insert(0, ' ');
		}
		
		return buffer.toString();
	}
	
	/**
	 * Returns a uniform value in [0, val). For a power of two it takes the top bits: val 256 keeps
	 * the high 8 of 31 random bits. Otherwise it rejects draws from the final partial block so
	 * every remainder is equally likely.
	 */
	final int randomInt(int val){
			
		if(((val & -val) == val)){
			return (int)((val * (long)(random.nextInt() >>> 1)) >> 31);
		}
		
		int bits, result;
		do{
			bits = random.nextInt() >>> 1;
			result = bits % val;
		}while(bits - result + (val - 1) < 0);
		
		return result;
	}
	
	/**
	 * Sleeps the rest of the 55 ms frame but never under 7 ms: an update of 40 ms sleeps 15 ms,
	 * and one of 60 ms still sleeps 7.
	 */
	final void waitFrame(Thread curThread, long startTime){
		
		int frameDiff = 0;
		frameDiff = Math.max((int)(framePeriod - (System.currentTimeMillis() - startTime)), 7);
		
		try{
			Thread.sleep(frameDiff);
		}catch(Exception e){
		}
	}
	
	/**
	 * Stops every song first, so passing null just silences music; with sound on, a loop count of
	 * -1 repeats the song without end and 1 plays it once.
	 */
	static void playSound(Player player, int repeat){
		
        try{
            song0.stop();
            song1.stop();
            song2.stop();
            song3.stop();
            song4.stop();
            song5.stop();
            song6.stop();
            song7.stop();
            song8.stop();
            song9.stop();
            song10.stop();
            
		}catch(Exception e){	
		}
        
        if(!soundOn){
        	return;
        }
                			
		if(player != null){	
			player.setLoopCount(repeat);
			
			try{
				player.prefetch();
				player.start();
			}catch(Exception e){
			}
	
		}
	}
	
	public void loadAssets() {
		
		// Loads the images the play states read by fixed index, such as 3 and 4 for the bars, 5 to
		// 8 for the arrows and 42 and 43 for wind, and creates the objects table with every slot
		// free.
		loadTileSheet(0);
		
		try{
			fontImage = Image.createImage("/font.png");
			fontHeight = fontImage.getHeight();
			// The digit font image is taken as a strip 14 cells wide.
			fontCharWidth = fontImage.getWidth() / 14;
		}catch(Exception e){}
		
		objects = new int[maxObjects][12];
		for(int i = 0; i < maxObjects; i++){
			objects[i][0] = -1;
		}
		
		loadImage(0, "logo");
        loadImage(1, "i");
        loadImage(2, "sback");
        loadImage(3, "dbar");
        loadImage(4, "pbar");
        
        loadImage(5, "larrow");
        loadImage(6, "rarrow");
        loadImage(7, "uarrow");
        loadImage(8, "darrow");
        
        loadImage(9, "m1");
        loadImage(10, "m2");
        loadImage(11, "m3");
        
        loadImage(12, "pw0");
        loadImage(13, "pw1");
        loadImage(14, "pw2");
        
        loadImage(15, "pt0");
        loadImage(16, "pt1");
        loadImage(17, "pt2");
        loadImage(18, "pt3");
        
        loadImage(19, "ph0");
        loadImage(20, "ph1");
        loadImage(21, "ph2");
        
        loadImage(22, "pl0");
        loadImage(23, "pl1");
        loadImage(24, "pl2");
        loadImage(25, "pl3");
        
        loadImage(26, "c0");
        loadImage(27, "c1");
        loadImage(28, "c2");
        
        loadImage(29, "go");
        
        loadImage(30, "pa0");
        loadImage(31, "pa1");
        loadImage(32, "pa2");
        
        loadImage(33, "poor");
        loadImage(34, "average");
        loadImage(35, "good");
        loadImage(36, "perfect");
        loadImage(37, "out");
        
        loadImage(38, "s0");
        loadImage(39, "s1");
        loadImage(40, "s2");
        
        loadImage(42, "a0");
        loadImage(43, "a1");
		
        bigSprites = new Image[6];
        try{
        	bigSprites[0] = Image.createImage("/a2.png");
        	bigSprites[1] = Image.createImage("/a3.png");
        	bigSprites[2] = Image.createImage("/a4.png");
        	bigSprites[3] = Image.createImage("/a5.png");
        	bigSprites[4] = Image.createImage("/a6.png");
        	bigSprites[5] = Image.createImage("/a7.png");
        }catch(Exception e){}
        
	}
	
	/**
	 * Replaces images 47 to 62 with the 16 smoke frames "sm<setting+1><n>", n from 0 to 15,
	 * matching the frames 0 to 15 that updateSprites cycles through.
	 */
	final void loadSmokeFrames(int setting){
		
		int i = 51;
		int smoke = 0;
		int end = i + 12;
		
		for(i = 47; i < end; i++){
			images[i] = null;
		}
		
		String name = "sm" + (setting + 1);
		
		smoke = 0;
		for(i = 47; i < end; i++){
			loadImage(i, name + smoke);
			smoke++;
		}
	}
	
	/**
	 * A missing image leaves its slot null.
	 */
	final void loadImage(int index, String file){
		images[index] = null;
		try{
			images[index] = Image.createImage("/" + file + ".png");
		}catch(Exception e){}
	}
	
	/**
	 * Fills the first free slot (marker -1) and returns its index, or -1 when all maxObjects slots
	 * are in use; setting i to the table length ends the search after the first match.
	 */
	public int addObject(int image, int x, int y, int anchor, int imageSet, int type, int eventTimer, int vx, int vy, int flags, int frame){
		
		int result = -1;
		
		for(int i = 0; i < maxObjects; i++){
			
			if(objects[i][0] == -1){
				
				objects[i][0] = 1;
				objects[i][1] = image;
				objects[i][2] = x;
				objects[i][3] = y;
				objects[i][4] = anchor;
				objects[i][5] = imageSet;
				objects[i][6] = type;
				objects[i][7] = eventTimer;
				objects[i][8] = vx;
				objects[i][9] = vy;
				objects[i][10] = flags;
				objects[i][11] = frame;
				
				result = i;
				i = objects.length;
			}
		}
		
		return result;
	}

}
