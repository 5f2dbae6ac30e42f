/*
 * Parses the reply to an SDK version check and compares the server's "version" value with the
 * fixed client version. checkResult succeeds only when data and the server version are both
 * present and the client version is not ordered below the server's. getStatusCode reports 0 until
 * both are present.
 */
package com.calnenex.osdk.response;

import com.calnenex.net.TaskContext;
import com.calnenex.net.util.StringUtils;

  public final class VersionResponse extends BaseResponse {

    /**
     * Compared as a plain string against the server value, not as numbers.
     */
    private final String clientVersion = "1.3.0";

    private String serverVersion = "";
    private int versionComparison = 0;

    public VersionResponse(TaskContext context) {
        super(context);
    }

    @Override
    public final void onComplete() {
        super.onComplete();
        try {
            serverVersion = requestData("version", data);
            // String.compareTo is lexicographic. For example, "1.3.0" against "1.2.5" is positive
            // at the third character, and against "1.4.0" it is negative. If requestData throws,
            // serverVersion stays "" and the comparison stays 0.
            versionComparison = clientVersion.compareTo(serverVersion);
        } catch (Exception localException) {
            localException.printStackTrace();
            return;
        }
    }

    /**
     * Returns 0 when data or serverVersion is empty, and otherwise defers to the inherited status
     * code.
     */
    @Override
    public final int getStatusCode() {
        int status = 0;
        boolean condition1 = StringUtils.isEmpty(data);
        if (condition1) {
            return status;
        }

        condition1 = StringUtils.isEmpty(serverVersion);
        if (condition1) {
            return status;
        }
        status = super.getStatusCode();

        return status;
    }
    /**
     * Ignores status and code entirely. The outcome depends only on data and serverVersion being
     * non-empty and versionComparison being at least 0. An equal version, which gives 0, counts as
     * success.
     */
    @Override
    public final boolean checkResult() {
        boolean checkResult = false;
        boolean condition1 = false;
        condition1 = StringUtils.isEmpty(data);
        if (condition1) return checkResult;

        condition1 = StringUtils.isEmpty(serverVersion);
        if (condition1) return checkResult;
        condition1 = versionComparison >= 0;
        if (condition1) {
            checkResult = true;
        }

        return checkResult;
    }

}
