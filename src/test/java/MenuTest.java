/*
 * Checks the intro's sound question, the main menu's wrapping, the help and about pages and the
 * exit confirm dialog. It also provides the static toMenu helper, which the other test classes use
 * to reach the menu. The menu's highlighted row is read from the static field selection, which the
 * help page also uses for scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Intro, sound prompt, main menu, help and about pages, confirm dialog and exit. */
public class MenuTest {
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) phone.stop();
	}

	/** Starts the game and answers the intro's sound question with the given key. */
	static Phone toMenu(int answer) {
		// The intro can take up to 15 s to reach the question, marked by subState 3. The answer
		// key then leads to the menu, state 1.
		Phone phone = Phone.start();
		phone.waitFor("the sound question", 15000, () -> ((Number) phone.get("subState")).intValue() == 3);
		phone.press(answer);
		phone.waitFor("the main menu", 3000, () -> phone.state() == 1);
		return phone;
	}

	private int row() {
		return ((Number) phone.get("selection")).intValue();
	}

	@Test
	public void soundQuestionLeftSoftKeyTurnsSoundOn() {
		phone = toMenu(Phone.LSK);
		assertTrue((Boolean) phone.get("soundOn"));
	}

	@Test
	public void soundQuestionRightSoftKeyTurnsSoundOffAndTheMenuWraps() {
		phone = toMenu(Phone.RSK);
		assertFalse((Boolean) phone.get("soundOn"));
		// Menu rows run 1 to 7: the menu opens on row 1 and wraps at both ends.
		assertEquals(1, row());
		phone.press(Phone.UP);
		assertEquals("up from the first row wraps to Exit", 7, row());
		phone.press(Phone.DOWN);
		assertEquals("down from Exit wraps to the first row", 1, row());
	}

	@Test
	public void helpScrollsAndGoesBackToItsRow() {
		phone = toMenu(Phone.FIRE);
		// Four downs from row 1 reach row 5, help. On return, selection is back to 5 even though
		// the help page scrolled through the same field.
		for (int i = 0; i < 4; i++) phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("the help page", 2000, () -> phone.state() == 11);
		// Holds the key instead of pressing it, so scrolling goes on while held. Waiting for
		// heldKeys to clear keeps the held key away from the menu.
		phone.keyDown(Phone.DOWN);
		phone.waitFor("the page to scroll", 2000, () -> row() > 0);
		phone.keyUp(Phone.DOWN);
		phone.waitFor("the key to be let go", 2000, () -> ((Number) phone.get("heldKeys")).intValue() == 0);
		phone.press(Phone.RSK);
		phone.waitFor("the menu", 2000, () -> phone.state() == 1);
		assertEquals(5, row());
	}

	@Test
	public void aboutPageOpensAndCloses() {
		phone = toMenu(Phone.FIRE);
		// Two ups from row 1 wrap round to row 6, the about page.
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor("the about page", 2000, () -> phone.state() == 18);
		phone.press(Phone.RSK);
		phone.waitFor("the menu", 2000, () -> phone.state() == 1);
		assertEquals(6, row());
	}

	@Test
	public void exitAsksFirstThenEndsTheGameAndSaves() {
		phone = toMenu(Phone.FIRE);
		// One up wraps to row 7, Exit. In the confirm dialog, the right soft key returns to the
		// menu and fire goes on to exit.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor("the confirm dialog", 2000, () -> phone.state() == 21);
		phone.press(Phone.RSK);
		phone.waitFor("no: back to the menu", 2000, () -> phone.state() == 1);
		((byte[]) phone.get("saveData"))[380] = 3;
		// Byte 380 was set just before this, so after the restart it shows that the record was
		// written out on exit.
		phone.press(Phone.FIRE);
		phone.waitFor("the confirm dialog", 2000, () -> phone.state() == 21);
		phone.press(Phone.FIRE);
		phone.waitFor("the exit splash", 2000, () -> phone.state() == 17);
		// The running flag drops only after the exit splash, which can take several seconds.
		phone.waitFor("the game to end", 8000, () -> !(Boolean) phone.get("running"));
		phone = phone.restart();
		assertEquals("the save record is written on exit", 3, ((byte[]) phone.get("saveData"))[380]);
	}
}
