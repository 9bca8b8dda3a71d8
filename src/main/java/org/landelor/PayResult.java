/*
 * The result map that PayTask.payV2 returns, read by AliPayHandler.
 */
package org.landelor;

import java.util.Map;

public class PayResult {
    private String resultStatus;
    private String result;

    /**
     * Keeps two entries of the map payV2 returns; a missing key makes its getter return null, and
     * a null map throws.
     */
    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
