/*
 * Checks the shared ResourceManager's text wrapping, random range and sounds, and TextUtils.split,
 * with the resources read from the emulated MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public final class ResourceManagerTest {

	private static ResourceManager resources() throws Exception {
		return (ResourceManager) Emulator.read( Emulator.midlet(), "resources" );
	}

	@Test
	public final void wrapKeepsEachLineWithinTheWidthAndTheTextsOwnBreaks() throws Exception {
		GameFont font = resources().font;
		String text = (String) Emulator.read( Emulator.game, "instructions" );
		String wrapped = font.wrap( text, 130 );

		// With every break turned back into a space both texts match, so wrap changed only spaces
		// into breaks and dropped or added no words.
		assertEquals( text.replace( '\n', ' ' ), wrapped.replace( '\n', ' ' ));
		// The text's own blank line survives as two breaks in a row.
		assertTrue( wrapped, wrapped.contains( "get.\n\nPress Any Key to Start" ));
		String[] lines = TextUtils.split( "\n", wrapped );
		assertTrue( lines.length > 4 );
		for( String line : lines ) {
			assertTrue( line, font.stringWidth( line ) <= 130 );
		}
	}

	@Test
	public final void splitKeepsEmptyPieces() {
		assertArrayEquals( new String[] { "a", "", "b", "" }, TextUtils.split( "\n", "a\n\nb\n" ));
	}

	@Test
	public final void randomGivesEveryValueFromZeroToBelowN() throws Exception {
		boolean[] seen = new boolean[6];
		for( int i = 0; i < 1000; i++ ) {
			// A value of 6 or more would overflow the array and fail the test, and 1000 draws
			// should hit each of the six values.
			seen[resources().random( 6 )] = true;
		}
		assertArrayEquals( new boolean[] { true, true, true, true, true, true }, seen );
	}

	@Test
	public final void soundsComeFromWavResourcesAndAPlayerThatFailsLetsTheGameGoOn() throws Exception {
		for( String name : new String[] { "boing", "bark", "fanfare" } ) {
			// getAudioFileFormat throws if the resource is missing or not readable audio, while
			// playSound only logs a player it can't make or start.
			AudioSystem.getAudioFileFormat( getClass().getResource( "/sounds/" + name + ".wav" ));
			resources().playSound( name );
		}
	}
}
