package org.wso2.sample.identity.oauth2.grant.vloyalty1;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.identity.application.common.model.ClaimMapping;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.dto.OAuth2AccessTokenRespDTO;
import org.wso2.carbon.identity.oauth2.token.OAuthTokenReqMessageContext;
import org.wso2.carbon.identity.oauth2.token.handlers.grant.AuthorizationCodeGrantHandler;

public class VinLoyaltyAuthorizationCodeGrantHandler extends AuthorizationCodeGrantHandler {
    private static Log log = LogFactory.getLog(VinLoyaltyAuthorizationCodeGrantHandler.class);

    public VinLoyaltyAuthorizationCodeGrantHandler() {
    }

    @Override
    public OAuth2AccessTokenRespDTO issue(OAuthTokenReqMessageContext tokReqMsgCtx) throws IdentityOAuth2Exception {
        log.info("Vinloyalty custom generate access token");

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

        log.info("AuthenticatedUser: >>>>> authenticatedSubjectIdentifier: " + tokReqMsgCtx.getAuthorizedUser().getAuthenticatedSubjectIdentifier() +
                ", federatedIdPName: " + tokReqMsgCtx.getAuthorizedUser().getFederatedIdPName() +
                ", isFederatedUser: " + tokReqMsgCtx.getAuthorizedUser().isFederatedUser() +
                ", userAttributesL: " + tokReqMsgCtx.getAuthorizedUser().getUserAttributes() +
                "");

        Map<ClaimMapping, String> userAttributes = tokReqMsgCtx.getAuthorizedUser().getUserAttributes();
        for (ClaimMapping claimMapping : userAttributes.keySet()) {
            log.info("ClaimMapping >>>> defaultValue: " + claimMapping.getDefaultValue() +
                    ", requested: " + claimMapping.isRequested() +
                    " ||| >>> localClaim -> claimUri: " + claimMapping.getLocalClaim().getClaimUri() + ", claimId: " + claimMapping.getLocalClaim().getClaimId() +
                    " ||||| >>> remoteClaim -> claimUri: " + claimMapping.getRemoteClaim().getClaimUri() + ", claimId: " + claimMapping.getRemoteClaim().getClaimId() +
                    " ============== VALUE: " + userAttributes.get(claimMapping) +
                    "");
        }

        return super.issue(tokReqMsgCtx);
    }
}
