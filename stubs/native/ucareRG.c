/*
 * Stand-in for libucareRG, the windowed ECG / accelerometer analysis library behind
 * com.callalio.ucarerg.process.SignalProcessor (not to be had here). Written from its Java
 * callers: each object finds beats across the ECG windows it is given (RR and heart rate),
 * measures activity from accelerometer windows, and judges atrial fibrillation from an RR series.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define VERSION 100
#define OBJECTS 64

typedef struct {
    int used, ecg_hz, acc_hz, range, ath, slp;
    long n, last_beat;
    double prev_x, prev_x2, mwi_sum, peak, mwi_buf[128];
    int mwi_len, mwi_pos, above, last_rr;
} Obj;

static Obj objects[OBJECTS];

static Obj *get(jint handle) {
    return handle > 0 && handle <= OBJECTS && objects[handle - 1].used ? &objects[handle - 1] : NULL;
}

static void set_rate(Obj *o, int hz) {
    o->ecg_hz = hz;
    o->mwi_len = (int) (0.15 * hz);
    if (o->mwi_len < 1) o->mwi_len = 1;
    if (o->mwi_len > 128) o->mwi_len = 128;
    o->n = 0; o->last_beat = -1; o->prev_x = o->prev_x2 = o->mwi_sum = o->peak = 0;
    memset(o->mwi_buf, 0, sizeof(o->mwi_buf)); o->mwi_pos = 0; o->above = 0; o->last_rr = 0;
}

JNIEXPORT jint JNICALL Java_com_callalio_ucarerg_process_SignalProcessor_createObject(JNIEnv *env, jobject self) {
    int i;
    for (i = 0; i < OBJECTS; i++) {
        if (!objects[i].used) {
            memset(&objects[i], 0, sizeof(Obj));
            objects[i].used = 1;
            set_rate(&objects[i], 200);
            return i + 1;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_callalio_ucarerg_process_SignalProcessor_deleteObject(JNIEnv *env, jobject self, jint h) {
    Obj *o = get(h);
    if (o) o->used = 0;
}

JNIEXPORT jint JNICALL Java_com_callalio_ucarerg_process_SignalProcessor_version(JNIEnv *env, jobject self, jint h) {
    return get(h) ? VERSION : 0;
}

JNIEXPORT jboolean JNICALL Java_com_callalio_ucarerg_process_SignalProcessor_ecgHZ(JNIEnv *env, jobject self, jint h, jint hz) {
    Obj *o = get(h);
    if (!o || hz <= 0) return JNI_FALSE;
    set_rate(o, hz);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_callalio_ucarerg_process_SignalProcessor_accHZ(JNIEnv *env, jobject self, jint h, jint hz, jint range, jint ath, jint slp) {
    Obj *o = get(h);
    if (!o || hz < 0) return JNI_FALSE;
    o->acc_hz = hz; o->range = range; o->ath = ath; o->slp = slp;
    return JNI_TRUE;
}

/* result[0] heart rate (bpm) from the newest RR, result[1] RR in samples of a beat found in this
 * window (0 if none); features: beats, mean, min and max RR of the window, signal mean, min, max. */
JNIEXPORT jboolean JNICALL Java_com_callalio_ucarerg_process_SignalProcessor_ecgProcessing(JNIEnv *env, jobject self, jint h,
        jintArray data, jint len, jintArray result, jintArray features) {
    Obj *o = get(h);
    jint *x, res[2] = {0, 0}, f[7] = {0, 0, 0, 0, 0, 0, 0};
    long sum = 0, rr_sum = 0;
    int i, beats = 0, rr_min = 0, rr_max = 0;
    if (!o || len <= 0) return JNI_FALSE;
    x = (*env)->GetIntArrayElements(env, data, NULL);
    f[5] = f[6] = x[0];
    for (i = 0; i < len; i++) {
        double d = x[i] - o->prev_x2, sq, mwi;
        o->prev_x2 = o->prev_x; o->prev_x = x[i];
        sq = d * d;
        o->mwi_sum += sq - o->mwi_buf[o->mwi_pos];
        o->mwi_buf[o->mwi_pos] = sq;
        o->mwi_pos = (o->mwi_pos + 1) % o->mwi_len;
        mwi = o->mwi_sum / o->mwi_len;
        o->peak *= 1 - 1.0 / (2.0 * o->ecg_hz);
        if (mwi > o->peak) o->peak = mwi;
        o->n++;
        sum += x[i];
        if (x[i] < f[5]) f[5] = x[i];
        if (x[i] > f[6]) f[6] = x[i];
        if (o->n < o->ecg_hz) continue;
        if (!o->above && mwi > 0.3 * o->peak && (o->last_beat < 0 || o->n - o->last_beat > o->ecg_hz / 4)) {
            o->above = 1;
            if (o->last_beat >= 0) {
                int rr = (int) (o->n - o->last_beat);
                o->last_rr = rr;
                res[1] = rr;
                beats++;
                rr_sum += rr;
                if (!rr_min || rr < rr_min) rr_min = rr;
                if (rr > rr_max) rr_max = rr;
            }
            o->last_beat = o->n;
        } else if (o->above && mwi < 0.2 * o->peak) {
            o->above = 0;
        }
    }
    (*env)->ReleaseIntArrayElements(env, data, x, JNI_ABORT);
    res[0] = o->last_rr ? (jint) lround(60.0 * o->ecg_hz / o->last_rr) : 0;
    f[0] = beats; f[1] = beats ? (jint) (rr_sum / beats) : 0; f[2] = rr_min; f[3] = rr_max; f[4] = (jint) (sum / len);
    if (result && (*env)->GetArrayLength(env, result) >= 2) (*env)->SetIntArrayRegion(env, result, 0, 2, res);
    if (features && (*env)->GetArrayLength(env, features) >= 7) (*env)->SetIntArrayRegion(env, features, 0, 7, f);
    return JNI_TRUE;
}

