/*
 * Parses the reply to a user validation request. After the base parsing, it reads a user id and an
 * account from the nested data text. It translates code strings such as "SDK_4" into numeric
 * statuses through a per-instance map. It then drops a 200 status to 0 when either the id or the
 * account is missing, so checkResult succeeds only with both present.
 */
package com.calnenex.osdk.response;

import com.calnenex.net.TaskContext;
import com.calnenex.net.util.StringUtils;
import java.util.HashMap;

 public final class UserAccountResponse extends BaseResponse {
    /**
     * Both start as "" and are overwritten only by a non-empty value from the data text.
     */
    public String userId = "";
    public String userAccount = "";

    /**
     * The map is rebuilt for every instance by buildCodeMap. Its keys are code strings and its
     * values are Integer statuses.
     */
    public final HashMap codeMap;

    public static final int CODE_OK = 200;
    public static final int CODE_ZERO = 0;
    public static final int CODE_SDK_0 = 1000;
    public static final int CODE_SDK_6 = 1006;
    public static final int CODE_SDK_7 = 1007;
    public static final int CODE_SDK_1 = 1001;
    public static final int CODE_SDK_4 = 1004;
    public static final int CODE_SDK_5 = 1005;
    public static final int CODE_SDK_8 = 1008;

    /**
     * "200" and "0" map to the same numbers the base parse already gives. The SDK_ keys map to
     * 1000 through 1008, with 1002 and 1003 absent.
     */
    private static HashMap buildCodeMap() {
        final HashMap map = new HashMap();
        map.put("200", 200);
        map.put("0", 0);
        map.put("SDK_0", CODE_SDK_0);
        map.put("SDK_6", CODE_SDK_6);
        map.put("SDK_7", CODE_SDK_7);
        map.put("SDK_1", CODE_SDK_1);
        map.put("SDK_4", CODE_SDK_4);
        map.put("SDK_5", CODE_SDK_5);
        map.put("SDK_8", CODE_SDK_8);
        return map;
    }

    public UserAccountResponse(TaskContext context) {
        super(context);
        codeMap = UserAccountResponse.buildCodeMap();
    }

    private String getUserId() {
        return this.userId;
    }

    private String getUserAccount() {
        return this.userAccount;
    }
    @Override
    public final String toString() {
        final StringBuilder localStringBuilder = new StringBuilder();
        String localStringBuilder2;
        localStringBuilder2 = super.toString();
        localStringBuilder.append(localStringBuilder2);

        localStringBuilder.append("-[");
        final String str1 = this.userId;
        localStringBuilder2 = " user_id:" + str1 + ",";
        localStringBuilder.append(localStringBuilder2);
        final String str2 = this.userAccount;
        localStringBuilder2 = " user_account:" + str2;
        localStringBuilder.append(localStringBuilder2);
        localStringBuilder.append(" ]");
        localStringBuilder2 = localStringBuilder.toString();
        return localStringBuilder2;
    }

    @Override
    public final void onComplete() {
        super.onComplete();
        if (!StringUtils.isEmpty(this.data)) {
            String userId = null;
            try {
                // The data value is itself parsed as a keyed document. The key spellings "User_ID"
                // and "User_Accont" are matched exactly as written.
                userId = this.requestData("User_ID", this.data);
                if (!StringUtils.isEmpty(userId))
                    this.userId = userId;

            } catch (final Exception localException1) {
                localException1.printStackTrace();
            }

            String userAccount = null;
            try {
                userAccount = this.requestData("User_Accont", this.data);
                if (!StringUtils.isEmpty(userAccount))

                    this.userAccount = userAccount;

            } catch (final Exception localException2) {
                localException2.printStackTrace();
            }

        }

        final HashMap localHashMap = this.codeMap;

        // map the server's code text onto a numeric status
        if (!StringUtils.isEmpty(this.code)) {
            Object intResult;
            // For example, a code of "SDK_4" leaves status 0 after BaseResponse, and the lookup
            // here returns 1004. A code missing from the map keeps whatever status BaseResponse
            // gave it.
            intResult = localHashMap.get(this.code);
            if (intResult != null) {
                final int result = (Integer) intResult;
                this.status = result;
            }
        }


        // The check runs after the remapping, so a status that has just been mapped to 200 is also
        // subject to the id and account rule.
        final boolean bl2 = this.checkResult();
        if (bl2) {

            // a success without user id or account is not a success
            String userId = this.userId;
            boolean bool =StringUtils.isEmpty(userId);

            if (bool)

                this.status = 0;


            String userAccount = this.userAccount;
            bool =StringUtils.isEmpty(userAccount);

            if (bool)

                this.status = 0;


        }

    }

    /**
     * Applies the same rule as the end of onComplete: when status is 200 but the user id or the
     * account is empty, status becomes 0.
     */
    private void resetStatusIfIncomplete() {
        if (!checkResult()) {
            return;
        }
        if (StringUtils.isEmpty(userId)) {
            status = 0;
        }
        if (StringUtils.isEmpty(userAccount)) {
            status = 0;
        }
    }

    /**
     * Applies the same code-to-status lookup as onComplete and leaves status unchanged for an
     * empty or unmapped code.
     */
    private void applyMappedStatus() {
        Object intResult;
        if (!StringUtils.isEmpty(code) && (intResult = codeMap.get(code)) != null) {
            status = (Integer) intResult;
        }
    }


}
