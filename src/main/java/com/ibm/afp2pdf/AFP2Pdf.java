/*
 * Wraps a native AFP-to-PDF transform library in a stateful Java object. A static initializer
 * reads optional resource bundles, then loads and initializes the native library. Each instance
 * then drives one transform session through the native methods. A session opens with A2PDocStart
 * or A2PDocStart2, which keep the input bytes and an int handle. The page count, index, message,
 * page and whole-document calls require that open session and pass the handle along with the
 * option fields set through the setters, and A2PDocEnd closes it. Most native calls reset
 * JNIRetCode, log their arguments and turn a negative, zero or null result into an
 * AFP2PdfException, while writeObject and readObject end the session before writing and open a new
 * one after reading.
 */
package com.ibm.afp2pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * The class is Serializable while the native handle is transient, so an open session is carried
 * across serialization only through the flags and input buffer handled in writeObject and
 * readObject.
 */
public class AFP2Pdf implements Serializable {

	//---------------------------------------------------

	// Native methods
	private native int A2PBufferMessages_native(int XStruct, boolean fBuffer);

	private native int A2PDocEnd_native(int XStruct);

	/**
	 * Returns the session handle; callers treat 0 as failure.
	 */
	private native int A2PDocStart_native(byte[] DataIn, String InstallDir);

	/**
	 * Like A2PDocStart_native, but also takes every transform option when the session opens.
	 */
	private native int A2PDocStart2_native(	byte[] DataIn, String InstallDir,
											int pageNumber, int lastPageFlag, int rotation,
											String optionsFile, String imageMapFile, int version, String formDef,
											short fUserPW, String userPW, short fOwnerPW, String ownerPW,
											short fPerms, String permissions, short fLinearize);

	private native int A2PGenerateMessages_native(int XStruct, int fGenerate);

	/**
	 * A null result is treated by A2PGetIndex as failure.
	 */
	private native byte[] A2PGetIndex_native(int XStruct);

	private native String A2PGetMessageBuffer_native(int XStruct);

	/**
	 * A2PGetPageCount treats a returned 0 as failure.
	 */
	private native int A2PGetPageCount_native(int XStruct);

	private native String A2PGetVersion_native();

	private native byte[] A2PXFormDoc_native(int XStruct, int pageNumber, int lastPageFlag, int rotation,
											String optionsFile, String imageMapFile, int version, String formDef,
											short fUserPW, String userPW, short fOwnerPW, String ownerPW,
											short fPerms, String permissions, short fLinearize);

	/**
	 * Returns the PDF bytes for one page; a null result is accepted by A2PXFormPage unless the
	 * last-page flag is set.
	 */
	private native byte[] A2PXFormPage_native(	int XStruct, int page, int fLastPage, int rotation,
												String optionsFile, String imageMapFile, int version, String formDef,
												short fUserPW, String userPW, short fOwnerPW, String ownerPW,
												short fPerms, String permissions, short fLinearize);

	/**
	 * Called from the static block and from the retry paths of both start methods; callers treat
	 * any nonzero result as an error code.
	 */
	private static native int initDll_native(String strLogfile, String strDllPath);

	//=====================================================================
	//         *****   CLASS PRIVATE AND PROTECTED MEMBERS   *****
	//=====================================================================

	// class version info
	private static String JarVersion = "100e";

	//    Static Variables for global to whole JVM instance
	private static int DllRetCode = AFP2PdfException.A2P_ERR_JNI;				// assume error in dll load unless we can verify otherwise
	/**
	 * Log file name produced by ParseString from the Logging property; the empty string turns
	 * logging off in LogIt.
	 */
	private static String isLogging = "";
	/**
	 * Passed to initDll_native and stays null when no bundle supplies XFormInstallPath.
	 */
	private static String szTransformPath = null;
	/**
	 * Absolute library path, tried with System.load only after System.loadLibrary fails.
	 */
	private static String szJNIPath = null;

	// Variables accessable through Get/Set methods
	private int pageNumber = 1;
	/**
	 * Kept as 0 or 1 so it can be passed to native code; setLastPageFlag and getLastPageFlag
	 * convert to and from boolean.
	 */
	private int lastPageFlag = 0;
	private int rotation = 0;
	private String optionsFile = "";
	private String imageMapFile = "";
	private int version = 2;
	private String formDef = "";
	/**
	 * Each f-prefixed short travels with its string to the native calls; the password setters set
	 * it to 1 for a non-empty value and 0 for the empty string.
	 */
	private short fUserPW = 0;
	private String userPW = "";
	private short fOwnerPW = 0;
	private String ownerPW = "";
	private short fPerms = 0;
	private String permissions = "";
	private short linearize = 0;

	// data buffers
	private int JNIRetCode;
	/**
	 * Holds the whole input document of the open session; it is serialized so readObject can
	 * reopen the session, and A2PDocEnd clears it.
	 */
	private byte[] AFPInBuf = null;
	/**
	 * Result of the last transform call; A2PXFormPage may leave it null for a page that is not the
	 * last.
	 */
	private byte[] pDFOutBuf = null;
	private byte[] IndexOutBuf = null;
	/**
	 * Install directory given to the start calls; the file-based A2PDocStart passes the empty
	 * string.
	 */
	private String CWD = "";
	/**
	 * Cached from the last A2PGetPageCount call.
	 */
	private int PageCount = 0;

	// Variable used to keep Transformation session id
	private transient int a2pJniStruct = 0;

	// Flags kept to aid in de/serialization
	private int GenerateMessagesFlag = 1;
	/**
	 * Records the last successful A2PBufferMessages setting; A2PGetMessageBuffer refuses to run
	 * while it is false, and readObject applies it again.
	 */
	private boolean fBufferMessages = false;
	/**
	 * At most one of the two start flags is true while a session is open; they tell readObject
	 * which start call to repeat, and most session methods check them for DOCSTART_MISSING.
	 */
	private boolean fDocStartDone = false;
	private boolean fDocStart2Done = false;
	/**
	 * Set after a transform of a page that is not the last; writeObject refuses to serialize while
	 * it is true.
	 */
	private boolean fXformPagePending = false;
	/**
	 * Lets readObject repeat A2PGetPageCount on the new session.
	 */
	private boolean fGetPageCountDone = false;

