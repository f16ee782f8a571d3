/*
 * a2pjni.c - a plain stand-in for the native a2pjni library, which cannot be had here.
 *
 * It implements the native methods that com.ibm.afp2pdf.AFP2Pdf declares, and nothing else. It
 * walks the AFP structured fields of the input, counts its Begin Page fields and collects its Tag
 * Logical Element fields for the index. It renders nothing: a transform gives a valid PDF with one
 * blank page for each AFP page. Options and image map files are only checked for reading; they,
 * the form definition, version, passwords, permissions and linearize are only listed in the
 * messages, passwords as set or not set.
 *
 * Every instance method sets AFP2Pdf.JNIRetCode: 0, or an AFP2PdfException code.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_SESSIONS 64
#define STANDIN_VERSION "a2pjni stand-in 1.0"
#define NAMED(text) ((text) != NULL ? (text) : "")

typedef struct {
	int inUse;
	unsigned char *afp;		/* a copy of the input */
	jsize afpLen;
	int pageCount;
	int generate;			/* messages are made while this is not 0 */
	int warnings;			/* warnings that A2PDocEnd has not yet reported */
	int *runRotations;		/* one entry for each page of the A2PXFormPage run, in call order */
	int runLen;
	char *messages;			/* buffered messages, NULL when there are none */
	size_t messagesLen;
} Session;

static Session sessions[MAX_SESSIONS];
static int initRetCode = 0;		/* what the last initDll_native returned */
static int bufferMessages = 0;	/* process-wide, as A2PBufferMessages may come before any session */

static void setRetCode(JNIEnv *env, jobject self, int code)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "JNIRetCode", "I");
	(*env)->SetIntField(env, self, id, code);
}

/* The open session for a handle; else JNIRetCode is set to 14 and NULL returned. */
static Session *getSession(JNIEnv *env, jobject self, jint handle)
{
	if (handle < 1 || handle > MAX_SESSIONS || !sessions[handle - 1].inUse) {
		setRetCode(env, self, 14);
		return NULL;
	}
	setRetCode(env, self, 0);
	return &sessions[handle - 1];
}

/* A copy of the string to free, or NULL for null and "": both mean not named. */
static char *getText(JNIEnv *env, jstring string)
{
	const char *utf;
	char *text;

	if (string == NULL) return NULL;
	utf = (*env)->GetStringUTFChars(env, string, NULL);
	text = utf[0] != '\0' ? strdup(utf) : NULL;
	(*env)->ReleaseStringUTFChars(env, string, utf);
	return text;
}

static int notDirectory(const char *path)
{
	struct stat st;
	return stat(path, &st) != 0 || !S_ISDIR(st.st_mode);
}

/* Buffers a message line while buffering is on, else writes it to standard error. */
static void message(Session *s, const char *format, ...)
{
	char line[2048];
	size_t len;
	va_list args;

	if (!s->generate) return;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	if (!bufferMessages) {
		fprintf(stderr, "%s\n", line);
		return;
	}
	len = strlen(line);
	s->messages = realloc(s->messages, s->messagesLen + len + 2);
	memcpy(s->messages + s->messagesLen, line, len);
	s->messagesLen += len;
	s->messages[s->messagesLen++] = '\n';
	s->messages[s->messagesLen] = '\0';
}

/*
 * Walks the structured fields: each is 0x5A, a 2-byte big-endian length of the field without the
 * 0x5A, a 3-byte identifier, a flag byte, 2 reserved bytes, then data. Returns the number of Begin
 * Page fields, or -1 when the input is not AFP. indexLen gets the length of the Tag Logical Element
 * fields, which are copied whole, in input order, to index when it is not NULL.
 */
static int parseAFP(const unsigned char *afp, jsize len, unsigned char *index, jsize *indexLen)
{
	jsize pos = 0, fieldLen;
	int pages = 0;

	*indexLen = 0;
	if (len == 0) return -1;
	while (pos < len) {
		if (afp[pos] != 0x5A || len - pos < 3) return -1;
		fieldLen = (afp[pos + 1] << 8) | afp[pos + 2];
		if (fieldLen < 8 || fieldLen >= len - pos) return -1;
		if (memcmp(afp + pos + 3, "\xD3\xA8\xAF", 3) == 0) {
			pages++;
		} else if (memcmp(afp + pos + 3, "\xD3\xA0\x90", 3) == 0) {
			if (index != NULL) memcpy(index + *indexLen, afp + pos, fieldLen + 1);
			*indexLen += fieldLen + 1;
		}
		pos += fieldLen + 1;
	}
	return pages;
}

static void freeSession(Session *s)
{
	free(s->afp);
	free(s->runRotations);
	free(s->messages);
	memset(s, 0, sizeof *s);
}

