/*
 * Binds ServiceAgent to the user service; Spring injects the base URL from the setting
 * agent.user.url.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Asks the platform's user service.
 */
@Component
public class UserAgent extends ServiceAgent {
    public UserAgent(@Value("${agent.user.url}") String base_url) {
        super(base_url);
    }
}
