package org.micromanager.api;

// Stand-in for the host program's scripting interface, handed to plug-ins by setApp.
public interface ScriptInterface {
}
