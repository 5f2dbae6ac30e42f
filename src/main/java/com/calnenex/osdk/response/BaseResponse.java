/*
 * Parses the common reply fields shared by every SDK response. After RequestSender stores the raw
 * result, onComplete pulls code, data, msg and mark out of the body, one key at a time. It also
 * tries to turn code into the numeric status that checkResult tests against 200. Subclasses call
 * super.onComplete first and then read their own values from the data text or remap code.
 */
package com.calnenex.osdk.response;

import com.calnenex.net.ApiTask;
import com.calnenex.net.TaskContext;
import com.calnenex.net.util.MessageUtils;
import com.calnenex.net.util.StringUtils;

public class BaseResponse extends ApiTask {

    /**
     * The constant CODE_KEY.
     */
    public static final String CODE_KEY = "code";
    /**
     * The constant DATA_KEY.
     */
    public static final String DATA_KEY = "data";
    /**
     * The constant MSG_KEY.
     */
    public static final String MSG_KEY = "msg";

    /**
     * The constant MARK_KEY.
     */

    public static final String MARK_KEY = "mark";

    protected String code;
    protected String data;
    protected String msg;
    protected String mark;

    /**
     * Stays 0 unless the code text parses as an integer, or a subclass sets it.
     */
    public int status = 0;

    /**
     * Returns the raw code text, not a boolean. It may be null when the body had no code.
     */
    public final String isSuccess() {
        return code;
    }

    private String getResult() {
        return data;
    }

    private String getResultText() {
        return msg;
    }

    private String getMark() {
        return mark;
    }


    public BaseResponse(TaskContext context) {
        super(context);
    }

    @Override
    public void onComplete() {
        // result is set by RequestSender.execute just before it calls this method.
        String data2 = result.body;

        // Each key gets its own try block, so a missing or unreadable key leaves only that field
        // at its prior value and the other keys are still read.
        try {
            String data = requestData(DATA_KEY, data2);
            if (!StringUtils.isEmpty(data)) {
                this.data = data;
            }
        } catch (Exception localException) {
        }

        try {
            String code = requestData(CODE_KEY, data2);
            if (!StringUtils.isEmpty(code)) {
                int intCode = 0;
                // code is stored before parsing. A code such as "SDK_6" makes parseInt throw, so
                // code keeps "SDK_6" while status stays 0, which lets the subclass code maps
                // translate it.
                this.code = code;
                intCode = Integer.parseInt(this.code);
                status = intCode;


            }
        } catch (Exception localException) {
        }



        try {
            String msg = requestData(MSG_KEY, data2);
            if (!StringUtils.isEmpty(msg)) {
                // The message is stored only after MessageUtils.normalizeMessage has processed it.
                String normalize = MessageUtils.normalizeMessage(msg);
                this.msg = normalize;
            }
        } catch (Exception localException) {
        }

        try {
            String mark = requestData(MARK_KEY, data2);
            if (!StringUtils.isEmpty(mark)) {
                this.mark = mark;
            }
        } catch (Exception localException) {
        }

    }


    @Override
    public String toString(){
        String str1 = getClass().getSimpleName();
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("[ ");
        localStringBuilder.append(str1 + "::");
        localStringBuilder.append(" code:" + code + ",");
        localStringBuilder.append(" data:" + data + ",");
        localStringBuilder.append(" msg:" + msg + ",");
        localStringBuilder.append(" mark:" + mark);
        localStringBuilder.append(" ]");
        String localStringBuilder2 = localStringBuilder.toString();
        return  localStringBuilder2;

    }
    /**
     * Success means exactly status 200. A body whose code is "200" passes, while a non-numeric
     * code fails unless a subclass maps it to 200.
     */
    @Override
    public boolean checkResult() {
        boolean isSuccess = false;
        int code = status;
        isSuccess =  code == 200 ? true : false;
        return isSuccess;
    }



}
