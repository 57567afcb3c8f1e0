/*
 * videoengine.c - a stand-in for the product's native video engine, which cannot be had here.
 *
 * It is small and implements only the native members the Java library calls: the render
 * contexts of YVideoViewExt (VE), YVideoViewMultiVideo (MV) and YYRenderFrameBuffer (RFB),
 * the three ImageUtil conversions, and the natives behind
 * com.yy.videoplayer.engine.StreamSource, through which test frames reach the contexts.
 *
 * Contexts live in one registry guarded by a pthread mutex. The mutex is never held while
 * calling up into Java: Java holds its own monitors and calls back into these natives.
 * Pictures are I420: Y (w*h), then U and V, each ((w+1)/2)*((h+1)/2), rows packed.
 * Colours are BT.601, limited range.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { VE, MV, RFB };                        /* context kinds */
enum { FILL = 0, FIT = 1, CLIP = 2 };        /* scale modes */
enum { SURFACE_CREATED = 0, SURFACE_DESTROYED = 1 };
enum { OUT_RGBA, OUT_ARGB_INT, OUT_RGB565 }; /* conversion targets */

typedef struct Ctx {
    struct Ctx *next;
    unsigned long serial;       /* tells a live context from a new one at a freed address */
    int kind, index, gpu;
    jobject self, surface, buf; /* global refs */
    int linked;
    jlong group, stream;
    int fx, fy, fw, fh, scale, angle, state;
    jbyte color[3];
    int lastW, lastH;           /* VE/MV: size of the buffer in buf */
    uint8_t *frame;             /* RFB: copy of the last I420 frame */
    int frameW, frameH, pts, fresh;
} Ctx;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int bgra;                /* bitmaps keep ARGB_8888 pixels as B, G, R, A (else R, G, B, A) */
static Ctx *head;
static unsigned long serials;

/* Call with the lock held. Handles from Java are checked against the registry. */
static Ctx *find(jlong h, int kind)
{
    for (Ctx *c = head; c; c = c->next)
        if ((jlong)(intptr_t)c == h && c->kind == kind)
            return c;
    return NULL;
}

static Ctx *alive(Ctx *p, unsigned long serial)
{
    for (Ctx *c = head; c; c = c->next)
        if (c == p && c->serial == serial)
            return c;
    return NULL;
}

static jlong create(JNIEnv *env, jobject self, int kind, int index, int w, int h, int gpu)
{
    Ctx *c = calloc(1, sizeof *c);
    if (!c)
        return 0;
    c->self = (*env)->NewGlobalRef(env, self);
    if (!c->self) {
        free(c);
        return 0;
    }
    c->kind = kind;
    c->index = index;
    c->gpu = gpu;
    c->fw = w;
    c->fh = h;
    c->scale = FIT;
    c->state = SURFACE_DESTROYED;
    pthread_mutex_lock(&lock);
    c->serial = ++serials;
    c->next = head;
    head = c;
    pthread_mutex_unlock(&lock);
    return (jlong)(intptr_t)c;
}

static void destroy(JNIEnv *env, jlong h, int kind)
{
    Ctx *c, **pp;
    pthread_mutex_lock(&lock);
    c = find(h, kind);
    for (pp = &head; c && *pp != c; pp = &(*pp)->next)
        ;
    if (c)
        *pp = c->next;
    pthread_mutex_unlock(&lock);
    if (!c)
        return;
    (*env)->DeleteGlobalRef(env, c->self);
    if (c->surface)
        (*env)->DeleteGlobalRef(env, c->surface);
    if (c->buf)
        (*env)->DeleteGlobalRef(env, c->buf);
    free(c->frame);
    free(c);
}

/* ---- settings kept per context ---- */

