import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//	Loads, draws and plays what the screens need: images, sounds, the font and the soft key labels.
public final class ResourceManager {

	//	false in this MIDP build; the Android build reads its own key codes
	public final boolean		ANDROID_MODE	= false;

	public boolean				debug			= false;
	public boolean				gcEnabled		= false;

	public Image				headerImage		= null;
	public GameFont				font			= new GameFont();

	private Hashtable			sounds			= new Hashtable();	// Players by sound name
	private Random				randomizer		= new Random();

	public ResourceManager() {
		headerImage = loadImage( "/header.png" );
	}

	public final void log( String message, boolean newLine ) {
		if( newLine ) {
			System.out.println( message );
		}
		else {
			System.out.print( message );
		}
	}

	public final Image loadImage( String path ) {
		try {
			return Image.createImage( path );
		}
		catch( IOException ex ) {
			log( "ResourceManager.loadImage(): " + path + " is missing: " + ex, true );
			return null;
		}
	}

	public final void loadSound( String name ) {
		if( sounds.containsKey( name ) ) {
			return;
		}

		try {
			Player player = Manager.createPlayer( getClass().getResourceAsStream( "/sounds/" + name + ".wav" ), "audio/x-wav" );
			player.prefetch();
			sounds.put( name, player );
		}
		catch( Exception ex ) {
			//	without an audio device the player can't be made; the game goes on silently
			log( "ResourceManager.loadSound(): " + name + " can't be played: " + ex, true );
		}
	}

	public final void playSound( String name ) {
		loadSound( name );

		Player player = (Player) sounds.get( name );
		if( player == null ) {
			return;
		}

		try {
			player.start();
		}
		catch( Exception ex ) {
			log( "ResourceManager.playSound(): " + name + " can't be played: " + ex, true );
		}
	}

	//	a uniformly random int from 0 to n - 1
	public final int random( int n ) {
		return randomizer.nextInt( n );
	}

	public final void drawLeftSoftKey( Graphics g, Canvas canvas, String label ) {
		font.drawString( g, label, 2, canvas.getHeight() - font.getHeight() - 2 );
	}

	public final void drawRightSoftKey( Graphics g, Canvas canvas, String label ) {
		font.drawString( g, label, canvas.getWidth() - font.stringWidth( label ) - 2, canvas.getHeight() - font.getHeight() - 2 );
	}
}
