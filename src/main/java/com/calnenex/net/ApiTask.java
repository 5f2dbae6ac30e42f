/*
 * Subclasses get a request's ApiResult in the result field and react to it in onComplete.
 * RequestSender sets the field and calls onComplete directly, and requestData forwards a URL and
 * method to the TaskContext fixed at construction.
 */
package com.calnenex.net;

import com.calnenex.net.util.TextCheck;

/**
 * Holds the outcome of one request and reports it through onComplete.
 */
public abstract class ApiTask
{
    public ApiResult       result;
    private TaskContext client;

    private boolean isSuccess()
    {
        return result != null && result.code == 200;
    }

    public abstract boolean checkResult();

    public ApiTask(TaskContext client)
    {
        this.client = client;
    }

    /**
     * A null result is ignored: the earlier result stays and onComplete is not called.
     */
    private void setResult(ApiResult result) throws Exception
    {
        if (result != null) {
            this.result = result;
            onComplete();
        }
    }

    public final String requestData(String url, String method) throws Exception
    {
        return client.request(url, method);
    }

    private ApiResult getResult()
    {
        return result;
    }

    public abstract void onComplete();
    
    /**
     * Returns 0 until a result has been set, and the result's code after that.
     */
    public int getStatusCode()
    {
        if (result == null)
            return 0;
        else
            return result.code ;
    }

    /**
     * Gives "[ Name::" plus the result text and " ]"; a subclass T with no result prints "[
     * T::[Result null] ]".
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        String className = getClass().getSimpleName();

        StringBuilder temp = new StringBuilder();
        temp.append("[ ");
        temp.append(className + "::");
        builder.append(temp.toString());
        builder.append(getResultText());
        builder.append(" ]");

        return builder.toString();
    }

    private String getResultText()
    {
        if (result == null) {
            return "[Result null]";
        }
        return result.toString();
    }

    private static boolean encodeValue(String value)
    {
        return TextCheck.check(value);
    }
}
