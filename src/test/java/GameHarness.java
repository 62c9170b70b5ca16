import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;

/**
 * Starts the MIDlet main in MicroEmulator, headless, with the handset's device description and
 * the memory record store, then stops the game loop and steps the game by hand: each step is one
 * update and one paint into a 120x130 frame, so a paint fault fails the test too.
 */
public abstract class GameHarness {

	static final int SOFT_LEFT = 21;
	static final int SOFT_RIGHT = 22;

	static RacingCanvas canvas;
	static Graphics frame;

	/**
	 * A fresh start: the game's statics as a new JVM has them, a new emulator and an empty store.
	 */
	static void start() throws Exception {
		resetStatics();
		Headless.main(new String[] {"--device", "org/microemu/device/default/handset.xml", "--appclassloader", "system", "--quiet", "main"});
		takeOver();
	}

	/**
	 * Starts main again in the same emulator, so the record store is kept, as on a handset.
	 */
	static void restart() throws Exception {
		resetStatics();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		takeOver();
	}

	static void takeOver() throws Exception {
		Thread loop = RacingCanvas.gameThread;
		RacingCanvas.gameThread = null;
		loop.join();
		canvas = (RacingCanvas) Display.getDisplay(RacingCanvas.midlet).getCurrent();
		frame = Image.createImage(120, 130).getGraphics();
	}

	/**
	 * Copies each static of a freshly loaded RacingCanvas into the one in use: the objects are
	 * null there, the numbers have their initial values.
	 */
	static void resetStatics() throws Exception {
		URL[] path = {RacingCanvas.class.getProtectionDomain().getCodeSource().getLocation(), Canvas.class.getProtectionDomain().getCodeSource().getLocation()};
		Class fresh = Class.forName("RacingCanvas", true, new URLClassLoader(path, null));
		Field[] fields = RacingCanvas.class.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (Modifier.isStatic(fields[i].getModifiers())) {
				Field field = fresh.getDeclaredField(fields[i].getName());
				field.setAccessible(true);
				fields[i].setAccessible(true);
				fields[i].set(null, fields[i].getType().isPrimitive() ? field.get(null) : null);
			}
		}
	}

	static void step(int frames) {
		for (int i = 0; i < frames; i++) {
			canvas.update();
			canvas.paint(frame);
		}
	}

	static void press(int key) {
		canvas.keyPressed(key);
		step(1);
		canvas.keyReleased(key);
	}

	static void action(int gameAction) {
		press(canvas.getKeyCode(gameAction));
	}

	static void stepUntil(int state, int maxFrames) {
		for (int i = 0; i < maxFrames && RacingCanvas.state != state; i++) {
			step(1);
		}
		assertEquals(state, RacingCanvas.state);
	}

	static void stepWhileFading() {
		for (int i = 0; i < 20 && RacingCanvas.fadeDelta != 0; i++) {
			step(1);
		}
		assertEquals(0, RacingCanvas.fadeDelta);
	}

	/**
	 * RIGHT through the home menu until the item is reached.
	 */
	static void menuTo(int item) {
		for (int i = 0; i < 9 && RacingCanvas.menuIndex != item; i++) {
			action(Canvas.RIGHT);
		}
		assertEquals(item, RacingCanvas.menuIndex);
	}

	/**
	 * From the home menu: item 0 (new game) or 1 (practice), then FIRE on the difficulty screen.
	 */
	static void startGame(int item) {
		menuTo(item);
		action(Canvas.FIRE);
		assertEquals(199, RacingCanvas.state);
		stepWhileFading();
		action(Canvas.FIRE);
		assertEquals(200, RacingCanvas.state);
	}

	/**
	 * The distance the last playThrow rated.
	 */
	static int thrown;

	/**
	 * Waits for the aim gauge, locks it and the power gauge with FIRE, and steps until the
	 * rating is over: the next aim gauge in practice, the next stage's countdown or the total.
	 * Returns the rating state (208 to 210) it went through.
	 */

	static int playThrow() {
		stepUntil(202, 400);
		action(Canvas.FIRE);
		stepUntil(204, 200);
		action(Canvas.FIRE);
		stepUntil(207, 600);
		int rating = 0;
		for (int i = 0; i < 600 && (rating == 0 || RacingCanvas.state >= 207 && RacingCanvas.state <= 210); i++) {
			step(1);
			if (RacingCanvas.state > 207 && RacingCanvas.state <= 210) {
				rating = RacingCanvas.state;
				thrown = RacingCanvas.distance;
			}
		}
		return rating;
	}

	/**
	 * From the current state (language choice or logo) through loading to the sound prompt.
	 */
	static void toSoundPrompt() {
		if (RacingCanvas.state == 0) {
			action(Canvas.FIRE);
		}
		stepUntil(4, 200);
	}

	/**
	 * A fresh start with the first language and sound off, at the home menu.
	 */
	static void startAtMenu() throws Exception {
		start();
		toSoundPrompt();
		press(SOFT_LEFT);
		assertEquals(10, RacingCanvas.state);
	}

	/**
	 * The status the listener answers.
	 */
	static int status;

	/**
	 * A listener on localhost that answers status (200 unless a test sets another) and records
	 * each request as "method content-type body". Port 0 takes a free one.
	 */
	static HttpServer listen(int port, String path, final Vector requests) throws IOException {
		status = 200;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b = in.read(); b != -1; b = in.read()) {
					body.write(b);
				}
				requests.addElement(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
