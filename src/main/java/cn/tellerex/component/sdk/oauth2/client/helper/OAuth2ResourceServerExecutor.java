/*
 * Calls an OAuth2-protected resource server over URLConnection, using a token obtained from the
 * authentication server named in SimpleOAuth2Config. Construction starts a single-thread scheduler
 * that calls fetchOrRefreshAccessToken every minute; that method fetches a token with client or
 * password credentials when none is ready, or refreshes it near expiry. Parsed tokens live in
 * shared fields gated by the volatile isReady flag, and token work and scheduler creation lock the
 * static logger. getResource builds the URL and Authorization header, sends GET or POST, converts
 * the text by the requested types, and retries after a forced re-fetch before falling back or
 * throwing.
 */
package cn.tellerex.component.sdk.oauth2.client.helper;

import cn.tellerex.common.exception.CommonExceptions;
import cn.tellerex.common.utils.AssertUtils;
import cn.tellerex.common.utils.DateUtils;
import cn.tellerex.common.utils.JsonUtils;
import cn.tellerex.common.vo.JsonResult;
import cn.tellerex.component.sdk.oauth2.client.bean.ResourceRequest;
import cn.tellerex.component.sdk.oauth2.client.helper.properties.SimpleOAuth2Config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * OAuth2 资源服务器执行辅助类
 */
public class OAuth2ResourceServerExecutor implements DisposableBean {
    /**
     * Also the lock for token fetch, refresh and scheduler creation; being static, it serializes
     * that work across every instance in the JVM.
     */
    private final static Logger log = LoggerFactory.getLogger(OAuth2ResourceServerExecutor.class);
    /**
     * Milliseconds, like readTimeout; both are applied to every connection in getUrlConnection.
     */
    private Integer connectTimeout = 5000;
    private Integer readTimeout = 15000;
    //配置
    private final SimpleOAuth2Config simpleOAuth2Config;

    /**
     * token键
     */
    private final static String ACCESS_TOKEN_KEY = "access_token";
    /**
     * 刷新token键
     */
    private final static String REFRESH_TOKEN_KEY = "refresh_token";
    /**
     * token类型键
     */
    private final static String TOKEN_TYPE_KEY = "token_type";
    /**
     * token过期时间
     */
    private final static String EXPIRES_IN_KEY = "expires_in";
    //accessToken
    private volatile String accessToken = null;
    //tokenType
    private volatile String tokenType = null;
    //tokenType+accessToken用于资源服务器校验
    private volatile String authorizationHeaderValue;
    //accessToke过期时间
    private Date accessTokenExpireAt = null;
    //refreshToken
    private String refreshToken = null;
    //资源服务器是否初始化完成
    private volatile Boolean isReady = false;
    //重试次数
    private Integer maxRetryTimes = 1;

    /**
     * 定时检查AccessToken状态，是否快要过期，如果是则自动更新，更新失败的话等待下次检查时再次尝试更新
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * 获取AccessToken
     */
    public String getAccessToken() {
        // A failed lazy fetch throws the RuntimeException from fetchOrRefreshAccessToken.
        if (!isReady) {
            fetchOrRefreshAccessToken();
        }
        return accessToken;
    }

    public String getTokenType() {
        if (!isReady) {
            fetchOrRefreshAccessToken();
        }
        return tokenType;
    }

    /**
     * Stops this instance's refresh task; calling it again does nothing more. A later
     * getResource starts it again.
     */
    public void clear() {
        // shutdownNow also attempts to interrupt a refresh that is in progress.
        if (scheduledThreadPoolExecutor != null) {
            scheduledThreadPoolExecutor.shutdownNow();
        }
        scheduledThreadPoolExecutor = null;
        accessToken = null;
        authorizationHeaderValue = null;
        tokenType = null;
        accessTokenExpireAt = null;
        refreshToken = null;
        // With isReady false, the next getAccessToken, getTokenType or getResource fetches a new
        // token rather than refreshing.
        isReady = false;
    }

