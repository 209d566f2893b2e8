/*
 * Drives the vinloyalty grant and the authorization-code grant through TokenEndpoint.token and
 * checks each outcome in one of three places: the error fields of the returned map, the
 * USER_DOMAIN and AUTHZ_USER columns stored for the issued token in IDN_OAUTH2_ACCESS_TOKEN, or
 * the records published to a mocked handler on the root logger. The saas system property and the
 * thread-local user store domain are reset in finally blocks, so later tests see the defaults.
 */
package org.wso2.sample.identity.oauth2.grant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.*;
import java.util.*;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.Test;
import org.mockito.Mockito;
import org.wso2.carbon.user.core.util.UserCoreUtil;
import org.wso2.sample.identity.oauth2.grant.host.TokenEndpoint;

/** Each request goes through the stand-in token endpoint, as the README's example does. */
public class VinloyaltyGrantsTest {

    /**
     * The caller's pairs go first and the fixed ones after, and TokenEndpoint keeps the last value
     * of a repeated key, so the grant type, client credentials and scope=loyalty always win.
     */
    private static Map<String, Object> request(String grantType, String... form) throws Exception {
        List<String> params = new ArrayList<>(Arrays.asList(form));
        params.addAll(Arrays.asList("grant_type=" + grantType, "client_id=" + TokenEndpoint.CLIENT_ID,
                "client_secret=" + TokenEndpoint.CLIENT_SECRET, "scope=loyalty"));
        return TokenEndpoint.token(params.toArray(new String[0]));
    }

    private static Handler log() {
        // Attached to the root logger, the mock receives every published record, so verify can
        // match on message text.
        Handler log = Mockito.mock(Handler.class);
        Logger.getLogger("").addHandler(log);
        return log;
    }

    private static String storedUser(Map<String, Object> response) throws Exception {
        try (Connection connection = TokenEndpoint.db.getConnection()) {
            PreparedStatement query = connection.prepareStatement(
                    "SELECT USER_DOMAIN, AUTHZ_USER FROM IDN_OAUTH2_ACCESS_TOKEN WHERE ACCESS_TOKEN = ?");
            query.setObject(1, response.get("access_token"));
            ResultSet row = query.executeQuery();
            // The response map is the failure message, so when no token was issued (access_token
            // is null) the error and description show up.
            assertTrue(response.toString(), row.next());
            // Joins the stored domain and user, e.g. PRIMARY and alice give "PRIMARY/alice".
            return row.getString(1) + "/" + row.getString(2);
        }
    }

    @Test
    public void vinloyaltyGrantIssuesTokenForExistingUser() throws Exception {
        Handler log = log();
        // alice is in the default user list; the assertion value is sent only to check that it
        // never appears in a log message.
        assertEquals("PRIMARY/alice", storedUser(request("vinloyalty", "username=alice", "token=t1", "assertion=s3cret")));
        Mockito.verify(log, Mockito.never()).publish(Mockito.argThat(r -> r.getMessage().contains("s3cret")));
    }

    @Test
    public void validatorRequiresUsernameAndToken() throws Exception {
        Map<String, Object> noToken = request("vinloyalty", "username=alice");
        assertEquals("invalid_request", noToken.get("error"));
        assertEquals("Missing parameters: token", noToken.get("error_description"));
        // A username that is present but empty is reported as missing, just like an absent one.
        Map<String, Object> noUser = request("vinloyalty", "username=", "token=t1");
        assertEquals("Missing parameters: username", noUser.get("error_description"));
    }

    @Test
    public void authorizationCodeGrantIssuesTokenThroughVinLoyaltyHandler() throws Exception {
        Handler log = log();
        // TokenEndpoint first stores an authorization code for alice, so the request only needs
        // the registered callback as redirect_uri.
        Map<String, Object> response = request("authorization_code", "username=alice",
                "redirect_uri=" + TokenEndpoint.CALLBACK, "assertion=s3cret");
        assertEquals("PRIMARY/alice", storedUser(response));
        Mockito.verify(log).publish(Mockito.argThat(r -> r.getMessage().equals("Vinloyalty custom generate access token")));
        // The subject identifier is the user qualified with the super tenant domain.
        Mockito.verify(log).publish(Mockito.argThat(r -> r.getMessage().contains("Identifier: alice@carbon.super")));
        Mockito.verify(log, Mockito.never()).publish(Mockito.argThat(r -> r.getMessage().contains("s3cret")));
    }

    @Test
    public void unknownUserIsRefused() throws Exception {
        // carol is not in the default user list, and the message names her with the super tenant
        // domain added.
        assertEquals("User not exist carol@carbon.super",
                request("vinloyalty", "username=carol", "token=t1").get("error_description"));
    }

    @Test
    public void userOfAnotherTenantIsRefusedUnlessTheAppIsSaas() throws Exception {
        // bob belongs to the example.com tenant while the client is registered in the super
        // tenant, so the grant is refused unless the application is marked SaaS.
        assertEquals("Provided Authorization Grant is invalid",
                request("vinloyalty", "username=bob@example.com", "token=t1").get("error_description"));
        System.setProperty("saas", "true");
        try {
            // The stub reads the saas property on every lookup, so setting it here takes effect;
            // the stored user drops the tenant domain.
            assertEquals("PRIMARY/bob", storedUser(request("vinloyalty", "username=bob@example.com", "token=t1")));
        } finally {
            System.clearProperty("saas");
        }
    }

    @Test
    public void userStoreDomainOfTheThreadIsPutBeforeTheUserName() throws Exception {
        // token runs on the calling thread, so the domain set here is the one the grant handler
        // reads.
        UserCoreUtil.setDomainInThreadLocal("SECONDARY");
        try {
            assertEquals("SECONDARY/alice", storedUser(request("vinloyalty", "username=alice", "token=t1")));
        } finally {
            UserCoreUtil.setDomainInThreadLocal(null);
        }
    }
}
