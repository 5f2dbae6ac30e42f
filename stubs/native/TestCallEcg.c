/*
 * Stand-in for libTestCallEcg, the ECG filter and analysis library that test.com.TestCallEcgActivity
 * loads (not to be had here). Written from its Java callers: power-line notch filters per channel
 * and a streaming beat analysis of channel 0 that answers heart rate, RR, QT and the beat's age.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define VERSION 100
#define CHANNELS 16
#define HISTORY 2048

typedef struct { double b0, b1, b2, a1, a2, x1, x2, y1, y2; int primed; } Notch;

static int rate = 500;
static Notch notch50[CHANNELS], notch60[CHANNELS];

/* beat analysis of channel 0 */
static short history[HISTORY];
static long n;             /* samples seen */
static double prev_x, prev_x2, mwi_sum, peak;
static double mwi_buf[256];
static int mwi_len, mwi_pos;
static long last_beat, prev_beat, above_since;
static int above;

static void notch_design(Notch *f, double hz) {
    double w0 = 2 * M_PI * hz / rate, r = 0.97, c = cos(w0);
    double gain = (1 - 2 * r * c + r * r) / (2 - 2 * c);
    memset(f, 0, sizeof(*f));
    if (hz * 2 >= rate) {          /* at or past Nyquist there is nothing to take out */
        f->b0 = 1;
        return;
    }
    f->b0 = gain; f->b1 = -2 * c * gain; f->b2 = gain;
    f->a1 = -2 * r * c; f->a2 = r * r;
}

static short notch_apply(Notch *f, short in) {
    double x = in, y;
    if (!f->primed) {              /* start settled on the first value, so an offset gives no transient */
        f->x1 = f->x2 = f->y1 = f->y2 = x;
        f->primed = 1;
    }
    y = f->b0 * x + f->b1 * f->x1 + f->b2 * f->x2 - f->a1 * f->y1 - f->a2 * f->y2;
    f->x2 = f->x1; f->x1 = x; f->y2 = f->y1; f->y1 = y;
    return (short) lround(y);
}

static jshortArray filter_all(JNIEnv *env, jshortArray samples, Notch *bank) {
    jsize len = (*env)->GetArrayLength(env, samples);
    jshort buf[CHANNELS];
    jshortArray out = (*env)->NewShortArray(env, len);
    jsize i;
    if (len > CHANNELS) {
        return samples;
    }
    (*env)->GetShortArrayRegion(env, samples, 0, len, buf);
    for (i = 0; i < len; i++) {
        buf[i] = notch_apply(&bank[i], buf[i]);
    }
    (*env)->SetShortArrayRegion(env, out, 0, len, buf);
    return out;
}

JNIEXPORT void JNICALL Java_test_com_TestCallEcgActivity_ECG_1Filter_1init(JNIEnv *env, jclass cls) {
    int i;
    for (i = 0; i < CHANNELS; i++) {
        notch_design(&notch50[i], 50);
        notch_design(&notch60[i], 60);
    }
}

JNIEXPORT void JNICALL Java_test_com_TestCallEcgActivity_ECG_1init(JNIEnv *env, jclass cls, jint mode) {
    rate = mode > 0 ? mode : 500;
    Java_test_com_TestCallEcgActivity_ECG_1Filter_1init(env, cls);
}

JNIEXPORT void JNICALL Java_test_com_TestCallEcgActivity_ECG_1Ana_1init(JNIEnv *env, jclass cls) {
    n = 0; prev_x = prev_x2 = mwi_sum = peak = 0;
    mwi_len = (int) (0.15 * rate); if (mwi_len < 1) mwi_len = 1; if (mwi_len > 256) mwi_len = 256;
    memset(mwi_buf, 0, sizeof(mwi_buf)); mwi_pos = 0;
    last_beat = prev_beat = -1; above = 0; above_since = 0;
}

