package cn.tellerex.component.sdk.oauth2.client.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.tellerex.common.vo.JsonResult;
import cn.tellerex.component.sdk.oauth2.client.FakeOAuth2Server;
import cn.tellerex.component.sdk.oauth2.client.bean.ResourceRequest;
import cn.tellerex.component.sdk.oauth2.client.helper.properties.SimpleOAuth2Config;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OAuth2ResourceServerExecutorTest {
    private FakeOAuth2Server fake;
    private OAuth2ResourceServerExecutor executor;

    @Data
    static class Echo {
        private String method;
        private String path;
        private String body;
    }

    @Data
    static class Envelope<T> {
        private Integer code;
        private T data;
    }

    @BeforeEach
    void setUp() throws IOException {
        fake = new FakeOAuth2Server();
    }

    @AfterEach
    void tearDown() throws Exception {
        stop();
        fake.server.shutdown();
    }

    /**
     * Starts an executor and waits for the token request that its refresh task sends at once.
     */
    private RecordedRequest start(SimpleOAuth2Config config) throws InterruptedException {
        executor = new OAuth2ResourceServerExecutor(config);
        RecordedRequest tokenRequest = fake.take();
        executor.getAccessToken();
        return tokenRequest;
    }

    private void stop() throws Exception {
        if (executor != null) {
            executor.destroy();
            executor = null;
        }
    }

    @Test
    void fetchesTokenWithClientCredentialsOrPasswordGrant() throws Exception {
        RecordedRequest request = start(fake.config());
        assertEquals("/auth/oauth/token", request.getPath());
        assertEquals("grant_type=client_credentials&client_id=cid&client_secret=secret", request.getBody().readUtf8());
        assertEquals("tok-1", executor.getAccessToken());
        assertEquals("bearer", executor.getTokenType());
        stop();

        SimpleOAuth2Config config = fake.config();
        config.setUsername("user");
        config.setPassword("p+a&s%s");
        request = start(config);
        assertEquals("grant_type=password&username=user&password=p%2Ba%26s%25s&client_id=cid&client_secret=secret", request.getBody().readUtf8());
        assertEquals("tok-2", executor.getAccessToken());
    }

    @Test
    void sendsGetAndJsonPostWithTokenAndHeaders() throws Exception {
        start(fake.config());
        executor.getResource(ResourceRequest.byGet("/items?page=1").withHeaders(Collections.singletonMap("X-Trace", "t1")).build());
        RecordedRequest get = fake.take();
        assertEquals("GET", get.getMethod());
        assertEquals("/res/items?page=1", get.getPath());
        assertEquals("bearer tok-1", get.getHeader("Authorization"));
        assertEquals("t1", get.getHeader("X-Trace"));

        executor.getResource(ResourceRequest.byPost("/items").withRequestJsonBody(Collections.singletonMap("name", "a")).build());
        RecordedRequest post = fake.take();
        assertEquals("POST", post.getMethod());
        assertEquals("bearer tok-1", post.getHeader("Authorization"));
        assertEquals("application/json", post.getHeader("Content-Type"));
        assertEquals("{\"name\":\"a\"}", post.getBody().readUtf8());
    }

    @Test
    void decodesIntoRequestedTypes() throws Exception {
        start(fake.config());
        String raw = executor.getResource(ResourceRequest.byGet("/raw").build());
        assertTrue(raw.startsWith("{\"code\":0,\"message\":\"ok\""), raw);

        Map<String, Object> map = executor.getResource(ResourceRequest.byGet("/map").withReturnType(Map.class).build());
        assertEquals("/res/map", ((Map<?, ?>) map.get("data")).get("path"));

        JsonResult<Echo> result = executor.getResource(ResourceRequest.byGet("/one").withReturnType(JsonResult.class, Echo.class).build());
        assertEquals(0, result.getCode());
        assertEquals("/res/one", result.getData().getPath());

        JsonResult<List<Echo>> list = executor.getResource(ResourceRequest.byGet("/list").withReturnType(JsonResult.class, List.class, Echo.class).build());
        assertEquals("GET", list.getData().get(0).getMethod());

        Envelope<Echo> envelope = executor.getResource(ResourceRequest.byGet("/generic").withReturnType(Envelope.class, Echo.class).build());
        assertEquals("/res/generic", envelope.getData().getPath());
    }

    @Test
    void fetchesNewTokenAndRetriesOnceAfterFailure() throws Exception {
        start(fake.config());
        fake.failResources = 1;
        JsonResult<Echo> result = executor.getResource(ResourceRequest.byGet("/retry").withReturnType(JsonResult.class, Echo.class).build());
        assertEquals("/res/retry", result.getData().getPath());
        fake.take();
        assertTrue(fake.take().getPath().startsWith("/auth/"));
        assertEquals("bearer tok-2", fake.take().getHeader("Authorization"));
    }

    @Test
    void fallsBackOrThrowsWhenEveryAttemptFails() throws Exception {
        start(fake.config());
        fake.failResources = 100;
        String value = executor.getResource(ResourceRequest.byGet("/down").withFallback(() -> "fallback").build());
        assertEquals("fallback", value);
        assertThrows(RuntimeException.class, () -> executor.getResource(ResourceRequest.byGet("/down").build()));

        fake.refuseTokens = true;
        executor.clear();
        assertEquals("fallback", executor.getResource(ResourceRequest.byGet("/down").withFallback(() -> "fallback").build()));
    }

    @Test
    void keepsTokenWithMoreThanFiveMinutesLeft() throws Exception {
        start(fake.config());
        executor.fetchOrRefreshAccessToken();
        assertEquals(1, fake.server.getRequestCount());
    }

    @Test
    void refreshesTokenWithFiveMinutesOrLessLeftOrFetchesNewOneWhenRefused() throws Exception {
        fake.expiresIn = 60;
        SimpleOAuth2Config config = fake.config();
        config.setRefreshTokenUri("/oauth/refresh");
        start(config);
        executor.fetchOrRefreshAccessToken();
        RecordedRequest refresh = fake.take();
        assertEquals("POST", refresh.getMethod());
        assertEquals("/auth/oauth/refresh", refresh.getPath());
        assertEquals("grant_type=refresh_token&client_id=cid&client_secret=secret&refresh_token=ref%2B1%2F%3D", refresh.getBody().readUtf8());
        assertEquals("tok-2", executor.getAccessToken());
        executor.getResource(ResourceRequest.byGet("/after").build());
        assertEquals("bearer tok-2", fake.take().getHeader("Authorization"));

        fake.answerRefreshWithoutToken = true;
        executor.fetchOrRefreshAccessToken();
        fake.take();
        assertTrue(fake.take().getBody().readUtf8().startsWith("grant_type=client_credentials"));
        assertEquals("tok-3", executor.getAccessToken());

        fake.refuseTokens = true;
        assertThrows(RuntimeException.class, executor::fetchOrRefreshAccessToken);
    }

    @Test
    void eachExecutorFetchesItsOwnToken() throws Exception {
        start(fake.config());
        SimpleOAuth2Config other = fake.config();
        other.setClientId("other");
        OAuth2ResourceServerExecutor second = new OAuth2ResourceServerExecutor(other);
        try {
            assertTrue(fake.take().getBody().readUtf8().contains("client_id=other"));
        } finally {
            second.destroy();
        }
    }

    @Test
    void fetchesNewTokenWhenNoRefreshTokenWasIssued() throws Exception {
        fake.expiresIn = 60;
        fake.issueRefreshToken = false;
        start(fake.config());
        executor.fetchOrRefreshAccessToken();
        assertEquals("grant_type=client_credentials&client_id=cid&client_secret=secret", fake.take().getBody().readUtf8());
        assertEquals("tok-2", executor.getAccessToken());
    }

    @Test
    void refusesConfigWithoutClientId() {
        SimpleOAuth2Config config = fake.config();
        config.setClientId(null);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new OAuth2ResourceServerExecutor(config));
        assertTrue(e.getMessage().contains("clientId为空"), e.getMessage());
    }

    @Test
    void deprecatedShortcutGetsResource() throws Exception {
        start(fake.config());
        Map<String, Object> map = executor.getResourceByGet("/short", Map.class);
        assertEquals(0, map.get("code"));
    }
}
