/*
 * Creates an Elasticsearch index for a DTO class from its GlobalIndex annotation, deriving
 * settings and a field mapping from the annotated columns by reflection. The one-argument
 * createIndex picks the first Index definition and delegates to the two-argument form. That form
 * sends one synchronous create request through the injected client and returns whether the cluster
 * acknowledged it.
 */
package com.ai.abc.index.service;

import com.ai.bss.global.index.annotations.GlobalIndex;
import com.ai.bss.global.index.annotations.Index;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;

import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class CreateIndexService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateIndexService.class);

    @Autowired
    private RestHighLevelClient client;

    /**
     * Applied to every index created here: 3 primary shards, each with 1 replica, so 6 shard
     * copies in total.
     */
    private static final int NUMBER_OF_SHARDS = 3;
    private static final int NUMBER_OF_REPLICAS = 1;

    public boolean createIndex(Class<?> dtoClazz) throws IOException {
        // 取全局索引注解，使用其第一个索引定义
        GlobalIndex index = dtoClazz.getAnnotation(GlobalIndex.class);
        // The class must carry GlobalIndex with at least one Index: without the annotation
        // getAnnotation returns null and this line throws NullPointerException, and an empty array
        // throws ArrayIndexOutOfBoundsException at idxs[0].
        Index[] idxs = index.indexes();
        return createIndex(dtoClazz, idxs[0]);
    }

    public boolean createIndex(Class<?> dtoClazz, Index index) throws IOException {
        String indexName = index.name();
        String[] columnNames = index.columnNames();

        CreateIndexRequest request = new CreateIndexRequest(indexName);

        //Settings for this index
//        请求参数包含 索引分片数量和副本数量
        request.settings(Settings.builder().put("index.number_of_shards", NUMBER_OF_SHARDS)
                .put("index.number_of_replicas", NUMBER_OF_REPLICAS));

        //Mapping for this index
        XContentBuilder mapping = XContentFactory.jsonBuilder().startObject()
                .startObject("content")
                .startObject("properties");

        // 加入分词器 类型
        for (String column: columnNames) {
            // findField also searches superclasses but returns null for an unknown name, so every
            // entry in columnNames must match a field or field.getType() throws
            // NullPointerException.
            Field field = ReflectionUtils.findField(dtoClazz, column);

            // 加入分词器 类型
            if (field.getType().equals(Date.class)) {
                // Documents must send this field as text in exactly this pattern.
                mapping.startObject(column)
                        .field("type", "date")
                        .field("format", "yyyy-MM-dd HH:mm:ss")
                        .endObject();
            } else if (field.getType().equals(int.class) || field.getType().equals(Integer.class)) {
                mapping.startObject(column)
                        .field("type", "integer")
                        .endObject();
            } else if (field.getType().equals(long.class) || field.getType().equals(Long.class)) {
                mapping.startObject(column)
                        .field("type", "long")
                        .endObject();
            } else if (field.getType().equals(String.class) && column.endsWith("Name")) {
                mapping.startObject(column)
                        .field("type", "text")
                        .field("analyzer", "standard")
                        .endObject();
            } else {
                mapping.startObject(column)
                        .field("type", "keyword")
                        .endObject();
            }
        }

        // Closes properties, content and the root in that order, giving
        // {"content":{"properties":{...}}} under the type name "content" that DtoEsUtils also
        // uses.
        mapping.endObject()
            .endObject()
            .endObject();
        request.mapping("content", mapping);

        CreateIndexResponse createIndexResponse = client.indices().create(request);

        // An unacknowledged response yields false; transport failures surface instead as
        // IOException from create.
        if(createIndexResponse.isAcknowledged()) {
            LOGGER.info("Index created.");
            return true;
        } else {
            LOGGER.error("Index creation failed.");
            return false;
        }
    }
}
