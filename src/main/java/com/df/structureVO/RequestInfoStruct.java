package com.df.structureVO;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * The request (and later the response) that a filter hands the native engine.
 * The field order is the C layout of the engine's struct.
 */
@Structure.FieldOrder({ "nUrlLineSize", "cMethod", "szDomain", "szRemoteIP", "szMethod", "szFixedURI",
		"szRealFileName", "szContentType", "szRequestURI", "szCookie", "szReferer", "szRedirPg01", "szRedirPg02",
		"szRedirPg03", "szRedirArgs", "szQueryString", "szRawHeader", "szHeaderName", "szHeaderValue",
		"nHttpStatus", "szResponseBody", "nContentSize", "nResponseBodySize", "nCheckResponseChunkData",
		"szExHeadName", "szExHeadValue" })
public class RequestInfoStruct extends Structure {

	public static final int MAX_HEADERS = 64;

	public int nUrlLineSize;
	public byte cMethod;
	public byte[] szDomain = new byte[128];
	public byte[] szRemoteIP = new byte[21];
	public byte[] szMethod = new byte[16];
	public byte[] szFixedURI = new byte[2560];
	public byte[] szRealFileName = new byte[1024];
	public byte[] szContentType = new byte[256];
	public byte[] szRequestURI = new byte[4096];
	public String szCookie;
	public byte[] szReferer = new byte[1024];
	public byte[] szRedirPg01 = new byte[256];
	public byte[] szRedirPg02 = new byte[256];
	public byte[] szRedirPg03 = new byte[256];
	public byte[] szRedirArgs = new byte[1024];
	public String szQueryString;
	public String szRawHeader;
	/** header names and values, each list closed by a null */
	public Pointer[] szHeaderName = new Pointer[MAX_HEADERS];
	public Pointer[] szHeaderValue = new Pointer[MAX_HEADERS];
	public int nHttpStatus;
	public String szResponseBody;
	public int nContentSize;
	public int nResponseBodySize;
	public int nCheckResponseChunkData;
	/** 5 header names of 20 bytes and 5 values of 100 bytes that the engine adds to the response */
	public byte[] szExHeadName = new byte[5 * 20];
	public byte[] szExHeadValue = new byte[5 * 100];

	public static class ByReference extends RequestInfoStruct implements Structure.ByReference {
	}
}
