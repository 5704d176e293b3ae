package cn.tellerex.component.sdk.oauth2.client.helper.properties;

import lombok.Data;

/**
 * OAuth2客户端配置，绑定security.oauth2.resource.*
 */
@Data
public class SimpleOAuth2Config {
    //授权服务器地址
    private String authenticationServer;
    //资源服务器地址
    private String resourceServer;
    private String clientId;
    private String clientSecret;
    //用户名和密码都有时使用password模式，否则client_credentials
    private String username;
    private String password;
    //获取token地址，拼接在授权服务器地址后
    private String accessTokenUri = "/oauth/token";
    //刷新token地址，拼接在授权服务器地址后
    private String refreshTokenUri = "/oauth/token";
    //连接和读取超时（毫秒），为空时使用默认值
    private Integer connectTimeout;
    private Integer readTimeout;
}
