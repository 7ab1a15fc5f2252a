/*
 * Checks championship scoring and saving by driving the game through Phone. The first test wins a
 * race with the star-key shortcut and checks points, standings and the saved next race. It then
 * restarts on the same record store and resumes the championship. The second test seeds the save
 * record at the last race and checks that finishing it clears the record. Both tests reach the
 * championship entry through toChampionship and use PauseTest's helpers for the race set-up.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Championship points, standings, progress saved and resumed after a restart. */
public class ChampionshipTest {
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) phone.stop();
	}

	/**
	 * Expects the main menu on its first row. Fire opens the mode select and two downs reach the
	 * championship row, leaving the caller to press fire.
	 */
	private void toChampionship() {
		phone.press(Phone.FIRE);
		phone.waitFor("the mode select", 5000, () -> phone.state() == 9);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
	}

	@Test
	public void aWonRaceScoresAndTheNextRaceIsResumedAfterARestart() {
		phone = MenuTest.toMenu(Phone.RSK);
		// Three downs and fire set the difficulty to 2, as asserted below. Three ups then bring
		// the selection back to the first row, so toChampionship starts where it expects.
		for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals("the second difficulty", 2, ((Number) phone.get("difficulty")).intValue());
		for (int i = 0; i < 3; i++) phone.press(Phone.UP);
		toChampionship();
		PauseTest.next(phone, 6, 14, 13);
		PauseTest.startRace(phone);
		// With cheatUnlocked set, the star key ends the race at once, well inside the 20 s wait
		// for the results.
		phone.set("cheatUnlocked", true);
		phone.press(Phone.STAR);
		phone.waitFor("the results", 20000, () -> phone.state() == 10);
		for (int i = 0; i < 3; i++) phone.press(Phone.FIRE);
		phone.waitFor("the next race's fuel prompt", 5000, () -> phone.state() == 13);
		int[] points = (int[]) phone.get("carPoints");
		assertEquals("the winner gets 14 points", 14, points[0]);
		assertEquals("the standings put the leader first", 0, ((byte[]) phone.get("carOrder"))[0]);
		// Byte 380 of the save record holds the index of the next championship race: it is 1 after
		// winning race 0.
		assertEquals("the next race is saved", 1, ((byte[]) phone.get("saveData"))[380]);

		// restart keeps the record store, so the resumed values below can only come from the save.
		// The intro and the sound question run again before the menu.
		phone = phone.restart();
		phone.waitFor("the sound question", 15000, () -> ((Number) phone.get("subState")).intValue() == 3);
		phone.press(Phone.RSK);
		phone.waitFor("the main menu", 3000, () -> phone.state() == 1);
		toChampionship();
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.waitFor("the resumed race's fuel prompt", 5000, () -> phone.state() == 13);
		phone.waitFor("the track to load", 5000, () -> ((Number) phone.get("loadStage")).intValue() == 0);
		assertEquals("the second track", 1, ((Number) phone.get("currentLevel")).intValue());
		assertEquals("the saved points", 14, ((int[]) phone.get("carPoints"))[0]);
		// 1647 is the rival limit this test expects at difficulty 2, showing that the difficulty
		// came back with the save.
		assertEquals("the rivals of the saved difficulty", 1647, ((int[]) phone.get("speedLimits"))[1]);
	}

	@Test
	public void afterTheTenthRaceTheChampionshipEndsAndIsNoLongerSaved() {
		phone = MenuTest.toMenu(Phone.RSK);
		((byte[]) phone.get("saveData"))[380] = 9;
		((byte[]) phone.get("saveData"))[381] = 6;
		// Byte 380 was seeded to 9, so the tenth track is the one resumed; byte 381 was also
		// seeded, to 6, before entering the championship.
		toChampionship();
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.waitFor("the last race's fuel prompt", 5000, () -> phone.state() == 13);
		phone.waitFor("the track to load", 5000, () -> ((Number) phone.get("loadStage")).intValue() == 0);
		assertEquals("the tenth track", 9, ((Number) phone.get("currentLevel")).intValue());
		PauseTest.startRace(phone);
		phone.set("cheatUnlocked", true);
		phone.press(Phone.STAR);
		phone.waitFor("the results", 20000, () -> phone.state() == 10);
		// Four fire presses, one more than after a middle race, take the results through to the
		// main menu once the championship is over.
		for (int i = 0; i < 4; i++) phone.press(Phone.FIRE);
		phone.waitFor("back to the main menu", 5000, () -> phone.state() == 1);
		assertEquals("no championship left to resume", 0, ((byte[]) phone.get("saveData"))[380]);
	}
}