static void set_surface(JNIEnv *env, jlong h, int kind, jobject surface)
{
    jobject ref = surface ? (*env)->NewGlobalRef(env, surface) : NULL, old = ref;
    pthread_mutex_lock(&lock);
    Ctx *c = find(h, kind);
    if (c) {
        old = c->surface;
        c->surface = ref;
    }
    pthread_mutex_unlock(&lock);
    if (old)
        (*env)->DeleteGlobalRef(env, old);
}

static void set_state(jlong h, int kind, int state)
{
    if (state != SURFACE_CREATED && state != SURFACE_DESTROYED)
        return;
    pthread_mutex_lock(&lock);
    Ctx *c = find(h, kind);
    if (c)
        c->state = state;
    pthread_mutex_unlock(&lock);
}

static void set_frame(jlong h, int kind, int x, int y, int w, int hh)
{
    pthread_mutex_lock(&lock);
    Ctx *c = find(h, kind);
    if (c) {
        c->fx = x;
        c->fy = y;
        c->fw = w;
        c->fh = hh;
    }
    pthread_mutex_unlock(&lock);
}

/* which: 0 scale mode (0..2), 1 angle (0..3 quarter turns) */
static jboolean set_mode(jlong h, int kind, int which, int v)
{
    if (v < 0 || v > (which ? 3 : 2))
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    Ctx *c = find(h, kind);
    if (c) {
        if (which)
            c->angle = v;
        else
            c->scale = v;
    }
    pthread_mutex_unlock(&lock);
    return c ? JNI_TRUE : JNI_FALSE;
}

static jboolean set_color(jlong h, int kind, jbyte r, jbyte g, jbyte b)
{
    pthread_mutex_lock(&lock);
    Ctx *c = find(h, kind);
    if (c) {
        c->color[0] = r;
        c->color[1] = g;
        c->color[2] = b;
    }
    pthread_mutex_unlock(&lock);
    return c ? JNI_TRUE : JNI_FALSE;
}

/* op: 0 is-linked (1/0), 1 link (0 on success), 2 unlink (0 on success, -1 if not linked) */
static int link_op(jlong h, int kind, int op, jlong group, jlong stream)
{
    int res = op ? -1 : 0;
    pthread_mutex_lock(&lock);
    Ctx *c = find(h, kind);
    if (c) {
        int same = c->linked && c->group == group && c->stream == stream;
        if (op == 0) {
            res = same;
        } else if (op == 1) {   /* one link per context: a new link replaces the old */
            c->linked = 1;
            c->group = group;
            c->stream = stream;
            res = 0;
        } else if (same) {
            c->linked = 0;
            res = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return res;
}

/* ---- pixels ---- */

static uint8_t clip8(int v) /* v is a colour value times 256 */
{
    return v < 0 ? 0 : v > 65535 ? 255 : (uint8_t)(v >> 8);
}

/* I420 (BT.601 limited range) to RGBA bytes, ARGB ints or little-endian RGB565. */
static void convert(const uint8_t *src, int w, int h, int fmt, void *out)
{
    int cw = (w + 1) / 2, ch = (h + 1) / 2;
    const uint8_t *u = src + (size_t)w * h, *v = u + (size_t)cw * ch;
    uint8_t *o8 = out;
    uint32_t *o32 = out;
    for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
            size_t k = (size_t)j * w + i, kc = (size_t)(j / 2) * cw + i / 2;
            int c = 298 * (src[k] - 16), d = u[kc] - 128, e = v[kc] - 128;
            uint8_t r = clip8(c + 409 * e + 128);
            uint8_t g = clip8(c - 100 * d - 208 * e + 128);
            uint8_t b = clip8(c + 516 * d + 128);
            if (fmt == OUT_RGBA) {
                o8[4 * k] = bgra ? b : r;
                o8[4 * k + 1] = g;
                o8[4 * k + 2] = bgra ? r : b;
                o8[4 * k + 3] = 255;
            } else if (fmt == OUT_ARGB_INT) {
                o32[k] = 0xFF000000u | (uint32_t)r << 16 | (uint32_t)g << 8 | b;
            } else {
                unsigned p = (unsigned)(r >> 3) << 11 | (unsigned)(g >> 2) << 5 | (unsigned)(b >> 3);
                o8[2 * k] = (uint8_t)(p & 0xFF);
                o8[2 * k + 1] = (uint8_t)(p >> 8);
            }
        }
    }
}

