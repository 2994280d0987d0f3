package SuperRes;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.StackWindow;
import ij.io.FileSaver;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;

import mmcorej.CMMCore;

import org.micromanager.MMStudioMainFrame;
import org.micromanager.api.Autofocus;
import org.micromanager.api.ScriptInterface;
import org.micromanager.utils.MMException;
import org.micromanager.utils.MMScriptException;

public class SuperRes_Package {
	// - Acquisition
	public CMMCore 				mmc;
	public MMStudioMainFrame	gui; 
	// - AutoFocus
	private JFrame				dialog;
	public Autofocus			AF;
	private ResultsTable 		rtAF;
	AutoFocusMP					tAF;
	// - Others
	public double				xStart, yStart, zStart;
	// - Computers problems
	private   String			InitialShutter, InitialAutoShutter, LocalMultiplierGain;
	/**
	 * Length 2 fixes the number of wheels handled. Every wheel loop skips entries whose WheelName
	 * is null or empty, so one-wheel profiles only set index 0.
	 */
	private   String[]			InitialWheelState = new String[2];
	private   double			InitialExposure;
	public int 					width, height;
	public long 				byteDepth;
	private   String			rootDirName, rootDirNameTemp;
	public CycleName			cycleName;
	// Computers problems
	private int 				Computer			= 0;
	private final int			Demo				= 1;
	private final int			Arabidopsis			= 2;
	private final int			TIRF				= 3;
	private final int			Gerbera				= 4;
	private final int			Agave				= 5;
	// WheelName (0 used everywhere: String is used for `if(notEmpty(.))')
	private   String []			WheelName			= new String[InitialWheelState.length];
	private boolean 			hasXYStage, hasZStage ;
	// Lasers
	public final int 			WL					= 1;
	public final int 			L405				= 2; 
	public final int 			L488				= 3; 
	public final int 			L561				= 4; 
	public final int 			TMR					= 5; 
	public final int 			L641				= 6; 
	public final int 			mEos				= 18; 
	public final int 			AllLasers			= 7; 
	public final int 			ShortPass			= 8; 
	public final int 			LongPass			= 9; 
	public final int 			Intensity50 		=10; 
	public final int 			Intensity25 		=11; 
	public final int 			Intensity10 		=12; 
	public final int 			Blank 	  			=13; // Shutter closed
	public final int 			L515 				=14; 
	public final int 			L532 				=15; 
	public final int 			L594 				=16; 
	public final int 			L730 				=17; 
	// Camera
	public final int 			Camera1				= 0; 
	public final int 			Camera2				= 1;
	public final int 			DualCamera			= 2; 
	// Names
	private final String[] 		LaserNames  		= {"","WL","405","488","561","TMR","641",
													  "AllLasers","ShortPass","LongPass","Intensity50","Intensity25","Intensity10","Blank",
													  "515","532","594","730","mEos"};
	/**
	 * Indexed by the laser constants above. LaserNames has 19 entries, so valid lines run from 0
	 * to 18, and each constant matches its name's index, e.g. mEos=18 for "mEos". Line 0 has no
	 * shutter and means "all lines" in the snap and burst methods.
	 */
	private   final String[] 	ShutterNames  		= new String [LaserNames.length];
	private   final String[][] 	WheelStateNames  	= new String [LaserNames.length][WheelName.length];
	public    String[] 			CameraNames  		= null;
	public	  int[] 			exposure 	 		= new int[LaserNames.length];
	/**
	 * Wnd and exposure are indexed by laser constant and stay null or 0 until
	 * setExposure(LaserLine, exposure) has been called. Displaying a nonzero line needs that call
	 * first.
	 */
	public	  StackWindow[] 	Wnd 		 	= new StackWindow[LaserNames.length];
	private   int 				WndCount	 	= 0;
	// - Parameters
	public 	  int 				Row					= 0;
	public 	  int 				Column				= 0;
	public 	  int 				Cycle				= 0;
	private   int 				frameNumberPerBurst	= 30; // Typically 30
	private   int 				XSpaceBetweenTwoRows= 60;
	private   int 				YSpaceBetweenTwoWells=60;
	private   int 				AccelerationOfTheStage=100;
	
