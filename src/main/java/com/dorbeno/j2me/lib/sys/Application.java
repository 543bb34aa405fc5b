package com.dorbeno.j2me.lib.sys;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.FixedMath;
import unnamed.Game;
import unnamed.ScreenConfig;

/**
 * Application class.
 */
public abstract class Application extends MIDlet implements Runnable {

	
	// application properties
	public static Application currentApp = null;
	public static Display display = null;
	public static boolean running = false;
	public static boolean waiting = false;
	public static boolean syncPending = false;
	public static boolean stopped = false;
	public static long initialMemory = Runtime.getRuntime().freeMemory();
	
    public static int themeId = 0;
	
	public static long lastStepTime;
	private static long[] frameTimes = new long[5];
	private static int frameIndex = -1;
	
	// variables for controlling game speed
	public static long lastTickTime = System.currentTimeMillis();
	public static int frameTime = 20;
	public static int frameScale = 0;
	
	// game thread object
	public Thread gameThread;
	public static boolean destroying = false;
	
	
	/**
	 * Constructor. Sets the current instance and display object.
	 */
	public Application() {
		// initialize reference
		currentApp = this;
		
		// create display object
		display = Display.getDisplay(this);
		
		// check starting memory
		logMemory();
	}
	
	
	// --------------------  global pure methods  -------------------------------
	
	/**
	 * Abstract method called on app initialization
	 */
	public abstract void initGame();
	
	/**
	 * Abstract method called every tick
	 */
	public abstract void updateFrame();
	
	/**
	 * Abstract method called every tick if the game is not visible
	 */
	public abstract void onIdle();
	
	/**
	 * Abstract method called every tick if the app is visible but waiting
	 */
	public abstract void onWait();
	
	public abstract void onResume();
	
	/**
	 * Abstract method for getting notified when a midlet starts
	 */
	public abstract void startApp() throws MIDletStateChangeException;
	
	/**
	 * Abstract method for getting notified when a midlet is paused
	 */
	public abstract void pauseApp();
	
	// --------------------  statics  -------------------------------------------
	
    public static final void logMemory() {
        // Collecting first makes the free figure reflect live data, not uncollected garbage.
        collectGarbage();
        
        long freeMemory = Runtime.getRuntime().freeMemory();
        // Used = free memory at class load minus free memory now.
        System.out.println("Memory Status: " + (initialMemory - freeMemory) + " / " + initialMemory + " [" + freeMemory + " free]");
    }
	
	/**
	 * Waits until at least 2.5 seconds have passed since the last call
	 */
	public static final void throttle() {
		
		long times;
		// Remaining wait = 2500 ms minus time since the last call. Called 1000 ms after the last
		// one, it sleeps 1500 ms; after 2500 ms or more it does not sleep. The first call never
		// sleeps because lastStepTime starts at 0.
		if ((times = 2500 - (System.currentTimeMillis() - lastStepTime)) > 0) {
			
			try {
				Thread.sleep(times);
			} catch (Exception ex) { }
		}
		
		// The stamp is taken after the sleep, so the next 2.5 s window starts when this call
		// returns.
		lastStepTime = System.currentTimeMillis();
	}
	
    public static final void setTheme(int themeId) {
        // The theme can be set only once; later calls are ignored. Passing 0 leaves themeId at 0,
        // so a later call can still set it.
        if (Application.themeId != 0)
            return;

        Application.themeId = themeId;
        // Ids other than 1 to 4 keep this default colour.
        int backColor = 0xff7f7f;
        switch (themeId) {
            case 1:
                backColor = 0xff0000;
                break;

            case 2:
                backColor = 0xff00ff;
                break;

            case 3:
                backColor = 0xffff00;
                break;

            case 4:
                backColor = 0x00ff00;
                break;
        }
        // Game.instance must already exist when this runs.
        Game.instance.backgroundColor = backColor;
    }
    
	
	/**
	 * Starts the application thread
	 */
	public final void startThread() {
		
		try {
			new Thread(this).start();
		} catch (Error er) {
			// Thread creation can fail with an Error such as OutOfMemoryError; the app exits
			// instead of running without a loop.
			exitApp();
		}
	}
	
	/**
	 * Forces a frame to be drawn on screen
	 */
	public static final void flushRedraw() {
		
		// Once stopped, nothing is redrawn and the call returns at once.
		if (!stopped) {
			
			// set sync flag
			syncPending = true;
			
			// let the app thread redraw a frame, then continue
			try {Thread.sleep(50);} catch(Exception ex) {}
			ScreenConfig.flushScreen();
			try {Thread.sleep(50);} catch(Exception ex) {}
			
		}
	}
	
	// ---------------------------  control methods  ---------------------------
	
