package cn.tellerex.component.sdk.oauth2.client;

import cn.tellerex.common.utils.JsonUtils;
import cn.tellerex.component.sdk.oauth2.client.helper.properties.SimpleOAuth2Config;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test helper: a MockWebServer on 127.0.0.1 that issues tokens under /auth/ and, on any other
 * path, answers a JsonResult echo of the request to the latest token only.
 */
public class FakeOAuth2Server extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    public volatile int expiresIn = 3600;
    public volatile boolean issueRefreshToken = true;
    public volatile boolean refuseTokens;
    public volatile boolean answerRefreshWithoutToken;
    public volatile int failResources;
    private int issued;

    public FakeOAuth2Server() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public SimpleOAuth2Config config() {
        String url = server.url("").toString().replaceAll("/$", "");
        SimpleOAuth2Config config = new SimpleOAuth2Config();
        config.setAuthenticationServer(url + "/auth");
        config.setResourceServer(url + "/res");
        config.setClientId("cid");
        config.setClientSecret("secret");
        return config;
    }

    public RecordedRequest take() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if (request.getPath().startsWith("/auth/")) {
            if (refuseTokens) {
                return new MockResponse().setResponseCode(401).setBody("{\"error\":\"invalid_client\"}");
            }
            if (answerRefreshWithoutToken && request.getBody().clone().readUtf8().startsWith("grant_type=refresh_token")) {
                return new MockResponse().setBody("{\"error\":\"invalid_grant\"}");
            }
            issued++;
            Map<String, Object> token = new LinkedHashMap<>();
            token.put("access_token", "tok-" + issued);
            token.put("token_type", "bearer");
            token.put("expires_in", expiresIn);
            if (issueRefreshToken) {
                token.put("refresh_token", "ref+" + issued + "/=");
            }
            return new MockResponse().setBody(JsonUtils.obj2Json(token));
        }
        if (failResources-- > 0 || !("bearer tok-" + issued).equals(request.getHeader("Authorization"))) {
            return new MockResponse().setResponseCode(401).setBody("{\"error\":\"invalid_token\"}");
        }
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("method", request.getMethod());
        echo.put("path", request.getPath());
        echo.put("body", request.getBody().clone().readUtf8());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 0);
        result.put("message", "ok");
        result.put("data", request.getPath().contains("list") ? Collections.singletonList(echo) : echo);
        return new MockResponse().setBody(JsonUtils.obj2Json(result));
    }
}
