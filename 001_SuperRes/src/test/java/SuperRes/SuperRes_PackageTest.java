/*
 * Drives SuperRes_Package against the simulated rig, one Rig per instrument profile, built before
 * the package since its constructor sets the profile the package picks up. The tests cover the
 * start state each profile sets and dispose puts back, the devices each profile refuses, shutters,
 * wheels and gains per laser line, snaps and bursts with their windows and files, file naming,
 * metadata, Z moves and both autofocus paths. Most tests go through open(), which gives the
 * package a fresh temporary root.
 */
package SuperRes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SuperRes_PackageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// a package on the rig's profile, saving into a fresh folder
	private SuperRes_Package open(Rig rig) throws IOException {
		// A new folder per call keeps one test's files from being renumbered by another's; Temp is
		// made here because bursts, autofocus and dispose write into it.
		File folder = tmp.newFolder();
		new File(folder, "Temp").mkdir();
		return new SuperRes_Package(rig, 5, 60, 60, 100, folder.getPath());
	}

	@Test
	public void eachProfileSavesTheStartStateAndMakesItsFolder() throws Exception {
		// Each row is the adapter address, the message the package must print, the prefix of its
		// timestamped root, and a shutter that must be closed at start (none is checked for
		// Agave).
		String[][] profiles = {{Rig.Demo, "Demo-computer.", "C:/Users/labuser/Hop/", "Shutter-1_WL"},
				{Rig.Arabidopsis, "Arabidopsis.", "J:/Hop/", "Shutter-3_488"}, {Rig.TIRF, "TIRF instrument.", "C:/Hop/", "Shutter-A"},
				{Rig.Gerbera, "Gerbera.", "C:/Users/Public/Hop/", "640_Shutter"}, {Rig.Agave, "Agave.", "C:/Users/Public/Hop/", null}};
		for (String[] profile : profiles){
			Rig rig = new Rig(profile[0]);
			// All four shutters are opened first, so the check below proves the package closed the
			// profile's own one.
			rig.core.setProperty("Shutter-1_WL", "State", "1");
			rig.core.setProperty("Shutter-3_488", "State", "1");
			rig.core.setProperty("Shutter-A", "State", "1");
			rig.core.setProperty("640_Shutter", "State", "1");
			SuperRes_Package SP = new SuperRes_Package(rig);
			assertTrue(rig.messages.contains(profile[1]));
			// The root is the prefix plus a timestamp shaped yyyy-MM-dd_HH-mm-ss.
			assertTrue(SP.getRootDirName().matches(profile[2] + "\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
			assertTrue(new File(SP.getRootDirName(), "Temp").isDirectory());
			assertEquals("0", rig.core.getProperty("Core", "AutoShutter"));
			if (profile[3] != null) assertEquals("0", rig.core.getProperty(profile[3], "State"));
			assertEquals(128, SP.width);
			assertEquals(2, SP.byteDepth);
			assertEquals(50, SP.getFrameNumberPerBurst());
		}
		Rig rig = new Rig(Rig.Unknown);
		new SuperRes_Package(rig);
		assertTrue(rig.messages.contains("Instrument not recognised!"));

		// With true the root is the bare profile folder with no timestamp; a string is taken as
		// the root as it is.
		assertEquals("C:/Users/Public/Hop/", new SuperRes_Package(new Rig(Rig.Agave), 5, 60, 60, 100, true).getRootDirName());
		assertEquals("Mine", new SuperRes_Package(new Rig(Rig.Agave), 5, 60, 60, 100, "Mine").getRootDirName());
	}

	@Test
	public void disposePutsTheStartStateBack() throws Exception {
		Rig rig = new Rig(Rig.TIRF);
		// The start position and exposure are set before the package is built, so it records them
		// as the state to restore.
		rig.core.setXYPosition("XY", 100, 200);
		rig.core.setPosition("Z", 5);
		rig.core.setExposure(33);
		SuperRes_Package SP = open(rig);
		SP.OpenAShutter(SP.ShortPass, 12);
		SP.MoveTo(2, 1, 0);
		SP.MoveToZ(3, 0);
		SP.changeEMGain(50);
		assertTrue(SP.dispose());
		assertEquals("1", rig.core.getProperty("Core", "AutoShutter"));
		assertEquals("0", rig.core.getProperty("Shutter-A", "State"));
		assertEquals("Empty", rig.core.getProperty("Wheel-A", "Label"));
		// The gain stays at 50, the value changeEMGain set, not the 200 the camera started with.
		assertEquals("50", rig.core.getProperty("Camera-1", "MultiplierGain"));
		assertEquals(33, rig.core.getExposure(), 0);
		assertEquals(5, rig.core.getPosition("Z"), 0);
		assertEquals(100, rig.core.getXPosition("XY"), 0);
		assertEquals(200, rig.core.getYPosition("XY"), 0);
		assertTrue(new File(SP.getRootDirName(), "Temp/AutoFocusDuringTime.txt").exists());
	}

	@Test
	public void profilesRefuseWhatTheyCannotDo() throws Exception {
		Rig rig = new Rig(Rig.Demo);
		SuperRes_Package SP = open(rig);
		// Demo refuses XY and Z moves, stage acceleration, the second camera, exposure index 19
		// and the 488 line, yet sets the 405 power through Oxxius-405.
		assertFalse(SP.MoveTo(1, 1, 0));
		assertTrue(rig.messages.contains("Your configuration cannot manage XY-Stage"));
		assertFalse(SP.MoveToZ(1, 0));
		assertFalse(SP.changeAccelerationOfTheStage(50));
		assertFalse(SP.setCamera(SP.Camera2));
		assertFalse(SP.setExposure(19, 10));
		assertFalse(SP.setLaserPower(SP.L488, 50));
		assertTrue(SP.setLaserPower(SP.L405, 50));
		assertEquals("50", rig.core.getProperty("Oxxius-405", "PowerSetpoint"));

		rig = new Rig(Rig.Agave);
		SP = open(rig);
		assertTrue(SP.setCamera(SP.Camera2));
		assertEquals("Camera-2", rig.core.getCameraDevice());
		assertFalse(SP.setCamera(3));
	}

	@Test
	public void settingsReachTheDevices() throws Exception {
		Rig rig = new Rig(Rig.TIRF);
		SuperRes_Package SP = open(rig);
		assertTrue(SP.setExposure(SP.AllLasers, 30));
		assertEquals(30, SP.getExposure(SP.AllLasers));
		// Setting a line's exposure leaves a display window for that line in Wnd.
		assertNotNull(SP.Wnd[SP.AllLasers]);
		assertTrue(SP.setExposure(20));
		assertEquals(20, SP.getExposure());
		assertTrue(SP.changeAccelerationOfTheStage(250));
		assertEquals("250", rig.core.getProperty("XY", "Acceleration"));
		// the EM gain waits for the next close
		SP.changeEMGain(50);
		assertEquals(200, SP.getEMGain());
		SP.CloseAShutter(SP.AllLasers);
		assertEquals(50, SP.getEMGain());
		SP.changeFrameNumberPerBurst(4);
		// Without a count, BurstAMovie takes the frame number set by changeFrameNumberPerBurst.
		assertEquals(4, SP.BurstAMovie(false).getSize());
		// XY grid from the start position
		SP.changeXYMovingDistance(10, 20);
		// With distances 10 and 20 and indices 2 and 1, the stage goes from (0, 0) to (20, -20).
		assertTrue(SP.MoveTo(2, 1, 0));
		assertEquals(20, rig.core.getXPosition("XY"), 0);
		assertEquals(-20, rig.core.getYPosition("XY"), 0);
	}

	@Test
	public void shuttersAndWheelsFollowTheLine() throws Exception {
		Rig rig = new Rig(Rig.Arabidopsis);
		SuperRes_Package SP = open(rig);
		assertTrue(SP.OpenAShutter(SP.L488, 15));
		assertEquals("1", rig.core.getProperty("Shutter-3_488", "State"));
		assertEquals("488", rig.core.getProperty("Wheel-2", "Label"));
		assertEquals(15, rig.core.getExposure(), 0);
		SP.OpenAShutter(SP.L405, 15);
		assertEquals("Shutter-4_SC10_405", rig.core.getProperty("Core", "Shutter"));
		assertEquals("1", rig.core.getProperty("Shutter-4_SC10_405", "State"));
		// white light at gain 1, the stored gain put back on closing
		SP.OpenAShutter(SP.WL, 15);
		assertEquals("1", rig.core.getProperty("Camera-1", "MultiplierGain"));
		assertEquals("Empty", rig.core.getProperty("Wheel-2", "Label"));
		SP.CloseAShutter(SP.WL);
		assertEquals("200", rig.core.getProperty("Camera-1", "MultiplierGain"));
		assertEquals("0", rig.core.getProperty("Shutter-1_WL", "State"));
		SP.CloseAllShutters();
		assertEquals("0", rig.core.getProperty("Shutter-3_488", "State"));
		assertEquals("0", rig.core.getProperty("Shutter-4_SC10_405", "State"));

		rig = new Rig(Rig.Gerbera);
		SP = open(rig);
		SP.OpenAShutter(SP.L641, 10);
		assertEquals("1", rig.core.getProperty("640_Shutter", "State"));
		assertEquals("640LP", rig.core.getProperty("FilterWheel1", "Label"));
		assertEquals("Open", rig.core.getProperty("FilterWheel2", "Label"));
	}

	@Test
	public void snapShowsInTheLineWindowOrTheHostsAndSaves() throws Exception {
		Rig rig = new Rig(Rig.Agave);
		SuperRes_Package SP = open(rig);
		SP.setExposure(SP.L641, 5);
		ImagePlus Imp = SP.SnapAndSave(SP.L641, true, false);
		// With display on, the frame goes to the line's own window and the host display count
		// stays 0; saving without Temp puts it in the root under the default Row/Column/Cycle
		// name.
		assertSame(Imp, SP.Wnd[SP.L641].getImagePlus());
		assertEquals(0, rig.displayed);
		assertEquals(1, IJ.openImage(SP.getRootDirName() + "/Row01_Column01_Cycle001_641.tif").getStackSize());
		SP.SnapAPicture(true);
		assertEquals(1, rig.displayed);
	}

	@Test
	public void eightBitCamera() throws Exception {
		Rig rig = new Rig(Rig.Agave);
		// Set before open, so the package starts with an 8-bit camera: one byte a pixel, 8-bit
		// images and byte[] slices, slices counting from 1.
		rig.core.setProperty("Camera-1", "PixelType", "8bit");
		SuperRes_Package SP = open(rig);
		assertEquals(1, SP.byteDepth);
		assertEquals(8, SP.SnapAPicture(false).getBitDepth());
		assertTrue(SP.BurstAMovie(false, 0, 2).getPixels(2) instanceof byte[]);
	}

	@Test
	public void burstShowsAndSavesEveryFrame() throws Exception {
		Rig rig = new Rig(Rig.Agave);
		SuperRes_Package SP = open(rig);
		SP.setExposure(SP.L641, 5);
		ImageStack Stack = SP.BurstAndSave(SP.L641, true, true, "", 5, 6);
		// All six frames reach the line window, and true for Temp saves the stack under Temp/
		// rather than the root.
		assertEquals(6, Stack.getSize());
		assertEquals(6, SP.Wnd[SP.L641].getImagePlus().getStackSize());
		assertEquals(6, IJ.openImage(SP.getRootDirName() + "/Temp/Row01_Column01_Cycle001_641.tif").getStackSize());
	}

	@Test
	public void burstRunsTheLiveAutoFocus() throws Exception {
		Rig rig = new Rig(Rig.TIRF);
		rig.core.setPosition("Z", 2);
		SuperRes_Package SP = open(rig);
		// This takes Z from 2 to 3, yet the burst's 0.2 correction lands at 2.2, so the correction
		// is counted from the start position 2.
		SP.MoveToZ(1, 0);
		assertEquals(4, SP.BurstAMovie(false, 0, 4, true).getSize());
		assertEquals(4, SP.tAF.TotalCount, 0);
		assertTrue(rig.messages.contains("AutoFocus of image 4 moving to 0.2"));
		assertEquals(2.2, rig.core.getPosition("Z"), 1e-9);
	}

	@Test
	public void longBurstRampsThe405() throws Exception {
		Rig rig = new Rig(Rig.Demo);
		SuperRes_Package SP = open(rig);
		SP.setLaserPower(SP.L405, 55);
		// After the burst the 405 setpoint reads 10, not the 55 set above, and the core shutter
		// stays on the 405 line's shutter.
		assertEquals(15, SP.BurstAndSave(SP.L561, false, true, "", 100, 15, true).getSize());
		assertEquals("10", rig.core.getProperty("Oxxius-405", "PowerSetpoint"));
		assertEquals("Shutter-4_SC10_405", rig.core.getProperty("Core", "Shutter"));
	}

	@Test
	public void namesFollowTheWidthsAndNeverOverwrite() throws Exception {
		SuperRes_Package SP = open(new Rig(Rig.Agave));
		ImagePlus Imp = new ImagePlus("", new ShortProcessor(4, 4));
		String root = SP.getRootDirName() + "/";
		SP.saveTiff(Imp, false, "641");
		// A second save under the same name gets _1 instead of overwriting; the third goes to
		// Temp, naming the line from its index.
		SP.saveTiff(Imp, false, "641");
		SP.saveTiff(Imp, true, SP.L641);
		assertTrue(new File(root + "Row01_Column01_Cycle001_641.tif").exists());
		assertTrue(new File(root + "Row01_Column01_Cycle001_641_1.tif").exists());
		assertTrue(new File(root + "Temp/Row01_Column01_Cycle001_641.tif").exists());
		// Widths follow the counts: 31 rows give two digits, 100 columns three, 9 cycles one.
		// Indices are written one-based, so Row 4, Column 11 and Cycle 2 become Row05, Column012
		// and Cycle3.
		SP.setSizeOfSavingNames(31, 100, 9);
		SP.Row = 4;
		SP.Column = 11;
		SP.Cycle = 2;
		// An explicit row 0 and column 1 override the fields and drop the Cycle part, giving
		// Row01_Column002_a.
		SP.saveTiff(Imp, false, 0, 1, "a");
		SP.saveTiff(Imp, false, "b");
		assertTrue(new File(root + "Row01_Column002_a.tif").exists());
		assertTrue(new File(root + "Row05_Column012_Cycle3_b.tif").exists());
		// Only the Column part is kept, so an empty suffix leaves _Column012.tif.
		SP.defineSavingNames(false, true, false);
		SP.saveTiff(Imp, false, "");
		assertTrue(new File(root + "_Column012.tif").exists());
	}

	@Test
	public void metaDataHoldsTheCameraGains() throws Exception {
		Rig rig = new Rig(Rig.Agave);
		SuperRes_Package SP = open(rig);
		rig.core.setProperty("Camera-1", "Gain", "3");
		rig.core.setProperty("Camera-1", "PP1 QUANT-VIEW ENABLED", "Yes");
		SP.saveMetaData();
		ResultsTable Rt = ResultsTable.open(SP.getRootDirName() + "/metaData.txt");
		// EMGain comes from MultiplierGain, Gain from Gain, and a QuantView of Yes is written as
		// 1.
		assertEquals(200, Rt.getValue("EMGain", 0), 0);
		assertEquals(3, Rt.getValue("Gain", 0), 0);
		assertEquals(1, Rt.getValue("QuantView", 0), 0);
	}

	@Test
	public void zMovesApproachFromBelowUnlessPiezo() throws Exception {
		Rig rig = new Rig(Rig.TIRF);
		rig.core.setPosition("Z", 100);
		SuperRes_Package SP = open(rig);
		rig.core.moves.clear();
		// From Z 100, +2 goes straight up to 102; -2 first goes 10 below to 88 and then up to 98;
		// with the extra true, -3 goes straight to 97. Each target is relative to the start 100,
		// not to the last position.
		assertTrue(SP.MoveToZ(2, 0));
		assertTrue(SP.MoveToZ(-2, 0));
		assertTrue(SP.MoveToZ(-3, 0, true));
		assertEquals(Arrays.asList(102.0, 88.0, 98.0, 97.0), rig.core.moves);

		rig = new Rig(Rig.Arabidopsis);
		SP = open(rig);
		// On Arabidopsis a Z move makes no setPosition call on the focus drive.
		assertTrue(SP.MoveToZ(5, 0));
		assertTrue(rig.core.moves.isEmpty());
	}

	@Test
	public void autoFocusRunsAgainAfterALongMoveAndKeepsItsRow() throws Exception {
		Rig rig = new Rig(Rig.TIRF);
		rig.core.setPosition("Z", 2.5);
		SuperRes_Package SP = open(rig);
		SP.initializeAutoFocus(1, 3, 0.1, 5, 0.02, 1.0);
		double[] Retour = SP.AutoFocus(SP.AllLasers, false);
		assertEquals(2.5, Retour[0], 0);
		assertEquals(0, Retour[1], 0.15);
		assertEquals(Retour[1] - Retour[0], Retour[2], 1e-9);
		// two runs of 7 coarse and 11 fine images
		assertEquals(36, Retour[3], 0);
		// The images from before and after the focus are kept in Temp under the current
		// Row/Column/Cycle name.
		assertTrue(new File(SP.getRootDirName(), "Temp/Row01_Column01_Cycle001_PreFocus.tif").exists());
		assertTrue(new File(SP.getRootDirName(), "Temp/Row01_Column01_Cycle001_PostFocus.tif").exists());
		SP.dispose();
		ResultsTable rtAF = ResultsTable.open(SP.getRootDirName() + "/Temp/AutoFocusDuringTime.txt");
		// dispose writes one row for the focus run, with the 36 images in its fourth column.
		assertEquals(1, rtAF.size());
		assertEquals(36, rtAF.getValueAsDouble(3, 0), 0);
	}
}