	// **Constructors
	public SuperRes_Package(){}
	/**
	 * Main constructor. The order matters. The instrument profile is picked first, so the shutter,
	 * wheel and camera names exist. The initial state is then saved for dispose(). A snap follows,
	 * because CreateCorrectIp needs width, height and byteDepth, and the autofocus helper is built
	 * only after it. Any exception after profile selection only prints a message and stops the
	 * rest of the setup.
	 */
	public SuperRes_Package(MMStudioMainFrame gui, int frameNumberPerBurst, int XSpaceBetweenTwoRows, int YSpaceBetweenTwoWells, int AccelerationOfTheStage, boolean NoSubfolder){
		// Renaming
		this.gui=gui;
		this.mmc=gui.getMMCore();
		this.AF=gui.getAutofocus();
		
		// Initializing the Autofocus
		initializeAutoFocus();
		
		// Clear Window
		gui.closeAllAcquisitions();
		try {
			gui.clearMessageWindow();
		} catch (MMScriptException e) {
			e.printStackTrace();
		}
		
		// Modification of the parameters
		this.frameNumberPerBurst 	= frameNumberPerBurst;
		this.XSpaceBetweenTwoRows 	= XSpaceBetweenTwoRows;
		this.YSpaceBetweenTwoWells = YSpaceBetweenTwoWells;
		this.AccelerationOfTheStage = AccelerationOfTheStage;
		
		// Define naming system when acquiring
		this.cycleName	= new CycleName();
		
		// Display of informations
		message(getVersion());
		
		// Initialisation of the instrument
		if (macname().equalsIgnoreCase("70-71-BC-8F-49-37")){
			message("Demo-computer.");
			Computer=Demo;
			// - Instrument initialisation and parameters
			this.WheelName[0]="Wheel-2";
			this.hasXYStage=false;
			this.hasZStage =false;
			// Names of the shutters used (common to all cameras)
			this.ShutterNames[WL	] ="Shutter-1_WL";
			this.ShutterNames[L405	] ="Shutter-4_SC10_405";
			this.ShutterNames[L488	] ="Shutter-3_488";
			this.ShutterNames[L561	] ="Shutter-2_561";
			// TMR and mEos share the 561 shutter and are told apart only by the wheel label.
			this.ShutterNames[TMR	] ="Shutter-2_561";
			this.ShutterNames[L641	] ="Shutter-0_CoherentCube_641";
			// Names of the wheel state used (common to all cameras)
			this.WheelStateNames[WL ][0]="WL";
			this.WheelStateNames[L405][0]="405";
			this.WheelStateNames[L488][0]="488";
			this.WheelStateNames[L561][0]="561";
			this.WheelStateNames[TMR][0]="TMR";
			this.WheelStateNames[L641][0]="641";
			// Define the root directory where the data are saved
			rootDirName="C:/Users/labuser/Hop/";
			if (!NoSubfolder) rootDirName=rootDirName+getDateTime();
		}
		else if (macname().equalsIgnoreCase("78-2B-CB-AA-72-50")){
			message("Arabidopsis.");
			Computer=Arabidopsis;
			// - Instrument initialisation and parameters
			this.WheelName[0]="Wheel-2";
			this.hasXYStage=true;
			this.hasZStage =true;
			// Names of the shutters used (common to all cameras)
			this.ShutterNames[WL	] ="Shutter-1_WL";
			this.ShutterNames[L405	] ="Shutter-4_SC10_405";
			this.ShutterNames[L488	] ="Shutter-3_488";
			this.ShutterNames[L561	] ="Shutter-2_561";
			this.ShutterNames[TMR	] ="Shutter-2_561";
			this.ShutterNames[mEos	] ="Shutter-2_561";
			this.ShutterNames[L641	] ="Shutter-0_CoherentCube_641";
			// Names of the wheel state used (common to all cameras)
			this.WheelStateNames[ WL][0]="Empty";
			this.WheelStateNames[L405][0]="405";
			this.WheelStateNames[L488][0]="488";
			this.WheelStateNames[L561][0]="561";
			this.WheelStateNames[TMR ][0]="TMR";
			this.WheelStateNames[mEos][0]="561";
			this.WheelStateNames[L641][0]="641";
			// Define the root directory where the data are saved
			rootDirName="J:/Hop/";
			if (!NoSubfolder) rootDirName=rootDirName+getDateTime();
		}
		else if (macname().equalsIgnoreCase("B8-CA-3A-99-74-08")){
			message("TIRF instrument.");
			Computer=TIRF;
			// - Instrument initialisation and parameters
			this.WheelName[0]="Wheel-A";
			this.hasXYStage=true;
			this.hasZStage =true;
			// Names of the shutters used (common to all cameras)
			this.ShutterNames[AllLasers		] ="Shutter-A";
			this.ShutterNames[ShortPass		] ="Shutter-A";
			this.ShutterNames[LongPass		] ="Shutter-A";
			this.ShutterNames[Intensity50	] ="Shutter-A";
			this.ShutterNames[Intensity25	] ="Shutter-A";
			this.ShutterNames[Intensity10	] ="Shutter-A";
			this.ShutterNames[Blank			] ="Shutter-A";
			
			// Names of the wheel state used (common to all cameras)
			this.WheelStateNames[AllLasers	][0]="Filter-1";
			this.WheelStateNames[ShortPass	][0]="Filter-2";
			this.WheelStateNames[LongPass	][0]="Filter-3";
			this.WheelStateNames[Intensity50][0]="Filter-4";
			this.WheelStateNames[Intensity25][0]="Filter-5";
			this.WheelStateNames[Intensity10][0]="Filter-6";
			this.WheelStateNames[Blank		][0]="Filter-0";
			// Define the root directory where the data are saved
			rootDirName="C:/Hop/";
			if (!NoSubfolder) rootDirName=rootDirName+getDateTime();
		}
		else if (macname().equalsIgnoreCase("90-B1-1C-94-14-AD")){
			message("Gerbera.");
			Computer=Gerbera;
			// - Instrument initialisation and parameters
			this.WheelName[0]="FilterWheel1";
			this.WheelName[1]="FilterWheel2";
			this.hasXYStage=false;
			this.hasZStage =true;
			// Names of the shutters used (common to all cameras)
			this.ShutterNames[L405	] ="405_Shutter";
			this.ShutterNames[L488	] ="488_Shutter";
			this.ShutterNames[L532	] ="532_Shutter";
			this.ShutterNames[L561	] ="561_Shutter";
			this.ShutterNames[L594	] ="594_Shutter";
			this.ShutterNames[L641	] ="640_Shutter";
			this.ShutterNames[L730	] ="730_Shutter";
			// Names of the wheel state used (common to all cameras)
			this.WheelStateNames[L405	][0]="405LP";
			this.WheelStateNames[L405	][1]="Open";
			this.WheelStateNames[L488	][0]="488LP";
			this.WheelStateNames[L488	][1]="Open";
			this.WheelStateNames[L532	][0]="532LP";
			this.WheelStateNames[L532	][1]="Open";
			this.WheelStateNames[L561	][0]="561LP";
			this.WheelStateNames[L561	][1]="Open";
			this.WheelStateNames[L594	][0]="640LP";
			this.WheelStateNames[L594	][1]="Open";
			this.WheelStateNames[L641	][0]="640LP";
			this.WheelStateNames[L641	][1]="Open";
			this.WheelStateNames[L730 	][0]="Close";
			this.WheelStateNames[L730 	][1]="Close";
			// Define the root directory where the data are saved
			rootDirName="C:/Users/Public/Hop/";
			if (!NoSubfolder) rootDirName=rootDirName+getDateTime();
		}
		else if (macname().equalsIgnoreCase("5C-F9-DD-75-32-F2")){
			message("Agave.");
			Computer=Agave;
			// - Instrument initialisation and parameters
			this.hasXYStage=false;
			this.hasZStage =true;
			// Names of the shutters used (common to all cameras)
			// none
			
			// Camera-1, -2 names
			this.CameraNames=new String[3];
			this.CameraNames[Camera1]="Camera-1";
			this.CameraNames[Camera2]="Camera-2";
			this.CameraNames[DualCamera]="Multi Camera";
			// Set physical cameras
			try {
				// The Multi Camera device pairs the two physical cameras. The core camera is then
				// set to Camera-1, so later getCameraDevice calls refer to it.
				mmc.setProperty(this.CameraNames[DualCamera],"Physical Camera 1",this.CameraNames[Camera1]);
				mmc.setProperty(this.CameraNames[DualCamera],"Physical Camera 2",this.CameraNames[Camera2]);
				waitForSystem();
			} catch (Exception e) {
				message("Error when setting the Multi Camera: "+e.getMessage());
			}
			
			// Set the core camera to camera 1
			this.setCamera(Camera1);
			
			//  Define the root directory where the data are saved
			rootDirName="C:/Users/Public/Hop/";
			if (!NoSubfolder) rootDirName=rootDirName+getDateTime();
		}
		else{
			message("Instrument not recognised!");
		}
		
		try {
			// Saving initial parameters
			if (hasXYStage){  
				String xy=mmc.getXYStageDevice();
				xStart=mmc.getXPosition(xy);
				yStart=mmc.getYPosition(xy);
			}
			// zStart is read only on these three profiles. Elsewhere it stays 0, so MoveToZ
			// targets are measured from 0.
			if (hasZStage&&(Computer==TIRF||Computer==Gerbera||Computer==Agave)) {
				zStart=mmc.getPosition(mmc.getFocusDevice());
			}
			this.InitialShutter		= mmc.getProperty("Core", "Shutter");
			this.InitialAutoShutter	= mmc.getProperty("Core", "AutoShutter");
			// AutoShutter is turned off so that shutters only change when this class opens or
			// closes them. dispose() puts back the saved value.
			mmc.setProperty("Core", "AutoShutter", 0);
			for (int wheels=0; wheels<WheelName.length; wheels++){
				if (notEmpty(WheelName[wheels])) this.InitialWheelState[wheels]	= mmc.getProperty(WheelName[wheels], "Label");
			}
			// The saved MultiplierGain is written back after every CloseAShutter. changeEMGain
			// only replaces this stored value, so a new gain takes effect at the next close.
			if (Computer!=Demo) this.LocalMultiplierGain=mmc.getProperty(mmc.getCameraDevice(), "MultiplierGain");
			this.InitialExposure=mmc.getExposure();
			
			// Initial parameters
			if (hasXYStage) mmc.setProperty(mmc.getXYStageDevice(), "Acceleration", Integer.toString(this.AccelerationOfTheStage));
			CloseAllShutters();
			// The snap makes the core report the current camera's width, height and bytes per
			// pixel.
			mmc.snapImage();
			mmc.getImage();
			this.width	  = (int)mmc.getImageWidth();
			this.height	  = (int)mmc.getImageHeight();
			this.byteDepth= mmc.getBytesPerPixel();
			message("Width: "+this.width+" / Height: "+this.height+" / Byte depth: "+this.byteDepth);
			// Autofocus
			tAF = new AutoFocusMP(CreateCorrectIp());
			
			
			// Create the rootDirName
			message(this.rootDirName);
			(new File(this.rootDirName)).mkdir();
			rootDirNameTemp=this.rootDirName+"/Temp";
			(new File(rootDirNameTemp)).mkdir();
		} catch (Exception e) {
			message("Error during initialisation: "+e.getMessage());
		}
	}
	/**
	 * The dated folder and its Temp subfolder are created by the delegated constructor before
	 * SaveFolder replaces rootDirName. SaveFolder is not created here, and rootDirNameTemp keeps
	 * the dated path.
	 */
	public SuperRes_Package(MMStudioMainFrame gui, int frameNumberPerBurst, int XSpaceBetweenTwoRows, int YSpaceBetweenTwoWells, int AccelerationOfTheStage, String SaveFolder){		
		this(gui,frameNumberPerBurst,XSpaceBetweenTwoRows,YSpaceBetweenTwoWells,AccelerationOfTheStage,false);
		
		this.rootDirName=SaveFolder;
	}
	public SuperRes_Package(MMStudioMainFrame gui, int frameNumberPerBurst, int XSpaceBetweenTwoRows, int YSpaceBetweenTwoWells, int AccelerationOfTheStage){		
		this(gui,frameNumberPerBurst,XSpaceBetweenTwoRows,YSpaceBetweenTwoWells,AccelerationOfTheStage,false);
	}
	public SuperRes_Package(MMStudioMainFrame gui){		
		// Defaults: 50 frames per burst, 60 between rows and wells, acceleration 100, dated
		// subfolder.
		this(gui,50,60,60,100);
	}
	public SuperRes_Package(ScriptInterface app){		
		// app must be an MMStudioMainFrame, or the cast throws ClassCastException.
		this((MMStudioMainFrame) app);
	}
	public SuperRes_Package(ScriptInterface app, int frameNumberPerBurst, int XSpaceBetweenTwoRows, int YSpaceBetweenTwoWells, int AccelerationOfTheStage,boolean NoSubfolder){		
		this((MMStudioMainFrame) app,frameNumberPerBurst,XSpaceBetweenTwoRows,YSpaceBetweenTwoWells,AccelerationOfTheStage,NoSubfolder);
	}
	public SuperRes_Package(ScriptInterface app, int frameNumberPerBurst, int XSpaceBetweenTwoRows, int YSpaceBetweenTwoWells, int AccelerationOfTheStage){		
		this((MMStudioMainFrame) app,frameNumberPerBurst,XSpaceBetweenTwoRows,YSpaceBetweenTwoWells,AccelerationOfTheStage,false);
	}
	