	private String AFPFileName = "";
	/**
	 * Ends with File.separator when set by the three-argument constructor, so a file name can be
	 * appended directly.
	 */
	private String AFPInPath = "";
	private String PDFOutPath = "";
	/**
	 * Set by doConversion, possibly to a random name, and read back through getBaseFileName.
	 */
	private String BaseFileName = null;

	//=====================================================================
	//         *****   CLASS PUBLIC METHODS AND CONSTRUCTORS   *****
	//=====================================================================

	// AFP2Pdf::static()
	static {

		isLogging = "";

		// The two bundles are tried in order, so keys found in the unqualified a2pjni bundle
		// override those from com.ibm.afp2pdf.a2pjni; a missing bundle or key is skipped and
		// leaves the earlier value.
		try {
			ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.afp2pdf.a2pjni", Locale.ENGLISH);
			try { isLogging = ParseString(bundle.getString("Logging")); } catch (MissingResourceException ex) {}
			try { szTransformPath = bundle.getString("XFormInstallPath"); } catch (MissingResourceException ex) {}
			try { szJNIPath = bundle.getString("JNILibrary"); } catch (MissingResourceException ex) {}
		} catch (MissingResourceException ex) {}

		try {
			ResourceBundle bundle = ResourceBundle.getBundle("a2pjni", Locale.ENGLISH);
			try { isLogging = ParseString(bundle.getString("Logging")); } catch (MissingResourceException ex) {}
			try { szTransformPath = bundle.getString("XFormInstallPath"); } catch (MissingResourceException ex) {}
			try { szJNIPath = bundle.getString("JNILibrary"); } catch (MissingResourceException ex) {}
		} catch (MissingResourceException ex) {}

		// These lines reach the log only if a bundle turned logging on, since LogIt checks
		// isLogging.
		LogIt("Start of AFP2Pdf Logging in static block to load JNI code");
		LogIt("JNILibrary = " + szJNIPath);
		LogIt("XFormInstallPath = " + szTransformPath);
		LogIt("Jar Version = " + JarVersion);

		try {
			// The library is first looked up by name on the library path; the configured absolute
			// path is a fallback, and without one the link error goes to the outer catch.
			try {
				System.loadLibrary("a2pjni");
			} catch (UnsatisfiedLinkError ex) {
				if (szJNIPath == null) {
					throw ex;
				} else {
					LogIt("Attempting to load " + szJNIPath);
					System.load(szJNIPath);
				}
			}
			LogIt("Prior to initDll_native call");
			LogIt("       isLogging = " + isLogging + "'");
			LogIt("       szTransformPath = " + "'" + szTransformPath + "'");
			// A nonzero result is kept in DllRetCode; if loading fails entirely, DllRetCode keeps
			// its initial A2P_ERR_JNI and the class still loads.
			DllRetCode = initDll_native(isLogging, szTransformPath);
			if (DllRetCode != 0) LogIt("DLL load failed  " + DllRetCode);
		} catch (UnsatisfiedLinkError ex) {
			LogIt("DLL load failed " + ex);
		}
	}


	// AFP2Pdf() - minimal constructor
	// Parameters: none
	// purpose allows user to set object fields beforehand
	// returns Object of AFP2Pdf class
	public AFP2Pdf() { LogIt("Entering AFP2Pdf()"); }


	// AFP2Pdf(String AFPFileName) - convenience/simple constructor
	// Parameters:
	//     AFPFileName - AFP file name including extension(s), if applicable.
	// Purpose: minimum convenience constructor - uses the current directory as path to AFP input and PDF output files
	// returns Object of AFP2Pdf class
	public AFP2Pdf(String AFPFileName) throws AFP2PdfException {
		// With "." for both paths, the constructor below turns each into "." followed by
		// File.separator.
		this(".", ".", AFPFileName);
		LogIt("Exiting AFP2Pdf(String AFPFileName)");
	}

	// AFP2Pdf(String PDFOutPath, String AFPInPath, String AFPFileName) - full convenience/simple constructor
	// Parameters:
	//     PDFOutPath - directory for PDF output files.
	//                  A file separator is added if missing.
	//     AFPInPath  - directory to access AFP input file(s).
	//                  A file separator is added if missing.
	//     AFPFileName- AFP file name including extension(s), if applicable.
	// returns Object of AFP2Pdf class
	public AFP2Pdf(String PDFOutPath, String AFPInPath, String AFPFileName) throws AFP2PdfException {

		this();

		this.AFPFileName = AFPFileName;

		this.AFPInPath = AFPInPath;
		// Appending the separator lets A2PDocStart and A2PXFormDoc join path and name by plain
		// concatenation, so "out" becomes "out/" where the separator is '/'.
		if (!this.AFPInPath.endsWith(File.separator))
			this.AFPInPath += File.separator;

		this.PDFOutPath = PDFOutPath;
		if (!this.PDFOutPath.endsWith(File.separator))
			this.PDFOutPath += File.separator;

		LogIt("Exiting AFP2Pdf(String PDFOutPath, String AFPInPath, String AFPFileName)");
	}

	/**
	 * Turns message buffering on or off in the native session. Unlike most session calls, it makes
	 * no DOCSTART_MISSING check, so the current handle is passed as is, and that handle is 0 when
	 * no session is open. The flag is recorded only after the native call succeeds, because a
	 * negative result throws first.
	 */
	public void A2PBufferMessages(boolean fBuffer) throws AFP2PdfException {

		LogIt("Entering A2PBufferMessages(boolean flag)");

		// JNIRetCode is reset before each native call and read again after a failure: a nonzero
		// value becomes the exception code, and otherwise A2PJNI_ERROR is used.
		JNIRetCode = AFP2PdfException.END_OF_LIST;
		LogBufferMessagesParameters(fBuffer);
		int rc = A2PBufferMessages_native(a2pJniStruct, fBuffer);
		if (rc < 0) {
			if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
			else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
		}
		fBufferMessages = fBuffer;

	}

