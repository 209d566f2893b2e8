package org.wso2.sample.identity.oauth2.grant.test11;

import javax.servlet.http.HttpServletRequest;

import org.apache.oltu.oauth2.common.validators.AbstractValidator;

public class CustomPasswordGrantValidator extends AbstractValidator<HttpServletRequest> {

}