	// ** Changing parameters **
	public void initializeAutoFocus(double LargeStepSize, int LargeStepNumber, double SmallStepSize, int SmallStepNumber, double Threshold, double CropRatio){
		try {
			// Parameters for autofocus
			AF.setPropertyValue("1st step size",     ""+LargeStepSize);    
			AF.setPropertyValue("1st step number",   ""+LargeStepNumber); 
			AF.setPropertyValue("2nd step size",      ""+SmallStepSize);    
			AF.setPropertyValue("2nd step number",    ""+SmallStepNumber); 
			AF.setPropertyValue("Threshold",          ""+Threshold);   
			AF.setPropertyValue("Crop ratio",          ""+CropRatio);   
			AF.setPropertyValue("Channel","");
			// Table of autofocus
			rtAF=new ResultsTable();
		} catch (MMException e) {
			message("Cannot initialise the autofocus: "	+e.getMessage());
		}
	}
	public void initializeAutoFocus(){
		// Defaults: 3 coarse steps of 1, 20 fine steps of 0.1, threshold 0.02, crop ratio 1.0.
		initializeAutoFocus(1,3,0.1,20,0.02,1.0);
	}
	
	/**
	 * Only L405 is controllable, through the Oxxius-405 device. Every other line returns false and
	 * changes nothing.
	 */
	public boolean setLaserPower(int LaserLine, int Power){
		if (LaserLine==L405){
			try {
				mmc.setProperty("Oxxius-405", "PowerSetpoint",""+Power);
				return true;
			} catch (Exception e){
				e.printStackTrace();
				return false;
			}
		}
		return false; // The laser line cannot be accessed
	}
	public boolean setCamera(int Camera){
		// CameraNames is set only on Agave. On other profiles this always returns false.
		if (CameraNames!=null&&Camera<CameraNames.length){
			try {
				mmc.setCameraDevice(CameraNames[Camera]);
				return true;
			} catch (Exception e) {
				message("Cannot set the core camera to "+CameraNames[Camera]+": "+e.getMessage());
				return false;
			}	
		}
		return false;
	}
	public boolean setExposure(int LaserLine,int exposure){
		if (LaserLine<LaserNames.length){
			this.exposure[LaserLine]=exposure;
			
			// Creation of the windows for displaying snapped images.
			Wnd[LaserLine]=new StackWindow( new ImagePlus(LaserNames[LaserLine],CreateCorrectIp()));
			Wnd[LaserLine].setVisible(false);
			// Each new window shifts right by width+58 pixels. With width 512, the second window
			// starts at x=580. Calling again for the same line still advances WndCount.
			int decalage=WndCount*(width+58);
			Wnd[LaserLine].setLocationAndSize(10+decalage, 10, width+68, height+68);
			WndCount++;
			
			return true;
		}
		return false;
	}
	public int getExposure(int LaserLine){
		if (LaserLine<LaserNames.length){
			return exposure[LaserLine];
		}
		return 0;
	}
	public boolean setExposure(int exposure){
		try {
			mmc.setExposure(exposure);
			return true;
		} catch (Exception e) {
			message("Cannot change the exposure to "+exposure+" ms: "+e.getMessage());
			return false;
		}		
	}
	public int getExposure(){
		try {
			return (int) mmc.getExposure();
		} catch (Exception e) {
			message("Cannot get the exposure of the camera: "+e.getMessage());
			return 0;
		}		
	}
	public String getRootDirName(){
		return rootDirName;
	}
	public boolean changeAccelerationOfTheStage(int AccelerationOfTheStage){
		if (hasXYStage){
			// Initial parameters
			try {
				mmc.setProperty(mmc.getXYStageDevice(), "Acceleration", Integer.toString(AccelerationOfTheStage));
				this.AccelerationOfTheStage=AccelerationOfTheStage;
				return true;
			} catch (Exception e) {
				message("Cannot change the acceleration of the XY stage: "+e.getMessage());
				return false;
			}
		}
		else{
			message("Your instrument does not have an automatised XYStage!");
			return false;
		}
	}
	public int getAccelerationOfTheStage(){
		if (hasXYStage){
			try {
				return Integer.parseInt(mmc.getProperty(mmc.getXYStageDevice(), "Acceleration"));
			} catch (Exception e) {
				message("Cannot get the acceleration of the XY stage: "+e.getMessage());
				return 0;
			}
		}
		else{
			message("Your instrument does not have an automatised XYStage!");
			return 0;
		}
	}
	
	
	public boolean changeFrameNumberPerBurst(int FrameNumberPerBurst){
		this.frameNumberPerBurst=FrameNumberPerBurst;
		return true;
	}
	public int getFrameNumberPerBurst(){
		return this.frameNumberPerBurst;
	}
	
