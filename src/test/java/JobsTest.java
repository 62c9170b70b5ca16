/*
 * Drives the game as a player would, one test per job, and asserts on RacingCanvas statics after
 * each step. Keys go through the GameHarness helpers, so every press also runs one update and one
 * paint. start() gives an empty record store, while restart() keeps the store so that saved
 * choices carry over. The send tests start a local listener at the address in strings[24] and read
 * back what the game posted.
 */
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * One test for each job the game offers a player (../shared/JOBS.md).
 */
public class JobsTest extends GameHarness {

	@Test
	public void languageChoiceListsEveryLanguageAndSavesThePick() throws Exception {
		start();
		// State 0 is the language choice, the first screen on an empty store.
		assertEquals(0, RacingCanvas.state);
		assertArrayEquals(new String[] {"English", "Deutsch"}, RacingCanvas.languageNames);
		// With two names, 0, 1, 0 on wrap, then UP wraps to 1. A list that clamped instead would
		// end on 0, so the assertion also requires wrapping.
		action(Canvas.DOWN);
		action(Canvas.DOWN);
		action(Canvas.UP);
		assertEquals(1, RacingCanvas.menuIndex);
		action(Canvas.FIRE);
		assertEquals(1, RacingCanvas.state);
		assertEquals("Neues Spiel", RacingCanvas.strings[0]);
		// Record 1 keeps the picked language index in its first byte.
		assertEquals(1, RacingCanvas.recordStore.getRecord(1)[0]);

		// With a single language it is picked at once.
		start();
		// The list is replaced before the first update runs, so that first update already sees a
		// single name.
		RacingCanvas.languageNames = new String[] {"English"};
		step(1);
		assertEquals(1, RacingCanvas.state);
		assertEquals("New game", RacingCanvas.strings[0]);
	}

	@Test
	public void logoFadesThenLoadingThenSoundPrompt() throws Exception {
		start();
		action(Canvas.FIRE);
		// scratchX carries the logo's fade level while state is 1. It must stay within 0..255,
		// reach 255 and end at 0.
		int brightest = 0;
		while (RacingCanvas.state == 1) {
			assertTrue(RacingCanvas.scratchX >= 0 && RacingCanvas.scratchX <= 255);
			brightest = Math.max(brightest, RacingCanvas.scratchX);
			step(1);
		}
		assertEquals(255, brightest);
		assertEquals(0, RacingCanvas.scratchX);
		step(1);
		assertEquals(4, RacingCanvas.state);
		// The frame after the logo has loaded the images; the sound prompt (state 4) follows.
		assertEquals(90, RacingCanvas.images[3].getWidth());
		// Right soft at the prompt means sound on, and the track must be in state 2, playing.
		press(SOFT_RIGHT);
		assertEquals(10, RacingCanvas.state);
		assertTrue(RacingCanvas.soundOn);
		assertEquals(2, RacingCanvas.soundTrack.getState());

		start();
		toSoundPrompt();
		// FIRE at the prompt leaves the sound off.
		action(Canvas.FIRE);
		assertEquals(10, RacingCanvas.state);
		assertFalse(RacingCanvas.soundOn);
	}

	@Test
	public void homeMenuCyclesItsItemsOverTheScrollingMap() throws Exception {
		startAtMenu();
		// RIGHT order from item 0. Items 2 and 4 are skipped when no game is paused, and 8 wraps
		// to 0.
		int[] items = {1, 3, 5, 6, 7, 8, 0};
		for (int i = 0; i < items.length; i++) {
			action(Canvas.RIGHT);
			assertEquals(items[i], RacingCanvas.menuIndex);
		}
		int cameraY = RacingCanvas.cameraY;
		step(1);
		// The map behind the menu moves 2048 up per frame.
		assertEquals(cameraY - 2048, RacingCanvas.cameraY);
	}

	@Test
	public void soundItemFlipsTheSound() throws Exception {
		startAtMenu();
		// Item 3 flips the sound, and the track state follows: 2 when on, 0 when off.
		menuTo(3);
		action(Canvas.FIRE);
		assertTrue(RacingCanvas.soundOn);
		assertEquals(2, RacingCanvas.soundTrack.getState());
		action(Canvas.FIRE);
		assertFalse(RacingCanvas.soundOn);
		assertEquals(0, RacingCanvas.soundTrack.getState());
	}