static size_t i420_size(int w, int h)
{
    return (size_t)w * h + 2 * (size_t)((w + 1) / 2) * ((h + 1) / 2);
}

/* Sizes the Java side can allocate: 4 bytes per pixel must fit in a Java int. */
static int size_ok(int w, int h)
{
    return w > 0 && h > 0 && (long long)w * h <= 0x1FFFFFFF;
}

static void throw_arg(JNIEnv *env, const char *msg)
{
    jclass k = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (k)
        (*env)->ThrowNew(env, k, msg);
}

static size_t array_len(JNIEnv *env, jarray a)
{
    return a ? (size_t)(*env)->GetArrayLength(env, a) : 0;
}

/* ---- delivery of a frame to the contexts linked to a stream ---- */

typedef struct {
    Ctx *c;
    unsigned long serial;
    int kind, index, gpu, fx, fy, fw, fh, scale, created, lastW, lastH;
    jobject self, buf;          /* new global refs, dropped after delivery */
} Snap;

static jmethodID method(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass k = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, k, name, sig);
    (*env)->DeleteLocalRef(env, k);
    return m;
}

/* After an up-call: if an exception is pending, keep the first (rethrown at the end), clear it
 * so other contexts can go on, and tell the caller to stop this context's work. */
static int failed(JNIEnv *env, jthrowable *pending)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    jthrowable t = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    if (!*pending)
        *pending = t;
    else
        (*env)->DeleteLocalRef(env, t);
    return 1;
}

/* Calls a void Java method; true when it could not be called or threw. */
static int up(JNIEnv *env, jthrowable *pending, jobject o, const char *name, const char *sig, ...)
{
    jmethodID m = method(env, o, name, sig);
    if (m) {
        va_list ap;
        va_start(ap, sig);
        (*env)->CallVoidMethodV(env, o, m, ap);
        va_end(ap);
    }
    return failed(env, pending);
}

/* Destination of the picture inside the frame rectangle for the scale mode. */
static void dest_rect(const Snap *s, int w, int h, int r[4])
{
    long long fw = s->fw, fh = s->fh, dw = fw, dh = fh;
    if (s->scale != FILL && fw > 0 && fh > 0) {
        int wider = fw * h > fh * w; /* the frame is wider than the picture */
        if (wider == (s->scale == FIT)) {
            dh = fh;
            dw = (w * fh + h / 2) / h;
        } else {
            dw = fw;
            dh = (h * fw + w / 2) / w;
        }
    }
    r[0] = (int)(s->fx + (fw - dw) / 2);
    r[1] = (int)(s->fy + (fh - dh) / 2);
    r[2] = (int)dw;
    r[3] = (int)dh;
}

