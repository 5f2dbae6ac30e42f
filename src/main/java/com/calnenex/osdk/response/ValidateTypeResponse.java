/*
 * Parses the reply to the org check request and keeps the "Validate_Type" value from the nested
 * data text. It stays "" when data is empty or the lookup throws.
 */
package com.calnenex.osdk.response;

import com.calnenex.net.TaskContext;
import com.calnenex.net.util.StringUtils;

  public final class ValidateTypeResponse extends BaseResponse {
    public String validateType = "";

    public ValidateTypeResponse(final TaskContext context) {
        super(context);
    }

    private String getValidateType() {
        return this.validateType;
    }

    @Override
    public final void onComplete() {
        super.onComplete();
        boolean isEmpty = false;
        isEmpty = StringUtils.isEmpty(this.data);
        if (isEmpty) return;
        try {
            // The looked-up value is assigned without an emptiness check once data is non-empty.
            final String validateType = this.requestData("Validate_Type", this.data);
            this.validateType = validateType;
        } catch (final Exception localException) {
            localException.printStackTrace();
            return;
        }
    }
}
