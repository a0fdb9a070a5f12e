/*
 * Runs a fetch mini-game on a full-screen canvas. The player sets a throw power and angle, the
 * ball flies and bounces in a fixed-point projectile simulation, the dog runs to where it stops,
 * and the throw's error against a random target distance is scored over several attempts. A thread
 * started by startGame ticks about every 50 ms: run advances the simulation for the current state
 * (simulateFlight during a throw) and then repaints, while keyPressed moves the integer state
 * field through title, instructions, prepare, power, angle, flying, dog-run, landed and results.
 * Both threads share the state, angle, power, position and scroll fields without locking.
 * loadResources must run before startGame, because paint and the flight code read the loaded
 * images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StrengthGameCanvas extends Canvas implements Runnable {

	private MobilePet			midlet		= null;
	private ResourceManager		resources	= null;
	private PetProfile			profile		= null;

	//	1000 * sin and 1000 * cos of each degree from 0 to 359
	private int[]				sinTable	= { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342,
													358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656,
													669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883,
													891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993,
													995, 996, 998, 999, 999, 1000, 1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985, 982, 978, 974, 970,
													966, 961, 956, 951, 946, 940, 934, 927, 921, 914, 906, 899, 891, 883, 875, 866, 857, 848, 839, 829, 819,
													809, 799, 788, 777, 766, 755, 743, 731, 719, 707, 695, 682, 669, 656, 643, 629, 616, 602, 588, 574, 559,
													545, 530, 515, 500, 485, 469, 454, 438, 423, 407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242, 225,
													208, 191, 174, 156, 139, 122, 105, 87, 70, 52, 35, 17, 0, -17, -35, -52, -70, -87, -105, -122, -139, -156,
													-174, -191, -208, -225, -242, -259, -276, -292, -309, -326, -342, -358, -375, -391, -407, -423, -438, -454,
													-469, -485, -500, -515, -530, -545, -559, -574, -588, -602, -616, -629, -643, -656, -669, -682, -695, -707,
													-719, -731, -743, -755, -766, -777, -788, -799, -809, -819, -829, -839, -848, -857, -866, -875, -883, -891,
													-899, -906, -914, -921, -927, -934, -940, -946, -951, -956, -961, -966, -970, -974, -978, -982, -985, -988,
													-990, -993, -995, -996, -998, -999, -999, -1000, -1000, -1000, -999, -999, -998, -996, -995, -993, -990,
													-988, -985, -982, -978, -974, -970, -966, -961, -956, -951, -946, -940, -934, -927, -921, -914, -906, -899,
													-891, -883, -875, -866, -857, -848, -839, -829, -819, -809, -799, -788, -777, -766, -755, -743, -731, -719,
													-707, -695, -682, -669, -656, -643, -629, -616, -602, -588, -574, -559, -545, -530, -515, -500, -485, -469,
													-454, -438, -423, -407, -391, -375, -358, -342, -326, -309, -292, -276, -259, -242, -225, -208, -191, -174,
													-156, -139, -122, -105, -87, -70, -52, -35, -17										};
	/**
	 * simulateFlight multiplies cosTable by the vertical speed and sinTable by the horizontal
	 * speed, so the index counts degrees away from straight up and only 0 to 90 is used there. The
	 * aim line in paint reads the upper range of both tables.
	 */
	private int[]				cosTable	= { 1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985, 982, 978, 974, 970, 966, 961, 956, 951,
													946, 940, 934, 927, 921, 914, 906, 899, 891, 883, 875, 866, 857, 848, 839, 829, 819, 809, 799, 788, 777,
													766, 755, 743, 731, 719, 707, 695, 682, 669, 656, 643, 629, 616, 602, 588, 574, 559, 545, 530, 515, 500,
													485, 469, 454, 438, 423, 407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242, 225, 208, 191, 174, 156,
													139, 122, 105, 87, 70, 52, 35, 17, 0, -17, -35, -52, -70, -87, -105, -122, -139, -156, -174, -191, -208,
													-225, -242, -259, -276, -292, -309, -326, -342, -358, -375, -391, -407, -423, -438, -454, -469, -485, -500,
													-515, -530, -545, -559, -574, -588, -602, -616, -629, -643, -656, -669, -682, -695, -707, -719, -731, -743,
													-755, -766, -777, -788, -799, -809, -819, -829, -839, -848, -857, -866, -875, -883, -891, -899, -906, -914,
													-921, -927, -934, -940, -946, -951, -956, -961, -966, -970, -974, -978, -982, -985, -988, -990, -993, -995,
													-996, -998, -999, -999, -1000, -1000, -1000, -999, -999, -998, -996, -995, -993, -990, -988, -985, -982,
													-978, -974, -970, -966, -961, -956, -951, -946, -940, -934, -927, -921, -914, -906, -899, -891, -883, -875,
													-866, -857, -848, -839, -829, -819, -809, -799, -788, -777, -766, -755, -743, -731, -719, -707, -695, -682,
													-669, -656, -643, -629, -616, -602, -588, -574, -559, -545, -530, -515, -500, -485, -469, -454, -438, -423,
													-407, -391, -375, -358, -342, -326, -309, -292, -276, -259, -242, -225, -208, -191, -174, -156, -139, -122,
													-105, -87, -70, -52, -35, -17, 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276,
													292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602,
													616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848,
													857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982,
													985, 988, 990, 993, 995, 996, 998, 999, 999, 1000										};

	/**
	 * Wrapped to 130 pixels and centred line by line on the title screen.
	 */
	private String				instructions	= "Help your puppy exercise by playing fetch. The aim is to throw a ball as near to your puppy as you can. The more accurate you are, the more exercise your puppy will get."
														+ "\n\nPress Any Key to Start";

	private Image				gamePanel;
	private Image				greenButton, redButton;
	private Image				moneyIcon;
	private Image				grassTile0, grassTile1, treesImage;
	private Image				ball;
	private Image				angleMeter;
	private Image				dogSide;
	private Image				messages;

	private int					screenWidth, screenHeight;
	private Thread				gameThread		= null;
	private int					frame			= 0;				// frame counter
	private int					grassSpeed0		= 3, grassSpeed1 = 5;
	private int					grassScroll0	= 0, grassScroll1 = 0;	// scroll positions of both background tiles
	/**
	 * While aiming this holds twice the table index (0 to 180), so the displayed angle changes
	 * every second tick. FIRE halves it for the flight and the landing code doubles it again,
	 * which drops an odd low bit (91 becomes 45, then 90).
	 */
	private int					angleIndex		= 90;
	/**
	 * Set to 50 + powerBar when the power is fixed (so 50 to 200), cut to three quarters at each
	 * bounce, and set back to powerBar once the ball stops.
	 */
	private int					power			= 100;				// launch speed of the ball
	private int					powerBar		= 0;				// 0-150
	private int					powerBarDir		= 1;				// direction of the power bar movement (toggled between 1 and 6 [positive and negative])
	/**
	 * Tables are scaled by 1000 and positions divided by 10000, so the arc height is
	 * (power*cos*frame - 750*frame^2) / 10000.
	 */
	private int					gravity			= 1500;
	private int					angleKeyState	= 8;				// 1 raises the angle index, 6 lowers it, 8 leaves it
	private Image				powerBarImage, powerPointerImage;
	/**
	 * Horizontal distance of the current arc only, in tenths of a metre; formatDistance drops the
	 * last digit when showing metres.
	 */
	private int					distance		= 0;
	private int					prevDistance	= 0;				// distance of the previous frame (0 right after a bounce)
	/**
	 * Height of the current arc in the same units; a negative value means the ball has reached the
	 * ground.
	 */
	private int					height			= 0;
	private int					ballX			= 0, ballY = 0;		// screen postitions of the ball
	private int					totalDistance	= 0;				// total distance travelled including  bounces
	/**
	 * Chosen when leaving the title screen and compared against totalDistance after each throw, in
	 * tenths of a metre.
	 */
	private int					targetDistance	= 0;
	/**
	 * Average error per attempt at which the accuracy reaches 0%.
	 */
	private int					maxPenalty		= 1000;
	private int					score			= 0;				// summed distance errors of all attempts

	private Image				dogRunImage;
	private int					dogFrame		= 0;				// animation frame of the running dog
	private int					dogWidth		= 60, dogHeight = 44;
	private int					attempt			= 0;				// attempt count
	private int					maxAttempts		= 3;				// maximum number of attempts allowed
	private Image[]				cloudImages		= new Image[6];
	private int[][]				cloudPositions	= new int[50][3];	// image index, x and y of each cloud
	private int					cloudSpeed		= 4;				// how fast the clouds move...
	private int					cameraShift		= 0;				// vertical displacement value that is adjusted throughout a throw
	private int					bounces			= 0;				// the number of times the ball has bounced
	private boolean				scrolled		= false;			// true once the view scrolls along with the ball
	/**
	 * Screen x at which the current arc began while the view has not scrolled, so ballX continues
	 * from the previous landing point after a bounce.
	 */
	private int					bounceOffset	= 0;
	/**
	 * In STATE_PREPARE it counts ticks down from 50, about 2.5 seconds at 50 ms per tick.
	 */
	private int					waitTimer		= 0;				// generic timer
	/**
	 * In STATE_DOG_RUN this is the dog's screen x. In STATE_PREPARE it is an offset from the
	 * screen centre.
	 */
	private int					dogX			= 0;

	//	the current state of the screen/state of the game
	private int					STATE_POWER			= 0;	//	set the power of the throw
	private int					STATE_ANGLE			= 1;	//	set the angle of the throw
	private int					STATE_FLYING		= 2;	//	maintains the display as the ball is in the air
	private int					STATE_DOG_RUN		= 3;	//	the dog runs to the ball
	private int					STATE_PREPARE		= 4;	//	wait state...
	private int					STATE_RESULTS		= 5;	//	display the results of a complete game
	private int					STATE_TITLE			= 6;	//	the title screen
	private int					STATE_INSTRUCTIONS	= 7;	//	display the instructions screen
	private int					STATE_LANDED		= 8;	//	show the results of attempts

	/**
	 * Written by both the game thread (run, simulateFlight) and the event thread (keyPressed).
	 */
	private int					state				= STATE_TITLE;

	/**
	 * Caches the screen size for the flight and scroll code; paint refreshes both values on each
	 * draw.
	 */
	public StrengthGameCanvas( MobilePet midlet, PetProfile profile, ResourceManager resources ) {
		super();

		setFullScreenMode(true);

		this.midlet = midlet;
		this.resources = resources;
		this.profile = profile;

		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Must complete before startGame: paint, drawBackground and simulateFlight dereference these
	 * images without null checks.
	 */
	public final void loadResources() {
		if( resources.debug ) {
			resources.log( "StrengthGameCanvas.loadResources()", true );
		}

		grassTile0 = resources.loadImage( "/games/play/grass0.png" );
		grassTile1 = resources.loadImage( "/games/play/grass1.png" );
		treesImage = resources.loadImage( "/games/play/trees.png" );
		gamePanel = resources.loadImage( "/game_panel.png" );
		greenButton = resources.loadImage( "/games/green_up.png" );
		resources.loadImage( "/games/green_down.png" );
		redButton = resources.loadImage( "/games/red_up.png" );
		resources.loadImage( "/games/red_down.png" );
		moneyIcon = resources.loadImage( "/money.png" );
		powerBarImage = resources.loadImage( "/games/train/power.png" );
		powerPointerImage = resources.loadImage( "/games/train/power_pointer.png" );
		ball = resources.loadImage( "/games/train/ball.png" );
		angleMeter = resources.loadImage( "/games/train/angle.png" );
		dogSide = resources.loadImage( "/games/train/dogside.png" );
		dogRunImage = resources.loadImage( "/games/play/dogrun.png" );
		messages = resources.loadImage( "/games/train/msgs.png" );

		// Fills all six cloud slots; resetGame picks a cloud image by index below
		// cloudImages.length.
		for( int i = 0; i < cloudImages.length; i++ ) {
			cloudImages[i] = resources.loadImage( "/games/play/cloud" + i + ".png" );
		}

		resources.loadSound( "boing" );

		if( resources.debug ) {
			resources.log( "StrengthGameCanvas.loadResources(): Resources loaded.", true );
		}
	}

	/**
	 * Also clears gameThread, so a running loop exits at its next check. isPurged reports the
	 * purge through grassTile0, which is nulled here.
	 */
	public final void purgeResources() {

		if( resources.debug ) {
			resources.log( "StrengthGameCanvas.purgeResources()", true );
		}

		gameThread = null;
		treesImage = null;
		ball = null;
		grassTile1 = null;
		grassTile0 = null;
		angleMeter = null;
		dogSide = null;
		this.gamePanel = null;
		this.greenButton = null;
		redButton = null;

		this.moneyIcon = null;
		this.messages = null;

		for( int i = 0; i < cloudImages.length; i++ ) {
			cloudImages[i] = null;
		}

		if( resources.gcEnabled ) {
			System.gc();
		}

		if( resources.debug ) {
			resources.log( "StrengthGameCanvas.purgeResources(): Resources purged.", true );
		}
	}

	/**
	 * True before loadResources has run or after purgeResources, since only grassTile0 is tested.
	 */
	public final boolean isPurged() {
		if( grassTile0 == null )
			return true;

		return false;
	}

	/**
	 * Called once per tick from run while STATE_FLYING. The ball position is recomputed from frame
	 * with closed-form projectile formulas rather than stepped. Example: power 100 and index 45
	 * (sin 707, cos 707) at frame 2 give distance 141400/10000 = 14 and height (141400 -
	 * 3000)/10000 = 13.
	 */
	public final void simulateFlight() {
		//	position of the current arc; the tables are scaled by 1000, the results by 10000

		distance = power * sinTable[angleIndex] * frame;
		distance /= 10000;

		// Distances only grow within an arc, so adding the per-frame gain keeps a running total
		// across bounces while distance restarts at 0 for each arc.
		int diff = distance - prevDistance;
		totalDistance += diff;

		prevDistance = distance;

		height = (power * cosTable[angleIndex] * frame) - ((gravity * (frame * frame)) >> 1);
		height /= 10000;

		ballX = distance + bounceOffset;
		// ballY is the distance from the screen bottom minus the height. paint lifts the ball a
		// further 25 pixels plus its own height so it sits on the grass line.
		ballY = getHeight() - height;

		cameraShift = 0;

		// Once the ball passes mid-screen it is pinned at the centre and the world scrolls past
		// instead. After a bounce the pin holds even before the new arc reaches mid-screen.
		if( ballX > screenWidth >> 1 || ( scrolled && bounces > 0 ) ) {
			ballX = screenWidth >> 1;
			scrolled = true;
			bounceOffset = 0;

			grassScroll0 -= grassSpeed0;
			grassScroll1 -= grassSpeed1;

			// Keeps grassScroll0 in (-tile width, 0], so the two copies drawn in drawBackground always
			// cover 0 to the tile width.
			if( grassScroll0 <= -grassTile0.getWidth() ) {
				grassScroll0 += grassTile0.getWidth();
			}

			if( grassScroll1 <= -grassTile1.getWidth() ) {
				grassScroll1 += grassTile1.getWidth();
			}

			// Clouds drift left at cloudSpeed and wrap from -100 to four screen widths, the range
			// resetGame spreads them over.
			for( int i = 0; i < cloudPositions.length; i++ ) {
				cloudPositions[i][1] -= cloudSpeed;

				if( cloudPositions[i][1] <= -100 ) {
					cloudPositions[i][1] = screenWidth << 2;
				}
			}
		}

		// Keeps the ball no higher than mid-screen. Example: height 320 and ballY 100 give
		// cameraShift 60 and ballY 160; drawBackground lowers clouds and grass by the same 60.
		if( ballY < getHeight() / 2 ) {
			cameraShift = (getHeight() / 2) - ballY;
			ballY = getHeight() / 2;
		}

		// The ball has hit the ground, either to bounce or, on the fifth landing, to stop.
		if( height < 0 ) {
			// bounces is incremented at each of the first four landings, so the ball makes five
			// arcs in all.
			if( bounces >= 4 ) {
				state = STATE_DOG_RUN;
				resources.playSound( "boing" );

				dogX = -dogWidth;

				// Adds the absolute error in tenths of a metre, so overshooting and undershooting
				// cost the same.
				if( totalDistance > targetDistance ) {
					score += (totalDistance - targetDistance);
				}
				else {
					score += (targetDistance - totalDistance);
				}

				// Restores power to the bar value and angleIndex to the doubled aiming scale for
				// the next attempt's display.
				power = powerBar;
				angleIndex *= 2;

				return;
			}

			resources.playSound( "boing" );

			// Without scrolling, the next arc's x starts from where this one ended.
			if( scrolled == false ) {
				bounceOffset += distance;
			}
			// frame restarts at 0 here, and run adds 2 before the next simulateFlight call.
			frame = 0;
			bounces++;
			// The new arc starts at distance 0, so the drop from the last arc's end back to zero
			// is not subtracted and the next frame's distance is added in full.
			prevDistance = 0;
			// Shifting before multiplying truncates: 100 becomes 75, then 54, 39 and 27, whereas
			// (power*3)/4 would give 56 after 75.
			power = (power >> 2) * 3; // (power*3)/4;

			// Scroll speeds follow the slower ball; at power 75 they become 5, 7 and 3.
			grassSpeed0 = power / 15;
			grassSpeed1 = power / 10;
			cloudSpeed = power / 20;
		}
	}

	/**
	 * Loops while gameThread still refers to this thread, so stopGame, resetGame or purgeResources
	 * end it at the next check. Each tick updates the current state, swings the power bar, applies
	 * a held angle key, advances frame by 2, repaints synchronously and sleeps out the rest of 50
	 * ms.
	 */
	public final void run() {
		long startTime;

		Thread thisThread = Thread.currentThread();

		//	main game loop
		while( gameThread == thisThread ) {

			if( state == STATE_FLYING ) {
				simulateFlight();
			}
			else if( state == STATE_PREPARE ) {
				// On the tick the timer reaches 0, the next attempt begins: attempt counts
				// attempts started, and totalDistance is cleared for the new throw.
				if( waitTimer > 0 ) {
					waitTimer--;

					if( waitTimer <= 0 ) {
						totalDistance = 0;
						attempt++;
						state = STATE_POWER;
					}
				}

				// Since waitTimer starts at 50, this scrolls the scene back to the right during
				// the whole countdown. The dog moves with the near grass.
				if( waitTimer <= 50 ) {
					for( int i = 0; i < cloudPositions.length; i++ ) {
						cloudPositions[i][1] += 18;

						if( cloudPositions[i][1] >= screenWidth << 2 ) {
							// Shifts the negated width, so a width of 240 puts the cloud at -120.
							cloudPositions[i][1] = -screenWidth >> 1;
						}
					}

					grassSpeed0 = 25;
					grassSpeed1 = 30;
					// Moving right, the offset wraps back by one tile width when it reaches 0,
					// keeping it in (-width, 0].
					grassScroll0 += grassSpeed0;
					grassScroll1 += grassSpeed1;
					dogX += grassSpeed1;

					if( grassScroll0 >= 0 ) {
						grassScroll0 = -grassTile0.getWidth() + grassScroll0;
					}
					if( grassScroll1 >= 0 ) {
						grassScroll1 = -grassTile1.getWidth() + grassScroll1;
					}
				}
			}
			else if( state == STATE_DOG_RUN ) {
				// Runs 5 pixels per tick from dogX = -dogWidth, as set by simulateFlight.
				dogX += 5;

				// The ball is drawn at ballX + 10, so this stops the dog with its centre at the
				// ball's left edge.
				if( dogX >= ballX + 10 - (dogWidth / 2) ) {
					state = STATE_LANDED;
					resources.playSound( "bark" );
				}
				// At rest the clouds drift left by 1 pixel per tick.
				for( int i = 0; i < cloudPositions.length; i++ ) {
					cloudPositions[i][1]--;

					if( cloudPositions[i][1] <= -100 ) {
						cloudPositions[i][1] = screenWidth << 2;
					}
				}
			}
			else {
				for( int i = 0; i < cloudPositions.length; i++ ) {
					cloudPositions[i][1]--;

					if( cloudPositions[i][1] <= -100 ) {
						cloudPositions[i][1] = screenWidth << 2;
					}
				}
			}

			//	the power bar swings between 0 and 150
			if( state == STATE_POWER ) {
				// Steps of 5 from 0 land exactly on 150 and 0, so the equality tests reverse the
				// direction.
				if( powerBarDir == 1 ) {
					powerBar += 5;

					if( powerBar == 150 ) {
						powerBarDir = 6;
					}
				}
				else {
					powerBar -= 5;

					if( powerBar == 0 ) {
						powerBarDir = 1;
					}
				}
			}

			// Repeats every tick while a key is held, until keyReleased sets the state back to 8,
			// and clamps angleIndex to 0 to 180.
			if( angleKeyState == 1 ) {
				if( angleIndex < 180 ) {
					angleIndex++;
				}
			}
			else if( angleKeyState == 6 ) {
				if( angleIndex > 0 ) {
					angleIndex--;
				}
			}

			// Drives simulateFlight, and its bit 1 alternates each tick, which paint uses to pace
			// the dog animation.
			frame += 2;

			// Only the repaint is timed, so a slow state update adds to the 50 ms period.
			startTime = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long endTime;

			if(( endTime = System.currentTimeMillis()) - startTime < 50 ) {
				try {
					Thread.sleep( 50 - ( endTime - startTime));
				}
				catch( Exception ex ) {
				}
			}
		}
	}

	/**
	 * resetGame nulls gameThread, so a running loop exits at its next check and a new thread is
	 * always started here.
	 */
	public final void startGame() {
		resetGame();

		if( gameThread == null ) {
			gameThread = new Thread( this );
			gameThread.start();
		}
	}

	/**
	 * run compares gameThread with its own thread, so clearing the field ends the loop after the
	 * current tick.
	 */
	public final void stopGame() {
		gameThread = null;
	}

	/**
	 * Returns to the title screen with fresh clouds and throw settings. targetDistance is chosen
	 * later, when a key leaves the title.
	 */
	public final void resetGame() {
		gameThread = null;
		state = STATE_TITLE;

		for( int i = 0; i < cloudPositions.length; i++ ) {
			// Image index, x and y are drawn from resources.random with bounds of the image count,
			// four screen widths and five screen heights.
			cloudPositions[i][0] = resources.random( cloudImages.length );
			cloudPositions[i][1] = resources.random( screenWidth * 4 );
			cloudPositions[i][2] = getHeight() - resources.random( 5 * screenHeight );
		}

		attempt = 0;
		maxAttempts = 3;

		//	the "extra ball" item grants one more attempt
		if( profile.getItemCount( "extra ball" ) > 0 ) {
			// The item is only counted here, not used up.
			maxAttempts = 4;
			System.out.println( "Another ball!" );
		}

		grassScroll0 = 0;
		grassScroll1 = 0;
		angleIndex = 90;
		power = 100;
		powerBar = 0;
		powerBarDir = 1;
		gravity = 1500;

		cameraShift = 0;
		bounces = 0;
		scrolled = false;
		bounceOffset = 0;
		waitTimer = 0;

		dogX = 0;
		score = 0;
	}

	/**
	 * Draws the background, then the aiming widgets in the power and angle states, then one panel
	 * per state. The ball and dog are drawn from fields that the game thread updates.
	 */
	public final void paint( Graphics g ) {
		screenWidth = getWidth();
		screenHeight = getHeight();

		//	main blue background
		drawBackground( g );

		if( state == STATE_POWER || state == STATE_ANGLE ) {
			//	draw the angle meter (wheel)
			// These locals shadow the ballX and ballY fields; the flight position is left
			// untouched.
			int ballY = ( screenHeight - 25 - ball.getHeight());
			int ballX = (( 10 + ball.getWidth()) >> 1 );

			int angleMeterY = ( ballY + ( ball.getHeight() >> 1 ) - angleMeter.getHeight());
			int powerBarX = ( ballX + 35 );

			//	angle meter
			g.drawImage( angleMeter, ballX, angleMeterY, Graphics.TOP | Graphics.LEFT );

			//	draw the power bar
			g.drawImage( powerBarImage, powerBarX, angleMeterY, Graphics.TOP | Graphics.LEFT );
			// The pointer moves 1 pixel per 5 units of bar: at 150 it is centred on the bar top,
			// and at 0 it is 30 pixels lower.
			g.drawImage( powerPointerImage, powerBarX + powerBarImage.getWidth(), angleMeterY - ( powerPointerImage.getHeight() >> 1 ) + (( 150 - powerBar ) / 5 ), Graphics.TOP | Graphics.LEFT );

			//	aim line from the centre of the ball along the current throw angle
			ballX = 10 + ( ball.getWidth() >> 1 );
			ballY = ( ballY + ( ball.getHeight() >> 1 ));

			// At angleIndex 90 the index is 314 (cos 695, sin -719), so the line ends 20 pixels
			// right of and 21 above the ball centre.
			int px = ballX + (( 30 * cosTable[359 - ( 90 - ( angleIndex / 2))]) / 1000 );
			int py = ballY + (( 30 * sinTable[359 - ( 90 - ( angleIndex / 2))]) / 1000 );

			g.setColor( 0xFF0000 );
			g.drawLine( ballX, ballY, px, py );

			//	draw ball
			g.drawImage( ball, 10, ballY - ( ball.getHeight() >> 1 ), Graphics.TOP | Graphics.LEFT );
		}

		g.setClip( 0, 0, screenWidth, screenHeight );

		// Every panel and header is centred using the header image's width.
		int panelX = ( screenWidth - resources.headerImage.getWidth() ) >> 1;
		int panelY = 2;
		int panelLabelX;
		int panelLabelY;
		int textX;
		int textY;
		String[] lines;

		if( state == STATE_TITLE ) {
			g.drawImage( resources.headerImage, panelX, panelY, Graphics.TOP | Graphics.LEFT );

			panelLabelX = resources.font.stringWidth( "Exercise Time" );
			panelLabelX = ( screenWidth - panelLabelX ) >> 1;
			panelLabelY = 13;
			resources.font.drawString( g, "Exercise Time", panelLabelX, panelLabelY );

			panelY += resources.headerImage.getHeight() + 3;

			g.drawImage( gamePanel, panelX, panelY, Graphics.TOP | Graphics.LEFT );

			textY = panelY + 15;

			// Wrapped text comes back with newline breaks and is split and centred line by line.
			lines = TextUtils.split( "\n", resources.font.wrap( instructions, 130 ));

			for( int i = 0; i < lines.length; i++ ) {
				textX = (( screenWidth - resources.font.stringWidth( lines[i])) >> 1 );
				resources.font.drawString( g, lines[i], textX, textY );
				textY += resources.font.getLineHeight() + 2;
			}

			resources.drawLeftSoftKey( g, this, "Menu" );
		}
		else if( state == STATE_INSTRUCTIONS ) {
			int inset = 15;

			String S = "";

			// formatDistance shows the tenths-of-a-metre target in whole metres.
			S += "Your puppy is " + formatDistance( targetDistance ) + "m away";
			S += "\n\nYou have " + maxAttempts + " attempts to throw your ball as near to your puppy as possible.";
			S += "\n\nPress Any Key to Begin";

			panelY = 2;

			g.drawImage( gamePanel, panelX, panelY, Graphics.TOP | Graphics.LEFT );

			textY = panelY + inset;

			lines = TextUtils.split( "\n", resources.font.wrap( S, 140 ));
			for( int i = 0; i < lines.length; i++ ) {
				textX = ( screenWidth - resources.font.stringWidth( lines[i])) >> 1;
				resources.font.drawString( g, lines[i], textX, textY );
				textY += resources.font.getLineHeight() + 2;
			}

			g.drawImage( dogSide, (( screenWidth / 2 ) - ( dogWidth / 2 )), screenHeight - 20 - dogSide.getHeight(), Graphics.TOP | Graphics.LEFT );

			resources.drawLeftSoftKey( g, this, "Menu" );
			resources.drawRightSoftKey( g, this, "Continue" );
		}
		else if( state == STATE_RESULTS ) {
			String S;

			// Averages the error per attempt. Example: a score of 600 over 3 attempts gives 200,
			// which costs 200*100/1000 = 20%, so the accuracy is 80% and the money is 160. An
			// average error of 1000 or more clamps to 0.
			int accuracy = 100 - (( score / maxAttempts ) * 100 / maxPenalty );
			if( accuracy < 0 ) {
				accuracy = 0;
			}

			//	the money reward is twice the accuracy
			int moneyReward = accuracy * 2;

			panelY = 2;

			//	draw the standard green panel button
			g.drawImage( resources.headerImage, panelX, panelY, Graphics.TOP | Graphics.LEFT );

			panelLabelX = ( screenWidth - resources.font.stringWidth( "Training Over!" )) >> 1;
			panelLabelY = 13;
			resources.font.drawString( g, "Training Over!", panelLabelX, panelLabelY );

			panelY += resources.headerImage.getHeight() + 3;

			g.drawImage( gamePanel, panelX, panelY, Graphics.TOP | Graphics.LEFT );

			// The left soft key both shows this label and, on this screen, credits the reward in
			// keyPressed.
			resources.drawLeftSoftKey( g, this, "Continue" );

			int statDisplayY = panelY + 15;
			int statDisplayX = panelX + 15;

			panelLabelX = (( getWidth() - resources.font.stringWidth( "RESULTS" )) / 2 );
			resources.font.drawString( g, "RESULTS", panelLabelX, statDisplayY );

			int statDisplayLabelX = statDisplayX;
			int statDisplayValueX = statDisplayX + 60;

			statDisplayY += resources.font.getLineHeight() + 10;

			resources.font.drawString( g, "Accuracy", statDisplayLabelX, statDisplayY );
			resources.font.drawString( g, accuracy + "%", statDisplayValueX, statDisplayY );

			statDisplayY += resources.font.getLineHeight() + 5;

			S = Integer.toString( moneyReward );

			resources.font.drawString( g, "Money", statDisplayLabelX, statDisplayY );
			g.drawImage( moneyIcon, statDisplayValueX, statDisplayY, Graphics.TOP | Graphics.LEFT );
			resources.font.drawString( g, S, statDisplayValueX + moneyIcon.getWidth() + 3, statDisplayY );

			statDisplayY += resources.font.getLineHeight() + 5;

			resources.font.drawString( g, "Training", statDisplayLabelX, statDisplayY );
			g.drawImage( greenButton, statDisplayValueX, statDisplayY, Graphics.TOP | Graphics.LEFT );

			statDisplayY += resources.font.getLineHeight() + 5;

			resources.font.drawString( g, "Happiness", statDisplayLabelX, statDisplayY );
			g.drawImage( greenButton, statDisplayValueX, statDisplayY, Graphics.TOP | Graphics.LEFT );

			statDisplayY += resources.font.getLineHeight() + 5;

			resources.font.drawString( g, "Hunger", statDisplayLabelX, statDisplayY );
			g.drawImage( redButton, statDisplayValueX, statDisplayY, Graphics.TOP | Graphics.LEFT );
		}
		else {
			resources.drawLeftSoftKey( g, this, "Menu" );

			// All these states share the left soft key and fall back to the header or panel at the
			// top.
			if( state == STATE_POWER ) {
				g.drawImage( gamePanel, panelX, panelY, Graphics.TOP | Graphics.LEFT );

				String S = "Your puppy is " + formatDistance( targetDistance ) + "m away";
				panelLabelX = ( screenWidth - resources.font.stringWidth( S )) >> 1;
				panelLabelY = 13;
				resources.font.drawString( g, S, panelLabelX, panelLabelY );

				// The instruction text starts below the one-line distance label.
				textY = panelY + resources.font.getHeight() + 23;

				S = "First set the throw power. Press the fire button on the direction pad (or the 5 key) to stop the power bar and set the speed of the throw.";

				lines = TextUtils.split( "\n", resources.font.wrap( S, 130 ));
				for( int i = 0; i < lines.length; i++ ) {
					textX = ( screenWidth - resources.font.stringWidth( lines[i])) >> 1;
					resources.font.drawString( g, lines[i], textX, textY );
					textY += resources.font.getLineHeight() + 2;
				}
			}
			else if( state == STATE_ANGLE ) {
				g.drawImage( gamePanel, panelX, panelY, Graphics.TOP | Graphics.LEFT );

				String S = "Your puppy is " + formatDistance( targetDistance ) + "m away";
				panelLabelX = ( screenWidth - resources.font.stringWidth( S )) >> 1;
				panelLabelY = 13;
				resources.font.drawString( g, S, panelLabelX, panelLabelY );

				textY = panelY + resources.font.getHeight() + 23;

				// angleIndex is still doubled here, so the shown elevation is 90 minus half of it.
				String angleDisplay = "Angle " + ( 90 - ( angleIndex / 2 )) + "~\nEst. Throw Distance ";

				//	estimate the distance of four arcs, each bounce keeping 3/4 of the speed
				int distance = 0;
				int arcPower = power;

				for( int i = 0; i < 4; i++ ) {
					// 2*arcPower*cos/gravity is the frame at which an arc lands, and multiplying
					// by arcPower*sin gives its length. Example: power 100 at index 45 gives 94
					// frames and 6645800, then 75 gives 3711750, 54 gives 1908900 and 39 gives
					// 992628, for a total of 1325 after the division.
					distance += arcPower * (( 2 * arcPower * cosTable[angleIndex / 2] ) / gravity ) * sinTable[angleIndex / 2];

					arcPower = ( arcPower >> 2 ) * 3;
				}

				distance /= 10000;

				// Rounds down to a multiple of 100 and then drops a digit, so 1325 is shown as 130
				// m.
				int distanceNoDecimal = distance / 100;
				distanceNoDecimal *= 100;
				angleDisplay += ( distanceNoDecimal / 10 ) + "m\n\n";

				S = angleDisplay + "Press Up & Down to set the throw angle. When ready, press the fire button (or 5 key) to throw your ball.";

				lines = TextUtils.split( "\n", resources.font.wrap( S, 130 ));

				for( int i = 0; i < lines.length; i++ ) {
					textX = ( screenWidth - resources.font.stringWidth( lines[i])) >> 1;
					resources.font.drawString( g, lines[i], textX, textY );
					textY += resources.font.getLineHeight() + 2;
				}
			}
			else if( state == STATE_FLYING ) {
				String dis = "Distance: ";
				dis += formatDistance( totalDistance );
				dis += "m  (" + formatDistance( targetDistance ) + "m)";

				g.drawImage( resources.headerImage, panelX, 2, Graphics.TOP | Graphics.LEFT );

				resources.font.drawString( g, dis, ( screenWidth - resources.font.stringWidth( dis )) >> 1, 13 );

				// Uses the fields set by simulateFlight; the 10 matches the ball's aiming position
				// at x = 10.
				g.drawImage( ball, ( ballX + 10 ), ballY - 25 - ball.getHeight(), Graphics.TOP | Graphics.LEFT );
			}
			else if( state == STATE_LANDED || state == STATE_DOG_RUN ) {

				g.drawImage( gamePanel, panelX, panelY, Graphics.TOP | Graphics.LEFT );

				// The absolute error in tenths of a metre.
				int diff = ( totalDistance - targetDistance );
				if( diff < 0 ) {
					diff *= -1;
				}

				// The error in whole metres, which picks the message row and the Perfect text.
				int messageOffset = diff / 10;

				//	pick the message row of the sprite sheet by how far off the throw was
				int messageLine = 0;
				if( messageOffset > 50 ) {
					messageLine = 3;
				}
				else if( messageOffset > 25 ) {
					messageLine = 2;
				}
				else if( messageOffset > 5 ) {
					messageLine = 1;
				}

				// An 18-pixel clip window at y = 13, with the sheet shifted up by row * 18, shows
				// a single row.
				g.setClip( ( screenWidth - messages.getWidth() ) >> 1, 13, messages.getWidth(), 18 );
				g.drawImage( messages, ( screenWidth - messages.getWidth() ) >> 1, 13 - ( messageLine * 18 ), Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, screenWidth, screenHeight );

				textY = panelY + 15 + 28;

				String S = "Your throw went " + formatDistance( totalDistance ) + "m\n";

				// Errors under 1 m (0 to 9 tenths) count as perfect.
				if( messageOffset == 0 ) {
					S += "A Perfect Throw, Well Done!\n\n";
				}
				else if( totalDistance > targetDistance ) {
					if( messageLine == 0 ) {
						S += "only ";
					}

					S += formatDistance( totalDistance - targetDistance ) + "m too far\n\n";
				}
				else if( totalDistance < targetDistance ) {
					if( messageLine == 0 ) {
						S += "only ";
					}

					S += formatDistance( targetDistance - totalDistance ) + "m too short\n\n";
				}

				// Only FIRE leaves STATE_LANDED in keyPressed.
				if( attempt == maxAttempts ) {
					S += "Press any key to continue";
				}
				else {
					S += "Press any key to\nbegin your next attempt";
				}

				lines = TextUtils.split( "\n", resources.font.wrap( S, 130 ));
				for( int i = 0; i < lines.length; i++ ) {
					textX = ( screenWidth - resources.font.stringWidth( lines[i])) >> 1;
					resources.font.drawString( g, lines[i], textX, textY );
					textY += resources.font.getLineHeight() + 2;
				}

				if( state == STATE_DOG_RUN ) {
					//	draw the dog running frame by frame...
					g.setClip( dogX, ( screenHeight - 20 - dogHeight ) + cameraShift, dogWidth, dogHeight );
					g.drawImage( dogRunImage, dogX, ( screenHeight - 20 - dogHeight ) - ( dogFrame * dogHeight ) + cameraShift, Graphics.TOP | Graphics.LEFT );
					g.setClip( 0, 0, screenWidth, screenHeight );

					// paint may run more than once per tick, so the pace follows the calls that
					// see bit 1 of frame set, and dogFrame cycles 0, 1, 2.
					if(( frame & 2 ) != 0 ) {
						dogFrame++;

						if( dogFrame == 3 ) {
							dogFrame = 0;
						}
					}
				}
				else if( state == STATE_LANDED ) {
					// Stands the dog centred on the ball's left edge, where STATE_DOG_RUN stopped
					// it.
					g.drawImage( dogSide, ( ballX + 10 ) - ( dogWidth / 2 ), screenHeight - 20 - dogSide.getHeight(), Graphics.TOP | Graphics.LEFT );
				}

				g.drawImage( ball, ( ballX + 10 ), ballY - 25 - ball.getHeight(), Graphics.TOP | Graphics.LEFT );
			}
			else if( state == STATE_PREPARE ) {

				String S = "Preparing for ";
				// attempt is raised only when the countdown ends, so it is one below the attempt
				// being prepared; with the extra ball it reaches 3.
				switch( attempt ) {
					case 0:
						S += "1st attempt";
						break;
					case 1:
						S += "2nd attempt";
						break;
					case 2:
						S += "3rd attempt";
						break;
					case 3:
						S += "4th attempt";
						break;
					default:
						break;
				}

				g.drawImage( resources.headerImage, panelX, 2, Graphics.TOP | Graphics.LEFT );

				resources.font.drawString( g, S, ( screenWidth - resources.font.stringWidth( S )) >> 1, 13 );

				// dogX grows by 30 per tick here, so the standing dog slides right across the
				// screen.
				g.drawImage( dogSide, (( screenWidth / 2 ) - ( dogWidth / 2 )) + dogX, screenHeight - 20 - dogSide.getHeight(), Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	/**
	 * Draws the sky, visible clouds and three parallax layers, lowered by cameraShift while the
	 * ball is high. Each layer is drawn twice, side by side, from its scroll offset.
	 */
	public final void drawBackground( Graphics g ) {
		g.setColor( 0x99CCFF );
		g.fillRect( 0, 0, screenWidth, screenHeight );

		int cloudX;
		int cloudY;

		for( int i = 0; i < cloudPositions.length; i++ ) {
			cloudX = cloudPositions[i][1];
			cloudY = cloudPositions[i][2];

			// Clouds move down with the camera so they appear to fall as the view follows the ball
			// up.
			cloudY += cameraShift;

			//	if the cloud is at least partially visible...
			if( cloudX <= screenWidth && cloudY > -50 && cloudY < screenHeight ) {
				g.drawImage( cloudImages[cloudPositions[i][0]], cloudX, cloudY, Graphics.TOP | Graphics.LEFT );
			}
		}

		//	grass tile 1 = 3rd layer (furthest away)
		int y = screenHeight - grassTile1.getHeight() + cameraShift;
		int x = grassScroll1;

		g.drawImage( grassTile1, x, y, Graphics.TOP | Graphics.LEFT );
		g.drawImage( grassTile1, x + grassTile1.getWidth(), y, Graphics.TOP | Graphics.LEFT );

		//	grass tile 0 = 2nd layer
		y -= grassTile0.getHeight();
		x = grassScroll0;

		g.drawImage( grassTile0, x, y, Graphics.TOP | Graphics.LEFT );
		g.drawImage( grassTile0, x + grassTile0.getWidth(), y, Graphics.TOP | Graphics.LEFT );

		//	trees - first layer
		y -= grassTile1.getHeight();

		g.drawImage( treesImage, x, y, Graphics.TOP | Graphics.LEFT );
		g.drawImage( treesImage, x + treesImage.getWidth(), y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * The left soft key leaves the game from any state. Otherwise any key leaves the title and
	 * instructions screens, and in the other states only UP, DOWN and FIRE act.
	 */
	public final void keyPressed( int keyCode ) {
		//	the left soft key leaves the game
		if( !resources.ANDROID_MODE && keyCode == -6
				|| resources.ANDROID_MODE && ( keyCode == -21 || keyCode == 21 )
				) {
			// The reward is credited only when leaving from the results screen, with the same
			// formula paint shows.
			if( state == STATE_RESULTS ) {
				int accuracy = 100 - (( score / maxAttempts ) * 100 / maxPenalty );
				if( accuracy < 0 ) {
					accuracy = 0;
				}
				profile.addExercise( accuracy );
				profile.addMoney( accuracy * 2 );
			}

			stopGame();
			midlet.showMainScreen();
			return;
		}

		if( state == STATE_TITLE ) {
			state = STATE_INSTRUCTIONS;

			// A value in tenths of a metre, with 50 m as its lowest value.
			targetDistance = 500 + resources.random( 3500 );

			return;
		}

		if( state == STATE_INSTRUCTIONS ) {
			state = STATE_PREPARE;
			// Starts the first countdown. run raises attempt to 1 when it ends.
			waitTimer = 50;
			return;
		}

		// getGameAction maps the key to a directional or fire action, so the keypad and the
		// direction pad both work.
		int action = getGameAction( keyCode );

		// Up sets state 6, which lowers angleIndex and so raises the elevation shown.
		if( action == UP )
		{
			if( state == STATE_ANGLE ) {
				if( angleIndex > 0 ) {
					angleKeyState = 6;
				}
			}
		}
		else if( action == DOWN )
		{
			// Down raises angleIndex and so lowers the elevation shown.
			if( state == STATE_ANGLE ) {
				if( angleIndex < 180 ) {
					angleKeyState = 1;
				}
			}
		}
		else if( action == FIRE )
		{
			if( state == STATE_ANGLE ) {
				frame = 0;
				// Converts the doubled aiming value to a table index of 0 to 90 for
				// simulateFlight.
				angleIndex /= 2;
				bounces = 0;
				distance = 0;
				prevDistance = 0;
				totalDistance = 0;
				height = 0;
				ballX = 0;

				scrolled = false;
				bounceOffset = 0;

				// The starting scroll speeds follow the launch power, as they do after each
				// bounce.
				grassSpeed0 = power / 15;
				grassSpeed1 = power / 10;
				cloudSpeed = power / 20;

				// Places the first drawn frame on the ground before simulateFlight runs.
				ballY = screenHeight - ball.getHeight();
				// Set last, so that the run loop never starts the flight with the last throw's values.
				state = STATE_FLYING;
				return;
			}

			if( state == STATE_POWER ) {
				state = STATE_ANGLE;

				if( powerBar < 0 )
					powerBar *= -1;

				//	make sure the ball flies a little distance
				power = 50 + powerBar;

				// Reloads the bounce sound before the throw.
				resources.loadSound( "boing" );
				return;
			}

			// After the last attempt this goes to results. If the view scrolled during the throw,
			// the scene is scrolled back through STATE_PREPARE; otherwise the next attempt starts
			// at once.
			if( state == STATE_LANDED ) {
				if( attempt == maxAttempts ) {
					state = STATE_RESULTS;
					resources.playSound( "fanfare" );
				}
				else if( scrolled ) {
					state = STATE_PREPARE;
					waitTimer = 50;
				}
				else {
					totalDistance = 0;
					attempt++;
					state = STATE_POWER;
				}
				return;
			}
		}
	}

	/**
	 * Releasing any key stops the angle change started by UP or DOWN.
	 */
	public final void keyReleased( int keyCode ) {
		angleKeyState = 8;
	}

	/**
	 * Turns tenths of a metre into text: more than one digit drops the last digit, so 664 becomes
	 * "66", and a single digit becomes "0." plus that digit, so 7 becomes "0.7".
	 */
	private String formatDistance( int d ) {

		String s = Integer.toString( d );

		if( s.length() == 1 ) {
			s = "0." + s;
		}
		else {
			s = s.substring( 0, s.length() - 1 );
		}

		return s;
	}
}
