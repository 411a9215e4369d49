/*
 * Binds ServiceAgent to the product service; Spring injects its base URL from the setting
 * agent.product.url.
 */
package kr.soltadex.business.common.agent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Asks the platform's product service.
 */
@Component
public class ProductAgent extends ServiceAgent {
    public ProductAgent(@Value("${agent.product.url}") String base_url) {
        super(base_url);
    }
}
