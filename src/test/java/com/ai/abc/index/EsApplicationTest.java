/*
 * Builds the real application context twice with different command-line properties and inspects
 * the beans it yields. With two node addresses and no async setting, the client should hold one
 * node per address and no pool bean. With the async setting on, a bean named
 * asyncExecutorOperateIndex should exist and run tasks on threads with the solrIndexAsyncCreate-
 * prefix.
 */
package com.ai.abc.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Start-up of the context that EsApplication builds: the client's nodes and the optional pool.
 */
class EsApplicationTest {

    @Test
    void startBuildsClientForEachNodeWithoutPool() {
        // Command-line arguments become properties, so each test sets only what it checks, and
        // try-with-resources closes the context and its client at the end.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(EsApplication.class)
                .run("--spring.data.elasticsearch.nodes=127.0.0.1:9200,127.0.0.1:9201")) {
            assertEquals(2, context.getBean(RestHighLevelClient.class).getLowLevelClient().getNodes().size());
            // The pool bean is expected to exist only when the async setting is on.
            assertFalse(context.containsBean("asyncExecutorOperateIndex"));
        }
    }

    @Test
    void asyncSettingRunsTasksOnNamedPool() throws Exception {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(EsApplication.class)
                .run("--solr.index.create.async=true")) {
            Executor executor = context.getBean("asyncExecutorOperateIndex", Executor.class);
            // The supplier returns the name of the thread that ran it, so the prefix shows which
            // executor did the work; get() waits for that result.
            String thread = CompletableFuture.supplyAsync(() -> Thread.currentThread().getName(), executor).get();
            assertTrue(thread.startsWith("solrIndexAsyncCreate-"), thread);
        }
    }
}
