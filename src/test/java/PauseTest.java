/*
 * Tests the pause menu, the debug menu's key sequence, restart and quit, and the system pause
 * entered when the game is hidden. It also provides static helpers for the other test classes.
 * toRace, next and startRace drive the set-up screens to a running race, and hide calls the
 * canvas's hideNotify as the platform would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The pause menu, the hidden debug menu and the system pause during a race. */
public class PauseTest {
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) phone.stop();
	}

	/** From the main menu: Play, time trial, first car, first track, laps, fuel, countdown. */
	static Phone toRace() {
		Phone phone = MenuTest.toMenu(Phone.RSK);
		// States 9, 6, 5, 14 and 13 are the screens reached by each fire press, ending on the
		// loaded fuel prompt that startRace expects.
		next(phone, 9, 6, 5, 14, 13);
		startRace(phone);
		return phone;
	}

	/** Presses fire for each of the given screens in turn, waiting for each to finish loading. */
	static void next(Phone phone, int... states) {
		for (int state : states) {
			phone.press(Phone.FIRE);
			// A screen counts as ready only when loadStage is back to 0, so the next press reaches
			// a loaded screen.
			phone.waitFor("state " + state, 5000, () -> phone.state() == state);
			phone.waitFor("the screen to settle", 5000, () -> ((Number) phone.get("loadStage")).intValue() == 0);
		}
	}

	/** From the loaded fuel prompt: takes the highlighted tank and waits out the countdown. */
	static void startRace(Phone phone) {
		// Down then up leaves the highlight where it started. The countdown may take up to 10 s
		// before state 4, the race.
		phone.press(Phone.DOWN);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor("the race", 10000, () -> phone.state() == 4);
	}

	/**
	 * Presses down until selection matches, so it only returns if the wanted row comes up.
	 */
	private void choose(int row) {
		while (((Number) phone.get("selection")).intValue() != row) phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
	}

	@Test
	public void pauseContinuesAndTheKeySequenceOpensTheDebugMenu() {
		phone = toRace();
		phone.press(Phone.RSK);
		phone.waitFor("the pause menu", 2000, () -> phone.state() == 2);
		// The debug sequence is left, 7, 3, right, 3; state 12 is the debug menu.
		for (int key : new int[] { Phone.LEFT, '7', '3', Phone.RIGHT, '3' }) phone.press(key);
		phone.waitFor("the debug menu", 2000, () -> phone.state() == 12);
		// Row 4 of the debug menu toggles playerProtected. Row 0 of the pause menu continues the
		// race.
		choose(4);
		assertTrue("fire switches the row's setting", (Boolean) phone.get("playerProtected"));
		phone.press(Phone.RSK);
		phone.waitFor("back to the pause menu", 2000, () -> phone.state() == 2);
		choose(0);
		phone.waitFor("the race again", 2000, () -> phone.state() == 4);
	}

	@Test
	public void wrongKeyRestartsTheSequence() {
		phone = toRace();
		phone.press(Phone.RSK);
		phone.waitFor("the pause menu", 2000, () -> phone.state() == 2);
		// A 9 after the 7 breaks the sequence, so the rest of the keys do not open the debug menu
		// and the game stays in state 2.
		for (int key : new int[] { Phone.LEFT, '7', '9', '3', Phone.RIGHT, '3' }) phone.press(key);
		assertEquals(2, phone.state());
	}

	@Test
	public void restartAndQuitAskFirst() {
		phone = toRace();
		phone.press(Phone.RSK);
		phone.waitFor("the pause menu", 2000, () -> phone.state() == 2);
		// Row 1 (restart) and row 2 (quit) both open the confirm dialog, state 21, where fire
		// answers yes.
		choose(1);
		phone.waitFor("the confirm dialog", 2000, () -> phone.state() == 21);
		phone.press(Phone.FIRE);
		phone.waitFor("the fuel prompt of the same track", 5000, () -> phone.state() == 13);
		phone.waitFor("the track to load", 5000, () -> ((Number) phone.get("loadStage")).intValue() == 0);
		startRace(phone);
		phone.press(Phone.RSK);
		phone.waitFor("the pause menu", 2000, () -> phone.state() == 2);
		choose(2);
		phone.waitFor("the confirm dialog", 2000, () -> phone.state() == 21);
		phone.press(Phone.FIRE);
		phone.waitFor("the main menu", 5000, () -> phone.state() == 1);
	}

	/** Hides the game, as the phone does when another app takes the screen; returns the canvas. */
	static Object hide(Phone phone) throws Exception {
		// The canvas is kept in M's field screen on the controller, read by reflection.
		java.lang.reflect.Field screen = phone.cls("M").getDeclaredField("screen");
		screen.setAccessible(true);
		Object view = screen.get(phone.get("controller"));
		phone.cls("GameView").getMethod("hideNotify").invoke(view);
		// State 19 is the system pause that hideNotify enters.
		phone.waitFor("the system pause", 2000, () -> phone.state() == 19);
		return view;
	}

	private void hideAndShow() throws Exception {
		// showNotify from the system pause returns to the pause menu during a race, and opens the
		// editor menu in the editor.
		phone.cls("GameView").getMethod("showNotify").invoke(hide(phone));
	}

	@Test
	public void hidingTheGamePausesTheRaceAndShowingItReturns() throws Exception {
		phone = toRace();
		hideAndShow();
		phone.waitFor("the pause menu", 2000, () -> phone.state() == 2);
	}

	@Test
	public void hidingTheEditorOpensItsMenu() throws Exception {
		phone = MenuTest.toMenu(Phone.RSK);
		phone.press(Phone.DOWN);
		// Down, then states 5 and 3, open the slot list and then the editor on the first slot.
		next(phone, 5, 3);
		hideAndShow();
		phone.waitFor("the editor menu", 2000, () -> phone.state() == 3 && ((Number) phone.get("editorState")).intValue() == 1);
	}
}
