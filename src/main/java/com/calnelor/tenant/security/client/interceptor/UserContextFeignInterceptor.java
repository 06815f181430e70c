/*
 * Copies the user-context header of the incoming servlet request onto each outgoing Feign request,
 * so the called service sees the same user context as the caller.
 */
package com.calnelor.tenant.security.client.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 把当前请求的用户上下文头传给被调用的服务
 */
public class UserContextFeignInterceptor implements RequestInterceptor {
    public static final String USER_CONTEXT_HEADER = "X-User-Context";

    @Override
    public void apply(RequestTemplate template) {
        // Request attributes are bound to the current thread, so on a thread that serves no
        // request this is null and nothing is forwarded.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            String userContext = ((ServletRequestAttributes) attributes).getRequest().getHeader(USER_CONTEXT_HEADER);
            // When the incoming request lacks the header, none is added, as the test's second call
            // checks.
            if (userContext != null) {
                template.header(USER_CONTEXT_HEADER, userContext);
            }
        }
    }
}
