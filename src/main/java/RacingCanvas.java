/*
 * Drives a throwing game on a 120x130 canvas. run() calls update() once per frame. update advances
 * a numbered state machine (language, logo, sound, home menu, gauges and flight, results, name
 * entry, ranking, upload, help pages), then repaints, and paint draws whatever the current state
 * shows. Every field is static and shared, scratch fields included, so update, paint and the
 * helpers all read and write the same values. Positions are fixed point at 1024 units per pixel:
 * scrollCamera moves the camera and redrawMap patches a 144x160 tile buffer that paint shifts by a
 * sub-tile offset. The language choice and high scores persist in a record store.
 */
import com.vodafone.v10.sound.Sound;
import com.vodafone.v10.sound.SoundPlayer;
import com.vodafone.v10.sound.SoundTrack;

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
import javax.microedition.rms.RecordStore;

/**
 * Canvas supplies the drawing and key callbacks, and Runnable makes run() the body of the single
 * game thread that startThread starts.
 */
class RacingCanvas extends Canvas implements Runnable {

	/**
	 * Owning MIDlet, kept so that home menu item 8 can call its destroyApp after the records are
	 * saved.
	 */
	static main midlet;
	/**
	 * Off-screen tile buffer of 9x10 cells of 16 pixels, one cell wider and taller than the
	 * 120x130 view so that paint can draw it at an offsetX/offsetY between 0 and -15. The logo
	 * sequence also draws into it.
	 */
	static Image screenImage;
	static Graphics screenGraphics;
	static Image tileImage;
	static Image tileImageAlt;
	static Image[] spriteImages;
	/**
	 * Number of tiles in the main sheet, set by loadTileSheet. placeTile writes the same number
	 * into mapTiles as the landing marker, and since tile n is drawn from sheet cell n - 1, the
	 * marker is the sheet's last tile.
	 */
	static int tileCount = 0;
	/**
	 * Image slots filled by loadImage. Slot 0 holds the splash and later the logo, and slots 47 to
	 * 62 hold the 16 smoke frames that are swapped in per difficulty.
	 */
	static Image[] images;
	/**
	 * Last pressed key and its game action. keyReleased clears both, and most states also clear
	 * them once they have used them, so one press acts only once.
	 */
	static int keyCode;
	static int gameAction;
	/**
	 * Current screen: 0 language, 1 logo, 2 and 3 loading, 4 sound, 10 home, 198 to 210 play, 398
	 * results, 399 name entry, 400 ranking, 401 to 404 upload, 500 and 800 text pages.
	 */
	static int state;
	static int menuIndex;
	static int score = 0;
	static boolean soundOn = false;
	static boolean optionFlag = false;
	/**
	 * One row of 12 ints per object: [0] is -1 free, 0 reserved but hidden, 1 drawn; [1] image
	 * index; [2], [3] position in 1/1024 pixels; [4] anchor; [5] image set; [6] type; [7] counter;
	 * [8], [9] velocity; [10] animation mask; [11] frame or phase.
	 */
	static int[][] objects;
	static int playerIndex;
	/**
	 * Size of the object table. On the cleared table, startRound's four spawns take slots 0 to 3,
	 * and the countdown sprite then takes slot 4.
	 */
	static int maxObjects = 5;
	static Image fontImage;
	static int charWidth;
	static int charHeight;
	/**
	 * Map tile numbers, row by row with mapWidth per row. Tile 0 draws nothing, and tile 1 is a
	 * free cell that placeTile may mark.
	 */
	static byte[] mapTiles;
	/**
	 * Per-cell flags. A negative byte draws the cell from tileImageAlt, and getTileType reads the
	 * low seven bits as the cell type: 1 start, 2 stops a flight, 3 voids a landing.
	 */
	static byte[] mapFlags;
	static int mapWidth = 0;
	static int mapHeight = 0;
	static int mapColumn = 0;
	static int mapRow = 0;
	/**
	 * Tile origin at the last scrollCamera call. When it differs from mapColumn or mapRow, one
	 * strip of the buffer is redrawn.
	 */
	static int lastMapColumn = -1;
	static int lastMapRow = -1;
	static int spareFlag = 0;
	/**
	 * Camera top-left in 1/1024 pixels. 61440 is 60 pixels, so cameraX = x - 61440 puts x in the
	 * horizontal middle of the view.
	 */
	static int cameraX = 0;
	static int cameraY = 0;
	/**
	 * Negative shift of the tile buffer within its 16-pixel cell, so the camera pixel equals
	 * mapColumn * 16 - offsetX.
	 */
	static int offsetX = 0;
	static int offsetY = 0;
	static int spareCounter = 0;
	static int bonusCounter = 0;
	static int tickCounter = 0;
	static int accumulator = 0;
	static int directionX;
	static int directionY;
	static Random random;
	public static Thread gameThread;
	static Font font;
	/**
	 * Scratch values shared by update, paint and helpers such as drawHud and computeDirection.
	 * paint overwrites several of them, so a step that needs one sets it in the same frame. The
	 * exception is a state whose paint leaves them alone, such as the logo fade.
	 */
	static int scratchX;
	static int scratchY;
	static int scratchWidth;
	/**
	 * Reused for several things: the top text line on the help pages, a rank count in name entry,
	 * and during paint the letter width and the gauge marker x.
	 */
	static int highlightY;
	/**
	 * Reused for several things: on the home screen, the signed background scroll step (positive
	 * moves down, negative up, 2048 is 2 pixels); on the text pages, the y below the last drawn
	 * line; in name entry, the cursor in playerName.
	 */
	static int scrollPos;
	static int keyboardIndex;
	static String speedText;
	/**
	 * Half-size of the fade box and its change per frame. While fadeDelta is nonzero, update only
	 * steps the fade and paint draws drawBox(fadeSize, fadeSize) over the screen.
	 */
	static int fadeSize;
	static int fadeDelta;
	static int startX;
	static int startY;
	static Vector names;
	static Vector scores;
	static StringBuffer playerName;
	static String[] languageNames;
	static RecordStore recordStore;
	static int frameCount;
	static int difficulty = 0;
	static int targetX;
	static int powerX;
	/**
	 * 1 to 3 for the scored stages, or -1 for unscored repeat play started from home item 1.
	 * Finishing stage 3 ends the game.
	 */
	static int stage;
	/**
	 * Height of the projectile above the player, in pixels. formatDistance shows it as metres at 5
	 * pixels per metre.
	 */
	static int distance;
	/**
	 * Wind heading 0 to 7 and strength 0 to 10. updateWind changes them and updateObjects applies
	 * them to the projectile.
	 */
	static int windDirection;
	static int windStrength;
	/**
	 * Play state to return to from the home menu, or -1 when there is none. Home item 2 is offered
	 * only when it is set.
	 */
	static int resumeState = -1;
	static int stateTimer;
	static int jumpY;
	static int velocity;
	/**
	 * At 18 frames a second, frameDelay is 55 ms. Timers count frames, so framesPerSecond frames
	 * is about one second.
	 */
	static int framesPerSecond = 18;
	static int frameDelay = 1000 / framesPerSecond;
	static SoundTrack soundTrack;
	static Sound menuSound;
	static Sound crashSoundHeavy;
	static Sound crashSoundMedium;
	static Sound crashSoundLight;
	static Sound crashSound;
	static Sound bounceSound;
	static Sound hitSound;
	static Sound cheerSound;
	static Sound middleThrowSound;
	static Sound shortThrowSound;
	static Sound gameOverSound;
	/**
	 * The 43 strings of the chosen language. loadLanguage pre-wraps several of them with '&', and
	 * strings[24] is the address that submitScore opens.
	 */
	static String[] strings;

	public RacingCanvas(main midlet) {
		this.midlet = midlet;
		random = new Random();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		names = new Vector();
		scores = new Vector();
		playerName = new StringBuffer("AAAAAA");
		// A failed load leaves this sound and all later ones null. playSound treats a null sound
		// as a stop.
		try {
			soundTrack = SoundPlayer.getPlayer().getTrack();
			menuSound = new Sound("/s0.spf");
			crashSoundHeavy = new Sound("/s1.spf");
			crashSoundMedium = new Sound("/s2.spf");
			crashSoundLight = new Sound("/s3.spf");
			crashSound = new Sound("/s4.spf");
			bounceSound = new Sound("/s5.spf");
			hitSound = new Sound("/s6.spf");
			cheerSound = new Sound("/s7.spf");
			middleThrowSound = new Sound("/s8.spf");
			shortThrowSound = new Sound("/s9.spf");
			gameOverSound = new Sound("/s10.spf");
		} catch (Exception ex) {
		}
		// Runs before the images load and normally sets the first state: 0 to choose a language on
		// a fresh store, otherwise 1 for the logo.
		loadSaveData();
		// The buffer is static and built once, so a second canvas reuses it.
		if (screenImage == null) {
			screenImage = Image.createImage(144, 160);
			screenGraphics = screenImage.getGraphics();
		}
		images = new Image[63];
		// State 1 draws this splash from slot 0, and loadImages later puts the logo in the same
		// slot.
		loadImage(0, "iecom");
	}

	public void resetInput() {
		// The play states 199 to 210 treat key code 22 as a pause to the home menu. Hiding the
		// canvas therefore pauses there on the next update. Elsewhere key 22 confirms, so no key
		// is faked.
		keyCode = state >= 199 && state <= 210 ? 22 : 0;
		gameAction = 0;
	}

	public void hideNotify() {
		resetInput();
	}

