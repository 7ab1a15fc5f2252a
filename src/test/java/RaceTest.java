/*
 * Drives races through key presses and the game's static fields. The tests cover a single race
 * with a self-driving rival and a lane change, stepping back through the set-up screens, a spin
 * from full throttle, and a pit stop. They also cover the lap record surviving a restart, the map
 * buffer's scroll, and a full time trial to the results. Car data lives in static arrays indexed
 * by car, with index 0 the player, and car reads that entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A time trial: driving with fire held, fuel, and the finish with its results. */
public class RaceTest {
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) phone.stop();
	}

	private int car(String field) {
		return ((int[]) phone.get(field))[0];
	}

	@Test
	public void inASingleRaceTheRivalDrivesItselfAndALaneChangeIsTaken() {
		// Fire then down pick the single race at the mode select. States 6, 15, 5, 14 and 13
		// follow up to the fuel prompt.
		phone = MenuTest.toMenu(Phone.RSK);
		phone.press(Phone.FIRE);
		phone.waitFor("the mode select", 5000, () -> phone.state() == 9);
		phone.press(Phone.DOWN);
		PauseTest.next(phone, 6, 15, 5, 14, 13);
		PauseTest.startRace(phone);
		assertEquals("the player and one rival", 2, ((Number) phone.get("placedCars")).intValue());
		// The rival's cell is recorded before waiting, so a change shows it moving with no key
		// held for it.
		int x = ((int[]) phone.get("carCellX"))[1], y = ((int[]) phone.get("carCellY"))[1];
		phone.waitFor("the rival to drive on", 10000, () -> ((int[]) phone.get("carCellX"))[1] != x || ((int[]) phone.get("carCellY"))[1] != y);
		phone.keyDown(Phone.FIRE);
		// Bit 2 of pathFlags shows the lane-change icon. Fire is let go first, so the left press
		// alone asks for the change.
		phone.waitFor("the lane-change icon", 20000, () -> (((Number) phone.get("pathFlags")).intValue() & 2) != 0);
		phone.keyUp(Phone.FIRE);
		phone.press(Phone.LEFT);
		assertTrue("the lane change is asked for", ((boolean[]) phone.get("carLaneChange"))[0]);
		phone.keyDown(Phone.FIRE);
		// carLaneChange[0] clears once the car has made the change, which needs it driving on.
		phone.waitFor("the change to be made", 10000, () -> !((boolean[]) phone.get("carLaneChange"))[0]);
		phone.keyUp(Phone.FIRE);
	}

	@Test
	public void theRightSoftKeyStepsBackThroughTheSetUp() {
		phone = MenuTest.toMenu(Phone.RSK);
		phone.press(Phone.FIRE);
		phone.waitFor("the mode select", 5000, () -> phone.state() == 9);
		phone.press(Phone.DOWN);
		PauseTest.next(phone, 6, 15, 5, 14);
		// Each right soft key steps one screen back: from the laps screen, 14, through 5, 15, 6
		// and 9 to the main menu, 1.
		for (int back : new int[] { 5, 15, 6, 9, 1 }) {
			phone.press(Phone.RSK);
			phone.waitFor("back to state " + back, 5000, () -> phone.state() == back);
			phone.waitFor("the screen to settle", 5000, () -> ((Number) phone.get("loadStage")).intValue() == 0);
		}
	}

	@Test
	public void fullThrottleIntoACurveSpinsTheCarOff() {
		phone = PauseTest.toRace();
		phone.keyDown(Phone.FIRE);
		// carState 1 marks a spin; holding fire from the start carries the car into a curve too
		// fast.
		phone.waitFor("a spin", 30000, () -> ((byte[]) phone.get("carState"))[0] == 1);
		phone.keyUp(Phone.FIRE);
	}

	@Test
	public void aPitRequestRefillsTheTankAndTheLapCountsThroughThePitLane() {
		phone = PauseTest.toRace();
		phone.keyDown(Phone.FIRE);
		// Bit 4 of pathFlags is the pit icon. pitCar becomes 0, the player's index, once the
		// player is in the pit lane.
		phone.waitFor("the pit icon", 40000, () -> (((Number) phone.get("pathFlags")).intValue() & 4) != 0);
		phone.keyUp(Phone.FIRE);
		phone.press(Phone.LEFT);
		assertTrue("the pit is asked for", ((boolean[]) phone.get("carPitRequest"))[0]);
		phone.keyDown(Phone.FIRE);
		phone.waitFor("the pit lane", 20000, () -> ((Number) phone.get("pitCar")).intValue() == 0);
		phone.keyUp(Phone.FIRE);
		int fuel = car("carFuel");
		// Fuel is read on reaching the pit lane, so a higher level with the car standing still
		// shows the refill at the box.
		phone.waitFor("the tank to refill at the box", 20000, () -> car("carFuel") > fuel && car("carSpeed") == 0);
		phone.keyDown(Phone.FIRE);
		// The lap count reaches 1 only after the line, showing that a lap through the pit lane is
		// counted.
		phone.waitFor("the lap to count past the line", 20000, () -> ((byte[]) phone.get("carLap"))[0] == 1);
		phone.keyUp(Phone.FIRE);
	}

	@Test
	public void aFasterLapIsTheTracksRecordAfterARestart() throws Exception {
		phone = PauseTest.toRace();
		((int[]) phone.get("carLapTime"))[0] = 500;
		// A forced 500 lap is a new record and sets newRecord; the later 700 lap is slower and
		// must not replace it.
		java.lang.reflect.Method lapDone = phone.cls("GameView").getDeclaredMethod("lapFinished");
		lapDone.setAccessible(true);
		lapDone.invoke(null);
		assertTrue("the record flashes", (Boolean) phone.get("newRecord"));
		((int[]) phone.get("carLapTime"))[0] = 700;
		lapDone.invoke(null);
		phone = phone.restart();
		byte[] save = (byte[]) phone.get("saveData");
		// Bytes 395 to 398 hold track 0's best lap as a big-endian int. Each byte is masked with
		// 255 to drop its sign: 500 is 0, 0, 1, 244.
		assertEquals("track 0's best lap", 500, (save[395] & 255) << 24 | (save[396] & 255) << 16 | (save[397] & 255) << 8 | save[398] & 255);
	}

	/** scrollBuffer, in the system pause where nothing else draws: down three rows, then up. */
	@Test
	public void aScrolledRowStripSpansTheBufferAndTheOriginMovesByTheRows() throws Exception {
		// The system pause keeps anything else from drawing, so the buffer fields reflect only
		// these calls.
		phone = PauseTest.toRace();
		PauseTest.hide(phone);
		Class<?> view = phone.cls("GameView");
		view.getMethod("resetBuffer").invoke(null);
		java.lang.reflect.Method scroll = view.getDeclaredMethod("scrollBuffer", int.class, int.class);
		scroll.setAccessible(true);
		Object buffer = phone.get("mapBuffer");
		int width = (Integer) buffer.getClass().getMethod("getWidth").invoke(buffer);
		// After resetBuffer, scrolling 3 rows down moves the origin to 3 and 3 rows up brings it
		// back to 0. Each time, the redrawn strip spans the full buffer width and is 3 rows high.
		for (int[] step : new int[][] { { 3, 3 }, { -3, 0 } }) {
			scroll.invoke(null, 0, step[0]);
			assertEquals("the buffer origin", step[1], phone.get("bufferScrollY"));
			assertEquals("the row strip's width", width, phone.get("rowWidth"));
			assertEquals("the row strip's height", 3, phone.get("rowHeight"));
		}
	}

	@Test
	public void holdingFireDrivesRoundTheTrackUsingFuelUntilTheFinish() throws Exception {
		phone = PauseTest.toRace();
		// Cell and fuel are read before fire is held, so both movement and fuel use show against
		// the standing start.
		int x = car("carCellX"), y = car("carCellY"), fuel = car("carFuel");
		phone.keyDown(Phone.FIRE);
		phone.waitFor("the car to change cells", 5000, () -> car("carCellX") != x || car("carCellY") != y);
		phone.waitFor("fuel to run down", 5000, () -> car("carFuel") < fuel);
		phone.keyUp(Phone.FIRE);
		phone.set("cheatUnlocked", true);
		// With cheatUnlocked set, star ends the race: state 8 is the finish and state 10 the
		// results.
		phone.press(Phone.STAR);
		phone.waitFor("the finish", 5000, () -> phone.state() == 8);
		phone.waitFor("the results", 20000, () -> phone.state() == 10);
		// The player's lap counter equals lapCount once the results are shown.
		assertEquals("the last lap is reached", phone.get("lapCount"), (int) ((byte[]) phone.get("carLap"))[0]);
	}
}
