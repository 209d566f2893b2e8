package org.wso2.identity.oauth2.grant.vinloyalty;

import javax.servlet.http.HttpServletRequest;

import org.apache.oltu.oauth2.common.validators.AbstractValidator;

public class VinloyaltyCustomGrantValidator extends AbstractValidator<HttpServletRequest> {
    public VinloyaltyCustomGrantValidator() {
        requiredParams.add("username");
        requiredParams.add("token");
    }
}