    /**
     * 构造函数
     *
     * @param simpleOAuth2Config simpleOAuth2Config
     */
    @Autowired
    public OAuth2ResourceServerExecutor(SimpleOAuth2Config simpleOAuth2Config) {
        // A null config throws IllegalArgumentException before any of its getters is called.
        this.simpleOAuth2Config = simpleOAuth2Config;
        if (simpleOAuth2Config == null) {
            throw new IllegalArgumentException("Argument simpleOAuth2Config is null.");
        }
        AssertUtils.notNull(simpleOAuth2Config.getAuthenticationServer(), CommonExceptions.PARAM_ERROR, "授权服务器地址为空");
        // A blank resource server is only logged; getResource still puts it in front of every
        // resourceUri.
        if (StringUtils.isBlank(simpleOAuth2Config.getResourceServer())) {
            log.info("资源服务器地址为空");
        }
        AssertUtils.notNull(simpleOAuth2Config.getClientId(), CommonExceptions.PARAM_ERROR, "clientId为空");
        AssertUtils.notNull(simpleOAuth2Config.getClientSecret(), CommonExceptions.PARAM_ERROR, "clientSecret为空");
        // A null configured value keeps the default, e.g. no readTimeout leaves 15000 ms.
        connectTimeout = simpleOAuth2Config.getConnectTimeout() == null ? connectTimeout : simpleOAuth2Config.getConnectTimeout();
        readTimeout = simpleOAuth2Config.getReadTimeout() == null ? readTimeout : simpleOAuth2Config.getReadTimeout();
        // The refresh task fetches the first token at once, so the executor is usually ready before
        // the first request.
        startAccessTokenAutoRefreshTask();
    }

    /**
     * 通过Get方式获取数据
     *
     * @param resourceUri 资源相对地址
     * @return String
     */
    @Deprecated
    public <T> T getResourceByGet(String resourceUri) {
        // No return type is set, so getResource hands back the raw response text.
        return getResource(ResourceRequest.byGet(resourceUri).build());
    }

    /**
     * 通过Get方式获取数据，并将获取到的字符串反序列化为指定类型
     *
     * @param resourceUri resourceUri
     * @param resultClass resultClass
     * @param <T>         对返回json数据执行json转换得到的类型
     * @return T
     */
    @Deprecated
    public <T> T getResourceByGet(String resourceUri, Class<T> resultClass) {
        return getResource(ResourceRequest.byGet(resourceUri).withReturnType(resultClass).build());
    }

    /**
     * 通过Get方式获取数据，并将获取到的字符串反序列化为指定类型
     *
     * @param resourceUri resourceUri
     * @param headers     自定义请求头
     * @param resultClass resultClass
     * @param <T>         对返回json数据执行json转换得到的类型
     * @return T
     */
    @Deprecated
    public <T> T getResourceByGet(String resourceUri, Map<String, String> headers, Class<T> resultClass) {
        return getResource(ResourceRequest.byGet(resourceUri).withHeaders(headers).withReturnType(resultClass).build());
    }

    /**
     * 通过Post方式获取数据，并将获取到的字符串反序列化为指定类型
     *
     * @param resourceUri resourceUri
     * @param resultClass resultClass
     * @param <T>         对返回json数据执行json转换得到的类型
     * @return T
     */
    @Deprecated
    public <T> T getResourceByPost(String resourceUri, Class<T> resultClass) {
        return getResource(ResourceRequest.byPost(resourceUri).withReturnType(resultClass).build());
    }

    /**
     * Json请求，并将获取到字符串反序列化为指定类型
     *
     * @param resourceUri resourceUri
     * @param jsonObject  jsonObject
     * @param resultClass resultClass
     * @param <T>         对返回json数据执行json转换得到的类型
     * @return T
     */
    @Deprecated
    public <T> T getResourceByPostJson(String resourceUri, Object jsonObject, Class<T> resultClass) {
        // withRequestJsonBody serializes jsonObject and adds the application/json Content-Type.
        return getResource(ResourceRequest.byPost(resourceUri).withRequestJsonBody(jsonObject).withReturnType(resultClass).build());
    }

