/*
 * Spring configuration that builds the Feign client stack for tenant calls: response decoder,
 * error decoder, encoder, contract with its conversion service, a no-retry policy and an
 * OkHttp-backed Feign builder, plus a RestTemplate, client-token service and request interceptors.
 * One okhttp3 client instance sits under both the Feign builder and the RestTemplate, so they
 * share its connection pool. Message converters are reached through an ObjectFactory that the
 * decoder and both encoder variants share. The token service and its interceptor are created
 * together, only when the auth-enable property is true or absent.
 */
package com.calnelor.tenant.security.client.config;

import com.calnelor.tenant.core.exception.TenantFeignException;
import com.calnelor.tenant.core.exception.response.ErrorResponse;
import com.calnelor.tenant.security.client.interceptor.TenantTokenRequestInterceptor;
import com.calnelor.tenant.security.client.interceptor.UserContextFeignInterceptor;
import com.calnelor.tenant.security.client.service.ClientService;
import com.calnelor.tenant.security.client.support.OauthClientProperties;
import com.calnelor.tenant.security.client.support.PageableSpringEncoder;

import feign.Contract;
import feign.Feign;
import feign.FeignException;
import feign.Request;
import feign.Retryer;
import feign.Util;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;
import feign.okhttp.OkHttpClient;
import feign.optionals.OptionalDecoder;

