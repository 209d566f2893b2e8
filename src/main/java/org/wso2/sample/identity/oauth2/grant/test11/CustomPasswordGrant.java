package org.wso2.sample.identity.oauth2.grant.test11;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticatedUser;
import org.wso2.carbon.identity.application.common.IdentityApplicationManagementException;
import org.wso2.carbon.identity.application.common.model.ServiceProvider;
import org.wso2.carbon.identity.base.IdentityRuntimeException;
import org.wso2.carbon.identity.core.util.IdentityTenantUtil;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.dto.OAuth2AccessTokenReqDTO;
import org.wso2.carbon.identity.oauth2.internal.OAuth2ServiceComponentHolder;
import org.wso2.carbon.identity.oauth2.model.RequestParameter;
import org.wso2.carbon.identity.oauth2.token.OAuthTokenReqMessageContext;
import org.wso2.carbon.identity.oauth2.token.handlers.grant.AbstractAuthorizationGrantHandler;
import org.wso2.carbon.identity.oauth2.util.OAuth2Util;
import org.wso2.carbon.user.api.UserStoreException;
import org.wso2.carbon.user.api.UserStoreManager;
import org.wso2.carbon.user.core.util.UserCoreUtil;
import org.wso2.carbon.utils.multitenancy.MultitenantUtils;

public class CustomPasswordGrant extends AbstractAuthorizationGrantHandler {

    private static Log log = LogFactory.getLog(CustomPasswordGrant.class);
    private static final String DEFAULT_SP_NAME = "default";
    public static final String USERNAME_GRANT_PARAM = "username";
    public static final String PASSWORD_GRANT_PARAM = "password";
    public static final String TOKEN_GRANT_PARAM = "token";

