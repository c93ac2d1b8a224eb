/*
 * Starts the game once: loads the save record, shows the canvas and runs its loop on a new thread;
 * on exit, stops the loop and stores progress.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class the phone calls.
 */
public final class Game extends MIDlet {
	public Hud hud;

	protected void startApp() {
		// startApp runs again after each pause, so the canvas and its thread are made only the
		// first time.
		if (hud == null) {
			Hud.midlet = this;
			GameData.loadSaveData();
			hud = new Hud();
			Display.getDisplay(this).setCurrent(hud);
			new Thread(hud).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Hud.running = false;
		Hud.saveProgress(Hud.currentLevel);
	}
}