    /**
     * 参数构建后通过本方法获取统一格式数据
     *
     * @param <T> 对返回json数据执行json转换得到的类型
     * @return T
     */
    public <T> T getResource(ResourceRequest<T> resourceRequest) {
        // With maxRetryTimes 1, retryTimes rises only after a token fetch was attempted. If the
        // token is ready and the call fails, isReady is cleared, the next pass fetches a token and
        // raises retryTimes to 1, the call runs once more and a second failure breaks out. So at
        // most two resource calls and one forced fetch happen; starting not ready gives one fetch
        // and one call.
        int retryTimes = 0;
        boolean tokenRefreshed = false;
        while (retryTimes <= maxRetryTimes) {
            if (isReady) {
                try {
                    //获取
                    String resourceLink = simpleOAuth2Config.getResourceServer() + resourceRequest.getResourceUri();
                    Map<String, String> header = new HashMap<>(1);
                    // Put first so that a caller-supplied Authorization header replaces it.
                    header.put("Authorization", authorizationHeaderValue);
                    if (MapUtils.isNotEmpty(resourceRequest.getHeaders())) {
                        header.putAll(resourceRequest.getHeaders());
                    }
                    // The body is sent as given in a POST; a GET ignores it.
                    String resultData = resourceRequest.getIsPost() ? sendPost(resourceLink, resourceRequest.getBody(), header) : sendGet(resourceLink, header);
                    Class<T>[] resultClass = resourceRequest.getResultClass();
                    // No result types, or exactly String, returns the raw text through an
                    // unchecked cast.
                    boolean returnAsString = ArrayUtils.isEmpty(resultClass) || (resultClass.length == 1 && String.class.equals(resultClass[0]));
                    if (returnAsString) {
                        return (T) resultData;
                    }
                    // A single non-String type is parsed from JSON straight into that class.
                    if (resultClass.length == 1) {
                        return JsonUtils.json2Obj(resultData, resultClass[0]);
                    }
                    // With JsonResult first, the second entry is passed as its payload type and
                    // any further entries follow, e.g. {JsonResult, List, Foo} calls
                    // parseJsonResult(data, List, [Foo]).
                    if (JsonResult.class.equals(resultClass[0])) {
                        return resultClass.length == 2
                                ? JsonUtils.parseJsonResult(resultData, resultClass[1])
                                : JsonUtils.parseJsonResult(resultData, resultClass[1], ArrayUtils.subarray(resultClass, 2, resultClass.length));
                    }
                    // Otherwise the first entry is the target class and the remaining entries go
                    // to json2Obj, e.g. {Map, String, Integer} passes [String, Integer].
                    return JsonUtils.json2Obj(resultData, resultClass[0], ArrayUtils.subarray(resultClass, 1, resultClass.length));
                } catch (Throwable e) {
                    // Any Throwable counts as a failure here, conversion errors included.
                    log.info("Get resource failed.", e);
                    if (retryTimes >= maxRetryTimes) {
                        break;
                    }
                    // Clearing isReady makes the next pass fetch a new token instead of reusing
                    // the current one.
                    isReady = false;
                }
            } else {
                // Once set, this flag stays true, so every later pass counts toward the limit. A
                // fetch failure here ends the loop, so the fallback is consulted.
                tokenRefreshed = true;
                // The null check inside makes this call cheap on every pass once the scheduler
                // exists.
                startAccessTokenAutoRefreshTask();
                try {
                    fetchOrRefreshAccessToken();
                } catch (RuntimeException e) {
                    // The fetch error itself is dropped; the fallback or the final exception
                    // stands for the failure.
                    break;
                }
            }
            if (tokenRefreshed) {
                retryTimes++;
            }
        }
        if (resourceRequest.getFallback() != null) {
            //这里获取失败则走降级方法
            return (T) resourceRequest.getFallback().fallback();
        }
        // The message includes the request's generated toString, which lists every field, body and
        // headers among them.
        throw new RuntimeException("Get resource failed by retry " + maxRetryTimes + " times with request:" + resourceRequest.toString());
    }


