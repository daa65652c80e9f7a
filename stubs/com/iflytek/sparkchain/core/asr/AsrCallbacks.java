/* Stand-in for the iFlytek SparkChain SDK (not served here): receives recognition results and errors. */
package com.iflytek.sparkchain.core.asr;

public interface AsrCallbacks {

    void onResult(ASR.ASRResult result, Object usrTag);

    void onError(ASR.ASRError error, Object usrTag);
}
