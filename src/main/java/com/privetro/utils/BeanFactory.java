/*
 * Spring calls setApplicationContext when it creates this component, storing the context
 * statically so code outside Spring can fetch beans by name. getBean works only after that call.
 */
package com.privetro.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 从Spring上下文获取bean
 */
@Component
public class BeanFactory implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        BeanFactory.applicationContext = context;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
