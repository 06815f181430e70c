/*
 * One application both serves a small user API and calls it through a Feign client on its own
 * port. main fetches a page of users, then asks for an unknown user and prints the
 * TenantFeignException that the 404 error body turns into. The controller prints each
 * Authorization header it receives, showing the token the client added.
 */
package com.calnelor.tenant.security.client.example;

import com.calnelor.tenant.core.exception.TenantFeignException;
import com.calnelor.tenant.core.exception.response.ErrorResponse;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * The library's start: it declares no bean of the library's. Its client calls the controller below, the
 * stand-in for a tenant service.
 */
@SpringBootApplication
@EnableFeignClients
@PropertySource("classpath:example.properties")
public class ExampleApplication {
    /**
     * Already in name order, so the controller's pages look sorted without applying the Pageable's
     * sort.
     */
    private static final List<String> NAMES = List.of("alice", "bob", "carol");

    /**
     * server.port is resolved from the environment, so the client calls this same application.
     */
    @FeignClient(name = "users", url = "http://localhost:${server.port}")
    interface UserClient {
        @GetMapping("/users")
        Page<String> users(Pageable pageable);

        @GetMapping("/users/{name}")
        String user(@PathVariable("name") String name);
    }

    @RestController
    static class TenantServiceController {
        @GetMapping("/users")
        Page<String> users(Pageable pageable, @RequestHeader("Authorization") String authorization) {
            System.out.println("tenant service got " + pageable + ", Authorization: " + authorization);
            // Offset is page times size. Clamping to the list size turns pages past the end into
            // empty ones, e.g. offset 6 gives from 3 and an empty sublist.
            int from = (int) Math.min(pageable.getOffset(), NAMES.size());
            // A page at offset 2 with size 2 yields subList(2, 3), only carol, with a total of 3.
            return new PageImpl<>(NAMES.subList(from, Math.min(from + pageable.getPageSize(), NAMES.size())), pageable, NAMES.size());
        }

        @GetMapping("/users/{name}")
        ResponseEntity<?> user(@PathVariable String name) {
            if (NAMES.contains(name)) {
                return ResponseEntity.ok(name);
            }
            // Unknown names get a 404 with a code and a message, the body the client maps to
            // TenantFeignException.
            ErrorResponse error = new ErrorResponse();
            error.setCode("USER_NOT_FOUND");
            error.setMessage("no user " + name);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(error);
        }
    }

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        UserClient client = context.getBean(UserClient.class);
        // Zero-based page 0 of size 2, sorted by name.
        Page<String> page = client.users(PageRequest.of(0, 2, Sort.by("name")));
        System.out.println("page " + page.getNumber() + ": " + page.getContent() + " of " + page.getTotalElements());
        // The 404 for an unknown name arrives as a TenantFeignException rather than as a return
        // value.
        try {
            client.user("nobody");
        } catch (TenantFeignException e) {
            System.out.println("error " + e.getCode() + " (" + e.getMessage() + "), status " + e.getStatus());
        }
        // SpringApplication.exit closes the context and yields its exit code, so the process stops
        // even though the web server is still running.
        System.exit(SpringApplication.exit(context));
    }
}
