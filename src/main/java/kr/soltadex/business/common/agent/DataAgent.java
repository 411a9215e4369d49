/*
 * Binds ServiceAgent to the data service; Spring injects the base URL from the setting
 * agent.data.url.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Asks the platform's data service.
 */
@Component
public class DataAgent extends ServiceAgent {
    public DataAgent(@Value("${agent.data.url}") String base_url) {
        super(base_url);
    }
}
