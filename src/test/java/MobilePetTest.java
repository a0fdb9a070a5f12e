/*
 * Tests the main screen's way into and out of the game through Emulator's shared MIDlet. One test
 * checks that the first screen is the form, and that leaving the game with the left soft key
 * purges it and clears its thread. The other captures System.out while the game is opened and
 * left, looks for the debug log's load and purge lines, and compares the JVM's collection counts
 * before and after to show the collector ran.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import org.junit.Test;

public final class MobilePetTest {

	@Test
	public final void startShowsTheMainScreenWhoseCommandOpensTheGame() throws Exception {
		MobilePet midlet = Emulator.midlet();
		assertSame( Emulator.read( midlet, "mainScreen" ), Emulator.firstScreen );

		StrengthGameCanvas game = Emulator.openGame();
		assertFalse( game.isPurged() );

		Emulator.press( Emulator.LEFT_SOFT );
		Emulator.waitFor( "the main screen", () -> Emulator.current() == Emulator.firstScreen );
		assertTrue( game.isPurged() );
		assertNull( Emulator.read( game, "gameThread" ));
	}

	@Test
	public final void suitePropertiesTurnOnTheDebugLogAndTheCollector() throws Exception {
		Emulator.midlet();
		// The MIDlet is shared by every test, so the game may still be showing from an earlier
		// one; the key press leaves it first, so openGame starts from the form.
		Emulator.press( Emulator.LEFT_SOFT );
		// Counted before the game is opened, so only collections during the open and leave below
		// can raise the count checked at the end.
		long collections = collections();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut( new PrintStream( log, true ));
		try {
			Emulator.openGame();
			Emulator.press( Emulator.LEFT_SOFT );
		}
		finally {
			// Restored in finally, so a failing openGame does not leave later tests writing into
			// the buffer.
			System.setOut( out );
		}

		assertTrue( log.toString(), log.toString().contains( "StrengthGameCanvas.loadResources(): Resources loaded." ));
		assertTrue( log.toString(), log.toString().contains( "StrengthGameCanvas.purgeResources(): Resources purged." ));
		assertTrue( collections() > collections );
	}

	private static long collections() {
		long count = 0;
		// The JVM can run several collectors, so their counts are summed to catch a collection by
		// any of them.
		for( GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans() ) {
			count += collector.getCollectionCount();
		}
		return count;
	}
}
