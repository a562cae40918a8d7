/*
 * Registers a bounded thread pool for asynchronous work. The class, including @EnableAsync, only
 * takes effect when the property solr.index.create.async is exactly true; otherwise the bean does
 * not exist.
 */
package com.ai.abc.index.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
@ConditionalOnProperty(prefix = "solr.index.create", name = "async", havingValue = "true")
public class AsyncExecutor {

    private static final int CORE_POOL_SIZE = 200;
    private static final int MAX_POOL_SIZE = 500;
    private static final int QUEUE_CAPACITY = 1000;
    private static final int AWAIT_TERMINATION_SECONDS = 60;

    @Bean
    public Executor asyncExecutorOperateIndex() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Tasks first fill the 200 core threads and then queue up to 1000. Only a full queue grows
        // the pool toward 500 threads. Past that point, CallerRunsPolicy runs the task on the
        // submitting thread instead of rejecting it.
        executor.setCorePoolSize(CORE_POOL_SIZE);
        executor.setMaxPoolSize(MAX_POOL_SIZE);
        executor.setQueueCapacity(QUEUE_CAPACITY);
        // On shutdown, running and queued tasks get up to 60 seconds to finish before the pool
        // stops waiting.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(AWAIT_TERMINATION_SECONDS);
        executor.setThreadNamePrefix("solrIndexAsyncCreate-");
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }
}
