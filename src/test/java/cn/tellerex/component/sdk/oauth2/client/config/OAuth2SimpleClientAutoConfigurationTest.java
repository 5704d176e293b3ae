package cn.tellerex.component.sdk.oauth2.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.tellerex.common.vo.JsonResult;
import cn.tellerex.component.sdk.oauth2.client.FakeOAuth2Server;
import cn.tellerex.component.sdk.oauth2.client.annotation.EnableOAuth2SimpleClient;
import cn.tellerex.component.sdk.oauth2.client.bean.ResourceRequest;
import cn.tellerex.component.sdk.oauth2.client.helper.OAuth2ResourceServerExecutor;
import cn.tellerex.component.sdk.oauth2.client.helper.properties.SimpleOAuth2Config;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

class OAuth2SimpleClientAutoConfigurationTest {
    private FakeOAuth2Server fake;

    @EnableOAuth2SimpleClient
    @EnableAutoConfiguration
    @Configuration
    static class ClientApplication {
    }

    @EnableAutoConfiguration
    @Configuration
    static class PlainApplication {
    }

    @EnableOAuth2SimpleClient
    @EnableAutoConfiguration
    @Configuration
    static class OwnConfigApplication {
        @Bean
        SimpleOAuth2Config ownConfig(Environment environment) {
            SimpleOAuth2Config config = new SimpleOAuth2Config();
            config.setAuthenticationServer(environment.getProperty("security.oauth2.resource.authenticationServer"));
            config.setClientId("own");
            config.setClientSecret("own-secret");
            return config;
        }
    }

    @BeforeEach
    void setUp() throws IOException {
        fake = new FakeOAuth2Server();
    }

    @AfterEach
    void tearDown() throws IOException {
        fake.server.shutdown();
    }

    private ConfigurableApplicationContext run(Class<?> application) {
        SimpleOAuth2Config config = fake.config();
        return new SpringApplicationBuilder(application).web(WebApplicationType.NONE).properties(
                "security.oauth2.resource.authenticationServer=" + config.getAuthenticationServer(),
                "security.oauth2.resource.resourceServer=" + config.getResourceServer(),
                "security.oauth2.resource.clientId=" + config.getClientId(),
                "security.oauth2.resource.clientSecret=" + config.getClientSecret()).run();
    }

    @Test
    void annotatedApplicationGetsWorkingExecutorFromProperties() {
        try (ConfigurableApplicationContext context = run(ClientApplication.class)) {
            OAuth2ResourceServerExecutor executor = context.getBean(OAuth2ResourceServerExecutor.class);
            assertEquals("tok-1", executor.getAccessToken());
            JsonResult<Map<String, Object>> result = executor.getResource(ResourceRequest.byGet("/items").withReturnType(JsonResult.class, Map.class).build());
            assertEquals("/res/items", result.getData().get("path"));
        }
    }

    @Test
    void applicationWithoutAnnotationGetsNoExecutor() {
        try (ConfigurableApplicationContext context = run(PlainApplication.class)) {
            assertTrue(context.getBeansOfType(OAuth2ResourceServerExecutor.class).isEmpty());
        }
    }

    @Test
    void executorUsesApplicationsOwnConfigBean() throws InterruptedException {
        try (ConfigurableApplicationContext context = run(OwnConfigApplication.class)) {
            context.getBean(OAuth2ResourceServerExecutor.class).getAccessToken();
            assertEquals("grant_type=client_credentials&client_id=own&client_secret=own-secret", fake.take().getBody().readUtf8());
        }
    }
}
