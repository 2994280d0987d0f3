package org.micromanager;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import mmcorej.CMMCore;

import org.micromanager.api.Autofocus;
import org.micromanager.api.MMPlugin;
import org.micromanager.api.ScriptInterface;
import org.micromanager.utils.MMScriptException;

/**
 * Stand-in for the host program's main window: it hands out the core and the autofocus, shows
 * images in one window and prints messages. Its main starts a plug-in as the host's plug-in menu
 * does.
 */
public class MMStudioMainFrame implements ScriptInterface {
	private final CMMCore core;
	private final Autofocus autofocus;
	private ImagePlus display;

	public MMStudioMainFrame(CMMCore core){
		this.core = core;
		this.autofocus = new ScanningAutofocus(core);
	}

	public CMMCore getMMCore(){
		return core;
	}
	public Autofocus getAutofocus(){
		return autofocus;
	}
	// the stand-in has no acquisition windows
	public void closeAllAcquisitions(){
	}
	public void clearMessageWindow() throws MMScriptException {
	}
	public void message(String text) throws MMScriptException {
		System.out.println(text);
	}

	// Show the camera's pixels in the host's display window
	public boolean displayImage(Object pixels){
		int width = (int) core.getImageWidth(), height = (int) core.getImageHeight();
		ImageProcessor ip = pixels instanceof byte[] ? new ByteProcessor(width, height, (byte[]) pixels) : new ShortProcessor(width, height, (short[]) pixels, null);
		if (display == null || display.getWindow() == null){
			display = new ImagePlus("Snap/Live Window", ip);
			display.show();
		}
		else display.setProcessor(ip);
		return true;
	}

	// The host's part for a plug-in: args[0] is the plug-in's class
	public static void main(String[] args) throws Exception {
		MMStudioMainFrame frame = new MMStudioMainFrame(new CMMCore());
		MMPlugin plugin = (MMPlugin) Class.forName(args[0]).newInstance();
		plugin.setApp(frame);
		plugin.show();
	}
}
