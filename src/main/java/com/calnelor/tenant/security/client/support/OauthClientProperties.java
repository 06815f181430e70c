/*
 * Holds the token endpoint and client credentials bound from properties under
 * xforce.tenant.security.client. ClientService reads them each time it fetches a token.
 */
package com.calnelor.tenant.security.client.support;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 获取client token的OAuth客户端配置
 */
@ConfigurationProperties(prefix = "xforce.tenant.security.client")
public class OauthClientProperties {
    /**
     * Bound from token-url, client-id and client-secret by relaxed binding; each stays null until
     * set.
     */
    private String tokenUrl;
    private String clientId;
    private String clientSecret;

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
