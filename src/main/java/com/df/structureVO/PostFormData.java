package com.df.structureVO;

import com.sun.jna.Structure;

/** Form data that the native engine fills in; held by value in PostInfo. */
@Structure.FieldOrder({ "nFieldCount" })
public class PostFormData extends Structure {

	public int nFieldCount;
}
