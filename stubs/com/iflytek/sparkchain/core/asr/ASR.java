/*
 * Stand-in for the iFlytek SparkChain SDK (not served here): a speech recognition session. No recogniser
 * exists here, so a started session reports an ASRError to the callbacks (on the main thread, after start
 * returns), takes no audio, and gives no results. The language settings have nothing to act on.
 */
package com.iflytek.sparkchain.core.asr;

import android.os.Handler;
import android.os.Looper;

public class ASR {

    private static final int NO_RECOGNISER = -1;

    private AsrCallbacks callbacks;

    public void language(String language) {
    }

    public void domain(String domain) {
    }

    public void accent(String accent) {
    }

    public void ptt(boolean ptt) {
    }

    public void vadEos(int vadEos) {
    }

    public void dwa(String dwa) {
    }

    public void registerCallbacks(AsrCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public int start(String usrTag) {
        AsrCallbacks target = callbacks;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> target.onError(new ASRError(NO_RECOGNISER, "no speech recogniser here"), usrTag));
        }
        return 0;
    }

    public int write(byte[] data) {
        return NO_RECOGNISER;
    }

    public void stop(boolean cancel) {
    }

    public interface ASRResult {

        String getBestMatchText();

        int getStatus();
    }

    public static class ASRError {

        private final int code;
        private final String errMsg;

        ASRError(int code, String errMsg) {
            this.code = code;
            this.errMsg = errMsg;
        }

        public int getCode() {
            return code;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }
}