    /**
     * 对接OAuth2服务器并获取AccesToken
     */
    public void fetchOrRefreshAccessToken() {
        // Returns normally after a successful fetch or refresh, or when the token is still valid
        // for more than five minutes. A failed refresh falls back to a new fetch; a failed fetch
        // ends in the RuntimeException at the bottom.
        if (isReady) {
            //尝试刷新，刷新失败的话尝试重新获取AccessToken
            synchronized (log) {
                try {
                    // Refresh starts only when DateUtils.subMinutes of the expiry against now is
                    // five or less; otherwise nothing changes, which is what most one-minute
                    // scheduler ticks do.
                    if (DateUtils.subMinutes(accessTokenExpireAt, new Date()) <= 5) {
                        if (refreshToken == null) {
                            //没有刷新Token的话就重新获取AccessToken
                            isReady = false;
                            // Java monitors are reentrant, so this recursive call takes the same
                            // lock again and runs the fetch branch.
                            fetchOrRefreshAccessToken();
                            return;
                        }
                        String refreshTokenLink = simpleOAuth2Config.getAuthenticationServer() + simpleOAuth2Config.getRefreshTokenUri();
                        String params = getAccessTokenRefreshParams();
                        log.info("Try to refresh access token from:'{}'", refreshTokenLink);
                        // Token requests pass no custom headers; getUrlConnection still adds
                        // accept and connection.
                        String postResult = sendPost(refreshTokenLink, params, null);
                        parseAccessTokenFetchResult(postResult);
                        log.info("Refresh access token success.");
                        return;
                    }
                    return;
                } catch (Throwable e) {
                    log.info("Get resource failed.", e);
                    isReady = false;
                    fetchOrRefreshAccessToken();
                    return;
                }
            }
        } else {
            synchronized (log) {
                // Re-checked under the lock, so a thread that waited while another fetched returns
                // without sending a second request.
                if (isReady) {
                    return;
                }
                try {
                    String accessTokenFetchUrl = simpleOAuth2Config.getAuthenticationServer() + simpleOAuth2Config.getAccessTokenUri();
                    log.info("Tray to get access token from:'{}'.", accessTokenFetchUrl);
                    String params = getAccessTokenFetchParams();
                    // The form-encoded credentials go in the POST body.
                    String postResult = sendPost(accessTokenFetchUrl, params, null);
                    parseAccessTokenFetchResult(postResult);
                    log.info("Get access token success.");
                    return;
                } catch (Throwable e) {
                    // Only logged; control falls through to the exception below.
                    log.info("Get access token failed.", e);
                }
            }
        }
        // Reached only when a fresh fetch failed.
        throw new RuntimeException("Get resource failed.");

    }

