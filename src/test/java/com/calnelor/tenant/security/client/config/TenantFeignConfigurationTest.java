/*
 * Boots a Spring context with a Feign client pointed at one MockWebServer and a token endpoint on
 * another, then checks what goes over the wire. It covers one cached bearer token shared by calls
 * and no token when auth is off. It also covers forwarding of the current request's user-context
 * header and JSON error answers mapped to TenantFeignException, with other errors left as
 * FeignException. Finally it checks one-based paging under a renamed page parameter and a custom
 * date format. Both servers are static and shared by all tests, so each test drains or counts
 * requests itself.
 */
package com.calnelor.tenant.security.client.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnelor.tenant.core.exception.TenantFeignException;
import com.calnelor.tenant.security.client.interceptor.UserContextFeignInterceptor;

import feign.FeignException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.FeignFormatterRegistrar;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The page-parameter and one-indexed settings are what the Pageable test expects to see in
 * outgoing requests.
 */
@SpringBootTest(classes = TenantFeignConfigurationTest.Application.class, webEnvironment = SpringBootTest.WebEnvironment.NONE,
        properties = {"spring.data.web.pageable.page-parameter=p", "spring.data.web.pageable.one-indexed-parameters=true"})
class TenantFeignConfigurationTest {
    // Static so the static property source below can read their URLs before the context starts.
    static final MockWebServer tokenServer = new MockWebServer();
    static final MockWebServer service = new MockWebServer();

