/*
 * Collects the parts of one resource request fluently and turns them into a ResourceRequest for
 * OAuth2ResourceServerExecutor.getResource. Instances come only from ResourceRequest.byGet or
 * byPost, since the constructor is package-private. Each with method changes this builder and
 * returns it. build converts the body to text.
 */
package cn.tellerex.component.sdk.oauth2.client.bean;

import cn.tellerex.common.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class RequestParamBuilder {
    private String resourceUri;
    private Object body;
    private Map<String, String> headers = new HashMap<>(1);
    private Class<?>[] resultClass;
    private Boolean isPost = true;
    private Fallback fallback;

    RequestParamBuilder(String resourceUri, Boolean isPost) {
        this.resourceUri = resourceUri;
        this.isPost = isPost;
    }

    public <T> ResourceRequest<T> build() {
        // A String body passes unchanged, e.g. a=1&b=2, and any other non-null object is
        // serialized to JSON. The headers map is handed over as is, not copied.
        return new ResourceRequest<>(resourceUri, body == null ? null : body instanceof String ? body.toString() : JsonUtils.obj2Json(body), headers, (Class<T>[]) resultClass, isPost, fallback);
    }

    /**
     * Forces POST and the JSON Content-Type, even on a builder that came from byGet.
     */
    public RequestParamBuilder withRequestJsonBody(Object body) {
        this.body = body;
        this.isPost = true;
        this.headers.put("Content-Type", "application/json");
        return this;
    }

    public RequestParamBuilder withHeaders(Map<String, String> headers) {
        if (MapUtils.isNotEmpty(headers)) {
            this.headers.putAll(headers);
        }
        return this;
    }

    /**
     * The first entry is the target type; getResource reads any later entries as described there.
     */
    public RequestParamBuilder withReturnType(Class... resultClass) {
        this.resultClass = resultClass;
        return this;
    }

    public RequestParamBuilder withFallback(Fallback fallback) {
        this.fallback = fallback;
        return this;
    }
}
