package org.micromanager;

import java.util.HashMap;
import java.util.Map;

import mmcorej.CMMCore;

import org.micromanager.api.Autofocus;
import org.micromanager.utils.MMException;

/**
 * Stand-in for the host's autofocus: scans the focus drive around its position in coarse then
 * fine steps (the 1st and 2nd step size and number on each side), snapping at each, and stays at
 * the sharpest image.
 */
public class ScanningAutofocus implements Autofocus {
	private final CMMCore core;
	private final Map<String, String> properties = new HashMap<String, String>();
	private int images;

	public ScanningAutofocus(CMMCore core){
		this.core = core;
	}

	public void setPropertyValue(String name, String value) throws MMException {
		properties.put(name, value);
	}

	public double fullFocus() throws MMException {
		try {
			images = 0;
			String focus = core.getFocusDevice();
			return scan(focus, scan(focus, core.getPosition(focus), "1st"), "2nd");
		} catch (Exception e) {
			throw new MMException("Autofocus failed: " + e.getMessage());
		}
	}
	// number of images snapped by the last fullFocus
	public int getNumberOfImages(){
		return images;
	}

	private double scan(String focus, double center, String pass) throws Exception {
		double step = Double.parseDouble(properties.get(pass + " step size"));
		int number = (int) Double.parseDouble(properties.get(pass + " step number"));
		double best = center, bestSharpness = -1;
		for (int i = -number; i <= number; i++){
			core.setPosition(focus, center + i * step);
			core.snapImage();
			images++;
			double sharpness = sharpness(core.getImage());
			if (sharpness > bestSharpness){
				bestSharpness = sharpness;
				best = center + i * step;
			}
		}
		core.setPosition(focus, best);
		return best;
	}

	// Sum of squared differences between neighbouring pixels
	private static double sharpness(Object pixels){
		int length = pixels instanceof byte[] ? ((byte[]) pixels).length : ((short[]) pixels).length;
		double sum = 0;
		for (int i = 1; i < length; i++){
			double d = value(pixels, i) - value(pixels, i - 1);
			sum += d * d;
		}
		return sum;
	}
	private static int value(Object pixels, int i){
		return pixels instanceof byte[] ? ((byte[]) pixels)[i] & 0xff : ((short[]) pixels)[i] & 0xffff;
	}
}
