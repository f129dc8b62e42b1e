package unnamed;

import mtime.game.GameScreen;
import mtime.game.Page;

/**
 * Wipe transition drawn as black 24-pixel stripes over twelve steps.
 * Saves page.delay on the first step and restores it on completion.
 */
public final class WipeTransition {

	private boolean active = false;
	private short startValue = 50;
	private short savedValue = 0;
	private byte step = 0;

	/**
	 * Advance wipe one step; keep calling until it returns true.
	 *
	 * @param page page whose graphics are drawn to
	 * @param mode 0 = stripes shrink, otherwise stripes grow
	 * @return true when transition finished; false to keep calling
	 */
	public final boolean stepWipe(Page page, byte mode) {
		byte perWipe;
		int partR;
		boolean done;

		// The first call saves page.delay and replaces it with startValue. The completing call
		// restores it, so a wipe abandoned midway leaves the delay changed.
		if (!this.active) {
			this.active = true;
			this.savedValue = page.delay;
			page.delay = this.startValue;
			this.step = 0;
		}

		// Mode 0: stripe height is 24-2*step, shrinking from 24 to 2 over steps 0..11, and each
		// stripe's top moves down by step. Fourteen 24 px stripes cover 336 px of height and 240
		// px of width.
		if (mode == 0) {
			perWipe = 14;
			partR = 24 - (this.step << 1);

			for (byte i = 0; i < perWipe; i++) {
				int rowY = this.step + i * 24;
				GameScreen.fillColorRect(page.graphics, 0, rowY, 240, partR, 0, 0, 0, true);
			}

			++this.step;
			done = this.step == 12;
		} else {
			perWipe = 14;
			// The other mode runs the same sequence in reverse: height 24-2*(11-step) grows from 2
			// to 24 as the top offset moves up from 11 to 0.
			partR = 24 - ((11 - this.step) << 1);

			for (byte i = 0; i < perWipe; i++) {
				int rowY = 11 - this.step + i * 24;
				GameScreen.fillColorRect(page.graphics, 0, rowY, 240, partR, 0, 0, 0, true);
			}

			++this.step;
			done = this.step == 12;
		}

		// Resetting here lets the next call start a fresh wipe.
		if (done) {
			this.step = 0;
			page.delay = this.savedValue;
			this.savedValue = 0;
			this.active = false;
		}
		return done;
	}
}
