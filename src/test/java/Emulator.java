import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

//	Starts MobilePet once in MicroEmulator's headless mode inside the test JVM, with debug.jad's suite
//	properties (Debug and GC-Enabled on), and drives it as the emulator does: the main screen's
//	command, and key codes of the emulator's default device.
final class Emulator {

	static final int			UP			= -1, DOWN = -2, LEFT = -3, FIRE = -5, LEFT_SOFT = -6;

	static MobilePet			midlet;
	static Displayable			firstScreen;
	static StrengthGameCanvas	game;

	static synchronized MobilePet midlet() throws Exception {
		if( midlet == null ) {
			Thread emulator = new Thread( () -> Headless.main( new String[] { "--appclassloader", "system", "MobilePet",
					"--propertiesjad", "src/test/resources/debug.jad" } ) );
			emulator.setDaemon( true );
			emulator.start();
			//	Display.getDisplay makes a Display when the MIDlet has none yet, so it is asked only
			//	once the MIDlet's own call has made one
			waitFor( "the MIDlet's display", () -> MIDletBridge.getCurrentMIDlet() != null
					&& MIDletBridge.getMIDletAccess( MIDletBridge.getCurrentMIDlet() ).getDisplayAccess() != null );
			midlet = (MobilePet) MIDletBridge.getCurrentMIDlet();
			waitFor( "the MIDlet's first screen", () -> current() != null );
			firstScreen = current();
			game = (StrengthGameCanvas) read( midlet, "strengthGame" );
		}
		return midlet;
	}

	static Displayable current() {
		return Display.getDisplay( midlet ).getCurrent();
	}

	//	selects "Exercise Time" on the main screen and waits for the game's title screen
	static StrengthGameCanvas openGame() throws Exception {
		midlet().commandAction( (Command) read( midlet, "exerciseCommand" ), current() );
		waitFor( "the game's canvas", () -> current() == game );
		waitForState( "STATE_TITLE" );
		return game;
	}

	//	from the title through the instructions, with a new game until the target is a wanted one,
	//	and the prepare screen to the power phase of the first attempt
	static void playToPower( IntPredicate wantedTarget ) throws Exception {
		do {
			openGame();
			press( FIRE );
		} while( !wantedTarget.test( gameInt( "targetDistance" )));
		press( FIRE );
		waitForState( "STATE_POWER" );
	}

	//	presses FIRE just after the power bar moves to a wanted value, long before its next move
	static void fireAtPowerBar( IntPredicate wanted ) throws Exception {
		int[] last = { gameInt( "powerBar" ) };
		waitFor( "the power bar", () -> {
			int bar = gameInt( "powerBar" );
			boolean moved = bar != last[0];
			last[0] = bar;
			return moved && wanted.test( bar );
		} );
		press( FIRE );
	}

	//	from the power phase, a throw at the lowest elevation with a wanted power bar, to the landed screen
	static void throwFlat( IntPredicate wantedBar ) throws Exception {
		fireAtPowerBar( wantedBar );
		game.keyPressed( DOWN );
		waitFor( "the lowest elevation", () -> gameInt( "angleIndex" ) == 180 );
		game.keyReleased( DOWN );
		press( FIRE );
		waitForState( "STATE_LANDED" );
	}

	//	every attempt thrown flat at a low power, so that the view never scrolls, to the results
	static void playToResults() throws Exception {
		while( !inState( "STATE_RESULTS" )) {
			throwFlat( bar -> bar <= 20 );
			press( FIRE );
		}
		waitForState( "STATE_RESULTS" );
	}

	static void press( int key ) {
		game.keyPressed( key );
		game.keyReleased( key );
	}

	static Object read( Object owner, String name ) throws Exception {
		Field field = owner.getClass().getDeclaredField( name );
		field.setAccessible( true );
		return field.get( owner );
	}

	static int gameInt( String name ) throws Exception {
		return ((Integer) read( game, name )).intValue();
	}

	static boolean inState( String stateName ) throws Exception {
		return gameInt( "state" ) == gameInt( stateName );
	}

	//	waits for the state, then paints the screen, so that a screen that can't paint fails the test
	static void waitForState( String stateName ) throws Exception {
		waitFor( stateName, () -> inState( stateName ));
		game.paint( Image.createImage( game.getWidth(), game.getHeight() ).getGraphics() );
	}

	static void waitFor( String what, Callable<Boolean> condition ) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while( !condition.call() ) {
			if( System.currentTimeMillis() > end ) {
				fail( "timed out waiting for " + what );
			}
			Thread.sleep( 1 );
		}
	}
}
