/*
 * Runs the Calibration plug-in on the simulated rig with the Agave profile, starting it on its own
 * thread as the host would and answering its dialog through ImageJ macro options. A full scan is
 * checked for the files it writes and for putting Z, the camera and AutoShutter back. Closing the
 * dialog must leave only Temp and no stage moves. A camera already busy with a sequence must stop
 * the scan with a message and no .dat file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.Macro;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import SuperRes.Rig;

public class CalibrationTest {
	// the host starts the plug-in; the dialog is answered by macro options, or shown if there are none
	private static Thread start(final Rig host, final String options){
		// ImageJ looks up macro options only for threads whose names start with Run$_, which lets
		// the dialog take its answers from the options string.
		Thread run = new Thread("Run$_calibration"){
			public void run(){
				Macro.setOptions(options);
				Calibration plugin = new Calibration();
				plugin.setApp(host);
				plugin.show();
			}
		};
		run.start();
		return run;
	}

	@Test
	public void scanWritesTheCalibrationFiles() throws Exception {
		Rig host = new Rig(Rig.Agave);
		Rig.Core core = host.core;
		core.setPosition("Z", 0.3);
		// step=100 and number=2 give five offsets from -0.2 to 0.2 around the start Z of 0.3, and
		// FramePerStep of 3 makes the 15 rows and slices asserted below; join waits for the scan
		// to finish.
		start(host, "camera=Camera-2 laser=641 exposure=5 display step=100 number=2 number_0=3").join();

		File root = host.root();
		List<String> dat = Files.readAllLines(new File(root, "Calibration.dat").toPath());
		assertEquals(15, dat.size());
		assertEquals("-1 -1 -1 -0.2", dat.get(0));
		assertEquals("0 1 1 -0.2", dat.get(2));
		assertEquals("-1 -1 -1 0.0", dat.get(6));
		assertEquals("0 1 1 0.2", dat.get(14));
		assertEquals(15, IJ.openImage(new File(root, "_Calibration.tif").getPath()).getStackSize());
		ResultsTable parameters = ResultsTable.open(new File(root, "Calibration_Parameters.txt").getPath());
		assertEquals(1, parameters.getValue("Camera", 0), 0);
		assertEquals(6, parameters.getValue("LaserLine", 0), 0);
		assertEquals(3, parameters.getValue("FramePerStep", 0), 0);
		assertTrue(new File(root, "metaData.txt").exists());
		assertFalse(new File(root, "Temp").exists());
		assertEquals(0.3, core.getPosition("Z"), 1e-9);
		assertEquals("Camera-2", core.getCameraDevice());
		assertEquals("1", core.getProperty("Core", "AutoShutter"));
	}

	@Test
	public void cancelScansNothing() throws Exception {
		Rig host = new Rig(Rig.Agave);
		Thread run = start(host, null);
		GenericDialog dialog = null;
		while (dialog == null || !dialog.isShowing()){
			Thread.sleep(50);
			for (Window window : Window.getWindows()) if (window instanceof GenericDialog) dialog = (GenericDialog) window;
		}
		// GenericDialog treats a window-closing event as Cancel.
		dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		run.join();
		assertEquals(Arrays.asList("Temp"), Arrays.asList(host.root().list()));
		assertTrue(host.core.moves.isEmpty());
		assertEquals("1", host.core.getProperty("Core", "AutoShutter"));
	}

	@Test
	public void failedScanWritesNoDatFile() throws Exception {
		Rig host = new Rig(Rig.Agave);
		// the camera is busy with the host's live view
		host.core.startSequenceAcquisition(2, 5000, false);
		start(host, "camera=Camera-1 laser=641 exposure=5 step=100 number=1 number_0=2").join();
		assertTrue(host.messages.get(host.messages.size() - 1).startsWith("Calibration stopped: "));
		assertFalse(new File(host.root(), "Calibration.dat").exists());
	}
}
