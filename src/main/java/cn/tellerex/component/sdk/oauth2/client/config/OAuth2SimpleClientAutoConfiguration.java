/*
 * Registers an OAuth2ResourceServerExecutor and its SimpleOAuth2Config as Spring beans, but only
 * when some bean carries @EnableOAuth2SimpleClient.
 */
package cn.tellerex.component.sdk.oauth2.client.config;

import cn.tellerex.component.sdk.oauth2.client.annotation.EnableOAuth2SimpleClient;
import cn.tellerex.component.sdk.oauth2.client.helper.OAuth2ResourceServerExecutor;
import cn.tellerex.component.sdk.oauth2.client.helper.properties.SimpleOAuth2Config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnBean(annotation = EnableOAuth2SimpleClient.class)
@Configuration
public class OAuth2SimpleClientAutoConfiguration {

    /**
     * Skipped when the application registers its own executor, so that one is used instead.
     */
    @ConditionalOnMissingBean(OAuth2ResourceServerExecutor.class)
    @Bean
    OAuth2ResourceServerExecutor getOAuth2ResourceServerExecutor(SimpleOAuth2Config simpleOAuth2Config) {
        // Spring hands in the registered SimpleOAuth2Config bean: the application's own, or else
        // the one bound below.
        return new OAuth2ResourceServerExecutor(simpleOAuth2Config);
    }

    /**
     * Created only when the application defines no SimpleOAuth2Config and
     * security.oauth2.resource.authenticationServer is set. Its fields are then bound from the
     * security.oauth2.resource properties.
     */
    @ConditionalOnMissingBean(SimpleOAuth2Config.class)
    @ConditionalOnProperty("security.oauth2.resource.authenticationServer")
    @Bean
    @ConfigurationProperties(prefix = "security.oauth2.resource")
    SimpleOAuth2Config getSimpleOAuth2Config() {
        return new SimpleOAuth2Config();
    }
}
