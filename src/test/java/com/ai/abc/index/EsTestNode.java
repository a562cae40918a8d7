package com.ai.abc.index;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Test host: a real Elasticsearch 6.6.2 node run in the test JVM on loopback, standing in for the
 * cluster that spring.data.elasticsearch.nodes names.
 */
public class EsTestNode extends Node {

    private static EsTestNode node;

    private static int port;

    private EsTestNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Arrays.asList(Netty4Plugin.class, ReindexPlugin.class), true);
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
    }

    /**
     * Starts the node once and returns its "host:port".
     */
    public static synchronized String hostAndPort() {
        try {
            if (node == null) {
                // Spring Boot routes log4j to SLF4J; the node needs log4j itself.
                System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.core.impl.Log4jContextFactory");
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
                node = new EsTestNode(Settings.builder()
                        .put("path.home", Files.createTempDirectory("es").toString())
                        .put("http.port", port)
                        .put("transport.type", "netty4")
                        .put("http.type", "netty4").build());
                node.start();
            }
            return "127.0.0.1:" + port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void shutdown() throws IOException {
        if (node != null) {
            node.close();
            node = null;
        }
    }
}
