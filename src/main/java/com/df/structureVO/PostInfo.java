package com.df.structureVO;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** The body of a request as the native engine reads it; the field order is its C layout. */
@Structure.FieldOrder({ "nStartSec", "nStartUSec", "nPostAttackCheck", "nCurRecvLen", "cContentType",
		"nContentSize", "szBoundary", "nBoundarySize", "nPostDataSize", "pPostData", "FormData" })
public class PostInfo extends Structure {

	public int nStartSec;
	public int nStartUSec;
	public int nPostAttackCheck;
	public int nCurRecvLen;
	public byte cContentType;
	public int nContentSize;
	public byte[] szBoundary = new byte[256];
	public int nBoundarySize;
	public int nPostDataSize;
	public Pointer pPostData;
	public PostFormData FormData = new PostFormData();

	public static class ByReference extends PostInfo implements Structure.ByReference {
	}
}
