/*
 * Holds one resource request as assembled by RequestParamBuilder, with byGet and byPost as the
 * entry points that fix the method. Lombok generates the accessors, the toString used in
 * getResource's failure message, and the all-field constructor, whose argument order must match
 * the builder's call.
 */
package cn.tellerex.component.sdk.oauth2.client.bean;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 封装资源获取请求参数，根据构造参数的几种方式获取的参数
 */
@Data
@AllArgsConstructor
public class ResourceRequest<T> {
    private String resourceUri;
    private String body;
    private Map<String, String> headers;
    private Class<T>[] resultClass;
    private Boolean isPost = true;
    private Fallback fallback;

    public static RequestParamBuilder byGet(String resourceUri) {
        return new RequestParamBuilder(resourceUri, false);
    }

    public static RequestParamBuilder byPost(String resourceUri) {
        return new RequestParamBuilder(resourceUri, true);
    }
}
