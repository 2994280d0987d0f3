import SuperRes.SuperRes_Package;
import SuperRes.Timer;

import mmcorej.CMMCore;

import org.micromanager.MMStudioMainFrame;

/**
 * An acquisition script as the lab runs it in the host: a snap, then three bursts one cycle
 * apart, each 1 um higher than the last, saved with Row/Column/Cycle names. Here it runs on the
 * stand-in host, as the TIRF PC (see the README).
 */
public class Example {
	public static void main(String[] args){
		MMStudioMainFrame gui = new MMStudioMainFrame(new CMMCore());
		SuperRes_Package SP = new SuperRes_Package(gui, 10, 60, 60, 100);
		SP.setSizeOfSavingNames(1, 1, 10);
		
		// Snap with the AllLasers filter, 20 ms
		SP.setExposure(SP.AllLasers, 20);
		SP.SnapAndSave(SP.AllLasers, true, false, "Snap");
		
		// Bursts paced by the timer
		Timer timer = new Timer(1000);
		for (SP.Cycle = 0; SP.Cycle < 3; SP.Cycle++){
			SP.message(timer.waitUntilNextCycle());
			SP.MoveToZ(SP.Cycle, 100);
			SP.BurstAndSave(SP.AllLasers, true, false);
		}
		SP.saveMetaData();
		SP.dispose();
		System.exit(0);
	}
}
