package org.micromanager.api;

import org.micromanager.utils.MMException;

// Stand-in for the host program's autofocus interface.
public interface Autofocus {
	public void setPropertyValue(String name, String value) throws MMException;
	public double fullFocus() throws MMException;
	public int getNumberOfImages();
}