	/**
	 * Stores the gain only; see CloseAShutter.
	 */
	public boolean changeEMGain(int EMGain){
		this.LocalMultiplierGain=Integer.toString(EMGain);	
		return true;
	}
	public int getEMGain(){
		try {
			return Integer.parseInt(mmc.getProperty(mmc.getCameraDevice(), "MultiplierGain"));
		} catch (Exception e) {
			message("Cannot get the EM gain of the camera: "+e.getMessage());
			return 0;
		}
	}
	
	public boolean changeXYMovingDistance(int XSpaceBetweenTwoRows, int YSpaceBetweenTwoColumns){
		this.XSpaceBetweenTwoRows=XSpaceBetweenTwoRows;
		this.YSpaceBetweenTwoWells=YSpaceBetweenTwoColumns;
		return true;
	}
	public int[] getXYMovingDistance(){
		int[] retour = new int [2];
		retour[0]=this.XSpaceBetweenTwoRows;
		retour[1]=this.YSpaceBetweenTwoWells;
		return retour;
	}
	
	
	
	// ** Initial settings of the movie **
	public boolean dispose(){
		if (dialog!=null){
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
		}
		try {		
			CloseAllShutters();
			//Return to the initial state
			if (hasXYStage&&xStart!=0) mmc.setXYPosition(mmc.getXYStageDevice(), xStart, yStart);
			// Z is restored only on TIRF.
			if (this.hasZStage&&Computer==TIRF) mmc.setPosition(mmc.getFocusDevice(), zStart);
			mmc.setProperty("Core", "Shutter", InitialShutter);
			mmc.setProperty("Core", "AutoShutter", InitialAutoShutter);
			for (int wheels=0; wheels<WheelName.length; wheels++){
				if (notEmpty(WheelName[wheels])) mmc.setProperty(WheelName[wheels], "Label", InitialWheelState[wheels]);
			}
			if (Computer!=Demo) mmc.setProperty(mmc.getCameraDevice(), "MultiplierGain", LocalMultiplierGain);
			mmc.setExposure(InitialExposure);
			if (hasXYStage) mmc.setProperty(mmc.getXYStageDevice(), "Acceleration", Integer.toString(AccelerationOfTheStage));
			mmc.waitForSystem();

			// - Autofocus
			rtAF.saveAs(rootDirName+"/Temp/AutoFocusDuringTime.txt");
			
			message("Scan Completed");
			return true;
		} catch (Exception e) {
			message("Error while finishing and disposing the initial parameters: "	+e.getMessage());
		}
		return false;
	}
	
	
	// ** Utilisation of the package **
	// Close all the shutters
	public void CloseAllShutters(){
		// Close all shutters
		for (int LaserLine=0; LaserLine<LaserNames.length; LaserLine++){
			if (notEmpty(ShutterNames[LaserLine])){
				CloseAShutter(LaserLine);
			}
		}
	}
	public boolean CloseAShutter(int LaserLine){
		try {
			//Close Shutter
			if (notEmpty(ShutterNames[LaserLine])){
				// L405 is switched through the core shutter API. Every other line uses the device
				// "State" property, "0" for closed and "1" for open.
				if (LaserLine==L405) {
					mmc.setShutterDevice(ShutterNames[LaserLine]);
					mmc.setShutterOpen(false);
				}
				else mmc.setProperty(ShutterNames[LaserLine], "State", "0");
			}

			// Restore the gain
			if (Computer!=Demo) mmc.setProperty(mmc.getCameraDevice(), "MultiplierGain", LocalMultiplierGain);
		
			return true;
		} catch (Exception e) {
			message("Cannot close the "+ShutterNames[LaserLine]+" shutter: "+e.getMessage());
			return false;
		}
	}
	// Open a shutter with the given exposure time
	public boolean OpenAShutter(int LaserLine, int exposure){
		try {
			// Set exposure
			setExposure(exposure);
			// Change shutters
			if (notEmpty(ShutterNames[LaserLine])){
				if (LaserLine==L405) {
					mmc.setShutterDevice(ShutterNames[LaserLine]);
					mmc.setShutterOpen(true);
				}
				else {
					// WL is imaged with MultiplierGain 1. CloseAShutter restores the stored gain
					// afterwards.
					if (LaserLine==WL&&Computer!=Demo) mmc.setProperty(mmc.getCameraDevice(), "MultiplierGain", "1"); // For WL the MultiplierGain is 1
					mmc.setProperty(ShutterNames[LaserLine], "State", "1");
				}
				// Values of the wheels
				for (int wheels=0; wheels<WheelName.length; wheels++){
					if (notEmpty(WheelName[wheels])) mmc.setProperty(WheelName[wheels], "Label",WheelStateNames[LaserLine][wheels]);
				}
				
				// AutoShutter is forced off again after every open.
				mmc.setProperty("Core", "AutoShutter", 0);	
			}
			return waitForSystem();
		} catch (Exception e) {
			message("Cannot open the "+ShutterNames[LaserLine]+" shutter: "+e.getMessage());
			return false;
		}
	}
	public boolean OpenAShutter(int LaserLine){
		// Uses 0 ms if no exposure was stored for this line.
		return OpenAShutter(LaserLine,exposure[LaserLine]);
	}

