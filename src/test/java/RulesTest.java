/*
 * Checks single rules of the game: menu order, the score table's ordering, movement on the
 * name-entry grid, the posted form, distance formatting, text wrapping, tile placement, how a
 * flight ends and persistence of an empty table. Some tests reach a rule by play through the
 * GameHarness helpers. Others set RacingCanvas statics directly and call a helper such as
 * submitScore, wrapText or placeTile.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on.
 */
public class RulesTest extends GameHarness {

	@Test
	public void menuOpensOnNewGameAfterEitherStart() throws Exception {
		start();
		action(Canvas.DOWN);
		toSoundPrompt();
		press(SOFT_LEFT);
		assertEquals(0, RacingCanvas.menuIndex);
		action(Canvas.FIRE);
		assertEquals(199, RacingCanvas.state);

		// The language is saved, so the state is not 0 and toSoundPrompt presses nothing before
		// loading.
		restart();
		toSoundPrompt();
		press(SOFT_LEFT);
		assertEquals(0, RacingCanvas.menuIndex);
		action(Canvas.FIRE);
		assertEquals(199, RacingCanvas.state);
	}

	static void assertMenuMoves(int gameAction, int[] items) {
		for (int i = 0; i < items.length; i++) {
			action(gameAction);
			assertEquals(items[i], RacingCanvas.menuIndex);
		}
	}

	@Test
	public void menuWrapsAndSkipsItemFourAndResumeUnlessPaused() throws Exception {
		startAtMenu();
		// LEFT from 0 wraps to 8 and skips 4 and 2.
		assertMenuMoves(Canvas.LEFT, new int[] {8, 7, 6, 5, 3, 1, 0});

		startGame(0);
		stepUntil(202, 400);
		press(SOFT_RIGHT);
		assertEquals(2, RacingCanvas.menuIndex);
		// With a game paused, item 2 joins the cycle between 1 and 3.
		assertMenuMoves(Canvas.LEFT, new int[] {1});
		assertMenuMoves(Canvas.RIGHT, new int[] {2, 3});
		assertMenuMoves(Canvas.LEFT, new int[] {2});
	}

	/**
	 * Skips play by setting state 399 and the score, then submits with right soft.
	 */
	static void enterName(String name, int score) {
		RacingCanvas.state = 399;
		RacingCanvas.score = score;
		RacingCanvas.playerName = new StringBuffer(name);
		press(SOFT_RIGHT);
		assertEquals(401, RacingCanvas.state);
		stepWhileFading();
	}

	@Test
	public void scoreTableKeepsThreeHighestFirstWithTiesBelow() throws Exception {
		startAtMenu();
		// An empty table makes the insertion order visible.
		RacingCanvas.names.removeAllElements();
		RacingCanvas.scores.removeAllElements();
		enterName("C", 100);
		enterName("A", 300);
		enterName("B", 200);
		// An equal score goes below the existing one, so TIE follows B.
		enterName("TIE", 200);
		assertEquals("[A, B, TIE]", RacingCanvas.names.toString());
		assertEquals("[300, 200, 200]", RacingCanvas.scores.toString());
		// The table holds three rows, and 50 is below the lowest, so nothing changes.
		enterName("LOW", 50);
		assertEquals("[A, B, TIE]", RacingCanvas.names.toString());
	}

