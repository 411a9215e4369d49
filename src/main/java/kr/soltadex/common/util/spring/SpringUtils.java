/*
 * Stores the application context in a static field when Spring calls setApplicationContext, so
 * static code can look beans up by name.
 */
package kr.soltadex.common.util.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives static code the beans of the running application context.
 */
@Component
public class SpringUtils implements ApplicationContextAware {
    private static ApplicationContext application_context;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        application_context = context;
    }

    public static Object getBean(String name) {
        // Until Spring has set the context the field is null, and this call throws
        // NullPointerException.
        return application_context.getBean(name);
    }
}
