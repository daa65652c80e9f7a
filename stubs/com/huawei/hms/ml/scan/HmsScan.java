/* Stand-in for the Huawei Scan Kit (not served here): one decoded code, its raw text and its text for display. */
package com.huawei.hms.ml.scan;

public class HmsScan {

    private final String originalValue;
    private final String showResult;

    public HmsScan(String originalValue, String showResult) {
        this.originalValue = originalValue;
        this.showResult = showResult;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public String getShowResult() {
        return showResult;
    }
}
