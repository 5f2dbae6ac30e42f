package com.calnenex.osdk.api.response;

import com.calnenex.net.TaskContext;
import com.calnenex.osdk.response.BaseResponse;

/**
 * The reply envelope alone, for requests without a reply class of their own.
 */
public final class GenericResponse extends BaseResponse {
    public GenericResponse(TaskContext context) {
        super(context);
    }
}