/* Opens a session on the input; returns its handle, or 0 with JNIRetCode set. */
static jint startSession(JNIEnv *env, jobject self, jbyteArray dataIn, jstring installDir)
{
	char *dir = getText(env, installDir);
	jsize len = (*env)->GetArrayLength(env, dataIn), indexLen;
	unsigned char *afp = malloc(len + 1);
	int code = 0, pages = 0, slot = 0;
	Session *s;

	(*env)->GetByteArrayRegion(env, dataIn, 0, len, (jbyte *) afp);
	if (initRetCode != 0) code = 3;
	else if (dir != NULL && notDirectory(dir)) code = 10;
	else if ((pages = parseAFP(afp, len, NULL, &indexLen)) < 0) code = 9;
	free(dir);
	while (code == 0 && slot < MAX_SESSIONS && sessions[slot].inUse) slot++;
	if (slot == MAX_SESSIONS) code = 13;
	setRetCode(env, self, code);
	if (code != 0) {
		free(afp);
		return 0;
	}
	s = &sessions[slot];
	s->inUse = 1;
	s->afp = afp;
	s->afpLen = len;
	s->pageCount = pages;
	s->generate = 1;
	message(s, "Document started: %d pages", pages);
	return slot + 1;
}

/* Checks the files that the settings name and lists the settings; returns 0, or an error code also set in JNIRetCode. */
static int takeSettings(JNIEnv *env, jobject self, Session *s, jint pageNumber, jint lastPageFlag, jint rotation,
		jstring optionsFile, jstring imageMapFile, jint version, jstring formDef,
		jshort fUserPW, jshort fOwnerPW, jshort fPerms, jstring permissions, jshort fLinearize)
{
	char *options = getText(env, optionsFile), *imageMap = getText(env, imageMapFile);
	char *form = getText(env, formDef), *perms = getText(env, permissions);
	int code = 0;

	if (options != NULL && access(options, R_OK) != 0) code = 15;
	else if (imageMap != NULL && access(imageMap, R_OK) != 0) code = 12;
	else message(s, "Settings: page number %d, last page flag %d, rotation %d, options file '%s', "
			"image map file '%s', version %d, form definition '%s', user password %s, owner password %s, "
			"permissions %s '%s', linearize %d", pageNumber, lastPageFlag, rotation, NAMED(options),
			NAMED(imageMap), version, NAMED(form), fUserPW ? "set" : "not set", fOwnerPW ? "set" : "not set",
			fPerms ? "set" : "not set", NAMED(perms), fLinearize);
	free(options);
	free(imageMap);
	free(form);
	free(perms);
	if (code != 0) setRetCode(env, self, code);
	return code;
}

/* A complete PDF with one blank page for each rotation given. */
static jbyteArray makePDF(JNIEnv *env, Session *s, const int *rotations, int pages)
{
	char *pdf = malloc(512 + (size_t) pages * 200);
	long *offsets = malloc(sizeof(long) * (pages + 3)), xref, len = 0;
	int i;
	jbyteArray out;

	len += sprintf(pdf + len, "%%PDF-1.4\n");
	offsets[1] = len;
	len += sprintf(pdf + len, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
	offsets[2] = len;
	len += sprintf(pdf + len, "2 0 obj\n<< /Type /Pages /Count %d /Kids [", pages);
	for (i = 0; i < pages; i++) len += sprintf(pdf + len, " %d 0 R", i + 3);
	len += sprintf(pdf + len, " ] >>\nendobj\n");
	for (i = 0; i < pages; i++) {
		offsets[i + 3] = len;
		len += sprintf(pdf + len, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Rotate %d >>\nendobj\n",
				i + 3, rotations[i]);
	}
	xref = len;
	len += sprintf(pdf + len, "xref\n0 %d\n0000000000 65535 f \n", pages + 3);
	for (i = 1; i < pages + 3; i++) len += sprintf(pdf + len, "%010ld 00000 n \n", offsets[i]);
	len += sprintf(pdf + len, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", pages + 3, xref);

	out = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) pdf);
	message(s, "Document transformed: %d pages, %ld bytes", pages, len);
	free(pdf);
	free(offsets);
	return out;
}

JNIEXPORT jint JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_initDll_1native(JNIEnv *env, jclass cls,
		jstring strLogfile, jstring strDllPath)
{
	char *logFile = getText(env, strLogfile), *dllPath = getText(env, strDllPath);
	FILE *log;

	initRetCode = 0;
	if (logFile != NULL) {
		if ((log = fopen(logFile, "a")) == NULL) initRetCode = 21;
		else fclose(log);
	}
	if (initRetCode == 0 && dllPath != NULL && notDirectory(dllPath)) initRetCode = 3;
	free(logFile);
	free(dllPath);
	return initRetCode;
}

