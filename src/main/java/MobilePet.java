/*
 * Builds, on its first start, a resource manager set from the suite's Debug and GC-Enabled
 * properties, the shared pet profile and the game canvas, then a form that shows the profile's
 * money and exercise with one command. Choosing the command loads the game's resources if they are
 * purged, starts a game and shows the canvas. showMainScreen, the way back, purges the game and
 * rereads both counts before the form is shown again, so the form shows whatever the game added to
 * the profile.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

//	The MIDlet: the pet's main screen, from which the player starts the Exercise Time game.
public final class MobilePet extends MIDlet implements CommandListener {

	private ResourceManager		resources		= null;
	private PetProfile			profile			= null;
	private StrengthGameCanvas	strengthGame	= null;

	private Form				mainScreen		= null;
	private StringItem			moneyItem		= null;
	private StringItem			exerciseItem	= null;
	private Command				exerciseCommand	= null;

	public final void startApp() {
		// The platform may call startApp again after pauseApp, and this check makes such calls
		// return at once, so the profile and its counts are not rebuilt.
		if( strengthGame != null ) {
			return;
		}

		resources = new ResourceManager();
		// getAppProperty gives null for a missing property, and calling equals on the literal
		// turns that into false rather than an exception.
		resources.debug = "true".equals( getAppProperty( "Debug" ));
		resources.gcEnabled = "true".equals( getAppProperty( "GC-Enabled" ));

		profile = new PetProfile();
		strengthGame = new StrengthGameCanvas( this, profile, resources );

		moneyItem = new StringItem( "Money: ", null );
		exerciseItem = new StringItem( "Exercise: ", null );
		exerciseCommand = new Command( "Exercise Time", Command.SCREEN, 1 );

		mainScreen = new Form( "MobilePet" );
		mainScreen.append( moneyItem );
		mainScreen.append( exerciseItem );
		mainScreen.addCommand( exerciseCommand );
		mainScreen.setCommandListener( this );

		// showMainScreen purges the game here too, so nothing of the game stays loaded until the
		// player first chooses the command.
		showMainScreen();
	}

	public final void pauseApp() {
	}

	public final void destroyApp( boolean unconditional ) {
	}

	//	called by the game when the player leaves it
	public final void showMainScreen() {
		strengthGame.purgeResources();

		// The counts are read from the profile each time the form is shown, so amounts the game
		// added while it ran show up here.
		moneyItem.setText( Integer.toString( profile.getMoney() ));
		exerciseItem.setText( Integer.toString( profile.getExercise() ));

		Display.getDisplay( this ).setCurrent( mainScreen );
	}

	public final void commandAction( Command command, Displayable displayable ) {
		if( command == exerciseCommand ) {
			// Resources are loaded only when purged, so choosing the command twice without a purge
			// between does not load them again.
			if( strengthGame.isPurged() ) {
				strengthGame.loadResources();
			}

			strengthGame.startGame();
			Display.getDisplay( this ).setCurrent( strengthGame );
		}
	}
}
