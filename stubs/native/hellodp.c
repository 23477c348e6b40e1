/*
 * Stand-in for the missing native library "hellodp" that com.pelrivo.app.DP loads.
 *
 * It is not the product's library: it holds none of the product's strings. DP.mm(i) and DP.nn(i)
 * answer placeholders that name the table and the index ("mm16", "nn5"), so a run goes as far as
 * its first hidden string. File operations the program relies on do the real work (copy with
 * progress through DP.copyFileCallback, rename, trash, shortcuts as small files holding the target
 * path). OS services this machine lacks (desktop search, notifications, watchers, previews, sounds,
 * volumes, content-type metadata, hidden and system folder flags) answer "nothing" or false and call
 * back nothing, except that a search reports its start and end.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <fcntl.h>
#include <unistd.h>
#include <time.h>
#include <limits.h>
#include <sys/stat.h>

#define DP_FN(name) Java_com_pelrivo_app_DP_##name

/* CopyManager's codes, as DP.copyFileCallback hands them on. */
enum { WHAT_FILE = 1, WHAT_ERROR = 2, WHAT_PROGRESS = 4 };
enum { STAGE_START = 0, STAGE_FILE = 1, STAGE_DONE = 2, STAGE_ERROR = 3, STAGE_PROGRESS = 4 };
enum { RESULT_CONTINUE = 0, RESULT_SKIP = 1, RESULT_QUIT = 2 };

static jstring placeholder(JNIEnv *env, const char *table, jint index)
{
	char buf[32];
	snprintf(buf, sizeof buf, "%s%d", table, (int) index);
	return (*env)->NewStringUTF(env, buf);
}