static void deliver_view(JNIEnv *env, Snap *s, const uint8_t *pic, int w, int h, jthrowable *pending)
{
    jobject buf = s->buf, made = NULL;
    if (!buf || s->lastW != w || s->lastH != h) {
        jmethodID m = method(env, s->self, "createByteBuffer", "(IIII)Ljava/nio/ByteBuffer;");
        if (failed(env, pending))
            return;
        made = (*env)->CallObjectMethod(env, s->self, m, s->index, w, h, 32);
        if (failed(env, pending) || !made)
            return;
        buf = made;
        jobject ref = (*env)->NewGlobalRef(env, made), old = ref;
        pthread_mutex_lock(&lock);
        Ctx *c = alive(s->c, s->serial);
        if (c) {
            old = c->buf;
            c->buf = ref;
            c->lastW = w;
            c->lastH = h;
        }
        pthread_mutex_unlock(&lock);
        if (old)
            (*env)->DeleteGlobalRef(env, old);
    }
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, buf);
    if (dst && (*env)->GetDirectBufferCapacity(env, buf) >= 4LL * w * h) {
        convert(pic, w, h, OUT_RGBA, dst);
        if (!up(env, pending, s->self, "newRenderFrameArrived", "(I)V", s->index) && s->created) {
            int r[4];
            dest_rect(s, w, h, r);
            if (s->kind == VE) /* left, top, right, bottom */
                up(env, pending, s->self, "drawCanvas", "(IIIIII)V",
                   s->index, r[0], r[1], r[0] + r[2], r[1] + r[3], w);
            else               /* x, y, width, height */
                up(env, pending, s->self, "drawCanvas", "(IIIIII)V", s->index, r[0], r[1], r[2], r[3], w);
        }
    }
    if (made)
        (*env)->DeleteLocalRef(env, made);
}

static void deliver_rfb(JNIEnv *env, Snap *s, const uint8_t *pic, int w, int h, int pts, jthrowable *pending)
{
    jmethodID m = method(env, s->self, "createByteBufferIfNeed", "(IIII)Ljava/nio/ByteBuffer;");
    if (failed(env, pending))
        return;
    jobject buf = (*env)->CallObjectMethod(env, s->self, m, w, h, 16, w);
    if (failed(env, pending) || !buf)
        return;
    /* The I420 handed on has w/2 x h/2 chroma planes, as the Java side's offsets assume. */
    int cw = w / 2, ch = h / 2, scw = (w + 1) / 2, sch = (h + 1) / 2;
    size_t ys = (size_t)w * h, need = s->gpu ? ys + 2 * (size_t)cw * ch : 2 * ys;
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, buf);
    int ok = dst && (*env)->GetDirectBufferCapacity(env, buf) >= (jlong)need;
    (*env)->DeleteLocalRef(env, buf);
    if (!ok)
        return;
    if (s->gpu) {
        memcpy(dst, pic, ys);
        for (int p = 0; p < 2; p++)
            for (int j = 0; j < ch; j++)
                memcpy(dst + ys + (size_t)p * cw * ch + (size_t)j * cw,
                       pic + ys + (size_t)p * scw * sch + (size_t)j * scw, cw);
    } else {
        convert(pic, w, h, OUT_RGB565, dst);
    }
    if (s->gpu ? up(env, pending, s->self, "setYUVBufferInfo", "(IIIIIIII)V",
                    2, w, h, cw, ch, 0, w * h, w * h + cw * ch)
               : up(env, pending, s->self, "setYUVBufferInfo", "(IIIIIIII)V", 3, w, h, 0, 0, 0, 0, 0))
        return;

    uint8_t *copy = malloc(i420_size(w, h)), *old = copy;
    int prev = 0;
    if (!copy)
        return;
    memcpy(copy, pic, i420_size(w, h));
    pthread_mutex_lock(&lock);
    Ctx *c = alive(s->c, s->serial);
    if (c) {
        old = c->frame;
        c->frame = copy;
        c->frameW = w;
        c->frameH = h;
        c->pts = pts;
        prev = c->fresh;
        c->fresh = 1;
    }
    pthread_mutex_unlock(&lock);
    free(old);
    if (!c)
        return;
    up(env, pending, s->self, "setMissRenderFlag", "(ZZJ)V", prev ? JNI_TRUE : JNI_FALSE, JNI_TRUE, (jlong)pts);
}

