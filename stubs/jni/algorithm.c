/*
 * Stand-in for the native library "algorithm" (com.renledex.xiangshui.jni.AlgorithmUtils), the
 * pillow's raw-data filter, which can't be had here. It is not that filter, only a plain one that
 * lets the SDK's raw-data filter run. Its rules, per raw sample x, in the order of the 5 values it
 * returns a sample:
 *   0  heart channel: x less the breath channel
 *   1  breath channel: a slow moving average of the samples, b += (x - b) / 32, starting at the
 *      first sample after filterInit
 *   2  the sample x itself
 *   3  a fast moving average of the samples, f += (x - f) / 4
 *   4  movement: the distance of x from the breath channel, |x - b|
 * The averages are kept between calls until filterEnd; filterInit starts them afresh.
 */
#include <jni.h>
#include <stdlib.h>

typedef struct {
    float breath;
    float fast;
} filter_state;

static filter_state *state;

JNIEXPORT void JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_filterInit(JNIEnv *env, jclass cls)
{
    free(state);
    state = NULL;
}

JNIEXPORT void JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_filterEnd(JNIEnv *env, jclass cls)
{
    free(state);
    state = NULL;
}

/* len is not trusted (the SDK passes 0): the result is sized from the array. */
JNIEXPORT jfloatArray JNICALL Java_com_renledex_xiangshui_jni_AlgorithmUtils_filterParse(JNIEnv *env, jclass cls,
        jintArray data, jint len)
{
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    jfloatArray result = (*env)->NewFloatArray(env, n * 5);
    if (result == NULL || n == 0) {
        return result;
    }
    jint *samples = (*env)->GetIntArrayElements(env, data, NULL);
    jfloat *out = malloc(sizeof(jfloat) * n * 5);
    for (jsize i = 0; i < n; i++) {
        float x = (float) samples[i];
        if (state == NULL) {
            state = malloc(sizeof(filter_state));
            state->breath = x;
            state->fast = x;
        }
        state->breath += (x - state->breath) / 32.0f;
        state->fast += (x - state->fast) / 4.0f;
        float heart = x - state->breath;
        out[i * 5] = heart;
        out[i * 5 + 1] = state->breath;
        out[i * 5 + 2] = x;
        out[i * 5 + 3] = state->fast;
        out[i * 5 + 4] = heart < 0 ? -heart : heart;
    }
    (*env)->ReleaseIntArrayElements(env, data, samples, JNI_ABORT);
    (*env)->SetFloatArrayRegion(env, result, 0, n * 5, out);
    free(out);
    return result;
}