static char *dup_utf(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

/* ---- string tables ---- */

JNIEXPORT void JNICALL DP_FN(mn)(JNIEnv *env, jclass cls) { }

JNIEXPORT jstring JNICALL DP_FN(mm)(JNIEnv *env, jclass cls, jint i) { return placeholder(env, "mm", i); }

JNIEXPORT jstring JNICALL DP_FN(nn)(JNIEnv *env, jclass cls, jint i) { return placeholder(env, "nn", i); }

/* ---- copy with progress ---- */

struct copy_ctx
{
	JNIEnv *env;
	jclass dp;
	jmethodID callback;
	jint id;
	int quit;
};

static int report(struct copy_ctx *ctx, int what, int stage, const char *from, const char *to,
		double progress, const char *progressText, int errnum, const char *errstr)
{
	JNIEnv *env = ctx->env;
	jstring jfrom = from ? (*env)->NewStringUTF(env, from) : NULL;
	jstring jto = to ? (*env)->NewStringUTF(env, to) : NULL;
	jstring jprog = progressText ? (*env)->NewStringUTF(env, progressText) : NULL;
	jstring jerr = errstr ? (*env)->NewStringUTF(env, errstr) : NULL;
	jint res = (*env)->CallStaticIntMethod(env, ctx->dp, ctx->callback, ctx->id, what, stage, jfrom, jto,
			progress, jprog, errnum, jerr);
	if ((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		res = RESULT_CONTINUE;
	}
	if (jfrom) (*env)->DeleteLocalRef(env, jfrom);
	if (jto) (*env)->DeleteLocalRef(env, jto);
	if (jprog) (*env)->DeleteLocalRef(env, jprog);
	if (jerr) (*env)->DeleteLocalRef(env, jerr);
	if (res == RESULT_QUIT)
		ctx->quit = 1;
	return res;
}

static int copy_error(struct copy_ctx *ctx, const char *from, const char *to)
{
	int err = errno ? errno : EIO;
	report(ctx, WHAT_ERROR, STAGE_ERROR, from, to, 0, NULL, err, strerror(err));
	return err;
}

static int copy_regular(struct copy_ctx *ctx, const char *from, const char *to, mode_t mode)
{
	int res = report(ctx, WHAT_FILE, STAGE_FILE, from, to, 0, NULL, 0, NULL);
	if (res == RESULT_SKIP || res == RESULT_QUIT)
		return 0;
	int in = open(from, O_RDONLY);
	if (in < 0)
		return copy_error(ctx, from, to);
	int out = open(to, O_WRONLY | O_CREAT | O_TRUNC, mode & 07777);
	if (out < 0)
	{
		int err = copy_error(ctx, from, to);
		close(in);
		return err;
	}
	struct stat st;
	fstat(in, &st);
	long long total = st.st_size, done = 0;
	char buf[65536], text[64];
	ssize_t n;
	int err = 0;
	while ((n = read(in, buf, sizeof buf)) > 0)
	{
		if (write(out, buf, (size_t) n) != n)
		{
			err = copy_error(ctx, from, to);
			break;
		}
		done += n;
		snprintf(text, sizeof text, "%lld / %lld", done, total);
		if (report(ctx, WHAT_PROGRESS, STAGE_PROGRESS, from, to, total > 0 ? (double) done / total : 1.0,
				text, 0, NULL) == RESULT_QUIT)
			break;
	}
	if (n < 0)
		err = copy_error(ctx, from, to);
	close(in);
	close(out);
	if (!err)
		report(ctx, WHAT_FILE, STAGE_DONE, from, to, 1.0, NULL, 0, NULL);
	return err;
}

static int copy_tree(struct copy_ctx *ctx, const char *from, const char *to)
{
	struct stat st;
	if (ctx->quit)
		return 0;
	if (lstat(from, &st) != 0)
		return copy_error(ctx, from, to);
	if (!S_ISDIR(st.st_mode))
		return copy_regular(ctx, from, to, st.st_mode);
	if (mkdir(to, st.st_mode & 07777) != 0 && errno != EEXIST)
		return copy_error(ctx, from, to);
	DIR *dir = opendir(from);
	if (dir == NULL)
		return copy_error(ctx, from, to);
	struct dirent *e;
	int err = 0;
	while (!err && !ctx->quit && (e = readdir(dir)) != NULL)
	{
		if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
			continue;
		char f[PATH_MAX], t[PATH_MAX];
		snprintf(f, sizeof f, "%s/%s", from, e->d_name);
		snprintf(t, sizeof t, "%s/%s", to, e->d_name);
		err = copy_tree(ctx, f, t);
	}
	closedir(dir);
	return err;
}

/* Copies a file or folder; returns 0 when done, else the error number. */
JNIEXPORT jint JNICALL DP_FN(copyFile)(JNIEnv *env, jobject self, jint id, jstring jfrom, jstring jto)
{
	struct copy_ctx ctx = { env, NULL, NULL, id, 0 };
	ctx.dp = (*env)->FindClass(env, "com/pelrivo/app/DP");
	if (ctx.dp == NULL)
		return EINVAL;
	ctx.callback = (*env)->GetStaticMethodID(env, ctx.dp, "copyFileCallback",
			"(IIILjava/lang/String;Ljava/lang/String;DLjava/lang/String;ILjava/lang/String;)I");
	if (ctx.callback == NULL)
		return EINVAL;
	char *from = dup_utf(env, jfrom), *to = dup_utf(env, jto);
	report(&ctx, WHAT_FILE, STAGE_START, from, to, 0, NULL, 0, NULL);
	int err = copy_tree(&ctx, from, to);
	free(from);
	free(to);
	return err;
}

/* ---- rename and trash ---- */

static int remove_tree(const char *path)
{
	struct stat st;
	if (lstat(path, &st) != 0)
		return -1;
	if (S_ISDIR(st.st_mode))
	{
		DIR *dir = opendir(path);
		struct dirent *e;
		while (dir && (e = readdir(dir)) != NULL)
		{
			if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
				continue;
			char p[PATH_MAX];
			snprintf(p, sizeof p, "%s/%s", path, e->d_name);
			remove_tree(p);
		}
		if (dir)
			closedir(dir);
		return rmdir(path);
	}
	return unlink(path);
}

/* Moves a path, copying across file systems when rename can't. */
static int move_path(const char *from, const char *to)
{
	if (rename(from, to) == 0)
		return 0;
	if (errno != EXDEV)
		return -1;
	char cmd[3 * PATH_MAX];
	snprintf(cmd, sizeof cmd, "cp -a -- '%s' '%s'", from, to);
	if (strchr(from, '\'') || strchr(to, '\'') || system(cmd) != 0)
		return -1;
	return remove_tree(from);
}

static void make_dirs(const char *path)
{
	char tmp[PATH_MAX];
	snprintf(tmp, sizeof tmp, "%s", path);
	for (char *p = tmp + 1; *p; p++)
		if (*p == '/')
		{
			*p = 0;
			mkdir(tmp, 0700);
			*p = '/';
		}
	mkdir(tmp, 0700);
}

/* The user's trash folder as the freedesktop.org trash specification lays it out. */
static void trash_dir(char *out, size_t size)
{
	const char *data = getenv("XDG_DATA_HOME");
	if (data && *data)
		snprintf(out, size, "%s/Trash", data);
	else
		snprintf(out, size, "%s/.local/share/Trash", getenv("HOME") ? getenv("HOME") : "/tmp");
}

static int trash_one(const char *path)
{
	char trash[PATH_MAX], files[PATH_MAX], info[PATH_MAX], target[PATH_MAX], infoFile[PATH_MAX + 16];
	trash_dir(trash, sizeof trash);
	snprintf(files, sizeof files, "%s/files", trash);
	snprintf(info, sizeof info, "%s/info", trash);
	make_dirs(files);
	make_dirs(info);
	const char *slash = strrchr(path, '/');
	const char *name = slash ? slash + 1 : path;
	char unique[NAME_MAX + 16];
	snprintf(unique, sizeof unique, "%s", name);
	struct stat st;
	for (int n = 2;; n++)
	{
		snprintf(target, sizeof target, "%s/%s", files, unique);
		if (lstat(target, &st) != 0)
			break;
		snprintf(unique, sizeof unique, "%s %d", name, n);
	}
	char absolute[PATH_MAX];
	if (realpath(path, absolute) == NULL)
		return -1;
	if (move_path(absolute, target) != 0)
		return -1;
	snprintf(infoFile, sizeof infoFile, "%s/%s.trashinfo", info, unique);
	FILE *f = fopen(infoFile, "w");
	if (f)
	{
		char when[32];
		time_t now = time(NULL);
		strftime(when, sizeof when, "%Y-%m-%dT%H:%M:%S", localtime(&now));
		fprintf(f, "[Trash Info]\nPath=%s\nDeletionDate=%s\n", absolute, when);
		fclose(f);
	}
	return 0;
}

static jboolean trash_all(JNIEnv *env, jobjectArray paths)
{
	if (paths == NULL)
		return JNI_FALSE;
	jboolean ok = JNI_TRUE;
	jsize n = (*env)->GetArrayLength(env, paths);
	for (jsize i = 0; i < n; i++)
	{
		char *p = dup_utf(env, (jstring) (*env)->GetObjectArrayElement(env, paths, i));
		if (p == NULL || trash_one(p) != 0)
			ok = JNI_FALSE;
		free(p);
	}
	return ok;
}

JNIEXPORT jboolean JNICALL DP_FN(moveToTrash)(JNIEnv *env, jobject self, jobjectArray paths)
{
	return trash_all(env, paths);
}

JNIEXPORT jboolean JNICALL DP_FN(moveToRecyclebin)(JNIEnv *env, jobject self, jlong window, jboolean confirm, jobjectArray paths)
{
	return trash_all(env, paths);
}

JNIEXPORT jboolean JNICALL DP_FN(renameTo)(JNIEnv *env, jobject self, jstring jfrom, jstring jto)
{
	char *from = dup_utf(env, jfrom), *to = dup_utf(env, jto);
	int ok = from && to && move_path(from, to) == 0;
	free(from);
	free(to);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- shortcuts: a small file that holds the target path ---- */

JNIEXPORT jboolean JNICALL DP_FN(createShortcut)(JNIEnv *env, jobject self, jstring jtarget, jstring jlink)
{
	char *target = dup_utf(env, jtarget), *link = dup_utf(env, jlink);
	FILE *f = (target && link) ? fopen(link, "w") : NULL;
	int ok = f != NULL && fputs(target, f) >= 0;
	if (f && fclose(f) != 0)
		ok = 0;
	free(target);
	free(link);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL DP_FN(resolveShortcut)(JNIEnv *env, jobject self, jstring jlink)
{
	char *link = dup_utf(env, jlink);
	FILE *f = link ? fopen(link, "r") : NULL;
	free(link);
	if (f == NULL)
		return NULL;
	char target[PATH_MAX + 1];
	size_t n = fread(target, 1, PATH_MAX, f);
	fclose(f);
	target[n] = 0;
	return n > 0 ? (*env)->NewStringUTF(env, target) : NULL;
}

/* ---- desktop search: no index here; the search reports its start and end ---- */

static void search_callback(JNIEnv *env, const char *name, jstring session)
{
	jclass dp = (*env)->FindClass(env, "com/pelrivo/app/DP");
	jmethodID m = dp ? (*env)->GetStaticMethodID(env, dp, name, "(Ljava/lang/String;)V") : NULL;
	if (m)
		(*env)->CallStaticVoidMethod(env, dp, m, session);
}

JNIEXPORT void JNICALL DP_FN(spotlightSearch)(JNIEnv *env, jobject self, jstring query, jobjectArray options,
		jstring session, jboolean inOneGo, jint maxResults)
{
	search_callback(env, "spotlightSearchStarts", session);
	if (!(*env)->ExceptionCheck(env))
		search_callback(env, "spotlightSearchEnds", session);
}

JNIEXPORT void JNICALL DP_FN(spotlightSearchTerminate)(JNIEnv *env, jobject self, jstring session) { }

JNIEXPORT jobjectArray JNICALL DP_FN(getIndexedLocationsWIN)(JNIEnv *env, jobject self)
{
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

/* ---- services this machine lacks: nothing, false, no call-backs ---- */

JNIEXPORT void JNICALL DP_FN(registerNotification)(JNIEnv *env, jobject self, jstring name) { }
JNIEXPORT void JNICALL DP_FN(setAttributeValue)(JNIEnv *env, jobject self, jstring path, jstring name, jstring value) { }
JNIEXPORT jstring JNICALL DP_FN(getAttributeValue)(JNIEnv *env, jobject self, jstring path, jstring name) { return NULL; }
JNIEXPORT void JNICALL DP_FN(removeAttribute)(JNIEnv *env, jobject self, jstring path, jstring name) { }
JNIEXPORT void JNICALL DP_FN(playSound)(JNIEnv *env, jobject self, jstring name) { }
JNIEXPORT jstring JNICALL DP_FN(valueOfkMDItemContentType)(JNIEnv *env, jobject self, jstring path) { return NULL; }
JNIEXPORT jstring JNICALL DP_FN(valueOfkMDItemContentTypeTree)(JNIEnv *env, jobject self, jstring path) { return NULL; }
JNIEXPORT jstring JNICALL DP_FN(getSystemTagsOnFile)(JNIEnv *env, jobject self, jstring path) { return NULL; }
JNIEXPORT jint JNICALL DP_FN(valueOfFilePerceivedTypeWIN)(JNIEnv *env, jobject self, jstring path) { return -1; }
JNIEXPORT jstring JNICALL DP_FN(getPreview)(JNIEnv *env, jobject self, jstring path, jint w, jint h, jint iconW, jint iconH,
		jboolean asIcon, jstring savePath) { return NULL; }
JNIEXPORT void JNICALL DP_FN(revealInFinder)(JNIEnv *env, jobject self, jstring path) { }
JNIEXPORT jboolean JNICALL DP_FN(isFilePackageAtPath)(JNIEnv *env, jobject self, jstring path) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL DP_FN(unmountAndEjectDevice)(JNIEnv *env, jobject self, jstring path) { return NULL; }
JNIEXPORT jint JNICALL DP_FN(getDriveTypeNativeWIN)(JNIEnv *env, jobject self, jstring path) { return 0; }
JNIEXPORT jboolean JNICALL DP_FN(registerDriveWatcherNativeWIN)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DP_FN(registerMultiFoldersWatcherNative)(JNIEnv *env, jobject self, jint id, jint flags, jobjectArray paths) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DP_FN(unregisterMultiFoldersWatcherNative)(JNIEnv *env, jobject self, jint id) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DP_FN(registerFolderWatcherNative)(JNIEnv *env, jobject self, jint id, jint flags, jstring path) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DP_FN(unregisterFolderWatcherNative)(JNIEnv *env, jobject self, jint id) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DP_FN(registerFilesWatcherNative)(JNIEnv *env, jobject self, jint id, jobjectArray paths) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DP_FN(updateFilesWatcherNative)(JNIEnv *env, jobject self, jint id, jobjectArray paths) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DP_FN(unregisterFilesWatcherNative)(JNIEnv *env, jobject self, jint id) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DP_FN(setFileHidden)(JNIEnv *env, jobject self, jstring path, jboolean hidden) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DP_FN(isFileHidden)(JNIEnv *env, jobject self, jstring path) { return JNI_FALSE; }
JNIEXPORT void JNICALL DP_FN(startLogs)(JNIEnv *env, jobject self, jstring path) { }
JNIEXPORT jboolean JNICALL DP_FN(pathMakeSystemFolderWIN)(JNIEnv *env, jobject self, jstring path) { return JNI_FALSE; }
