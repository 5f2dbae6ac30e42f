/*
 * Sends SDK requests to the server and hands each reply to a response task. execute chooses the
 * base url by whether the request carries a file, appends the request's url path, and sends the
 * params and file through a new com.calnenex.net.RequestSender built on this instance's single
 * HttpRequester. When a result comes back and a task is given, it stores the result on the task
 * and calls the task's onComplete so the response class can parse the body. Each typed send method
 * pairs one request class with the response class that parses its reply, and each one delegates to
 * execute.
 */
package com.calnenex.osdk.api.transport;

import com.calnenex.net.ApiRequest;
import com.calnenex.net.ApiResult;
import com.calnenex.net.ApiTask;
import com.calnenex.osdk.request.GenericRequest;
import com.calnenex.osdk.request.HttpRequester;
import com.calnenex.osdk.request.OrgCheckRequest;
import com.calnenex.osdk.request.RegisterUserRequest;
import com.calnenex.osdk.request.SdkValidateRequest;
import com.calnenex.osdk.request.ValidateUserRequest;
import com.calnenex.osdk.api.response.GenericResponse;
import com.calnenex.osdk.response.UserAccountResponse;
import com.calnenex.osdk.response.UserIdResponse;
import com.calnenex.osdk.response.ValidateTypeResponse;
import com.calnenex.osdk.response.VersionResponse;

 public final class RequestSender {
    ApiConfig config;
    HttpRequester httpRequester = new HttpRequester();

    /**
     * The config reference is kept as given, and its urls are read on every execute call rather
     * than captured here.
     */
    public RequestSender(ApiConfig config) {
        this.config = config;
    }

    private String buildPrimaryUrl(String urlPath) {
        return new StringBuilder(String.valueOf(config.primaryUrl)).append(urlPath).toString();
    }

    private String buildSecondaryUrl(String urlPath) {
        return new StringBuilder(String.valueOf(config.secondaryUrl)).append(urlPath).toString();
    }

    private void sendOrgCheck(
       OrgCheckRequest request, ValidateTypeResponse response) throws Exception {
        this.execute(request, response);
    }

    private void sendValidateUser(
        ValidateUserRequest request, UserAccountResponse response) throws Exception {
        this.execute(request, response);
    }

    private void sendRegisterUser(RegisterUserRequest request, UserIdResponse response) throws Exception {
        this.execute((ApiRequest) request, (ApiTask) response);
    }

    /**
     * 其他请求.
     *
     * @param request
     * @param response
     */
    private void sendGeneric(
        GenericRequest request, GenericResponse response) throws Exception {
        this.execute(request, response);
    }

    private void sendVersionCheck(
      SdkValidateRequest request, VersionResponse response) throws Exception {
        this.execute((ApiRequest) request, (ApiTask) response);
    }

    /**
     * 请求服务端.
     *
     * @param request The request
     * @param task    The task
     */
    public final void execute(ApiRequest request, ApiTask task) throws Exception {
        ApiResult apiResult;
        // The url path is appended to the chosen base url as is. String.valueOf turns a null base
        // url into the text "null" instead of throwing.
        String urlPath = request.getUrlPath();
        // requests carrying files go to the secondary url
        String primaryUrl = request.file == null
            ? new StringBuilder(String.valueOf(config.primaryUrl)).append(urlPath).toString()
            : new StringBuilder(String.valueOf(config.secondaryUrl)).append(urlPath).toString();
        // One HttpRequester is shared by every call, while a new net RequestSender is built around
        // it each time.
        HttpRequester httpRequester = this.httpRequester;
        com.calnenex.net.RequestSender apiClient = new com.calnenex.net.RequestSender(httpRequester);
        // Exceptions from send reach the caller. If send returns null, neither the task's result
        // nor its onComplete is touched.
        if ((apiResult =
            apiClient.engine.send(primaryUrl, request.getParams(), request.file)) != null) {

            // The result must be stored before onComplete runs, because BaseResponse.onComplete
            // reads result.body to fill code, data, msg and mark.
            if (task != null) {
                ApiResult result = apiResult;
                if (result != null) {
                    task.result = result;
                    task.onComplete();

                    return;
                }
                return;

            }
            apiResult.toString();

        }

    }

}