	public void startThread() {
		// Starts the loop only once. run stops when gameThread no longer refers to its own thread.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Reads /LANG<n>.JUTF. The first UTF string is the language's display name, which loadSaveData
	 * lists and this method skips; the next 43 fill strings in order.
	 */
	void loadLanguage(int language) {
		strings = null;
		strings = new String[43];
		DataInputStream in = null;
		try {
			in = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/LANG").append(language).append(".JUTF").toString()));
			in.readUTF();
			for (int i = 0; i < strings.length; i++) {
				strings[i] = in.readUTF();
			}
		} catch (Exception ex) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
		// Pre-wraps the long texts with '&' at 112 or 104 pixels so that drawWrappedText can draw
		// them line by line.
		strings[strings.length - 1] = wrapText(strings[strings.length - 1], 112, '&');
		strings[strings.length - 2] = wrapText(strings[strings.length - 2], 112, '&');
		strings[strings.length - 3] = wrapText(strings[strings.length - 3], 104, '&');
		strings[strings.length - 5] = wrapText(strings[strings.length - 5], 112, '&');
		strings[strings.length - 6] = wrapText(strings[strings.length - 6], 104, '&');
		strings[23] = wrapText(strings[23], 104, '&');
	}

	/**
	 * Record layout: record 1 holds the language index as one byte, record 2 the high scores as
	 * name/score pairs, and record 3 stays empty. State 0 adds all three on first run.
	 */
	void loadSaveData() {
		try {
			recordStore = RecordStore.openRecordStore("TTC", true);
			if (recordStore.getNumRecords() < 1) {
				Vector found = new Vector();
				try {
					int language = 0;
					// Tries LANG0, LANG1 and so on. At the first missing file readUTF fails, which
					// ends the loop and builds the name list in the catch block.
					while (true) {
						DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/LANG").append(language).append(".JUTF").toString()));
						found.addElement(in.readUTF());
						in.close();
						language++;
					}
				} catch (Exception ex) {
					// 言語ファイルが無くなった所で一覧を作る
					languageNames = new String[found.size()];
					for (int i = 0; i < found.size(); i++) {
						languageNames[i] = (String) found.elementAt(i);
					}
					found.removeAllElements();
					if (languageNames.length < 2) {
						menuIndex = 0;
						gameAction = Canvas.FIRE;
					}
					// menuIndex is borrowed as the count of three placeholder entries, then reset
					// to 0.
					menuIndex = 3;
					state = 0;
					String emptyName = "EMPTY ";
					for (int i = 0; i < menuIndex; i++) {
						names.addElement(new String(emptyName));
						scores.addElement(new Integer(0));
					}
					menuIndex = 0;
				}
			} else {
				// A stored language is loaded and play goes straight to the logo, with the fade
				// starting from white (255).
				byte[] languageRecord = recordStore.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(languageRecord));
				loadLanguage(in.readByte());
				in.close();
				state = 1;
				scratchX = 255;
				byte[] scoreRecord;
				if ((scoreRecord = recordStore.getRecord(2)) != null) {
					DataInputStream scoreIn = new DataInputStream(new ByteArrayInputStream(scoreRecord));
					try {
						// Reads pairs until the stream runs out, and the EOF exception ends the
						// loop. An empty record 2 yields no pairs.
						while (true) {
							names.addElement(scoreIn.readUTF());
							scores.addElement(new Integer(scoreIn.readInt()));
						}
					} catch (Exception ex) {
						scoreIn.close();
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the list to record 2, or an empty record when the list is empty. It then closes the
	 * store and clears recordStore, so any later call returns at once.
	 */
	public void saveRecords() {
		if (recordStore == null) {
			return;
		}
		try {
			if (names.size() != 0) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				for (int i = 0; i < names.size(); i++) {
					out.writeUTF((String) names.elementAt(i));
					out.writeInt(((Integer) scores.elementAt(i)).intValue());
				}
				out.close();
				byte[] record = bytes.toByteArray();
				recordStore.setRecord(2, record, 0, record.length);
				bytes.close();
			} else {
				recordStore.setRecord(2, null, 0, 0);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * getGameAction can throw IllegalArgumentException for a code that is not a key, and that case
	 * maps to no action.
	 */
	protected void keyPressed(int key) {
		// Codes 21 and 22 are tested directly by keyCode in many states; here they also count as
		// fire. States that test keyCode 22 first never see that fire.
		if (key == 21 || key == 22) {
			gameAction = Canvas.FIRE;
		} else {
			try {
				gameAction = getGameAction(key);
			} catch (IllegalArgumentException ex) {
				gameAction = 0;
			}
		}
		keyCode = key;
	}

	/**
	 * Releasing any key clears both values. States also call keyReleased(0) themselves to use up a
	 * press.
	 */
	protected void keyReleased(int key) {
		gameAction = 0;
		keyCode = 0;
	}

	/**
	 * Posts "data=<name>_<distance>&key=<n>" as a form to the address in strings[24], with spaces
	 * in the name changed to '.'. key is (sum of the name's char codes) * (sum of the char codes
	 * of the formatted distance). Name "AB" and score 176 give 131 * 200 ("35.2") = 26200. A
	 * failure to open or send, an answer other than 200 or a failed read of it sets state 404,
	 * which the caller checks. The call blocks its thread.
	 */
	static final void submitScore(String name, int score) {
		HttpConnection conn = null;
		OutputStream os = null;
		InputStream is = null;
		int nameHash = 0;
		int scoreHash = 0;
		for (int i = 0; i < name.length(); i++) {
			nameHash += name.charAt(i);
		}
		String scoreStr = formatDistance(score);
		for (int i = 0; i < scoreStr.length(); i++) {
			scoreHash += scoreStr.charAt(i);
		}
		int key = nameHash * scoreHash;
		try {
			String encodedName = name.toString().replace(' ', '.');
			StringBuffer sb = new StringBuffer();
			sb.append("data=").append(encodedName).append("_").append(scoreStr).append("&key=").append(key);
			byte[] data = sb.toString().getBytes();
			try {
				conn = (HttpConnection) Connector.open(strings[24]);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", Integer.toString(data.length));
				os = conn.openOutputStream();
				os.write(data);
				os.flush();
				os.close();
			} catch (Exception ex) {
				state = 404;
			}
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				state = 404;
			}
		} catch (Exception ex) {
			state = 404;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Waits 200 ms before the first frame, then runs update and throttleFrame until gameThread
	 * changes.
	 */
	public void run() {
		long frameStart;
		Thread thread = Thread.currentThread();
		try {
			Thread.sleep(200L);
		} catch (Exception ex) {
		}
		while (gameThread == thread) {
			frameStart = System.currentTimeMillis();
			try {
				// An exception in one frame is dropped so that the loop keeps running.
				update();
			} catch (Exception ex) {
			}
			throttleFrame(thread, frameStart);
		}
	}

	/**
	 * Each frame either steps an active fade or runs the current state's logic. It then repaints
	 * and waits for the paint to finish before returning.
	 */
	public void update() {
		frameCount++;
		// Example of a growing fade with fadeDelta 10 from 0: 10, 20 ... 60, then 70 is clamped to
		// 64 for one frame, then 74 equals 64 + 10 and the fade ends at 0. A shrinking fade from
		// 60 by -10 ends after six frames.
		if (fadeDelta != 0) {
			// フェード中は入力を捨てる
			if (fadeDelta > 0) {
				fadeSize = fadeSize + fadeDelta;
				if (fadeSize == 64 + fadeDelta) {
					fadeSize = 0;
					fadeDelta = 0;
				} else if (fadeSize > 64) {
					fadeSize = 64;
				}
			} else {
				fadeSize = fadeSize + fadeDelta;
				if (fadeSize <= 0) {
					fadeSize = 0;
					fadeDelta = 0;
				}
			}
			keyReleased(0);
		} else {
			switch (state) {
				case 0: // 言語選択
					// With only one language, the choice is confirmed at once.
					if (languageNames.length < 2) {
						menuIndex = 0;
						gameAction = Canvas.FIRE;
					}
					switch (gameAction) {
						case Canvas.UP:
							menuIndex--;
							if (menuIndex < 0) {
								menuIndex = languageNames.length - 1;
							}
							break;
						case Canvas.DOWN:
							menuIndex++;
							if (menuIndex >= languageNames.length) {
								menuIndex = 0;
							}
							break;
						case Canvas.FIRE:
							// On a fresh store, addRecord gives ids 1, 2 and 3 in order, which is
							// the layout that loadSaveData and saveRecords read and write.
							loadLanguage(menuIndex);
							try {
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								DataOutputStream out = new DataOutputStream(bytes);
								out.writeByte(menuIndex);
								out.close();
								byte[] record = bytes.toByteArray();
								recordStore.addRecord(record, 0, record.length);
								recordStore.addRecord(null, 0, 0);
								recordStore.addRecord(null, 0, 0);
							} catch (Exception ex) {
							}
							state = 1;
							scratchX = 255;
							menuIndex = 0;
							languageNames = null;
							break;
						default:
							break;
					}
					gameAction = 0;
					keyCode = 0;
					break;
				// Logo sequence in four phases held in scratchY, one step per frame into the
				// screen buffer. Phase 0 darkens the screen from white by 17 a frame for 16
				// frames; phase 1 brightens the logo box from black to white; phase 2 holds for 16
				// frames; phase 3 darkens the box again for 18 frames. resetLevel then prepares
				// the map for the home screen.
				case 1: // ロゴ表示
					switch (scratchY) {
						case 0:
							screenGraphics.setColor(scratchX, scratchX, scratchX);
							screenGraphics.fillRect(0, 0, 120, 130);
							scratchX -= 17;
							scratchWidth++;
							if (scratchWidth == 16) {
								scratchWidth = 0;
								scratchX = 0;
								scratchY = 1;
							}
							break;
						case 1:
							screenGraphics.setColor(scratchX, scratchX, scratchX);
							screenGraphics.fillRect((120 - images[0].getWidth()) / 2, (130 - images[0].getHeight()) / 2, images[0].getWidth(), images[0].getHeight());
							screenGraphics.drawImage(images[0], (120 - images[0].getWidth()) / 2, (130 - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
							scratchWidth++;
							scratchX += 17;
							if (scratchWidth == 16) {
								scratchWidth = 0;
								scratchX = 255;
								scratchY = 2;
							}
							break;
						case 2:
							scratchWidth++;
							if (scratchWidth == 16) {
								scratchY = 3;
								scratchWidth = 0;
							}
							break;
						case 3:
							screenGraphics.setColor(scratchX, scratchX, scratchX);
							screenGraphics.fillRect((120 - images[0].getWidth()) / 2, (130 - images[0].getHeight()) / 2, images[0].getWidth(), images[0].getHeight());
							screenGraphics.drawImage(images[0], (120 - images[0].getWidth()) / 2, (130 - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
							scratchWidth++;
							scratchX -= 17;
							scratchX = Math.max(0, scratchX);
							if (scratchWidth > 17) {
								state = 2;
								resetLevel();
							}
							break;
						default:
							break;
					}
					break;
				// Paints once, then switches to 3 and paints its loading text. It then sleeps 200
				// ms before loadImages blocks this thread.
				case 2:
					repaint();
					serviceRepaints();
					state = 3;
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(200L);
					} catch (Exception ex) {
					}
					loadImages();
					state = 4;
					break;
				case 4: // サウンド選択
					// Key 22 turns sound on and starts the menu tune; key 21 or any other fire
					// turns it off. The keyCode test comes first because key 22 also sets FIRE.
					if (keyCode == 22) {
						soundOn = true;
						playSound(menuSound, -1);
						keyReleased(0);
						state = 10;
					} else if (keyCode == 21 || gameAction == Canvas.FIRE) {
						soundOn = false;
						keyReleased(0);
						state = 10;
					} else keyReleased(0);
					break;
				case 10: // ホーム
					switch (menuIndex) {
						// Starts a new scored game at stage 1 with the score cleared, behind a
						// growing fade box.
						case 0:
							if (gameAction == Canvas.FIRE) {
								state = 199;
								resumeState = -1;
								stage = 1;
								distance = 0;
								score = 0;
								fadeDelta = 10;
								fadeSize = 0;
								keyReleased(0);
							}
							break;
						// Same as item 0, but with stage -1, so throws repeat without adding to
						// the score.
						case 1:
							if (gameAction == Canvas.FIRE) {
								state = 199;
								keyReleased(0);
								stage = -1;
								distance = 0;
								score = 0;
								fadeDelta = 10;
								fadeSize = 0;
								keyReleased(0);
							}
							break;
						// Returns to the paused play state and stops the menu tune.
						case 2:
							if (gameAction == Canvas.FIRE) {
								state = resumeState;
								resumeState = -1;
								playSound(null, 0);
								keyReleased(0);
							}
							break;
						// playSound stops the current tune and restarts the menu tune only if
						// sound is now on.
						case 3:
							if (gameAction == Canvas.FIRE) {
								soundOn = !soundOn;
								gameAction = 0;
								playSound(menuSound, -1);
							}
							break;
						case 5:
							if (gameAction == Canvas.FIRE) {
								state = 400;
								keyReleased(0);
							}
							break;
						// Opens the help page. highlightY starts the text two lines below the top,
						// and scrollPos gets a first value for update's scroll check before paint
						// sets it.
						case 6:
							if (gameAction == Canvas.FIRE) {
								state = 500;
								highlightY = 4 + font.getBaselinePosition() * 2;
								scrollPos = 130 - font.getBaselinePosition() - 4;
								fadeDelta = 10;
								keyReleased(0);
							}
							break;
						// Opens the second text page, drawn one pixel lower.
						case 7:
							if (gameAction == Canvas.FIRE) {
								state = 800;
								highlightY = 4 + font.getBaselinePosition() * 2 + 1;
								scrollPos = 130 - font.getBaselinePosition() - 4;
								fadeDelta = 10;
								keyReleased(0);
							}
							break;
						// Saves the scores and closes the store before ending the MIDlet.
						case 8:
							if (gameAction == Canvas.FIRE) {
								gameAction = 0;
								saveRecords();
								midlet.destroyApp(false);
							}
							break;
						default:
							break;
					}
					// Item 4 is always skipped, and item 2 (resume) is skipped unless a state is
					// saved in resumeState. The wrap between 8 and 0 happens before the skips.
					if (gameAction == Canvas.RIGHT) {
						if (menuIndex == 8) {
							menuIndex = 0;
						} else {
							menuIndex++;
						}
						if (menuIndex == 2 && resumeState == -1) {
							menuIndex++;
						}
						if (menuIndex == 4) {
							menuIndex++;
						}
						gameAction = 0;
					}
					if (gameAction == Canvas.LEFT) {
						if (menuIndex == 0) {
							menuIndex = 8;
						} else {
							menuIndex--;
						}
						if (menuIndex == 4) {
							menuIndex--;
						}
						if (menuIndex == 2 && resumeState == -1) {
							menuIndex--;
						}
						gameAction = 0;
					}
					// 背景を上下にゆっくり往復させる
					if (resumeState == -1) {
						if (scrollPos > 0) {
							if (!scrollCamera(8, scrollPos, true)) {
								scrollPos = -scrollPos;
							}
						} else if (!scrollCamera(2, -scrollPos, true)) {
							scrollPos = -scrollPos;
						}
					}
					break;
				case 199: // 難易度選択
					// Key 22 pauses to the home menu with item 2 (resume) selected. Every play
					// state from 199 to 210 repeats this test before its own logic.
					if (keyCode == 22) {
						state = 10;
						resumeState = 199;
						menuIndex = 2;
						keyReleased(0);
						playSound(menuSound, -1);
					} else {
						switch (gameAction) {
							case Canvas.UP:
								// Difficulty cycles through 0, 1 and 2, wrapping in both
								// directions.
								difficulty--;
								if (difficulty < 0) {
									difficulty = 2;
								}
								gameAction = 0;
								break;
							case Canvas.DOWN:
								difficulty++;
								if (difficulty > 2) {
									difficulty = 0;
								}
								gameAction = 0;
								break;
							case Canvas.FIRE:
								// State 198 is painted with the loading text while this
								// difficulty's smoke frames load. Play then starts at 200 with a
								// shrinking fade.
								state = 198;
								playSound(null, 0);
								repaint();
								serviceRepaints();
								loadSmokeImages(difficulty);
								state = 200;
								fadeDelta = -10;
								fadeSize = 60;
								startRound(0);
								// The starter sits at slot playerIndex + 1 and is drawn only in
								// scored play.
								if (stage != -1) {
									objects[playerIndex + 1][0] = 1;
								} else {
									objects[playerIndex + 1][0] = 0;
								}
								// startRound only recomputes the tile origin, so the whole buffer
								// is redrawn here for the new camera.
								redrawMap(0);
								break;
							default:
								break;
						}
					}
					break;
				case 200: // スタートエリアへ移動
					if (keyCode == 22) {
						state = 10;
						resumeState = 200;
						menuIndex = 2;
						keyReleased(0);
						playSound(menuSound, -1);
					} else {
						// The player walks up from below the view at 2 pixels a frame while the
						// camera rises 1 pixel a frame, until the player reaches the start cell's
						// y.
						if (objects[playerIndex][3] > startY) {
							objects[playerIndex][3] = objects[playerIndex][3] - 2048;
							scrollCamera(2, 1024, true);
							// Walk frames change on odd frames, with [11] as a step of +1 or -1.
							// From image 12 with step 1 the images run 13, 14; then 15 resets to
							// 13 and reverses the step, giving 12; then 11 resets to 13 and
							// reverses again.
							if ((frameCount & 1) == 1) {
								objects[playerIndex][1] += objects[playerIndex][11];
								if (objects[playerIndex][1] > 14 || objects[playerIndex][1] < 12) {
									objects[playerIndex][1] = 13;
									objects[playerIndex][11] = -objects[playerIndex][11];
								}
							}
						} else {
							objects[playerIndex][1] = 13;
							stateTimer = 0;
							// Scored play runs the starter's countdown in 201, while repeat play
							// goes straight to the aiming gauge.
							if (stage != -1) {
								state = 201;
							} else {
								state = 202;
								// Gauge speed is a fifteenth of the bar width, a third faster at
								// difficulty 1 and a third slower at 2. A 96-pixel bar gives 6, 8
								// or 4 pixels a frame, and the starting direction is random.
								velocity = images[3].getWidth() / 15;
								if (difficulty == 1) {
									velocity += velocity / 3;
								} else if (difficulty == 2) {
									velocity -= velocity / 3;
								}
								if (randomInt(1024) < 512) {
									velocity = -velocity;
								}
								// The marker starts in the middle half of the bar: for width 96,
								// somewhere from 36 to 83.
								targetX = 60 + randomInt(images[3].getWidth() / 2) - images[3].getWidth() / 4;
							}
						}
						updateWind();
					}
					break;
				case 201: // スタートエリア
					if (keyCode == 22) {
						state = 10;
						resumeState = 201;
						menuIndex = 2;
						keyReleased(0);
						playSound(menuSound, -1);
					} else {
						// The countdown begins after one second. On frames 19 to 26 the starter
						// shows image 28 in phase 1, with a sound on the first of those frames.
						// From frame 28 it shows image 27 and spawns the image 29 sprite. From
						// frame 37 it shows image 26, removes that sprite and the aiming gauge
						// starts.
						if (++stateTimer > framesPerSecond) {
							int[] starter = objects[playerIndex + 1];
							if (stateTimer < framesPerSecond + framesPerSecond / 2) {
								if (starter[1] != 28) {
									playSound(hitSound, 1);
								}
								starter[1] = 28;
								starter[11] = 1;
							}
							switch (starter[11]) {
								case 1:
									if (stateTimer > framesPerSecond + framesPerSecond / 2) {
										starter[1] = 27;
										// The sprite takes the first free slot, which is slot 4
										// because slots 0 to 3 stay reserved. It is placed half
										// its image size left of and above the starter.
										spawnObject(29, starter[2] - images[26].getWidth() / 2 * 1024, starter[3] - images[26].getHeight() / 2 * 1024, Graphics.BOTTOM | Graphics.LEFT, 0, 204, 0, 0, 0, 0, 0);
										starter[11] = 2;
									}
									break;
								case 2:
									if (stateTimer > framesPerSecond * 2) {
										starter[1] = 26;
										// Frees slot 4 again for the next countdown.
										objects[playerIndex + 4][0] = -1;
										starter[11] = 3;
										state = 202;
										velocity = images[3].getWidth() / 15;
										if (difficulty == 1) {
											velocity += velocity / 3;
										} else if (difficulty == 2) {
											velocity -= velocity / 3;
										}
										if (randomInt(1024) < 512) {
											velocity = -velocity;
										}
										targetX = 60 + randomInt(images[3].getWidth() / 2) - images[3].getWidth() / 4;
									}
									break;
								default:
									break;
							}
						}
						updateWind();
					}
					break;
				case 202:
					if (keyCode == 22) {
						state = 10;
						resumeState = 202;
						menuIndex = 2;
						keyReleased(0);
						playSound(menuSound, -1);
					} else {
						// Fire locks targetX. velocity 2 then drives the bar sliding out in state
						// 203, and powerX starts somewhere in the middle half of the second bar.
						if (gameAction == Canvas.FIRE) {
							velocity = 2;
							powerX = 60 + randomInt(images[4].getWidth() / 2) - images[4].getWidth() / 4;
							gameAction = 0;
							state = 203;
							jumpY = 2;
						} else {
							// The marker moves by velocity and bounces at the bar ends, 60 plus or
							// minus half the bar width. scratchX is set again each frame because
							// paint overwrites it.
							scratchX = images[3].getWidth() / 2;
							targetX += velocity;
							if (targetX > 60 + scratchX) {
								targetX = 60 + scratchX;
								velocity = -velocity;
							} else if (targetX < 60 - scratchX) {
								targetX = 60 - scratchX;
								velocity = -velocity;
							}
						}
						updateWind();
					}
					break;
				case 203:
					if (keyCode == 22) {
						state = 10;
						resumeState = 203;
						menuIndex = 2;
						keyReleased(0);
						playSound(menuSound, -1);
					} else {
						gameAction = 0;
						keyCode = 0;
						jumpY += velocity;
						// The aiming bar slides down 2 pixels a frame until 120 + jumpY exceeds
						// 130 plus the bar height. It then comes back up as the power bar, since
						// paint swaps the image while velocity is negative. When jumpY drops below
						// 0, the power gauge starts.
						if (120 + jumpY > 130 + images[3].getHeight()) {
							velocity = -velocity;
						} else if (jumpY < 0) {
							// The power gauge uses the opposite adjustment from the aiming gauge:
							// a third faster at difficulty 2 and a third slower at 1.
							velocity = images[3].getWidth() / 15;
							if (difficulty == 2) {
								velocity += velocity / 3;
							} else if (difficulty == 1) {
								velocity -= velocity / 3;
							}
							state = 204;
						}
						updateWind();
					}
					break;
				case 204:
					if (keyCode == 22) {
						state = 10;
						resumeState = 204;
						menuIndex = 2;
						keyReleased(0);
						playSound(menuSound, -1);
					} else {
						if (gameAction == Canvas.FIRE) {
							state = 205;
							objects[playerIndex][1] = 13;
						} else {
							scratchX = images[4].getWidth() / 2;
							powerX += velocity;
							// The power marker only moves right. Example with a 96-pixel bar and
							// speed 6: 106 becomes 112 and is clamped to the right end, 108. The
							// next step gives 114 = 108 + 6, so the marker restarts at the left
							// end, 12.
							if (powerX == 60 + scratchX + velocity) {
								powerX = 60 - scratchX;
							} else if (powerX > 60 + scratchX) {
								powerX = 60 + scratchX;
							}
						}
						updateWind();
					}
					break;
				case 205:
					if (keyCode == 22) {
						state = 10;
						resumeState = 205;
						menuIndex = 2;
						keyReleased(0);
					} else {
						gameAction = 0;
						keyCode = 0;
						// The throw animation advances on one frame in four: 13, 15, 16, 17, 18,
						// and the step after 18 releases the projectile.
						if ((frameCount & 3) == 1) {
							if (objects[playerIndex][1] == 13) {
								objects[playerIndex][1] = 15;
							} else {
								objects[playerIndex][1] += 1;
								if (objects[playerIndex][1] > 18) {
									objects[playerIndex][1] = 13;
									// Aim point: targetX - 60 pixels to the side of the projectile
									// and 70 pixels above the player, so the aiming gauge sets
									// only the angle.
									computeDirection(objects[playerIndex + 3][2], objects[playerIndex + 3][3], objects[playerIndex + 3][2] + (targetX - 60) * 1024, objects[playerIndex][3] - 71680);
									// Throw power comes from the second gauge: pixels from the
									// bar's left edge, divided by 7, at least 3. With a 96-pixel
									// bar (left edge 12) and powerX 82, (82 - 12) / 7 = 10.
									// computeDirection gives length 1024 on the longer axis, so
									// power 10 moves up to 10 pixels per frame.
									powerX -= (120 - images[4].getWidth()) / 2;
									powerX /= 7;
									powerX = Math.max(powerX, 3);
									objects[playerIndex + 3][0] = 1;
									objects[playerIndex + 3][8] = directionX * powerX;
									objects[playerIndex + 3][9] = directionY * powerX;
									// Steeper throws animate the smoke more slowly. Mask 3 changes
									// the frame on one frame in four, mask 1 on every other frame,
									// and mask 0 on every frame.
									scratchX = Math.abs(directionX);
									if (scratchX < 128) {
										objects[playerIndex + 3][10] = 3;
									} else if (scratchX < 256) {
										objects[playerIndex + 3][10] = 1;
									} else {
										objects[playerIndex + 3][10] = 0;
									}
									state = 206;
								}
							}
						}
						updateWind();
					}
					break;
				case 206:
					if (keyCode == 22) {
						state = 10;
						resumeState = 206;
						menuIndex = 2;
						keyReleased(0);
					} else {
						// The flight runs in updateObjects, which also switches to 207 on landing.
						updateObjects();
						updateWind();
					}
					break;
				case 207:
					if (keyCode == 22) {
						state = 10;
						resumeState = 207;
						menuIndex = 2;
						keyReleased(0);
					} else {
						if (++stateTimer > framesPerSecond) {
							// カメラがプレイヤーに追いつくまで待つ
							scratchX = 0;
							// The camera follows at 2 pixels a frame until the player is 58 to 62
							// pixels from the left edge and no more than 97 pixels below the top.
							// Once nothing moves, the result animation is chosen.
							if (objects[playerIndex][2] - cameraX > 63488) {
								if (scrollCamera(6, 2048, false)) {
									scratchX = 1;
								}
							} else if (objects[playerIndex][2] - cameraX < 59392 && scrollCamera(4, 2048, false)) {
								scratchX = 1;
							}
							if (objects[playerIndex][3] - cameraY > 99328 && scrollCamera(8, 8192, false)) {
								scratchX = 1;
							}
							if (scratchX == 0) {
								// Bands in pixels: under 176 (35.2 m), under 352 (70.4 m),
								// otherwise the top band. A voided or blocked throw has distance 0
								// and falls in the first band.
								if (distance < 176) {
									state = 208;
									objects[playerIndex][1] = 22;
									playSound(shortThrowSound, 1);
								} else if (distance < 352) {
									state = 209;
									objects[playerIndex][1] = 30;
									playSound(middleThrowSound, 1);
								} else {
									state = 210;
									objects[playerIndex][1] = 19;
									playSound(cheerSound, 1);
								}
								stateTimer = 0;
							}
						}
						updateWind();
					}
					break;
				case 208:
					if (keyCode == 22) {
						state = 10;
						resumeState = 208;
						menuIndex = 2;
						keyReleased(0);
					} else {
						// Short throw: after one second, images 23 and 24 alternate on one frame
						// in four until 3 seconds. Image 25 then holds until 4 seconds, and the
						// round ends.
						if (++stateTimer > framesPerSecond) {
							if (stateTimer < 3 * framesPerSecond) {
								if ((frameCount & 3) == 1) {
									if (objects[playerIndex][1] == 23) {
										objects[playerIndex][1] = 24;
									} else {
										objects[playerIndex][1] = 23;
									}
								}
							} else if (stateTimer < 4 * framesPerSecond) {
								objects[playerIndex][1] = 25;
							} else {
								// Round end, repeated in 209 and 210: a nonzero distance leaves a
								// marker tile where the projectile landed.
								if (distance > 0) {
									placeTile(objects[playerIndex + 3][2] >> 14, objects[playerIndex + 3][3] >> 14);
								}
								objects[playerIndex][1] = 19;
								// Scored play adds the distance to the score and runs the next
								// stage's countdown, with the projectile put back 16 pixels above
								// the player and hidden. After stage 3 the results screen fades
								// in.
								if (stage > -1) {
									score += distance;
									distance = 0;
									stage++;
									if (stage > 3) {
										state = 398;
										fadeDelta = 10;
										fadeSize = 0;
									} else {
										state = 201;
										stateTimer = 0;
										objects[playerIndex][1] = 13;
										objects[playerIndex + 3][2] = objects[playerIndex][2];
										objects[playerIndex + 3][3] = objects[playerIndex][3] - 16384;
										objects[playerIndex + 3][0] = 0;
									}
								} else {
									// Repeat play skips the countdown and goes straight to a new
									// aiming gauge.
									state = 202;
									velocity = images[3].getWidth() / 15;
									if (difficulty == 1) {
										velocity += velocity / 3;
									} else if (difficulty == 2) {
										velocity -= velocity / 3;
									}
									if (randomInt(1024) < 512) {
										velocity = -velocity;
									}
									targetX = 60 + randomInt(images[3].getWidth() / 2) - images[3].getWidth() / 4;
									stateTimer = 0;
									objects[playerIndex][1] = 13;
									objects[playerIndex + 3][2] = objects[playerIndex][2];
									objects[playerIndex + 3][3] = objects[playerIndex][3] - 16384;
									objects[playerIndex + 3][0] = 0;
									distance = 0;
								}
							}
						}
						updateWind();
					}
					break;
				case 209:
					if (keyCode == 22) {
						state = 10;
						resumeState = 209;
						menuIndex = 2;
						keyReleased(0);
					} else {
						// Medium throw: images 30 to 32 advance on one frame in four, then two
						// seconds pass before the round ends.
						if (objects[playerIndex][1] < 32) {
							if ((frameCount & 3) == 1) {
								objects[playerIndex][1]++;
							}
						} else if (++stateTimer > 2 * framesPerSecond) {
							if (distance > 0) {
								placeTile(objects[playerIndex + 3][2] >> 14, objects[playerIndex + 3][3] >> 14);
							}
							objects[playerIndex][1] = 19;
							if (stage > -1) {
								score += distance;
								distance = 0;
								stage++;
								if (stage > 3) {
									state = 398;
									fadeDelta = 10;
									fadeSize = 0;
								} else {
									state = 201;
									stateTimer = 0;
									objects[playerIndex][1] = 13;
									objects[playerIndex + 3][2] = objects[playerIndex][2];
									objects[playerIndex + 3][3] = objects[playerIndex][3] - 16384;
									objects[playerIndex + 3][0] = 0;
								}
							} else {
								state = 202;
								velocity = images[3].getWidth() / 15;
								if (difficulty == 1) {
									velocity += velocity / 3;
								} else if (difficulty == 2) {
									velocity -= velocity / 3;
								}
								if (randomInt(1024) < 512) {
									velocity = -velocity;
								}
								targetX = 60 + randomInt(images[3].getWidth() / 2) - images[3].getWidth() / 4;
								stateTimer = 0;
								objects[playerIndex][1] = 13;
								objects[playerIndex + 3][2] = objects[playerIndex][2];
								objects[playerIndex + 3][3] = objects[playerIndex][3] - 16384;
								objects[playerIndex + 3][0] = 0;
								distance = 0;
							}
						}
						updateWind();
					}
					break;
				case 210:
					if (keyCode == 22) {
						state = 10;
						resumeState = 210;
						menuIndex = 2;
						keyReleased(0);
					} else {
						// Long throw: image 20 appears at once, then 20 and 21 alternate on one
						// frame in four for about three seconds.
						if (objects[playerIndex][1] == 19) {
							objects[playerIndex][1] = 20;
						} else if (++stateTimer < framesPerSecond * 3) {
							if ((frameCount & 3) == 1) {
								if (objects[playerIndex][1] == 20) {
									objects[playerIndex][1] = 21;
								} else {
									objects[playerIndex][1] = 20;
								}
							}
						} else {
							if (distance > 0) {
								placeTile(objects[playerIndex + 3][2] >> 14, objects[playerIndex + 3][3] >> 14);
							}
							objects[playerIndex][1] = 19;
							if (stage > -1) {
								score += distance;
								distance = 0;
								stage++;
								if (stage > 3) {
									state = 398;
									fadeDelta = 10;
									fadeSize = 0;
								} else {
									state = 201;
									stateTimer = 0;
									objects[playerIndex][1] = 13;
									objects[playerIndex + 3][2] = objects[playerIndex][2];
									objects[playerIndex + 3][3] = objects[playerIndex][3] - 16384;
									objects[playerIndex + 3][0] = 0;
								}
							} else {
								state = 202;
								velocity = images[3].getWidth() / 15;
								if (difficulty == 1) {
									velocity += velocity / 3;
								} else if (difficulty == 2) {
									velocity -= velocity / 3;
								}
								if (randomInt(1024) < 512) {
									velocity = -velocity;
								}
								targetX = 60 + randomInt(images[3].getWidth() / 2) - images[3].getWidth() / 4;
								stateTimer = 0;
								objects[playerIndex][1] = 13;
								objects[playerIndex + 3][2] = objects[playerIndex][2];
								objects[playerIndex + 3][3] = objects[playerIndex][3] - 16384;
								objects[playerIndex + 3][0] = 0;
								distance = 0;
							}
						}
						updateWind();
					}
					break;
				case 398:
					// Key 22 goes to name entry with the cursor and key grid at 0 and
					// gameOverSound playing. Key 21 returns home and resets the level.
					if (keyCode == 22) {
						state = 399;
						keyboardIndex = 0;
						scrollPos = 0;
						fadeDelta = -10;
						fadeSize = 60;
						playSound(gameOverSound, -1);
						keyReleased(0);
					} else if (keyCode == 21) {
						state = 10;
						score = 0;
						resumeState = -1;
						fadeDelta = -10;
						fadeSize = 60;
						resetLevel();
						keyReleased(0);
						playSound(menuSound, -1);
					} else keyReleased(0);
					break;
				case 399: // 名前入力
					if (keyCode == 22) {
						highlightY = 0;
						if (scores.size() == 0) {
							names.addElement(playerName.toString());
							scores.addElement(new Integer(score));
						} else {
							// The new entry is inserted after every score that is greater or
							// equal, so on a tie the older entries stay first, and the list keeps
							// three. Example: scores 300, 200, 100 plus a new 200 give 300, 200,
							// 200. A score of 0 behind the three starting zeros is dropped at
							// once.
							int rank = 0;
							while (rank < scores.size() && ((Integer) scores.elementAt(rank)).intValue() >= score) {
								rank++;
								highlightY++;
							}
							names.insertElementAt(playerName.toString(), highlightY);
							scores.insertElementAt(new Integer(score), highlightY);
							if (names.size() == 4) {
								names.removeElementAt(3);
								scores.removeElementAt(3);
							}
						}
						state = 401;
						fadeDelta = 7;
						keyReleased(0);
						playSound(null, 0);
					} else {
						switch (gameAction) {
							// The key grid is 7 wide. Each move is undone if it would leave the
							// grid or wrap to another row. DOWN may reach index keyCount, one past
							// the letters, which is the back cell.
							case Canvas.UP:
								keyboardIndex -= 7;
								if (keyboardIndex < 0) {
									keyboardIndex += 7;
								}
								keyReleased(0);
								break;
							case Canvas.LEFT:
								keyboardIndex--;
								if (keyboardIndex % 7 == 6 || keyboardIndex < 0) {
									keyboardIndex++;
								}
								keyReleased(0);
								break;
							case Canvas.RIGHT:
								keyboardIndex++;
								if (keyboardIndex % 7 == 0) {
									keyboardIndex--;
								}
								keyReleased(0);
								break;
							case Canvas.DOWN:
								keyboardIndex += 7;
								if (keyboardIndex > strings[strings.length - 4].length()) {
									keyboardIndex -= 7;
								}
								keyReleased(0);
								break;
							case Canvas.FIRE:
								// 最後の枠は一文字戻る
								if (keyboardIndex < strings[strings.length - 4].length()) {
									// Writes in place, so playerName always keeps its length, and
									// the cursor stops on the last character.
									playerName.setCharAt(scrollPos, strings[strings.length - 4].charAt(keyboardIndex));
									scrollPos++;
									if (scrollPos > playerName.length() - 1) {
										scrollPos--;
									}
								} else {
									scrollPos--;
									if (scrollPos < 0) {
										scrollPos++;
									}
								}
								keyReleased(0);
								break;
							default:
								break;
						}
					}
					break;
				case 400: // ランキング
					if (keyCode == 22) {
						// Key 22 with at least one entry copies the top entry into playerName and
						// score for upload in 401. The next name entry therefore starts from that
						// name.
						if (names.size() > 0) {
							state = 401;
							playerName.delete(0, playerName.length());
							playerName.append((String) names.elementAt(0));
							score = ((Integer) scores.elementAt(0)).intValue();
							fadeDelta = 7;
						}
						keyReleased(0);
					} else if (gameAction == Canvas.FIRE) {
						state = 10;
						gameAction = 0;
					}
					break;
				case 401:
					// Key 22 uploads; key 21 returns to the ranking and resets the level. Other
					// keys are dropped.
					if (keyCode == 22) {
						state = 402;
						keyReleased(0);
					} else if (keyCode == 21) {
						state = 400;
						score = 0;
						resumeState = -1;
						fadeDelta = -10;
						fadeSize = 60;
						menuIndex = 0;
						resetLevel();
						keyReleased(0);
						playSound(menuSound, -1);
					} else keyReleased(0);
					break;
				case 402: // スコア送信
					// Paints the sending box before submitScore blocks this thread. submitScore
					// sets 404 on failure, so a state still at 402 means success.
					repaint();
					serviceRepaints();
					try {
						submitScore(playerName.toString(), score);
					} catch (Exception ex) {
						state = 404;
					}
					if (state != 404) {
						score = 0;
						resumeState = -1;
						resetLevel();
						state = 400;
						fadeDelta = -10;
						fadeSize = 60;
						playSound(menuSound, -1);
					}
					keyReleased(0);
					break;
				case 404: // 送信失敗
					// Key 22 goes back to 401 so the player can retry or leave.
					if (keyCode == 22) {
						state = 401;
						keyReleased(0);
					} else keyReleased(0);
					break;
				case 500: // ヘルプ
				case 800:
					// highlightY is the y of the text's top line. UP moves the text down one line
					// until its top is back at the first position. DOWN moves it up while
					// scrollPos, the bottom found by the last paint, is more than a line past the
					// window.
					switch (gameAction) {
						case Canvas.UP:
							scratchX = font.getBaselinePosition();
							if (highlightY < 4 + font.getBaselinePosition() * 2) {
								highlightY += scratchX;
							}
							break;
						case Canvas.DOWN:
							scratchX = font.getBaselinePosition();
							if (scrollPos + scratchX > 126 - scratchX) {
								highlightY -= scratchX;
							}
							break;
						case Canvas.FIRE:
							state = 10;
							gameAction = 0;
							fadeDelta = -10;
							fadeSize = 60;
							// Restores the home scroll step that this page overwrote. When a game
							// is paused, the home screen does not scroll.
							if (resumeState == -1) {
								scrollPos = -2048;
							} else {
								scrollPos = 0;
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
		// Every frame ends with a repaint that is serviced before the next frame starts.
		repaint();
		serviceRepaints();
	}

	/**
	 * The wind icon is centred at (3 + w/2, w/2 + w/4), where w is the width of images[42]. The
	 * speed text from updateWind starts w pixels to the right of that centre, vertically centred
	 * on the icon.
	 */
	final void drawHud(Graphics graphics) {
		scratchWidth = images[42].getWidth();
		scratchX = 3 + scratchWidth / 2;
		scratchY = scratchWidth / 2 + scratchWidth / 4;
		if (windStrength != 0) {
			if (windDirection < 2) {
				graphics.drawImage(images[42 + windDirection], scratchX, scratchY, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				graphics.drawImage(spriteImages[windDirection - 2], scratchX, scratchY, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		drawImageText(graphics, speedText, scratchX + scratchWidth, scratchY - charHeight / 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills a box of half-sizes w and h around (60, 65) in white, with a 4-pixel border around the
	 * inner fill. drawBox(60, 65) covers the whole screen.
	 */
	final void drawBox(Graphics g, int w, int h) {
		g.setColor(0xffffff);
		g.fillRect(60 - w, 65 - h, w * 2, h * 2);
		g.setColor(0x212042);
		g.fillRect(60 - w + 4, 65 - h + 4, w * 2 - 8, h * 2 - 8);
	}

	/**
	 * Draws a width x height panel centred on (60, 65): a white frame, a red title bar two font
	 * lines tall, and a blue body below.
	 */
	final void drawPanel(Graphics g, int width, int height) {
		g.setColor(0xffffff);
		g.fillRect(60 - width / 2, 65 - height / 2, width, height);
		g.setColor(0xcc0000);
		g.fillRect(60 - width / 2 + 4, 65 - height / 2 + 4, width - 8, 2 * font.getHeight());
		g.setColor(0x000080);
		g.fillRect(60 - width / 2 + 4, 65 - height / 2 + 8 + 2 * font.getHeight(), width - 8, height - 12 - 2 * font.getHeight());
	}

	/**
	 * Draws the current state's screen. Play states blit the tile buffer at offsetX/offsetY, then
	 * the objects, then the HUD, and an active fade adds its box last.
	 */
	public void paint(Graphics graphics) {
		String text = null;
		switch (state) {
			case 0: // 言語選択
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 120, 130);
				// With only one language nothing is listed, because state 0 confirms it at once.
				if (languageNames.length > 1) {
					graphics.setFont(font);
					int lineHeight = font.getHeight();
					int top = (130 - lineHeight * languageNames.length) / 2;
					for (int i = 0; i < languageNames.length; i++) {
						if (menuIndex == i) {
							graphics.setColor(0xff0000);
						} else {
							graphics.setColor(0);
						}
						graphics.drawString(languageNames[i], 60, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
					}
				}
				break;
			case 1:
				graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				graphics.setFont(font);
				drawOutlinedText(graphics, strings[12], 60, 125, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 4: // サウンド選択
				drawBox(graphics, 60, 65);
				graphics.setFont(font);
				drawWrappedText(graphics, strings[strings.length - 5], 60, 32, 0, 130, 0xffffff, 0xffff00);
				graphics.setColor(0xffffff);
				graphics.drawString(strings[18], 114, 124, Graphics.BOTTOM | Graphics.RIGHT);
				graphics.drawString(strings[19], 6, 124, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 10: // ホーム
				graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				if (resumeState != -1) {
					drawObjects(graphics);
				}
				graphics.drawImage(images[0], 60, 32, Graphics.TOP | Graphics.HCENTER);
				graphics.setFont(font);
				drawOutlinedText(graphics, strings[35], 60, 32 - font.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawImage(images[1], 60, 128, Graphics.BOTTOM | Graphics.HCENTER);
				// While fading, only the background and logo are drawn.
				if (fadeDelta != 0) {
					break;
				}
				graphics.setFont(font);
				switch (menuIndex) {
					case 0:
						text = strings[0];
						break;
					case 1:
						text = strings[11];
						break;
					case 2:
						text = strings[1];
						break;
					case 3: {
						String label = strings[2];
						if (!soundOn) {
							text = new StringBuffer().append(label).append(strings[9]).toString();
						} else {
							text = new StringBuffer().append(label).append(strings[8]).toString();
						}
						break;
					}
					case 4: {
						String label = strings[3];
						if (!optionFlag) {
							text = new StringBuffer().append(label).append(strings[9]).toString();
						} else {
							text = new StringBuffer().append(label).append(strings[8]).toString();
						}
						break;
					}
					case 5:
						text = strings[4];
						break;
					case 6:
						text = strings[5];
						break;
					case 7:
						text = strings[6];
						break;
					case 8:
						text = strings[7];
						break;
					default:
						break;
				}
				drawOutlinedText(graphics, text, 60, 115, Graphics.BOTTOM | Graphics.HCENTER);
				// The side arrows blink: four frames shown, four hidden.
				if (frameCount % 8 < 4) {
					graphics.drawImage(images[5], 8, 115 - font.getBaselinePosition() / 2, Graphics.VCENTER | Graphics.HCENTER);
					graphics.drawImage(images[6], 112, 115 - font.getBaselinePosition() / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
			case 198:
			case 199: // 難易度選択
				if (fadeDelta != 0) {
					graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				drawBox(graphics, 60, 65);
				graphics.drawImage(images[2], 60, 65, Graphics.VCENTER | Graphics.HCENTER);
				graphics.setFont(font);
				graphics.setColor(0xffffff);
				scratchX = font.getHeight();
				// The title's bottom sits just above the picture, but never higher than one line
				// plus 6 pixels from the top.
				graphics.drawString(strings[14], 60, Math.max(65 - images[2].getHeight() / 2 - 4, scratchX + 2 + 4), Graphics.BOTTOM | Graphics.HCENTER);
				// The left picture and the label follow the difficulty, and the three right-hand
				// figures change with it.
				graphics.drawImage(images[9 + difficulty], 7, 65, Graphics.VCENTER | Graphics.LEFT);
				drawOutlinedText(graphics, strings[15 + difficulty], 38, 65 - scratchX * 2 - scratchX / 4, Graphics.TOP | Graphics.LEFT);
				drawOutlinedText(graphics, strings[25], 38, 65 - scratchX / 2 - scratchX / 4, Graphics.TOP | Graphics.LEFT);
				drawOutlinedText(graphics, strings[26], 38, 65 + scratchX / 2 - scratchX / 4, Graphics.TOP | Graphics.LEFT);
				drawOutlinedText(graphics, strings[27], 38, 65 + scratchX + scratchX / 2 - scratchX / 4, Graphics.TOP | Graphics.LEFT);
				switch (difficulty) {
					case 0:
						drawImageText(graphics, "30%", 113, 65 - scratchX / 2 - scratchX / 4 + (scratchX - charHeight) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
						drawImageText(graphics, "20%", 113, 65 + scratchX / 2 - scratchX / 4 + (scratchX - charHeight) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
						drawImageText(graphics, "10%", 113, 65 + scratchX + scratchX / 2 - scratchX / 4 + (scratchX - charHeight) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
						break;
					case 1:
						drawImageText(graphics, "60%", 113, 65 - scratchX / 2 - scratchX / 4 + (scratchX - charHeight) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
						drawImageText(graphics, "50%", 113, 65 + scratchX / 2 - scratchX / 4 + (scratchX - charHeight) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
						drawImageText(graphics, "30%", 113, 65 + scratchX + scratchX / 2 - scratchX / 4 + (scratchX - charHeight) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
						break;
					case 2:
						drawImageText(graphics, "50%", 113, 65 - scratchX / 2 - scratchX / 4 + (scratchX - charHeight) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
						drawImageText(graphics, "30%", 113, 65 + scratchX / 2 - scratchX / 4 + (scratchX - charHeight) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
						drawImageText(graphics, "60%", 113, 65 + scratchX - scratchX / 4 + scratchX / 2 + (scratchX - charHeight) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
						break;
					default:
						break;
				}
				// State 198 shows the loading text instead of the prompt while the smoke frames
				// load.
				if (state == 198) {
					drawOutlinedText(graphics, strings[12], 60, 123, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				}
				graphics.setColor(0xffffff);
				graphics.drawString(strings[32], 60, Math.min(65 + images[2].getHeight() / 2 + 4, 124 - scratchX), Graphics.TOP | Graphics.HCENTER);
				break;
			case 200:
				graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(graphics);
				if (fadeDelta != 0) {
					break;
				}
				graphics.drawImage(images[8], 118, 128, Graphics.BOTTOM | Graphics.RIGHT);
				drawHud(graphics);
				break;
			case 201: // スタートエリア
				graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(graphics);
				if (fadeDelta != 0) {
					break;
				}
				graphics.drawImage(images[8], 118, 128, Graphics.BOTTOM | Graphics.RIGHT);
				graphics.setFont(font);
				// The stage text shows until the starter's countdown reaches phase 3.
				if (objects[playerIndex + 1][11] < 3) {
					if (stage > 0) {
						drawOutlinedText(graphics, strings[27 + stage], 60, 120, Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						drawOutlinedText(graphics, strings[31], 60, 120, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				graphics.drawImage(images[8], 118, 128, Graphics.BOTTOM | Graphics.RIGHT);
				drawHud(graphics);
				break;
			case 202:
				graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(graphics);
				// The bar is centred at x 60 plus half the width of images[47], just above the
				// bottom edge. The arrow images above and below it mark targetX.
				scratchX = images[3].getHeight() + 1;
				scratchY = images[47].getWidth() >> 1;
				graphics.drawImage(images[3], 60 + scratchY, 130 - scratchX, Graphics.VCENTER | Graphics.HCENTER);
				graphics.drawImage(images[47], 60 - images[3].getWidth() / 2 - 3 + scratchY, 127, Graphics.BOTTOM | Graphics.RIGHT);
				scratchWidth = images[3].getHeight() / 2;
				graphics.drawImage(images[8], targetX + scratchY, 130 - scratchX - scratchWidth, Graphics.VCENTER | Graphics.HCENTER);
				graphics.drawImage(images[7], targetX + scratchY, 130 - scratchX + scratchWidth, Graphics.VCENTER | Graphics.HCENTER);
				graphics.setFont(font);
				drawOutlinedText(graphics, strings[33], 60, 130 - scratchX - scratchWidth - 5, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawImage(images[8], 118, 128, Graphics.BOTTOM | Graphics.RIGHT);
				drawHud(graphics);
				break;
			case 203:
				graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(graphics);
				scratchX = images[3].getHeight() + 1;
				scratchY = images[47].getWidth() >> 1;
				// Positive velocity means the aiming bar is sliding out and negative means the
				// power bar is sliding in; jumpY pushes both down.
				if (velocity > 0) {
					graphics.drawImage(images[3], 60 + scratchY, 130 - scratchX + jumpY, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					graphics.drawImage(images[4], 60 + scratchY, 130 - scratchX + jumpY, Graphics.VCENTER | Graphics.HCENTER);
				}
				graphics.drawImage(images[47], 60 - images[3].getWidth() / 2 - 3 + scratchY, 127, Graphics.BOTTOM | Graphics.RIGHT);
				scratchWidth = images[3].getHeight() / 2;
				if (velocity > 0) {
					highlightY = targetX;
				} else {
					highlightY = powerX;
				}
				graphics.drawImage(images[8], highlightY + scratchY, 130 - scratchX - scratchWidth + jumpY, Graphics.VCENTER | Graphics.HCENTER);
				graphics.drawImage(images[7], highlightY + scratchY, 130 - scratchX + scratchWidth + jumpY, Graphics.VCENTER | Graphics.HCENTER);
				graphics.drawImage(images[8], 118, 128, Graphics.BOTTOM | Graphics.RIGHT);
				drawHud(graphics);
				break;
			case 204:
				graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(graphics);
				scratchX = images[3].getHeight() + 1;
				scratchY = images[47].getWidth() >> 1;
				graphics.drawImage(images[4], 60 + scratchY, 130 - scratchX, Graphics.VCENTER | Graphics.HCENTER);
				graphics.drawImage(images[47], 60 - images[3].getWidth() / 2 - 3 + scratchY, 127, Graphics.BOTTOM | Graphics.RIGHT);
				scratchWidth = images[3].getHeight() / 2;
				graphics.drawImage(images[8], powerX + scratchY, 130 - scratchX - scratchWidth, Graphics.VCENTER | Graphics.HCENTER);
				graphics.drawImage(images[7], powerX + scratchY, 130 - scratchX + scratchWidth, Graphics.VCENTER | Graphics.HCENTER);
				graphics.setFont(font);
				drawOutlinedText(graphics, strings[34], 60, 130 - scratchX - scratchWidth - 5, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawImage(images[8], 118, 128, Graphics.BOTTOM | Graphics.RIGHT);
				drawHud(graphics);
				break;
			case 205:
			case 206:
				graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(graphics);
				graphics.drawImage(images[8], 118, 128, Graphics.BOTTOM | Graphics.RIGHT);
				drawHud(graphics);
				if (distance != 0) {
					drawImageText(graphics, new StringBuffer().append(formatDistance(distance)).append("m").toString(), 119, 65, Graphics.TOP | Graphics.RIGHT);
				}
				break;
			case 207:
			case 208:
			case 209:
			case 210:
				graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				drawObjects(graphics);
				// The result picture blinks three frames on and three off: image 37 for a throw
				// with no distance, otherwise 33 to 36 by the same 176-pixel bands as the landing
				// sounds.
				if (frameCount % 6 < 3) {
					if (distance == 0) {
						scratchX = 37;
					} else if (distance < 176) {
						scratchX = 33;
					} else if (distance < 352) {
						scratchX = 34;
					} else if (distance < 528) {
						scratchX = 35;
					} else {
						scratchX = 36;
					}
					graphics.drawImage(images[scratchX], 60, 32, Graphics.VCENTER | Graphics.HCENTER);
				}
				graphics.drawImage(images[8], 118, 128, Graphics.BOTTOM | Graphics.RIGHT);
				drawHud(graphics);
				if (distance != 0) {
					drawImageText(graphics, new StringBuffer().append(formatDistance(distance)).append("m").toString(), 119, 65, Graphics.TOP | Graphics.RIGHT);
				}
				break;
			case 398:
				if (fadeDelta != 0) {
					graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					drawObjects(graphics);
					break;
				}
				drawBox(graphics, 60, 65);
				scratchY = font.getHeight();
				scratchX = scratchY + 4;
				graphics.setFont(font);
				graphics.setColor(0xffffff);
				graphics.drawString(strings[21], 60, scratchX, Graphics.TOP | Graphics.HCENTER);
				scratchX += scratchY << 1;
				graphics.setColor(0xffff00);
				graphics.drawString(new StringBuffer().append(formatDistance(score)).append("m").toString(), 60, scratchX, Graphics.TOP | Graphics.HCENTER);
				scratchX += scratchY << 1;
				drawWrappedText(graphics, strings[strings.length - 2], 60, scratchX, 0, 130, 0xffffff, 0xffff00);
				graphics.drawString(strings[18], 115, 125, Graphics.BOTTOM | Graphics.RIGHT);
				graphics.drawString(strings[19], 5, 125, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 399: { // 名前入力
				graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				// The panel is two font lines shorter than the screen.
				drawPanel(graphics, 105, 130 - font.getHeight() * 2);
				if (fadeDelta != 0) {
					break;
				}
				graphics.setFont(font);
				graphics.setColor(0xffffff);
				// The name is centred using the width of 'W' for every letter.
				scratchX = (120 - font.charWidth('W') * playerName.length()) / 2;
				int nameLength = playerName.length();
				int letterWidth = font.charWidth('W');
				int nameY = 65 - (130 - font.getHeight() * 2) / 2 + 4 + font.getHeight() - font.getBaselinePosition() / 2;
				for (int i = 0; i < nameLength; i++) {
					// 入力位置の文字は点滅させる
					if (i != scrollPos || (frameCount & 1) == 1) {
						graphics.drawChar(playerName.charAt(i), scratchX + letterWidth * i, nameY, Graphics.TOP | Graphics.LEFT);
					}
				}
				highlightY = font.charWidth('W');
				// Letter gap: with 'W' 7 pixels wide it is (97 - 7 - 49) / 7 = 5, so cells are 12
				// pixels and the grid starts at 60 - 42 + 1 = 19.
				scratchX = (97 - highlightY - highlightY * 7) / 7;
				scratchY = 60 - (highlightY + scratchX) * 7 / 2 + (highlightY / 4);
				scratchWidth = 65 - (130 - font.getHeight() * 2) / 2 + 8 + font.getHeight() * 2 + 4;
				jumpY = scratchX;
				int keyCount = strings[strings.length - 4].length();
				int cellWidth = highlightY + jumpY;
				int cellHeight = font.getBaselinePosition() + jumpY;
				int gridX = scratchY;
				int gridY = scratchWidth;
				for (int i = 0; i < keyCount; i++) {
					graphics.drawChar(strings[strings.length - 4].charAt(i), gridX + (i % 7 * cellWidth), gridY + (i / 7 * cellHeight), Graphics.TOP | Graphics.LEFT);
				}
				// The back cell is drawn at column 6 of row 3.
				graphics.drawImage(images[5], scratchY + (highlightY + scratchX) * 6, scratchWidth + (font.getBaselinePosition() + jumpY) * 3, Graphics.TOP | Graphics.LEFT);
				if ((frameCount & 1) == 1) {
					// The cursor box blinks on every other frame around the selected cell.
					graphics.drawRoundRect(scratchY + (keyboardIndex % 7 * (highlightY + scratchX)) - 2, scratchWidth + (keyboardIndex / 7 * (font.getBaselinePosition() + jumpY)) - 2, highlightY + 3, font.getBaselinePosition() + 3, 3, 3);
				}
				drawOutlinedText(graphics, strings[20], 118, 130 - font.getBaselinePosition() - 2, Graphics.TOP | Graphics.RIGHT);
				break;
			}
			case 400: { // ランキング
				graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				if (resumeState != -1) {
					drawObjects(graphics);
				}
				drawPanel(graphics, 105, 130 - font.getHeight() * 3);
				if (fadeDelta != 0) {
					break;
				}
				graphics.setFont(font);
				drawOutlinedText(graphics, strings[4], 60, 65 - (130 - font.getHeight() * 3) / 2 + 4 + font.getHeight() - font.getBaselinePosition() / 2, Graphics.TOP | Graphics.HCENTER);
				// Entries start just below the panel's title bar, one baseline plus a pixel apart.
				scratchX = 65 - (130 - font.getHeight() * 3) / 2 + 12 + font.getHeight() * 2 + 4;
				graphics.setColor(0xffffff);
				int rowHeight = font.getBaselinePosition() + 1;
				for (int i = 0; i < names.size(); i++) {
					graphics.drawString(new StringBuffer().append(i + 1).append(" ").append((String) names.elementAt(i)).toString(), 15, scratchX + i * rowHeight, Graphics.TOP | Graphics.LEFT);
					graphics.drawString(formatDistance(((Integer) scores.elementAt(i)).intValue()), 105, scratchX + i * rowHeight, Graphics.TOP | Graphics.RIGHT);
				}
				drawOutlinedText(graphics, strings[36], 118, 130 - font.getBaselinePosition() - 2, Graphics.TOP | Graphics.RIGHT);
				drawOutlinedText(graphics, strings[20], 2, 130 - font.getBaselinePosition() - 2, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 401:
				graphics.setFont(font);
				// During the fade, only the ranking panel is drawn.
				if (fadeDelta != 0) {
					graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					drawPanel(graphics, 105, 130 - font.getHeight() * 3);
					break;
				}
				drawBox(graphics, 60, 65);
				scratchX = 9;
				scratchY = font.getHeight();
				graphics.setColor(0xffffff);
				graphics.drawString(playerName.toString(), 60, scratchX, Graphics.TOP | Graphics.HCENTER);
				scratchX += scratchY;
				graphics.drawString(strings[21], 60, scratchX, Graphics.TOP | Graphics.HCENTER);
				scratchX += scratchY;
				graphics.setColor(0xffff00);
				graphics.drawString(new StringBuffer().append(formatDistance(score)).append("m").toString(), 60, scratchX, Graphics.TOP | Graphics.HCENTER);
				scratchX += scratchY + scratchY / 2;
				drawWrappedText(graphics, strings[strings.length - 3], 60, scratchX, 0, 130, 0xffffff, 0xffff00);
				graphics.setColor(0xffffff);
				graphics.drawString(strings[18], 115, 125, Graphics.BOTTOM | Graphics.RIGHT);
				graphics.drawString(strings[19], 5, 125, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 402: // スコア送信
				drawBox(graphics, 60, 65);
				drawWrappedText(graphics, strings[22], 60, 32, 0, 130, 0xffffff, 0xffff00);
				break;
			case 404: // 送信失敗
				drawBox(graphics, 60, 65);
				drawWrappedText(graphics, strings[23], 60, 8, 0, 130, 0xffffff, 0xffff00);
				graphics.drawString(strings[20], 115, 125, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 500: // ヘルプ
			case 800:
				if (fadeDelta != 0) {
					graphics.drawImage(screenImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					if (resumeState != -1) {
						drawObjects(graphics);
					}
					graphics.drawImage(images[0], 60, 32, Graphics.TOP | Graphics.HCENTER);
					graphics.drawImage(images[1], 60, 128, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				}
				drawBox(graphics, 60, 65);
				graphics.setFont(font);
				if (state == 500) {
					text = strings[5];
					drawOutlinedText(graphics, text, 60, 5, Graphics.TOP | Graphics.HCENTER);
				}
				if (state == 500) {
					text = strings[strings.length - 6];
				} else if (state == 800) {
					text = strings[strings.length - 1];
				}
				// The text is clipped to the window between the title and the bottom hint.
				// scrollPos keeps drawWrappedText's result for update's next DOWN check.
				scratchX = font.getBaselinePosition();
				graphics.setClip(0, 4 + scratchX * 2, 120, 130 - (4 + scratchX * 2) * 2 - 1);
				scrollPos = drawWrappedText(graphics, text, 60, highlightY, 4 + scratchX, 126 - scratchX, 0xffffff, 0xffff00);
				graphics.setClip(0, 0, 120, 130);
				graphics.drawString(strings[13], 115, 125, Graphics.BOTTOM | Graphics.RIGHT);
				// The arrows show when lines remain above or below the window, using the same
				// tests as update.
				if (highlightY < 4 + scratchX * 2) {
					graphics.drawImage(images[7], 50, 126, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if (scrollPos + scratchX > 126 - scratchX) {
					graphics.drawImage(images[8], 70, 126, Graphics.BOTTOM | Graphics.HCENTER);
				}
				break;
			default:
				break;
		}
		// At fadeSize 64 the box spans 128 pixels each way around (60, 65). State 198 skips it.
		if (fadeDelta != 0 && state != 198) {
			graphics.setClip(0, 0, 120, 130);
			drawBox(graphics, fadeSize, fadeSize);
		}
	}

	/**
	 * Advances every slot that is not free: type 203 (the projectile) flies while drawn, and type
	 * 204 (the trail) follows it. Other types, such as the player and the starter, are animated
	 * only by update.
	 */
	final void updateObjects() {
		for (int i = 0; i < maxObjects; i++) {
			int[] obj = objects[i];
			if (obj[0] > -1) {
				switch (obj[6]) {
					case 203:
						if (obj[0] > 0) {
							// Moves by velocity first, then slows. Sideways speed loses 64 a frame
							// while its size is above 64, with the camera following; the climb
							// loses 128 a frame, with the camera following up.
							obj[2] += obj[8];
							obj[3] += obj[9];
							// The smoke frame counts down from 15 to 0 and wraps, shown as images
							// 47 to 62.
							if (obj[10] == 0 || (frameCount & obj[10]) == 1) {
								obj[11]--;
								if (obj[11] < 0) {
									obj[11] = 15;
								}
								obj[1] = 47 + obj[11];
							}
							if (obj[8] < -64) {
								scrollCamera(4, -obj[8], false);
								obj[8] += 64;
							} else if (obj[8] > 64) {
								scrollCamera(6, obj[8], false);
								obj[8] -= 64;
							}
							// Example: dy of -10240 (power 10 straight up) moves 10240, 10112 ...
							// 128 units over 80 frames, a climb of 414720 units or 405 pixels
							// before wind. After the 128 step, dy becomes 0 and the throw lands in
							// that same frame.
							if (obj[9] < -128) {
								scrollCamera(2, -obj[9], false);
								obj[9] += 128;
							} else {
								obj[9] = 0;
							}
							// Distance is measured straight up from the player, so sideways drift
							// adds nothing.
							distance = (objects[playerIndex][3] - obj[3]) / 1024;
							// 上昇が止まったら着地
							if (obj[9] >= 0) {
								obj[9] = 0;
								obj[8] = 0;
								objects[playerIndex + 2][0] = 0;
								// A type 3 cell under the landing point voids the throw.
								if (getTileType(obj[2] >> 10, obj[3] >> 10) == 3) {
									distance = 0;
								}
								state = 207;
								stateTimer = 0;
								// Sound by distance band: 0, under 176, under 352, under 528
								// pixels (35.2, 70.4 and 105.6 m), or above.
								if (distance == 0) {
									playSound(bounceSound, 1);
								} else if (distance < 176) {
									playSound(crashSound, 1);
								} else if (distance < 352) {
									playSound(crashSoundLight, 1);
								} else if (distance < 528) {
									playSound(crashSoundMedium, 1);
								} else {
									playSound(crashSoundHeavy, 1);
								}
							}
							// 風の影響
							scratchX = windStrength << 4;
							switch (windDirection) {
								case 0:
									obj[8] -= scratchX;
									break;
								case 1:
									scratchX >>= 1;
									obj[8] -= scratchX;
									obj[9] += scratchX;
									break;
								case 2:
									obj[9] += scratchX >> 1;
									break;
								case 3:
									scratchX >>= 1;
									obj[8] += scratchX;
									obj[9] += scratchX;
									break;
								case 4:
									obj[8] += scratchX;
									break;
								case 5:
									scratchX >>= 3;
									obj[8] += scratchX;
									obj[9] -= scratchX;
									break;
								case 6:
									obj[9] -= scratchX >> 3;
									break;
								case 7:
									scratchX >>= 3;
									obj[8] -= scratchX;
									obj[9] -= scratchX;
									break;
								default:
									break;
							}
							// A type 2 cell stops the flight at once with no distance.
							if (getTileType(obj[2] >> 10, obj[3] >> 10) == 2) {
								distance = 0;
								obj[9] = 0;
								obj[8] = 0;
								objects[playerIndex + 2][0] = 0;
								state = 207;
								stateTimer = 0;
								playSound(bounceSound, 1);
							}
						}
						break;
					case 204:
						// Stays hidden while both the trail and the projectile are hidden;
						// otherwise it is drawn.
						if (obj[0] <= 0 && objects[playerIndex + 3][0] <= 0) {
							obj[0] = 0;
							break;
						}
						obj[0] = 1;
						// For 20 frames after release the trail grows. It shows image 38 for
						// counter 1 to 6, 39 up to 14 and 40 after that, placed counter/2 pixels
						// left of and counter pixels below the projectile.
						if (obj[7] < 20) {
							obj[7]++;
							if (obj[7] < 7) {
								obj[1] = 38;
							} else if (obj[7] < 15) {
								obj[1] = 39;
							} else {
								obj[1] = 40;
							}
							obj[2] = objects[playerIndex + 3][2] - (obj[7] / 2 << 10);
							obj[3] = objects[playerIndex + 3][3] + (obj[7] << 10);
						} else {
							// After that, the image follows the climb speed, and the trail hides
							// and resets once dy is -128 or higher. Offsets scale with dy: dy
							// -1300 gives 5 pixels left and 10 below, capped at 10 and 20.
							obj[7] = 40;
							scratchX = objects[playerIndex + 3][9];
							if (scratchX < -2048) {
								obj[1] = 40;
							} else if (scratchX < -1024) {
								obj[1] = 39;
							} else if (scratchX < -128) {
								obj[1] = 38;
							} else {
								obj[0] = 0;
								obj[7] = 0;
							}
							obj[2] = objects[playerIndex + 3][2] + Math.max(-10240, objects[playerIndex + 3][9] / 260 << 10);
							obj[3] = objects[playerIndex + 3][3] - Math.max(-20480, objects[playerIndex + 3][9] / 130 << 10);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Scales (to - from) so that the longer axis is exactly 1024 in size and the other is
	 * proportional, giving directionX and directionY; update multiplies them by the power.
	 * Example: (20480, -71680) divides by -70, so directionX is 20480 / -70 * -1 = 292 and
	 * directionY is -1024.
	 */
	final void computeDirection(int fromX, int fromY, int toX, int toY) {
		scratchX = toX - fromX;
		scratchY = toY - fromY;
		try {
			if (scratchX >= 0 && scratchY <= 0) {
				if (scratchX <= scratchY * -1) {
					directionX = scratchX / (scratchY >> 10) * -1;
					directionY = -1024;
				} else {
					directionX = 1024;
					directionY = scratchY / (scratchX >> 10);
				}
			}
			if (scratchX >= 0 && scratchY >= 0) {
				if (scratchX >= scratchY) {
					directionX = 1024;
					directionY = scratchY / (scratchX >> 10);
				} else {
					directionX = scratchX / (scratchY >> 10);
					directionY = 1024;
				}
			}
			if (scratchX <= 0 && scratchY >= 0) {
				if (scratchX * -1 <= scratchY) {
					directionX = scratchX / (scratchY >> 10);
					directionY = 1024;
				} else {
					directionX = -1024;
					directionY = scratchY / (scratchX >> 10) * -1;
				}
			}
			if (scratchX <= 0 && scratchY <= 0) {
				if (scratchX <= scratchY) {
					directionX = -1024;
					directionY = scratchY / (scratchX >> 10) * -1;
				} else {
					directionX = scratchX / (scratchY >> 10) * -1;
					directionY = -1024;
				}
			}
		} catch (ArithmeticException ex) {
			directionX = 0;
			directionY = 0;
		}
	}

	/**
	 * Once every 8 frames there is a 1 in 4 chance to nudge the strength by one either way, kept
	 * within 0 to 10. While there is wind, a separate 1 in 4 chance turns the heading one step,
	 * wrapping between 7 and 0.
	 */
	final void updateWind() {
		if ((frameCount & 7) == 1) {
			if (randomInt(256) < 64) {
				if (randomInt(256) < 128) {
					windStrength--;
					if (windStrength < 0) {
						windStrength = 0;
					}
				} else {
					windStrength++;
					if (windStrength > 10) {
						windStrength = 10;
					}
				}
				// The shown speed is strength * 5, so strength 7 gives "35kmh".
				speedText = new StringBuffer().append(windStrength * 10 / 2).append("kmh").toString();
			}
			if (windStrength != 0) {
				if (randomInt(256) < 64) {
					if (randomInt(256) < 128) {
						windDirection--;
						if (windDirection < 0) {
							windDirection = 7;
						}
					} else {
						windDirection++;
						if (windDirection > 7) {
							windDirection = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Five pixels per metre, with the remainder doubled as tenths: 176 gives 35 and 1 * 2, so
	 * "35.2".
	 */
	static final String formatDistance(int value) {
		return new StringBuffer().append("").append(value / 5).append(".").append(value % 5 * 2).toString();
	}

	/**
	 * Marks where a throw landed. A free cell (1) gets the marker; a cell that already holds it is
	 * left alone. Any other cell tries column offsets -1, +1, -2, +2, -3, +3 for a free one, and
	 * an index outside the array counts as not free. If nothing is found, nothing changes.
	 */
	static final void placeTile(int column, int row) {
		byte tile = mapTiles[row * mapWidth + column];
		boolean found = true;
		if (tile == tileCount) {
			found = false;
		}
		if (tile != 1 && tile != tileCount) {
			// 近くの空きマスを左右交互に探す
			int offset = -1;
			found = false;
			for (int i = 0; i < 6; i++) {
				byte neighbour;
				try {
					neighbour = mapTiles[row * mapWidth + (column + offset)];
				} catch (Exception ex) {
					neighbour = -1;
				}
				if (neighbour == 1) {
					column += offset;
					found = true;
					break;
				}
				if (offset > 0) {
					offset++;
					offset = -offset;
				} else {
					offset = -offset;
				}
			}
		}
		if (found) {
			mapTiles[row * mapWidth + column] = (byte) tileCount;
			// The cell is also redrawn in the screen buffer if it is in view.
			drawCell(column, row);
		}
	}

	/**
	 * Loads the tile sheet, the bitmap digits and all the fixed images, and allocates the object
	 * table. It must run before startRound or drawObjects touch objects.
	 */
	public void loadImages() {
		loadTileSheet(0);
		try {
			fontImage = Image.createImage("/font.png");
			charHeight = fontImage.getHeight();
			// charWidth is the width of the digit strip divided by 14.
			charWidth = fontImage.getWidth() / 14;
		} catch (Exception ex) {
		}
		objects = new int[maxObjects][12];
		for (int i = 0; i < maxObjects; i++) {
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
		// Wind arrows for headings 2 to 7; drawHud uses images 42 and 43 for headings 0 and 1.
		spriteImages = new Image[6];
		try {
			spriteImages[0] = Image.createImage("/a2.png");
			spriteImages[1] = Image.createImage("/a3.png");
			spriteImages[2] = Image.createImage("/a4.png");
			spriteImages[3] = Image.createImage("/a5.png");
			spriteImages[4] = Image.createImage("/a6.png");
			spriteImages[5] = Image.createImage("/a7.png");
		} catch (Exception ex) {
		}
	}

	/**
	 * Replaces slots 47 to 62 with the 16 frames of smoke set set + 1. Clearing the slots first
	 * means a missing frame stays null.
	 */
	final void loadSmokeImages(int set) {
		int end = 63;
		for (int i = 47; i < end; i++) {
			images[i] = null;
		}
		String prefix = new StringBuffer().append("sm").append(set + 1).toString();
		int index = 47;
		int frame = 0;
		while (index < end) {
			loadImage(index, new StringBuffer().append(prefix).append(frame).toString());
			index++;
			frame++;
		}
	}

	/**
	 * The slot is cleared before loading, so a failed load leaves null rather than the old image.
	 */
	final void loadImage(int index, String name) {
		images[index] = null;
		try {
			images[index] = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
		} catch (Exception ex) {
		}
	}

	/**
	 * Fills the first free slot (field 0 equal to -1), marks it drawn and returns its index, or -1
	 * when all slots are taken. Setting i past the end stops the search.
	 */
	public int spawnObject(int image, int x, int y, int anchor, int imageSet, int type, int counter, int dx, int dy, int animMask, int frame) {
		int slot = -1;
		for (int i = 0; i < maxObjects; i++) {
			if (objects[i][0] == -1) {
				objects[i][0] = 1;
				objects[i][1] = image;
				objects[i][2] = x;
				objects[i][3] = y;
				objects[i][4] = anchor;
				objects[i][5] = imageSet;
				objects[i][6] = type;
				objects[i][7] = counter;
				objects[i][8] = dx;
				objects[i][9] = dy;
				objects[i][10] = animMask;
				objects[i][11] = frame;
				slot = i;
				i = objects.length;
			}
		}
		return slot;
	}

	/**
	 * Converts fixed-point positions to screen pixels: pixel x minus mapColumn * 16 plus offsetX,
	 * which equals x minus the camera's pixel. Image set 0 uses images; any other set uses
	 * spriteImages at index image - 10.
	 */
	public void drawObjects(Graphics graphics) {
		int baseX = -(mapColumn * 16) + offsetX;
		int baseY = -(mapRow * 16) + offsetY;
		for (int i = 0; i < maxObjects; i++) {
			if (objects[i][0] > 0) {
				int[] obj = objects[i];
				int drawX = (obj[2] >> 10) + baseX;
				int drawY = (obj[3] >> 10) + baseY;
				if (obj[5] == 0) {
					graphics.drawImage(images[obj[1]], drawX, drawY, obj[4]);
				} else {
					graphics.drawImage(spriteImages[obj[1] - 10], drawX, drawY, obj[4]);
				}
			}
		}
	}

	/**
	 * tileCount is (width / 16 * height) / 16, so a 128x64 sheet gives 8 * 64 / 16 = 32. The
	 * alternate sheet, with the f suffix, serves cells with negative flags.
	 */
	public void loadTileSheet(int i) {
		tileImage = null;
		try {
			tileImage = Image.createImage(new StringBuffer().append("/icons").append(i).append(".png").toString());
			tileCount = tileImage.getWidth() / 16 * tileImage.getHeight() / 16;
			tileImageAlt = null;
			tileImageAlt = Image.createImage(new StringBuffer().append("/icons").append(i).append("f.png").toString());
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws digits and the characters %, k, m, h and . from fontImage. Each glyph is clipped to
	 * one charWidth cell while the strip is shifted left by glyph * charHeight. The anchor must
	 * combine TOP or BOTTOM with LEFT, HCENTER or RIGHT; "35.2m" anchored right at 119 starts at
	 * 119 - 5 * charWidth.
	 */
	public void drawImageText(Graphics graphics, String text, int x, int y, int anchor) {
		if (anchor < Graphics.BOTTOM) {
			anchor -= Graphics.TOP;
		} else {
			anchor -= Graphics.BOTTOM;
			y -= charHeight;
		}
		switch (anchor) {
			case Graphics.HCENTER:
				x -= text.length() * charWidth / 2;
				break;
			case Graphics.RIGHT:
				x -= text.length() * charWidth;
				break;
			default:
				break;
		}
		for (int i = 0; i < text.length(); i++) {
			// 文字をフォント画像内の位置に変換する
			int glyph = text.charAt(i);
			switch (glyph) {
				case '%':
					glyph = 10;
					break;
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
				default:
					glyph -= '0';
					break;
			}
			graphics.setClip(x + i * charWidth, y, charWidth, charHeight);
			graphics.drawImage(fontImage, x + i * charWidth - glyph * charHeight, y, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the full-screen clip, which the callers go on to draw with.
		graphics.setClip(0, 0, 120, 130);
	}

	/**
	 * Draws four black copies, each one pixel off in a different direction, then white on top.
	 */
	final void drawOutlinedText(Graphics graphics, String text, int x, int y, int align) {
		graphics.setColor(0);
		graphics.drawString(text, x - 1, y, align);
		graphics.drawString(text, x, y - 1, align);
		graphics.drawString(text, x + 1, y, align);
		graphics.drawString(text, x, y + 1, align);
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, align);
	}

	/**
	 * File layout: a width byte, a height byte, width * height tile bytes, then the same number of
	 * flag bytes. Returns true on failure, including a missing resource, and false on success,
	 * when it also resets the tile origin to 0.
	 */
	public boolean loadMap(String mapFile) {
		mapTiles = null;
		mapFlags = null;
		int width = 0;
		int height = 0;
		try {
			InputStream in;
			try {
				in = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(mapFile).toString());
			} catch (Exception ex) {
				return true;
			}
			width = in.read();
			height = in.read();
			int size = width * height;
			mapTiles = new byte[size];
			mapFlags = new byte[size];
			int read;
			int offset = 0;
			do {
				read = in.read(mapTiles, offset, mapTiles.length - offset);
				offset += read;
			} while (read != -1 && offset < mapTiles.length);
			offset = 0;
			do {
				read = in.read(mapFlags, offset, mapFlags.length - offset);
				offset += read;
			} while (read != -1 && offset < mapFlags.length);
			in.close();
		} catch (Exception ex) {
			return true;
		}
		mapWidth = width;
		mapHeight = height;
		mapColumn = 0;
		mapRow = 0;
		return false;
	}

	/**
	 * Redraws one map cell into the buffer if it lies inside the 9x10 window. Tile n uses sheet
	 * cell n - 1 in an 8-wide grid, so tile 10 is column 1, row 1. Tile 0 is skipped.
	 */
	static final void drawCell(int column, int row) {
		int cellX = column - mapColumn;
		int cellY = row - mapRow;
		if (cellX < 0 || cellY < 0 || cellY >= 10 || cellX >= 9) {
			return;
		}
		int base = mapWidth * mapRow + mapColumn;
		byte tile = mapTiles[base + (cellX + mapWidth * cellY)];
		if (tile != 0) {
			screenGraphics.setClip(cellX * 16, cellY * 16, 16, 16);
			screenGraphics.drawImage(tileImage, cellX * 16 - (tile - 1) % 8 * 16, cellY * 16 - (tile - 1) / 8 * 16, Graphics.TOP | Graphics.LEFT);
		}
		screenGraphics.setClip(0, 0, 144, 160);
	}

	/**
	 * Patches the buffer after the tile origin moves. Direction 0 redraws all 9x10 cells; 2 and 8
	 * shift the buffer one row and draw the new top or bottom row; 4 and 6 shift it one column and
	 * draw the new left or right column. Cells with negative flags come from the alternate sheet
	 * at index tileCount - tile.
	 */
	public void redrawMap(int direction) {
		int topRow = 0;
		int base = mapWidth * mapRow + mapColumn;
		Graphics graphics = screenGraphics;
		if (direction == 0) {
			// 画面全体を描き直す
			lastMapColumn = mapColumn;
			lastMapRow = mapRow;
			for (int row = 0; row < 10; row++) {
				for (int col = 0; col < 9; col++) {
					byte tile = mapTiles[base + (col + mapWidth * row)];
					graphics.setClip(col * 16, row * 16, 16, 16);
					if (mapFlags[base + (col + mapWidth * row)] < 0) {
						graphics.drawImage(tileImageAlt, col * 16 - (tileCount - tile) % 8 * 16, row * 16 - (tileCount - tile) / 8 * 16, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(tileImage, col * 16 - (tile - 1) % 8 * 16, row * 16 - (tile - 1) / 8 * 16, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else if (direction == 2) {
			// 一行下へずらして最上段を描く
			for (int y = 144; y > 0; y -= 16) {
				screenGraphics.setClip(0, y, 144, 16);
				screenGraphics.drawImage(screenImage, 0, 16, Graphics.TOP | Graphics.LEFT);
			}
			for (int col = 0; col < 9; col++) {
				if (mapRow >= 0) {
					byte tile;
					try {
						tile = mapTiles[base + (col + mapWidth * topRow)];
					} catch (ArrayIndexOutOfBoundsException ex) {
						break;
					}
					graphics.setClip(col * 16, 0, 16, 16);
					if (mapFlags[base + (col + mapWidth * topRow)] < 0) {
						graphics.drawImage(tileImageAlt, col * 16 - (tileCount - tile) % 8 * 16, -((tileCount - tile) / 8) * 16, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(tileImage, col * 16 - (tile - 1) % 8 * 16, -((tile - 1) / 8) * 16, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else if (direction == 8) {
			// Moving down: the buffer is drawn onto itself 16 pixels higher, then the bottom row
			// (y 144) is drawn from map row mapRow + 9.
			screenGraphics.drawImage(screenImage, 0, -16, Graphics.TOP | Graphics.LEFT);
			for (int col = 0; col < 9; col++) {
				byte tile;
				try {
					tile = mapTiles[mapWidth * (mapRow + 10 - 1) + mapColumn + col];
				} catch (ArrayIndexOutOfBoundsException ex) {
					break;
				}
				graphics.setClip(col * 16, 144, 16, 16);
				if (mapFlags[mapWidth * (mapRow + 10 - 1) + mapColumn + col] < 0) {
					graphics.drawImage(tileImageAlt, col * 16 - (tileCount - tile) % 8 * 16, 144 - (tileCount - tile) / 8 * 16, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(tileImage, col * 16 - (tile - 1) % 8 * 16, 144 - (tile - 1) / 8 * 16, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else if (direction == 4) {
			// Moving left: columns are copied from right to left, for the same reason as the row
			// shift, then column 0 is drawn.
			for (int x = 128; x > 0; x -= 16) {
				screenGraphics.setClip(x, 0, 16, 160);
				screenGraphics.drawImage(screenImage, 16, 0, Graphics.TOP | Graphics.LEFT);
			}
			for (int row = 0; row < 10; row++) {
				if (row + mapRow >= 0) {
					byte tile;
					try {
						tile = mapTiles[mapWidth * (row + mapRow) + mapColumn];
					} catch (ArrayIndexOutOfBoundsException ex) {
						break;
					}
					graphics.setClip(0, row * 16, 16, 16);
					if (mapFlags[mapWidth * (row + mapRow) + mapColumn] < 0) {
						graphics.drawImage(tileImageAlt, -((tileCount - tile) % 8 * 16), row * 16 - (tileCount - tile) / 8 * 16, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(tileImage, -((tile - 1) % 8 * 16), row * 16 - (tile - 1) / 8 * 16, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else if (direction == 6) {
			// Moving right: the buffer shifts left 16 pixels, then column 8 (x 128) is drawn from
			// map column mapColumn + 8.
			screenGraphics.drawImage(screenImage, -16, 0, Graphics.TOP | Graphics.LEFT);
			for (int row = 0; row < 10; row++) {
				if (row + mapRow >= 0) {
					byte tile;
					try {
						tile = mapTiles[mapWidth * mapRow + (mapColumn + 9 - 1) + mapWidth * row];
					} catch (ArrayIndexOutOfBoundsException ex) {
						break;
					}
					graphics.setClip(128, row * 16, 16, 16);
					if (mapFlags[mapWidth * mapRow + (mapColumn + 9 - 1) + mapWidth * row] < 0) {
						graphics.drawImage(tileImageAlt, 128 - (tileCount - tile) % 8 * 16, row * 16 - (tileCount - tile) / 8 * 16, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(tileImage, 128 - (tile - 1) % 8 * 16, row * 16 - (tile - 1) / 8 * 16, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		screenGraphics.setClip(0, 0, 144, 160);
	}

	/**
	 * Moves the camera by amount (in 1/1024 pixels) in direction 2 up, 8 down, 4 left or 6 right,
	 * if the result stays on the map. It then recomputes the tile origin and redraws one strip if
	 * the origin changed. Any other direction only recomputes, which is how centerCamera and
	 * resetLevel sync the origin. Returns whether the camera moved.
	 */
	public boolean scrollCamera(int direction, int amount, boolean force) {
		boolean moved = false;
		switch (direction) {
			case 2:
				// A move up or left must leave the camera above 0, so scrolling never lands
				// exactly on 0.
				if (cameraY - amount > 0) {
					cameraY -= amount;
					moved = true;
				}
				break;
			case 4:
				if (cameraX - amount > 0) {
					cameraX -= amount;
					moved = true;
				}
				break;
			case 6:
				// Limit for moves right and down: the new pixel position may not exceed the map
				// size minus the 120x130 view.
				if (cameraX + amount >> 10 <= mapWidth * 16 - 120) {
					cameraX += amount;
					moved = true;
				}
				break;
			case 8:
				if (cameraY + amount >> 10 <= mapHeight * 16 - 130) {
					cameraY += amount;
					moved = true;
				}
				break;
			default:
				break;
		}
		// Example: cameraX at 40 pixels (40960) gives mapColumn 2 and offsetX 32 - 40 = -8.
		mapColumn = (cameraX >> 10) / 16;
		offsetX = mapColumn * 16 - (cameraX >> 10);
		mapRow = (cameraY >> 10) / 16;
		offsetY = mapRow * 16 - (cameraY >> 10);
		// Only one strip is drawn per call, on the side the move went toward.
		if (mapColumn != lastMapColumn && direction == 6) {
			redrawMap(6);
		} else if (mapColumn != lastMapColumn && direction == 4) {
			redrawMap(4);
		}
		if (mapRow != lastMapRow && direction == 8) {
			redrawMap(8);
		} else if (mapRow != lastMapRow && direction == 2) {
			redrawMap(2);
		}
		lastMapColumn = mapColumn;
		lastMapRow = mapRow;
		return moved;
	}

	/**
	 * Takes pixel coordinates and returns the cell's flag with a negative byte's high bit dropped,
	 * so -126 gives 2. Outside the map it returns 0.
	 */
	final int getTileType(int x, int y) {
		try {
			int flag = mapFlags[(y >> 4) * mapWidth + (x >> 4)];
			if (flag < 0) {
				flag += 128;
			}
			return flag;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Clears all slots and randomises the wind (heading 0 to 7, strength 0 to 9). For a start cell
	 * (type 1) it spawns the player, the starter, a hidden trail and a hidden projectile in that
	 * order, so they sit at playerIndex to playerIndex + 3.
	 */
	public void startRound(int i) {
		for (int slot = 0; slot < maxObjects; slot++) {
			objects[slot][0] = -1;
		}
		windDirection = randomInt(8);
		windStrength = randomInt(10);
		speedText = new StringBuffer().append(windStrength * 10 / 2).append("kmh").toString();
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				scratchY = getTileType(col << 4, row << 4);
				switch (scratchY) {
					case 1: {
						// The start point is 8 pixels right of and 13 pixels below the cell's
						// top-left corner.
						startX = (col << 10) * 16 + 8192;
						startY = (row << 10) * 16 + 13312;
						playerIndex = spawnObject(12, startX, startY, Graphics.BOTTOM | Graphics.HCENTER, 0, 201, 0, 0, 0, 0, 1);
						spawnObject(26, startX - 49152, startY - 16384, Graphics.VCENTER | Graphics.HCENTER, 0, 202, 0, 0, 0, 0, 0);
						int trail = spawnObject(38, startX, startY - 16384, Graphics.VCENTER | Graphics.HCENTER, 0, 204, 0, 0, 0, 0, 0);
						// Set to 0 rather than freed, so the slot stays reserved and later spawns
						// cannot take it.
						objects[trail][0] = 0;
						int projectile = spawnObject(47, startX, startY - 16384, Graphics.VCENTER | Graphics.HCENTER, 0, 203, 0, 0, 0, 0, 0);
						objects[projectile][0] = 0;
						break;
					}
					default:
						break;
				}
			}
		}
		// スタート地点より上の印を消す
		scratchX = (startY >> 14) - 1;
		for (int row = 0; row < scratchX; row++) {
			for (int col = 0; col < mapWidth; col++) {
				if (mapTiles[row * mapWidth + col] == tileCount) {
					mapTiles[row * mapWidth + col] = 1;
				}
			}
		}
		// Centres the camera on the player, then moves the player 130 pixels below the camera's
		// top, just under the view, for the walk-in in state 200.
		centerCamera();
		objects[playerIndex][3] = cameraY + 133120;
	}

	/**
	 * Puts the player at (60, 65) on screen (61440 and 66560 are 60 and 65 pixels) and clamps at
	 * the map edges. It then syncs the tile origin without redrawing.
	 */
	public void centerCamera() {
		cameraX = objects[playerIndex][2] - 61440;
		cameraY = objects[playerIndex][3] - 66560;
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraX > mapWidth * 1024 * 16 - 122880) {
			cameraX = (mapWidth * 16 - 120 - 16) * 1024;
		}
		if (cameraY > mapHeight * 1024 * 16 - 133120) {
			cameraY = (mapHeight * 16 - 130 - 16) * 1024;
		}
		scrollCamera(0, 0, false);
	}

	/**
	 * Loads map0.NOK and tile sheet 0 the first time, then finds the start cell; if there are
	 * several, the last one scanned wins. The camera is placed with the start 60 pixels from the
	 * left and 16 pixels above the lowest camera position, then the whole buffer is redrawn.
	 */
	final void resetLevel() {
		if (mapTiles == null) {
			loadMap("map0.NOK");
			loadTileSheet(0);
		}
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				if (getTileType(col << 4, row << 4) == 1) {
					startX = (col << 10) * 16 + 8192;
					startY = (row << 10) * 16 + 13312;
				}
			}
		}
		cameraX = startX - 61440;
		cameraY = (mapHeight * 16 - 130 - 16) * 1024;
		scrollPos = -2048;
		scrollCamera(0, 0, true);
		redrawMap(0);
	}

	/**
	 * Draws '&'-separated lines, each centred on x 60, from y downward one font height apart. A
	 * line is drawn only if its bottom lies below startY, and drawing stops after the first line
	 * whose next y passes endY. Returns the y below the last line handled, or 0 when the text has
	 * no '&'; text after the last '&' is not drawn.
	 */
	static final int drawWrappedText(Graphics g, String text, int x, int y, int startY, int endY, int color, int altColor) {
		g.setFont(font);
		int lineHeight = font.getHeight();
		int lastY = 0;
		int length = text.length();
		int lineStart = 0;
		int lineY = y;
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == '&') {
				// 上端より上の行は描かない
				if (lineY + lineHeight > startY) {
					String line = text.substring(lineStart, i);
					g.setColor(color);
					g.drawString(line, 60, lineY, Graphics.TOP | Graphics.HCENTER);
				}
				lineY += lineHeight;
				lineStart = i + 1;
				lastY = lineY;
				if (lineY > endY) {
					return lastY;
				}
			}
		}
		return lastY;
	}

	/**
	 * Greedy wrap: letters are copied and their widths summed, and each space, split char or end
	 * of text adds one space width. While the sum fits, a space is kept and the position is stored
	 * as the last break. When the sum exceeds maxWidth, a line that already has a word is cut to
	 * lastBreak characters, given a split char, and scanned again from lastBreak; a lone overlong
	 * word just gets a split char after it. The result always ends in splitChar, so
	 * drawWrappedText draws the last line.
	 */
	static final String wrapText(String text, int maxWidth, char splitChar) {
		StringBuffer sb = new StringBuffer();
		int width = 0;
		int lastBreak = 0;
		boolean hasWord = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch != ' ' && ch != splitChar) {
				sb.append(text.charAt(i));
				width += font.charWidth(ch);
			}
			if (ch == splitChar) {
				sb.append(splitChar);
				if (!hasWord) {
					width = 0;
					lastBreak = i;
				}
			}
			if (ch == ' ' || i + 1 == text.length() || ch == splitChar) {
				width += font.charWidth(' ');
				if (width > maxWidth) {
					if (!hasWord) {
						sb.append(splitChar);
						lastBreak = i;
						width = 0;
						hasWord = false;
					} else {
						// 直前の区切りまで戻して改行を入れる
						String head = sb.toString().substring(0, lastBreak);
						String wrapped = new StringBuffer().append(head).append(splitChar).toString();
						hasWord = false;
						sb = new StringBuffer(wrapped);
						i = lastBreak;
						width = 0;
					}
				} else {
					if (ch == ' ') {
						sb.append(' ');
					}
					if (ch == splitChar) {
						width = 0;
					}
					lastBreak = i;
					hasWord = true;
				}
			}
		}
		if (sb.charAt(sb.length() - 1) != splitChar) {
			sb.append(splitChar);
		}
		if (sb.charAt(0) == splitChar) {
			sb.insert(32, 0);
		}
		return sb.toString();
	}

	/**
	 * Returns a uniform integer from 0 to bound - 1, using the 31-bit value nextInt() >>> 1. For a
	 * power of two it takes the top bits: bound 256 gives (256 * r) >> 31, the top 8 bits of r.
	 * Otherwise it uses the remainder, and a value from the last partial block is drawn again,
	 * detected when value - result + bound - 1 overflows to negative.
	 */
	final int randomInt(int bound) {
		if ((bound & -bound) == bound) {
			return (int) ((long) bound * (random.nextInt() >>> 1) >> 31);
		}
		int result;
		int value;
		do {
			value = random.nextInt() >>> 1;
			result = value % bound;
		} while (value - result + (bound - 1) < 0);
		return result;
	}

	/**
	 * Sleeps for the rest of the 55 ms frame, but always at least 7 ms: an update that took 40 ms
	 * sleeps 15 ms, and one that took 60 ms sleeps 7 ms.
	 */
	final void throttleFrame(Thread thread, long frameStartTime) {
		int sleepTime = Math.max((int) (frameDelay - (System.currentTimeMillis() - frameStartTime)), 7);
		try {
			Thread.sleep(sleepTime);
		} catch (Exception ex) {
		}
	}

	/**
	 * Stops the track when its state is 2 and removes its sound when the state is nonzero. It then
	 * plays the new sound only when the sound is non-null and soundOn is set, so a null sound only
	 * silences. A negative loop count is passed as 0, and errors are ignored.
	 */
	static void playSound(Sound sound, int loop) {
		try {
			int trackState = soundTrack.getState();
			if (trackState == 2) {
				soundTrack.stop();
			}
			if (trackState != 0) {
				soundTrack.removeSound();
			}
			if (sound != null && soundOn) {
				if (loop < 0) {
					loop = 0;
				}
				soundTrack.setSound(sound);
				soundTrack.play(loop);
			}
		} catch (Exception ex) {
		}
	}
}
