import SuperRes.SuperRes_Package;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.micromanager.api.MMPlugin;
import org.micromanager.api.ScriptInterface;

/**
 * Micro-Manager plugin that scans the stage in Z from -stepNumber to +stepNumber steps around the
 * starting position. At each step it acquires a burst, then saves the frames, the metadata, the
 * parameters and a .dat file holding the Z of each frame.
 */
public class Calibration implements MMPlugin 
{
	private int frameNumberPerBurst = 10;
	private int exposure = 50;
	private int Camera;
	private int LaserLine;
	private int stepSize = 10;
	private int stepNumber = 50;
	private boolean displayImage = true;
	private SuperRes_Package SP;
	private ImageStack stack;
	
	@Override
	public void setApp(ScriptInterface app) 
	{
		try{
			// Initialise object
			this.SP = new SuperRes_Package(app , this.frameNumberPerBurst , 0 , 0, 1);
			// The dialog must follow the SP constructor because it lists SP.CameraNames. It must
			// precede setCamera and setExposure, which use the chosen values. Cancel puts the host's
			// state back and stops here.
			if (!this.getParameters()){
				SP.dispose();
				return;
			}
			SP.cycleName.defineSavingNames(false, false, false);
			SP.setCamera(this.Camera);
			SP.setExposure(this.LaserLine, this.exposure);
			
			// Prepare stack
			this.stack = new ImageStack(SP.width, SP.height);
			
			// Scan
			SP.message("Scan Starting...");
			// Runs 2*stepNumber+1 steps, both ends included. For example, 50 steps of 10 nm go
			// from -0.5 to +0.5 um.
			for(int i = -this.stepNumber ; i < this.stepNumber + 1 ; i++){
				// SPS Go to Step i
				SP.MoveToZ((double) i*this.stepSize/1000, 100, true); // in um
				// Acquire N frames
				ImageStack Temp = SP.BurstAndSave(this.LaserLine, this.displayImage, true, null , this.exposure, frameNumberPerBurst);
				SP.Wnd[this.LaserLine].getImagePlus().updateImage(); // refresh
				// add slices to Stack
				for (int f = 0 ; f < Temp.getSize() ; f++){
					// add slice to global ImageStack
					stack.addSlice(Temp.getProcessor(f+1));	
				}//end for slices
				// Writes the stack to disk once free memory falls below one frame's bytes per
				// step. For example, 101 steps of 512x512 at 2 bytes need about 53 MB.
				if(IJ.maxMemory()-IJ.currentMemory() < (2*this.stepNumber + 1) * SP.width * SP.height * SP.byteDepth ){
					SP.saveTiff(new ImagePlus("",this.stack) , false , "Calibration");
					// A new, empty stack is started so the frames already saved are not kept in
					// memory.
					this.stack =  new ImageStack(SP.width, SP.height);
					IJ.freeMemory();
				}// end if too many frames
			}//end for loop (step)
			// Saves the frames acquired since the last flush.
			SP.saveTiff(new ImagePlus("",this.stack) , false , "Calibration");
			this.delete(new File(SP.getRootDirName() + "/Temp"));
			SP.saveMetaData();
			this.saveCalibrationParameters();
			// Returns the stage to the Z where the scan started.
			SP.MoveToZ(0, 100, true);
			SP.dispose();
		} catch (Exception e){
			e.printStackTrace();
			// no .dat file for a scan that did not finish
			if (this.SP!=null) this.SP.message("Calibration stopped: "+e);
			return;
		}
		this.createDatFile(this.stepSize, this.stepNumber, this.frameNumberPerBurst);
	}//end setApp
	
	// Create .dat file needed to do an automatic calibration
	private boolean createDatFile(int stepSize , int stepNumber , int frameNumberPerBurst){
		try (BufferedWriter out = new BufferedWriter(new FileWriter(this.SP.getRootDirName() + "/Calibration.dat"))){
			// Uses the same step range as the scan, so line order matches frame order. Each step
			// gets one "-1 -1 -1" line followed by frameNumberPerBurst-1 "0 1 1" lines. z is in
			// um, so step -50 at 10 nm gives -0.5.
			for(int i = -stepNumber ; i < stepNumber + 1 ; i++){ 
				double z =  (double) i*stepSize/1000;
				out.write("-1 -1 -1 " + z + "\n");
				for (int j = 1 ; j < frameNumberPerBurst ; j++){
					out.write("0 1 1 " + z + "\n");
				}
			}
			return false;  
		}catch (IOException e){
			this.SP.message("Error writing the '.dat' calibration file: " +e.getMessage()); 
		} 
		return false;
	}
	
	// OPEN GUI, false if canceled
	private boolean getParameters(){
	    GenericDialog Gui = new GenericDialog("3D DHPSF Calibration");
	    Gui.addMessage("Camera parameters:");
		Gui.addChoice("Camera", SP.CameraNames, SP.CameraNames[SP.Camera1]);
		String[] LaserLineNames = {"488", "515", "561", "641"};
	    Gui.addChoice("Laser line", LaserLineNames, "641");
	    Gui.addNumericField("Exposure (ms):", 50, 0);
	    Gui.addCheckbox("Display frames?",true);
	    Gui.addMessage("Steps:");
	    Gui.addNumericField("Step size (nm):", 10, 0);
	    Gui.addNumericField("Number of steps on each side:", 50, 0);
	    Gui.addNumericField("Number of frames per step:", 10, 0);
	    Gui.showDialog();
	    this.Camera = Gui.getNextChoiceIndex();
	    int line = Gui.getNextChoiceIndex();
	    // map the chosen line to its laser index
	    if (line == 0){
	    	this.LaserLine = SP.L488;
	    }else if(line == 1){
	    	this.LaserLine = SP.L515;
	    }else if(line == 2){
	    	this.LaserLine = SP.L561;
	    }else if(line == 3){
	    	this.LaserLine = SP.L641;
	    }
	    // GenericDialog returns values in the order the fields were added, so adding and reading
	    // must stay in the same order.
	    this.exposure = (int) Gui.getNextNumber();
	    this.displayImage = Gui.getNextBoolean();
		this.stepSize = (int) Gui.getNextNumber();
		this.stepNumber = (int) Gui.getNextNumber();	
		this.frameNumberPerBurst = (int) Gui.getNextNumber();	
		return !Gui.wasCanceled();
	}

	
	// Save calibration parameters in the root directory
	private void saveCalibrationParameters(){
		// A single row, one column per parameter.
		ResultsTable Rt = new ResultsTable();
		Rt.incrementCounter();
		Rt.addValue("Camera", this.Camera);
		Rt.addValue("LaserLine", this.LaserLine);
		Rt.addValue("Exposure", this.exposure);
		Rt.addValue("StepSize" , this.stepSize);
		Rt.addValue("StepNumber" , this.stepNumber);
		Rt.addValue("FramePerStep" , this.frameNumberPerBurst);
		try{
			Rt.saveAs(SP.getRootDirName() + "/Calibration_Parameters.txt");
		}catch (IOException e){
			SP.message("Error while saving the calibration parameters in the " + SP.getRootDirName() + " directory: " + e.getMessage());
		}
	}
	
 	// delete a file, or a directory and all it holds
	private void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles())
				delete(c);
		}
		f.delete();
	}
	
	public static String menuName = "DHPSF_Calibration";

	public void show(){
		SP.show();
	}

	public String getDescription(){
		return null;
	}

	public String getInfo() {
		return null;
	}

	public String getVersion() {
		return SP.getVersion();
	}

	public String getCopyright() {
		return SP.getCopyright();
	}

	public void dispose() {
		SP.dispose();
	}
}//end class
