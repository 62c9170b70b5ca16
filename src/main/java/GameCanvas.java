/*
 * Runs a keypad game on one full-screen canvas. A game thread calls update at most about 18 times
 * a second. update advances an integer state machine through the language choice, intro, menus,
 * the aim, power and throw sequence, results, name entry, scores and online upload, then repaints
 * synchronously, and paint draws what the state shows. Key callbacks only record lastKey and
 * gameAction, which the states consume. The tile map is pre-rendered into an offscreen image one
 * tile larger than the screen and redrawn in edge strips as scroll moves the camera, with sprites
 * drawn over it. All state is static, and several int fields are temporaries shared by update and
 * paint.
 */
import com.nokia.mid.ui.FullCanvas;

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

class GameCanvas
extends FullCanvas
implements Runnable
{
	/**
	 * The owning MIDlet, used only to call destroyApp when the exit item is chosen.
	 */
	static main midlet;
	/**
	 * Back buffer of 192×224, one 16 px tile wider and taller than the 176×208 screen, so that a
	 * sub-tile scroll offset of up to -15 px still fills the view. Because it is static it is
	 * created once and kept across instances.
	 */
	static Image	offscreen;
	static Graphics	offGraphics;
	
	/**
	 * Sheets of 16×16 tile cells, which the drawing code reads as 8 cells per row.
	 * tileSheetFlipped is used instead when a cell's flag byte is negative.
	 */
	static Image 	tileSheet;
	static Image 	tileSheetFlipped;
	/**
	 * Six images that drawHud shows for windType 2 to 7; types 0 and 1 use images 42 and 43.
	 */
	static Image 	extraImages[] = null;
	/**
	 * Number of 16×16 cells in the tile sheet. It is also the tile value that fillTile writes to
	 * mark a cell and that setupLevel turns back into 1.
	 */
	static int		tileCount = 0;

	/**
	 * Image table of 63 slots filled by loadImage. Slots 47 to 62 hold the 16 frames that the
	 * thrown sprite cycles through.
	 */
	static Image 	images[];
	
	/**
	 * Raw code of the last key pressed. It is kept so that states can tell codes -6 and -7 apart
	 * even though keyPressed maps both to FIRE. keyReleased clears it.
	 */
	static int		lastKey;
	static int		gameAction;
	/**
	 * Current state number, read by both update and paint. See update for the transitions.
	 */
	static int		state;
	/**
	 * Highlighted main-menu item, 0 to 8. Item 4 is never reachable, and item 2 only while a game
	 * is paused.
	 */
	static int		menuIndex;
		
	static int 		score = 0;
	static boolean 	soundOn = false;
	static boolean	muted =  false;
	/**
	 * Sprite slots, each an int[12]: [0] visibility (-1 free, 0 hidden, >0 drawn), [1] image
	 * number, [2]/[3] x/y in 1/1024 px, [4] anchor, [5] image set, [6] behaviour type, [7]
	 * counter, [8]/[9] velocity in 1/1024 px per frame, [10] animation mask, [11] frame or phase.
	 * Allocated in loadResources.
	 */
	static int 		sprites[][];
	/**
	 * Slot of the player, as returned by spawnSprite in setupLevel. The code reaches related
	 * sprites as playerIndex + 1 to + 4 and relies on setupLevel's spawn order to put them there.
	 */
	static int		playerIndex;
	
	static int		maxSprites = 5;
		
	/**
	 * Strip of bitmap glyphs for drawBitmapText. glyphWidth is a fourteenth of the strip's width,
	 * and glyphHeight is its full height.
	 */
	static Image 	fontImage;
	static int 		glyphWidth;
	static int 		glyphHeight;
	
	/**
	 * Row-major mapWidth×mapHeight bytes as read by loadMap: tile numbers (drawTile skips 0) and
	 * per-cell flags. A negative flag selects the flipped sheet, and the low 7 bits are the value
	 * that tileFlagAt returns.
	 */
	static byte 	mapTiles[];
	static byte 	mapFlags[];
	static int 		mapWidth = 0, mapHeight = 0;
	/**
	 * Top-left visible tile column and row, derived from scrollX/scrollY by scroll.
	 * lastMapX/lastMapY remember the values at the last redraw so that scroll knows when a new
	 * edge strip is needed. The -1 start differs from any real position.
	 */
	static int 		mapX = 0, mapY = 0;
	static int		lastMapX = -1, lastMapY = -1;
	static int		frameCount = 0;
	
	/**
	 * Camera position in 1/1024 px. Only scroll, centerCamera and resetPlayer write it.
	 */
	static int 		scrollX = 0, scrollY = 0;
	
	/**
	 * Pixel shift, from -15 to 0, at which the offscreen image is blitted so that the view matches
	 * scrollX/scrollY to the pixel.
	 */
	static int 		offsetX = 0, offsetY = 0;
	
	
	static int 		pauseTimer = 0;
	static int 		pendingCount = 0;
	static int 		tempCount = 0;
	static int 		tempTicks = 0;
		
	/**
	 * Direction written by computeVelocity, with its longer axis scaled to ±1024.
	 */
	static int 		velocityX, velocityY;
	
	static Random 	random;
		
	public static Thread 	gameThread;
	
	static Font 		font;

	/**
	 * Shared temporaries. update, paint, drawHud, computeVelocity and setupLevel all write scratch
	 * and scratch2, and some paint branches also overwrite fadeCounter, textY and jumpY. A value
	 * only survives a frame when the state's paint branch leaves it alone. For example, state 0
	 * keeps the highlighted language in scratch, and state 1 keeps its grey level and phase in
	 * scratch and scratch2.
	 */
	static int 		scratch, scratch2;
	static int 		fadeCounter;
		
	/**
	 * Top y of the scrolling text in states 500 and 800. It is also the insertion index while a
	 * high score is being placed.
	 */
	static int 		textY;
	/**
	 * Multipurpose field. It holds the menu's background pan speed in 1/1024 px (the sign gives
	 * the direction), the text bottom returned by drawWrappedText in states 500 and 800, and the
	 * edited character position during name entry.
	 */
	static int 		cursorPos;
	/**
	 * Index into the on-screen keyboard string, which is laid out 7 characters per row. The index
	 * equal to that string's length acts as the back key.
	 */
	static int 		nameCursor;
	
	/**
	 * Wind readout: the strength times 5, followed by "kmh".
	 */
	static String 	speedText;
	
	/**
	 * Half-size of the square panel drawn over the screen during a transition. slideSpeed > 0
	 * grows it from 0 to 88, slideSpeed < 0 shrinks it to 0, and slideSpeed 0 means no transition
	 * is running and input is accepted.
	 */
	static int 		slideOffset;
	static int 		slideSpeed;
	
	/**
	 * Player spawn point in 1/1024 px, set by resetPlayer and setupLevel from the flag-1 map cell.
	 */
	static int 		spawnX, spawnY;
	
	static Vector 	highNames, highScores;
	
	static StringBuffer nameBuffer;
	
	static String[] 	languageNames;
	
	/**
	 * Opened in initStorage. Record 1 holds the language byte and record 2 the high-score list.
	 * saveHighScores closes it and sets it to null, after which saving does nothing.
	 */
	static RecordStore 	recordStore;

	/**
	 * Incremented once per update. Bit tests on it pace the animations; for example, (frameTick &
	 * 3) == 1 is true one frame in four.
	 */
	static int 		frameTick;

	/**
	 * Value from 0 to 2, chosen on the difficulty screen. It selects the frame set that
	 * loadSmokeFrames loads and scales the marker speeds.
	 */
	static int 		difficulty = 0;
	
	/**
	 * Screen x of the aim marker (targetX) and the power marker (powerX), both moving around the
	 * centre x 88. State 205 turns powerX into a speed multiplier.
	 */
	static int 		targetX, powerX;
	
	/**
	 * Throw number 1 to 3 in a scored game, or -1 in the unscored mode started from menu item 1,
	 * where throws repeat without end.
	 */
	static int 		stage;
	/**
	 * Height the thrown sprite gained, in whole pixels. formatDistance shows it in units of 5 px.
	 */
	static int 		distance;
	
	/**
	 * windType 0 to 7 picks one of the eight pushes applied in updateSprites. windStrength ranges
	 * from 0 to 10.
	 */
	static int 		windType, windStrength;
	
	/**
	 * State that the menu's resume item returns to, or -1 when no game is paused. It also decides
	 * whether the menu pans the map and draws sprites.
	 */
	static int 		returnState = -1;
	
	/**
	 * Frames spent in the current timed state. It is compared with multiples of targetFps, so
	 * targetFps frames is roughly one second.
	 */
	static int 		stateTimer;
	
	/**
	 * jumpY is how far the bar panel has slid down in state 203. jumpVelocity is reused as the
	 * per-frame speed of whichever marker or panel is moving.
	 */
	static int 		jumpY, jumpVelocity;
	
	/**
	 * In integer division 1000 / 18 = 55 ms, the frame budget that throttle aims for.
	 */
	static int 		targetFps = 18;
	static int 		frameMillis = 1000 / targetFps;
	
	/**
	 * The single current player. playMusic closes it before starting another.
	 */
	static Player 	music;

	
	/**
	 * 43 localised strings loaded by loadLanguage. Several of them are pre-wrapped with '&' line
	 * breaks.
	 */
	static String[] texts;

	/**
	 * Sets up the shared objects and reads the record store, which chooses the starting state and,
	 * when a language is already stored, loads it. It creates the back buffer only if no earlier
	 * instance did, and loads the first intro picture into slot 0, which state 1 fades in.
	 */
	public GameCanvas(main instance)
	{
		midlet = instance;
		random = new Random();
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );

		highNames = new Vector();
		highScores = new Vector();
		// Six-character template edited during name entry. Its length fixes the name length.
		nameBuffer = new StringBuffer( "AAAAAA" );

		// Must run before the first update, because it sets state to 0 (empty store, language
		// list) or to 1 (stored language).
		initStorage();

		if( offscreen == null )
		{
			// The static buffer survives a second construction, so it is only created when
			// missing.
			offscreen = Image.createImage( 192, 224 );
			offGraphics = offscreen.getGraphics();
		}

		// 63 slots, because loadSmokeFrames fills up to index 62.
		images = new Image[ 63 ];
		// Slot 0 is replaced twice later: by the splash at the end of state 1 and by another
		// picture in loadResources.
		loadImage( 0, "iecom" );
	}
	

	/**
	 * Drops pending input. During play it leaves key -7 pending, so the next update pauses the
	 * game instead of acting on a stale key.
	 */
	public void clearInput()
	{
		// only the play states 199 to 210 take the right soft key as a pause
		lastKey = ( state >= 199 && state <= 210 ) ? -7 : 0;
		gameAction = 0;
	}
	

	/**
	 * MIDP calls this when the canvas leaves the screen; it discards held input through
	 * clearInput.
	 */
	public void hideNotify()
	{
		clearInput();
	}
	

	/**
	 * Starts the single game thread. Calling it again while gameThread is set does nothing, and
	 * run keeps looping only while gameThread still refers to its thread.
	 */
	public void startThread()
	{
		if( gameThread == null )
		{
			gameThread = new Thread( this );
			gameThread.start();
		}
	}
	

	/**
	 * Reads resource /LANG<n>.JUTF as consecutive modified-UTF-8 strings: the language name, which
	 * is skipped, then 43 texts. Read failures are swallowed, which leaves the remaining entries
	 * null. Afterwards six entries are wrapped with '&' breaks at 168 or 160 px, inside the 176 px
	 * screen.
	 */
	void loadLanguage( int languageIndex )
	{
		// A fresh array ensures that entries the new file fails to fill never keep the previous
		// language's text.
		texts = null;
		texts = new String[ 43 ];

		DataInputStream stream = null;

		try
		{
			// A missing resource gives a null stream, so readUTF throws into the empty catch.
			stream	= new DataInputStream( getClass().getResourceAsStream( "/LANG" + languageIndex + ".JUTF" ) );

			stream.readUTF();	//language name

			for( int index = 0; index < texts.length; index++ )
			{
				texts[ index ] = stream.readUTF();
			}
		}
		catch ( Exception exception )
		{
		}
		finally
		{
			if ( stream != null )
			{
				try {
					stream.close();
				} catch ( IOException e ) {}
			}
		}

		// These entries are later drawn by drawWrappedText, which only shows '&'-terminated
		// segments. wrapText adds the breaks and always ends its result with one.
		texts[ texts.length - 1 ] = wrapText( texts[ texts.length - 1 ], 168, '&' );
		texts[ texts.length - 2 ] = wrapText( texts[ texts.length - 2 ], 168, '&' );
		texts[ texts.length - 3 ] = wrapText( texts[ texts.length - 3 ], 160, '&' );
		texts[ texts.length - 5 ] = wrapText( texts[ texts.length - 5 ], 168, '&' );
		texts[ texts.length - 6 ] = wrapText( texts[ texts.length - 6 ], 160, '&' );
		texts[ 23 ] = wrapText( texts[ 23 ], 160, '&');
	}
	

	/**
	 * Opens or creates the store. An empty store gets the language list for state 0 and five
	 * default high-score entries. Otherwise it loads the language from record 1, starts at state
	 * 1, and reads record 2 as name/score pairs. Any exception aborts silently, possibly leaving
	 * recordStore null, which saveHighScores then checks.
	 */
	void initStorage()
	{
		try
		{
			recordStore = RecordStore.openRecordStore( "TTC", true );

			if( recordStore.getNumRecords() < 1 )
			{
				Vector vector = new Vector();
				DataInputStream dataInputStream = null;

				// Open-ended scan. The first index whose resource is missing or unreadable throws
				// and ends it, so the language files must be numbered from 0 without gaps.
				for( int languageIndex = 0;; languageIndex++)
				{
					try
					{
						dataInputStream	= new DataInputStream( getClass().getResourceAsStream( "/LANG" + languageIndex + ".JUTF" ) );

						vector.addElement( dataInputStream.readUTF() );

						dataInputStream.close();
						dataInputStream = null;
					}
					catch ( Exception exception )
					{
						break;
					}
				}

				languageNames = new String[ vector.size() ];

				for( int languageIndex = 0; languageIndex < vector.size(); languageIndex++ )
				{
					languageNames[ languageIndex ] = (String)vector.elementAt( languageIndex );
				}

				vector.removeAllElements();

				// With fewer than two languages there is nothing to choose, so the preset FIRE
				// makes state 0 accept index 0 on its first update. update's state 0 repeats the
				// same check.
				if( languageNames.length < 2 )
				{
					scratch = 0;
					gameAction = Canvas.FIRE;
				}

				// Five default entries. scratch is reset to 0 afterwards so that state 0 starts
				// with the first language highlighted.
				scratch = 5;
				state = 0;

				String string = "EMPTY ";

				for( int index = 0; index < scratch; index++ )
				{
					highNames.addElement( new String( string ) );
					highScores.addElement( new Integer( 0 ) );
				}
				scratch = 0;
			}
			else
			{
				// MIDP record IDs start at 1. State 0 created records 1 to 3 in that order, so
				// record 1 holds the language byte.
				byte[] array = recordStore.getRecord( 1 );
				DataInputStream stream = new DataInputStream( new ByteArrayInputStream( array ) );
				loadLanguage( stream.readByte() );

				stream.close();
				state = 1;
				// Starting grey level of the white-to-black fade in state 1.
				scratch = 255;

				byte array2[];

				if( (array2 = recordStore.getRecord( 2 )) != null )
				{
					DataInputStream stream2 = new DataInputStream( new ByteArrayInputStream( array2 ) );
					// No count is stored. Pairs are read until readUTF or readInt throws at the
					// end of the data.
					for( ;; )
					{
						try
						{
							highNames.addElement( stream2.readUTF() );
							highScores.addElement( new Integer( stream2.readInt() ) );
						}
						catch ( Exception exception )
						{
							break;
						}
					}
					stream2.close();
				}
			}
		}
		catch ( Exception exception )
		{
		}
	}

	/**
	 * Writes the table to record 2 as name/score pairs, then closes the store. It is only called
	 * on exit from menu item 8; after it recordStore is null, so a second call returns at once.
	 */
	public void saveHighScores()
	{
		if( recordStore == null )
		{
			return;
		}

		try
		{
			// An empty table is stored as a zero-length record 2, which initStorage then loads as
			// no entries.
			if( highNames.size() != 0 )
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream stream2 = new DataOutputStream( stream );

				for( int index = 0; index < highNames.size(); index++ )
				{
					stream2.writeUTF( (String)highNames.elementAt( index ) );
					stream2.writeInt( ( (Integer)highScores.elementAt( index ) ).intValue() );
				}

				stream2.close();

				byte array[] = stream.toByteArray();
				recordStore.setRecord( 2, array, 0, array.length );
				stream.close();
			}
			else
			{
				recordStore.setRecord( 2, null, 0, 0 );
			}

			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch ( Exception exception )
		{
		}
	}
	

	/**
	 * Records a press for the next update. Codes -6 and -7 become FIRE, so states that only test
	 * gameAction accept either as confirm, while states that test lastKey can still tell them
	 * apart. getGameAction throws IllegalArgumentException for codes that are not valid, and those
	 * give 0.
	 */
	protected void keyPressed( int keyCode )
	{
		if( keyCode == -6 || keyCode == -7 )
		{
			gameAction = Canvas.FIRE;
		}
		else
		{
			try
			{
				gameAction = getGameAction( keyCode );
			}
			catch ( IllegalArgumentException exception )
			{
				gameAction = 0;
			}
		}

		lastKey = keyCode;
	}
	

	/**
	 * Clearing both fields on release makes a held key visible only until release. Most states
	 * also call keyReleased(0) themselves to consume a press once.
	 */
	protected void keyReleased( int unusedKeycode )
	{
		gameAction = 0;
		lastKey = 0;
	}
	

	/**
	 * Posts the name and score as a form to the URL held in texts[24]. Any failure, including a
	 * response other than 200, sets state 404; on success the state is left for the caller.
	 * Example: name "AB" sums 65 + 66 = 131, score 12 formats as "2.4" and sums 50 + 46 + 52 =
	 * 148, so key = 131 × 148 = 19388.
	 */
	static final void submitScore( String playerName, int score )
	{
		HttpConnection http = null;
		OutputStream out = null;
		InputStream in = null;
		int x = 0;
		int y = 0;
		
		for( int i = 0; i < playerName.length(); i++ )
		{
			x += playerName.charAt( i );
		}
		
		// The checksum covers the same formatted text that is sent, not the raw int.
		String number = formatDistance( score );
		
		for (int i = 0; i < number.length(); i++)
		{
			y += number.charAt( i );    
		}

		int key = x * y;

		try 
		{	 
			// the key is a checksum of the name and the formatted score
			String cleanName = playerName.toString().replace( ' ', '.' );
			// Spaces become dots before sending. The body has the form data=AB_2.4&key=19388.
			byte requestBody[] = ("data=" + cleanName + "_" + number + "&key=" + key).getBytes();
			
			try 
			{
				http = (HttpConnection)Connector.open( texts[ 24 ] );
				http.setRequestMethod( "POST" );
				http.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				http.setRequestProperty( "Content-Length", Integer.toString( requestBody.length ) );
				out = http.openOutputStream();
				out.write( requestBody );
				out.flush();
				out.close();
			}
			catch ( Exception exception )
			{
				state = 404;
			}

			// Reading the response code completes the exchange; only HTTP_OK counts as success.
			if( http.getResponseCode() != HttpConnection.HTTP_OK )
			{
				state = 404;
			}
		}
		catch( Exception exception )
		{
			state = 404;
		}
		finally 
		{
			if ( in != null ) 
			{
				try {
					in.close();
				} catch ( IOException e ) {}
			}
			
			if ( out != null ) 
			{
				try {
					out.close();
				} catch ( IOException e ) {}
			}
			
			if ( http != null ) 
			{
				try {
					http.close();
				} catch ( IOException e ) {}
			}      
		}
	}

	/**
	 * Game loop. It waits 200 ms, then repeatedly times one update and lets throttle sleep off the
	 * rest of the frame. Exceptions from update are dropped so that one bad frame does not end the
	 * loop. Assigning any other value to gameThread ends the loop after its current frame.
	 */
	public void run()
	{
		Thread thread = Thread.currentThread();
		
		try
		{
			Thread.sleep( 200 );
		}
		catch ( Exception exception )
		{
		}
		
		while ( gameThread == thread )
		{
			long time = System.currentTimeMillis();
			
			try 
			{
				update();
			}
			catch ( Exception exception )
			{
			}

			throttle( thread, time );
		}
	}
	
	
	/**
	 * Advances one frame. While a transition panel slides, only the panel moves and all input is
	 * discarded; otherwise the current state's case runs. Every frame ends with repaint and
	 * serviceRepaints, so paint for the new state finishes before throttle sleeps.
	 */
	public void update()
	{
		frameTick++;

		// Opening slide, for example at speed 10: 10, 20, … 80, then 90 is clamped to 88. The next
		// frame gives 98 = 88 + 10, which ends the slide and resets the offset, so the full panel
		// shows for one frame. At speed 7 the sequence ends 84, 91 → 88, 95.
		if( slideSpeed != 0 )
		{
			if( slideSpeed > 0 )
			{
				slideOffset += slideSpeed;

				if( slideOffset == 88 + slideSpeed )
				{
					slideSpeed = 0;
					slideOffset = 0;
				}
				else if( slideOffset > 88 )
				{
					slideOffset = 88;
				}
			}
			else
			{
				// A closing slide shrinks the panel until it reaches 0, then ends.
				slideOffset += slideSpeed;
	
				if( slideOffset <= 0 )
				{
					slideSpeed = 0;
					slideOffset = 0;
				}
			}

			// Input pressed during a slide is thrown away.
			keyReleased( 0 );
		}
		else
		{
			switch( state )
			{
				// Language choice for an empty store. UP and DOWN wrap around the list. FIRE loads
				// the chosen language and stores it.
				case 0:
					if( languageNames.length < 2 )
					{
						scratch = 0;
						gameAction = Canvas.FIRE;
					}

					switch( gameAction )
					{
						case Canvas.UP:
							if( --scratch < 0 )
							{
								scratch = languageNames.length - 1;
							}
						break;

						case Canvas.DOWN:
							if( ++scratch >= languageNames.length )
							{
								scratch = 0;
							}
						break;

						case Canvas.FIRE:
							byte array2[];
							loadLanguage( scratch );
		
							try
							{
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream( baos );
								dos.writeByte( scratch );
								dos.close();
 
								array2 = baos.toByteArray();
		
								// These must be the store's first three records, so they get IDs
								// 1, 2 and 3, which initStorage and saveHighScores address
								// directly.
								recordStore.addRecord( array2, 0, array2.length );
								recordStore.addRecord( null, 0, 0 );
								recordStore.addRecord( null, 0, 0 );	
							}
							catch ( Exception exception )
							{
							}
		
							state = 1;
							scratch = 255;
							// The names are only needed on this screen.
							languageNames = null;
						break;
					}
		
					gameAction = 0;
					lastKey = 0;
				break;

				// Intro fade with scratch2 as the phase and scratch as the grey level, 16 frames
				// per phase. Phase 0 fills the screen from white to black (255 down to 0 in steps
				// of 17). Phase 1 draws image 0 on a box whose grey rises from 0 to 255. Phase 2
				// holds. Phase 3 dims the box back toward 0.
				case 1:
					switch( scratch2 )
					{
						case 0:
							offGraphics.setColor( scratch, scratch, scratch );
							offGraphics.fillRect( 0, 0, 176, 208 );
							scratch -= 17;
							fadeCounter++;

							// After the 16th step scratch is 255 − 16 × 17 = −17, so it is reset
							// to 0 for the next phase.
							if( fadeCounter == 16 )
							{
								fadeCounter = 0;
								scratch = 0;
								scratch2 = 1;
							}
						break;

						case 1:
							offGraphics.setColor( scratch, scratch, scratch );
							offGraphics.fillRect( ( 176 - images[ 0 ].getWidth() ) / 2, ( 208 - images[ 0 ].getHeight() ) / 2, images[ 0 ].getWidth(), images[ 0 ].getHeight() );
							offGraphics.drawImage( images[ 0 ], ( 176 - images[ 0 ].getWidth() ) / 2, ( 208 - images[ 0 ].getHeight() ) / 2, Graphics.LEFT | Graphics.TOP );

							fadeCounter++;
							scratch += 17;

							if( fadeCounter == 16 )
							{
								fadeCounter = 0;
								scratch = 255;
								scratch2 = 2;
							}
						break;

						case 2:
							fadeCounter++;

							if( fadeCounter == 16 )
							{
								scratch2 = 3;
								fadeCounter = 0;
							}
						break;

						case 3:
							offGraphics.setColor( scratch, scratch, scratch );
							offGraphics.fillRect( ( 176 - images[ 0 ].getWidth() ) / 2, ( 208 - images[ 0 ].getHeight() ) / 2, images[ 0 ].getWidth(), images[ 0 ].getHeight() );
							offGraphics.drawImage( images[ 0 ], ( 176 - images[ 0 ].getWidth() ) / 2, ( 208 - images[ 0 ].getHeight() ) / 2, Graphics.LEFT | Graphics.TOP );

							fadeCounter++;
							scratch -= 17;
							scratch = Math.max( 0, scratch );

							// Phase 3 lasts 18 frames. It then loads the splash into slot 0 and
							// prepares the map through resetPlayer, which also loads the map and
							// tiles the first time.
							if( fadeCounter > 17 )
							{
								loadImage( 0, "splash" );
								state = 2;
								resetPlayer();
							}
						break;
					}
				break;

				// Blocking sequence on the game thread. It shows the splash for 1 s, then the
				// splash with texts[12] for 200 ms, then loads every other resource. The explicit
				// serviceRepaints calls make each picture appear before its sleep.
				case 2:
					repaint();
					serviceRepaints();
					
					try
					{
						Thread.sleep( 1000 );
					}
					catch ( Exception exception )
					{
					}
					
					state = 3;
					repaint();
					serviceRepaints();
					
					try
					{
						Thread.sleep( 200 );
					}
					catch ( Exception exception )
					{
					}

					loadResources();
					state = 4;
				break;

				// Sound choice. Key -7 turns sound on and starts the menu music looping; key -6 or
				// any FIRE turns it off; other keys are ignored. Key -7 also produces FIRE, but it
				// is tested first.
				case 4:
					if( lastKey == -7 )
					{
						soundOn = true;
						playMusic( "/s0.MID", -1 );
						keyReleased( 0 );
						state = 10;
					}
					else
					{
						if( lastKey == -6 || gameAction == Canvas.FIRE )
						{
							soundOn = false;
							keyReleased( 0 );
							state = 10;
						}
						else
						{
							keyReleased( 0 );
						}
					}
				break;

				// Main menu. FIRE acts on the highlighted item, and LEFT/RIGHT move through items
				// 0 to 8 with wrap-around.
				case 10:
					switch( menuIndex )
					{
						// Starts a new scored game from stage 1, discarding any paused one, with
						// an opening slide into the difficulty screen.
						case 0:
							if( gameAction == Canvas.FIRE )
							{
								state = 199;
								returnState = -1;
								stage = 1;
								distance = 0;
								score = 0;
								slideSpeed = 10;
								slideOffset = 0;
								keyReleased( 0 );
							}
						break;

						// Unscored mode, marked by stage -1.
						case 1:
							if( gameAction == Canvas.FIRE )
							{
								state = 199;
								keyReleased( 0 );
								stage = -1;
								distance = 0;
								score = 0;
								slideSpeed = 10;
								slideOffset = 0;
								keyReleased( 0 );
							}
						break;

						// Resume: returns to the paused play state and stops the menu music that
						// the pause started.
						case 2:
							if( gameAction == Canvas.FIRE )
							{
								state = returnState;
								returnState = -1;
								playMusic( null, 0 );
								keyReleased( 0 );
							}
						break;

						// Toggles sound. playMusic always stops the current track and only starts
						// the menu track when soundOn is now true.
						case 3:
							if( gameAction == Canvas.FIRE )
							{
								soundOn = !soundOn;
								gameAction = 0;
								playMusic( "/s0.MID", -1 );
							}
						break;

						case 5:
							if( gameAction == Canvas.FIRE )
							{
								state = 400;
								keyReleased( 0 );
							}
						break;

						// Both text pages start with the text just below the header (4 px plus two
						// baselines). The cursorPos set here is replaced by paint with the text's
						// bottom edge.
						case 6:
							if( gameAction == Canvas.FIRE )
							{
								state = 500;
								textY = 4 + ( font.getBaselinePosition() * 2 );
								cursorPos = 208 - font.getBaselinePosition() - 4;
								slideSpeed = 10;
								keyReleased( 0 );
							}
						break;

						case 7:
							if( gameAction == Canvas.FIRE )
							{
								state = 800;
								textY = 4 + ( font.getBaselinePosition() * 2 ) + 1;
								cursorPos = 208 - font.getBaselinePosition() - 4;
								slideSpeed = 10;
								keyReleased( 0 );
							}
						break;

						// Saving comes first, because saveHighScores also closes the record store
						// before the MIDlet ends.
						case 8:
							if( gameAction == Canvas.FIRE )
							{
								gameAction = 0;
								saveHighScores();
								midlet.destroyApp( false );
							}
						break;
					}

					// Skips item 4 always, and item 2 unless a game is paused. Example with no
					// game: from 1, RIGHT gives 2, which is skipped to 3.
					if( gameAction == Canvas.RIGHT )
					{
						if( menuIndex == 8 )
						{
							menuIndex = 0;
						}
						else
						{
							menuIndex++;
						}

						if( menuIndex == 2 && returnState == -1 )
						{
							menuIndex++;
						}

						if( menuIndex == 4 )
						{
							menuIndex++;
						}

						gameAction = 0;
					}

					// Mirror of RIGHT: 0 wraps to 8, item 4 is skipped, and item 2 is skipped when
					// no game is paused; from 3 that gives 1.
					if( gameAction == Canvas.LEFT )
					{
						if( menuIndex == 0 )
						{
							menuIndex = 8;
						}
						else
						{
							menuIndex--;
						}

						if( menuIndex == 4 )
						{
							menuIndex--;
						}

						if( menuIndex == 2 && returnState == -1 )
						{
							menuIndex--;
						}

						gameAction = 0;
					}

					// With no paused game the map behind the menu pans by itself. A positive
					// cursorPos scrolls down by that amount each frame and a negative one scrolls
					// up; when scroll reports it cannot move, the sign flips, so the view bounces
					// between top and bottom. resetPlayer starts it at -2048, which is 2 px per
					// frame upward.
					if( returnState == -1 )
					{
						if( cursorPos > 0 )
						{
							if( !scroll( 8, cursorPos, true ) )
							{
								cursorPos = -cursorPos;
							}
						}
						else if( !scroll( 2, -cursorPos, true ) )
						{
							cursorPos = -cursorPos;
						}
					}
				break;

				// Difficulty select. As in every play state, key -7 pauses: the state is saved in
				// returnState, the menu shows with resume highlighted, and the menu music starts.
				case 199:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 199;
						menuIndex = 2;
						keyReleased( 0 );
						playMusic( "/s0.MID", -1 );
					}
					else
					{
						switch( gameAction )
						{
							// UP and DOWN wrap the difficulty within 0 to 2.
							case Canvas.UP:
								if( --difficulty < 0 )
								{
									difficulty = 2;
								}

								gameAction = 0;
							break;

							case Canvas.DOWN:
								if( ++difficulty > 2 )
								{
									difficulty = 0;
								}

								gameAction = 0;
							break;

							case Canvas.FIRE:
								// State 198 is painted once, showing texts[12], while the chosen
								// difficulty's frames load. State 200 then starts with the panel
								// closing from 88.
								state = 198;
								playMusic( null, 0 );
								repaint();
								serviceRepaints();
								loadSmokeFrames( difficulty );
								state = 200;
								slideSpeed = -10;
								slideOffset = 88;
								// setupLevel resets the sprites, wind and spawn. The sprite at
								// playerIndex + 1 is shown only in scored games. The full redraw
								// is needed because centerCamera's scroll call never redraws.
								setupLevel( 0 );

								if( stage != -1 )
								{
									sprites[ playerIndex + 1 ][ 0 ] = 1;
								}
								else
								{
									sprites[ playerIndex + 1 ][ 0 ] = 0;
								}

								redrawMap( 0 );
							break;
						}
					}
				break;

				// Walk-in. The player starts at the bottom edge of the view and rises 2 px per
				// frame while the camera scrolls up 1 px, until it reaches spawnY. Every other
				// frame its image steps by [11] through 12 to 14; leaving that range resets it to
				// 13 and reverses the step.
				case 200:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 200;
						menuIndex = 2;
						keyReleased( 0 );
						playMusic( "/s0.MID", -1 );
						break;
					}
					else if( sprites[ playerIndex ][ 3 ] > spawnY )
					{
						sprites[ playerIndex ][ 3 ] -= 2048;
						scroll( 2, 1024, true );

						if( ( frameTick & 1 ) == 1 )
						{
							sprites[ playerIndex ][ 1 ] += sprites[ playerIndex ][ 11 ];
							if( sprites[ playerIndex ][ 1 ] > 14 || sprites[ playerIndex ][ 1 ] < 12 )
							{
								sprites[ playerIndex ][ 1 ] = 13;
								sprites[ playerIndex ][ 11 ] = -sprites[ playerIndex ][ 11 ];
							}
						}
					}
					else
					{
						// On arrival, a scored game goes to the countdown (201), and an unscored
						// game goes straight to aiming (202) with a random marker start and
						// direction.
						sprites[ playerIndex ][ 1 ] = 13;
						stateTimer = 0;

						if( stage != -1 )
						{
							state = 201;
						}
						else
						{
							state = 202;
							// The marker speed is image 3's width / 15 px per frame, a third
							// faster on difficulty 1 and a third slower on 2. For example, a width
							// of 150 gives 10, 13 or 7.
							jumpVelocity = images[ 3 ].getWidth() / 15;

							if( difficulty == 1 )
							{
								jumpVelocity += jumpVelocity / 3;
							}
							else if( difficulty == 2 )
							{
								jumpVelocity -= jumpVelocity / 3;
							}

							if( randomInt( 1024 ) < 512 )
							{
								jumpVelocity = -jumpVelocity;
							}

							// The start lies in the middle half of the bar: 88 plus a random
							// offset from −width/4 to width/4 − 1.
							targetX = 88 + randomInt( images[ 3 ].getWidth() / 2 ) - ( images[ 3 ].getWidth() / 4 );
						}
					}
					
					updateWind();
				break;

				// Countdown before each scored throw, timed on stateTimer. After 1 s the sprite at
				// playerIndex + 1 shows image 28, with sound s6 played when the image first
				// changes. After 1.5 s it shows image 27 and a sprite with image 29 is spawned.
				// After 2 s it shows image 26, slot playerIndex + 4 is freed and aiming begins.
				// Its [11] field records the phase, and paint shows the stage caption while [11]
				// is below 3.
				case 201:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 201;
						menuIndex = 2;
						keyReleased( 0 );
						playMusic( "/s0.MID", -1 );
						break;
					}
					else
					{
						int array[];
						stateTimer++;
	
						if( stateTimer > targetFps )
						{
							array = sprites[ playerIndex + 1 ];
	
							if( stateTimer < targetFps + (targetFps / 2) )
							{
								if( array[ 1 ] != 28 )
								{
									playMusic( "/s6.MID", 1 );
								}
	
								array[ 1 ] = 28;
								array[ 11 ] = 1;
							}
							
							switch( array[ 11 ] )
							{
								case 1:
									if( stateTimer > targetFps + (targetFps / 2) )
									{
										array[ 1 ] = 27;
										// Placed up and to the left of the sprite by half of image
										// 26's size, anchored bottom-left.
										spawnSprite( 29, array[ 2 ] - ( ( images[ 26 ].getWidth() / 2 ) * 1024 ), array[ 3 ] - ( ( images[ 26 ].getHeight() / 2 ) * 1024 ), Graphics.BOTTOM | Graphics.LEFT, 0, 204, 0, 0, 0, 0, 0 );
										array[ 11 ] = 2;
									}
								break;
	
								case 2:
									if( stateTimer > targetFps * 2 )
									{
										array[ 1 ] = 26;
										// Frees the sprite spawned at 1.5 s, which follows
										// setupLevel's four sprites in the table.
										sprites[ playerIndex + 4 ][ 0 ] = -1;
										array[ 11 ] = 3;
										state = 202;
										jumpVelocity = images[ 3 ].getWidth() / 15;
	
										if( difficulty == 1 )
										{
											jumpVelocity += jumpVelocity / 3;
										}
										else if( difficulty == 2 )
										{
											jumpVelocity -= jumpVelocity / 3;
										}
	
										if( randomInt( 1024 ) < 512 )
										{
											jumpVelocity = -jumpVelocity;
										}
	
										targetX = 88 + randomInt( images[ 3 ].getWidth() / 2 ) - ( images[ 3 ].getWidth() / 4 );
									}
								break;
							}
						}
					}
					
					updateWind();
				break;

				// Aiming. The marker bounces between 88 − half and 88 + half of image 3's width.
				// FIRE fixes targetX, gives the power marker a random start near the centre, and
				// sets jumpY and jumpVelocity to 2 so that state 203 slides the bar panel down.
				case 202:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 202;
						menuIndex = 2;
						keyReleased( 0 );
						playMusic( "/s0.MID", -1 );
						break;
					}
					else if( gameAction == Canvas.FIRE )
					{
						jumpVelocity = 2;
						powerX = 88 + randomInt( images[ 4 ].getWidth() / 2 ) - ( images[ 4 ].getWidth() / 4 );
						gameAction = 0;
						state = 203;
						jumpY = 2;
					}
					else
					{
						scratch = images[ 3 ].getWidth() / 2;

						targetX += jumpVelocity;
		
						if( targetX > 88 + scratch )
						{
							targetX = 88 + scratch;
							jumpVelocity = -jumpVelocity;
						}
						else if( targetX < 88 - scratch )
						{
							targetX = 88 - scratch;
							jumpVelocity = -jumpVelocity;
						}
					}

					updateWind();
				break;

				// The bar panel moves by jumpVelocity per frame. Once jumpY exceeds the bar height
				// plus 17 px it reverses. paint shows image 3 while it moves down and image 4 on
				// the way up. When jumpY drops below 0, the power phase starts with a new marker
				// speed. Input is discarded here.
				case 203:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 203;
						menuIndex = 2;
						keyReleased( 0 );
						playMusic( "/s0.MID", -1 );
						break;
					}
					else
					{
						gameAction = 0;
						lastKey = 0;
	
						jumpY += jumpVelocity;
	
						if( 191 + jumpY > 208 + images[ 3 ].getHeight() )
						{
							jumpVelocity = -jumpVelocity;
						}
						else if( jumpY < 0 )
						{
							// Power marker speed is image 3's width / 15, a third faster on
							// difficulty 2 and a third slower on 1.
							jumpVelocity = images[ 3 ].getWidth() / 15;
	
							if( difficulty == 2 )
							{
								jumpVelocity += jumpVelocity / 3;
							}
							else if( difficulty == 1 )
							{
								jumpVelocity -= jumpVelocity / 3;
							}
	
							state = 204;
						}
					}

					updateWind();
				break;

				// Power. powerX moves right each frame in a sawtooth. FIRE fixes it and starts the
				// throw animation with the player on image 13.
				case 204:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 204;
						menuIndex = 2;
						keyReleased( 0 );
						playMusic( "/s0.MID", -1 );
						break;
					}
					else if( gameAction == Canvas.FIRE )
					{
						state = 205;
						sprites[ playerIndex ][ 1 ] = 13;
					}
					else
					{
						scratch = images[ 4 ].getWidth() / 2;

						powerX += jumpVelocity;

						// Past the right edge powerX is first clamped to 88 + half width. On the
						// next step it equals that edge plus the speed exactly, and it jumps to
						// the left edge. Example with half width 70 and speed 9: 155, 164 → 158,
						// 167 → 18.
						if( powerX == 88 + scratch + jumpVelocity )
						{
							powerX = 88 - scratch;
						}
						else if( powerX > 88 + scratch )
						{
							powerX = 88 + scratch;
						}
					}
					
					updateWind();
				break;

				// Throw animation. One frame in four the player image advances 13 → 15 → 16 → 17 →
				// 18; the step after 18 returns to 13 and launches.
				case 205:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 205;
						menuIndex = 2;
						keyReleased( 0 );
						break;
					}
					else
					{
						gameAction = 0;
						lastKey = 0;
		
						if( ( frameTick & 3 ) == 1 )
						{
							if( sprites[ playerIndex ][ 1 ] == 13 )
							{
								sprites[ playerIndex ][ 1 ] = 15;
							}
							else if( ++sprites[ playerIndex ][ 1 ] > 18 )
							{
								sprites[ playerIndex ][ 1 ] = 13;
								// Direction from the thrown sprite toward a point (targetX − 88)
								// px to the side and 70 px above the player, so the aim marker's
								// offset from the bar centre steers the throw.
								computeVelocity( sprites[ playerIndex + 3 ][ 2 ], sprites[ playerIndex + 3 ][ 3 ], sprites[ playerIndex + 3 ][ 2 ] + ( ( targetX - 88 ) * 1024 ), sprites[ playerIndex ][ 3 ] - 70*1024 );
								// Power is the marker's distance from the bar's left edge divided
								// by 7, at least 3. For example, with a 140 px bar and powerX 158:
								// 158 − 18 = 140, and 140 / 7 = 20 times the unit direction.
								powerX -= ( 176 - images[ 4 ].getWidth() ) / 2;
								powerX /= 7;
								powerX = Math.max( powerX, 3 );
								sprites[ playerIndex + 3 ][ 0 ] = 1;
								sprites[ playerIndex + 3 ][  8 ] = velocityX * powerX;
								sprites[ playerIndex + 3 ][  9 ] = velocityY * powerX;
								// Animation mask by horizontal speed: under 128 gives mask 3 (a
								// frame step one frame in four), under 256 gives mask 1 (every
								// other frame), otherwise 0 (every frame).
								scratch = Math.abs( velocityX );
		
								if( scratch < 128 )
								{
									sprites[ playerIndex + 3 ][ 10 ] = 3;
								}
								else if( scratch < 256 )
								{
									sprites[ playerIndex + 3 ][ 10 ] = 1;
								}
								else
								{
									sprites[ playerIndex + 3 ][ 10 ] = 0;
								}
		
								state = 206;
							}
						}
					}
					
					updateWind();
				break;

				// Flight. updateSprites moves the thrown sprite and its trail and switches to 207
				// on landing.
				case 206:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 206;
						menuIndex = 2;
						keyReleased( 0 );
					}
					else
					{
						updateSprites();
						updateWind();
					}
				break;

				// After landing, waits 1 s and then pans the camera 2 px sideways until the player
				// is 86 to 90 px from the view's left edge, and 8 px down until it is within 156
				// px of the top. Once no scroll moves, the reaction is chosen by distance: under
				// 176 → 208, under 352 → 209, otherwise 210.
				case 207:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 207;
						menuIndex = 2;
						keyReleased( 0 );
						break;
					}
					else
					{
						stateTimer++;
	
						if( stateTimer > targetFps )
						{
							scratch = 0;
	
							if( sprites[ playerIndex ][ 2 ] - scrollX > 90*1024 )
							{
								if( scroll( 6, 2048, false ) )
								{
									scratch = 1;
								}
							}
							else if( sprites[ playerIndex ][ 2 ] - scrollX < 86*1024 )
							{
								if( scroll( 4, 2048, false ) )
								{
									scratch = 1;
								}
							}
	
							if( sprites[ playerIndex ][ 3 ] - scrollY > 156*1024 )
							{
								if( scroll( 8, 8192, false ) )
								{
									scratch = 1;
								}
							}
		
							if( scratch == 0 )
							{
								if( distance < 176 )
								{
									state = 208;
									sprites[ playerIndex ][ 1 ] = 22;
									playMusic( "/s9.MID", 1 );
								}
								else if( distance < 352 )
								{
									state = 209;
									sprites[ playerIndex ][ 1 ] = 30;
									playMusic( "/s8.MID", 1 );
								}
								else
								{
									state = 210;
									sprites[ playerIndex ][ 1 ] = 19;
									playMusic( "/s7.MID", 1 );
								}
	
								stateTimer = 0;
							}
						}
					}
					
					updateWind();
				break;

				// Short-throw reaction. From 1 s to 3 s the player alternates images 23 and 24 one
				// frame in four, then shows 25 until 4 s, then the throw is settled.
				case 208:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 208;
						menuIndex = 2;
						keyReleased( 0 );
						break;
					}
					else
					{
						stateTimer++;
	
						if( stateTimer > targetFps )
						{
							if( stateTimer < 3 * targetFps )
							{
								if( ( frameTick & 3 ) == 1 )
								{
									if( sprites[ playerIndex ][ 1 ] == 23 )
									{
										sprites[ playerIndex ][ 1 ] = 24;
									}
									else
									{
										sprites[ playerIndex ][ 1 ] = 23;
									}
								}
							}
							else if( stateTimer < 4 * targetFps )
							{
								sprites[ playerIndex ][ 1 ] = 25;
							}
							else
							{
								// Settling works the same way in 208, 209 and 210. A distance
								// above 0 marks the map cell under the thrown sprite. A scored
								// game adds the distance, advances the stage, and either ends
								// after stage 3 (results in 398, with an opening slide) or returns
								// to the countdown. The unscored mode restarts aiming at once. The
								// thrown sprite is hidden and put back 16 px above the player.
								if( distance > 0 )
								{
									// >> 14 turns 1/1024 px coordinates into 16 px tile indices.
									fillTile( sprites[ playerIndex + 3 ][ 2 ] >> 14, sprites[ playerIndex + 3 ][ 3 ] >> 14 );
								}
	
								sprites[ playerIndex ][ 1 ] = 19;
	
								if( stage > -1 )
								{
									score += distance;
									distance = 0;
									stage++;
	
									if( stage > 3 )
									{
										state = 398;
										slideSpeed = 10;
										slideOffset = 0;
									}
									else
									{
										state = 201;
										stateTimer = 0;
										sprites[ playerIndex ][ 1 ] = 13;
										sprites[ playerIndex + 3 ][ 2 ] = sprites[ playerIndex ][ 2 ];
										sprites[ playerIndex + 3 ][ 3 ] = sprites[ playerIndex ][ 3 ] - ( 1 * 1024 * 16 );
										sprites[ playerIndex + 3 ][ 0 ] = 0;
									}
								}
								else
								{
									state = 202;
	
									jumpVelocity = images[ 3 ].getWidth() / 15;
									if( difficulty == 1 )
									{
										jumpVelocity += jumpVelocity / 3;
									}
									else if( difficulty == 2 )
									{
										jumpVelocity -= jumpVelocity / 3;
									}
	
									if( randomInt( 1024 ) < 512 )
									{
										jumpVelocity = -jumpVelocity;
									}
	
									targetX = 88 + randomInt( images[ 3 ].getWidth() / 2 ) - ( images[ 3 ].getWidth() / 4 );
									stateTimer = 0;
									sprites[ playerIndex ][ 1 ] = 13;
									sprites[ playerIndex + 3 ][ 2 ] = sprites[ playerIndex ][ 2 ];
									sprites[ playerIndex + 3 ][ 3 ] = sprites[ playerIndex ][ 3 ] - ( 1 * 1024 * 16 );
									sprites[ playerIndex + 3 ][ 0 ] = 0;
									distance = 0;
								}
							}
						}
					}
					
					updateWind();
				break;

				// Medium reaction: images 30 to 32 advance one step per 4 frames, followed by a 2
				// s hold before settling.
				case 209:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 209;
						menuIndex = 2;
						keyReleased( 0 );
						break;
					}
					else if( sprites[ playerIndex ][ 1 ] < 32 )
					{
						if( ( frameTick & 3 ) == 1 )
						{
							sprites[ playerIndex ][ 1 ]++;
						}
					}
					else
					{
						stateTimer++;
	
						if( stateTimer > 2 * targetFps )
						{
							if( distance > 0 )
							{
								fillTile( sprites[ playerIndex + 3 ][ 2 ] >> 14, sprites[ playerIndex + 3 ][ 3 ] >> 14 );
							}
	
							sprites[ playerIndex ][ 1 ] = 19;
	
							if( stage > -1 )
							{
								score += distance;
								distance = 0;
								stage++;
	
								if( stage > 3 )
								{
									state = 398;
									slideSpeed = 10;
									slideOffset = 0;
								}
								else
								{
									state = 201;
									stateTimer = 0;
									sprites[ playerIndex ][ 1 ] = 13;
									sprites[ playerIndex + 3 ][ 2 ] = sprites[ playerIndex ][ 2 ];
									sprites[ playerIndex + 3 ][ 3 ] = sprites[ playerIndex ][ 3 ] - ( 1 * 1024 * 16 );
									sprites[ playerIndex + 3 ][ 0 ] = 0;
								}
							}
							else
							{
								state = 202;
	
								jumpVelocity = images[ 3 ].getWidth() / 15;
								if( difficulty == 1 )
								{
									jumpVelocity += jumpVelocity / 3;
								}
								else if( difficulty == 2 )
								{
									jumpVelocity -= jumpVelocity / 3;
								}
		
								if( randomInt( 1024 ) < 512 )
								{
									jumpVelocity = -jumpVelocity;
								}
	
								targetX = 88 + randomInt( images[ 3 ].getWidth() / 2 ) - ( images[ 3 ].getWidth() / 4 );
								stateTimer = 0;
								sprites[ playerIndex ][ 1 ] = 13;
								sprites[ playerIndex + 3 ][ 2 ] = sprites[ playerIndex ][ 2 ];
								sprites[ playerIndex + 3 ][ 3 ] = sprites[ playerIndex ][ 3 ] - ( 1 * 1024 * 16 );
								sprites[ playerIndex + 3 ][ 0 ] = 0;
								distance = 0;
							}
						}
					}

					updateWind();
				break;

				// Long-throw reaction: image 19 becomes 20, then 20 and 21 alternate one frame in
				// four until 3 s, then the throw settles.
				case 210:
					if( lastKey == -7 )
					{
						state = 10;
						returnState = 210;
						menuIndex = 2;
						keyReleased( 0 );
						break;
					}
					else if( sprites[ playerIndex ][ 1 ] == 19 )
					{
						sprites[ playerIndex ][ 1 ] = 20;
					}
					else
					{
						stateTimer++;
		
						if( stateTimer < targetFps * 3 )
						{
							if( ( frameTick & 3 ) == 1 )
							{
								if( sprites[ playerIndex ][ 1 ] == 20 )
								{
									sprites[ playerIndex ][ 1 ] = 21;
								}
								else
								{
									sprites[ playerIndex ][ 1 ] = 20;
								}
							}
						}
						else
						{
							if( distance > 0 )
							{
								fillTile( sprites[ playerIndex + 3 ][ 2 ] >> 14, sprites[ playerIndex + 3 ][ 3 ] >> 14 );
							}
	
							sprites[ playerIndex ][ 1 ] = 19;
	
							if( stage > -1 )
							{
								score += distance;
								distance = 0;
								stage++;
	
								if( stage > 3 )
								{
									state = 398;
									slideSpeed = 10;
									slideOffset = 0;
								}
								else
								{
									state = 201;
									stateTimer = 0;
									sprites[ playerIndex ][ 1 ] = 13;
									sprites[ playerIndex + 3 ][ 2 ] = sprites[ playerIndex ][ 2 ];
									sprites[ playerIndex + 3 ][ 3 ] = sprites[ playerIndex ][ 3 ] - ( 1 * 1024 * 16 );
									sprites[ playerIndex + 3 ][ 0 ] = 0;
								}
							}
							else
							{
								state = 202;
	
								jumpVelocity = images[ 3 ].getWidth() / 15;
								if( difficulty == 1 )
								{
									jumpVelocity += jumpVelocity / 3;
								}
								else if( difficulty == 2 )
								{
									jumpVelocity -= jumpVelocity / 3;
								}
	
								if( randomInt( 1024 ) < 512 )
								{
									jumpVelocity = -jumpVelocity;
								}
	
								targetX = 88 + randomInt( images[ 3 ].getWidth() / 2 ) - ( images[ 3 ].getWidth() / 4 );
								stateTimer = 0;
								sprites[ playerIndex ][ 1 ] = 13;
								sprites[ playerIndex + 3 ][ 2 ] = sprites[ playerIndex ][ 2 ];
								sprites[ playerIndex + 3 ][ 3 ] = sprites[ playerIndex ][ 3 ] - ( 1 * 1024 * 16 );
								sprites[ playerIndex + 3 ][ 0 ] = 0;
								distance = 0;
							}
						}
					}

					updateWind();
				break;

				// Results. Key -7 opens name entry with both cursors at 0 and starts its music;
				// key -6 discards the score and returns to the menu with a fresh map view.
				case 398:
					if( lastKey == -7 )
					{
						state = 399;
						nameCursor = 0;
						cursorPos = 0;
						slideSpeed = -10;
						slideOffset = 88;
						playMusic( "/s10.MID", -1 );
						keyReleased( 0 );
					}
					else if( lastKey == -6 )
					{
						state = 10;
						score = 0;
						returnState = -1;
						slideSpeed = -10;
						slideOffset = 88;
						resetPlayer();
						keyReleased( 0 );
						playMusic( "/s0.MID", -1 );
					}
					else
					{
						keyReleased( 0 );
					}
				break;

				// Name entry. Key -7 inserts the name and score into the table in descending score
				// order, after any equal scores, and trims the table back to five. Example: scores
				// 500, 300, 300, 0, 0 and a new 300 — the scan stops at index 3, the entry goes
				// there and the last 0 is removed.
				case 399:
					if( lastKey == -7 )
					{
						textY = 0;

						if( highScores.size() == 0 )
						{
							highNames.addElement( nameBuffer.toString() );
							highScores.addElement( new Integer( score ) );
						}
						else
						{
							while( textY < highScores.size() && ( (Integer)highScores.elementAt( textY ) ).intValue() >= score )
							{
								textY++;
							}

							highNames.insertElementAt( nameBuffer.toString(), textY );
							highScores.insertElementAt( new Integer( score ), textY );
		
							if( highNames.size() == 6 )
							{
								highNames.removeElementAt( 5 );
								highScores.removeElementAt( 5 );
							}
						}

						state = 401;
						slideSpeed = 7;
						keyReleased( 0 );
						playMusic( null, 0 );
					}
					else
					{
						switch( gameAction )
						{
							// UP moves one row up and stays put on the top row.
							case Canvas.UP:
								nameCursor -= 7;
		
								if( nameCursor < 0 )
								{
									nameCursor += 7;
								}
	
								keyReleased( 0 );
							break;
		
							case Canvas.LEFT:
								// LEFT stays within the row. From column 0 the decrement lands in
								// column 6 of the row above, or at -1 from index 0, and both are
								// undone.
								if( --nameCursor % 7 == 6 || nameCursor < 0 )
								{
									nameCursor += 1;
								}
	
								keyReleased( 0 );
							break;
		
							case Canvas.RIGHT:
								// RIGHT stays within the row; reaching column 0 of the next row is
								// undone.
								if( ( ++nameCursor % 7 ) == 0 )
								{
									nameCursor--;
								}
	
								keyReleased( 0 );
							break;
		
							case Canvas.DOWN:
								// DOWN moves one row down, as far as the index equal to the string
								// length, which is the back key.
								nameCursor += 7;
		
								if( nameCursor > texts[ texts.length - 4 ].length() )
								{
									nameCursor -= 7;
								}

								keyReleased( 0 );
							break;
		
							case Canvas.FIRE:
								// A character is written at cursorPos, which then advances but
								// stops on the last position. The back key moves cursorPos left,
								// stopping at 0. Characters are overwritten, never inserted.
								if( nameCursor < texts[ texts.length - 4 ].length() )
								{
									nameBuffer.setCharAt( cursorPos, texts[ texts.length - 4 ].charAt( nameCursor ) );
			
									if( ++cursorPos > nameBuffer.length() - 1 )
									{
										cursorPos--;
									}
								}
								else
								{
									if( --cursorPos < 0 )
									{
										cursorPos++;
									}
								}
		
								keyReleased( 0 );
							break;
						}
					}
				break;
	
				// High-score table. Key -7 opens the details of the top entry in 401 when there is
				// one, copying its name and score. FIRE from any other key returns to the menu.
				case 400:
					if( lastKey == -7 )
					{
						if( highNames.size() > 0 )
						{
							state = 401;
							nameBuffer.delete( 0, nameBuffer.length() );
							nameBuffer.append( (String)highNames.elementAt( 0 ) );
							score = ( (Integer)highScores.elementAt( 0 ) ).intValue();
							slideSpeed = 7;
						}
	
						keyReleased( 0 );
					}
					else if( gameAction == Canvas.FIRE )
					{
						state = 10;
						gameAction = 0;
					}
				break;
	
				// Score details. Key -7 uploads the score; key -6 goes back to the table and
				// resets the game view.
				case 401:
					if( lastKey == -7 )
					{
						state = 402;
						keyReleased( 0 );
					}
					else if( lastKey == -6 )
					{
						state = 400;
						score = 0;
						returnState = -1;
						slideSpeed = -10;
						slideOffset = 88;
						menuIndex = 0;
						resetPlayer();
						keyReleased( 0 );
						playMusic( "/s0.MID", -1 );
					}
					else
					{
						keyReleased( 0 );
					}
				break;
	
				// Upload. texts[22] is painted first, then the thread blocks in submitScore.
				// Success returns to the table with the game reset; failure leaves state 404.
				case 402:
					repaint();
					serviceRepaints();
	
					try
					{
						submitScore( nameBuffer.toString(), score );
					}
					catch ( Exception exception )
					{
						state = 404;
					}
		
					if( state != 404 )
					{
						score = 0;
						returnState = -1;
						resetPlayer();
						state = 400;
						slideSpeed = -10;
						slideOffset = 88;
						playMusic( "/s0.MID", -1 );	
					}
		
					keyReleased( 0 );
				break;
	
				// Upload failed: key -7 goes back to the details screen, from which the upload can
				// be retried.
				case 404:
				{
					if( lastKey == -7 )
					{
						state = 401;
						keyReleased( 0 );
					}
					else
					{
						keyReleased( 0 );
					}
				}
				break;
	
				// Text pages. UP scrolls the text down one baseline until its top is back at the
				// start position. DOWN scrolls it up while its bottom (cursorPos, set by paint)
				// still lies below the visible area. FIRE returns to the menu with a closing slide
				// and restarts the background pan only when no game is paused.
				case 500:
				case 800:
					switch( gameAction )
					{
						case Canvas.UP:
							scratch = font.getBaselinePosition();
		
							if( textY < 4 + ( font.getBaselinePosition() * 2 ) )
							{
								textY += scratch;
							}
						break;
	
						case Canvas.DOWN:
							scratch = font.getBaselinePosition();
		
							if( cursorPos + scratch > 208 - 4 - scratch )
							{
								textY -= scratch;
							}
						break;
	
						case Canvas.FIRE:
							state = 10;
							gameAction = 0;
							slideSpeed = -10;
							slideOffset = 88;
		
							if( returnState == -1 )
							{
								cursorPos = -1024 * 2;
							}
							else
							{
								cursorPos = 0;
							}
						break;
					}
				break;
			}
		}

		repaint();
		serviceRepaints();
	}
	

	/**
	 * Draws the wind arrow for windType, omitted when windStrength is 0, and the speed text to its
	 * right. Positions come from image 42's width w: the arrow is centred at x = 3 + w/2, y = w/2
	 * + w/4. It overwrites fadeCounter, scratch and scratch2.
	 */
	final void drawHud( Graphics g )
	{
		fadeCounter = images[ 42 ].getWidth();
	
		scratch = 3 + ( fadeCounter / 2 );
		scratch2 = fadeCounter / 2 + fadeCounter / 4;

		if( windStrength != 0 )
		{
			if( windType < 2 )
			{
				g.drawImage( images[ 42 + windType ], scratch, scratch2, Graphics.VCENTER | Graphics.HCENTER );
			}
			else
			{
				g.drawImage( extraImages[ windType - 2 ], scratch, scratch2, Graphics.VCENTER | Graphics.HCENTER );
			}
		}

		drawBitmapText( g, speedText, scratch + fadeCounter, scratch2 - glyphHeight / 2, Graphics.LEFT | Graphics.TOP );
	}
	
	
	/**
	 * White rectangle of 2·modX × 2·modY centred on (88, 104) with a dark fill inset 4 px. modX 88
	 * and modY 104 cover the whole screen.
	 */
	final void drawPanel( Graphics g, int modX, int modY )
	{
		g.setColor( 0xFFFFFF );
		g.fillRect( 88 - modX, 104 - modY, modX * 2, modY * 2 );
		g.setColor( 0x212042 );
		g.fillRect( 88 - modX + 4, 104 - modY + 4, modX * 2 - 8, modY * 2 - 8 );
	}
	
	
	/**
	 * White box of modX × modY centred on (88, 104). Inside it, with 4 px margins, sit a red strip
	 * two font lines tall and a dark body below it.
	 */
	final void drawMeter( Graphics g, int modX, int modY )
	{
		g.setColor( 0xFFFFFF );
		g.fillRect( 88 - modX / 2, 104 - modY / 2, modX, modY );
		g.setColor( 0xCC0000 );
		g.fillRect( 88 - modX / 2 + 4, 104 - modY / 2 + 4, modX - 8, font.getHeight() * 2 );
		g.setColor( 0x80 );
		g.fillRect(	88 - modX / 2 + 4, 104 - modY / 2 + 4 + ( font.getHeight() * 2 ) + 4, modX - 8, modY - 12 - ( font.getHeight() * 2 ) );
	}

	
	/**
	 * Draws the current state. Most play screens first blit offscreen at (offsetX, offsetY) and
	 * draw the sprites over it. The transition panel is drawn last, over everything except state
	 * 198.
	 */
	public void paint( Graphics g )
	{
		String 	text;

		text = null;
		
		// Resets the clip, because drawBitmapText and the text pages change it.
		g.setClip( 0, 0, 176, 208 );
		
		switch( state )
		{
			case 0:
				g.setColor( 0xFFFFFF );
				g.fillRect( 0, 0, 176, 208 );
				
				if( languageNames.length > 1 )
				{
					g.setFont( font );
					int lineHeight = font.getHeight();
					// Centres the list vertically; for example, 3 names at a 15 px line height
					// start at (208 − 45) / 2 = 81.
					int top = ( 208 - ( lineHeight * languageNames.length ) ) / 2;
					
					for( int languageIndex = 0; languageIndex < languageNames.length; languageIndex++ )
					{
						if( scratch == languageIndex )
						{
							g.setColor( 0xFF0000 );
						}
						else
						{
							g.setColor( 0x000000 );
						}

						g.drawString( languageNames[ languageIndex ], 88, top + languageIndex * lineHeight, Graphics.HCENTER | Graphics.TOP );
					}
				}
			break;
	
			case 1:
				g.drawImage( offscreen, 0, 0, Graphics.LEFT | Graphics.TOP );
			break;
	
			case 2:
				g.drawImage( images[ 0 ], 0, 0, Graphics.LEFT | Graphics.TOP );
			break;
	
			case 3:
				g.drawImage( images[ 0 ], 0, 0, Graphics.LEFT | Graphics.TOP );
				g.setFont( font );
				drawOutlinedText( g, texts[ 12 ], 88, 203, Graphics.HCENTER | Graphics.BOTTOM );
			break;
	
			case 4:
			{
				drawPanel( g, 88, 104 );

				g.setFont( font );
				drawWrappedText( g, texts[ texts.length - 5 ], 88, 52, 0, 208, 0xFFFFFF, 0xFFFF00 );

				g.setColor( 0xFFFFFF );
				g.drawString( texts[ 18 ], 170, 202, Graphics.RIGHT | Graphics.BOTTOM );
				g.drawString( texts[ 19 ], 6, 202, Graphics.LEFT | Graphics.BOTTOM );
			}
			break;
			
			case 10:
				g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
				
				// A paused game's sprites stay visible behind the menu.
				if( returnState != -1 )
				{
					drawSprites( g );
				}

				g.drawImage( images[ 0 ], 88, 52, Graphics.TOP | Graphics.HCENTER );
				g.setFont( font );
				drawOutlinedText( g, texts[ 35 ], 88, 52 - font.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER );
				g.drawImage( images[ 1 ], 88, 206, Graphics.BOTTOM | Graphics.HCENTER );
				
				// The menu label and arrows wait until the slide ends.
				if( slideSpeed != 0 )
				{
					break;
				}
		
				g.setFont( font );
		
				switch( menuIndex )
				{
					case 0:
						text = texts[ 0 ];
					break;
	
					case 1:
						text = texts[ 11 ];
					break;
	
					case 2:
						text = texts[ 1 ];
					break;
	
					case 3:
						text = texts[ 2 ];
	
						if( soundOn == false )
						{
							text += texts[ 9 ];
						}
						else
						{
							text += texts[ 8 ];
						}
					break;
	
					case 4:
						text = texts[ 3 ];
			
						if( muted == false )
						{
							text += texts[ 9 ];
						}
						else
						{
							text += texts[ 8 ];
						}
					break;
	
					case 5:
						text = texts[ 4 ];
					break;
	
					case 6:
						text = texts[ 5 ];
					break;
	
					case 7:
						text = texts[ 6 ];	
					break;
	
					case 8:
						text = texts[ 7 ];
					break;
				}
				
				drawOutlinedText( g, text, 88, 193, Graphics.BOTTOM | Graphics.HCENTER );
	
				// The arrows blink, shown 4 frames of every 8.
				if( ( frameTick % 8 ) < 4 )
				{
					g.drawImage( images[ 5 ], 8, 193 - font.getBaselinePosition() / 2, Graphics.HCENTER | Graphics.VCENTER );
					g.drawImage( images[ 6 ], 168, 193 - font.getBaselinePosition() / 2, Graphics.HCENTER | Graphics.VCENTER );
				}
			break;

			case 198:
			case 199:
				// While the panel slides, the map is shown behind it.
				if( slideSpeed != 0 )
				{
					g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
					break;
				}


				drawPanel( g, 88, 104 );
				g.drawImage( images[ 2 ], 88, 104, Graphics.VCENTER | Graphics.HCENTER );
				g.setFont( font );

				g.setColor( 0xFFFFFF );
				scratch = font.getHeight();
				g.drawString( texts[ 14 ], 88, Math.max( 104-images[ 2 ].getHeight()/2-4, scratch+2+4 ), Graphics.BOTTOM | Graphics.HCENTER );

				g.drawImage( images[ 9 + difficulty ], 14, 104, Graphics.LEFT | Graphics.VCENTER );

				drawOutlinedText( g, texts[ 15 + difficulty], 55, (104 - (scratch*2)) - scratch/4, Graphics.TOP | Graphics.LEFT );

				drawOutlinedText( g, texts[ 25 ], 55, (104 - (scratch/2)) - scratch/4, Graphics.TOP | Graphics.LEFT );
				drawOutlinedText( g, texts[ 26 ], 55, (104+scratch/2) - scratch/4, Graphics.TOP | Graphics.LEFT );
				drawOutlinedText( g, texts[ 27 ], 55, 104+scratch+scratch/2 - scratch/4, Graphics.TOP | Graphics.LEFT );

				// The three percentages for each difficulty are fixed strings drawn in the bitmap
				// font beside texts 25 to 27.
				switch( difficulty )
				{
					case 0:
						drawBitmapText( g, "30%", 162, (104 - (scratch/2)) - scratch/4 + ( (scratch - glyphHeight) / 2 ) - 1, Graphics.RIGHT | Graphics.TOP );
						drawBitmapText( g, "20%", 162, (104 + (scratch/2)) - scratch/4 + ( (scratch - glyphHeight) / 2 ) - 1, Graphics.RIGHT | Graphics.TOP );
						drawBitmapText( g, "10%", 162, 104 + scratch + scratch/2 - scratch/4 + ( (scratch - glyphHeight) / 2 ) - 1, Graphics.RIGHT | Graphics.TOP );
					break;
	
					case 1:
						drawBitmapText( g, "60%", 162, (104 - (scratch/2)) - scratch/4 + ( (scratch - glyphHeight) / 2 ) - 1, Graphics.RIGHT | Graphics.TOP );
						drawBitmapText( g, "50%", 162, (104 + (scratch/2)) - scratch/4 + ( (scratch - glyphHeight) / 2 ) - 1, Graphics.RIGHT | Graphics.TOP );
						drawBitmapText( g, "30%", 162, 104 + scratch + scratch/2 - scratch/4 + ( (scratch - glyphHeight) / 2 ) - 1, Graphics.RIGHT | Graphics.TOP );
					break;
	
					case 2:
						drawBitmapText( g, "50%", 162, (104 - (scratch/2)) - scratch/4 + ( (scratch - glyphHeight) / 2 ) - 1, Graphics.RIGHT | Graphics.TOP );
						drawBitmapText( g, "30%", 162, (104 + (scratch/2)) - scratch/4 + ( (scratch - glyphHeight) / 2 ) - 1, Graphics.RIGHT | Graphics.TOP );
						drawBitmapText( g, "60%", 162, 104 + scratch - scratch/4 + scratch/2 + ( (scratch - glyphHeight) / 2 ) - 1, Graphics.RIGHT | Graphics.TOP );
					break;
				}

				// State 198 is painted once while loading, with texts[12] in place of the prompt.
				if( state == 198 )
				{
					drawOutlinedText( g, texts[ 12 ], 88, 201, Graphics.BOTTOM | Graphics.HCENTER );
				}
				else
				{
					g.setColor( 0xFFFFFF );
					g.drawString( texts[ 32 ], 88, Math.min( 104 + images[ 2 ].getHeight()/2 + 4, 202-scratch ), Graphics.HCENTER | Graphics.TOP );
				}
			break;

			case 200:
				g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
				drawSprites( g );
				if( slideSpeed != 0 )
				{
					break;
				}
				g.drawImage( images[ 8 ], 174, 206, Graphics.BOTTOM | Graphics.RIGHT );	
				drawHud( g );
			break;

			case 201:
				g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
				drawSprites( g );

				if( slideSpeed != 0 )
				{
					break;
				}

				g.drawImage( images[ 8 ], 174, 206, Graphics.BOTTOM | Graphics.RIGHT );
				g.setFont( font );

				// The stage caption disappears once the countdown sprite reaches phase 3.
				if( sprites[ playerIndex + 1 ][ 11 ] < 3 )
				{
					if( stage > 0 )
					{
						// texts 28 to 30 are used for stages 1 to 3, and texts[31] otherwise.
						drawOutlinedText( g, texts[ 27 + stage ], 88, 191, Graphics.BOTTOM | Graphics.HCENTER );
					}
					else
					{
						drawOutlinedText( g, texts[ 31 ], 88, 191, Graphics.BOTTOM | Graphics.HCENTER );
					}	
				}
				g.drawImage( images[ 8 ], 174, 206, Graphics.BOTTOM | Graphics.RIGHT );
				drawHud( g );
			break;
			
			// Aim screen: image 3 near the bottom, image 47 to its left, and arrow images above
			// and below the bar at targetX. Everything is shifted right by half of image 47's
			// width.
			case 202:
				g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
				drawSprites( g );
				scratch = images[ 3 ].getHeight() + 1;
				scratch2 = images[ 47 ].getWidth() >> 1;
				g.drawImage( images[ 3 ], 88 + (scratch2), 208 - scratch, Graphics.VCENTER | Graphics.HCENTER );
				g.drawImage( images[ 47 ], 88 - ( images[ 3 ].getWidth() / 2 ) - 3 + (scratch2), 208 - 3, Graphics.RIGHT | Graphics.BOTTOM );
				fadeCounter = images[ 3 ].getHeight() / 2;
				g.drawImage( images[ 8 ], targetX + (scratch2), 208 - scratch - fadeCounter, Graphics.VCENTER | Graphics.HCENTER );
				g.drawImage( images[ 7 ], targetX + (scratch2), 208 - scratch + fadeCounter, Graphics.VCENTER | Graphics.HCENTER );

				g.setFont(font);
				drawOutlinedText( g, texts[ 33 ], 88, 208 - scratch - fadeCounter - 5, Graphics.HCENTER | Graphics.BOTTOM );
				g.drawImage( images[ 8 ], 174, 206, Graphics.RIGHT | Graphics.BOTTOM );

				drawHud( g );
			break;

			case 203:
				g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
				drawSprites( g );
				scratch = images[ 3 ].getHeight() + 1;
				scratch2 = images[ 47 ].getWidth() >> 1;

				// While the panel moves down it shows image 3 with targetX; on the way back up it
				// shows image 4 with powerX. textY is just a temporary here.
				if( jumpVelocity > 0 )
				{
					g.drawImage( images[ 3 ], 88 + (scratch2), 208 - scratch + jumpY, Graphics.VCENTER | Graphics.HCENTER );
				}
				else
				{
					g.drawImage( images[ 4 ], 88 + (scratch2), 208 - scratch + jumpY, Graphics.VCENTER | Graphics.HCENTER );
				}

				g.drawImage( images[ 47 ], 88 - ( images[ 3 ].getWidth() / 2 ) - 3 + (scratch2), 208 - 3, Graphics.RIGHT | Graphics.BOTTOM );
				fadeCounter = images[ 3 ].getHeight() / 2;

				if( jumpVelocity > 0 )
				{
					textY = targetX;
				}
				else
				{
					textY = powerX;
				}
 
				g.drawImage( images[ 8 ], textY + (scratch2), 208 - scratch - fadeCounter + jumpY, Graphics.VCENTER | Graphics.HCENTER );
				g.drawImage( images[ 7 ], textY + (scratch2), 208 - scratch + fadeCounter + jumpY, Graphics.VCENTER | Graphics.HCENTER );

				g.drawImage( images[ 8 ], 174, 206, Graphics.RIGHT | Graphics.BOTTOM );
				drawHud( g );
			break;

			case 204:
				g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
				drawSprites( g );
				scratch = images[ 3 ].getHeight() + 1;
				scratch2 = images[ 47 ].getWidth() >> 1;
				g.drawImage( images[ 4 ], 88 + (scratch2), 208 - scratch, Graphics.VCENTER | Graphics.HCENTER );
				g.drawImage( images[ 47 ], 88 - ( images[ 3 ].getWidth() / 2 ) - 3 + (scratch2), 208 - 3, Graphics.RIGHT | Graphics.BOTTOM );
				fadeCounter = images[ 3 ].getHeight() / 2;
				g.drawImage( images[ 8 ], powerX + (scratch2), 208 - scratch - fadeCounter, Graphics.VCENTER | Graphics.HCENTER );
				g.drawImage( images[ 7 ], powerX + (scratch2), 208 - scratch + fadeCounter, Graphics.VCENTER | Graphics.HCENTER );

				g.setFont(font);
				drawOutlinedText( g, texts[ 34 ], 88, 208 - scratch - fadeCounter - 5, Graphics.BOTTOM | Graphics.HCENTER );

				g.drawImage( images[ 8 ], 174, 206, Graphics.BOTTOM | Graphics.RIGHT );
				drawHud( g );
			break;

			case 205:
			case 206:
			{
				g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
				drawSprites( g );
				g.drawImage( images[ 8 ], 174, 206, Graphics.BOTTOM | Graphics.RIGHT );
				drawHud( g );
	
				// The live height readout appears at the right edge while it is not zero.
				if( distance != 0 )
				{
					drawBitmapText( g, formatDistance( distance ) + "m", 175, 104, Graphics.TOP | Graphics.RIGHT );
				}
			}
			break;

			case 207:
			case 208:
			case 209:
			case 210:
			{
				g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
				drawSprites( g );
	
				// The rating image flashes 3 frames of every 6. It is picked by the same distance
				// bands as the landing sounds: 0 → 37, under 176 → 33, under 352 → 34, under 528 →
				// 35, otherwise 36.
				if( ( frameTick % 6 ) < 3 )
				{
					if( distance == 0 )
					{
						scratch = 37;
					}
					else if( distance < 176 )
					{
						scratch = 33;
					}
					else if( distance < 352 )
					{
						scratch = 34;
					}
					else if( distance < 528 )
					{
						scratch = 35;
					}
					else
					{
						scratch = 36;
					}
		
					g.drawImage( images[ scratch ], 88, 52, Graphics.VCENTER | Graphics.HCENTER );
				}
		
				g.drawImage( images[ 8 ], 174, 206, Graphics.BOTTOM | Graphics.RIGHT );
				drawHud( g );

				if( distance != 0 )
				{
					drawBitmapText( g, formatDistance( distance ) + "m", 175, 104, Graphics.TOP | Graphics.RIGHT );
				}
			}
			break;

			case 398:
			{
				if( slideSpeed != 0 )
				{
					g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
					drawSprites( g );
					break;
				}

				drawPanel( g, 88, 104 );
	
				// Lines step by two font heights, starting one font height plus 4 px from the top.
				scratch2 = font.getHeight();
				scratch = scratch2 + 4;
				g.setFont( font );
				g.setColor( 0xFFFFFF );
				g.drawString( texts[ 21 ], 88, scratch, Graphics.TOP | Graphics.HCENTER );
		
				scratch += ( scratch2 << 1 );
				g.setColor( 0xFFFF00 );
				g.drawString( formatDistance( score ) + "m", 88, scratch, Graphics.TOP | Graphics.HCENTER );
		
				scratch += ( scratch2 << 1 );
				drawWrappedText( g, texts[ texts.length - 2 ], 88, scratch, 0, 208, 0xFFFFFF, 0xFFFF00 );
		
				g.drawString( texts[ 18 ], 171, 203, Graphics.BOTTOM | Graphics.RIGHT );
				g.drawString( texts[ 19 ], 5, 203, Graphics.BOTTOM | Graphics.LEFT );
			}
			break;

			case 399:
			{
				g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
				drawMeter( g, 161, 208 - ( font.getHeight() * 2 ) );
	
				if( slideSpeed != 0 )
				{
					break;
				}
		
				g.setFont( font );
				g.setColor( 0xFFFFFF );
				// The name is centred as if every character were as wide as 'W', and the character
				// at cursorPos blinks.
				scratch = ( 176 - ( font.charWidth( 'W' ) * nameBuffer.length() ) ) / 2;
				int nameLength = nameBuffer.length();
				int charWidth = font.charWidth( 'W' );
				int nameY = 104 - ( ( 208 - ( font.getHeight() * 2 ) ) / 2 ) + 4 + font.getHeight() - ( font.getBaselinePosition() / 2 );
		
				for( int charIndex = 0; charIndex < nameLength; charIndex++ )
				{
					if( charIndex != cursorPos || ( frameTick & 1 ) == 1 )
					{
						g.drawChar( nameBuffer.charAt( charIndex ), scratch + (charWidth * charIndex), nameY, Graphics.TOP | Graphics.LEFT );
					}			
				}
		
				// on-screen keyboard laid out in rows of seven characters
				textY = font.charWidth( 'W' );
				// Keyboard cell step = w + gap, with w = width of 'W' and gap = (153 − 8w) / 7,
				// and each row is centred on 88. For example, w = 8 gives gap 12 and step 20, and
				// rows start at 88 − 70 + 2 = 20.
				scratch = ( 153 - textY - ( textY * 7 ) ) / 7;
				scratch2 = 88 - ( ( textY + scratch ) * 7 ) / 2 + textY / 4;
				fadeCounter =  104 - ( ( 208 - ( font.getHeight() * 2 ) ) / 2 ) + 8 + ( font.getHeight() * 2 ) + 4;
				jumpY = scratch;
				int keyCount = texts[ texts.length - 4 ].length();
				int stepX = textY + scratch;
				int stepY = font.getBaselinePosition() + jumpY;
				int dstX = scratch2;
				int dstY = fadeCounter;
		
				for( int charIndex = 0; charIndex < keyCount; charIndex++ )
				{
					g.drawChar( texts[ texts.length - 4 ].charAt( charIndex ), dstX + ( charIndex % 7 ) * stepX, dstY + ( charIndex / 7 ) * stepY, Graphics.TOP | Graphics.LEFT );
				}
		
				// The back-key image sits in the cell of index 27, column 6 of row 3.
				g.drawImage( images[ 5 ], scratch2 + 6 * ( textY + scratch ), fadeCounter + 3 * ( font.getBaselinePosition() + jumpY ), Graphics.TOP | Graphics.LEFT );
	
				if( ( frameTick & 1 ) == 1 )
				{
					// Rounded box around the cell of nameCursor, blinking every other frame.
					g.drawRoundRect( scratch2 + ( nameCursor % 7 ) * ( textY + scratch ) - 2, fadeCounter + ( nameCursor / 7 ) * ( font.getBaselinePosition() + jumpY ) - 2, textY + 3, font.getBaselinePosition() + 3, 3, 3 );
				}
		
				drawOutlinedText( g, texts[ 20 ], 174, ( 208 - font.getBaselinePosition() - 2 ), Graphics.TOP | Graphics.RIGHT );
			}
			break;

			case 400:
			{
				g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
	
				if( returnState != -1 )
				{
					drawSprites( g );
				}
		
				drawMeter( g, 161, 208 - ( font.getHeight() * 3 ) );
	
				if( slideSpeed != 0 )
				{
					break;
				}
		
				g.setFont(font);
				drawOutlinedText( g, texts[ 4 ], 88, 104 - ( ( 208 - ( font.getHeight() * 3 ) ) / 2 ) + 4 + font.getHeight() - ( font.getBaselinePosition() / 2 ), Graphics.TOP | Graphics.HCENTER );
				scratch = 104 - ( ( 208 - ( font.getHeight() * 3 ) ) / 2 ) + 12 + ( font.getHeight() * 2 ) + 4;
				g.setColor( 0xFFFFFF );
				// Row spacing is 4/3 of the baseline. Each row shows the rank and name, with the
				// formatted score right-aligned at x 161.
				int lineHeight = font.getBaselinePosition() + font.getBaselinePosition() / 3;
		
				for( int index = 0; index < highNames.size(); index++ )
				{
					g.drawString( (index + 1) + " " + highNames.elementAt( index ), 15, scratch + index * lineHeight, Graphics.TOP | Graphics.LEFT );
					g.drawString( formatDistance( ((Integer)highScores.elementAt( index )).intValue() ), 161, scratch + index * lineHeight, Graphics.TOP | Graphics.RIGHT );
				}

				drawOutlinedText( g, texts[ 36 ], 174, (208 - font.getBaselinePosition() - 2), Graphics.TOP | Graphics.RIGHT );
				drawOutlinedText( g, texts[ 20 ], 2, (208 - font.getBaselinePosition() - 2), Graphics.TOP | Graphics.LEFT );
			}
			break;

			case 401:
			{
				g.setFont( font );
	
				if( slideSpeed != 0 )
				{
					g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
					drawMeter( g, 161, 208 - ( font.getHeight() * 3 ) );
					break;
				}
	
				drawPanel( g, 88, 104 );
	
				scratch = 9;
				scratch2 = font.getHeight();
				g.setColor( 0xFFFFFF );
				g.drawString( nameBuffer.toString(), 88, scratch, Graphics.TOP | Graphics.HCENTER );
		
				scratch += scratch2;
				g.drawString( texts[ 21 ], 88, scratch, Graphics.TOP | Graphics.HCENTER );
		
				scratch += scratch2;
				g.setColor( 0xFFFF00 );
				g.drawString( formatDistance( score ) + "m", 88, scratch, Graphics.TOP | Graphics.HCENTER );
	
				scratch += scratch2 + ( scratch2 / 2 );
				drawWrappedText( g, texts[ texts.length - 3 ], 88, scratch, 0, 208, 0xFFFFFF, 0xFFFF00 );
		
				g.setColor( 0xFFFFFF );
				g.drawString( texts[ 18 ], 171, 203, Graphics.BOTTOM | Graphics.RIGHT );
				g.drawString( texts[ 19 ], 5, 203, Graphics.BOTTOM | Graphics.LEFT );
			}
			break;

			case 402:
			{
				drawPanel( g, 88, 104 );
				drawWrappedText( g, texts[ 22 ], 88, 52, 0, 208, 0xFFFFFF, 0xFFFF00 );
			}
			break;

			case 404:
			{
				drawPanel( g, 88, 104 );
				drawWrappedText( g, texts[ 23 ], 88, 8, 0, 208, 0xFFFFFF, 0xFFFF00 );
				g.drawString( texts[ 20 ], 171, 203, Graphics.BOTTOM | Graphics.RIGHT );
			}
			break;

			case 500:
			case 800:
			{
				if( slideSpeed != 0 )
				{
					g.drawImage( offscreen, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );

					if( returnState != -1 )
					{
						drawSprites( g );
					}

					g.drawImage( images[ 0 ], 88, 52, Graphics.TOP | Graphics.HCENTER );
					g.drawImage( images[ 1 ], 88, 206, Graphics.BOTTOM | Graphics.HCENTER );
					break;
				}
		
				drawPanel( g, 88, 104 );
				g.setFont( font );
		
				if( state == 500 )
				{
					text = texts[ 5 ];
					drawOutlinedText( g, text, 88, 5, Graphics.TOP | Graphics.HCENTER );
				}
		
				if( state == 500 )
				{
					text = texts[ texts.length - 6 ];
				}
				else if( state == 800 )
				{
					text = texts[ texts.length - 1 ];
				}

				// The clip keeps the text between header and footer. drawWrappedText returns the y
				// below the last line, which is stored in cursorPos for update's DOWN test and the
				// down arrow.
				scratch = font.getBaselinePosition();
		
				g.setClip( 0, 4 + ( scratch * 2 ), 176, 208 - ( ( 4 + ( scratch * 2 ) ) * 2 ) - 1 );
				cursorPos = drawWrappedText( g, text, 88, textY, 4+scratch, 208-4-scratch, 0xFFFFFF, 0xFFFF00 );
				g.setClip( 0, 0, 176, 208 );
				g.drawString( texts[ 13 ], 171, 203, Graphics.BOTTOM | Graphics.RIGHT );
		
				// The up arrow shows when the text has been scrolled; the down arrow shows when
				// more text lies below.
				if( textY < ( 4 + scratch*2 ) )
				{
					g.drawImage( images[ 7 ], 78, 204, Graphics.BOTTOM | Graphics.HCENTER );
				}
		
				if( cursorPos + scratch > 208 - 4 - scratch )
				{
					g.drawImage( images[ 8 ], 98, 204, Graphics.BOTTOM | Graphics.HCENTER );
				}
			}
			break;
		}

		// The transition panel covers whatever the state drew. State 198 is excluded so that the
		// loading text stays visible.
		if( slideSpeed != 0 && state != 198 )
		{
			g.setClip( 0, 0, 176, 208 );
			drawPanel( g, slideOffset, slideOffset );
		}
	}
	
	
	/**
	 * Runs the per-frame behaviour of the thrown sprite (type 203) and its trail (type 204);
	 * sprites of other types are only drawn.
	 */
	final void updateSprites()
	{
		int		wind[];

		wind = null;
		
		int[] player = sprites[ playerIndex ];
		int sprite = 0;

		for( int spritesIndex = 0; spritesIndex < maxSprites; spritesIndex++ )
		{
			int index[];
			index = sprites[ spritesIndex ];
			
			if( index[ 0 ] > -1 )
			{
				switch( index[ 6 ] )
				{
					case 203:
				
						// Only a visible thrown sprite moves. Its counter [11] counts down from 15
						// to 0 and wraps, selecting images 47 to 62 at the pace set by mask [10].
						if( index[ 0 ] > 0 )
						{
							index[ 2 ] += index[  8 ];
							index[ 3 ] += index[  9 ];
		
							if( index[  10 ] == 0 || ( (frameTick & (index[  10 ]) ) == 1 ) )
							{
								if( --index[ 11 ] < 0 )
								{
									index[ 11 ] = 15;
								}
			
								index[ 1 ] = 47 + index[ 11 ];
							}
		
							// Horizontal speed loses 64 per frame while beyond ±64, and the camera
							// follows by that speed. Vertically, while rising faster than 128 the
							// camera follows and the speed loses 128 per frame; after that dy
							// becomes 0, which the test below treats as landing. For example, dy
							// −10240 lands after 80 frames.
							if( index[  8 ] < -64 )
							{
								scroll( 4, -(index[  8 ]), false );
								index[  8 ] += 64;
							}
							else if( index[  8 ] > 64 )
							{
								scroll( 6, index[  8 ], false );
								index[  8 ] -= 64;
							}
	
							if( index[  9 ] < -128 )
							{
								scroll( 2, -(index[  9 ]), false );
								index[  9 ] += 128;
							}
							else
							{
								index[  9 ] = 0;
							}
		
							// Height above the player's feet, in whole pixels.
							distance = ( sprites[ playerIndex ][ 3 ] - index[ 3 ] ) / 1024;

							// Landing stops the sprite and hides the trail (slot playerIndex + 2).
							// A flag-3 cell scores 0. It starts state 207 with a sound chosen by
							// the same distance bands as the rating images.
							if( index[  9 ] >= 0 )
							{
								index[  9 ] = 0;
								index[  8 ] = 0;
								sprites[ playerIndex + 2 ][ 0 ] = 0;

								if( tileFlagAt( index[ 2 ] >> 10, index[ 3 ] >> 10 ) == 3 )
								{
									distance = 0;
								}

								state = 207;
								stateTimer = 0;

								if( distance == 0 )
								{
									playMusic( "/s5.MID", 1 );		
								}
								else if( distance < 176 )
								{
									playMusic( "/s4.MID", 1 );
								}
								else if( distance < 352 )
								{
									playMusic( "/s3.MID", 1 );
								}
								else if( distance < 528 )
								{
									playMusic( "/s2.MID", 1 );
								}
								else
								{
									playMusic( "/s1.MID", 1 );
								}
							}
		
							// Wind force is strength × 16, for example 80 at strength 5, added to
							// the velocity each frame. Types 0 and 4 push along x at full force, 1
							// and 3 diagonally at half, 2 along y at half, 5 and 7 diagonally at
							// an eighth, and 6 along y at an eighth.
							scratch = windStrength << 4;
		
							switch( windType )
							{
								case 0:
									index[  8 ] -= scratch;
								break;
			
								case 1:
									scratch = scratch >> 1;
									index[  8 ] -= scratch;
									index[  9 ] += scratch;
								break;
		
								case 2:
									index[  9 ] += scratch >> 1;
								break;
			
								case 3:
									scratch = scratch >> 1;
									index[  8 ] += scratch;
									index[  9 ] += scratch;
								break;
		
								case 4:
									index[  8 ] += scratch;
								break;
		
								case 5:
									scratch = scratch >> 3;
									index[  8 ] += scratch;
									index[  9 ] -= scratch;
								break;
		
								case 6:
									index[  9 ] -= scratch >> 3;
								break;
		
								case 7:
									scratch = scratch >> 3;
									index[  8 ] -= scratch;
									index[  9 ] -= scratch;
								break;
							}
				
							// Entering a flag-2 cell at any point of the flight ends it with
							// distance 0.
							if( tileFlagAt( index[ 2 ] >> 10, index[ 3 ] >> 10 ) == 2 )
							{
								distance = 0;
								index[  9 ] = 0;
								index[  8 ] = 0;
								sprites[ playerIndex + 2 ][ 0 ] = 0;

								state = 207;
								stateTimer = 0;
								playMusic( "/s5.MID", 1 );
							}
						}
					break;

					case 204:
					{
						// The trail stays hidden while both it and the thrown sprite are hidden.
						if( index[ 0 ] <= 0 && sprites[ playerIndex + 3 ][ 0 ] <= 0 )
						{
							index[ 0 ] = 0;
							break;
						}

						index[ 0 ] = 1;
	
						// For the first 20 frames the trail grows: image 38, then 39 from count 7
						// and 40 from count 15. It sits count/2 px left of and count px below the
						// thrown sprite.
						if( index[ 7 ] < 20 )
						{
							index[ 7 ]++;
	
							if( index[ 7 ] < 7 )
							{
								index[ 1 ] = 38;
							}
							else if( index[ 7 ] < 15 )
							{
								index[ 1 ] = 39;
							}
							else
							{
								index[ 1 ] = 40;
							}
	
							index[ 2 ] = sprites[ playerIndex + 3 ][ 2 ] - ((index[ 7 ] / 2) << 10);
							index[ 3 ] = sprites[ playerIndex + 3 ][ 3 ] + (index[ 7 ] << 10);
						}
						else
						{
							// After that the image follows the vertical speed: below −2048 gives
							// 40, below −1024 gives 39, below −128 gives 38. Anything slower hides
							// the trail and resets its counter for the next throw.
							index[ 7 ] = 40;
							scratch = sprites[ playerIndex + 3 ][  9 ];
	
							if( scratch < -2048 )
							{
								index[ 1 ] = 40;
							}
							else if( scratch < -1024 )
							{
								index[ 1 ] = 39;
							}
							else if( scratch < -128 )
							{
								index[ 1 ] = 38;
							}
							else
							{
								index[ 0 ] = 0;
								index[ 7 ] = 0;
							}
	
							// The offset grows with speed but is capped at 10 px to the left and
							// 20 px below. For example, dy = −2600 gives −2600 / 130 = −20 px, so
							// the trail sits 20 px below.
							index[ 2 ] = sprites[ playerIndex + 3 ][ 2 ] + Math.max( -(10 * 1024), ( ( sprites[ playerIndex + 3 ][ 9 ] / 260 ) << 10 ) );
							index[ 3 ] = sprites[ playerIndex + 3 ][ 3 ] - Math.max( -(20 * 1024), ( ( sprites[ playerIndex + 3 ][  9 ] / 130 ) << 10 ) );
						}
					}
					break;
				}
			}
		}
	}
	
	
	/**
	 * Writes the direction from (x1, y1) to (x2, y2): the longer axis becomes ±1024 and the
	 * shorter is divided by the longer length in whole pixels. Example: dx = 20·1024 and dy =
	 * −70·1024 give 20480 / −70 = −292 after truncation, negated to velocityX = 292, with
	 * velocityY = −1024. When the longer axis is under one pixel the divisor is 0, and the catch
	 * sets both to 0.
	 */
	final void computeVelocity( int x1, int y1, int x2, int y2 )
	{
		scratch = x2 - x1;
		scratch2 = y2 - y1;
	
		try
		{
			// The quadrant tests overlap on the axes, where a later block overwrites an earlier
			// result.
			if( scratch >= 0 && scratch2 <= 0 )
			{
				if( scratch <= (scratch2*-1) )
				{
					velocityX = ( scratch / ( scratch2 >> 10 ) ) * -1;
					velocityY = -1024;
				}
				else
				{
					velocityX = 1024;
					velocityY = scratch2 / ( scratch >> 10 );
				}
	 		}
	
			if( scratch >= 0 && scratch2 >= 0 )
			{
				if( scratch >= scratch2 )
				{
					velocityX = 1024;
					velocityY = scratch2 / ( scratch >> 10 );
				}
				else
				{
					velocityX = scratch / ( scratch2 >> 10 );
					velocityY = 1024;
				}
			}
	
			if( scratch <= 0 && scratch2 >= 0 )
			{
				if( (scratch*-1) <= scratch2 )
				{
					velocityX = scratch / ( scratch2 >> 10 );
					velocityY = 1024;
				}
				else
				{
					velocityX = -1024;
					velocityY = ( scratch2 / ( scratch >> 10 ) ) * -1;
				}
			}
	
			if( scratch <= 0 && scratch2 <= 0 )
			{
				if( scratch <= scratch2 )
				{
					velocityX = -1024;
					velocityY = ( scratch2 / ( scratch >> 10 ) ) * -1;
				}
				else
				{
					velocityX = ( scratch / ( scratch2 >> 10 ) ) * -1;
					velocityY = -1024;
				}
			}
		}
		catch ( ArithmeticException exception )
		{
			velocityX = 0;
			velocityY = 0;
		}
	}
	
	
	/**
	 * Every 8th frame, with a 1 in 4 chance, the strength moves by one within 0 to 10 and the
	 * readout is rebuilt. With a separate 1 in 4 chance, and only while there is wind, the
	 * direction turns by one step around the eight types, wrapping.
	 */
	final void updateWind()
	{
		if( ( frameTick & 7 ) == 1 )
		{
			if( randomInt( 256 ) < 64 )
			{
				if( randomInt( 256 ) < 128 )
				{
					if( --windStrength < 0 )
					{
						windStrength = 0;
					}
				}
				else
				{
					if( ++windStrength > 10 )
					{
						windStrength = 10;
					}
				}
	
				// Strength 0 to 10 is shown as 0 to 50 kmh in steps of 5.
				speedText = (windStrength * 10 / 2) + "kmh";
			}
	
			if( windStrength != 0 && randomInt( 256 ) < 64 )
			{
				if( randomInt( 256 ) < 128 )
				{
					if( --windType < 0 )
					{
						windType = 7;
					}
				}
				else
				{
					if( ++windType > 7)
					{
						windType = 0;
					}
				}
			}
		}
	}
	
	
	/**
	 * Shows a pixel count in units of 5 px with one decimal: the quotient, a dot, then the
	 * remainder × 2. For example, 37 gives "7.4" and 180 gives "36.0".
	 */
	static final String formatDistance( int distance )
	{
		return "" + distance / 5 + "." + ( ( distance % 5 ) * 2 );
	}
	

	/**
	 * Marks map cell (tileX, tileY) with the value tileCount and redraws it. A cell already
	 * holding that value is left alone, and a cell holding 1 is marked directly. Otherwise up to
	 * six neighbours in the same row are tried, and the first holding 1 is marked; if none does,
	 * nothing changes.
	 */
	static final void fillTile( int tileX, int tileY )
	{
		byte relTile = mapTiles[ tileY * mapWidth + tileX ];
		boolean flag = true;
	
		if( relTile == tileCount )
		{
			flag = false;
		}

		if( relTile != 1 && relTile != tileCount )
		{
			byte tile;
			int direction = -1;
			int count = 0;
			flag = false;
	
			// search alternately left and right for a neighbouring tile of type 1
			while( count < 2 + 2 + 2 )
			{
				try
				{
					// An index outside the array counts as no match.
					tile = mapTiles[ tileY * mapWidth + ( tileX + direction ) ];
				}
				catch ( Exception exception )
				{
					tile = -1;
				}

				if( tile == 1 )
				{
					tileX += direction;
					flag = true;
					break;
				}
	
				// A positive offset d becomes −(d + 1) and a negative one becomes −d, giving the
				// order −1, +1, −2, +2, −3, +3.
				if( direction > 0 )
				{
					direction++;
					direction *= -1;
				}
				else
				{
					direction *= -1;
				}

				count++;
			}
		}

		if( flag )
		{
			mapTiles[ tileY * mapWidth + tileX ] = (byte)tileCount;
			drawTile( tileX, tileY );
		}
	}
	
	
	/**
	 * Loads the tile sheet, the bitmap font, the sprite table and the image slots used by the
	 * menus and play screens, so it must run before any of them. Every sprite slot starts free.
	 * Load failures are swallowed and leave null entries.
	 */
	public void loadResources()
	{
		loadTiles( 0 );

		try
		{
			fontImage = Image.createImage( "/font.png" );
			glyphHeight = fontImage.getHeight();
			// The strip is divided into 14 equal glyph widths.
			glyphWidth = fontImage.getWidth() / 14;
		}
		catch ( Exception exception )
		{
		}
		
		sprites = new int[ maxSprites ][ 12 ];
		
		for( int index = 0; index < maxSprites; index++ )
		{
			sprites[ index ][ 0 ] = -1;
		}
		
		loadImage( 0, "logo" );
		loadImage( 1, "i" );
		loadImage( 2, "sback" );
		loadImage( 3, "dbar" );
		loadImage( 4, "pbar" );
		loadImage( 5, "larrow" );
		loadImage( 6, "rarrow" );
		loadImage( 7, "uarrow" );
		loadImage( 8, "darrow" );
		loadImage( 9, "m1" );
		loadImage( 10, "m2" );
		loadImage( 11, "m3" );
		loadImage( 12, "pw0" );
		loadImage( 13, "pw1" );
		loadImage( 14, "pw2" );
		loadImage( 15, "pt0" );
		loadImage( 16, "pt1" );
		loadImage( 17, "pt2" );
		loadImage( 18, "pt3" );
		loadImage( 19, "ph0" );
		loadImage( 20, "ph1" );
		loadImage( 21, "ph2" );
		loadImage( 22, "pl0" );
		loadImage( 23, "pl1" );
		loadImage( 24, "pl2" );
		loadImage( 25, "pl3" );
		loadImage( 26, "c0" );
		loadImage( 27, "c1" );
		loadImage( 28, "c2" );
		loadImage( 29, "go" );
		loadImage( 30, "pa0" );
		loadImage( 31, "pa1" );
		loadImage( 32, "pa2" );
		loadImage( 33, "poor" );
		loadImage( 34, "average" );
		loadImage( 35, "good" );
		loadImage( 36, "perfect" );
		loadImage( 37, "out" );
		loadImage( 38, "s0" );
		loadImage( 39, "s1" );
		loadImage( 40, "s2" );
		loadImage( 42, "a0" );
		loadImage( 43, "a1" );

		// Arrow images for windType 2 to 7.
		extraImages = new Image[ 6 ];

		try
		{
			extraImages[ 0 ] = Image.createImage( "/a2.png" );
			extraImages[ 1 ] = Image.createImage( "/a3.png" );
			extraImages[ 2 ] = Image.createImage( "/a4.png" );
			extraImages[ 3 ] = Image.createImage( "/a5.png" );
			extraImages[ 4 ] = Image.createImage( "/a6.png" );
			extraImages[ 5 ] = Image.createImage( "/a7.png" );
		}
		catch ( Exception exception )
		{
		}
	}
	

	/**
	 * Replaces slots 47 to 62 with the 16 frames "sm<n>0" to "sm<n>15", where n = effectIndex + 1,
	 * so each difficulty has its own set. These are the images the thrown sprite cycles through.
	 * The first loop clears the slots before any loading starts.
	 */
	final void loadSmokeFrames( int effectIndex )
	{
		int startIndex = 51;

		for( int frameIndex = 47; frameIndex < 51 + 12; frameIndex++ )
		{
			images[ frameIndex ] = null;
		}
		
		String name = "sm" + ( effectIndex + 1 );
		
		for( int frameIndex = 47, fileIndex = 0; frameIndex < startIndex + 12; frameIndex++, fileIndex++ )
		{
			loadImage( frameIndex, name + fileIndex );
		}
	}
	
	
	/**
	 * Loads "/<name>.png" into the slot. The slot is cleared first, so a failed load leaves null
	 * rather than the old image.
	 */
	final void loadImage( int imageIndex, String imageName )
	{
		images[ imageIndex ] = null;
		
		try
		{
			images[ imageIndex ] = Image.createImage( "/" + imageName + ".png" );
		}
		catch ( Exception exception )
		{
		}
	}
	

	/**
	 * Takes the first free slot (field 0 equal to −1), fills all 12 fields and marks it drawn. It
	 * returns the slot index, or −1 when all maxSprites slots are in use. Callers that want a
	 * hidden sprite set field 0 to 0 afterwards.
	 */
	public int spawnSprite( int image, int x, int y, int anchor, int imageSet, int type, int counter, int dx, int dy, int animMask, int frame )
	{
		int index = -1;
		for( int spriteIndex = 0; spriteIndex < maxSprites; spriteIndex++ )
		{
			if( sprites[ spriteIndex ][ 0 ] == -1 )
			{
				sprites[ spriteIndex ][ 0 ] = 1;
				sprites[ spriteIndex ][ 1 ] = image;
				sprites[ spriteIndex ][ 2 ] = x;
				sprites[ spriteIndex ][ 3 ] = y;
				sprites[ spriteIndex ][ 4 ] = anchor;
				sprites[ spriteIndex ][ 5 ] = imageSet;
				sprites[ spriteIndex ][ 6 ] = type;
				sprites[ spriteIndex ][ 7 ] = counter;
				sprites[ spriteIndex ][ 8 ] = dx;
				sprites[ spriteIndex ][ 9 ] = dy;
				sprites[ spriteIndex ][ 10 ] = animMask;
				sprites[ spriteIndex ][ 11 ] = frame;
				index = spriteIndex;
				// Ends the loop after the first free slot.
				spriteIndex = sprites.length;
			}
		}
		
		return index;
	}
	

	/**
	 * World to screen: subtracts the scroll position in pixels, rebuilt from mapX·16 and offsetX.
	 * For example, with a scroll of 40 px, mapX is 2 and offsetX −8, so a sprite at x 100 px is
	 * drawn at 100 − 32 − 8 = 60.
	 */
	public void drawSprites( Graphics g )
	{
		int srcX = 0, srcY = 0;
	
		int mapoffsetX = -( mapX * 16 ) + offsetX;
		int mapoffsetY = -( mapY * 16 ) + offsetY;
		
		for( int spriteIndex = 0; spriteIndex < maxSprites; spriteIndex++ )
		{
			if( sprites[ spriteIndex ][ 0 ] > 0 )
			{
				int index[] = sprites[ spriteIndex ];
				int dstX = mapoffsetX + ( index[ 2 ] >> 10 );
				int dstY = mapoffsetY + ( index[ 3 ] >> 10 );

				// Image set 0 reads images; any other set reads extraImages at the image number
				// minus 10.
				if( index[ 5 ] == 0 )
				{
					g.drawImage( images[ index[ 1 ] ], dstX, dstY, index[ 4 ] );
				}
				else
				{
					g.drawImage( extraImages[ index[ 1 ] - 10 ], dstX, dstY, index[ 4 ] );
				}
			}
		}
	}
	

	/**
	 * Loads "/icons<n>.png" and its "f" variant. tileCount is the number of 16×16 cells in the
	 * first sheet.
	 */
	public void loadTiles( int tileSheetIndex )
	{
		tileSheet = null;
		
		try
		{
			tileSheet = Image.createImage( "/icons" + tileSheetIndex + ".png" );
			tileCount = tileSheet.getWidth() / 16 * tileSheet.getHeight() / 16;

			tileSheetFlipped = null;
			tileSheetFlipped = Image.createImage( "/icons" + tileSheetIndex + "f.png" );
		}
		catch ( Exception exception )
		{
		}
	}
	
	
	/**
	 * Draws text from fontImage by clipping to one glyph cell and shifting the strip left. The
	 * handled anchors are TOP (16) or BOTTOM (32) combined with LEFT (4), RIGHT (8) or HCENTER
	 * (1). For example, RIGHT|TOP = 24 reduces to 8, so x moves left by the string's width.
	 * Afterwards the clip is the full screen.
	 */
	public void drawBitmapText( Graphics g, String string, int dstX, int dstY, int flags )
	{
		if( flags < 32 )
		{
			flags -= 16;
		}
		else
		{
			flags -= 32;
			dstY -= glyphHeight;
		}

		switch( flags )
		{
			case 1:
				dstX -= ( string.length() * glyphWidth ) / 2;
			break;

			case 8:
				dstX -= string.length() * glyphWidth;
			break;
		}

		for( int charIndex = 0; charIndex < string.length(); charIndex++ )
		{
			int glyph = string.charAt( charIndex );
			
			// Glyph positions in the strip: digits at 0 to 9, then % k m h . at 10 to 14. Any
			// other character is indexed relative to '0'.
			switch( glyph )
			{
				case '.':
					glyph = 14;
				break;
	
				case 'h':
					glyph = 13;
				break;
	
				case 'k':
					glyph = 11;
				break;
	
				case 'm':
					glyph = 12;
				break;
				
				case '%':
					glyph = 10;
				break;
	
				default:
					glyph -= '0';
				break;
			}
	
			g.setClip( dstX + charIndex * glyphWidth, dstY, glyphWidth, glyphHeight );
			g.drawImage( fontImage, dstX + ( ( charIndex * glyphWidth ) - ( glyph * glyphHeight ) ), dstY, Graphics.TOP | Graphics.LEFT );
		}
		
		g.setClip( 0, 0, 176, 208 );
	}
	

	/**
	 * Draws the string in black at the four one-pixel offsets, then in white on top, giving a 1 px
	 * outline that stays readable over the map.
	 */
	final void drawOutlinedText( Graphics g, String string, int dstX, int dstY, int flags )
	{
		g.setColor( 0x000000 );
		g.drawString( string, dstX - 1, dstY, flags );
		g.drawString( string, dstX, dstY - 1, flags );
		g.drawString( string, dstX + 1, dstY, flags );
		g.drawString( string, dstX, dstY + 1, flags );
		g.setColor( 0xFFFFFF );
		g.drawString( string, dstX, dstY, flags );
	}
	
	
	/**
	 * Reads a map resource: a width byte, a height byte, width×height tile bytes, then as many
	 * flag bytes. It returns true on failure, when the arrays may be null or partly filled. It
	 * returns false on success, when it also sets the size and resets mapX/mapY.
	 */
	public boolean loadMap( String string )
	{
		mapTiles = null;
		mapFlags = null;
		int width = 0, height = 0;
		int offset = 0;
		InputStream io;
		
		int		flagsOut;
		
		flagsOut = 0;
		
		try
		{
			try
			{
				io = getClass().getResourceAsStream( "/" + string );
			}
			catch ( Exception exception )
			{
				return true;
			}

			width = io.read();
			height = io.read();
			// read returns 0 to 255 for each size byte, so a map is at most 255 cells on each
			// side.
			mapTiles = new byte[ width * height ];
			mapFlags = new byte[ width * height ];
			int length = 0;
			int totalRead = 0;
			do
			{
				// One read can return fewer bytes than asked, so the loop keeps filling from the
				// running offset until the array is full or the stream ends.
				length = io.read( mapTiles, totalRead, mapTiles.length - totalRead );
				totalRead += length;
			}
			while( length != -1 && totalRead < mapTiles.length );
			length = 0;
			totalRead = 0;
			do
			{
				length = io.read( mapFlags, totalRead, mapFlags.length - totalRead );
				totalRead += length;
			}
			while( length != -1 && totalRead < mapFlags.length );
			io.close();
		}
		catch ( Exception exception )
		{
			return true;
		}

		mapWidth = width;
		mapHeight = height;
		mapX = 0;
		mapY = 0;

		return false;
	}
	

	/**
	 * Redraws one map cell into the offscreen image if it lies within the 12×14 visible tiles;
	 * tile 0 leaves the cell as it is. The whole sheet is drawn shifted so that cell tile − 1, 8
	 * per row, lands in the clipped square. For example, tile 10 is column 1, row 1.
	 */
	static final void drawTile( int tileX, int tileY )
	{
		int relX = ( tileX - mapX );
		int relY = ( tileY - mapY );

		if( relX < 0 || relY < 0 || relY >= 14 || relX >= 12 )
		{
			return;
		}

		int offSet = mapWidth * mapY + mapX;
		byte tile = mapTiles[ offSet + ( relX + mapWidth * relY ) ];

		if( tile != 0 )
		{
			offGraphics.setClip( relX * 16, relY * 16, 16, 16 );
			offGraphics.drawImage( tileSheet, ( relX * 16 ) - ( ( ( tile - 1) % 8 ) * 16 ), ( relY * 16 ) - ( ( tile - 1) / 8 ) * 16, Graphics.TOP | Graphics.LEFT );
		}

		offGraphics.setClip( 0, 0, 192, 224 );
	}
	
	
	/**
	 * Direction 0 repaints all 12×14 tiles at mapX/mapY. Directions 2, 4, 6 and 8 shift the
	 * existing image by one tile and draw only the newly exposed row or column. A negative flag
	 * byte draws cell tileCount − tile of the flipped sheet instead of cell tile − 1 of the normal
	 * one.
	 */
	public void redrawMap( int direction )
	{
		int index = 0, dstX = 0, dstY = 0;
		byte tile;

		index = 0;
		dstX = 0;
		dstY = 0;
		int offSet = mapWidth * mapY + mapX;
		Graphics g = offGraphics;
		
		if( direction == 0 )
		{
			// Remembers the drawn position, so scroll only draws strips after later tile changes.
			lastMapX = mapX;
			lastMapY = mapY;
			
			for( int forY = 0; forY < 14; forY++ )
			{
				for( int forX = 0; forX < 12; forX++ )
				{
					tile = mapTiles[ offSet + ( forX + mapWidth * forY ) ];
					index = forX + mapWidth * forY;

					g.setClip( forX * 16, forY * 16, dstX + 16, dstY + 16 );

					if( mapFlags[ offSet + ( forX + mapWidth * forY ) ] < 0 )
					{
						g.drawImage( tileSheetFlipped, ( forX * 16 ) - ( ((tileCount) - tile) % 8 ) * 16, ( forY * 16 ) - ( ((tileCount) - tile) / 8 ) * 16, Graphics.TOP | Graphics.LEFT );
					}
					else
					{
						g.drawImage( tileSheet, ( forX * 16) - ( (tile - 1) % 8 ) * 16, ( forY * 16) - ( (tile - 1) / 8 ) * 16, Graphics.TOP | Graphics.LEFT );
					}
				}
			}
		}
		else if( direction == 2 )
		{
			// Moves the image down 16 px by copying it onto itself one strip at a time from the
			// bottom, so each strip is read before it is overwritten. It then draws the new top
			// row from map row mapY.
			for( int forY = 208; forY > 0; forY -= 16 )
			{
				offGraphics.setClip( 0, forY, 192, 16 );
				offGraphics.drawImage( offscreen, 0, 16, Graphics.TOP | Graphics.LEFT );	
			}
			
			for( int forX = 0; forX < 12; forX++ )
			{
				if( mapY < 0 )
				{
					break;
				}

				try
				{
					tile = mapTiles[ offSet + ( forX + mapWidth * index ) ];
				}
				catch ( ArrayIndexOutOfBoundsException exception )
				{
					break;
				}

				g.setClip( forX * 16, 0, 16, 16 );

				if( mapFlags[ offSet + ( forX + mapWidth * index ) ] < 0 )
				{	
					g.drawImage( tileSheetFlipped, ( forX * 16 ) - ( ((tileCount) - tile) % 8 ) * 16, -(((tileCount) - tile) / 8) * 16, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					g.drawImage( tileSheet, ( forX * 16 ) - ( (tile - 1) % 8 ) * 16, -((tile - 1) / 8) * 16, Graphics.TOP | Graphics.LEFT );
				}
			}
		}
		else if( direction == 8 )
		{
			// Moves the image up 16 px, then draws the new bottom row at y 208 from map row mapY +
			// 13.
			offGraphics.drawImage( offscreen, 0, -16, Graphics.TOP | Graphics.LEFT );

			for( int forX = 0; forX < 12; forX++ )
			{
				try
				{
					// Reading past the map ends the row early.
					tile = mapTiles[ mapWidth * ( ( mapY + 14 ) - 1 ) + mapX + forX ];
				}
				catch ( ArrayIndexOutOfBoundsException exception )
				{
					break;
				}

				g.setClip( forX * 16, 224 - 16, dstX + 16, dstY + 16 );
				index = mapWidth * ( ( mapY + 14 ) - 1 ) + mapX + forX;

				if( mapFlags[ index ] < 0 ) 
				{
					g.drawImage( tileSheetFlipped, ( forX * 16 ) - ( ( tileCount - tile ) % 8 ) * 16, 224 - 16 - ( ( tileCount - tile ) / 8 ) * 16, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					g.drawImage( tileSheet, ( forX * 16 ) - ( ( tile - 1 ) % 8 ) * 16, 224 - 16 - ( ( tile - 1 ) / 8 ) * 16, Graphics.TOP | Graphics.LEFT );
				}
			}
		}
		else if( direction == 4 )
		{
			// Moves the image right one strip at a time from the right edge, then fills column 0
			// from map column mapX.
			for( int forX = 176; forX > 0; forX -= 16 )
			{
				offGraphics.setClip( forX, 0, 16, 224 );
				offGraphics.drawImage( offscreen, 16, 0, Graphics.TOP | Graphics.LEFT );
			}
		
			for( int forY = 0; forY < 14; forY++ )
			{
				if( forY + mapY < 0 )
				{
					continue;
				}

				try
				{
					tile = mapTiles[ mapWidth * ( forY + mapY ) + mapX ];	
				}
				catch ( ArrayIndexOutOfBoundsException exception )
				{
					break;
				}

				g.setClip( 0, forY * 16, 16, 16 );
				index = mapWidth * ( forY + mapY ) + mapX;

				if( mapFlags[ index ] < 0 )
				{
					g.drawImage( tileSheetFlipped, -( ( tileCount - tile ) % 8 ) * 16, ( forY * 16 ) - ( ( tileCount - tile ) / 8 ) * 16, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					g.drawImage( tileSheet, -( ( tile - 1 ) % 8 ) * 16, ( forY * 16 ) - ( ( tile - 1 ) / 8 ) * 16, Graphics.TOP | Graphics.LEFT );
				}
			}
		}
		else if( direction == 6 )
		{
			// Moves the image left, then fills the right column at x 176 from map column mapX +
			// 11.
			offGraphics.drawImage( offscreen, -16, 0, Graphics.TOP | Graphics.LEFT );
		
			for( int forY = 0; forY < 14; forY++ )
			{
				if( forY + mapY < 0 )
				{
					continue;
				}

				try
				{
					tile = mapTiles[ mapWidth * mapY + ( mapX + 12 - 1 ) + mapWidth * forY ];
				}
				catch ( ArrayIndexOutOfBoundsException exception )
				{
					break;
				}

				g.setClip( 176, forY * 16, 16, 16 );
				index = mapWidth * mapY + ( mapX + 12 - 1 ) + mapWidth * forY;

				if( mapFlags[ index ] < 0 )
				{
					g.drawImage( tileSheetFlipped, 192 - ( 16 ) - ( ( tileCount - tile ) % 8 ) * 16, ( forY * 16 ) - ( ( tileCount - tile ) / 8 ) * 16, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					g.drawImage( tileSheet, 192 - ( 16 ) - ( ( tile - 1 ) % 8 ) * 16, ( forY * 16 ) - ( ( tile - 1 ) / 8 ) * 16, Graphics.TOP | Graphics.LEFT );
				}
			}
		}

		offGraphics.setClip( 0, 0, 192, 224 );
	}
	
	
	// directions follow the keypad: 2 up, 4 left, 6 right, 8 down
	public boolean scroll( int scrollDir, int offsetAdd, boolean shouldAlter )
	{
		// Moves the camera by offsetAdd (1/1024 px) if it stays in range and returns whether it
		// moved. Up and left need the result to stay above 0. Right and down need the result in
		// pixels to be at most the map size minus the screen size. The tile indices and offsets
		// are then recomputed, and a strip is redrawn when the tile changed in the moved
		// direction. Direction 0 only recomputes.
		boolean scrolled = false;

		switch( scrollDir )
		{
			case 2:
				if( scrollY - offsetAdd > 0 )
				{
					scrollY -= offsetAdd;
					scrolled = true;		
				}
			break;

			case 4:
				if( scrollX - offsetAdd > 0 )
				{
					scrollX -= offsetAdd;
					scrolled = true;
				}
			break;

			case 6:
				// + binds tighter than >>, so this compares (scrollX + offsetAdd) >> 10, the new x
				// in pixels.
				if( ( scrollX ) + offsetAdd >> 10 <= ( mapWidth * 16 ) - 176 )
				{
					scrollX += offsetAdd;
					scrolled = true;	
				}
			break;
	
			case 8:
				if( ( scrollY ) + offsetAdd >> 10 <= ( mapHeight * 16 ) - 208 )
				{
					scrollY += offsetAdd;
					scrolled = true;
				}
			break;
		}

		// For example, scrollX = 40·1024 gives pixel 40, mapX 2 and offsetX = 32 − 40 = −8.
		mapX = ( scrollX >> 10 ) / 16;
		offsetX = ( mapX * 16 ) - ( scrollX >> 10 );
		mapY = ( scrollY >> 10 ) / 16;
		offsetY = ( mapY * 16 ) - ( scrollY >> 10 );

		if( mapX != lastMapX && scrollDir == 6 )
		{
			redrawMap( 6 );
		}
		else if( mapX != lastMapX && scrollDir == 4 )
		{
			redrawMap( 4 );
		}

		if( mapY != lastMapY && scrollDir == 8 )
		{
			redrawMap( 8 );
		}
		else if( mapY != lastMapY && scrollDir == 2 )
		{
			redrawMap( 2 );
		}

		// Stored even when nothing was redrawn, so after a tile change through direction 0 the
		// caller must call redrawMap(0).
		lastMapX = mapX;
		lastMapY = mapY;
		
		return scrolled;
	}
	
	
	/**
	 * Returns the flag of the cell containing pixel (px, py). Bit 7, which redrawMap uses for the
	 * flipped sheet, is removed by adding 128 to a negative byte; for example, −126 gives 2.
	 * Positions outside the array give 0.
	 */
	final int tileFlagAt( int px, int py )
	{
		int val = 0;

		try
		{
			val = mapFlags[ ( (py) >> 4 ) * mapWidth + ( (px) >> 4) ];
			
			if( val < 0 )
			{
				val += 128;
			}
		}
		catch ( Exception exception )
		{
			val = 0;
		}

		return val;
	}
	

	/**
	 * Clears all sprites and picks random wind (type 0 to 7, strength 0 to 9). For each flag-1
	 * cell it spawns the player, a type-202 sprite 48 px left and 16 px up, a hidden trail and the
	 * hidden thrown sprite, both 16 px above. It then clears old marks and centres the camera.
	 */
	public void setupLevel( int levelIndex )
	{
		for( int spritesIndex = 0; spritesIndex < maxSprites; spritesIndex++ )
		{
			sprites[ spritesIndex ][ 0 ] = -1;
		}

		windType = randomInt( 8 );
		windStrength = randomInt( 10 );
		speedText = (windStrength * 10 / 2) + "kmh";

		for( int y = 0; y < mapHeight; y++ )
		{
			for( int x = 0; x < mapWidth; x++ )
			{
				scratch2 = tileFlagAt( x << 4, y << 4 );
	
				switch( scratch2 )
				{
					case 1:
						// 512·16 = 8·1024, so the spawn is 8 px into the tile horizontally and 13
						// px down.
						spawnX = (512 * 16) + (x << 10) * 16;
						spawnY = (13 * 1024) + (y << 10) * 16;
						playerIndex = spawnSprite( 12, spawnX, spawnY, Graphics.BOTTOM | Graphics.HCENTER, 0, 201, 0, 0, 0, 0, 1 );

						spawnSprite( 26, spawnX - (48 * 1024), spawnY - ( 16 * 1024 ), Graphics.VCENTER | Graphics.HCENTER, 0, 202, 0, 0, 0, 0, 0 );
						int spriteIndex = spawnSprite( 38, spawnX, spawnY - (1 * 1024 * 16), Graphics.VCENTER | Graphics.HCENTER, 0, 204, 0, 0, 0, 0, 0 );
						// Hidden until the throw; a field 0 of 0 keeps the slot taken but not
						// drawn.
						sprites[ spriteIndex ][ 0 ] = 0;
						spriteIndex = spawnSprite( 47, spawnX, spawnY - (1 * 1024 * 16), Graphics.VCENTER | Graphics.HCENTER, 0, 203, 0, 0, 0, 0, 0 );
						sprites[ spriteIndex ][ 0 ] = 0;
					break;
				}
			}
		}

		// Marks from earlier games (value tileCount) in the rows above the row just over the spawn
		// are turned back into 1. For example, a spawn in row 20 clears rows 0 to 18.
		scratch = ( spawnY >> 14 ) - 1;

		for( int y = 0; y < scratch; y++ )
		{
			for( int x = 0; x < mapWidth; x++ )
			{
				if( mapTiles[ y * mapWidth + x ] == tileCount )
				{
					mapTiles[ y * mapWidth + x ] = 1;
				}
			}
		}

		centerCamera();

		// Puts the player at the bottom edge of the view so that state 200 can walk it up to
		// spawnY.
		sprites[ playerIndex ][ 3 ] = scrollY + (208 * 1024);
	}
	
	
	/**
	 * Centres the camera on the player, then clamps it to the map; on the right and bottom the
	 * clamp stops 16 px short of the map edge. scroll with direction 0 then refreshes mapX/mapY
	 * and the offsets without drawing.
	 */
	public void centerCamera()
	{
		scrollX = sprites[ playerIndex ][ 2 ] - (176 * 1024 / 2);
		scrollY = sprites[ playerIndex ][ 3 ] - (208 * 1024 / 2);
	
		if( scrollX < 0 )
		{
			scrollX = 0;
		}
	
		if( scrollY < 0 )
		{
			scrollY = 0;
		}
	
		if( scrollX > mapWidth * 1024 * 16 - (176 * 1024) )
		{
			scrollX = ( ( mapWidth * 16 ) - 176 - 16 ) * 1024;
		}
	
		if( scrollY > mapHeight * 1024 * 16 - (208 * 1024) )
		{
			scrollY = ((mapHeight * 16) - 208 - 16) * 1024;
		}
	
		scroll( 0, 0, false );
	}
	
	
	/**
	 * Loads map0 and tile sheet 0 the first time. The spawn comes from the flag-1 cell that is
	 * last in row-major order. The camera is centred on it horizontally, with the view's bottom 16
	 * px above the map's bottom. It then starts the menu pan upward at 2 px per frame and redraws
	 * the whole map.
	 */
	final void resetPlayer()
	{
		if( mapTiles == null )
		{
			loadMap( "map0.NOK" );
			loadTiles( 0 );
		}

		for( int y = 0; y < mapHeight; y++ )
		{
			for( int x = 0; x < mapWidth; x++ )
			{
				if( tileFlagAt( x << 4, y << 4 ) == 1 )
				{
					spawnX = (512 * 16) + (x << 10) * 16;
					spawnY = (13 * 1024) + (y << 10) * 16;
				}
			}
		}

		scrollX = spawnX - (176 * 1024 / 2);
		scrollY = ( (mapHeight * 16) - 208 - 16) * 1024;
		cursorPos = -1024 * 2;
		scroll( 0, 0, true );
		redrawMap( 0 );
	}

	

	/**
	 * Draws each '&'-terminated segment on its own line, centred at x 88, one font height apart
	 * from dstY. A line is drawn only if its bottom lies below top, and drawing stops once the
	 * next y passes bottom. Text after the last '&' is not drawn. It returns the y below the last
	 * line handled, or 0 when there is no '&'.
	 */
	static final int drawWrappedText( Graphics g, String string, int dstX, int dstY, int top, int bottom, int col1, int col2 )
	{
		int startY = dstY;
		g.setFont( font );
		int lineHeight = font.getHeight();
		int lastY = 0;
		int index = 0;
	
		for( int forIndex = 0; forIndex < string.length(); forIndex++ )
		{
			if( string.charAt( forIndex ) == '&' )
			{
				if( dstY + lineHeight > top )
				{
					String stringHack = string.substring( index, forIndex );
					g.setColor(col1);
					g.drawString( stringHack, 88, startY, Graphics.TOP | Graphics.HCENTER );
				}
	
				index = forIndex + 1;
	
				dstY += lineHeight;
				lastY = dstY;
				startY = dstY;
	
				if( dstY > bottom )
				{
					break;
				}
			}
		}
	
		return lastY;
	}
	
	
	/**
	 * Inserts newlineChar so that each line's width in font pixels stays within linelength,
	 * keeping breaks already present. Widths are summed per character with font.charWidth, plus a
	 * space at each word boundary. When a boundary goes over the limit after an earlier boundary
	 * fitted, the buffer is cut back to the recorded position, a break is appended and scanning
	 * resumes from there. The result always ends with newlineChar.
	 */
	static final String wrapText( String string, int linelength, char newlineChar )
	{
		StringBuffer	buffer;
		boolean 		lastWasSpace = false;
		String			string2;

		int 	width = 0;
		int 	lastSpace = 0;
		int 	lastNewline = 0;
		int 	increment = 0;
		int 	forIndex = 0;
	
		buffer = new StringBuffer();

		for( forIndex = 0; forIndex < string.length(); forIndex++ )
		{
			char currentChar = string.charAt( forIndex );
	
			if( currentChar != ' ' && currentChar != newlineChar )
			{
				buffer.append( string.charAt( forIndex ) );
	
				int charWidth = font.charWidth( currentChar );
	
				width += charWidth;
			}
	
			if( currentChar == newlineChar )
			{
				buffer.append( newlineChar );
	
				if( !lastWasSpace )
				{
					width = 0;
					lastNewline = forIndex;
				}
			}
	
			if( currentChar == ' ' || forIndex + 1 == string.length() || currentChar == newlineChar )
			{
				width += font.charWidth( ' ' );
	
				if( width > linelength )
				{
					if( lastWasSpace )
					{
						string2 = buffer.toString().substring( 0, lastNewline );
						string2 = string2 + newlineChar;
						lastWasSpace = false;
						buffer = null;
						buffer = new StringBuffer( string2 );
						forIndex = lastNewline;
		
						width = 0;
					}
					else
					{
						buffer.append( newlineChar );
						lastNewline = forIndex;
	
						width = 0;
						lastWasSpace = false;
					}
				}
				else
				{
					if( currentChar == ' ' )
					{
						buffer.append(' ');
					}
		
					if( currentChar == newlineChar )
					{
						width = 0;
					}

					lastNewline = forIndex;
					lastWasSpace = true;
				}
			}
		}

		if( buffer.charAt( buffer.length() - 1 ) != newlineChar )
		{
			buffer.append( newlineChar );
		}
	
		if( buffer.charAt( 0 ) == newlineChar )
		{
			buffer.insert( 32, (byte)0 );
		}

		return buffer.toString();
	}
	
	
	/**
	 * Returns a value from 0 to upperLimit − 1. For a power of two it scales a 31-bit random
	 * value; for example, 8 and 2^30 give 8·2^30 >> 31 = 4. Otherwise it takes the value modulo
	 * the limit and draws again when the value falls in the final incomplete block, which the
	 * overflow test detects. An upperLimit of 0 passes the power-of-two test and returns 0.
	 */
	final int randomInt( int upperLimit )
	{
		if( ( upperLimit & -upperLimit ) == upperLimit )
		{
			return (int)( (long)( upperLimit ) * ( random.nextInt() >>> 1 ) >> 31 );
		}
	
		int check, numCheck = 0;
	
		do
		{
			numCheck = (random.nextInt()) >>> 1;
			check = numCheck % upperLimit;
		}
		while( ( ( numCheck - check ) + ( upperLimit - 1 ) ) < 0 );
	
		return check;
	}


	/**
	 * Sleeps for the rest of the 55 ms frame, but at least 7 ms even when update overran. For
	 * example, 20 ms of work gives a 35 ms sleep, and 60 ms gives 7 ms.
	 */
	final void throttle( Thread thread, long threadLoadTime )
	{
		int sleepTime = 0;
	
		sleepTime = (int)(frameMillis - ( System.currentTimeMillis() - threadLoadTime ) );
		sleepTime = Math.max( sleepTime, 7 );
	
		try
		{
			Thread.sleep( sleepTime );
		}
		catch ( Exception exception )
		{
		}
	}
	
	
	/**
	 * Always stops and releases the current player. It then starts midiFileName when that is
	 * non-null and sound is on, with numberOfLoops passed to setLoopCount (−1 loops without end)
	 * at volume 50. Passing null just stops the music. Errors are ignored.
	 */
	static void playMusic( String midiFileName, int numberOfLoops )
	{
		//Stop playing music currently
		if( music != null )
		{
			try
			{
				music.stop();
				music.deallocate();
				music.close();
				music = null;
			}
			catch ( Exception exception )
			{
			}
		}
		
		if( midiFileName != null && soundOn ) //Start playing new music
		{
			try
			{
				// The resource is looked up through the String class, so the name must be an
				// absolute path such as "/s0.MID".
				music = Manager.createPlayer( midiFileName.getClass().getResourceAsStream( midiFileName ), "audio/midi" );	
				music.realize();
				music.setLoopCount( numberOfLoops );
				((VolumeControl)music.getControl("VolumeControl")).setLevel( 50 );
				music.prefetch();
				music.start();
			}
			catch ( Exception exception )
			{
			}
		}
 	}
}
