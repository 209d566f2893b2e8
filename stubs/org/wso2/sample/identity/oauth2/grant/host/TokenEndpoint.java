/*
 * Stand-in for WSO2 Identity Server: its token endpoint (and /authorize) around the server's own libraries, with its
 * database, one OAuth client, user store (-Dusers) and application registry (-Dsaas).
 */
package org.wso2.sample.identity.oauth2.grant.host;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.*;
import java.util.stream.*;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.http.HttpServletRequest;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.h2.jdbcx.JdbcDataSource;
import org.json.JSONObject;
import org.mockito.Mockito;
import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticatedUser;
import org.wso2.carbon.identity.application.common.model.LocalAndOutboundAuthenticationConfig;
import org.wso2.carbon.identity.application.common.model.ServiceProvider;
import org.wso2.carbon.identity.application.mgt.ApplicationManagementService;
import org.wso2.carbon.identity.core.util.IdentityTenantUtil;
import org.wso2.carbon.identity.oauth.internal.OAuthComponentServiceHolder;
import org.wso2.carbon.identity.oauth2.OAuth2Service;
import org.wso2.carbon.identity.oauth2.bean.OAuthClientAuthnContext;
import org.wso2.carbon.identity.oauth2.dao.OAuthTokenPersistenceFactory;
import org.wso2.carbon.identity.oauth2.dto.OAuth2AccessTokenReqDTO;
import org.wso2.carbon.identity.oauth2.dto.OAuth2AccessTokenRespDTO;
import org.wso2.carbon.identity.oauth2.internal.OAuth2ServiceComponentHolder;
import org.wso2.carbon.identity.oauth2.model.AuthzCodeDO;
import org.wso2.carbon.identity.oauth2.model.CarbonOAuthTokenRequest;
import org.wso2.carbon.identity.oauth2.util.OAuth2Util;
import org.wso2.carbon.user.api.RealmConfiguration;
import org.wso2.carbon.user.core.UserRealm;
import org.wso2.carbon.user.core.UserStoreManager;
import org.wso2.carbon.user.core.service.RealmService;
import org.wso2.carbon.user.core.tenant.TenantManager;
import org.wso2.carbon.utils.multitenancy.MultitenantConstants;
import org.wso2.carbon.utils.multitenancy.MultitenantUtils;

public class TokenEndpoint implements InitialContextFactory {
    public static final String CLIENT_ID = "vinloyalty-client", CLIENT_SECRET = "vinloyalty-secret";
    public static final String CALLBACK = "http://localhost/callback";
    private static final String SUPER = MultitenantConstants.SUPER_TENANT_DOMAIN_NAME;
    private static final int SUPER_ID = MultitenantConstants.SUPER_TENANT_ID;
    public static JdbcDataSource db;

    /** Takes the request as key=value arguments; exits, as the host leaves a thread running. */
    public static void main(String[] args) {
        int status = 2;
        try {
            Map<String, Object> response = token(args);
            System.out.println(new JSONObject(response));
            status = response.containsKey("access_token") ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(status);
        }
    }

