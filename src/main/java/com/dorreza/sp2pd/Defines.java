/*
 * Shared limits (a station cap and a small logo size) and indices for four flag slots, which
 * MAX_FLAGS_SLOT counts.
 */
package com.dorreza.sp2pd;

public class Defines
{


	
	static final int MAX_STATIONS = 512;
	static final int MAX_SMALL_LOGO_SIZE = 50000;
	
	static final int SERVICE_FLAGS_SLOT = 0;
	static final int LIST_FLAGS_SLOT = 1;
	static final int CHAT_FLAGS_SLOT = 2;
	static final int VIDEO_FLAGS_SLOT = 3;	

	static final int MAX_FLAGS_SLOT = 4;
}