	@Test
	public void nameEntryStaysOnTheGridAndTheBackCellMovesTheCursorBack() throws Exception {
		startAtMenu();
		// scrollPos is the cursor position in the six-letter name.
		RacingCanvas.state = 399;
		RacingCanvas.scrollPos = 0;
		// The grid is 7 wide, with cells 0 to 27. Index 27 is the back cell.
		assertEquals(27, RacingCanvas.strings[39].length());
		// Moves past an edge stay put. DOWN from 22 would reach 29, past 27, so it stays. DOWN
		// from 20 reaches 27, the back cell. LEFT at 21 and RIGHT at 20 are row ends.
		int[][] moves = {
			{Canvas.UP, 0}, {Canvas.LEFT, 0}, {Canvas.RIGHT, 1}, {Canvas.DOWN, 8}, {Canvas.DOWN, 15},
			{Canvas.DOWN, 22}, {Canvas.DOWN, 22}, {Canvas.LEFT, 21}, {Canvas.LEFT, 21}, {Canvas.UP, 14},
			{Canvas.RIGHT, 15}, {Canvas.RIGHT, 16}, {Canvas.RIGHT, 17}, {Canvas.RIGHT, 18}, {Canvas.RIGHT, 19},
			{Canvas.RIGHT, 20}, {Canvas.RIGHT, 20}, {Canvas.DOWN, 27}};
		for (int i = 0; i < moves.length; i++) {
			action(moves[i][0]);
			assertEquals("move " + i, moves[i][1], RacingCanvas.keyboardIndex);
		}
		// The back cell at the first letter stays there; a letter at the last one stays there.
		action(Canvas.FIRE);
		assertEquals(0, RacingCanvas.scrollPos);
		// Cell 25 is Z. Typing at position 4 moves to 5, and typing at 5, the last position, stays
		// there, which gives "AAAAZZ".
		RacingCanvas.keyboardIndex = 25;
		RacingCanvas.scrollPos = 4;
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		assertEquals("AAAAZZ", RacingCanvas.playerName.toString());
		assertEquals(5, RacingCanvas.scrollPos);
		RacingCanvas.keyboardIndex = 27;
		action(Canvas.FIRE);
		assertEquals(4, RacingCanvas.scrollPos);
	}

	@Test
	public void submitScorePostsTheFormWithDotsForSpacesAndTheKey() throws Exception {
		start();
		Vector requests = new Vector();
		HttpServer server = listen(0, "/score", requests);
		try {
			// Only strings[24], the address, is set, so submitScore needs no loaded language.
			RacingCanvas.strings = new String[43];
			RacingCanvas.strings[24] = "http://localhost:" + server.getAddress().getPort() + "/score";
			// Called directly, so the state stays at the language choice (0).
			RacingCanvas.submitScore("A B", 176);
		} finally {
			server.stop(0);
		}
		assertEquals(0, RacingCanvas.state);
		// The space in "A B" becomes '.', and name and distance are joined by '_'.
		assertEquals("POST application/x-www-form-urlencoded data=A.B_35.2&key=32600", requests.elementAt(0));
	}

	@Test
	public void formatDistanceShowsFifthsAsTenths() {
		// The argument counts fifths. 176 fifths is 35 and 1/5, shown as 35.2, and 4 fifths is
		// shown as 0.8.
		assertEquals("35.2", RacingCanvas.formatDistance(176));
		assertEquals("0.0", RacingCanvas.formatDistance(0));
		assertEquals("0.8", RacingCanvas.formatDistance(4));
		assertEquals("1.0", RacingCanvas.formatDistance(5));
	}