/* xyz holds the X, then Y, then Z values of one window, 10-bit with 512 for 0. result: activity
 * level 0-3 (spread of the magnitude against the activity threshold), mean absolute deviation,
 * steps (rises of the magnitude past mean + step threshold / 10), mean magnitude, its spread. */
JNIEXPORT jboolean JNICALL Java_com_callalio_ucarerg_process_SignalProcessor_accProcessing(JNIEnv *env, jobject self, jint h,
        jintArray xyz, jint len, jdoubleArray result) {
    Obj *o = get(h);
    jint *v;
    int n = len / 3, i, steps = 0, high = 0;
    double *m, mean = 0, var = 0, mad = 0, sd, r[5];
    if (!o || n <= 0) return JNI_FALSE;
    v = (*env)->GetIntArrayElements(env, xyz, NULL);
    m = malloc(sizeof(double) * n);
    for (i = 0; i < n; i++) {
        double x = v[i] - 512, y = v[n + i] - 512, z = v[2 * n + i] - 512;
        m[i] = sqrt(x * x + y * y + z * z);
        mean += m[i];
    }
    (*env)->ReleaseIntArrayElements(env, xyz, v, JNI_ABORT);
    mean /= n;
    for (i = 0; i < n; i++) {
        var += (m[i] - mean) * (m[i] - mean);
        mad += fabs(m[i] - mean);
        if (!high && m[i] > mean + o->slp / 10.0) { high = 1; steps++; }
        else if (high && m[i] < mean) high = 0;
    }
    free(m);
    sd = sqrt(var / n);
    r[0] = o->ath > 0 ? (sd * 10 < o->ath ? 0 : sd * 10 < 2 * o->ath ? 1 : sd * 10 < 4 * o->ath ? 2 : 3) : 0;
    r[1] = mad / n; r[2] = steps; r[3] = mean; r[4] = sd;
    if ((*env)->GetArrayLength(env, result) >= 5) (*env)->SetDoubleArrayRegion(env, result, 0, 5, r);
    return JNI_TRUE;
}

/* 1 when the last RR intervals (zeros left out, at least eight) are irregular: their successive
 * differences' root mean square exceeds 10% of their mean and over half differ by more than 12%. */
JNIEXPORT jfloat JNICALL Java_com_callalio_ucarerg_process_SignalProcessor_atrialFibrillation(JNIEnv *env, jobject self, jint h,
        jintArray rr, jint count, jint rate) {
    jint *v;
    int i, k = 0, big = 0;
    double mean = 0, ss = 0, prev = 0;
    if (!get(h) || count <= 0) return 0;
    v = (*env)->GetIntArrayElements(env, rr, NULL);
    for (i = 0; i < count; i++) if (v[i] > 0) { mean += v[i]; k++; }
    if (k < 8) { (*env)->ReleaseIntArrayElements(env, rr, v, JNI_ABORT); return 0; }
    mean /= k;
    k = 0;
    for (i = 0; i < count; i++) {
        if (v[i] <= 0) continue;
        if (prev > 0) {
            double d = v[i] - prev;
            ss += d * d;
            if (fabs(d) > 0.12 * mean) big++;
            k++;
        }
        prev = v[i];
    }
    (*env)->ReleaseIntArrayElements(env, rr, v, JNI_ABORT);
    return (k > 0 && sqrt(ss / k) > 0.1 * mean && big * 2 > k) ? 1.0f : 0.0f;
}
