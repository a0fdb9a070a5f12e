/*
 * Tests how leaving the game changes the shared PetProfile. A full game adds its accuracy to
 * exercise and twice that to money, and the form then shows the new counts. Leaving from the title
 * or while a ball is in flight adds nothing. An "extra ball" item raises the attempts from 3 to 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public final class PetProfileTest {

	@Test
	public final void leavingTheResultsRewardsThePetWithTheGamesAccuracy() throws Exception {
		PetProfile profile = (PetProfile) Emulator.read( Emulator.midlet(), "profile" );
		//	a near target, so that even four short throws keep the accuracy above 0
		Emulator.playToPower( target -> target < 700 );
		Emulator.playToResults();
		// The average miss per attempt is scaled so that a miss of 1000 costs all 100 points; with
		// a score of 901 over 3 attempts, 901 / 3 = 300, 300 * 100 / 1000 = 30, and the accuracy
		// is 70.
		int accuracy = 100 - ( Emulator.gameInt( "score" ) / Emulator.gameInt( "maxAttempts" )) * 100 / 1000;
		assertTrue( accuracy > 0 );
		int money = profile.getMoney();
		int exercise = profile.getExercise();

		Emulator.press( Emulator.LEFT_SOFT );
		Emulator.waitFor( "the main screen", () -> Emulator.current() == Emulator.firstScreen );
		// The expected counts are taken just before leaving, so rewards from earlier tests on the
		// shared profile don't matter.
		assertEquals( exercise + accuracy, profile.getExercise() );
		assertEquals( money + accuracy * 2, profile.getMoney() );
		Form mainScreen = (Form) Emulator.current();
		// Item 0 is money and item 1 is exercise, the order in which startApp appends them.
		assertEquals( Integer.toString( money + accuracy * 2 ), ((StringItem) mainScreen.get( 0 )).getText() );
		assertEquals( Integer.toString( exercise + accuracy ), ((StringItem) mainScreen.get( 1 )).getText() );
	}

	@Test
	public final void leavingFromTheTitleOrMidThrowGrantsNothing() throws Exception {
		PetProfile profile = (PetProfile) Emulator.read( Emulator.midlet(), "profile" );
		int money = profile.getMoney();
		int exercise = profile.getExercise();

		Emulator.openGame();
		// Leaves from the title screen; playToPower then opens a fresh game.
		Emulator.press( Emulator.LEFT_SOFT );
		Emulator.playToPower( target -> true );
		// The first FIRE sets the power and the second throws, so the ball is in flight when the
		// left soft key is pressed.
		Emulator.press( Emulator.FIRE );
		Emulator.press( Emulator.FIRE );
		Emulator.waitForState( "STATE_FLYING" );
		Emulator.press( Emulator.LEFT_SOFT );

		assertEquals( money, profile.getMoney() );
		assertEquals( exercise, profile.getExercise() );
	}

	@Test
	public final void anExtraBallAllowsAFourthAttempt() throws Exception {
		PetProfile profile = (PetProfile) Emulator.read( Emulator.midlet(), "profile" );
		Emulator.openGame();
		assertEquals( 3, Emulator.gameInt( "maxAttempts" ));

		// The item is added after this game opened, and maxAttempts becomes 4 only once
		// playToPower has opened a new game.
		profile.addItem( "extra ball" );
		Emulator.playToPower( target -> target < 700 );
		assertEquals( 4, Emulator.gameInt( "maxAttempts" ));

		//	the reward averages the misses over the four attempts
		Emulator.playToResults();
		// With a score of 1200, 1200 / 4 = 300 gives 30 points off and an accuracy of 70.
		int accuracy = 100 - ( Emulator.gameInt( "score" ) / 4 ) * 100 / 1000;
		int money = profile.getMoney();
		Emulator.press( Emulator.LEFT_SOFT );
		assertEquals( money + accuracy * 2, profile.getMoney() );
	}
}
