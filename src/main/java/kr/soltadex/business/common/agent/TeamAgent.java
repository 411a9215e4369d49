/*
 * Binds ServiceAgent to the team service; Spring injects the base URL from the setting
 * agent.team.url.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Asks the platform's team service.
 */
@Component
public class TeamAgent extends ServiceAgent {
    public TeamAgent(@Value("${agent.team.url}") String base_url) {
        super(base_url);
    }
}