JNIEXPORT jint JNICALL Java_test_com_TestCallEcgActivity_ECG_1getVersion(JNIEnv *env, jclass cls) {
    return VERSION;
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1Sink_1Filter(JNIEnv *env, jclass cls, jshortArray s) {
    return filter_all(env, s, notch50);
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1Filter_1Notch_160Hz(JNIEnv *env, jclass cls, jshortArray s) {
    return filter_all(env, s, notch60);
}

static double sample_at(long i) { return history[i % HISTORY]; }

/* QT of the beat at r, whose RR is rr: Q onset 40 ms before R; T end where the wave after its
 * peak falls back under a third of its height above the late-diastole baseline. */
static int measure_qt(long r, long rr) {
    long i, t_peak = -1, from = r + (long) (0.15 * rate), to = r + rr * 6 / 10, b0 = r + rr * 8 / 10, b1 = r + rr * 9 / 10;
    double base = 0, best = 0;
    for (i = b0; i < b1; i++) base += sample_at(i);
    base /= (b1 - b0 > 0 ? b1 - b0 : 1);
    for (i = from; i < to; i++) {
        double d = fabs(sample_at(i) - base);
        if (d > best) { best = d; t_peak = i; }
    }
    if (t_peak < 0) return 0;
    for (i = t_peak; i < b0; i++) {
        if (fabs(sample_at(i) - base) < best / 3) break;
    }
    return (int) (i - (r - (long) (0.04 * rate)));
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1main_1proc(JNIEnv *env, jclass cls, jshortArray s) {
    jshort x;
    double d, sq, mwi;
    jshortArray out;
    if ((*env)->GetArrayLength(env, s) < 1) return (*env)->NewShortArray(env, 0);
    (*env)->GetShortArrayRegion(env, s, 0, 1, &x);
    if (mwi_len == 0) Java_test_com_TestCallEcgActivity_ECG_1Ana_1init(env, cls);
    history[n % HISTORY] = x;
    d = x - prev_x2;                      /* slope over two samples */
    prev_x2 = prev_x; prev_x = x;
    sq = d * d;
    mwi_sum += sq - mwi_buf[mwi_pos];
    mwi_buf[mwi_pos] = sq;
    mwi_pos = (mwi_pos + 1) % mwi_len;
    mwi = mwi_sum / mwi_len;
    peak *= 1 - 1.0 / (2.0 * rate);      /* the level forgets over a few seconds */
    if (mwi > peak) peak = mwi;
    n++;
    if (n < rate) return (*env)->NewShortArray(env, 0);
    if (!above && mwi > 0.3 * peak) {
        above = 1;
        above_since = n;
    } else if (above && mwi < 0.2 * peak) {
        /* the QRS has passed the integration window: its R wave is the largest swing in it */
        long i, from = above_since - mwi_len, r = -1;
        double mean = 0, best = -1;
        above = 0;
        for (i = from; i < n; i++) mean += sample_at(i);
        mean /= n - from;
        for (i = from; i < n; i++) {
            double dev = fabs(sample_at(i) - mean);
            if (dev > best) { best = dev; r = i; }
        }
        if (last_beat >= 0 && r - last_beat < rate / 4) {
            return (*env)->NewShortArray(env, 0);
        }
        prev_beat = last_beat;
        last_beat = r;
        if (prev_beat >= 0 && last_beat - prev_beat < HISTORY / 2) {
            long rr = last_beat - prev_beat;
            jshort res[4];
            res[0] = (jshort) lround(60.0 * rate / rr);
            res[1] = (jshort) rr;
            res[2] = (jshort) measure_qt(prev_beat, rr);
            res[3] = (jshort) (n - 1 - last_beat);
            out = (*env)->NewShortArray(env, 4);
            (*env)->SetShortArrayRegion(env, out, 0, 4, res);
            return out;
        }
    }
    return (*env)->NewShortArray(env, 0);
}
