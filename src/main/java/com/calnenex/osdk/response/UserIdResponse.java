/*
 * Parses the reply to a user registration request. After the base parsing, it reads the user id
 * from the nested data text. It then maps the code string to a numeric status through a
 * per-instance table. Unlike UserAccountResponse, it does not lower a 200 status when the id is
 * missing.
 */
package com.calnenex.osdk.response;

import com.calnenex.net.TaskContext;
import com.calnenex.net.util.StringUtils;
import java.util.HashMap;

 public final class UserIdResponse extends BaseResponse {

    /**
     * Stays null until onComplete reads it from a non-empty data value.
     */
    private String userId;

    /**
     * The table has no entries for SDK_0 or SDK_7. Such codes keep the status that BaseResponse
     * left, which is 0 for non-numeric text.
     */
    public final HashMap codeMap;
    public static final int CODE_OK = 200;
    public static final int CODE_ZERO = 0;

    public static final int CODE_SDK_6 = 1006;
    public static final int CODE_SDK_1 = 1001;
    public static final int CODE_SDK_4 = 1004;
    public static final int CODE_SDK_5 = 1005;
    public static final int CODE_SDK_8 = 1008;


    /**
     * Maps "200" to 200, "0" to 0, and SDK_6, SDK_1, SDK_4, SDK_5 and SDK_8 to 1006, 1001, 1004,
     * 1005 and 1008.
     */
    private static HashMap buildCodeMap() {
        final HashMap localHashMap = new HashMap();
        final String key2 = "200";
        final int value2 = CODE_OK;
        Integer localInteger = value2;
        localHashMap.put(key2, localInteger);
        final String key1 = "0";
        final Integer n = CODE_ZERO;
        localHashMap.put(key1, n);
        final String key3 = "SDK_6";
        final Integer n3 = CODE_SDK_6;
        localHashMap.put(key3, n3);
        final String key4 = "SDK_1";
        final Integer n4 = CODE_SDK_1;
        localHashMap.put(key4, n4);
        final String key5 = "SDK_4";
        final Integer n5 = CODE_SDK_4;
        localHashMap.put(key5, n5);
        final String key6 = "SDK_5";
        final Integer n6 = CODE_SDK_5;
        localHashMap.put(key6, n6);
        final String key7 = "SDK_8";
        final Integer n7 = CODE_SDK_8;
        localHashMap.put(key7, n7);
        return localHashMap;
    }

    public UserIdResponse(TaskContext context) {
        super(context);
        codeMap = UserIdResponse.buildCodeMap();
    }

    private String getUserId() {
        return this.userId;
    }

    @Override
    public final String toString() {
        String localString1 = super.toString();
        StringBuilder localStringBuilder = new StringBuilder().append(localString1)
                .append("==[");
        Class<? extends UserIdResponse> localClass = getClass();
        String localString2 = localClass.getSimpleName();
        localString2 = localString2 + " "
                + "user_id" + ":";
        String str2 = this.userId;
        localString2 = localString2 + str2 + "]";
        return localStringBuilder.append(localString2).toString();
    }

    @Override
    public final void onComplete() {
        super.onComplete();

        try {
            final String data = this.data;

            boolean bool = StringUtils.isEmpty(data);
            if (!bool) {
                // The value is assigned without an emptiness check, so whatever requestData
                // returns for "user_id" replaces the field.
                final String userId = this.requestData("user_id", this.data);

                this.userId = userId;
            }

        } catch (final Exception localException) {
            localException.printStackTrace();

        }

        // For example, a code of "SDK_5" parses to no integer in BaseResponse, and the lookup here
        // sets status to 1005.
        final HashMap localHashMap = this.codeMap;
        Object intResult;
        int result;

       // map the server's code text onto a numeric status
       if (!StringUtils.isEmpty(this.code))
       {
            intResult = localHashMap.get(this.code);
            if (intResult != null) {
                result = (Integer) intResult;
               this.status = result;
            }
        }
    }

    /**
     * Performs the same lookup as the end of onComplete: a non-empty, mapped code replaces status,
     * and anything else leaves it.
     */
    private void applyMappedStatus() {
        if (!StringUtils.isEmpty(this.code)) {
            Object intResult;
            int result;
            intResult = codeMap.get(this.code);
            if (intResult != null) {
                result = (Integer) intResult;
                this.status = result;
            }
        }
    }

}