JNIEXPORT jint JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PBufferMessages_1native(JNIEnv *env, jobject self,
		jint handle, jboolean fBuffer)
{
	bufferMessages = fBuffer;
	setRetCode(env, self, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PDocEnd_1native(JNIEnv *env, jobject self, jint handle)
{
	Session *s = getSession(env, self, handle);

	if (s == NULL) return -1;
	if (s->warnings > 0) {
		s->warnings = 0;
		return 4;
	}
	freeSession(s);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PDocStart_1native(JNIEnv *env, jobject self,
		jbyteArray DataIn, jstring InstallDir)
{
	return startSession(env, self, DataIn, InstallDir);
}

JNIEXPORT jint JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PDocStart2_1native(JNIEnv *env, jobject self,
		jbyteArray DataIn, jstring InstallDir, jint pageNumber, jint lastPageFlag, jint rotation,
		jstring optionsFile, jstring imageMapFile, jint version, jstring formDef,
		jshort fUserPW, jstring userPW, jshort fOwnerPW, jstring ownerPW,
		jshort fPerms, jstring permissions, jshort fLinearize)
{
	jint handle = startSession(env, self, DataIn, InstallDir);

	if (handle == 0 || takeSettings(env, self, &sessions[handle - 1], pageNumber, lastPageFlag, rotation,
			optionsFile, imageMapFile, version, formDef, fUserPW, fOwnerPW, fPerms, permissions, fLinearize) == 0) {
		return handle;
	}
	freeSession(&sessions[handle - 1]);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PGenerateMessages_1native(JNIEnv *env, jobject self,
		jint handle, jint fGenerate)
{
	Session *s = getSession(env, self, handle);

	if (s == NULL) return -1;
	s->generate = fGenerate;
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PGetIndex_1native(JNIEnv *env, jobject self,
		jint handle)
{
	Session *s = getSession(env, self, handle);
	unsigned char *index;
	jsize len;
	jbyteArray out;

	if (s == NULL) return NULL;
	index = malloc(s->afpLen);	/* the index is never longer than the input */
	parseAFP(s->afp, s->afpLen, index, &len);
	out = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) index);
	free(index);
	return out;
}

JNIEXPORT jstring JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PGetMessageBuffer_1native(JNIEnv *env, jobject self,
		jint handle)
{
	Session *s = getSession(env, self, handle);
	jstring out;

	if (s == NULL) return NULL;
	out = (*env)->NewStringUTF(env, NAMED(s->messages));
	free(s->messages);
	s->messages = NULL;
	s->messagesLen = 0;
	return out;
}

JNIEXPORT jint JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PGetPageCount_1native(JNIEnv *env, jobject self,
		jint handle)
{
	Session *s = getSession(env, self, handle);

	return s == NULL ? 0 : s->pageCount;
}

JNIEXPORT jstring JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PGetVersion_1native(JNIEnv *env, jobject self)
{
	setRetCode(env, self, 0);
	return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PXFormDoc_1native(JNIEnv *env, jobject self,
		jint handle, jint pageNumber, jint lastPageFlag, jint rotation,
		jstring optionsFile, jstring imageMapFile, jint version, jstring formDef,
		jshort fUserPW, jstring userPW, jshort fOwnerPW, jstring ownerPW,
		jshort fPerms, jstring permissions, jshort fLinearize)
{
	Session *s = getSession(env, self, handle);
	int *rotations, i;
	jbyteArray pdf;

	if (s == NULL || takeSettings(env, self, s, pageNumber, lastPageFlag, rotation, optionsFile, imageMapFile,
			version, formDef, fUserPW, fOwnerPW, fPerms, permissions, fLinearize) != 0) {
		return NULL;
	}
	rotations = malloc(sizeof(int) * (s->pageCount + 1));
	for (i = 0; i < s->pageCount; i++) rotations[i] = rotation;
	pdf = makePDF(env, s, rotations, s->pageCount);
	free(rotations);
	return pdf;
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_afp2pdf_AFP2Pdf_A2PXFormPage_1native(JNIEnv *env, jobject self,
		jint handle, jint page, jint fLastPage, jint rotation,
		jstring optionsFile, jstring imageMapFile, jint version, jstring formDef,
		jshort fUserPW, jstring userPW, jshort fOwnerPW, jstring ownerPW,
		jshort fPerms, jstring permissions, jshort fLinearize)
{
	Session *s = getSession(env, self, handle);
	jbyteArray pdf;

	if (s == NULL || takeSettings(env, self, s, page, fLastPage, rotation, optionsFile, imageMapFile,
			version, formDef, fUserPW, fOwnerPW, fPerms, permissions, fLinearize) != 0) {
		return NULL;
	}
	if (page >= 1 && page <= s->pageCount) {
		s->runRotations = realloc(s->runRotations, sizeof(int) * (s->runLen + 1));
		s->runRotations[s->runLen++] = rotation;
		message(s, "Page %d transformed", page);
	} else {
		s->warnings++;
		message(s, "Warning: page %d is not in the document (%d pages)", page, s->pageCount);
	}
	if (!fLastPage) return NULL;
	if (s->runLen == 0) {
		setRetCode(env, self, 24);
		return NULL;
	}
	pdf = makePDF(env, s, s->runRotations, s->runLen);
	s->runLen = 0;
	return pdf;
}
