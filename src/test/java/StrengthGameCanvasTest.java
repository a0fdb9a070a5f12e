/*
 * Drives the game canvas through its states with Emulator and reads its private fields. The tests
 * cover the following: any key leading from the title to the instructions and then the prepare
 * screen, the timed prepare screen, power being set only by FIRE, the angle's limits, one throw's
 * bounces and score, the landed screen leading to the next attempt and to the results, and a large
 * average miss granting nothing. All tests share one game, so each one starts from openGame or
 * playToPower.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public final class StrengthGameCanvasTest {

	@Test
	public final void anyKeyLeadsFromTheTitleToTheInstructionsThenThePrepareScreen() throws Exception {
		Emulator.openGame();
		// LEFT rather than FIRE shows that the title accepts any key.
		Emulator.press( Emulator.LEFT );
		Emulator.waitForState( "STATE_INSTRUCTIONS" );
		int target = Emulator.gameInt( "targetDistance" );
		// The target is drawn when the instructions are reached; this checks it lies from 500 to
		// 3999.
		assertTrue( "target " + target, target >= 500 && target <= 3999 );

		Emulator.press( Emulator.LEFT );
		Emulator.waitForState( "STATE_PREPARE" );
	}

	@Test
	public final void thePrepareScreenWaitsThenTheFirstAttemptStarts() throws Exception {
		Emulator.openGame();
		Emulator.press( Emulator.FIRE );
		Emulator.press( Emulator.FIRE );
		long start = System.currentTimeMillis();
		// The attempt count is still 0 on the prepare screen and becomes 1 only when the power
		// phase begins.
		assertEquals( 0, Emulator.gameInt( "attempt" ));

		Emulator.waitForState( "STATE_POWER" );
		//	50 ticks of at least 50 ms
		assertTrue( System.currentTimeMillis() - start >= 2400 );
		assertEquals( 1, Emulator.gameInt( "attempt" ));
	}

	@Test
	public final void onlyFireSetsThePowerFromTheBar() throws Exception {
		Emulator.playToPower( target -> true );
		// LEFT is ignored in the power phase: the state stays and the power keeps its value of
		// 100.
		Emulator.press( Emulator.LEFT );
		assertTrue( Emulator.inState( "STATE_POWER" ));
		assertEquals( 100, Emulator.gameInt( "power" ));

		Emulator.fireAtPowerBar( bar -> bar > 0 );
		Emulator.waitForState( "STATE_ANGLE" );
		// The power is 50 plus the bar's value at the press, so a bar of 30 gives a power of 80.
		assertEquals( 50 + Emulator.gameInt( "powerBar" ), Emulator.gameInt( "power" ));
	}

	@Test
	public final void upAndDownMoveTheAngleWithinItsLimitsAndFireThrows() throws Exception {
		Emulator.playToPower( target -> true );
		Emulator.press( Emulator.FIRE );
		Emulator.waitForState( "STATE_ANGLE" );

		//	Up raises the elevation, which lowers the angle index, down to 0 and no further
		Emulator.game.keyPressed( Emulator.UP );
		Emulator.waitFor( "angle index 0", () -> Emulator.gameInt( "angleIndex" ) == 0 );
		// The key is still held, so the index staying at 0 after 200 ms shows that it stops at its
		// limit.
		Thread.sleep( 200 );
		assertEquals( 0, Emulator.gameInt( "angleIndex" ));
		Emulator.game.keyReleased( Emulator.UP );

		Emulator.game.keyPressed( Emulator.DOWN );
		Emulator.waitFor( "angle index 180", () -> Emulator.gameInt( "angleIndex" ) == 180 );
		Thread.sleep( 200 );
		assertEquals( 180, Emulator.gameInt( "angleIndex" ));
		Emulator.game.keyReleased( Emulator.DOWN );

		Emulator.press( Emulator.FIRE );
		Emulator.waitForState( "STATE_FLYING" );
	}

	@Test
	public final void theBallBouncesFourTimesThenTheDogRunsAndTheMissIsScored() throws Exception {
		Emulator.playToPower( target -> true );
		Emulator.fireAtPowerBar( bar -> bar == 50 );
		// A bar of 50 gives 50 + 50 = 100, the power the trace in the next comment assumes.
		assertEquals( 100, Emulator.gameInt( "power" ));
		Emulator.press( Emulator.FIRE );

		//	at power 100 and 45 degrees the first arc goes below ground at frame 96, at distance 678;
		//	the bounce keeps three quarters of the speed
		Emulator.waitFor( "the first bounce", () -> Emulator.gameInt( "bounces" ) == 1 );
		// A short pause after the bounce count changes, before distance and power are read.
		Thread.sleep( 5 );
		assertEquals( 678, Emulator.gameInt( "distance" ));
		// 75 is three quarters of the starting power of 100.
		assertEquals( 75, Emulator.gameInt( "power" ));

		Emulator.waitForState( "STATE_DOG_RUN" );
		Emulator.waitForState( "STATE_LANDED" );
		assertEquals( 4, Emulator.gameInt( "bounces" ));
		// After the first attempt the score holds this throw's miss alone, for example a total of
		// 1100 against a target of 1500 gives 400.
		int miss = Math.abs( Emulator.gameInt( "totalDistance" ) - Emulator.gameInt( "targetDistance" ));
		assertEquals( miss, Emulator.gameInt( "score" ));
	}

	@Test
	public final void fireOnTheLandedScreenStartsTheNextAttemptThenShowsTheResults() throws Exception {
		Emulator.playToPower( target -> true );
		Emulator.throwFlat( bar -> bar <= 20 );
		// A flat throw with a low bar stays on screen; the throw at 709 with a bar of 130 or more
		// goes far enough to scroll.
		assertFalse( (Boolean) Emulator.read( Emulator.game, "scrolled" ));
		Emulator.press( Emulator.FIRE );
		// After an unscrolled throw FIRE goes straight to the power phase, but after the scrolled
		// one at 711 it goes back through the prepare screen.
		assertTrue( Emulator.inState( "STATE_POWER" ));
		assertEquals( 2, Emulator.gameInt( "attempt" ));

		Emulator.throwFlat( bar -> bar >= 130 );
		assertTrue( (Boolean) Emulator.read( Emulator.game, "scrolled" ));
		Emulator.press( Emulator.FIRE );
		assertTrue( Emulator.inState( "STATE_PREPARE" ));
		Emulator.waitForState( "STATE_POWER" );

		Emulator.playToResults();
		// The results come only once every allowed attempt has been thrown.
		assertEquals( Emulator.gameInt( "maxAttempts" ), Emulator.gameInt( "attempt" ));
	}

	@Test
	public final void anAverageMissOverTheMaximumPenaltyGrantsNothingRatherThanLess() throws Exception {
		PetProfile profile = (PetProfile) Emulator.read( Emulator.midlet(), "profile" );
		// Short flat throws against a target of 1500 or more leave a large average miss; an
		// average of 1200 would give 100 - 120 = -20, and the test expects no change rather than a
		// loss.
		Emulator.playToPower( target -> target >= 1500 );
		Emulator.playToResults();
		int money = profile.getMoney();
		int exercise = profile.getExercise();

		Emulator.press( Emulator.LEFT_SOFT );
		assertEquals( money, profile.getMoney() );
		assertEquals( exercise, profile.getExercise() );
	}
}
