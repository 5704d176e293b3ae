package cn.tellerex.component.sdk.oauth2.client.example;

import cn.tellerex.common.vo.JsonResult;
import cn.tellerex.component.sdk.oauth2.client.annotation.EnableOAuth2SimpleClient;
import cn.tellerex.component.sdk.oauth2.client.bean.ResourceRequest;
import cn.tellerex.component.sdk.oauth2.client.helper.OAuth2ResourceServerExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example application, kept out of the jar: start stubs/OAuth2StubServer.java first, then
 * mvn -q test-compile exec:java (settings can be overridden with -Dexec.args="--name=value").
 */
@EnableOAuth2SimpleClient
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("security.oauth2.resource.authenticationServer", "http://127.0.0.1:8090");
        settings.put("security.oauth2.resource.resourceServer", "http://127.0.0.1:8090");
        settings.put("security.oauth2.resource.clientId", "demo-client");
        settings.put("security.oauth2.resource.clientSecret", "demo-secret");
        SpringApplication application = new SpringApplication(ExampleApplication.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        application.setDefaultProperties(settings);
        try (ConfigurableApplicationContext context = application.run(args)) {
            OAuth2ResourceServerExecutor executor = context.getBean(OAuth2ResourceServerExecutor.class);
            System.out.println("token type: " + executor.getTokenType());
            JsonResult<Map<String, Object>> items = executor.getResource(ResourceRequest.byGet("/api/items?page=1")
                    .withReturnType(JsonResult.class, Map.class).build());
            System.out.println("GET result: " + items);
            String created = executor.getResource(ResourceRequest.byPost("/api/items")
                    .withRequestJsonBody(Collections.singletonMap("name", "apple")).build());
            System.out.println("POST result: " + created);
        }
    }
}