	/**
	 * Closes the session. A negative result throws, and so does a result of 4, as
	 * TRANSFORM_WARNINGS; both throw before the flags below are cleared, so the object then still
	 * counts as having an open session.
	 */
	public void A2PDocEnd() throws AFP2PdfException {

		LogIt("Entering A2PDocEnd()");

		if (!fDocStartDone && !fDocStart2Done) {
			throw new AFP2PdfException(AFP2PdfException.DOCSTART_MISSING);
		}

		JNIRetCode = AFP2PdfException.END_OF_LIST;
		LogDocEndParameters();

		int rc = A2PDocEnd_native(a2pJniStruct);
		if (rc < 0) {
			if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
			else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
		}
		else if (rc == 4) throw new AFP2PdfException(AFP2PdfException.TRANSFORM_WARNINGS);

		// Clearing both start flags and the handle lets setFormDef and setOptionsFile run again,
		// and keeps finalize from ending the session a second time.
		fDocStartDone = false;
		fDocStart2Done = false;
		fXformPagePending = false;
		fGetPageCountDone = false;
		AFPInBuf = null;
		a2pJniStruct = 0;

	}

	/**
	 * Reads the whole file AFPInPath + AFPFileName into memory in 1024-byte chunks and hands it to
	 * the two-argument A2PDocStart with an empty install directory. Any read failure, including a
	 * missing file, is reported as A2P_ERR_UNKNOWN.
	 */
	public void A2PDocStart() throws AFP2PdfException {

		LogIt("Entering A2PDocStart()");

		try {
			ByteArrayOutputStream AFPInBufStream  = new ByteArrayOutputStream();
			final int BUFSIZE = 1024;
			byte[] buffer = new byte[BUFSIZE];
			int bytesRead = 0;
			FileInputStream fis = new FileInputStream(AFPInPath + AFPFileName);
			try {
				while ((bytesRead = fis.read(buffer)) > 0) {
					AFPInBufStream.write(buffer, 0, bytesRead);
				}
			} finally {
				// Closing in finally releases the file even when a read throws.
				fis.close();
			}
			AFPInBufStream.flush();

			A2PDocStart(AFPInBufStream.toByteArray(), "");
		} catch (FileNotFoundException ex) {
			throw new AFP2PdfException(AFP2PdfException.A2P_ERR_UNKNOWN);
		} catch (IOException ex) {
			throw new AFP2PdfException(AFP2PdfException.A2P_ERR_UNKNOWN);
		}

	}

	/**
	 * Opens a session on the given bytes. The earlier output and index buffers are dropped first,
	 * so getPDFOutBuf cannot return the previous document's PDF. If the native call fails to link
	 * or returns a 0 handle, the library is loaded and initialized again and the call is tried
	 * once more; a retry that still yields 0 throws.
	 */
	public void A2PDocStart(byte[] DataIn, String InstallDir) throws AFP2PdfException {

		this.AFPInBuf = DataIn;
		this.CWD = InstallDir;
		this.pDFOutBuf = null;
		this.IndexOutBuf = null;

		LogIt("Entering A2PDocStart(byte[] DataIn, String InstallDir)");

		try {

			JNIRetCode = AFP2PdfException.END_OF_LIST;
			LogDocStartParameters();
			a2pJniStruct = A2PDocStart_native(AFPInBuf, CWD);
			LogIt("       a2pJniStruct = " + "'" + a2pJniStruct + "'");

		} catch (UnsatisfiedLinkError ex) {

			// Reached when the native method was not linked, for example when the static block
			// could not load the library; a nonzero result from initialization is thrown as its
			// own code.
			try {
				System.loadLibrary("a2pjni");
				LoginitDLLParameters();
				DllRetCode = initDll_native(isLogging, szTransformPath);
				if (DllRetCode != 0) {
					LogIt("DLL load failed " + DllRetCode);
					throw new AFP2PdfException(DllRetCode);
				}
			} catch (UnsatisfiedLinkError errx) {
				LogIt("DLL load failed " + errx);
				throw new AFP2PdfException(AFP2PdfException.DLL_ERROR);
			}

			JNIRetCode = AFP2PdfException.END_OF_LIST;
			LogDocStartParameters();
			a2pJniStruct = A2PDocStart_native(AFPInBuf, CWD);
			LogIt("       a2pJniStruct = " + "'" + a2pJniStruct + "'");
			if (a2pJniStruct == 0) {
				if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
				else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
			}

		}

		// Reached when the first call linked but returned handle 0; it does the same reload,
		// reinitialization and retry, so each path makes at most one retry.
		if (a2pJniStruct == 0) {

			try {
				System.loadLibrary("a2pjni");
				LoginitDLLParameters();
				DllRetCode = initDll_native(isLogging, szTransformPath);
				if (DllRetCode != 0) {
					LogIt("DLL load failed " + DllRetCode);
					throw new AFP2PdfException(DllRetCode);
				}
			} catch (UnsatisfiedLinkError ex) {
				LogIt("DLL load failed " + ex);
				throw new AFP2PdfException(AFP2PdfException.DLL_ERROR);
			}

			JNIRetCode = AFP2PdfException.END_OF_LIST;
			LogDocStartParameters();
			a2pJniStruct = A2PDocStart_native(AFPInBuf, CWD);
			LogIt("       a2pJniStruct = " + "'" + a2pJniStruct + "'");
			if (a2pJniStruct == 0) {
				if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
				else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
			}

		}

		// Only the flag of this start variant is set, so readObject knows which start call opened
		// the session.
		fDocStartDone = true;
		fDocStart2Done = false;
		fXformPagePending = false;
		fGetPageCountDone = false;

	}