	@Test
	public void wrapTextBreaksAtWordsKeepsForcedBreaksAndLongWords() throws Exception {
		start();
		// Width is in pixels of the game font, and the separator also ends the last line.
		String wrapped = RacingCanvas.wrapText("one two three four five six seven", 40, '&');
		assertTrue(wrapped.endsWith("&"));
		String[] lines = wrapped.substring(0, wrapped.length() - 1).split("&");
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Only single-word lines may be wider than 40.
			assertTrue(line, line.indexOf(' ') < 0 || RacingCanvas.font.stringWidth(line) <= 40);
			words.append(i == 0 ? "" : " ").append(line);
		}
		assertTrue(lines.length > 2);
		assertEquals("one two three four five six seven", words.toString());
		// A separator already in the text is kept as a break.
		assertEquals("ab&cd&", RacingCanvas.wrapText("ab&cd", 40, '&'));
		// A word wider than the line gets a line of its own.
		assertEquals("x&abcdefghijklmnopqrstuvwxyz&y&", RacingCanvas.wrapText("x abcdefghijklmnopqrstuvwxyz y", 40, '&'));
	}

	/**
	 * Fills row 30 with 2 and marks the free columns with 1, then checks that only the expected
	 * column now holds tileCount. An expected value of -1 means no column does.
	 */
	static void assertPlaced(int[] freeColumns, int column, int expected) {
		int row = 30;
		int base = row * RacingCanvas.mapWidth;
		for (int col = 0; col < RacingCanvas.mapWidth; col++) {
			RacingCanvas.mapTiles[base + col] = 2;
		}
		for (int i = 0; i < freeColumns.length; i++) {
			RacingCanvas.mapTiles[base + freeColumns[i]] = 1;
		}
		RacingCanvas.placeTile(column, row);
		for (int col = 0; col < RacingCanvas.mapWidth; col++) {
			int tile = RacingCanvas.mapTiles[base + col];
			assertEquals("column " + col, col == expected ? RacingCanvas.tileCount : tile == 1 ? 1 : 2, tile);
		}
	}

	@Test
	public void placeTileMarksTheTileOrTheNearestFreeNeighbour() throws Exception {
		startAtMenu();
		assertPlaced(new int[] {6}, 6, 6);
		// Free columns 4 and 7 are 2 and 1 away from 6, so the nearer one, 7, is marked.
		assertPlaced(new int[] {4, 7}, 6, 7);
		// Columns 4 and 9 are 2 and 3 away, so 4 is marked.
		assertPlaced(new int[] {4, 9}, 6, 4);
		// Columns 2 and 10 are both 4 away, and neither is marked.
		assertPlaced(new int[] {2, 10}, 6, -1);
		// A column that already holds tileCount leaves its neighbour 5 at 2.
		RacingCanvas.mapTiles[30 * RacingCanvas.mapWidth + 6] = (byte) RacingCanvas.tileCount;
		RacingCanvas.placeTile(6, 30);
		assertEquals(2, RacingCanvas.mapTiles[30 * RacingCanvas.mapWidth + 5]);
	}

	/**
	 * Puts the flying object in the middle of the first tile with the flag, rising by rise, and
	 * runs one frame of flight.
	 */
	static void flyOver(int flag, int rise) {
		int cell = 0;
		while (RacingCanvas.mapFlags[cell] != flag) {
			cell++;
		}
		int[] flying = RacingCanvas.objects[RacingCanvas.playerIndex + 3];
		flying[0] = 1;
		// A shift by 14 turns a tile column or row into position units, 16384 per tile. Adding
		// 8192 puts the object in the middle of the tile.
		flying[2] = (cell % RacingCanvas.mapWidth << 14) + 8192;
		flying[3] = (cell / RacingCanvas.mapWidth << 14) + 8192;
		flying[8] = 0;
		flying[9] = -rise;
		// No wind, so one frame of state 206 moves the object by its own speeds only.
		RacingCanvas.windStrength = 0;
		RacingCanvas.state = 206;
		step(1);
	}

	@Test
	public void flightEndsOnFlagTwoAndScoresNothingOnFlagThree() throws Exception {
		startAtMenu();
		startGame(1);
		stepUntil(202, 400);
		// Flag 2 ends the flight at distance 0 even when rising fast.
		flyOver(2, 4096);
		assertEquals(207, RacingCanvas.state);
		assertEquals(0, RacingCanvas.distance);
		// Flag 0 with the fast rise keeps flying, while flag 0 with rise 100 ends with a distance.
		flyOver(0, 4096);
		assertEquals(206, RacingCanvas.state);
		// Flag 3 at rise 100 ends the flight and scores 0.
		flyOver(3, 100);
		assertEquals(207, RacingCanvas.state);
		assertEquals(0, RacingCanvas.distance);
		flyOver(0, 100);
		assertEquals(207, RacingCanvas.state);
		assertTrue(RacingCanvas.distance > 0);
	}

	@Test
	public void anEmptyTableIsSavedAndReloadedEmpty() throws Exception {
		startAtMenu();
		RacingCanvas.names.removeAllElements();
		RacingCanvas.scores.removeAllElements();
		// An empty table is written, and after restart it must load with no rows rather than the
		// default three.
		canvas.saveRecords();
		restart();
		assertEquals(0, RacingCanvas.names.size());
		assertEquals("New game", RacingCanvas.strings[0]);
	}
}