    @Override
    public boolean validateGrant(OAuthTokenReqMessageContext tokReqMsgCtx) throws IdentityOAuth2Exception {
        log.info("OAuthTokenReqMessageContext >>> scope: " + tokReqMsgCtx.getScope() +
                ", tenantID: " + tokReqMsgCtx.getTenantID() +
                ", validityPeriod: " + tokReqMsgCtx.getValidityPeriod() +
                ", refreshTokenvalidityPeriod: " + tokReqMsgCtx.getRefreshTokenvalidityPeriod() +
                ", accessTokenIssuedTime: " + tokReqMsgCtx.getAccessTokenIssuedTime() +
                ", refreshTokenIssuedTime: " + tokReqMsgCtx.getRefreshTokenIssuedTime() + "");

        // Secrets and credentials are masked in the log output.
        log.info("OAuth2AccessTokenReqDTO: >>>>>>>>>>>> clientId: " + tokReqMsgCtx.getOauth2AccessTokenReqDTO().getClientId() +
                ", clientSecret: " + "****" +
                ", grantType: " + tokReqMsgCtx.getOauth2AccessTokenReqDTO().getGrantType() +
                ", scope: " + tokReqMsgCtx.getOauth2AccessTokenReqDTO().getScope() +
                ", authorizationCode: " + "****" +
                ", callbackURI: " + tokReqMsgCtx.getOauth2AccessTokenReqDTO().getCallbackURI() +
                ", resourceOwnerUsername: " + tokReqMsgCtx.getOauth2AccessTokenReqDTO().getResourceOwnerUsername() +
                ", resourceOwnerPassword: " + "****" +
                ", refreshToken: " + "****" +
                ", assertion: " + "****" +
                ", clientAssertionType: " + tokReqMsgCtx.getOauth2AccessTokenReqDTO().getClientAssertionType() +
                ", clientAssertion: " + "****" +
                ", tenantDomain: " + tokReqMsgCtx.getOauth2AccessTokenReqDTO().getTenantDomain() +
                ", windows_token: " + "****" +
                ", pkceCodeVerifier: " + "****" +
                ", requestParameters: " + tokReqMsgCtx.getOauth2AccessTokenReqDTO().getRequestParameters() + "");

        for (int i =0; i < tokReqMsgCtx.getOauth2AccessTokenReqDTO().getRequestParameters().length; i++) {
            log.info("OAuth2AccessTokenReqDTO >>> getRequestParameters >>> key: " + tokReqMsgCtx.getOauth2AccessTokenReqDTO().getRequestParameters()[i].getKey()
                    + ", value: " + tokReqMsgCtx.getOauth2AccessTokenReqDTO().getRequestParameters()[i].getValue() + "");
        }
        String username = "";
        String token = "";

        final RequestParameter[] parameters = tokReqMsgCtx.getOauth2AccessTokenReqDTO().getRequestParameters();
        for (RequestParameter parameter : parameters) {
            if (USERNAME_GRANT_PARAM.equals(parameter.getKey())) {
                if(parameter.getValue() != null && parameter.getValue().length > 0) {
                    username = parameter.getValue()[0];
                }
            }
            if (TOKEN_GRANT_PARAM.equals(parameter.getKey())) {
                if(parameter.getValue() != null && parameter.getValue().length > 0) {
                    token = parameter.getValue()[0];
                }
            }
        }

        log.info("Token: " + (token.isEmpty() ? "<missing>" : "<present>"));

        tokReqMsgCtx.getOauth2AccessTokenReqDTO().setResourceOwnerUsername(username);

        if (!super.validateGrant(tokReqMsgCtx)) {
            return false;
        }

        OAuth2AccessTokenReqDTO tokenReq = tokReqMsgCtx.getOauth2AccessTokenReqDTO();
        String userName = tokenReq.getResourceOwnerUsername();
        String tenantDomainOfUser = MultitenantUtils.getTenantDomain(userName);
        String clientId = tokenReq.getClientId();
        String tenantDomainOfApp = tokenReq.getTenantDomain();
        ServiceProvider serviceProvider = null;
        try {
            serviceProvider = OAuth2ServiceComponentHolder.getApplicationMgtService().
                    getServiceProviderByClientId(clientId, "oauth2", tenantDomainOfApp);
        } catch (IdentityApplicationManagementException e) {
            throw new IdentityOAuth2Exception("Error occurred while retrieving OAuth2 application data for client id " +
                    clientId, e);
        }

        if(!serviceProvider.isSaasApp()) {
            if (!tenantDomainOfUser.equals(tenantDomainOfApp)) {
                log.info("Non-SaaS service provider tenant domain is not same as user tenant domain; " +
                        tenantDomainOfApp + " != " + tenantDomainOfUser);
                //SaaS apps should be available to users who are registered in other tenants
                return false;
            }
        }

        // set user tenant domain to be as user tenant
        String userNameWithoutDomain = MultitenantUtils.getTenantAwareUsername(userName);
        userName = userNameWithoutDomain + "@" + tenantDomainOfUser;

        log.info("tenantAwareUserName: " + userNameWithoutDomain);

        UserStoreManager userStoreManager = null;
        try {
            // Only checks that the user's tenant is valid
            IdentityTenantUtil.getTenantIdOfUser(userName);
        } catch (IdentityRuntimeException e) {
            String errorMsg = "Token request with Password Grant Type for an invalid tenant : " +
                    MultitenantUtils.getTenantDomain(userName);
            log.error(errorMsg);
            return false;
        }

        boolean authStatus = false;

        try {
            userStoreManager = IdentityTenantUtil.getRealmService()
                    .getTenantUserRealm(IdentityTenantUtil.getTenantIdOfUser(userName)).getUserStoreManager();
            authStatus = userStoreManager.isExistingUser(userNameWithoutDomain);

            if (log.isDebugEnabled()) {
                log.debug("Token request with Password Grant Type received. Username : " + userName +
                        "Scope : " + OAuth2Util.buildScopeString(tokenReq.getScope()) +
                        ", Authentication State : " + authStatus);
            }

        } catch (UserStoreException e) {

            throw new IdentityOAuth2Exception(e.getMessage(), e);
        }

        if (authStatus) {
            if(!userName.contains("/")){
                if(StringUtils.isNotBlank(UserCoreUtil.getDomainFromThreadLocal())){
                    userName = UserCoreUtil.getDomainFromThreadLocal() + "/" + userName;
                }
            }
            log.info("username: " + userName);
            AuthenticatedUser user = OAuth2Util.getUserFromUserName(userName);
            user.setAuthenticatedSubjectIdentifier(user.toString());
            tokReqMsgCtx.setAuthorizedUser(user);
            tokReqMsgCtx.setScope(tokenReq.getScope());

            log.info("AuthenticatedUser: >>>>> authenticatedSubjectIdentifier: " + tokReqMsgCtx.getAuthorizedUser().getAuthenticatedSubjectIdentifier() +
                    ", federatedIdPName: " + tokReqMsgCtx.getAuthorizedUser().getFederatedIdPName() +
                    ", isFederatedUser: " + tokReqMsgCtx.getAuthorizedUser().isFederatedUser() +
                    ", userAttributesL: " + tokReqMsgCtx.getAuthorizedUser().getUserAttributes() +
                    "");

            return authStatus;
        } else {
            throw new IdentityOAuth2Exception("User not exist " + userName);
        }
    }
}