	@Test
	public void newGameRunsThreeStagesToTheTotal() throws Exception {
		startAtMenu();
		menuTo(0);
		action(Canvas.FIRE);
		stepWhileFading();
		// On the difficulty screen DOWN raises the difficulty from 0 to 1.
		action(Canvas.DOWN);
		assertEquals(1, RacingCanvas.difficulty);
		action(Canvas.FIRE);
		assertEquals(200, RacingCanvas.state);
		int total = 0;
		for (int stage = 1; stage <= 3; stage++) {
			assertEquals(stage, RacingCanvas.stage);
			stepUntil(201, 200);
			int rating = playThrow();
			// The rating state depends on the distance, with limits 176 and 352. For example, 200
			// is at least 176 but below 352, so it gives 209.
			assertEquals(thrown < 176 ? 208 : thrown < 352 ? 209 : 210, rating);
			total += thrown;
		}
		// State 398 is the total, and it must equal the sum of the three distances.
		assertEquals(398, RacingCanvas.state);
		assertEquals(total, RacingCanvas.score);
	}

	@Test
	public void practiceThrowsAgainWithoutAStageCount() throws Exception {
		startAtMenu();
		// Set directly, so the practice run uses difficulty 1 without going through the difficulty
		// keys.
		RacingCanvas.difficulty = 1;
		startGame(1);
		// Each aim gauge runs at the speed the difficulty gives the first.
		stepUntil(202, 400);
		// The sign of velocity is the gauge's direction and its size is the speed.
		int speed = Math.abs(RacingCanvas.velocity);
		for (int i = 0; i < 2; i++) {
			playThrow();
			assertEquals(202, RacingCanvas.state);
			// Practice keeps stage at -1 and adds nothing to the score.
			assertEquals(-1, RacingCanvas.stage);
			assertEquals(0, RacingCanvas.score);
			assertEquals(speed, Math.abs(RacingCanvas.velocity));
		}
	}

	@Test
	public void pauseGoesToTheMenuAndResumeReturns() throws Exception {
		startAtMenu();
		startGame(0);
		stepUntil(202, 400);
		// Right soft in play opens the menu on item 2, which returns to the throw.
		press(SOFT_RIGHT);
		assertEquals(10, RacingCanvas.state);
		assertEquals(2, RacingCanvas.menuIndex);
		action(Canvas.FIRE);
		assertEquals(202, RacingCanvas.state);

		// A system pause (pauseApp) also sends the game to the menu, and resumeState remembers the
		// throw's state.
		MIDletBridge.getMIDletAccess().pauseApp();
		step(1);
		assertEquals(10, RacingCanvas.state);
		assertEquals(202, RacingCanvas.resumeState);
	}

	static void playToTotal() throws Exception {
		startAtMenu();
		startGame(0);
		for (int stage = 1; stage <= 3; stage++) {
			playThrow();
		}
		stepWhileFading();
		assertEquals(398, RacingCanvas.state);
	}

	@Test
	public void gameOverNameEntryPutsTheScoreInTheTable() throws Exception {
		playToTotal();
		// Right soft at the total opens name entry (399).
		press(SOFT_RIGHT);
		assertEquals(399, RacingCanvas.state);
		stepWhileFading();
		// RIGHT moves from A to B and FIRE types B. DOWN moves one row of 7, from index 1 to 8
		// (I), and FIRE types I. The other four letters stay A, which gives "BIAAAA".
		action(Canvas.RIGHT);
		action(Canvas.FIRE);
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		press(SOFT_RIGHT);
		assertEquals(401, RacingCanvas.state);
		assertEquals("BIAAAA", RacingCanvas.names.elementAt(0));
		assertEquals(new Integer(RacingCanvas.score), RacingCanvas.scores.elementAt(0));
		// The new entry takes the top row and the table keeps three rows.
		assertEquals(3, RacingCanvas.names.size());

		playToTotal();
		// Left soft at the total skips the table. After this fresh start the top score is still 0.
		press(SOFT_LEFT);
		assertEquals(10, RacingCanvas.state);
		assertEquals(new Integer(0), RacingCanvas.scores.elementAt(0));
	}

	/**
	 * At the menu with the top row of the table set, FIRE on the ranking item.
	 */
	static void openRankingWithTopRow(String name, int score) throws Exception {
		startAtMenu();
		RacingCanvas.names.setElementAt(name, 0);
		RacingCanvas.scores.setElementAt(new Integer(score), 0);
		menuTo(5);
		action(Canvas.FIRE);
		// Item 5 opens the ranking (400).
		assertEquals(400, RacingCanvas.state);
	}

	@Test
	public void rankingShowsTheTableAndOffersTheTopRow() throws Exception {
		openRankingWithTopRow("TOP   ", 300);
		action(Canvas.FIRE);
		assertEquals(10, RacingCanvas.state);
		// FIRE on the menu, still at item 5, reopens the ranking. Right soft then offers the top
		// row for sending.
		action(Canvas.FIRE);
		press(SOFT_RIGHT);
		assertEquals(401, RacingCanvas.state);
		assertEquals("TOP   ", RacingCanvas.playerName.toString());
		assertEquals(300, RacingCanvas.score);
		// Hiding the game (a call) sends nothing: the prompt waits for the player.
		stepWhileFading();
		// hideNotify is how the platform reports the game being hidden.
		canvas.hideNotify();
		step(1);
		assertEquals(401, RacingCanvas.state);
	}