	// Snap a picture
	public ImagePlus SnapAPicture(boolean display, int LaserLine){
		try {
			// Snap the picture
			mmc.snapImage();
			Object img = mmc.getImage();
			
			// Close the shutters
			if (LaserLine==0) CloseAllShutters();
			else CloseAShutter(LaserLine);
			
			// Create the image ready to display and and use
			ImageProcessor processor = CreateCorrectIp();
			// The pixel array from the core must match the processor type: byte[] for depth 1,
			// short[] for depth 2.
			processor.setPixels(img);
			ImagePlus Imp=new ImagePlus("",processor);
			if (display){
				// Line 0, or a window the user has closed, falls back to the default Micro-Manager
				// display.
				if (LaserLine==0||Wnd[LaserLine].isClosed()){ // Uses the default window
					gui.displayImage(img);
				}
				else{
					if(!Wnd[LaserLine].isVisible())Wnd[LaserLine].setVisible(true);
					Wnd[LaserLine].setImage(Imp);
				}
			}
			return Imp;
		} catch (Exception e) {
			message("Error while snaping a picture: "+e.getMessage());
			return null;
		}
	}
	public ImagePlus SnapAPicture(boolean display){
		return SnapAPicture(display,0);
	}
	
	// Snap a picture, open a shutter and save as a tif, the exposureTime is exposure
	public ImagePlus SnapAndSave(int LaserLine, boolean display, boolean Temp, String Ending, int exposure){
		// Open shutter
		OpenAShutter(LaserLine, exposure);
		
		// Take a picture
		ImagePlus Imp=SnapAPicture(display, LaserLine);
		
		// Save the picture, unless the snap failed
		if (!notEmpty(Ending)) Ending=LaserNames[LaserLine];
		if (Imp!=null) saveTiff(Imp,Temp,Ending);
		
		return Imp;
	}
	// Snap a picture, open a shutter and save as a tif, the exposureTime is the field exposure[LaserLine]
	public ImagePlus SnapAndSave(int LaserLine, boolean display, boolean Temp, String Ending){
		return SnapAndSave(LaserLine,display,Temp,Ending,exposure[LaserLine]);
	}
	public ImagePlus SnapAndSave(int LaserLine, boolean display, boolean Temp, int exposure){
		return SnapAndSave(LaserLine,display,Temp,"",exposure);
	}
	public ImagePlus SnapAndSave(int LaserLine, boolean display, boolean Temp){
		return SnapAndSave(LaserLine,display,Temp,"",exposure[LaserLine]);
	}
	