    /** Answers one token request, given as its form parameters (key=value). */
    public static synchronized Map<String, Object> token(String... form) throws Exception {
        start();
        Map<String, Object> response = new LinkedHashMap<>();
        PrivilegedCarbonContext.startTenantFlow();
        try {
            PrivilegedCarbonContext context = PrivilegedCarbonContext.getThreadLocalCarbonContext();
            context.setTenantDomain(SUPER);
            context.setTenantId(SUPER_ID);
            context.setUserRealm((UserRealm) host(SUPER_ID));
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : form) {
                // Values are kept exactly as written, with no URL decoding, unlike a servlet
                // container, which decodes form parameters.
                params.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
            }
            if ("authorization_code".equals(params.get("grant_type"))) {
                params.put("code", authorize(params.get("username"), params.get("scope")));
            }
            CarbonOAuthTokenRequest request = new CarbonOAuthTokenRequest(servletRequest(params));
            OAuthClientAuthnContext clientAuthn = new OAuthClientAuthnContext();
            clientAuthn.setClientId(request.getClientId());
            clientAuthn.setAuthenticated(OAuth2Util.authenticateClient(request.getClientId(), request.getClientSecret()));
            OAuth2AccessTokenReqDTO tokenReq = new OAuth2AccessTokenReqDTO();
            tokenReq.setClientId(request.getClientId());
            tokenReq.setGrantType(request.getGrantType());
            tokenReq.setScope(request.getScopes().toArray(new String[0]));
            tokenReq.setCallbackURI(request.getRedirectURI());
            tokenReq.setAuthorizationCode(request.getCode());
            tokenReq.setAssertion(request.getAssertion());
            tokenReq.setTenantDomain(SUPER);
            tokenReq.setRequestParameters(request.getRequestParameters());
            tokenReq.setoAuthClientAuthnContext(clientAuthn);
            OAuth2AccessTokenRespDTO answer = new OAuth2Service().issueAccessToken(tokenReq);
            if (answer.isError()) {
                response.put("error", answer.getErrorCode());
                response.put("error_description", answer.getErrorMsg());
            } else {
                response.put("access_token", answer.getAccessToken());
                response.put("token_type", "Bearer");
                response.put("expires_in", answer.getExpiresIn());
            }
        } catch (OAuthProblemException e) {
            response.put("error", e.getError());
            response.put("error_description", e.getDescription());
        } finally {
            PrivilegedCarbonContext.endTenantFlow();
        }
        return response;
    }

    /** The server's /authorize for a signed-in user: stores a code for the client. */
    private static String authorize(String username, String scope) throws Exception {
        if (username == null || !users().contains(qualified(username))) {
            throw OAuthProblemException.error("access_denied").description("User not exist " + username);
        }
        AuthenticatedUser user = OAuth2Util.getUserFromUserName(username);
        user.setAuthenticatedSubjectIdentifier(user.toString());
        String code = UUID.randomUUID().toString();
        OAuthTokenPersistenceFactory.getInstance().getAuthorizationCodeDAO().insertAuthorizationCode(code, CLIENT_ID,
                CALLBACK, new AuthzCodeDO(user, OAuth2Util.buildScopeArray(scope), new Timestamp(System.currentTimeMillis()),
                        600000, CALLBACK, CLIENT_ID, code, UUID.randomUUID().toString()));
        return code;
    }

    private static HttpServletRequest servletRequest(Map<String, String> params) {
        Enumeration<String> names = Collections.enumeration(params.keySet());
        // Only the five methods below are answered; any other request method, such as getHeader,
        // returns null here, and one with a primitive return type fails because a proxy cannot
        // return null for it.
        return (HttpServletRequest) proxy((self, method, args) -> {
            switch (method.getName()) {
                case "getMethod": return "POST";
                case "getContentType": return "application/x-www-form-urlencoded";
                case "getParameterNames": return names;
                case "getParameter": return params.get(args[0]);
                case "getParameterValues": return params.containsKey(args[0]) ? new String[]{params.get(args[0])} : null;
                default: return null;
            }
        }, HttpServletRequest.class);
    }

    private static synchronized void start() throws Exception {
        if (db != null) {
            return;
        }
        System.setProperty("carbon.home", new File("stubs").getAbsolutePath());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TokenEndpoint.class.getName());
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:identity;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("RUNSCRIPT FROM "
                    + "'target/is/features/org.wso2.carbon.identity.core.server_5.25.77/dbscripts/h2.sql'");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO IDN_OAUTH_CONSUMER_APPS (CONSUMER_KEY, "
                    + "CONSUMER_SECRET, USERNAME, TENANT_ID, USER_DOMAIN, APP_NAME, OAUTH_VERSION, CALLBACK_URL, "
                    + "GRANT_TYPES, APP_STATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            Object[] values = {CLIENT_ID, CLIENT_SECRET, "admin", SUPER_ID, "PRIMARY",
                    "vinloyalty", "OAuth-2.0", CALLBACK, "authorization_code vinloyalty", "ACTIVE"};
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i + 1, values[i]);
            }
            insert.executeUpdate();
        }
        db = dataSource;
        RealmService realmService = (RealmService) host(SUPER_ID);
        IdentityTenantUtil.setRealmService(realmService);
        OAuthComponentServiceHolder.getInstance().setRealmService(realmService);
        OAuth2ServiceComponentHolder.setApplicationMgtService(Mockito.mock(ApplicationManagementService.class, call -> {
            if (!call.getMethod().getName().equals("getServiceProviderByClientId")) {
                return Mockito.RETURNS_DEFAULTS.answer(call);
            }
            ServiceProvider serviceProvider = new ServiceProvider();
            // The service provider is built anew on each call with only the SaaS flag, from the
            // saas property, and an empty authentication config; every other
            // ApplicationManagementService method gets Mockito's default answers.
            serviceProvider.setSaasApp(Boolean.getBoolean("saas"));
            serviceProvider.setLocalAndOutBoundAuthenticationConfig(new LocalAndOutboundAuthenticationConfig());
            return serviceProvider;
        }));
    }

    /** JNDI: every lookup answers the identity database. */
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        // Every lookup returns the H2 data source whatever the name, and other Context methods
        // return null, whereas a JNDI context throws NameNotFoundException for a name that is not
        // bound.
        return (Context) proxy((self, method, args) -> method.getName().equals("lookup") ? db : null, Context.class);
    }

    /** Realm service, tenant manager, user realm and user store of one tenant. */
    private static Object host(int tenantId) {
        return proxy((self, method, args) -> {
            switch (method.getName()) {
                case "getTenantUserRealm": return host((Integer) args[0]);
                case "getTenantId": return domains().indexOf(args[0]) == 0 ? SUPER_ID : domains().indexOf(args[0]);
                case "getDomain": return domain((Integer) args[0]);
                case "isExistingUser": return users().contains(args[0] + "@" + domain(tenantId));
                case "getRealmConfiguration": case "getBootstrapRealmConfiguration": return new RealmConfiguration();
                default: return method.getReturnType().isInstance(self) ? self : null;
            }
        }, RealmService.class, TenantManager.class, UserRealm.class, UserStoreManager.class);
    }

    private static List<String> users() {
        return Stream.of(System.getProperty("users", "alice,bob@example.com").split(","))
                .map(TokenEndpoint::qualified).collect(Collectors.toList());
    }

    private static String qualified(String username) {
        return MultitenantUtils.getTenantAwareUsername(username) + "@" + MultitenantUtils.getTenantDomain(username);
    }

    private static List<String> domains() {
        return Stream.concat(Stream.of(SUPER), users().stream().map(MultitenantUtils::getTenantDomain))
                .distinct().collect(Collectors.toList());
    }

    private static String domain(int tenantId) {
        return tenantId == SUPER_ID ? SUPER : domains().get(tenantId);
    }

    private static Object proxy(InvocationHandler handler, Class<?>... types) {
        return Proxy.newProxyInstance(TokenEndpoint.class.getClassLoader(), types, handler);
    }
}
