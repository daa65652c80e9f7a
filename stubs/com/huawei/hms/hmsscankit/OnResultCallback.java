/* Stand-in for the Huawei Scan Kit (not served here): receives the codes a RemoteView finds. */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
