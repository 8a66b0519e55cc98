/*
 * Builds Feign clients at run time from the application context, so one interface such as
 * RemoteLogicService can be pointed at whatever service name the caller passes in.
 */
package com.af.v4.system.api.factory;

import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/***
 * 按服务名创建Feign客户端
 */
@Component
public class DynamicFeignClientFactory<T> {
    private final FeignClientBuilder feignClientBuilder;

    public DynamicFeignClientFactory(ApplicationContext applicationContext) {
        this.feignClientBuilder = new FeignClientBuilder(applicationContext);
    }

    public T getFeignClient(Class<T> type, String serviceName) {
        return feignClientBuilder.forType(type, serviceName).build();
    }
}