	// Burst a movie, for the laser line, with the autofocus activated or not, and the 405 activated or not
	public ImageStack BurstAMovie(boolean display, int LaserLine, int frameNumberPerBurst, boolean LiveAutoFocus, boolean exp405Activation){
		try {
			//  Burst a movie
			mmc.startSequenceAcquisition(frameNumberPerBurst,0,false); // 0 is the interval, false: do not stop on buffer overflow
			long local_time=System.currentTimeMillis();
			
			// Parameters of 405 activation
			double t=0; // time in s
			// I(t)=A*exp(B*t), capped at 100
			double A=10;
			double B=0.08;
					
			// Variable used for saving the datas
			ImageStack Stack=new ImageStack(this.width,this.height);
			ImagePlus	   imp = null;
			int	PreviousTiffFrame=0;
			
			ImageProcessor ip = CreateCorrectIp(); // Creation of an image processor
			// Loops until the camera stops and the circular buffer is empty. Frames still buffered
			// after the sequence ends are therefore still collected. The camera is asked first, so
			// a last frame buffered as it stops is not missed.
			while (mmc.isSequenceRunning(mmc.getCameraDevice()) || mmc.getRemainingImageCount() > 0 ) { // Acquire until the sequence is finished and the buffer is empty
				if (mmc.getRemainingImageCount() > 0) {
					Object img = mmc.popNextImage();
					
					// Attribution of img to ip
					ip.setPixels(img);
					// Adding ip to the stack
					Stack.addSlice("", ip,PreviousTiffFrame);
					
					//Show the image
					if (display){
						// Display of the image in the existing window
						if (LaserLine==0||Wnd[LaserLine].isClosed()){ // Uses the default window
							gui.displayImage(img);
						}
						else{
							// First image: Creation of the image
							if (PreviousTiffFrame==0) 	{
								if(!Wnd[LaserLine].isVisible())Wnd[LaserLine].setVisible(true);
								imp=new ImagePlus(LaserNames[LaserLine],Stack);
								Wnd[LaserLine].setImage(imp);
							}
							// Following images: Just update the image
							else			{
								imp.updateImage();
								Wnd[LaserLine].updateImage(imp);
								// showSlice is 1-based, so PreviousTiffFrame+1 is the frame just
								// added.
								Wnd[LaserLine].showSlice(PreviousTiffFrame+1);
							}
						}
					}
					PreviousTiffFrame++;
					
					// AutoFocus				
					if (LiveAutoFocus){
						// run() executes on this thread, so each autofocus step finishes before
						// the next frame is popped. The same ip object is handed over every time.
						if (tAF.getState()==Thread.State.NEW||tAF.getState()==Thread.State.TERMINATED){
							tAF.ip=ip;
							tAF.run();
						}
					}
				}
				
				if (!mmc.isSequenceRunning(mmc.getCameraDevice())){
					CloseAllShutters();
				}
				else{
					// Increase the 405nm laser power once per second
					if (exp405Activation&&(System.currentTimeMillis()-local_time)>=1000*(t+1)){ // 1 for 1/s
						double Power405=A*Math.exp(B*t);
						mmc.setProperty("Oxxius-405", "PowerSetpoint",""+(int)Math.min(Power405,100));
				
						if (t==0){ // Initialisation of the 405 shutter
							mmc.setShutterDevice(ShutterNames[L405]);
							mmc.setShutterOpen(true);
						}
						t++;
					}
				}		
			}
			
			// Close the shutters
			CloseAllShutters();
			
			// Set the stage at the right place
			if (LiveAutoFocus){
				// The autofocus result is used as an offset from zStart.
				double WhereToGo=tAF.endOfCycle();
				MoveToZ(WhereToGo,0);
				message("AutoFocus of image "+PreviousTiffFrame+" moving to "+WhereToGo);
			}
			return Stack;
		} catch (Exception e) {
			message("Error while bursting a movie: "+e);
		}
		return null;
	}
	public ImageStack BurstAMovie(boolean display, int LaserLine, int frameNumberPerBurst, boolean LiveAutoFocus){
		return BurstAMovie(display, LaserLine, frameNumberPerBurst, LiveAutoFocus, false);
	}
	public ImageStack BurstAMovie(boolean display, int LaserLine, int frameNumberPerBurst){
		return BurstAMovie(display, LaserLine, frameNumberPerBurst, false);
	}
	public ImageStack BurstAMovie(boolean display, int LaserLine){
		return BurstAMovie(display, LaserLine, frameNumberPerBurst);
	}
	public ImageStack BurstAMovie(boolean display){
		return BurstAMovie(display, 0);
	}
	
