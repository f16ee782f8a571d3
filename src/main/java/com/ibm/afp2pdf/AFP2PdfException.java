/*
 * Turns numeric error codes from the AFP-to-PDF conversion layer into exceptions that carry both
 * the code and its message text. Each code is an index into one shared message table, and the
 * constructor looks up the text by that index, so every constant must equal the position of its
 * message.
 */
package com.ibm.afp2pdf;

public class AFP2PdfException extends Exception
{
	//Constants
	protected final static int A2PJNI_ERROR   = 7;
	protected final static int A2P_ERR_UNKNOWN = 0;
	protected final static int A2P_ERR_JNI     = 2;
	protected final static int DLL_ERROR       = 3;
	protected final static int DOCSTART_MISSING   = 4;
	protected final static int TOO_LATE        = 5;

	// Error codes below are offset so they line up with their messages in SET_ERR_STRING
	private static final int ERROR_OFFSET      = 9;
	/**
	 * Example: AFPINBUF_ERROR is 0 + 9 = 9, the position of "AFPINBUF_ERROR" in the table, so a
	 * new code needs its message at the matching index.
	 */
	protected final static int AFPINBUF_ERROR  = 0 + ERROR_OFFSET;
	protected final static int CWD_ERROR       = 1 + ERROR_OFFSET;
	protected final static int FORMDEF_ERROR   = 2 + ERROR_OFFSET;
	protected final static int IMAGEMAPFILE_ERROR   = 3 + ERROR_OFFSET;
    protected final static int MEMORYALLOC_ERROR    = 4 + ERROR_OFFSET;
    protected final static int MYSTRUCT_ERROR       = 5 + ERROR_OFFSET;
    protected final static int OPTIONSFILE_ERROR    = 6 + ERROR_OFFSET;
    protected final static int A2PJNI_ERROR2        = 7 + ERROR_OFFSET;
    protected final static int DOCSTART_ERROR       = 8 + ERROR_OFFSET;
	protected final static int USERPW_ERROR         = 9 + ERROR_OFFSET;
	protected final static int OWNERPW_ERROR        = 10 + ERROR_OFFSET;
	protected final static int PERMS_ERROR          = 11 + ERROR_OFFSET;
    protected final static int LOGFILE_ERROR        = 12 + ERROR_OFFSET;
    protected final static int MESSAGEBUFFEROFF     = 13 + ERROR_OFFSET;
    protected final static int JNI_JAR_MISMATCH		= 14 + ERROR_OFFSET;
    protected final static int TRANSFORM_WARNINGS	= 15 + ERROR_OFFSET;
    /**
     * END_OF_LIST is 16 + 9 = 25, the table's last index, which holds a blank message.
     */
    protected final static int END_OF_LIST          = 16 + ERROR_OFFSET;
	
	// errNum will be the error number
	public int errNum;
	
	// errString will be the text string of the error
	public String errString;
	
	/**
	 * Indices 1, 6 and 8 hold blank messages, so an exception built with one of them has empty
	 * text.
	 */
	private static final String[] SET_ERR_STRING = 
	{
		"Unknown error",
		"",
		"JNI error",
		"DLLs not loaded",
		"A2PDocStart or A2PDocStart2 has not been successfully called",
		"This value must be set prior to calling A2PDocStart2",
		"",
		"A2PJNI Error",
		"",               // Needs to start at 9 and not 8
		"AFPINBUF_ERROR", 
		"CWD_ERROR",
		"FORMDEF_ERROR",
		"IMAGEMAPFILE_ERROR",
		"MEMORYALLOC_ERROR",
		"MYSTRUCT_ERROR",
		"OPTIONSFILE_ERROR",
		"A2PJNI_ERROR2",
		"DOCSTART_ERROR",
		"USERPW_ERROR",
		"OWNERPW_ERROR",
		"PERMS_ERROR",
		"LOGFILE_ERROR",
		"Message Buffering not on.  Use A2PBufferMessages() to turn buffering on.",
		"JNI code and Jar file are mismatched",
		"Transform warnings",
		""
	};
	
	public AFP2PdfException( int errNum )
	{
		// There is no range check: an errNum below 0 or above 25 throws
		// ArrayIndexOutOfBoundsException before either field is set.
		super( SET_ERR_STRING[errNum] );
		this.errNum = errNum;
		// errString repeats the message passed to super, so getMessage() and errString agree.
		errString = SET_ERR_STRING[errNum];
	}
	
}
