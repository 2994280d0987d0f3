package org.micromanager.utils;

// Stand-in for the host program's scripting exception.
public class MMScriptException extends Exception {
}
