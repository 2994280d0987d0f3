/*
 * Keeps each device as a map of string properties and rejects unknown devices or properties with
 * an Exception; stage positions are plain fields and a sequence fills a queue from a background
 * thread.
 */
package mmcorej;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the host's device core: one simulated rig holding every device that the
 * instrument profiles name. The camera images a bright spot, sharp at Z=0 and spread out away
 * from it, with noise.
 */
public class CMMCore {
	private final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();
	private volatile double x, y, z;
	private volatile double exposure = 10;
	/**
	 * The image size is fixed at 128 by 128 here, whereas the real core reports the current
	 * camera's size.
	 */
	private final int width = 128, height = 128;
	private final Random noise = new Random();
	private Object image;
	private final LinkedBlockingQueue<Object> buffer = new LinkedBlockingQueue<Object>();
	private volatile boolean sequenceRunning;

	public CMMCore(){
		add("Core", "Shutter", "", "AutoShutter", "1", "Camera", "Camera-1", "Focus", "Z", "XYStage", "XY");
		for (String camera : new String[]{"Camera-1", "Camera-2", "Multi Camera"})
			add(camera, "MultiplierGain", "200", "Gain", "1", "PP1 QUANT-VIEW ENABLED", "No", "PixelType", "16bit");
		add("Multi Camera", "Physical Camera 1", "", "Physical Camera 2", "");
		for (String shutter : new String[]{"Shutter-0_CoherentCube_641", "Shutter-1_WL", "Shutter-2_561", "Shutter-3_488", "Shutter-4_SC10_405", "Shutter-A",
				"405_Shutter", "488_Shutter", "532_Shutter", "561_Shutter", "594_Shutter", "640_Shutter", "730_Shutter"})
			add(shutter, "State", "0");
		for (String wheel : new String[]{"Wheel-2", "Wheel-A", "FilterWheel1", "FilterWheel2"})
			add(wheel, "Label", "Empty");
		add("Oxxius-405", "PowerSetpoint", "10");
		add("XY", "Acceleration", "100");
		add("Z");
	}

	// add a device, or properties to it, from name/value pairs
	private void add(String device, String... properties){
		if (!devices.containsKey(device)) devices.put(device, new HashMap<String, String>());
		for (int i = 0; i < properties.length; i += 2) devices.get(device).put(properties[i], properties[i + 1]);
	}

	private Map<String, String> device(String label) throws Exception {
		Map<String, String> device = devices.get(label);
		if (device == null) throw new Exception("No device with label \"" + label + "\"");
		return device;
	}

	// ** Properties
	public String getProperty(String label, String name) throws Exception {
		Map<String, String> device = device(label);
		if (!device.containsKey(name)) throw new Exception("Property \"" + name + "\" of \"" + label + "\" is not defined");
		return device.get(name);
	}
	public void setProperty(String label, String name, String value) throws Exception {
		getProperty(label, name);
		devices.get(label).put(name, value);
	}
	public void setProperty(String label, String name, int value) throws Exception {
		setProperty(label, name, Integer.toString(value));
	}

	// ** Devices
	public String getCameraDevice() throws Exception {
		return getProperty("Core", "Camera");
	}
	public void setCameraDevice(String label) throws Exception {
		device(label);
		setProperty("Core", "Camera", label);
	}
	public String getFocusDevice() throws Exception {
		return getProperty("Core", "Focus");
	}
	public String getXYStageDevice() throws Exception {
		return getProperty("Core", "XYStage");
	}
	public void setShutterDevice(String label) throws Exception {
		setProperty("Core", "Shutter", label);
	}
	public void setShutterOpen(boolean open) throws Exception {
		setProperty(getProperty("Core", "Shutter"), "State", open ? "1" : "0");
	}

	// ** Stages
	private void stage(String label, String kind) throws Exception {
		if (!label.equals(getProperty("Core", kind))) throw new Exception("\"" + label + "\" is not the " + kind + " stage");
	}
	public double getPosition(String stage) throws Exception {
		stage(stage, "Focus");
		return z;
	}
	public void setPosition(String stage, double position) throws Exception {
		stage(stage, "Focus");
		z = position;
	}
	public double getXPosition(String stage) throws Exception {
		stage(stage, "XYStage");
		return x;
	}
	public double getYPosition(String stage) throws Exception {
		stage(stage, "XYStage");
		return y;
	}
	public void setXYPosition(String stage, double x, double y) throws Exception {
		stage(stage, "XYStage");
		this.x = x;
		this.y = y;
	}

	// ** Camera
	public double getExposure(){
		return exposure;
	}
	public void setExposure(double exposure){
		this.exposure = exposure;
	}
	public long getImageWidth(){
		return width;
	}
	public long getImageHeight(){
		return height;
	}
	public long getBytesPerPixel() throws Exception {
		return "8bit".equals(getProperty(getCameraDevice(), "PixelType")) ? 1 : 2;
	}
	public void snapImage() throws Exception {
		sleep(exposure);
		image = frame();
	}
	public Object getImage() throws Exception {
		if (image == null) throw new Exception("No image snapped");
		return image;
	}

	// A spot of constant total light whose width grows with the distance from focus, plus noise
	private Object frame() throws Exception {
		int max = getBytesPerPixel() == 1 ? 255 : 65535;
		double sigma = 1.5 + 2 * Math.abs(z);
		double peak = max * 0.7 * 2.25 / (sigma * sigma);
		Object pixels = max == 255 ? new byte[width * height] : new short[width * height];
		for (int j = 0; j < height; j++){
			for (int i = 0; i < width; i++){
				double r2 = (i - width / 2) * (i - width / 2) + (j - height / 2) * (j - height / 2);
				double value = max * 0.05 + peak * Math.exp(-r2 / (2 * sigma * sigma)) + max * 0.003 * noise.nextGaussian();
				int v = (int) Math.max(0, Math.min(max, value));
				if (max == 255) ((byte[]) pixels)[j * width + i] = (byte) v;
				else ((short[]) pixels)[j * width + i] = (short) v;
			}
		}
		return pixels;
	}

	// ** Sequence: frames come from a background thread, one each exposure
	public void startSequenceAcquisition(final int numImages, final double intervalMs, boolean stopOnOverflow) throws Exception {
		if (sequenceRunning) throw new Exception("A sequence acquisition is already running");
		buffer.clear();
		sequenceRunning = true;
		new Thread("Sequence"){
			public void run(){
				try {
					for (int i = 0; i < numImages; i++){
						CMMCore.this.sleep(Math.max(exposure, intervalMs));
						buffer.add(frame());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				sequenceRunning = false;
			}
		}.start();
	}
	/**
	 * The camera label is ignored here; the real core answers for the named camera.
	 */
	public boolean isSequenceRunning(String camera){
		return sequenceRunning;
	}
	public int getRemainingImageCount(){
		return buffer.size();
	}
	public Object popNextImage() throws Exception {
		Object next = buffer.poll();
		if (next == null) throw new Exception("Circular buffer is empty");
		return next;
	}

	// ** System
	public void waitForSystem(){
	}
	public void sleep(double ms){
		try {
			Thread.sleep((long) ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
