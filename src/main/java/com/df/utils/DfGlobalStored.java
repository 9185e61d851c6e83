/*
 * Holds one shared set of settings in a single instance created when the class initializes, so
 * getInstance never returns null and takes no lock. Most fields are plain values with
 * unsynchronized getters and setters. The extension list is the exception: adding, clearing and
 * reading it are synchronized on the instance, and every read returns a copy. A caller can
 * therefore iterate its copy while another thread clears and refills the list.
 */
package com.df.utils;

import java.util.ArrayList;
import java.util.List;

/** The process-wide settings that every filter reads and writes (from config.xml and the loaded module). */
public class DfGlobalStored {

	private static final DfGlobalStored instance = new DfGlobalStored();

	private String encoding;
	private boolean debugMod;
	private String r_type;
	private String resplcyYn;
	private String spring_m_resolve_type;
	private final List<String> exceptExt = new ArrayList<String>();
	private String classname;
	private Class clazz;
	/**
	 * Three slots, and getSzRealIP returns this array itself rather than a copy, so whatever one
	 * caller writes into it is seen by every other caller.
	 */
	private String[] szRealIP = new String[3];
	private String redirectURL;

	public static DfGlobalStored getInstance() {
		return instance;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isDebugMod() {
		return debugMod;
	}

	public void setDebugMod(boolean debugMod) {
		this.debugMod = debugMod;
	}

	public String getR_type() {
		return r_type;
	}

	public void setR_type(String r_type) {
		this.r_type = r_type;
	}

	public String getResplcyYn() {
		return resplcyYn;
	}

	public void setResplcyYn(String resplcyYn) {
		this.resplcyYn = resplcyYn;
	}

	public String getSpring_m_resolve_type() {
		return spring_m_resolve_type;
	}

	public void setSpring_m_resolve_type(String spring_m_resolve_type) {
		this.spring_m_resolve_type = spring_m_resolve_type;
	}

	public synchronized List<String> getExceptExt() {
		return new ArrayList<String>(exceptExt);
	}

	/** adds one extension to the list */
	public synchronized void setExceptExt(String ext) {
		// Trims before storing, so " txt" and "txt" end up alike. A null ext throws
		// NullPointerException, and because the list keeps duplicates, adding the same ext twice
		// stores it twice.
		exceptExt.add(ext.trim());
	}

	public synchronized void clearExceptExt() {
		exceptExt.clear();
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public Class getClazz() {
		return clazz;
	}

	public void setClazz(Class clazz) {
		this.clazz = clazz;
	}

	public String[] getSzRealIP() {
		return szRealIP;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}
}