	// Burst movie, open a shutter and save as a tif, the exposureTime is the 5th parameter and the number of frames per burst is the 6th parameter, the 405 laser is activated or not according to the 7th parameter
	public ImageStack BurstAndSave(int LaserLine, boolean display, boolean Temp, String Ending, int exposure, int frameNumberPerBurst, boolean exp405Activation){
		// Open shutter
		OpenAShutter(LaserLine, exposure);
		// Row, Column and Cycle are stored 0-based and printed 1-based.
		message("Acquisition of cycle "+Integer.toString(Cycle+1)+" of well "+Integer.toString(Column+1)+" from row "+Integer.toString(Row+1)+" started!");
		
		// Burst movie
		ImageStack Stack=BurstAMovie(display, LaserLine,frameNumberPerBurst,false,exp405Activation);
		
		// Save the movie
		ImagePlus imp =new ImagePlus("",Stack);
		if (!notEmpty(Ending)) Ending=LaserNames[LaserLine];
		saveTiff(imp,Temp,Ending);
		
		return Stack;
	}
	public ImageStack BurstAndSave(int LaserLine, boolean display, boolean Temp, String Ending, int exposure, int frameNumberPerBurst){
		return BurstAndSave(LaserLine,display,Temp,Ending,exposure,frameNumberPerBurst,false);
	}
	public ImageStack BurstAndSave(int LaserLine, boolean display, boolean Temp, String Ending, int exposure){
		return BurstAndSave(LaserLine,display,Temp,Ending,exposure,frameNumberPerBurst);
	}
	public ImageStack BurstAndSave(int LaserLine, boolean display, boolean Temp, String Ending){
		return BurstAndSave(LaserLine,display,Temp,Ending,exposure[LaserLine]);
	}
	public ImageStack BurstAndSave(int LaserLine, boolean display, boolean Temp, int exposure){
		return BurstAndSave(LaserLine,display,Temp,"",exposure);
	}
	public ImageStack BurstAndSave(int LaserLine, boolean display, boolean Temp){
		return BurstAndSave(LaserLine,display,Temp,"",exposure[LaserLine]);
	}
	
	// Saving routine
	public void saveTiff(ImagePlus Imp, boolean Temp, int Row, int Column, int Cycle, String Ending){
		FileSaver Fs=new FileSaver(Imp);
		String Path=this.rootDirName+"/";
		int i;
		if (Temp) Path+="Temp"+"/";
		// A negative Cycle selects the name without a cycle part; the four-argument overload
		// passes -1.
		if (Cycle>=0) Path+=cycleName.getCycleName(Row,Column,Cycle);
		else		  Path+=cycleName.getCycleName(Row,Column);
		if (notEmpty(Ending)) Path+="_"+Ending;
		String PathTemp=Path+".tif"; // Important for the case Ending==""
		// Rename the file if already existing (defining +_i.tif last i such as file does not exist)
		i=0;
		// Existing files are never overwritten. If "name.tif" exists, "name_1.tif" is tried, then
		// "name_2.tif", and so on.
		while (new File(PathTemp).exists()){
			i++;
			PathTemp=Path+"_"+i+".tif";
		}
		Path=PathTemp;
		
		// A single slice is saved as a plain TIFF, several slices as a TIFF stack.
		if (Imp.getImageStackSize()==1) Fs.saveAsTiff(Path);
		else 							Fs.saveAsTiffStack(Path);
	}
	public void saveTiff(ImagePlus Imp, boolean Temp, String Ending){
		saveTiff(Imp, Temp, Row, Column, Cycle, Ending);
	}
	public void saveTiff(ImagePlus Imp, boolean Temp, int LaserLine){
		saveTiff(Imp, Temp, Row, Column, Cycle, LaserNames[LaserLine]);
	}
	public void saveTiff(ImagePlus Imp, boolean Temp, int Row, int Column, String Ending){
		saveTiff(Imp, Temp, Row, Column, -1, Ending);
	}
	
	// ** Modifiers
	public void setSizeOfSavingNames(int RowMax, int ColumnMax, int CycleMax){
		cycleName.setSavingNameWithMax(RowMax,ColumnMax,CycleMax);
	}
	public void defineSavingNames(boolean RowNumber, boolean ColumnNumber, boolean CycleNumber){
		cycleName.defineSavingNames(RowNumber, ColumnNumber, CycleNumber);
	}
	