	@Test
	public void sendingPostsTheScoreOrShowsTheFailure() throws Exception {
		// A score of 176 is sent as distance 35.2 (see formatDistance).
		openRankingWithTopRow("AB", 176);
		// Nothing listens yet: the failure screen, right soft back to the send prompt, and left
		// soft there back to the ranking.
		sendFromRanking();
		// State 404 is the failure screen.
		assertEquals(404, RacingCanvas.state);
		press(SOFT_RIGHT);
		assertEquals(401, RacingCanvas.state);
		press(SOFT_LEFT);
		assertEquals(400, RacingCanvas.state);
		stepWhileFading();

		Vector requests = new Vector();
		// The listener is bound to the port and path of strings[24], so the game's own address
		// reaches it.
		URL address = new URL(RacingCanvas.strings[24]);
		HttpServer server = listen(address.getPort(), address.getPath(), requests);
		try {
			// A server that answers with an error is a failure too.
			status = 500;
			sendFromRanking();
			assertEquals(404, RacingCanvas.state);
			status = 200;
			sendFromRanking();
		} finally {
			server.stop(0);
		}
		assertEquals(400, RacingCanvas.state);
		assertEquals(2, requests.size());
		// Element 1 is the successful request, since element 0 got the 500.
		assertEquals("POST application/x-www-form-urlencoded data=AB_35.2&key=26200", requests.elementAt(1));
	}

	/**
	 * Right soft on the ranking or the failure screen, right soft on the send prompt, and the
	 * sending frame.
	 */
	static void sendFromRanking() {
		press(SOFT_RIGHT);
		assertEquals(401, RacingCanvas.state);
		stepWhileFading();
		press(SOFT_RIGHT);
		assertEquals(402, RacingCanvas.state);
		// This frame makes the request, and the state afterwards is 404 on failure or 400 on
		// success.
		step(1);
	}

	@Test
	public void helpPagesScrollAndGoBack() throws Exception {
		startAtMenu();
		menuTo(6);
		action(Canvas.FIRE);
		assertEquals(500, RacingCanvas.state);
		stepWhileFading();
		// Scrolling down lowers highlightY. Two UP presses after one DOWN return to the top value,
		// so UP stops at the top.
		int top = RacingCanvas.highlightY;
		action(Canvas.DOWN);
		assertTrue(RacingCanvas.highlightY < top);
		action(Canvas.UP);
		action(Canvas.UP);
		assertEquals(top, RacingCanvas.highlightY);
		action(Canvas.FIRE);
		assertEquals(10, RacingCanvas.state);
		stepWhileFading();
		menuTo(7);
		action(Canvas.FIRE);
		// Item 7 opens page 800, and FIRE there goes back to the menu.
		assertEquals(800, RacingCanvas.state);
		stepWhileFading();
		action(Canvas.FIRE);
		assertEquals(10, RacingCanvas.state);
	}

	@Test
	public void exitSavesTheTableAndTheNextStartUsesIt() throws Exception {
		start();
		// DOWN then FIRE (inside toSoundPrompt) picks the second language.
		action(Canvas.DOWN);
		toSoundPrompt();
		press(SOFT_LEFT);
		RacingCanvas.names.setElementAt("SAVED ", 1);
		RacingCanvas.scores.setElementAt(new Integer(42), 1);
		menuTo(8);
		// The frame after the exit waits for a repaint that no destroyed MIDlet gets; on the
		// handset the process ends there.
		Thread exit = new Thread() {
			public void run() {
				action(Canvas.FIRE);
			}
		};
		exit.setDaemon(true);
		exit.start();
		exit.join(3000);
		// recordStore is null once the exit has run.
		assertEquals(null, RacingCanvas.recordStore);
		assertNotEquals(RacingCanvas.midlet, MIDletBridge.getCurrentMIDlet());

		restart();
		// The saved language skips the choice, so restart lands in state 1 with German strings and
		// the saved row.
		assertEquals(1, RacingCanvas.state);
		assertEquals("Neues Spiel", RacingCanvas.strings[0]);
		assertEquals("SAVED ", RacingCanvas.names.elementAt(1));
		assertEquals(new Integer(42), RacingCanvas.scores.elementAt(1));
		assertEquals(3, RacingCanvas.names.size());
	}
}