/* StreamSource.nativeDeliverFrame(long streamId, int w, int h, byte[] i420, int pts) */
JNIEXPORT void JNICALL Java_com_yy_videoplayer_engine_StreamSource_nativeDeliverFrame(
    JNIEnv *env, jclass cls, jlong stream, jint w, jint h, jbyteArray data, jint pts)
{
    if (!size_ok(w, h) || array_len(env, data) < i420_size(w, h)) {
        throw_arg(env, "bad I420 frame");
        return;
    }
    uint8_t *pic = malloc(i420_size(w, h));
    if (!pic)
        return;
    (*env)->GetByteArrayRegion(env, data, 0, (jsize)i420_size(w, h), (jbyte *)pic);

    int n = 0;
    Snap *snaps = NULL;
    pthread_mutex_lock(&lock);
    for (Ctx *c = head; c; c = c->next)
        n += c->linked && c->stream == stream;
    if (n)
        snaps = calloc((size_t)n, sizeof *snaps);
    n = 0;
    for (Ctx *c = head; c && snaps; c = c->next) {
        if (!c->linked || c->stream != stream)
            continue;
        Snap *s = &snaps[n++];
        s->c = c;
        s->serial = c->serial;
        s->kind = c->kind;
        s->index = c->kind == MV ? c->index : 0;
        s->gpu = c->gpu;
        s->fx = c->fx;
        s->fy = c->fy;
        s->fw = c->fw;
        s->fh = c->fh;
        s->scale = c->scale;
        s->created = c->state == SURFACE_CREATED;
        s->lastW = c->lastW;
        s->lastH = c->lastH;
        s->self = (*env)->NewGlobalRef(env, c->self);
        s->buf = c->buf ? (*env)->NewGlobalRef(env, c->buf) : NULL;
    }
    pthread_mutex_unlock(&lock);

    jthrowable pending = NULL;
    for (int i = 0; i < n; i++) {
        if (snaps[i].kind == RFB)
            deliver_rfb(env, &snaps[i], pic, w, h, pts, &pending);
        else
            deliver_view(env, &snaps[i], pic, w, h, &pending);
        (*env)->DeleteGlobalRef(env, snaps[i].self);
        if (snaps[i].buf)
            (*env)->DeleteGlobalRef(env, snaps[i].buf);
    }
    free(snaps);
    free(pic);
    if (pending)
        (*env)->Throw(env, pending);
}

/* StreamSource.setBgraOrder(boolean bgra) */
JNIEXPORT void JNICALL Java_com_yy_videoplayer_engine_StreamSource_setBgraOrder(JNIEnv *env, jclass cls, jboolean b)
{
    bgra = b;
}