	// ** MetaDatas
	public void saveMetaData(String Path){
		try {
			ResultsTable MetaData=new ResultsTable();
			MetaData.incrementCounter(); // Create a line in the MetaData to fill it
			MetaData.addValue("EMGain", getEMGain());
			// The camera must expose "Gain" and "PP1 QUANT-VIEW ENABLED". On any failure the stack
			// trace is printed and no file is written.
			MetaData.addValue("Gain", Integer.parseInt(mmc.getProperty(mmc.getCameraDevice(), "Gain")));
			MetaData.addValue("QuantView", (mmc.getProperty(mmc.getCameraDevice(), "PP1 QUANT-VIEW ENABLED").equalsIgnoreCase("Yes"))?1:0);
			MetaData.saveAs(Path);
		} catch(NumberFormatException e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void saveMetaData(){
		saveMetaData(rootDirName+"/metaData.txt");
	}
	
	// ** Moves
	public boolean MoveTo(int Row, int Well, int SettleTime){
		try {
			if (hasXYStage){
				// Rows advance in +x and wells in -y from the start position. Example: Row 2, Well
				// 1 with 60/60 spacing goes to (xStart+120, yStart-60).
				double x=xStart+Row*XSpaceBetweenTwoRows;
				double y=yStart-Well*YSpaceBetweenTwoWells;
				mmc.setXYPosition(mmc.getXYStageDevice(), x, y);
				return wait(SettleTime);
			}
			else{
				message("Your configuration cannot manage XY-Stage");
				return false;
			}
		} catch (Exception e) {
			message("Error while moving to row "+Row+" and well "+Well+": "+e.getMessage());
			return false;
		}
	}
	/**
	 * z is an offset from zStart, not an absolute position. An upward move, or any move when
	 * isPiezo is set, goes straight to the target. A downward move first goes 10 below the target
	 * and then comes back up, so the target is always approached from below. Example: zStart=100,
	 * current=100, z=-2 goes to 88, then to 98. On Arabidopsis nothing moves, but the settle wait
	 * still runs.
	 */
	public boolean MoveToZ(double z, int SettleTime, boolean isPiezo){
		try {
			if (hasZStage){
				double currentZPosition = 0; // not read on Arabidopsis
				if (Computer!=Arabidopsis)currentZPosition = mmc.getPosition(mmc.getFocusDevice());
				// Piezo stage or upward move => move directly
				if (isPiezo||zStart+z>currentZPosition){
					if (Computer!=Arabidopsis) mmc.setPosition(mmc.getFocusDevice(), zStart+z);
				}
				else{ // Downward move: go 10 um lower, then up, to compensate the backlash
					double Down=zStart+z-10;
					if (Computer!=Arabidopsis) mmc.setPosition(mmc.getFocusDevice(), Down);
					double Up  =zStart+z;
					if (Computer!=Arabidopsis) mmc.setPosition(mmc.getFocusDevice(), Up);
				}
				return wait(SettleTime);
			}
			else{
				message("Your configuration cannot manage Z-Stage");
				return false;
			}
		} catch (Exception e) {
			message("Error while moving in z up "+z+" um: "+e.getMessage());
			return false;
		}
	}	
	public boolean MoveToZ(double z, int SettleTime){
		return MoveToZ(z, SettleTime, false);
	}
	
	// ** Autofocus
	// Snaps before and after running the autofocus and records the result
	// [0] Initial position
	// [1] Final position
	// [2] Difference between both
	// [3] Number of images needed for performing the autofocus
	// [4] Time needed for performing the autofocus
	public double[] AutoFocus(int LaserLine, boolean display){
		double[] Retour=new double[5];
		try {
			SnapAndSave(LaserLine,display,true,"PreFocus");
			
			// Do the autofocus
			Retour[0]=mmc.getPosition(mmc.getFocusDevice());
			
			// Autofocus images use this line's shutter.
			mmc.setShutterDevice(ShutterNames[LaserLine]); // prepare the laserline for z-movement
			long t=System.currentTimeMillis();
			AF.fullFocus();
			
			// Number of images
			Retour[3]=AF.getNumberOfImages();
			
			// Perform the autofocus again if the stage moved by more than 1 um
			if (Math.abs(Retour[0]-mmc.getPosition(mmc.getFocusDevice()))>1){
				AF.fullFocus(); 
				Retour[3]+=AF.getNumberOfImages();
			}
			
			// Close auto-shutter
			mmc.setProperty("Core", "AutoShutter", "0"); 
			
			Retour[1]=mmc.getPosition(mmc.getFocusDevice());
			Retour[2]=Retour[1]-Retour[0];
			Retour[4]=System.currentTimeMillis()-t;
			
			SnapAndSave(LaserLine,display,true,"PostFocus");
			
			// - Saving parameters
			rtAF.incrementCounter(); // Create a line in the table rtAF to fill it
			// Columns 0 to 4 of rtAF hold the five Retour values in order.
			for (int i=0;i<Retour.length; i++) rtAF.addValue(i,Retour[i]);
			
			return Retour;
		} catch (Exception e) {
			message("Error while autofocusing ("+ShutterNames[LaserLine]+"): "+e.getMessage());
		}
		return Retour;
	}
	
	// ** Others
	public String getVersion() {return "MP-22-01-2015 v1.4";}
	public String getCopyright() {return "Example Lab, 2014. Author: Alex Sample";}
	public void show() {}
	
	// Current date and time, used for the folder names
	public String getDateTime() {
	    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	    Date date = new Date();
	    return dateFormat.format(date);
	}
	public String macname(){//macname() method is used to get the MAC address of the computer
		try{
			// Runs the Windows getmac command without its header. The lines are joined, and the
			// text up to the first space, or all of it, is kept, so only the first adapter's address
			// is compared. Without the command the address is empty.
			String [] getmac={"cmd","/c","getmac /NH"};//get the mac addres by executing the command getmac/nh
			Process process=Runtime.getRuntime().exec(getmac);//run the command
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));//BufferedReader allows the lines of text to be read efficiently
			String line;
			String output="";
			while ((line = reader.readLine()) != null) 
				output += line;//appending the output
			reader.close();
			process.destroy();// release the command's streams
			int space = output.indexOf(' ');// the mac address ends at the first space
			return space<0 ? output : output.substring(0, space);
			}
			catch(IOException e){
				message("Cannot get the mac address of the computer: "+e.getMessage());
				return "";
			} 
	}
	
	
	/**
	 * Only 1- or 2-byte pixels are handled. Any other depth returns null, and every caller then
	 * fails when it uses the processor.
	 */
	private ImageProcessor CreateCorrectIp(){
		if (this.byteDepth ==1) 	return new ByteProcessor (this.width,this.height);
		else if(this.byteDepth==2) 	return new ShortProcessor(this.width,this.height);
		else 						return null;
	}
	
	// If String defined and not empty
	public static boolean notEmpty(String s){
		if(s!=null&&s.length()>0) return true;
		return false;
	}
	
	
	// - Managing of the computer
	public void sleep(int timeMs){
		// Zero or negative times skip the sleep.
		if (timeMs>0) mmc.sleep(timeMs);
	}
	public boolean waitForSystem(){
		try {
			mmc.waitForSystem();
			return true;
		} catch (Exception e) {
			message("Cannot wait for the system to be stable: "	+e.getMessage());
			return false;
		}
	}
	// Wait for settle time and for system to be stable (message only if cannot wait)
	public boolean wait(int timeMs){
		boolean retour=waitForSystem();
		if (timeMs>0) sleep(timeMs);
		return retour;
	}
	
	
	
	public void message(String s){
		try {
			gui.message(s);
		} catch (MMScriptException e) {
			e.printStackTrace();
		}
	}
}
