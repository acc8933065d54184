/*
 * JNI shim for com.artifex.mupdf.MuPDFCore. It stands in for the MuPDF native glue of the
 * renderer, which is outside this project's code, and implements MuPDFCore's static natives
 * over the MuPDF library. The natives take no handle, so the open document and its current
 * page are one shared native state. drawPage hands the pixels to the Bitmap's Java method
 * setPixels, so the library also runs under Robolectric on a desktop JVM.
 */

#include <jni.h>

#include <mupdf/fitz.h>

static fz_context *ctx;
static fz_document *doc;
static fz_page *page;
static fz_cookie cookie;

static void release(void)
{
	if (ctx == NULL)
		return;
	fz_drop_page(ctx, page);
	fz_drop_document(ctx, doc);
	fz_drop_context(ctx);
	page = NULL;
	doc = NULL;
	ctx = NULL;
}

JNIEXPORT jint JNICALL
Java_com_artifex_mupdf_MuPDFCore_openFile(JNIEnv *env, jclass cls, jstring filename)
{
	const char *path;
	volatile int count = 0;

	release();
	ctx = fz_new_context(NULL, NULL, FZ_STORE_DEFAULT);
	if (ctx == NULL)
		return 0;

	path = (*env)->GetStringUTFChars(env, filename, NULL);
	fz_try(ctx)
	{
		fz_register_document_handlers(ctx);
		doc = fz_open_document(ctx, path);
		count = fz_count_pages(ctx, doc);
	}
	fz_catch(ctx)
	{
		count = 0;
	}
	(*env)->ReleaseStringUTFChars(env, filename, path);

	if (count <= 0)
		release();
	return count;
}

JNIEXPORT void JNICALL
Java_com_artifex_mupdf_MuPDFCore_gotoPageInternal(JNIEnv *env, jclass cls, jint number)
{
	fz_drop_page(ctx, page);
	page = NULL;
	fz_try(ctx)
		page = fz_load_page(ctx, doc, number);
	fz_catch(ctx)
		page = NULL;
}

JNIEXPORT jfloat JNICALL
Java_com_artifex_mupdf_MuPDFCore_getPageWidth(JNIEnv *env, jclass cls)
{
	fz_rect bounds;

	if (page == NULL)
		return 0;
	bounds = fz_bound_page(ctx, page);
	return bounds.x1 - bounds.x0;
}

JNIEXPORT jfloat JNICALL
Java_com_artifex_mupdf_MuPDFCore_getPageHeight(JNIEnv *env, jclass cls)
{
	fz_rect bounds;

	if (page == NULL)
		return 0;
	bounds = fz_bound_page(ctx, page);
	return bounds.y1 - bounds.y0;
}

JNIEXPORT void JNICALL
Java_com_artifex_mupdf_MuPDFCore_drawPage(JNIEnv *env, jclass cls, jobject bitmap,
		jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH)
{
	fz_pixmap *volatile pix = NULL;
	fz_device *volatile dev = NULL;
	volatile int drawn = 0;
	fz_rect bounds;
	fz_matrix ctm;
	fz_irect bbox;
	jintArray pixels;
	jint *argb;
	jmethodID setPixels;
	int x, y;

	if (page == NULL)
		return;

	/* The whole page scaled to pageW x pageH, of which the pixmap holds the patch. */
	bounds = fz_bound_page(ctx, page);
	ctm = fz_concat(fz_translate(-bounds.x0, -bounds.y0),
			fz_scale(pageW / (bounds.x1 - bounds.x0), pageH / (bounds.y1 - bounds.y0)));
	bbox = fz_make_irect(patchX, patchY, patchX + patchW, patchY + patchH);

	cookie.abort = 0;
	fz_try(ctx)
	{
		pix = fz_new_pixmap_with_bbox(ctx, fz_device_rgb(ctx), bbox, NULL, 0);
		fz_clear_pixmap_with_value(ctx, pix, 0xff);
		dev = fz_new_draw_device(ctx, fz_identity, pix);
		fz_run_page(ctx, page, dev, ctm, &cookie);
		fz_close_device(ctx, dev);
		drawn = !cookie.abort;
	}
	fz_always(ctx)
		fz_drop_device(ctx, dev);
	fz_catch(ctx)
		drawn = 0;

	if (drawn)
	{
		unsigned char *samples = fz_pixmap_samples(ctx, pix);
		int stride = fz_pixmap_stride(ctx, pix);

		pixels = (*env)->NewIntArray(env, patchW * patchH);
		argb = (*env)->GetIntArrayElements(env, pixels, NULL);
		for (y = 0; y < patchH; y++)
		{
			unsigned char *s = samples + y * stride;
			for (x = 0; x < patchW; x++, s += 3)
				argb[y * patchW + x] = (jint) (0xff000000u | (s[0] << 16) | (s[1] << 8) | s[2]);
		}
		(*env)->ReleaseIntArrayElements(env, pixels, argb, 0);

		setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap),
				"setPixels", "([IIIIIII)V");
		(*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, patchW, 0, 0, patchW, patchH);
		(*env)->DeleteLocalRef(env, pixels);
	}
	fz_drop_pixmap(ctx, pix);
}

JNIEXPORT void JNICALL
Java_com_artifex_mupdf_MuPDFCore_destroying(JNIEnv *env, jclass cls)
{
	release();
}

JNIEXPORT void JNICALL
Java_com_artifex_mupdf_MuPDFCore_cancelCurrentDrawing(JNIEnv *env, jclass cls)
{
	cookie.abort = 1;
}