	/**
	 * Follows the same flow as A2PDocStart(byte[], String), but passes every transform option
	 * field when the session opens, so those fields must be set before this call. The session is
	 * then marked as a DocStart2 session.
	 */
	public void A2PDocStart2(byte[] DataIn, String InstallDir) throws AFP2PdfException {

		LogIt("Entering A2PDocStart2(byte[] DataIn, String InstallDir)");

		this.AFPInBuf = DataIn;
		this.CWD = InstallDir;
		this.pDFOutBuf = null;
		this.IndexOutBuf = null;

		try {

			JNIRetCode = AFP2PdfException.END_OF_LIST;
			LogDocStart2Parameters();
			a2pJniStruct = A2PDocStart2_native(AFPInBuf, CWD, this.pageNumber, this.lastPageFlag, this.rotation,
					this.optionsFile, this.imageMapFile, this.version, this.formDef,
					this.fUserPW, this.userPW, this.fOwnerPW, this.ownerPW, this.fPerms, this.permissions, this.linearize);
			LogIt("       a2pJniStruct = " + "'" + a2pJniStruct + "'");

		} catch (UnsatisfiedLinkError ex) {

			try {
				System.loadLibrary("a2pjni");
				LoginitDLLParameters();
				DllRetCode = initDll_native(isLogging, szTransformPath);
				if (DllRetCode != 0) {
					LogIt("DLL load failed " + DllRetCode);
					throw new AFP2PdfException(DllRetCode);
				}
			} catch (UnsatisfiedLinkError errx) {
				LogIt("DLL load failed " + errx);
				throw new AFP2PdfException(AFP2PdfException.DLL_ERROR);
			}

			JNIRetCode = AFP2PdfException.END_OF_LIST;
			LogDocStart2Parameters();
			a2pJniStruct = A2PDocStart2_native(AFPInBuf, CWD, this.pageNumber, this.lastPageFlag, this.rotation,
					this.optionsFile, this.imageMapFile, this.version, this.formDef,
					this.fUserPW, this.userPW, this.fOwnerPW, this.ownerPW, this.fPerms, this.permissions, this.linearize);
			LogIt("       a2pJniStruct = " + "'" + a2pJniStruct + "'");
			if (a2pJniStruct == 0) {
				if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
				else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
			}

		}

		if (a2pJniStruct == 0) {

			try {
				System.loadLibrary("a2pjni");
				LoginitDLLParameters();
				DllRetCode = initDll_native(isLogging, szTransformPath);
				if (DllRetCode != 0) {
					LogIt("DLL load failed " + DllRetCode);
					throw new AFP2PdfException(DllRetCode);
				}
			} catch (UnsatisfiedLinkError ex) {
				LogIt("DLL load failed " + ex);
				throw new AFP2PdfException(AFP2PdfException.DLL_ERROR);
			}

			JNIRetCode = AFP2PdfException.END_OF_LIST;
			LogDocStart2Parameters();
			a2pJniStruct = A2PDocStart2_native(AFPInBuf, CWD, this.pageNumber, this.lastPageFlag, this.rotation,
					this.optionsFile, this.imageMapFile, this.version, this.formDef,
					this.fUserPW, this.userPW, this.fOwnerPW, this.ownerPW, this.fPerms, this.permissions, this.linearize);
			LogIt("       a2pJniStruct = " + "'" + a2pJniStruct + "'");
			if (a2pJniStruct == 0) {
				if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
				else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
			}

		}

		fDocStart2Done = true;
		fDocStartDone = false;
		fXformPagePending = false;
		fGetPageCountDone = false;

	}

	/**
	 * Sends 1 or 0 to the session. The flag is stored before the native call, so readObject can
	 * turn message generation off on a new session; a failing call still changes the stored flag.
	 */
	public void A2PGenerateMessages(boolean GenerateMessages) throws AFP2PdfException {

		LogIt("Entering A2PGenerateMessages(boolean fGen)");

		if (!fDocStartDone && !fDocStart2Done) {
			throw new AFP2PdfException(AFP2PdfException.DOCSTART_MISSING);
		}

		if (GenerateMessages == true) this.GenerateMessagesFlag = 1;
		else this.GenerateMessagesFlag = 0;

		JNIRetCode = AFP2PdfException.END_OF_LIST;
		LogGenerateMessagesParameters();
		int rc = A2PGenerateMessages_native(a2pJniStruct, this.GenerateMessagesFlag);
		if (rc < 0) {
			if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
			else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
		}

	}

	/**
	 * Returns the index bytes from the session and keeps them in IndexOutBuf; a null result
	 * throws.
	 */
	public byte[] A2PGetIndex() throws AFP2PdfException {

		LogIt("Entering A2PGetIndex()");

		if (!fDocStartDone && !fDocStart2Done) {
			throw new AFP2PdfException(AFP2PdfException.DOCSTART_MISSING);
		}

		JNIRetCode = AFP2PdfException.END_OF_LIST;
		LogGetIndexParameters();
		this.IndexOutBuf = A2PGetIndex_native(a2pJniStruct);
		if (this.IndexOutBuf == null) {
			if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
			else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
		}

		return this.IndexOutBuf;
	}

	/**
	 * Needs an open session and buffering turned on through A2PBufferMessages(true). The returned
	 * string is not checked, so the call succeeds only when JNIRetCode is 0 afterwards.
	 */
	public String A2PGetMessageBuffer() throws AFP2PdfException {

		LogIt("Entering A2PGetMessageBuffer()");

		if (!fDocStartDone && !fDocStart2Done) {
			throw new AFP2PdfException(AFP2PdfException.DOCSTART_MISSING);
		}

		if (fBufferMessages != true) {
			throw new AFP2PdfException(AFP2PdfException.MESSAGEBUFFEROFF);
		}

		JNIRetCode = AFP2PdfException.END_OF_LIST;
		LogGetMessageBufferParameters();
		String Messages = A2PGetMessageBuffer_native(a2pJniStruct);
		if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);

