/*
 * Spring configuration that scans the library's package; Spring hands it the application context,
 * which is kept statically so RouteContext can fetch @Component handler beans.
 */
package cn.solnolin.disroute.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan("cn.solnolin.disroute")
@Configuration
public class SpringContext implements ApplicationContextAware {

    /**
     * Null until Spring calls the setter below.
     */
    public static ApplicationContext applicationContext = null;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }
}