    /**
     * Double-checked creation of this instance's executor, whose one task refreshes this instance.
     */
    private void startAccessTokenAutoRefreshTask() {
        // The unlocked check skips the lock on most calls, and the check inside stops two threads
        // from both creating executors.
        if (scheduledThreadPoolExecutor == null) {
            synchronized (log) {
                if (scheduledThreadPoolExecutor == null) {
                    ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("OAuth2ResourceServerExecutor-fetchOrRefreshAccessToken-%d").build();
                    // One thread suffices, since runs of a fixed-rate task never overlap.
                    scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, threadFactory);
                    // Starts at once and repeats every minute; each run contacts the server only
                    // when no token is ready or the current one is close to expiry.
                    scheduledThreadPoolExecutor.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // Exceptions are caught because ScheduledThreadPoolExecutor does not
                            // run a periodic task again after it throws.
                            try {
                                fetchOrRefreshAccessToken();
                            } catch (Exception e) {
                                //即使执行任务时出现异常也会继续下个周期的执行
                            }
                        }
                    }, 0, 1, TimeUnit.MINUTES);
                }
            }
        }
    }

    /**
     * A response without access_token is logged and fails, leaving the previous token unchanged.
     * When access_token is present, token_type and expires_in must be present too.
     */
    private void parseAccessTokenFetchResult(String postResult) {
        // The response is read as a generic JSON map.
        Map map = JsonUtils.json2Obj(postResult, Map.class);
        if (map.containsKey(ACCESS_TOKEN_KEY)) {
            // isReady is written last, so a thread that reads it as true through the volatile flag
            // also sees the new token, type, header value and expiry.
            accessToken = map.get(ACCESS_TOKEN_KEY).toString();
            tokenType = map.get(TOKEN_TYPE_KEY).toString();
            // For example, token_type Bearer and access_token abc give the header value Bearer
            // abc.
            authorizationHeaderValue = tokenType + " " + accessToken;
            // expires_in is read as text and parsed, so a value like 3600.0 throws
            // NumberFormatException, which callers treat as a failed fetch.
            accessTokenExpireAt = DateUtils.getDateOfSecondsBack(-Integer.valueOf(map.get(EXPIRES_IN_KEY).toString()), new Date());
            log.debug("Access token expired at:{}", accessTokenExpireAt);
            isReady = true;
        } else {
            log.info("Get access token failed:{}", postResult);
            throw new IllegalStateException("No access token in the response.");
        }
        // A response without refresh_token keeps the previous refresh token.
        if (map.containsKey(REFRESH_TOKEN_KEY)) {
            refreshToken = map.get(REFRESH_TOKEN_KEY).toString();
            log.debug("Refresh token is returned");
        }
    }

    /**
     * The client id, secret and refresh token are URL-encoded.
     */
    private String getAccessTokenRefreshParams() throws UnsupportedEncodingException {
        // refreshToken is non-null here, because the only caller returns earlier when it is null.
        StringBuilder result = new StringBuilder("grant_type=refresh_token");
        result.append("&client_id=")
                .append(URLEncoder.encode(simpleOAuth2Config.getClientId(), "UTF-8"))
                .append("&client_secret=")
                .append(URLEncoder.encode(simpleOAuth2Config.getClientSecret(), "UTF-8"))
                .append("&refresh_token=")
                .append(URLEncoder.encode(refreshToken, "UTF-8"));
        return result.toString();
    }

    /**
     * The password grant is used only when both username and password are non-blank; otherwise
     * client_credentials. Values are URL-encoded. For example, user a with password b+ gives
     * grant_type=password&username=a&password=b%2B&client_id=…
     */
    private String getAccessTokenFetchParams() throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder("grant_type=");
        if (StringUtils.isBlank(simpleOAuth2Config.getUsername()) || StringUtils.isBlank(simpleOAuth2Config.getPassword())) {
            result.append("client_credentials");
        } else {
            result.append("password&username=").append(URLEncoder.encode(simpleOAuth2Config.getUsername(), "UTF-8")).append("&password=").append(URLEncoder.encode(simpleOAuth2Config.getPassword(), "UTF-8"));
        }
        result.append("&client_id=")
                .append(URLEncoder.encode(simpleOAuth2Config.getClientId(), "UTF-8"))
                .append("&client_secret=")
                .append(URLEncoder.encode(simpleOAuth2Config.getClientSecret(), "UTF-8"));
        return result.toString();
    }

    /**
     * 向指定URL发送GET方法的请求
     *
     * @param url 发送请求的URL
     * @return URL所代表远程资源的响应结果
     */
    private String sendGet(String url, Map<String, String> header) throws Throwable {
        URLConnection connection = getUrlConnection(url, header);
        // 建立实际的连接
        connection.connect();
        return getResponse(connection);
    }

    /**
     * 向指定URL发送POST方法的请求
     *
     * @param url           发送请求的 URL
     * @param param         请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
     * @param customHeaders 自定义请求头
     * @return 所代表远程资源的响应结果
     */
    private String sendPost(String url, String param, Map<String, String> customHeaders) throws Throwable {
        // This PrintWriter encodes with the platform default charset, while responses are decoded
        // as UTF-8.
        PrintWriter out = null;
        try {
            URLConnection connection = getUrlConnection(url, customHeaders);
            // setDoOutput must precede getOutputStream; for an HTTP connection, opening the output
            // stream turns the request into a POST.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(connection.getOutputStream());
            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();
            //获取响应体
            return getResponse(connection);
        } finally {
            //关闭请求流
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * 获取UrlConnection
     *
     * @param url    请求URL
     * @param header 请求头
     * @return URLConnection
     * @throws IOException ex
     */
    private URLConnection getUrlConnection(String url, Map<String, String> header) throws IOException {
        URL realUrl = new URL(url);
        // 打开和URL之间的连接
        URLConnection connection = realUrl.openConnection();
        // Both timeouts are in milliseconds.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // 设置通用的请求属性
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Set after the custom headers, so these two replace any caller value under the same key.
        connection.setRequestProperty("accept", "*/*");
        connection.setRequestProperty("connection", "Keep-Alive");
        return connection;
    }

    /**
     * Decodes the body as UTF-8, and readLine drops line terminators, so a body a, newline, b
     * comes back as ab. For HTTP connections an error status makes getInputStream throw, which
     * callers count as a failure.
     */
    private String getResponse(URLConnection connection) throws Throwable {
        BufferedReader in = null;
        try {
            String line;
            StringBuilder result = new StringBuilder();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Spring calls this on shutdown. It stops this instance's refresh task.
     */
    @Override
    public void destroy() throws Exception {
        clear();
    }
}