/* StreamSource.i420ToArgb(byte[] i420, int w, int h, int[] argbOut) */
JNIEXPORT void JNICALL Java_com_yy_videoplayer_engine_StreamSource_i420ToArgb(
    JNIEnv *env, jclass cls, jbyteArray in, jint w, jint h, jintArray out)
{
    if (!size_ok(w, h) || array_len(env, in) < i420_size(w, h) || array_len(env, out) < (size_t)w * h) {
        throw_arg(env, "bad I420 frame or output array");
        return;
    }
    void *src = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    void *dst = src ? (*env)->GetPrimitiveArrayCritical(env, out, NULL) : NULL;
    if (dst) {
        convert(src, w, h, OUT_ARGB_INT, dst);
        (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    }
    if (src)
        (*env)->ReleasePrimitiveArrayCritical(env, in, src, JNI_ABORT);
}

/* ---- YVideoViewExt and YVideoViewMultiVideo ---- */

#define VIEW_METHODS(CLS, KIND)                                                                   \
    JNIEXPORT jint JNICALL Java_com_yy_videoplayer_videoview_##CLS##_LoadTest(JNIEnv *env, jclass k) \
    { return 1; }                                                                                 \
    JNIEXPORT void JNICALL Java_com_yy_videoplayer_videoview_##CLS##_ReleaseView(                 \
        JNIEnv *env, jobject o, jlong h) { destroy(env, h, KIND); }                               \
    JNIEXPORT void JNICALL Java_com_yy_videoplayer_videoview_##CLS##_ChangeSurface(               \
        JNIEnv *env, jobject o, jlong h, jobject s) { set_surface(env, h, KIND, s); }             \
    JNIEXPORT void JNICALL Java_com_yy_videoplayer_videoview_##CLS##_SetSurfaceState(             \
        JNIEnv *env, jobject o, jlong h, jint st) { set_state(h, KIND, st); }                     \
    JNIEXPORT void JNICALL Java_com_yy_videoplayer_videoview_##CLS##_ChangeFrame(                 \
        JNIEnv *env, jobject o, jlong h, jint x, jint y, jint w, jint hh)                         \
    { set_frame(h, KIND, x, y, w, hh); }                                                          \
    JNIEXPORT jboolean JNICALL Java_com_yy_videoplayer_videoview_##CLS##_SetScaleMode(            \
        JNIEnv *env, jobject o, jlong h, jint m) { return set_mode(h, KIND, 0, m); }              \
    JNIEXPORT jboolean JNICALL Java_com_yy_videoplayer_videoview_##CLS##_SetRotageAngle(          \
        JNIEnv *env, jobject o, jlong h, jint a) { return set_mode(h, KIND, 1, a); }              \
    JNIEXPORT jboolean JNICALL Java_com_yy_videoplayer_videoview_##CLS##_SetClearColor(           \
        JNIEnv *env, jobject o, jlong h, jbyte r, jbyte g, jbyte b)                               \
    { return set_color(h, KIND, r, g, b); }                                                       \
    JNIEXPORT jboolean JNICALL Java_com_yy_videoplayer_videoview_##CLS##_IsLinkToVideoStream(     \
        JNIEnv *env, jobject o, jlong h, jlong g, jlong s)                                        \
    { return link_op(h, KIND, 0, g, s) ? JNI_TRUE : JNI_FALSE; }                                  \
    JNIEXPORT jint JNICALL Java_com_yy_videoplayer_videoview_##CLS##_LinkToVideoStream(           \
        JNIEnv *env, jobject o, jlong h, jlong g, jlong s) { return link_op(h, KIND, 1, g, s); }  \
    JNIEXPORT jint JNICALL Java_com_yy_videoplayer_videoview_##CLS##_UnlinkFromVideoStream(       \
        JNIEnv *env, jobject o, jlong h, jlong g, jlong s) { return link_op(h, KIND, 2, g, s); }

VIEW_METHODS(YVideoViewExt, VE)
VIEW_METHODS(YVideoViewMultiVideo, MV)

JNIEXPORT jlong JNICALL Java_com_yy_videoplayer_videoview_YVideoViewExt_CreateView(
    JNIEnv *env, jobject o, jint w, jint h, jboolean useCanvas)
{
    return create(env, o, VE, 0, w, h, 0);
}

JNIEXPORT jlong JNICALL Java_com_yy_videoplayer_videoview_YVideoViewMultiVideo_CreateView(
    JNIEnv *env, jobject o, jint w, jint h, jint index, jboolean useCanvas)
{
    return create(env, o, MV, index, w, h, 0);
}

/* ---- YYRenderFrameBuffer ---- */

#define RFB_FN(ret, name) JNIEXPORT ret JNICALL Java_com_yy_videoplayer_render_YYRenderFrameBuffer_##name

RFB_FN(jint, LoadTest)(JNIEnv *env, jclass k) { return 1; }

RFB_FN(jlong, createRenderFrameBufferContext)(JNIEnv *env, jobject o, jboolean gpu)
{
    return create(env, o, RFB, 0, 0, 0, gpu ? 1 : 0);
}

RFB_FN(void, release)(JNIEnv *env, jobject o, jlong h) { destroy(env, h, RFB); }

RFB_FN(jint, linkToVideoStream)(JNIEnv *env, jobject o, jlong h, jlong g, jlong s)
{
    return link_op(h, RFB, 1, g, s);
}

RFB_FN(jint, unLinkFromVideoStream)(JNIEnv *env, jobject o, jlong h, jlong g, jlong s)
{
    return link_op(h, RFB, 2, g, s);
}

