/*
 * Exercises the track editor through key presses and through direct reflective calls to GameView's
 * private static methods. call finds a method by name and argument count and invokes it with no
 * receiver, so it reaches only static methods. map, setTile and cursorCell read and write the tile
 * map, where each tile number is stored as tile − 128 in a byte. The tests cover saving to a slot
 * and deleting it after a restart, the placing keys, and saving and racing a valid track with its
 * own lap record. They also cover the track check's fault codes and the map record's encode and
 * decode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/** The track editor: slots, placing, saving with the track check, and the map record format. */
public class EditorTest {
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) phone.stop();
	}

	/**
	 * Takes the first declared method with this name and parameter count, so same-arity overloads
	 * are not told apart. Boxed arguments fill primitive parameters by unboxing in invoke.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method m : phone.cls("GameView").getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new AssertionError("no method " + name);
	}

	private byte[] map() {
		return (byte[]) phone.get("tileMap");
	}

	/**
	 * Tile numbers run 0 to 255 and are shifted down by 128 to fit a signed byte, so tile 253 is
	 * stored as 125. The last cellIndex argument selects the layer: 0 here, and 2 for the bridge
	 * deck.
	 */
	private void setTile(int x, int y, int tile) throws Exception {
		map()[(Integer) call("cellIndex", x, y, 0)] = (byte) (tile - 128);
	}

	@Test
	public void savedTrackIsKeptInItsSlotAfterARestartAndCanBeDeleted() {
		phone = MenuTest.toMenu(Phone.RSK);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("the slot list", 2000, () -> phone.state() == 5);
		phone.press(Phone.FIRE);
		phone.waitFor("the editor", 3000, () -> phone.state() == 3);
		// Fire places the first piece, a start piece as the next test's one-start notice shows.
		// The editor menu's third row then opens the name entry.
		phone.press(Phone.FIRE);
		phone.press(Phone.RSK);
		phone.waitFor("the editor menu", 2000, () -> ((Number) phone.get("editorState")).intValue() == 1);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("the name entry", 2000, () -> ((Number) phone.get("notice")).intValue() == 8);
		phone.press(Phone.LSK);
		// The left soft key confirms the name. A lone start is not a loop, so saveData[0] becomes
		// -1, marking the slot as invalid.
		phone.waitFor("the track check's answer", 2000, () -> ((Number) phone.get("notice")).intValue() == 6);
		assertEquals("a lone start piece is saved as an invalid track", -1, ((byte[]) phone.get("saveData"))[0]);
		phone = phone.restart();
		// Read straight after restart, so the value comes from the record store the restarted game
		// reads back.
		assertEquals(-1, ((byte[]) phone.get("saveData"))[0]);

		phone.waitFor("the sound question", 15000, () -> ((Number) phone.get("subState")).intValue() == 3);
		phone.press(Phone.RSK);
		phone.waitFor("the main menu", 3000, () -> phone.state() == 1);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("the slot list", 2000, () -> phone.state() == 5);
		// In the slot list, the right soft key opens a menu whose second row deletes the slot. The
		// wait ends once saveData[0] is cleared to 0.
		phone.press(Phone.RSK);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("the slot to be deleted", 2000, () -> ((byte[]) phone.get("saveData"))[0] == 0);
	}

	private void toEditor() {
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("the slot list", 2000, () -> phone.state() == 5);
		phone.press(Phone.FIRE);
		phone.waitFor("the editor", 3000, () -> phone.state() == 3);
	}

	private void editorMenu(int row) {
		phone.press(Phone.RSK);
		phone.waitFor("the editor menu", 2000, () -> ((Number) phone.get("editorState")).intValue() == 1);
		for (int i = 0; i < row; i++) phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
	}

	private int at(String field) {
		return ((Number) phone.get(field)).intValue();
	}

	private int cursorCell() throws Exception {
		// Adds 128 back, so the value is the tile number. Values 253 and up count as an empty cell
		// in the assertions below.
		return map()[(Integer) call("cellIndex", at("cursorX"), at("cursorY"), 0)] + 128;
	}

	@Test
	public void editingKeysPlaceRotateEraseAndRefuseASecondStart() throws Exception {
		phone = MenuTest.toMenu(Phone.RSK);
		toEditor();
		// Places a start piece, moves six cells left and tries another. The game refuses it,
		// showing notice 0 while editorState is 3.
		phone.press(Phone.FIRE);
		for (int i = 0; i < 6; i++) phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.waitFor("the one-start notice", 2000, () -> at("editorState") == 3 && at("notice") == 0);
		phone.press(Phone.LSK);
		// Key 3 steps the piece kind forward and key 9 the rotation. From the start kind, two
		// presses of 3 reach kind 2, and one press of 9 gives rotation 1.
		phone.press('3');
		phone.press('3');
		phone.press('9');
		assertEquals("piece kind", 2, at("pieceKind"));
		assertEquals("rotation", 1, at("pieceRotation"));
		phone.press(Phone.FIRE);
		assertTrue("a piece is placed", cursorCell() < 253);
		// Key 1 steps the kind backward with wraparound: from 2, three presses give 1, then 0,
		// then 12, the eraser. The kinds therefore run 0 to 12, thirteen in all.
		for (int i = 0; i < 3; i++) phone.press('1');
		assertEquals("the eraser", 12, at("pieceKind"));
		phone.press(Phone.FIRE);
		assertTrue("the piece is removed", cursorCell() >= 253);
		// Eleven forward presses from 12 wrap past 0 to 10: (12 + 11) mod 13 = 10.
		for (int i = 0; i < 11; i++) phone.press('3');
		assertEquals("the bridge deck", 10, at("pieceKind"));
		phone.press(Phone.FIRE);
		assertTrue("a deck goes on the upper layer", map()[(Integer) call("cellIndex", at("cursorX"), at("cursorY"), 2)] + 128 < 253);
		// Star followed by 3 moves trackColor on to the next colour, 1.
		phone.press(Phone.STAR);
		phone.press('3');
		assertEquals("the next background colour", 1, at("trackColor"));
		// Row 1 of the editor menu heads for the slot list. With unsaved changes, notice 1 asks
		// first, and the right soft key carries on to the slot list.
		editorMenu(1);
		phone.waitFor("save changes first?", 2000, () -> at("notice") == 1);
		phone.press(Phone.RSK);
		phone.waitFor("the slot list", 2000, () -> at("editorState") == 2);
	}

	@Test
	public void aValidSavedTrackIsListedAndRaced() throws Exception {
		phone = MenuTest.toMenu(Phone.RSK);
		toEditor();
		// Loads built-in track 1 straight into the editor's map, giving a valid loop to save
		// without placing pieces by key.
		call("loadTrack", 1);
		editorMenu(2);
		phone.waitFor("the name entry", 2000, () -> ((Number) phone.get("notice")).intValue() == 8);
		phone.press(Phone.LSK);
		phone.waitFor("saved", 2000, () -> ((Number) phone.get("notice")).intValue() == 2);
		// A positive first byte marks a valid track in the slot, against -1 for an invalid one.
		assertTrue("the slot holds a valid track", ((byte[]) phone.get("saveData"))[0] > 0);
		phone.press(Phone.LSK);
		editorMenu(4);
		phone.waitFor("the main menu", 3000, () -> phone.state() == 1);
		// Row 4 of the editor menu returns to the main menu. Play and states 9, 6 and 5 then reach
		// a list where the saved track is ten rows down.
		PauseTest.next(phone, 9, 6, 5);
		for (int i = 0; i < 10; i++) phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("the laps", 5000, () -> phone.state() == 14);
		phone.press(Phone.FIRE);
		phone.waitFor("the fuel prompt", 5000, () -> phone.state() == 13);
		phone.waitFor("the track to load", 5000, () -> ((Number) phone.get("loadStage")).intValue() == 0);
		PauseTest.startRace(phone);
		// Each cell has four layer bytes, so a 16×16 map is 1024 bytes, against 512 for the 16×8
		// first track.
		assertEquals("the saved 16x16 track, not the 16x8 first track", 16 * 16 * 4, map().length);
		((int[]) phone.get("carLapTime"))[0] = 500;
		// With car 0's lap time forced to 500, lapFinished stores it as the raced track's best.
		// readInt reads a four-byte int: offset 5 is the first slot's record, and offset 395 is
		// built-in track 0's, which keeps Integer.MAX_VALUE.
		call("lapFinished");
		assertEquals("the lap is the saved track's best", 500, (int) (Integer) call("readInt", phone.get("saveData"), 5));
		assertEquals("track 0 keeps its own", Integer.MAX_VALUE, (int) (Integer) call("readInt", phone.get("saveData"), 395));
	}

	@Test
	public void trackCheckFindsEachFaultAndMapsSurviveARecord() throws Exception {
		// Stops at the first screen, so the map methods run on a started game with nothing else
		// using the map.
		phone = Phone.start();
		phone.waitFor("the first screen", 10000, () -> phone.state() == 0);
		assertTrue((Boolean) call("loadTrack", 0));
		// validateTrack returns -1 for a valid track and a fault code otherwise: below, 7 means a
		// piece off the loop, 6 a gap and 5 no start.
		assertEquals("built-in track 0 is a valid loop", (byte) -1, call("validateTrack"));

		byte[] record = new byte[1024];
		// encodeChunk returns the record's length. initMap then replaces the map and loadChunk
		// reads it back, so the byte-for-byte compare proves the round trip.
		int length = (Integer) call("encodeChunk", 0, record, 0);
		byte[] before = map().clone();
		call("initMap", 2, 2, 4);
		assertTrue((Boolean) call("loadChunk", 0, record, 0));
		assertTrue(length > 0);
		assertArrayEquals("a map read back from its record is the same map", before, map());
		// Encoding chunk 1 into the same buffer returns 2 × length, the end of the second record,
		// which loadChunk must find by skipping the first.
		assertEquals("a second chunk goes after the first", 2 * length, (int) (Integer) call("encodeChunk", 1, record, 0));
		assertTrue("and is found past it", (Boolean) call("loadChunk", 1, record, 0));

		// decodeIndex sets curX and curY from the start cell's map index.
		int[] start = (int[]) call("findStartCells");
		call("decodeIndex", start[0]);
		int sx = (Integer) phone.get("curX"), sy = (Integer) phone.get("curY");
		// Scans layer 0 of each cell, four bytes apart, for the first empty cell (tile 253 or
		// more). The index is then split into x and y for a 16-wide map.
		int free = 0;
		while (map()[free * 4] + 128 < 253) free++;
		// Tile 13 in an empty cell gives a piece that the loop does not reach.
		setTile(free % 16, free / 16, 13);
		assertEquals("a piece off the loop", (byte) 7, call("validateTrack"));

		// Empties the stray cell again, then empties the cell two to the right of the start to
		// break the loop.
		setTile(free % 16, free / 16, 253);
		setTile(sx + 2, sy, 253);
		assertEquals("a gap in the loop", (byte) 6, call("validateTrack"));

		// Reloads track 0 and blanks every byte whose tile has category 0, removing the start
		// while leaving the rest of the track.
		call("loadTrack", 0);
		for (int i = 0; i < map().length; i++)
			if ((Byte) call("categoryOf", map()[i] + 128) == 0) map()[i] = (byte) (253 - 128);
		assertEquals("no start piece", (byte) 5, call("validateTrack"));
	}
}