    @Autowired
    ServiceClient client;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = ServiceClient.class)
    static class Application {
        /**
         * Registered for Feign's parameter formatting, it makes LocalDate request parameters go
         * out as basic ISO dates in yyyyMMdd form.
         */
        @Bean
        FeignFormatterRegistrar dateFormatter() {
            return registry -> registry.addConverter(LocalDate.class, String.class, date -> date.format(DateTimeFormatter.BASIC_ISO_DATE));
        }
    }

    // Resolved to the service mock through service.url, which the property source sets.
    @FeignClient(name = "service", url = "${service.url}")
    interface ServiceClient {
        @GetMapping("/users")
        Page<String> users(Pageable pageable);

        @GetMapping("/users/{name}")
        String user(@PathVariable("name") String name);

        @GetMapping("/since")
        String since(@RequestParam("date") LocalDate date);
    }

    // The token mock answers every request with token t1, valid for 3600 seconds, whatever the
    // path or credentials; the client properties point at it.
    @DynamicPropertySource
    static void urls(DynamicPropertyRegistry registry) {
        tokenServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return json(200, "{\"access_token\":\"t1\",\"token_type\":\"bearer\",\"expires_in\":3600}");
            }
        });
        registry.add("xforce.tenant.security.client.token-url", () -> tokenServer.url("/oauth/token").toString());
        registry.add("xforce.tenant.security.client.client-id", () -> "app");
        registry.add("xforce.tenant.security.client.client-secret", () -> "secret");
        registry.add("service.url", () -> service.url("/").toString());
    }

    // Drains requests that earlier tests left unread, so each test's takeRequest sees its own
    // calls; a zero timeout returns null at once on an empty queue.
    @BeforeEach
    void forgetEarlierRequests() throws Exception {
        while (service.takeRequest(0, TimeUnit.SECONDS) != null) {
        }
    }

    static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
    }

    @Test
    void everyCallCarriesOneCachedClientToken() throws Exception {
        service.enqueue(new MockResponse().setBody("a"));
        service.enqueue(new MockResponse().setBody("b"));
        assertThat(client.user("a") + client.user("b")).isEqualTo("ab");
        assertThat(service.takeRequest().getHeader("Authorization")).isEqualTo("Bearer t1");
        assertThat(service.takeRequest().getHeader("Authorization")).isEqualTo("Bearer t1");
        // The count is cumulative on the shared token mock and the context is shared across tests.
        // It stays 1 whichever tests ran first, as long as the cached token has not expired.
        assertThat(tokenServer.getRequestCount()).isEqualTo(1);
        // Checks the form fields and their order as ClientService adds them.
        assertThat(tokenServer.takeRequest().getBody().readUtf8())
                .isEqualTo("grant_type=client_credentials&client_id=app&client_secret=secret");
    }

    @Test
    void authDisabledSendsNoToken() throws Exception {
        // Its own context, built without the dynamic properties and with auth disabled, shares
        // only the service mock.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class)
                .web(WebApplicationType.NONE)
                .properties("xforce.tenant.security.auth.enable=false", "service.url=" + service.url("/")).run()) {
            // With auth disabled the bean named tenantClientService is absent and calls carry no
            // Authorization header.
            assertThat(context.containsBean("tenantClientService")).isFalse();
            service.enqueue(new MockResponse().setBody("a"));
            context.getBean(ServiceClient.class).user("a");
            assertThat(service.takeRequest().getHeader("Authorization")).isNull();
        }
    }

    @Test
    void userContextOfTheCurrentRequestIsForwarded() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader(UserContextFeignInterceptor.USER_CONTEXT_HEADER, "user-7");
        // Binds a mock incoming request to this thread, as a servlet container would, so the
        // interceptor finds its header.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        service.enqueue(new MockResponse().setBody("a"));
        try {
            client.user("a");
        } finally {
            // Reset in finally so the bound request cannot leak into later tests running on this
            // thread.
            RequestContextHolder.resetRequestAttributes();
        }
        assertThat(service.takeRequest().getHeader(UserContextFeignInterceptor.USER_CONTEXT_HEADER)).isEqualTo("user-7");

        // With no request bound, the same call sends no user-context header.
        service.enqueue(new MockResponse().setBody("a"));
        client.user("a");
        assertThat(service.takeRequest().getHeader(UserContextFeignInterceptor.USER_CONTEXT_HEADER)).isNull();
    }

    // Each failing call must reach the service exactly once; the final count shows that none is
    // retried.
    @Test
    void errorAnswersAreMappedOnceEach() throws Exception {
        // Counts from here rather than from zero because the service mock is shared with earlier
        // tests.
        int before = service.getRequestCount();
        service.enqueue(json(404, "{\"code\":\"USER_NOT_FOUND\",\"message\":\"no user x\"}"));
        // A 404 with a JSON code and message becomes TenantFeignException carrying both plus the
        // status.
        TenantFeignException notFound = assertThrows(TenantFeignException.class, () -> client.user("x"));
        assertThat(notFound.getCode()).isEqualTo("USER_NOT_FOUND");
        assertThat(notFound.getMessage()).isEqualTo("no user x");
        assertThat(notFound.getStatus()).isEqualTo(404);

        // A non-JSON error body is not mapped: the caller gets Feign's own exception with status
        // and body intact.
        service.enqueue(new MockResponse().setResponseCode(503).setBody("down for maintenance"));
        FeignException unavailable = assertThrows(FeignException.class, () -> client.user("x"));
        assertThat(unavailable.status()).isEqualTo(503);
        assertThat(unavailable.contentUTF8()).isEqualTo("down for maintenance");

        // The same holds for a 400 whose body is not JSON.
        service.enqueue(new MockResponse().setResponseCode(400).setBody("not json"));
        assertThat(assertThrows(FeignException.class, () -> client.user("x")).status()).isEqualTo(400);
        assertThat(service.getRequestCount() - before).isEqualTo(3);
    }

    @Test
    void pageableGoesOutAsTheApplicationsParametersAndPageComesBack() throws Exception {
        // Page JSON in Spring Data's shape, which the client must turn back into a Page with
        // content and total.
        service.enqueue(json(200, "{\"content\":[\"carol\",\"bob\"],\"number\":0,\"size\":2,\"totalElements\":3}"));
        Page<String> page = client.users(PageRequest.of(0, 2, Sort.by(Sort.Direction.DESC, "name")));
        assertThat(page.getContent()).containsExactly("carol", "bob");
        assertThat(page.getTotalElements()).isEqualTo(3);
        RecordedRequest request = service.takeRequest();
        // Zero-based page 0 goes out as p=1 because of the one-indexed setting and the renamed
        // page parameter.
        assertThat(request.getRequestUrl().queryParameter("p")).isEqualTo("1");
        assertThat(request.getRequestUrl().queryParameter("size")).isEqualTo("2");
        // Sort is written as property,direction.
        assertThat(request.getRequestUrl().queryParameter("sort")).isEqualTo("name,DESC");

        service.enqueue(new MockResponse().setBody("ok"));
        // Formatted by the registrar in Application, the date parameter arrives as yyyyMMdd.
        client.since(LocalDate.of(2026, 12, 12));
        assertThat(service.takeRequest().getRequestUrl().queryParameter("date")).isEqualTo("20261212");
    }
}
