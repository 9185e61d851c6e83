/*
 * Declares entry points of a native library as JNA maps them: each call passes Structure
 * references by pointer and returns an int result code.
 */
package com.df.utils;

import com.df.structureVO.ExportPropertyStruct;
import com.df.structureVO.PostInfo;
import com.df.structureVO.RequestInfoStruct;
import com.sun.jna.Library;

/** The native inspection engine, bound through JNA. */
public interface LibFilterI extends Library {

	int LIBFILTER_GetDefaultProperty(ExportPropertyStruct.ByReference exportProperty);

	int LIBFILTER_CheckPolicyOnPreProc(RequestInfoStruct.ByReference requestInfo);

	int LIBFILTER_CheckPolicyOnPrePost(RequestInfoStruct.ByReference requestInfo, PostInfo.ByReference postInfo);

	int LIBFILTER_CheckPolicyOnPostData(RequestInfoStruct.ByReference requestInfo, PostInfo.ByReference postInfo);

	int LIBFILTER_CheckPolicyOnSendResponse(RequestInfoStruct.ByReference requestInfo);

	int LIBFILTER_CheckPolicyOnSendRawData(RequestInfoStruct.ByReference requestInfo, int flag);

	/**
	 * JNA converts the Java String argument to a native C string for this call.
	 */
	void LIBFILTER_WriteFilterLogMsg(String msg);
}
