import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.Macro;
import ij.measure.ResultsTable;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import mmcorej.CMMCore;

import org.junit.Test;

import SuperRes.Rig;

public class CalibrationTest {
	@Test
	public void scanWritesTheCalibrationFiles() throws Exception {
		final Rig host = new Rig(Rig.Agave);
		CMMCore core = host.getMMCore();
		core.setPosition("Z", 0.3);
		final Calibration plugin = new Calibration();
		// the host starts the plug-in; the dialog is answered by macro options
		Thread run = new Thread("Run$_calibration"){
			public void run(){
				Macro.setOptions("camera=Camera-2 laser=641 exposure=5 display step=100 number=2 number_0=3");
				plugin.setApp(host);
				plugin.show();
			}
		};
		run.start();
		run.join();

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
}