import io.geewit.web.utils.JsonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.web.SpringDataWebProperties;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.AnnotatedParameterProcessor;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.FeignFormatterRegistrar;
import org.springframework.cloud.openfeign.support.PageJacksonModule;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SortJacksonModule;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.cloud.openfeign.support.SpringMvcContract;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.core.convert.ConversionService;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 *
 * 自定义配置的Bean需要使用自己的ConversionService
 * DefaultFormattingConversionService
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter({FeignAutoConfiguration.class})
@EnableConfigurationProperties({OauthClientProperties.class, SpringDataWebProperties.class})
public class TenantFeignConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(TenantFeignConfiguration.class);
    // Held as an ObjectFactory so the converters are fetched when the codecs use them, not when
    // this configuration is constructed; the decoder and both encoder variants share it.
    protected final ObjectFactory<HttpMessageConverters> messageConverters;

    public TenantFeignConfiguration(ObjectFactory<HttpMessageConverters> messageConverters) {
        this.messageConverters = messageConverters;
        logger.info("TenantFeignConfiguration initialized");
    }

    // 参数解析类 默认是SpringMvc的解析器 PathVariableParameterProcessor HeaderParameterProcessor等
    @Autowired(required = false)
    protected List<AnnotatedParameterProcessor> parameterProcessors = new ArrayList<>();

    // 自定义的格式化类 需要实现FeignFormatterRegistrar 可有多个
    @Autowired(required = false)
    protected List<FeignFormatterRegistrar> feignFormatterRegistrars = new ArrayList<>();

    // Stays null when no such bean exists; the pageable encoder then skips setting its parameter
    // names.
    @Autowired(required = false)
    protected SpringDataWebProperties springDataWebProperties;

    // Optional提供FeignClient的返回值是Optional时,feign解码返回值
    @Primary
    @Bean(value = "tenantDecoder")
    public Decoder feignDecoder() {
        // ResponseEntityDecoder的方式支持返回值是ResponseEntity的feignClient，ResponseEntity中的body会被解析成正常类型
        return new OptionalDecoder(new ResponseEntityDecoder(new SpringDecoder(this.messageConverters)));
    }

    // Marked primary so it wins over other ErrorDecoder beans when one is injected by type.
    @Primary
    @Bean(value = "tenantErrorDecoder")
    public ErrorDecoder errorDecoder() {
        // Thrown TenantFeignException propagates out of decode; only statuses outside 400..500 or
        // a body that is unreadable or parses to null fall through to FeignException.errorStatus.
        return (methodKey, response) -> {
            // 记录请求的url、请求方法、请求头名称和请求体
            Request request = response.request();
            // Only header names are logged, not their values, and the request body is turned into
            // text as UTF-8 whatever charset the request declared.
            if (request!= null) {
                String requestUrl = request.url();
                String requestMethod = request.httpMethod().name();
                Map<String, Collection<String>> requestHeaders = request.headers();
                logger.error("request url:{}, method:{}, headers:{}", requestUrl, requestMethod, JsonUtils.toJson(requestHeaders.keySet()));
                if (request.body()!= null) {
                    String requestBody = new String(request.body(), StandardCharsets.UTF_8);
                    logger.error("request.body:{}", requestBody);
                }
            }
            // 记录返回值
            if (response.body() != null) {
                try {
                    // The body is read once and handed on, so FeignException.errorStatus below still
                    // carries it.
                    String responseBody = Util.toString(response.body().asReader(StandardCharsets.UTF_8));
                    response = response.toBuilder().body(responseBody, StandardCharsets.UTF_8).build();
                    // The range includes both ends: a 404 or 500 is parsed into an ErrorResponse,
                    // while a 302, 501 or 503 skips parsing and goes straight to
                    // FeignException.errorStatus.
                    if (response.status() >= HttpStatus.BAD_REQUEST.value()
                        && response.status() <= HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                        logger.error("response status: {}, body: {}", response.status(), responseBody);
                        ErrorResponse errorResponse = JsonUtils.fromJson(responseBody, ErrorResponse.class);
                        // A body that parses to null falls through to FeignException.errorStatus below.
                        if (errorResponse != null) {
                            // The original HTTP status travels with the remote service's own code
                            // and message, so the caller gets all three.
                            throw new TenantFeignException(errorResponse.getCode(), errorResponse.getMessage(), response.status());
                        }
                    }
                } catch (IOException e) {
                    // A read failure is only logged; the response is left as it was and still
                    // becomes a generic FeignException below.
                    logger.error("获取返回值发生错误");
                }
            }
            return FeignException.errorStatus(methodKey, response);
        };
    }

    // Chosen only when Spring Data's Pageable is absent from the classpath; the two tenantEncoder
    // methods have opposite class conditions, so at most one applies, and neither applies if an
    // Encoder bean already exists.
    @Primary
    @Bean(value = "tenantEncoder")
    @ConditionalOnMissingClass("org.springframework.data.domain.Pageable")
    @ConditionalOnMissingBean(Encoder.class)
    public Encoder feignEncoder() {
        return new SpringEncoder(this.messageConverters);
    }

    /**
     * PageableSpringEncoder包装SpringEncoder,支持Pageable参数的编码
     * 分页、排序参数名取自SpringDataWebProperties
     * @ConditionalOnMissingBean(Encoder.class) 避免重复创建
     */
    @Primary
    @Bean(value = "tenantEncoder")
    @ConditionalOnClass(name = "org.springframework.data.domain.Pageable")
    @ConditionalOnMissingBean(Encoder.class)
    public PageableSpringEncoder feignEncoderPageable() {
        PageableSpringEncoder encoder = new PageableSpringEncoder(new SpringEncoder(this.messageConverters));
        // Copies the page, size and sort parameter names and the one-indexed flag from Spring
        // Data's web properties, so encoded Pageable arguments use the same names the application
        // is configured with.
        if (springDataWebProperties != null) {
            encoder.setPageParameter(springDataWebProperties.getPageable().getPageParameter());
            encoder.setSizeParameter(springDataWebProperties.getPageable().getSizeParameter());
            encoder.setSortParameter(springDataWebProperties.getSort().getSortParameter());
            encoder.setOneIndexedParameters(springDataWebProperties.getPageable().isOneIndexedParameters());
        }
        return encoder;
    }

    /**
     * 注册Page类型的Jackson模块
     */
    @Primary
    @Bean
    @ConditionalOnClass(name = "org.springframework.data.domain.Page")
    public PageJacksonModule pageJacksonModule(){
        // Adds Jackson handling for Page, registered only when Page is on the classpath.
        return new PageJacksonModule();
    }

    @Primary
    @Bean
    @ConditionalOnClass(name = "org.springframework.data.domain.Sort")
    public SortJacksonModule sortJacksonModule(){
        return new SortJacksonModule();
    }
    /**
     * 使用tenantFormattingConversionService进行参数类型之间的转化
     */
    @Primary
    @Bean("tenantSpringMvcContract")
    public Contract feignContract(@Qualifier("tenantFormattingConversionService") ConversionService feignConversionService) {
        // Parameter processors come from the field; when no processor beans exist this is the
        // empty list from its initializer.
        return new SpringMvcContract(this.parameterProcessors, feignConversionService);
    }

    /**
     * 提供转化功能,注册所有FeignFormatterRegistrar的格式化类
     */
    @Primary
    @Bean("tenantFormattingConversionService")
    public FormattingConversionService feignConversionService() {
        // Starts from the default formatters; each registrar then adds its own to the same
        // service, in the order of the injected list.
        FormattingConversionService conversionService = new DefaultFormattingConversionService();
        // 若提供了转化列表的接口，将其加入到conversionService,多种策略就多种类
        this.feignFormatterRegistrars.forEach(feignFormatterRegistrar -> feignFormatterRegistrar.registerFormatters(conversionService));
        return conversionService;
    }

    // 不进行重试
    @Primary
    @Bean
    @ConditionalOnMissingBean(value = {Retryer.class})
    public Retryer feignRetryer() {
        // Yields to any Retryer bean defined elsewhere; otherwise each call is attempted once and
        // its failure propagates straight to the caller.
        return Retryer.NEVER_RETRY;
    }

    @Bean(name = "tenantOkHttpClient")
    @Primary
    public okhttp3.OkHttpClient tenantOkHttpClient() {
        // A default okhttp3 client; being primary, it is also what the unqualified parameter of
        // tenantClient resolves to when several okhttp3 clients exist.
        return new okhttp3.OkHttpClient();
    }

    @Bean(name = "tenantFeignClient")
    @Primary
    public OkHttpClient tenantClient (okhttp3.OkHttpClient okHttpClient) {
        return new OkHttpClient(okHttpClient);
    }

    /**
     * 使用tenantOkHttpClient作为Feign的客户端
     */
    @Bean
    @Primary
    @Scope("prototype")
    @ConditionalOnMissingBean(value = {Feign.Builder.class})
    public Feign.Builder feignBuilder(Retryer retryer, @Qualifier(value = "tenantOkHttpClient") okhttp3.OkHttpClient tenantOkHttpClient) {
        // Prototype scope gives each injection point a fresh builder, because builders are changed
        // by their setters; each one wraps the shared okhttp3 client in a new Feign adapter
        // instead of reusing tenantFeignClient.
        return Feign.builder().retryer(retryer).client(new OkHttpClient(tenantOkHttpClient));
    }

    /**
     * 使用tenantOkHttpClient获取client token
     */
    @Bean(name = "tenantRestTemplate")
    public RestTemplate tenantRestTemplate(@Qualifier(value = "tenantOkHttpClient") okhttp3.OkHttpClient tenantOkHttpClient) {
        // Token requests go through the same okhttp3 instance as the Feign builder, so they share
        // its connection pool and default settings.
        return new RestTemplate(new OkHttp3ClientHttpRequestFactory(tenantOkHttpClient));
    }

    // Created unless the property is set to something other than true; the interceptor below has
    // the same condition and needs this bean, so the two are present or absent together.
    @ConditionalOnProperty(name = "xforce.tenant.security.auth.enable", havingValue = "true", matchIfMissing = true)
    @Bean(value = "tenantClientService")
    public ClientService clientService(@Qualifier(value = "tenantRestTemplate") RestTemplate okHttpRestTemplate,
                                       OauthClientProperties oauthClientProperties) {
        return new ClientService(okHttpRestTemplate, oauthClientProperties);
    }

    @ConditionalOnProperty(name = "xforce.tenant.security.auth.enable", havingValue = "true", matchIfMissing = true)
    @Bean(name = "tenantTokenRequestInterceptor")
    public TenantTokenRequestInterceptor tenantTokenRequestInterceptor(@Qualifier(value = "tenantClientService") ClientService clientService) {
        return new TenantTokenRequestInterceptor(clientService);
    }

    // Registered whatever the auth property says, so user context is attached even when
    // client-token handling is off.
    @Bean(name = "userContextFeignInterceptor")
    public UserContextFeignInterceptor userContextFeignInterceptor() {
        return new UserContextFeignInterceptor();
    }

}
