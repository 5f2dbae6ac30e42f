/*
 * Sends an ApiRequest through HttpEngine and delivers a non-null result to the task.
 */
package com.calnenex.net;

public final class RequestSender
{
    public HttpEngine engine;

    public RequestSender(HttpEngine engine)
    {
        this.engine = engine;
    }

    /**
     * A null result or a null task means onComplete is not called. The url argument, not
     * getUrlPath, is what goes to the engine.
     */
    private void sendRequest(String url, ApiRequest request, ApiTask task)
            throws Exception
    {
        ApiResult result = engine.send(url, request.getParams(), request.file);
        if (result != null) {
            if (task != null) {
                task.result = result;
                task.onComplete();
                return;
            }
            result.toString();
        }
    }
}
