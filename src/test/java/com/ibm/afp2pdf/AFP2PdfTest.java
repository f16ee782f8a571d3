/*
 * Drives AFP2Pdf end to end with AFP bytes built in memory. field and afp assemble a document from
 * structured fields, and started opens a session on those bytes. Each test then checks page
 * counts, PDF output, the index, the message buffer or the error code of a failing call. PDF
 * output is checked by counting marker strings rather than by parsing it. The trace and subprocess
 * tests use paths relative to the working directory, so they expect to run from the project root.
 */
package com.ibm.afp2pdf;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job of shared/JOBS.md, through AFP2Pdf and the stand-in library that the build makes,
 * then the error paths that the jobs rest on.
 */
public class AFP2PdfTest {

	/**
	 * Each test gets a fresh directory that is deleted afterwards, so files written by newFile or
	 * by conversions do not carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * afp embeds these two fields in every document, and getsIndex expects A2PGetIndex to return
	 * exactly their bytes, TLE1 then TLE2.
	 */
	private static final byte[] TLE1 = field("D3A090", "Account=12345");
	private static final byte[] TLE2 = field("D3A090", "Name=Sample");

	// One AFP structured field: 0x5A, length, identifier, flag, 2 reserved bytes, data.
	private static byte[] field(String id, String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ISO-8859-1 writes one byte per character, so the data length in characters equals the
		// bytes written.
		byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
		out.write(0x5A);
		// The big-endian length counts the 8 bytes after 0x5A plus the data, but not the 0x5A
		// itself; for 'Account=12345' (13 bytes) it writes 0x00 then 21, since write keeps only
		// the low 8 bits.
		out.write((8 + bytes.length) >> 8);
		out.write(8 + bytes.length);
		// Reads the six hex digits two at a time as three identifier bytes; an id that is not six
		// hex digits makes substring or parseInt throw.
		for (int i = 0; i < 6; i += 2) out.write(Integer.parseInt(id.substring(i, i + 2), 16));
		// Three zero bytes: the flag and the two reserved bytes.
		out.writeBytes(new byte[3]);
		out.writeBytes(bytes);
		return out.toByteArray();
	}