	/**
	 * The app thread method
	 */
	public final void run() {
		
		// do initialization
		initGame();
		ScreenConfig.showScreen();
		running = true;
		// The clock restarts after initGame, so the load time is not counted as the first frame.
		lastTickTime = System.currentTimeMillis();
		
		try {
			(gameThread = new Thread(new Runnable() {
				
				// The first frame runs on gameThread. Each later frame is queued with
				// callSerially, so it runs after pending display events. Setting destroying ends
				// the chain.
				public final void run() {
					if (!destroying) {
						
						// run a single frame
						runFrame();
						
						// if still running, reschedule
						display.callSerially(this);
					}
				}
			})).start();
		} catch (Error er) {
			destroyApp(false);
            notifyDestroyed();
		}
	}
	
	/**
	 * Controls app speed and other settings. Called on app thread main loop.
	 */
	public final synchronized void runFrame() {
		
		// visible but waiting
		if (ScreenConfig.visibleState > 0 && waiting) {
			
			// onWait runs only when the app is both visible and waiting; the waiting branch below
			// also runs in that case.
			onWait();
		}
		
		// render current frame, see if app is paused
		if (waiting) {
			
			// do nothing, wait for input
			try {synchronized (this) {this.wait(50);}} catch(Exception ex) {}
			
			// reset clocks to avoid jump when game is continued
			lastTickTime = System.currentTimeMillis();
			
		} else if (ScreenConfig.visibleState == 0) {
			
			// application is hidden,
			// do tasks required when invisible
			onIdle();
			
		} else {
			
			long currentTime = System.currentTimeMillis();
			
	    	// restart the clock after a forced redraw
	    	if (syncPending) {
	    		
	    		syncPending = false;
	    		// The sleeps in flushRedraw would otherwise count as one long frame.
	    		lastTickTime = currentTime;
	    	}
	    	
	    	// calculate elapsed frame rate
	    	frameTime = (int)(currentTime - lastTickTime);
	    	lastTickTime = currentTime;
			
	    	// average the frame time over the last five frames
			if (frameIndex == -1) {
				for (int i = 0; i < 5; i++) {
					// The history is seeded with stamps 32 ms apart, so the first averages come
					// out at 32 ms.
					frameTimes[i] = lastTickTime - (5 - i) * 32;
				}
				frameIndex = 0;
			}
			
			// frameTimes[frameIndex] holds the stamp from five frames ago. Now = 1000 and oldest =
			// 840 gives (1000 - 840) / 5 = 32 ms.
			frameTime = (int)(lastTickTime - frameTimes[frameIndex]) / 5;
			frameTimes[frameIndex++] = lastTickTime;
			if (frameIndex >= 5) {
				frameIndex = 0;
			}
			
			// keep frame time in range
			frameTime = FixedMath.clamp(frameTime, 10, 100);
	    	// After the clamp, frameScale ranges from 660 to 6600; 20 ms gives 1320.
	    	frameScale = frameTime * 66;
	    	
	    	// lock to set frame rate if anything demanding
	    	// is inside scene.
			if (ScreenConfig.fixedFrameRate) {
				
				// A frameTime of 0 means time-based code does not advance while the rate is
				// locked.
				frameTime = 0;
				frameScale = 0;
			}

			// lock graphics
			ScreenConfig.lockGraphics();
		    
		    // update frame
		    try {
		    	// Exceptions are caught so unlockGraphics and flushScreen still run and the loop
		    	// keeps going.
		    	updateFrame();
		    } catch (Exception ex) {
		    	ex.printStackTrace();
		    }
		    
		    // free graphics, update screen
		    ScreenConfig.unlockGraphics();
		    ScreenConfig.flushScreen();
		}
	}
	
	/**
	 * Called when the application is destroyed
	 * 
	 * @param unconditional A userRequest flag from the System.
	 */
	public void destroyApp(boolean unconditional) {
		
		try {
			// set a destroy flag
			destroying = true;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	// ------------------------------  static methods  -------------------------
	
	/**
	 * Destroys the application and exits
	 */
	public static final void exitApp() {
		
		try {
			// currentApp is null afterwards, so exitApp must not be called a second time.
			currentApp.destroyApp(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
    	currentApp.notifyDestroyed();
    	currentApp = null;
	}
	
	public static final void collectGarbage() {
		System.gc();
	}
	
	/**
	 * Pad a number with leading 0's
	 */
	public static final String padNumber (int number, int len, char pad) {
		
		String nr = "";
		int base = 1;
		
		// leading 0
		for (int i = 1; i < len; i++) {
			// One pad is added for each extra position where number < 10^k. (42, 3, '0') gives
			// "042", and (0, 3, '0') gives "000". Longer numbers are not cut.
			if (number / base < 10) {
				nr += pad;
			}
			base *= 10;
		}
		
		if (number == 0) {
			nr += pad;
		} else {
			nr += number;
		}
		
		return nr;
	}
	

	/**
	 * Restarts the frame clock, so that a long load does not count as one long frame
	 */
	public static final void resetTimer() {
		lastTickTime = System.currentTimeMillis();
		// frameIndex -1 makes runFrame reseed the five-frame history.
		frameIndex = -1;
	}
}
