package com.df.utils;

import com.sun.jna.Native;

/** Loads the native engine (library "filter": libfilter.so, filter.dll) once and hands the same binding to every caller. */
public class NativeLoader {

	public static final String LIBRARY_NAME = "filter";

	private static LibFilterI instance;

	public static synchronized LibFilterI getInstance() {
		if (instance == null) {
			instance = Native.load(LIBRARY_NAME, LibFilterI.class);
		}
		return instance;
	}
}