		return Messages;
	}

	/**
	 * A returned count of 0 throws before the done flag is set; the flag lets readObject repeat
	 * this call after deserialization.
	 */
	public int A2PGetPageCount() throws AFP2PdfException {

		LogIt("Entering A2PGetPageCount()");

		if (!fDocStartDone && !fDocStart2Done) {
			throw new AFP2PdfException(AFP2PdfException.DOCSTART_MISSING);
		}

		JNIRetCode = AFP2PdfException.END_OF_LIST;
		LogGetPageCountParameters();
		PageCount = A2PGetPageCount_native(a2pJniStruct);
		if (PageCount == 0) {
			if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
			else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
		}
		fGetPageCountDone = true;

		return PageCount;
	}

	/**
	 * Transforms the whole document with the current option fields into pDFOutBuf; unlike
	 * A2PXFormPage, a null result always throws.
	 */
	public void A2PXFormDoc() throws AFP2PdfException {

		LogIt("Entering A2PXFormDoc()");

		if (!fDocStartDone && !fDocStart2Done) {
			throw new AFP2PdfException(AFP2PdfException.DOCSTART_MISSING);
		}

		JNIRetCode = AFP2PdfException.END_OF_LIST;
		LogXFormDocParameters();
		this.pDFOutBuf = A2PXFormDoc_native(a2pJniStruct, this.pageNumber, this.lastPageFlag, this.rotation,
											this.optionsFile, this.imageMapFile, this.version, this.formDef,
											this.fUserPW, this.userPW, this.fOwnerPW, this.ownerPW,
											this.fPerms, this.permissions, this.linearize);
		if (this.pDFOutBuf == null) {
			if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
			else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
		}

	}

	/**
	 * Runs A2PXFormDoc and writes the bytes to PDFOutPath + File, replacing any existing file; a
	 * write failure becomes A2P_ERR_UNKNOWN. The parameter named File hides java.io.File inside
	 * this method.
	 */
	public void A2PXFormDoc(String File) throws AFP2PdfException {

		LogIt("Entering A2PXformDoc");
		try {
			A2PXFormDoc();
			FileOutputStream out = new FileOutputStream(PDFOutPath + File);
			try {
				out.write(this.getPDFOutBuf());
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			throw new AFP2PdfException(AFP2PdfException.A2P_ERR_UNKNOWN);
		}

	}

	/**
	 * Transforms the page in pageNumber. A null result is accepted while lastPageFlag is 0, so
	 * only the last-page call must return bytes. fXformPagePending stays true until a call with
	 * lastPageFlag set, which blocks serialization in between.
	 */
	public void A2PXFormPage() throws AFP2PdfException {

		LogIt("Entering A2PXFormPage()");

		if (!fDocStartDone && !fDocStart2Done) {
			throw new AFP2PdfException(AFP2PdfException.DOCSTART_MISSING);
		}

		JNIRetCode = AFP2PdfException.END_OF_LIST;
		LogXFormPageParameters();
		this.pDFOutBuf = A2PXFormPage_native(	a2pJniStruct, this.pageNumber, this.lastPageFlag, this.rotation,
												this.optionsFile, this.imageMapFile, this.version, this.formDef,
												this.fUserPW, this.userPW, this.fOwnerPW, this.ownerPW,
												this.fPerms, this.permissions, this.linearize);
		if (this.pDFOutBuf == null && this.lastPageFlag != 0) {
			if (JNIRetCode != 0) throw new AFP2PdfException(JNIRetCode);
			else throw new AFP2PdfException(AFP2PdfException.A2PJNI_ERROR);
		}

		if (this.lastPageFlag == 0) fXformPagePending = true;
		else fXformPagePending = false;

	}

	/**
	 * Stores n in pageNumber, where it stays for later calls, then transforms that page.
	 */
	public void A2PXFormPage(int n) throws AFP2PdfException {

		LogIt("Entering A2PXFormPage(int n)");

		setPageNumber(n);
		A2PXFormPage();

	}


	//------------------------------------------------------------------------------
	// PUBLIC void A2PXFormPage(int BeginPg, int EndPg, boolean LastPageFlag)
	// This Method loops through the pages in an AFP document by
	// BeginPg through EndPg, inclusive
	// If LastPageFlag is true then the last PDF page (EndPg) will
	// receive special processing and must be the last call for this DocStart session.
	//------------------------------------------------------------------------------
	public void A2PXFormPage(int BeginPg, int EndPg, boolean LastPageFlag) throws	AFP2PdfException,
																					IllegalArgumentException {
		LogIt("Entering A2PXFormPage(int StartPageNumber, int EndPageNumber, boolean LastPage)");

		// Need to get PageCount to verify desired start and end
		// The page count is fetched first, which also requires an open session. Pages 0 through
		// PageCount inclusive pass, with BeginPg not above EndPg.
		int PageCount = A2PGetPageCount();

		// Begin PG Not Negative
		if (BeginPg < 0) {
			// The checks run in order, so with PageCount 10, BeginPg 12 and EndPg 5 the message
			// names the start page rather than the order of the two pages.
			throw new IllegalArgumentException("StartPageNumber less then zero");
		}
		if (EndPg < 0) {
			throw new IllegalArgumentException("EndPageNumber less then zero");
		}

		// Begin PG not greater than PageCount
		if (BeginPg > PageCount) {
			throw new IllegalArgumentException("StartPageNumber greater than page count (" + PageCount + ")");
		}
		// EndPg not greater than PageCount
		if (EndPg > PageCount) {
			throw new IllegalArgumentException("EndPageNumber greater than page count (" + PageCount + ")");
		}

		// Begin PG not greater than end Pg
		if (BeginPg > EndPg) {
			throw new IllegalArgumentException("StartPageNumber greater than EndPageNumber");
		}

		// Loop through pages
		for (int PGcount = BeginPg; PGcount <= EndPg; PGcount++)   {
			// With BeginPg 2, EndPg 4 and LastPageFlag true, pages 2 and 3 go with flag 0 and page
			// 4 with flag 1; whichever flag the last page got stays set on the object after the
			// loop.
			if (PGcount == EndPg && LastPageFlag == true) {
				this.setLastPageFlag(true);
			} else {
				this.setLastPageFlag(false);
			}

			// Call A2PXFormPage with current page number
			A2PXFormPage(PGcount);
		}
	}

	//------------------------------------------
	//         CLASS PRIVATE METHODS
	//------------------------------------------
	private void LogBufferMessagesParameters(boolean fBuffer) {
		LogIt("Prior to BufferMessages_native call");
		LogIt("       a2pJniStruct = " + "'" + a2pJniStruct + "'");
		LogIt("       flag = " + "'" + fBuffer + "'");
	}

	private void LogDocEndParameters () {
		LogIt("Prior to DocEnd_native call");
		LogIt("       a2pJniStruct = " + a2pJniStruct);
	}

	/**
	 * Logs every argument of the DocStart2 call; the passwords go through maskSecret, and reading
	 * AFPInBuf.length needs a non-null buffer.
	 */
	private void LogDocStart2Parameters () {
		LogIt("Prior to DocStart2_native call");
		LogIt("       AFPInBuf size = " + AFPInBuf.length);
		LogIt("       CWD = " + "'" + CWD + "'");
		LogIt("       pageNumber = " + "'" + pageNumber + "'");
		LogIt("       lastPageFlag = " + "'" + lastPageFlag + "'");
		LogIt("       rotation = " + "'" + rotation + "'");
		LogIt("       optionsFile = " + "'" + optionsFile + "'");
		LogIt("       imageMapFile = " + "'" + imageMapFile + "'");
		LogIt("       version = " + "'" + version + "'");
		LogIt("       formDef = " + "'" + formDef + "'");
		LogIt("       fUserPW = " + "'" + fUserPW + "'");
		LogIt("       userPW = " + "'" + maskSecret(userPW) + "'");
		LogIt("       fOwnerPW = " + "'" + fOwnerPW + "'");
		LogIt("       ownerPW = " + "'" + maskSecret(ownerPW) + "'");
		LogIt("       fPerms = " + "'" + fPerms + "'");
		LogIt("       permissions = " + "'" + permissions + "'");
		LogIt("       linearize = " + "'" + linearize + "'");
	}

	private void LogDocStartParameters () {
		LogIt("Prior to DocStart_native call");
		LogIt("       AFPInBuf size = " + AFPInBuf.length);
		LogIt("       CWD = " + "'" + CWD + "'");
	}

	private void LogGenerateMessagesParameters () {
		LogIt("Prior to GenerateMessages_native call");
		LogIt("       a2pJniStruct = " + "'" + a2pJniStruct + "'");
		LogIt("       GenerateMessagesFlag = " + "'" + GenerateMessagesFlag + "'");
	}

	private void LogGetIndexParameters () {
		LogIt("Prior to GetIndex_native call");
		LogIt("       a2pJniStruct = " + a2pJniStruct);
	}

	private void LogGetMessageBufferParameters () {
		LogIt("Prior to GetMessageBuffer_native call");
		LogIt("       a2pJniStruct = " + a2pJniStruct);
	}

	private void LogGetPageCountParameters () {
		LogIt("Prior to GetPageCount_native call");
		LogIt("       a2pJniStruct = " + a2pJniStruct);
	}

	/**
	 * Appends the message to the file named by isLogging, opening and closing the file on each
	 * call, and echoes the message to standard error; with logging off it does nothing. Write
	 * errors are ignored, so a bad log path still leaves the copy on standard error.
	 */
	private static void LogIt(String message) {
		if (!isLogging.equals("")) {
			try {
				FileWriter Writer = new FileWriter(isLogging, true);
				try {
					Writer.write(message + System.getProperty("line.separator", "\n"));
				} finally {
					Writer.close();
				}
			} catch (FileNotFoundException ex) {
			} catch (IOException ex) { }
			System.err.println(message);
		}
	}

	// Passwords are never written to the log in clear text.
	private static String maskSecret(String secret) {
		// Reveals only whether a value is set: null and "" give "", and anything else gives the
		// same fixed mask whatever its length.
		if (secret == null || secret.equals("")) return "";
		return "********";
	}

	private void LogXFormDocParameters () {
		LogIt("Prior to XFormDoc_native call");
		LogIt("       a2pJniStruct = " + "'" + a2pJniStruct + "'");
		LogIt("       pageNumber = " + "'" + pageNumber + "'");
		LogIt("       lastPageFlag = " + "'" + lastPageFlag + "'");
		LogIt("       rotation = " + "'" + rotation + "'");
		LogIt("       optionsFile = " + "'" + optionsFile + "'");
		LogIt("       imageMapFile = " + "'" + imageMapFile + "'");
		LogIt("       version = " + "'" + version + "'");
		LogIt("       formDef = " + "'" + formDef + "'");
		LogIt("       fUserPW = " + "'" + fUserPW + "'");
		LogIt("       userPW = " + "'" + maskSecret(userPW) + "'");
		LogIt("       fOwnerPW = " + "'" + fOwnerPW + "'");
		LogIt("       ownerPW = " + "'" + maskSecret(ownerPW) + "'");
		LogIt("       fPerms = " + "'" + fPerms + "'");
		LogIt("       permissions = " + "'" + permissions + "'");
		LogIt("       linearize = " + "'" + linearize + "'");
	}

	private void LogXFormPageParameters () {
		LogIt("Prior to XFormPage_native call");
		LogIt("       a2pJniStruct = " + "'" + a2pJniStruct + "'");
		LogIt("       pageNumber = " + "'" + pageNumber + "'");
		LogIt("       lastPageFlag = " + "'" + lastPageFlag + "'");
		LogIt("       rotation = " + "'" + rotation + "'");
		LogIt("       optionsFile = " + "'" + optionsFile + "'");
		LogIt("       imageMapFile = " + "'" + imageMapFile + "'");
		LogIt("       version = " + "'" + version + "'");
		LogIt("       formDef = " + "'" + formDef + "'");
		LogIt("       fUserPW = " + "'" + fUserPW + "'");
		LogIt("       userPW = " + "'" + maskSecret(userPW) + "'");
		LogIt("       fOwnerPW = " + "'" + fOwnerPW + "'");
		LogIt("       ownerPW = " + "'" + maskSecret(ownerPW) + "'");
		LogIt("       fPerms = " + "'" + fPerms + "'");
		LogIt("       permissions = " + "'" + permissions + "'");
		LogIt("       linearize = " + "'" + linearize + "'");
	}

	/**
	 * Logs the same two values the static block logs before initDll_native, for use on the retry
	 * paths.
	 */
	private void LoginitDLLParameters () {
		LogIt("Prior to initDll_native call");
		LogIt("       isLogging = " + isLogging + "'");
		LogIt("       szTransformPath = " + "'" + szTransformPath + "'");
	}

	/**
	 * Parses the Logging property. The first comma-separated token, compared without regard to
	 * case, must be TRUE to turn logging on, and the second token, if any, names the log file. For
	 * example, "true,my.log" gives "my.log", "TRUE" or "true," gives "a2pjni.log", and "no,my.log"
	 * or "" gives "", which LogIt treats as off.
	 */
	private static String ParseString(String HoldString) {

		String sz = "";
		StringTokenizer Tokenizer = new StringTokenizer(HoldString, ",");
		try {
			if (Tokenizer.hasMoreTokens()) {
				sz = Tokenizer.nextToken().toUpperCase();
				if (sz.equals("TRUE")) {
					if (Tokenizer.hasMoreTokens()) {
						sz = Tokenizer.nextToken();
					}
					else {
						sz = "a2pjni.log";
					}
				}
				else {
					sz = "";
				}
			}
		}
		catch (NoSuchElementException ex) {}
		return sz;

	}

	//=================================================================================
	//  %%%%%   FACADE-LIKE METHODS   %%%%%
	//=================================================================================

	public void doConversion(AFP2Pdf myAFP) throws AFP2PdfException {

		// Passes a null name on, so a random base name is chosen.
		LogIt("Entering doConversion(AFP2Pdf myAFP)");

		doConversion(myAFP, null);

	}


	public void doConversion(AFP2Pdf myAFP, String BaseFileName) throws AFP2PdfException {

		// The conversion runs on myAFP rather than on this object, though the base name is stored
		// here. A null name becomes "F" + a random int + "n": nextInt -42 gives "F-42n" and the
		// file "F-42n.pdf" in myAFP's output path. myAFP needs its paths and file name set, as the
		// three-argument constructor does.
		Random rndiResult = new Random();

		LogIt("Entering doConversion(AFP2Pdf myAFP, String BaseFileName)");

		if (BaseFileName == null) {
			BaseFileName = "F" + rndiResult.nextInt() + "n";
		}

		this.BaseFileName = BaseFileName;

		myAFP.A2PDocStart();
		myAFP.A2PXFormDoc(BaseFileName + ".pdf");
		myAFP.A2PDocEnd();

	}

	/**
	 * Session will be closed when object is garbage collected.
	 */
	protected void finalize() throws Throwable {

		// Ends a native session that is still open when the object is collected; an exception from
		// A2PDocEnd still lets super.finalize run.
		try {
			if (this.fDocStartDone || this.fDocStart2Done) {
				A2PDocEnd();
			}
		} finally {
			super.finalize();
		}

  }

	public String getBaseFileName() {
		return this.BaseFileName;
	}

	/**
	 * Joins the native version string and JarVersion with a slash, jar part last; a native method
	 * that is not linked becomes JNI_JAR_MISMATCH.
	 */
	public String getCodeVersion() throws AFP2PdfException {

		String JNIVersion = "????";

		try {
			JNIVersion = A2PGetVersion_native();
		} catch (UnsatisfiedLinkError ex) {
			LogIt("ERROR: " + ex);
			throw new AFP2PdfException(AFP2PdfException.JNI_JAR_MISMATCH);
		}

		return JNIVersion + "/" + JarVersion;

	}

	public String getFormDef() { return this.formDef; }
	public String getImageMapFile() { return this.imageMapFile; }
	/**
	 * Convert the stored 0/1 values back to booleans; any nonzero value reads as true.
	 */
	public boolean getLastPageFlag() { if (lastPageFlag == 0) return false; else return true; }
	public boolean getLinearize() { if (linearize == 0) return false; else return true; }
	public String getOptionsFile() { return this.optionsFile; }
	public String getOwnerPassWord() { return this.ownerPW; }
	/**
	 * Returns the array itself, so changes made by the caller show in the object.
	 */
	public byte[] getPDFOutBuf() { return pDFOutBuf; }
	public int    getPageNumber() { return pageNumber; }
	public String getPermissions() { return this.permissions; }
	public int    getRotation() { return rotation; }
	public String getUserPassWord() { return this.userPW; }
	public int    getVersion() { return this.version; }

	/**
	 * Restores the fields; if a session was open when the object was written, it opens a new one
	 * from the saved AFPInBuf and CWD with the matching start call. It then turns message
	 * generation off only when GenerateMessagesFlag is 0, and repeats buffering and the page count
	 * as the flags say. Transform failures are rethrown as IOException.
	 */
	private void readObject(	ObjectInputStream in )
	throws IOException {

		try {
			// Read the non static/transient fields.
			in.defaultReadObject();

			// If the document was partially been transformed set it up to continue at the right spot.
			if (this.fDocStartDone) {
				serialA2PDocStart(this.AFPInBuf, this.CWD);
				if (this.GenerateMessagesFlag == 0) this.A2PGenerateMessages(false);
			}
			if (this.fDocStart2Done) {
				serialA2PDocStart2(this.AFPInBuf, this.CWD);
				if (this.GenerateMessagesFlag == 0) this.A2PGenerateMessages(false);
			}
			// Buffering is set again on the new session when the flag says it was on.
			if (this.fBufferMessages) this.A2PBufferMessages(true);
			if (this.fGetPageCountDone) this.A2PGetPageCount();

		} catch ( ClassNotFoundException ex ) {
			throw new IOException(ex.toString());
		} catch (AFP2PdfException ex) {
			throw new IOException(ex.toString());
		}

	}

	/**
	 * Ends the native session like A2PDocEnd, but puts back the start flags and input buffer
	 * afterwards, so writeObject can serialize them and readObject can reopen the session; the
	 * handle stays 0.
	 */
	private void serialA2PDocEnd() throws AFP2PdfException {

		boolean serialfDocStartDone = this.fDocStartDone;
		boolean serialfDocStart2Done = this.fDocStart2Done;
		boolean serialfXFormPagePending = this.fXformPagePending;
		boolean serialfGetPageCountDone = this.fGetPageCountDone;
		byte[] serialAFPInBuf = this.AFPInBuf;

		LogIt("Entering serialA2PDocEnd()");

		A2PDocEnd();

		this.fDocStartDone = serialfDocStartDone;
		this.fDocStart2Done = serialfDocStart2Done;
		this.fXformPagePending = serialfXFormPagePending;
		this.fGetPageCountDone = serialfGetPageCountDone;
		this.AFPInBuf = serialAFPInBuf;

	}

	/**
	 * Opens a session through A2PDocStart while keeping the deserialized flags and output buffers,
	 * which that method would otherwise reset or clear.
	 */
	private void serialA2PDocStart(byte[] DataIn, String InstallDir) throws AFP2PdfException {

		boolean serialfDocStartDone = this.fDocStartDone;
		boolean serialfDocStart2Done = this.fDocStart2Done;
		boolean serialfXFormPagePending = this.fXformPagePending;
		boolean serialfGetPageCountDone = this.fGetPageCountDone;
		byte[] serialpDFOutBuf = this.pDFOutBuf;
		byte[] serialIndexOutBuf = this.IndexOutBuf;

		LogIt("Entering serialA2PDocStart(byte[] DataIn, String InstallDir)");

		A2PDocStart(DataIn, InstallDir);

		this.fDocStartDone = serialfDocStartDone;
		this.fDocStart2Done = serialfDocStart2Done;
		this.fXformPagePending = serialfXFormPagePending;
		this.fGetPageCountDone = serialfGetPageCountDone;
		this.pDFOutBuf = serialpDFOutBuf;
		this.IndexOutBuf = serialIndexOutBuf;

	}

	/**
	 * Does the same as serialA2PDocStart for sessions opened with A2PDocStart2, so the option
	 * fields read back are passed to the new session.
	 */
	private void serialA2PDocStart2(byte[] DataIn, String InstallDir) throws AFP2PdfException {

		boolean serialfDocStartDone = this.fDocStartDone;
		boolean serialfDocStart2Done = this.fDocStart2Done;
		boolean serialfXFormPagePending = this.fXformPagePending;
		boolean serialfGetPageCountDone = this.fGetPageCountDone;
		byte[] serialpDFOutBuf = this.pDFOutBuf;
		byte[] serialIndexOutBuf = this.IndexOutBuf;

		LogIt("Entering serialA2PDocStart2(byte[] DataIn, String InstallDir)");

		A2PDocStart2(DataIn, InstallDir);

		this.fDocStartDone = serialfDocStartDone;
		this.fDocStart2Done = serialfDocStart2Done;
		this.fXformPagePending = serialfXFormPagePending;
		this.fGetPageCountDone = serialfGetPageCountDone;
		this.pDFOutBuf = serialpDFOutBuf;
		this.IndexOutBuf = serialIndexOutBuf;

	}

	/**
	 * Rejected with TOO_LATE while either start flag is set, and setOptionsFile follows the same
	 * rule; the other setters have no such check.
	 */
	public void setFormDef(String newValue) throws AFP2PdfException {
		if (fDocStartDone || fDocStart2Done) throw new AFP2PdfException(AFP2PdfException.TOO_LATE);
		else this.formDef = newValue;
	}

	/**
	 * Not checked against the session flags; the value is used by the next transform call.
	 */
	public void setImageMapFile(String newValue) { this.imageMapFile = newValue; }

	public void setLastPageFlag(boolean newValue) { if (newValue) lastPageFlag = 1; else lastPageFlag = 0; }

	public void setLinearize(boolean newValue) { if (newValue) linearize = 1; else linearize = 0; }

	public void setOptionsFile(String newValue) throws AFP2PdfException {
		if (fDocStartDone || fDocStart2Done) throw new AFP2PdfException(AFP2PdfException.TOO_LATE);
		else optionsFile = newValue;
	}

	/**
	 * The empty string sets fOwnerPW to 0 and anything else sets it to 1; a null value throws
	 * NullPointerException from equals.
	 */
	public void setOwnerPassWord(String newValue) {
		if (newValue.equals("")) {
			this.fOwnerPW = 0;
		} else {
			this.fOwnerPW = 1;
		}
		this.ownerPW = newValue;
	}

	public void setPageNumber(int newValue) { this.pageNumber = newValue; }

	/**
	 * fPerms becomes 1 on every call, even for an empty string, and no method sets it back to 0.
	 */
	public void setPermissions(String newValue) {
		this.fPerms = 1;
		this.permissions = newValue;
	}

	public void setRotation(int newValue) { this.rotation = newValue; }

	/**
	 * Applies the same rule as setOwnerPassWord, here to fUserPW.
	 */
	public void setUserPassWord(String newValue) {
		if (newValue.equals("")) {
			this.fUserPW = 0;
		} else {
			this.fUserPW = 1;
		}
		this.userPW = newValue;
	}

	public void setVersion(int newValue) { this.version = newValue; }

	/**
	 * Refuses to write while a page-by-page transform is pending. Otherwise it ends the native
	 * session through serialA2PDocEnd, which keeps the start flags and input buffer so they are
	 * written, and clears them afterwards.
	 */
	private void writeObject( ObjectOutputStream out )
	throws IOException {

		if (this.fXformPagePending) {
			throw new NotSerializableException("Can not serialize until A2PXFormPage has completed");
		}

		try {
			if (this.fDocStartDone || this.fDocStart2Done) {
					this.serialA2PDocEnd();
			}
		} catch (AFP2PdfException ex) {
			throw new IOException(ex.toString());
		}

		// Write the non static/transient fields.
		out.defaultWriteObject();

		// The native session was ended above, so this object is left as A2PDocEnd leaves it.
		this.fDocStartDone = false;
		this.fDocStart2Done = false;
		this.fGetPageCountDone = false;
		this.AFPInBuf = null;

	}

}
