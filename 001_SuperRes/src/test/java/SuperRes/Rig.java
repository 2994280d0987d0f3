package SuperRes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import mmcorej.CMMCore;

import org.micromanager.MMStudioMainFrame;

// Puts the stand-in host on an instrument profile, and records what it is asked to show
public class Rig extends MMStudioMainFrame {
	public static final String Demo = "70-71-BC-8F-49-37", Arabidopsis = "78-2B-CB-AA-72-50", TIRF = "B8-CA-3A-99-74-08",
			Gerbera = "90-B1-1C-94-14-AD", Agave = "5C-F9-DD-75-32-F2", Unknown = "00-11-22-33-44-55";
	public final List<String> messages = new ArrayList<String>();
	public final Core core;
	public int displayed;

	// the core, keeping each position the focus drive is sent to
	public static class Core extends CMMCore {
		public final List<Double> moves = new ArrayList<Double>();
		public void setPosition(String stage, double position) throws Exception {
			super.setPosition(stage, position);
			moves.add(position);
		}
	}

	// the next SuperRes_Package sees this adapter address, and the profiles' data folders exist
	public Rig(String mac) throws IOException {
		super(new Core());
		core = (Core) getMMCore();
		for (String folder : new String[]{"C:/Users/labuser/Hop", "J:/Hop", "C:/Hop", "C:/Users/Public/Hop"}) new File(folder).mkdirs();
		Files.write(Paths.get(System.getenv("GETMAC_FILE")), mac.getBytes());
	}

	public void message(String text){
		messages.add(text);
	}
	// the data folder that SuperRes_Package reported
	public File root(){
		for (String text : messages) if (text.contains("Hop/")) return new File(text);
		return null;
	}
	public boolean displayImage(Object pixels){
		displayed++;
		return super.displayImage(pixels);
	}
}
