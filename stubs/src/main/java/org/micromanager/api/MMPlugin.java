package org.micromanager.api;

// Stand-in for the host program's plug-in interface: the host creates the class, calls
// setApp(app) then show(), and dispose() when it closes.
public interface MMPlugin {
	public void setApp(ScriptInterface app);
	public void show();
	public void dispose();
	public String getDescription();
	public String getInfo();
	public String getVersion();
	public String getCopyright();
}
