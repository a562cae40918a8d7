/*
 * Builds the one Elasticsearch high-level REST client bean from the
 * spring.data.elasticsearch.nodes property, which lists nodes as comma-separated host:port pairs.
 */
package com.ai.abc.index.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description : Es的配置
 */
@Configuration
public class EsConfig {

    @Value("${spring.data.elasticsearch.nodes}")
    private String hostAndPortsString;

    @Bean
    public RestHighLevelClient getRHLClient() {

        List<HttpHost> httpHosts=new ArrayList<>();
        String[] hostAndPortArray=hostAndPortsString.split(",");
        for (String hostAndPort:hostAndPortArray) {
            String[] hostport=hostAndPort.split(":");
            // Every node is addressed over plain http, so "es1:9200" becomes host es1 and port
            // 9200. An entry without a colon throws ArrayIndexOutOfBoundsException, and a
            // non-numeric port throws NumberFormatException, so bean creation stops.
            httpHosts.add(new HttpHost(hostport[0], Integer.parseInt(hostport[1]), "http"));
        }
        HttpHost[] array=new HttpHost[httpHosts.size()];
        return new RestHighLevelClient(
                RestClient.builder(httpHosts.toArray(array)));
    }

}
