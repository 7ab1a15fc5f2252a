/*
 * Starts the game in the emulator and checks that it reaches the first screen, gameState 0, within
 * ten seconds with its game loop running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartupTest {
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) phone.stop();
	}

	@Test
	public void reachesTheFirstScreen() {
		phone = Phone.start();
		phone.waitFor("the first screen", 10000, () -> phone.state() == 0);
		assertEquals(0, phone.state());
		assertTrue((Boolean) phone.get("running"));
	}
}
