/*
 * JNA structure whose fields, in the listed FieldOrder, lay out the engine's default-properties
 * struct; the setters only assign the public fields, which JNA copies into native memory when the
 * structure is written.
 */
package com.df.structureVO;

import com.sun.jna.Structure;

/** The engine's default properties; szRealIP holds 3 header names of 40 bytes that carry the real client IP. */
@Structure.FieldOrder({ "nIsRun", "nBypass", "nControlFlag", "nIsDebug", "szRealIP" })
public class ExportPropertyStruct extends Structure {

	public int nIsRun;
	public int nBypass;
	public int nControlFlag;
	public int nIsDebug;
	public byte[] szRealIP = new byte[3 * 40];

	public void setnIsRun(int nIsRun) {
		this.nIsRun = nIsRun;
	}

	public void setnBypass(int nBypass) {
		this.nBypass = nBypass;
	}

	public void setnControlFlag(int nControlFlag) {
		this.nControlFlag = nControlFlag;
	}

	public void setnIsDebug(int nIsDebug) {
		this.nIsDebug = nIsDebug;
	}

	public void setSzRealIP(byte[] szRealIP) {
		this.szRealIP = szRealIP;
	}

	// Marks the type so that JNA passes a pointer to it when it is used as a field or argument.
	public static class ByReference extends ExportPropertyStruct implements Structure.ByReference {
	}
}
