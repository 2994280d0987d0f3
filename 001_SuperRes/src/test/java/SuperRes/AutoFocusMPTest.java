/*
 * Checks AutoFocusMP's sharpness score on a 64×64 image holding a bright 16-pixel square, sharp or
 * Gaussian-blurred, and the rolling average over ten runs that it keeps.
 */
package SuperRes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.Test;

public class AutoFocusMPTest {
	// a bright square, blurred by sigma pixels
	private static ImageProcessor square(double sigma){
		ImageProcessor ip = new ShortProcessor(64, 64);
		ip.setValue(20000);
		ip.setRoi(24, 24, 16, 16);
		ip.fill();
		ip.resetRoi();
		// Blurring softens the square's edges, which should lower the score.
		if (sigma > 0) ip.blurGaussian(sigma);
		return ip;
	}

	@Test
	public void sharperImageScoresHigher(){
		AutoFocusMP sharp = new AutoFocusMP(square(0)), blurred = new AutoFocusMP(square(3));
		sharp.run();
		blurred.run();
		assertTrue(sharp.sharpNess > blurred.sharpNess);
		assertTrue(blurred.sharpNess > 0);
	}

	@Test
	public void rollingAverageOfTenAndItsStatistics(){
		AutoFocusMP blurred = new AutoFocusMP(square(3));
		blurred.run();
		double b = blurred.sharpNess;
		AutoFocusMP tAF = new AutoFocusMP(square(0));
		for (int i = 0; i < 10; i++) tAF.run();
		double a = tAF.sharpNess;
		// the 11th frame replaces the 1st
		tAF.ip = square(3);
		tAF.run();
		// Ten runs scoring a fill the window; the blurred eleventh, scoring b, pushes out one a,
		// so the average is (9a + b) / 10.
		assertEquals((9 * a + b) / 10, tAF.sharpNess, 1e-9 * a);
		// The expected stats are the current average, the mean of all eleven averages, (10a +
		// current) / 11, and a.
		assertArrayEquals(new double[]{tAF.sharpNess, (10 * a + tAF.sharpNess) / 11, a}, tAF.getStats(), 1e-9 * a);
		// the first cycle starts the move, the next is compared with it
		assertEquals(0.2, tAF.endOfCycle(), 0);
		assertEquals(0, tAF.endOfCycle(), 0);
	}
}
