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
	public void holdingFireDrivesRoundTheTrackUsingFuelUntilTheFinish() throws Exception {
		phone = PauseTest.toRace();
		int x = car("carPosX"), y = car("carPosY"), fuel = car("carScore");
		phone.keyDown(Phone.FIRE);
		phone.waitFor("the car to change cells", 5000, () -> car("carPosX") != x || car("carPosY") != y);
		phone.waitFor("fuel to run down", 5000, () -> car("carScore") < fuel);
		phone.keyUp(Phone.FIRE);
		phone.set("editorActive", true);
		phone.press(Phone.STAR);
		phone.waitFor("the finish", 5000, () -> phone.state() == 8);
		phone.waitFor("the results", 20000, () -> phone.state() == 10);
		assertEquals("the last lap is reached", phone.get("maxLevel"), (int) ((byte[]) phone.get("pieceKind"))[0]);
	}
}
