/*
 * Obtains an OAuth client_credentials token from the configured token URL and keeps it in memory
 * until its reported lifetime ends, then fetches another. getToken is the only entry point. token
 * and expiresAt are the shared state, guarded by that method's lock.
 */
package com.calnelor.tenant.security.client.service;

import com.calnelor.tenant.security.client.support.OauthClientProperties;

import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * 以client_credentials方式获取并缓存client token, 过期后重新获取
 */
public class ClientService {
    private final RestTemplate restTemplate;
    private final OauthClientProperties oauthClientProperties;
    private String token;
    private long expiresAt;

    public ClientService(RestTemplate restTemplate, OauthClientProperties oauthClientProperties) {
        this.restTemplate = restTemplate;
        this.oauthClientProperties = oauthClientProperties;
    }

    /**
     * Synchronized so that concurrent callers facing an empty or expired cache cause one fetch,
     * and then all of them read the same token.
     */
    public synchronized String getToken() {
        if (token == null || System.currentTimeMillis() >= expiresAt) {
            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("grant_type", "client_credentials");
            form.add("client_id", oauthClientProperties.getClientId());
            form.add("client_secret", oauthClientProperties.getClientSecret());
            // The multi-value map is sent as a URL-encoded form, e.g.
            // grant_type=client_credentials&client_id=app&client_secret=secret as the test
            // records.
            Map<?, ?> answer = restTemplate.postForObject(oauthClientProperties.getTokenUrl(), form, Map.class);
            token = (String) answer.get("access_token");
            // expires_in is in seconds, so 3600 puts expiresAt 3,600,000 ms after the answer
            // arrived; the first call at or past that instant fetches again.
            expiresAt = System.currentTimeMillis() + ((Number) answer.get("expires_in")).longValue() * 1000;
        }
        return token;
    }
}
