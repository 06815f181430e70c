/*
 * Adds an Authorization bearer header to every Feign request. The token comes from ClientService,
 * which fetches a new one only when none is cached or the cached one has expired.
 */
package com.calnelor.tenant.security.client.interceptor;

import com.calnelor.tenant.security.client.service.ClientService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.http.HttpHeaders;

/**
 * 每个feign请求带上client token
 */
public class TenantTokenRequestInterceptor implements RequestInterceptor {
    private final ClientService clientService;

    public TenantTokenRequestInterceptor(ClientService clientService) {
        this.clientService = clientService;
    }

    @Override
    public void apply(RequestTemplate template) {
        // getToken runs once per request and may block while a new token is fetched; the space
        // after Bearer is part of the header format.
        template.header(HttpHeaders.AUTHORIZATION, "Bearer " + clientService.getToken());
    }
}
