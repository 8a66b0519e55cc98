/*
 * Starts the Spring Boot application and registers two beans: the executor used for asynchronous
 * Logic runs and the Jackson module that lets org.json values returned from controllers be written
 * as JSON.
 */
package com.af.v4.system;

import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@SpringBootApplication
public class LogicApplication {
    public static void main(String[] args) {
        SpringApplication.run(LogicApplication.class, args);
    }

    /***
     * Logic异步执行线程池，其他数据源的Logic也在此执行，可能等待池中另一个Logic，故不排队，没有空闲线程时新建线程
     */
    @Bean
    public ThreadPoolTaskExecutor logicAsyncTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(8);
        executor.setQueueCapacity(0);
        // The runsOnTheResourcesDataSource test checks returned thread names against this prefix.
        executor.setThreadNamePrefix("logic-async-");
        return executor;
    }

    /***
     * 使响应中的org.json对象按JSON输出
     */
    @Bean
    public JsonOrgModule jsonOrgModule() {
        return new JsonOrgModule();
    }
}