/* what: 0 read the new-frame flag, 1 clear it (true if the context exists),
 * 2 take the frame (read and clear), 3 read the pts */
static int frame_op(jlong h, int what)
{
    int res = 0;
    pthread_mutex_lock(&lock);
    Ctx *c = find(h, RFB);
    if (c) {
        res = what == 1 ? 1 : what == 3 ? c->pts : c->fresh;
        if (what == 1 || what == 2)
            c->fresh = 0;
    }
    pthread_mutex_unlock(&lock);
    return res;
}

RFB_FN(jboolean, newFrameArrived)(JNIEnv *env, jobject o, jlong h) { return frame_op(h, 0) ? JNI_TRUE : JNI_FALSE; }
RFB_FN(jboolean, setFrameRendered)(JNIEnv *env, jobject o, jlong h) { return frame_op(h, 1) ? JNI_TRUE : JNI_FALSE; }
RFB_FN(jboolean, renderFrame)(JNIEnv *env, jobject o, jlong h) { return frame_op(h, 2) ? JNI_TRUE : JNI_FALSE; }
RFB_FN(jint, getCurFramePts)(JNIEnv *env, jobject o, jlong h) { return frame_op(h, 3); }

RFB_FN(jboolean, GetCurrentPictureDataRGB565)(JNIEnv *env, jobject o, jlong h, jobject img)
{
    uint8_t *pic = NULL;
    int w = 0, hh = 0;
    if (!img)
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    Ctx *c = find(h, RFB);
    if (c && c->frame && (pic = malloc(i420_size(c->frameW, c->frameH)))) {
        w = c->frameW;
        hh = c->frameH;
        memcpy(pic, c->frame, i420_size(w, hh));
    }
    pthread_mutex_unlock(&lock);
    if (!pic)
        return JNI_FALSE;
    jbyteArray arr = (*env)->NewByteArray(env, 2 * w * hh);
    void *dst = arr ? (*env)->GetPrimitiveArrayCritical(env, arr, NULL) : NULL;
    if (dst) {
        convert(pic, w, hh, OUT_RGB565, dst);
        (*env)->ReleasePrimitiveArrayCritical(env, arr, dst, 0);
    }
    free(pic);
    if (!dst)
        return JNI_FALSE;
    jmethodID m = method(env, img, "setImage", "([BII)V");
    if (m)
        (*env)->CallVoidMethod(env, img, m, arr, w, hh);
    (*env)->DeleteLocalRef(env, arr);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

/* ---- ImageUtil ----
 * Layouts taken (cw = (w+1)/2, ch = (h+1)/2 chroma columns and rows):
 * NV12ToYUV420(y, uv, w, h): y is a packed w*h plane and is left as it is; uv holds ch rows of
 *   cw interleaved U,V pairs and is rewritten in place as planar U (cw*ch) then V (cw*ch).
 * NV12ToYUV420WithStride(y, uv, w, h, linesize): both planes have rows of linesize bytes; in
 *   place, y becomes a packed w*h plane and uv becomes packed planar U then V as above.
 * YUV420ToYUV420WithStride(in, out, w, h, linesize): in is I420 with a Y stride of linesize and
 *   a U/V stride of (linesize+1)/2: Y (linesize*h), then U, then V ((linesize+1)/2*ch each);
 *   out receives packed I420: Y (w*h), U (cw*ch), V (cw*ch).
 * Bad arguments throw IllegalArgumentException.
 */

/* Bytes spanned by rows of rowlen bytes at a stride: the last row need not be padded. */
static size_t span(int rows, int stride, int rowlen)
{
    return (size_t)(rows - 1) * stride + rowlen;
}

/* Splits ch rows of interleaved pairs (at a stride) into planar U then V in dst. */
static void deinterleave(uint8_t *dst, const uint8_t *src, int cw, int ch, int stride)
{
    size_t n = (size_t)cw * ch;
    for (int j = 0; j < ch; j++)
        for (int i = 0; i < cw; i++) {
            dst[(size_t)j * cw + i] = src[(size_t)j * stride + 2 * i];
            dst[n + (size_t)j * cw + i] = src[(size_t)j * stride + 2 * i + 1];
        }
}

static void nv12_to_i420(JNIEnv *env, jbyteArray y, jbyteArray uv, int w, int h, int ystride, int stride)
{
    int cw = (w + 1) / 2, ch = (h + 1) / 2;
    size_t n = 2 * (size_t)cw * ch;
    if (!size_ok(w, h) || ystride < w || stride < 2 * cw || !y ||
        array_len(env, y) < span(h, ystride, w) || array_len(env, uv) < span(ch, stride, 2 * cw)) {
        throw_arg(env, "bad NV12 planes");
        return;
    }
    uint8_t *tmp = malloc(n);
    if (!tmp)
        return;
    if (ystride != w) {
        uint8_t *p = (*env)->GetPrimitiveArrayCritical(env, y, NULL);
        if (p) {
            for (int j = 1; j < h; j++)
                memmove(p + (size_t)j * w, p + (size_t)j * ystride, w);
            (*env)->ReleasePrimitiveArrayCritical(env, y, p, 0);
        }
    }
    uint8_t *p = (*env)->GetPrimitiveArrayCritical(env, uv, NULL);
    if (p) {
        deinterleave(tmp, p, cw, ch, stride);
        memcpy(p, tmp, n);
        (*env)->ReleasePrimitiveArrayCritical(env, uv, p, 0);
    }
    free(tmp);
}

JNIEXPORT void JNICALL Java_com_yy_videoplayer_utils_ImageUtil_NV12ToYUV420(
    JNIEnv *env, jclass k, jbyteArray y, jbyteArray uv, jint w, jint h)
{
    nv12_to_i420(env, y, uv, w, h, w, 2 * ((w + 1) / 2));
}

JNIEXPORT void JNICALL Java_com_yy_videoplayer_utils_ImageUtil_NV12ToYUV420WithStride(
    JNIEnv *env, jclass k, jbyteArray y, jbyteArray uv, jint w, jint h, jint linesize)
{
    nv12_to_i420(env, y, uv, w, h, linesize, linesize);
}

JNIEXPORT void JNICALL Java_com_yy_videoplayer_utils_ImageUtil_YUV420ToYUV420WithStride(
    JNIEnv *env, jclass k, jbyteArray in, jbyteArray out, jint w, jint h, jint linesize)
{
    int cw = (w + 1) / 2, ch = (h + 1) / 2, cs = (linesize + 1) / 2;
    if (!size_ok(w, h) || linesize < w || !in ||
        array_len(env, in) < (size_t)linesize * h + (size_t)cs * ch + span(ch, cs, cw) ||
        array_len(env, out) < i420_size(w, h)) {
        throw_arg(env, "bad I420 planes");
        return;
    }
    int same = (*env)->IsSameObject(env, in, out);
    uint8_t *src = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    uint8_t *dst = same ? src : src ? (*env)->GetPrimitiveArrayCritical(env, out, NULL) : NULL;
    if (dst) {
        /* Each packed row lands at or before its source, so memmove in order is safe in place. */
        for (int j = 0; j < h; j++)
            memmove(dst + (size_t)j * w, src + (size_t)j * linesize, w);
        for (int p = 0; p < 2; p++)
            for (int j = 0; j < ch; j++)
                memmove(dst + (size_t)w * h + (size_t)p * cw * ch + (size_t)j * cw,
                        src + (size_t)linesize * h + (size_t)p * cs * ch + (size_t)j * cs, cw);
    }
    if (dst && !same)
        (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    if (src)
        (*env)->ReleasePrimitiveArrayCritical(env, in, src, 0);
}
