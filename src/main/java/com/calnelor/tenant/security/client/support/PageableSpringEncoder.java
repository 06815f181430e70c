/*
 * Shifts Pageable page numbers up by one before the inherited encoder writes them as query
 * parameters. Callers keep zero-based pages while the called service reads one-based ones.
 */
package com.calnelor.tenant.security.client.support;

import feign.RequestTemplate;
import feign.codec.EncodeException;
import feign.codec.Encoder;

import java.lang.reflect.Type;

import org.springframework.data.domain.Pageable;

/**
 * 在openfeign的PageableSpringEncoder之上支持从1开始的页码
 */
public class PageableSpringEncoder extends org.springframework.cloud.openfeign.support.PageableSpringEncoder {
    private boolean oneIndexedParameters;

    public PageableSpringEncoder(Encoder delegate) {
        super(delegate);
    }

    /**
     * Off by default, so pages pass through unchanged until this is set.
     */
    public void setOneIndexedParameters(boolean oneIndexedParameters) {
        this.oneIndexedParameters = oneIndexedParameters;
    }

    @Override
    public void encode(Object object, Type bodyType, RequestTemplate template) throws EncodeException {
        // next() keeps size and sort, so PageRequest.of(0, 2) goes out as page 1 with size 2;
        // unpaged values are left alone.
        if (oneIndexedParameters && object instanceof Pageable && ((Pageable) object).isPaged()) {
            object = ((Pageable) object).next();
        }
        super.encode(object, bodyType, template);
    }
}