	// A document with two Tag Logical Elements and the given number of pages.
	private static byte[] afp(int pages) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(field("D3A8A8", "DOC00001"));
		out.writeBytes(TLE1);
		out.writeBytes(TLE2);
		// Each page adds three fields between the document's first and last fields; pages of 0
		// adds none, which countsPages relies on for its no-page error.
		for (int n = 1; n <= pages; n++) {
			out.writeBytes(field("D3A8AF", "PAGE000" + n));
			out.writeBytes(field("D3EE9B", "text of page " + n));
			out.writeBytes(field("D3A9AF", "PAGE000" + n));
		}
		out.writeBytes(field("D3A9A8", "DOC00001"));
		return out.toByteArray();
	}

	/**
	 * Counts non-overlapping matches from how much the removals shorten the string: two matches of
	 * the 12-character '/Type /Page ' remove 24 characters, giving 2. The trailing space in that
	 * marker stops '/Type /Pages' from matching.
	 */
	private static int count(byte[] pdf, String text) {
		String s = new String(pdf, StandardCharsets.ISO_8859_1);
		return (s.length() - s.replace(text, "").length()) / text.length();
	}

	private static void assertCode(int code, ThrowingRunnable call) {
		// Any other exception type, or no exception at all, fails the test here.
		AFP2PdfException ex = assertThrows(AFP2PdfException.class, call);
		assertEquals(code, ex.errNum);
	}

	/**
	 * Opens a session on in-memory AFP with default settings; the caller must end it with
	 * A2PDocEnd.
	 */
	private AFP2Pdf started(byte[] data) throws AFP2PdfException {
		AFP2Pdf myAFP = new AFP2Pdf();
		myAFP.A2PDocStart(data, "");
		return myAFP;
	}

	// Job 1: the unqualified test bundle turns logging on; passwords only ever show masked.
	@Test
	public void tracesEveryCallWithPasswordsMasked() throws Exception {
		File log = new File("target/a2pjni-test.log");
		// Records the log's length first (0 if it does not exist yet), so only text this test
		// appends is checked.
		long before = log.length();
		AFP2Pdf myAFP = new AFP2Pdf();
		myAFP.setUserPassWord("Secret-PW-1");
		myAFP.A2PDocStart2(afp(1), "");
		myAFP.A2PDocEnd();
		String trace = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).substring((int) before);
		assertTrue(trace.contains("Prior to DocStart2_native call"));
		assertTrue(trace.contains("Prior to DocEnd_native call"));
		assertTrue(trace.contains("userPW = '********'"));
		assertFalse(trace.contains("Secret-PW-1"));
	}

	// Job 1: without the library on any path, the example's start fails with code 3.
	@Test
	public void startWithoutLibraryFailsWithCode3() throws Exception {
		// Runs the example in a child JVM with no java.library.path, so the native library cannot
		// load. stderr is merged into the output, which also serves as the assertion message.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"example/Convert.java", "example/sample.afp", folder.getRoot().getPath()).redirectErrorStream(true).start();
		String output = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Convert exits with 1 on AFP2PdfException.
		assertEquals(output, 1, java.waitFor());
		assertTrue(output, output.contains("AFP2PdfException 3: DLLs not loaded"));
	}

	// Job 2
	@Test
	public void startsFromFile() throws Exception {
		Files.write(folder.newFile("doc.afp").toPath(), afp(3));
		AFP2Pdf myAFP = new AFP2Pdf(folder.getRoot().getPath(), folder.getRoot().getPath(), "doc.afp");
		myAFP.A2PDocStart();
		assertEquals(3, myAFP.A2PGetPageCount());
		myAFP.A2PDocEnd();
	}

	@Test
	public void startErrors() throws Exception {
		// A missing input file fails with code 0, and a file whose bytes are not AFP fields fails
		// with 9.
		assertCode(0, () -> new AFP2Pdf("no-such-file.afp").A2PDocStart());
		Files.write(folder.newFile("text.afp").toPath(), "not AFP".getBytes(StandardCharsets.US_ASCII));
		assertCode(9, () -> new AFP2Pdf(".", folder.getRoot().getPath(), "text.afp").A2PDocStart());
	}

	// Job 3
	@Test
	public void startsFromBytes() throws Exception {
		AFP2Pdf myAFP = new AFP2Pdf();
		myAFP.A2PDocStart(afp(2), folder.getRoot().getPath());
		assertEquals(2, myAFP.A2PGetPageCount());
		myAFP.A2PDocEnd();
	}

	// Job 4
	@Test
	public void startsWithSettings() throws Exception {
		AFP2Pdf myAFP = new AFP2Pdf();
		// All settings are made before A2PDocStart2; the buffered start message then echoes them,
		// with each password shown only as set or not set.
		myAFP.A2PBufferMessages(true);
		myAFP.setRotation(180);
		myAFP.setFormDef("F1TEST");
		myAFP.setOwnerPassWord("Owner-PW-2");
		myAFP.setPermissions("print");
		myAFP.setLinearize(true);
		myAFP.A2PDocStart2(afp(2), "");
		String messages = myAFP.A2PGetMessageBuffer();
		assertTrue(messages, messages.contains("rotation 180, options file '', image map file '', version 2, "
				+ "form definition 'F1TEST', user password not set, owner password set, permissions set 'print', linearize 1"));
		assertFalse(messages.contains("Owner-PW-2"));
		// Once the session has started, changing the form definition or the options file fails
		// with code 5.
		assertCode(5, () -> myAFP.setFormDef("OTHER"));
		assertCode(5, () -> myAFP.setOptionsFile("options.txt"));
		myAFP.A2PDocEnd();
	}

	// Job 5: two documents, two counts; a document with no page is an error.
	@Test
	public void countsPages() throws Exception {
		// Three sessions are open at once, so each count must come from its own instance.
		AFP2Pdf one = started(afp(1)), five = started(afp(5)), none = started(afp(0));
		assertEquals(1, one.A2PGetPageCount());
		assertEquals(5, five.A2PGetPageCount());
		assertCode(7, () -> none.A2PGetPageCount());
		one.A2PDocEnd();
		five.A2PDocEnd();
		none.A2PDocEnd();
	}

	// Job 6
	@Test
	public void transformsWholeDocument() throws Exception {
		// The document comes from bytes, so only the output directory is used, by the named
		// transform below.
		AFP2Pdf myAFP = new AFP2Pdf(folder.getRoot().getPath(), ".", "unused.afp");
		myAFP.setRotation(90);
		myAFP.A2PDocStart(afp(3), "");
		// With no name the PDF stays in memory for getPDFOutBuf; with a name, the same bytes are
		// written to the output directory.
		myAFP.A2PXFormDoc();
		byte[] pdf = myAFP.getPDFOutBuf();
		assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
		assertEquals(3, count(pdf, "/Type /Page "));
		assertEquals(3, count(pdf, "/Rotate 90 "));
		myAFP.A2PXFormDoc("whole.pdf");
		assertArrayEquals(pdf, Files.readAllBytes(new File(folder.getRoot(), "whole.pdf").toPath()));
		myAFP.A2PDocEnd();
	}

	// Job 7: the last-page call gives the PDF of every page of the run.
	@Test
	public void transformsPageByPage() throws Exception {
		AFP2Pdf myAFP = started(afp(4));
		// Without the last-page flag the run stays open and no buffer exists yet. The call with
		// true closes the run, and its buffer holds four pages: one from the no-argument call,
		// page 4, and pages 2 and 3.
		myAFP.A2PXFormPage();
		assertNull(myAFP.getPDFOutBuf());
		myAFP.A2PXFormPage(4);
		myAFP.A2PXFormPage(2, 3, true);
		assertEquals(4, count(myAFP.getPDFOutBuf(), "/Type /Page "));
		myAFP.A2PDocEnd();
	}

	@Test
	public void pageRangeChecks() throws Exception {
		AFP2Pdf myAFP = started(afp(3));
		// With three pages, negative bounds, a start or end past page 3, and a start after the end
		// are each rejected.
		assertThrows(IllegalArgumentException.class, () -> myAFP.A2PXFormPage(-1, 2, true));
		assertThrows(IllegalArgumentException.class, () -> myAFP.A2PXFormPage(1, -1, true));
		assertThrows(IllegalArgumentException.class, () -> myAFP.A2PXFormPage(4, 4, true));
		assertThrows(IllegalArgumentException.class, () -> myAFP.A2PXFormPage(1, 4, true));
		assertThrows(IllegalArgumentException.class, () -> myAFP.A2PXFormPage(3, 2, true));
		myAFP.A2PDocEnd();
	}

	// Job 8
	@Test
	public void getsIndex() throws Exception {
		AFP2Pdf myAFP = started(afp(2));
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.writeBytes(TLE1);
		both.writeBytes(TLE2);
		assertArrayEquals(both.toByteArray(), myAFP.A2PGetIndex());
		myAFP.A2PDocEnd();
	}

	// Job 9: the buffer is emptied when read, and no message is made while generation is off.
	@Test
	public void buffersMessages() throws Exception {
		AFP2Pdf myAFP = new AFP2Pdf();
		myAFP.A2PBufferMessages(true);
		myAFP.A2PDocStart(afp(3), "");
		// Setting the flag before a single-page call ends the run at once, so the transform
		// reports 1 page.
		myAFP.setLastPageFlag(true);
		myAFP.A2PXFormPage(2);
		String messages = myAFP.A2PGetMessageBuffer();
		assertTrue(messages, messages.contains("Document started: 3 pages"));
		assertTrue(messages, messages.contains("Page 2 transformed"));
		assertTrue(messages, messages.contains("Document transformed: 1 pages"));
		// Reading empties the buffer, so a second read straight after returns an empty string.
		assertEquals("", myAFP.A2PGetMessageBuffer());
		myAFP.A2PGenerateMessages(false);
		myAFP.A2PXFormDoc();
		assertEquals("", myAFP.A2PGetMessageBuffer());
		myAFP.A2PDocEnd();

		AFP2Pdf unbuffered = started(afp(1));
		// Reading the buffer without first turning buffering on fails with code 22.
		assertCode(22, () -> unbuffered.A2PGetMessageBuffer());
		unbuffered.A2PDocEnd();
	}

	// Job 10: a warning is reported once by A2PDocEnd, and the next A2PDocEnd ends the session.
	@Test
	public void endsSession() throws Exception {
		AFP2Pdf myAFP = started(afp(2));
		myAFP.setLastPageFlag(true);
		// Asking for page 3 of two fails with 24, and the first A2PDocEnd repeats it. Only the
		// second A2PDocEnd closes the session; after that, calls fail with 4, as they do on an
		// instance that was never started.
		assertCode(24, () -> myAFP.A2PXFormPage(3));
		assertCode(24, () -> myAFP.A2PDocEnd());
		myAFP.A2PDocEnd();
		assertCode(4, () -> myAFP.A2PGetPageCount());
		assertCode(4, () -> myAFP.A2PDocEnd());
		assertCode(4, () -> new AFP2Pdf().A2PXFormDoc());
	}

	// Job 11
	@Test
	public void givesVersions() throws Exception {
		assertEquals("a2pjni stand-in 1.0/100e", new AFP2Pdf().getCodeVersion());
	}

	// Job 12
	@Test
	public void convertsInOneCall() throws Exception {
		Files.write(folder.newFile("doc.afp").toPath(), afp(2));
		AFP2Pdf myAFP = new AFP2Pdf(folder.getRoot().getPath(), folder.getRoot().getPath(), "doc.afp");
		// With a name, the conversion writes named.pdf to the output directory.
		myAFP.doConversion(myAFP, "named");
		assertEquals(2, count(Files.readAllBytes(new File(folder.getRoot(), "named.pdf").toPath()), "/Type /Page "));
		myAFP.doConversion(myAFP);
		// Without a name, a base name is generated that matches F, an optional minus sign, digits
		// and n, and the PDF is written under it.
		assertTrue(myAFP.getBaseFileName().matches("F-?\\d+n"));
		assertTrue(new File(folder.getRoot(), myAFP.getBaseFileName() + ".pdf").isFile());
	}

	// Job 13: the copy goes on with the session and its buffering, and the original is left ended.
	@Test
	public void serializesOpenSession() throws Exception {
		AFP2Pdf myAFP = started(afp(3));
		// Buffering and an open session are both set up before writing, so the copy can be checked
		// for both.
		myAFP.A2PBufferMessages(true);
		myAFP.A2PGetPageCount();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(myAFP);
		// Writing the object ends the original's session, and turning buffering off on it
		// afterwards must not reach the copy.
		assertCode(4, () -> myAFP.A2PGetPageCount());
		myAFP.A2PBufferMessages(false);
		AFP2Pdf copy = (AFP2Pdf) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(3, copy.A2PGetPageCount());
		copy.A2PXFormDoc();
		assertEquals(3, count(copy.getPDFOutBuf(), "/Type /Page "));
		String messages = copy.A2PGetMessageBuffer();
		assertTrue(messages, messages.contains("Document transformed: 3 pages"));
		copy.A2PDocEnd();
	}

	@Test
	public void refusesToSerializePendingPageRun() throws Exception {
		AFP2Pdf myAFP = started(afp(3));
		myAFP.A2PXFormPage(1);
		// Serialization is refused while a page run is still open; the run is then closed with the
		// last-page flag before the session ends.
		assertThrows(NotSerializableException.class, () -> new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(myAFP));
		myAFP.setLastPageFlag(true);
		myAFP.A2PXFormPage(2);
		myAFP.A2PDocEnd();
	}
}
