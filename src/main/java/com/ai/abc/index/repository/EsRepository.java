/*
 * Reads and writes Elasticsearch documents through the shared RestHighLevelClient. The
 * single-document methods take a DTO and ask DtoEsUtils for its index name, type and primary key
 * value. Writes serialize the DTO with fastjson through PropFilter. The query methods either post
 * raw JSON to the _delete_by_query and _search endpoints over the low-level client, or run a
 * prepared SearchRequest. A prepared search turns each hit's source into a JSONObject, a bean or
 * an EsPage.
 */
package com.ai.abc.index.repository;

import com.ai.abc.index.bean.EsPage;
import com.ai.abc.index.service.CreateIndexService;
import com.ai.abc.index.util.DtoEsUtils;
import com.ai.abc.index.util.DtoIndexInfo;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description : Es 增删改查、聚合
 */
@Component
public class EsRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateIndexService.class);

    private static final int STATUS_OK = 200;

    private static final int STATUS_CREATED = 201;

    /**
     * Low-level responses are judged by reason phrase, so only a status whose phrase is exactly
     * "OK" counts as success.
     */
    private static final String REASON_PHRASE_OK = "OK";

    /**
     * The client built by EsConfig; every method shares it and none closes it.
     */
    @Autowired
    private RestHighLevelClient client;

    /**
     * @param dto
     * @Description : 保存数据
     */
    public <T> boolean addData(T dto) throws IOException {
        DtoIndexInfo dtoIndexInfo = DtoEsUtils.getDtoIndexInfo(dto);
        // The document id is the DTO's primary key value, so adding a DTO with an existing key
        // replaces that stored document.
        IndexRequest indexRequest = new IndexRequest(dtoIndexInfo.getIndexName(), dtoIndexInfo.getIndexType(), dtoIndexInfo.getPrimaryKeyValue());
        // DEFFAULT_DATE_FORMAT is a static in fastjson, so setting it here changes the format for
        // every fastjson call in the JVM. WriteDateUseDateFormat then writes Date fields as text
        // in this pattern instead of epoch milliseconds.
        JSON.DEFFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        // PropFilter keeps only fields annotated with IndexColumn that are declared on the DTO's
        // own class, so only those reach the document source.
        String jsonString = JSON.toJSONString(dto, new PropFilter(), SerializerFeature.WriteDateUseDateFormat);
        indexRequest.source(jsonString, XContentType.JSON);
        IndexResponse indexResponse = client.index(indexRequest);
        // 新文档返回 201，覆盖已有文档返回 200
        int status = indexResponse.status().getStatus();
        if (status == STATUS_OK || status == STATUS_CREATED) {
            LOGGER.info("Index created.");
            return true;
        } else {
            LOGGER.error("Index creation failed." + indexResponse.getResult().toString());
            return false;
        }
    }

    /**
     * @description : 更新数据
     * @param dto
     */
    public <T> boolean updateData(T dto) throws IOException {
        DtoIndexInfo dtoIndexInfo = DtoEsUtils.getDtoIndexInfo(dto);
        UpdateRequest request = new UpdateRequest(dtoIndexInfo.getIndexName(), dtoIndexInfo.getIndexType(), dtoIndexInfo.getPrimaryKeyValue());
        JSON.DEFFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        String jsonString = JSON.toJSONString(dto, new PropFilter(), SerializerFeature.WriteDateUseDateFormat);
        // doc sends a partial document, so stored fields absent from the JSON keep their values.
        // Because fastjson omits null properties unless WriteMapNullValue is given, a null DTO
        // field never clears a stored value.
        request.doc(jsonString, XContentType.JSON);
        UpdateResponse response = client.update(request);
        // Only 200 counts as success here, unlike addData, which also accepts 201.
        if (response.status().getStatus() == STATUS_OK) {
            LOGGER.info("Index update.");
            return true;
        } else {
            LOGGER.error("Index creation failed." + response.getResult().toString());
            return false;
        }
    }

    /**
     * @param dto
     * @Description : 删除
     */
    public <T> boolean deleteByDto(T dto) throws IOException {
        DtoIndexInfo dtoIndexInfo = DtoEsUtils.getDtoIndexInfo(dto);
        // Only the DTO's primary key value matters here; its other fields are ignored.
        DeleteRequest request = new DeleteRequest().index(dtoIndexInfo.getIndexName()).type(dtoIndexInfo.getIndexType()).id(dtoIndexInfo.getPrimaryKeyValue());
        DeleteResponse response = client.delete(request);
        if (response.status().getStatus() == STATUS_OK) {
            LOGGER.info("Index delete.");
            return true;
        } else {
            LOGGER.error("Index delete failed." + response.getResult().toString());
            return false;
        }
    }

    /**
     * @description : 按条件删除
     * @param indexName 索引名称
     * @param deleteJsonString 删除条件JSON
     * @return
     */
    @SuppressWarnings("deprecation")
    public boolean deleteByQuery(String indexName, String deleteJsonString) {
        try {
            // requireNonNull throws NullPointerException on a null condition, and no handler below
            // catches it, so it reaches the caller. The JSON is the whole request body, e.g.
            // {"query":{"term":{"status":"0"}}}.
            HttpEntity entity = new NStringEntity(Objects.requireNonNull(deleteJsonString), ContentType.APPLICATION_JSON);
            // indexName goes into the path as given, so a comma-separated value like "a,b" targets
            // both indices.
            Response response = client.getLowLevelClient().performRequest("post", "/" + indexName + "/_delete_by_query",
                    Collections.emptyMap(), entity);
            LOGGER.info(EntityUtils.toString(response.getEntity()));
            // The low-level client throws ResponseException, an IOException, for error statuses,
            // so those end in the handler below and also return false.
            if (!REASON_PHRASE_OK.equals(response.getStatusLine().getReasonPhrase())) {
                return false;
            }
            return true;
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }

    }

    /**
     * @param dto
     * @Description : 按 id 搜索    dto 的主键字段有值
     */
    @SuppressWarnings("unchecked")
    public <T> T searchById(T dto) throws IOException {
        DtoIndexInfo dtoIndexInfo = DtoEsUtils.getDtoIndexInfo(dto);
        GetRequest getRequest = new GetRequest(dtoIndexInfo.getIndexName(), dtoIndexInfo.getIndexType(), dtoIndexInfo.getPrimaryKeyValue());
        GetResponse response = client.get(getRequest);
        // A missing document has no source, so null here means not found rather than an error.
        if (null == response.getSourceAsString()) {
            return null;
        }
        // The source is parsed into the DTO's runtime class, so a subclass instance comes back as
        // that subclass.
        return (T) JSON.parseObject(response.getSourceAsString(), dto.getClass());
    }

    /**
     * @description : 按JSON条件搜索
     * @param indexName 索引名称
     * @param json    查询条件JSON
     * @return
     */
    @SuppressWarnings("deprecation")
    public String queryByJson(String indexName, JSON json) {
        try {
            String returnResult = null;
            // The JSON text is sent unchanged as the _search body, e.g.
            // {"query":{"match_all":{}}}; a null json throws NullPointerException.
            HttpEntity entity = new NStringEntity(Objects.requireNonNull(json.toJSONString()), ContentType.APPLICATION_JSON);
            Response response = client.getLowLevelClient().performRequest("post", "/" + indexName + "/_search",
                    Collections.emptyMap(), entity);
            if (!REASON_PHRASE_OK.equals(response.getStatusLine().getReasonPhrase())) {
                return null;
            }
            // The raw response body is returned, hits and aggregations included, and the caller
            // does the parsing.
            returnResult = EntityUtils.toString(response.getEntity());
            LOGGER.info(returnResult);
            return returnResult;
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 传入查询条件，返回List
     *
     * @param request
     * @return 每个数据为JSONObject
     */
    public List<JSONObject> search(SearchRequest request) {
        List<JSONObject> list = new ArrayList<>();
        try {
            // An IOException is logged and gives null, so a failed search is not taken for one
            // with no hits.
            SearchResponse response = client.search(request);
            if (response.getHits() != null) {
                // Each hit's _source becomes one JSONObject, in hit order; ids, scores and
                // aggregations are dropped.
                response.getHits().forEach((item) -> list.add(JSON.parseObject(item.getSourceAsString())));
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
        return list;
    }

    /**
     * 传入查询条件，返回List
     *
     * @param request
     * @return 每个数据为bean格式
     */
    public <T> List<T> search(SearchRequest request, Class<T> tClass) {
        List<T> list = new ArrayList<>();
        // Reuses the JSONObject search, then converts each object by writing it back to text and
        // parsing that into tClass.
        List<JSONObject> searchResponse = search(request);
        if (searchResponse != null) {
            searchResponse.forEach((item) -> list.add(JSON.parseObject(JSON.toJSONString(item), tClass)));
        }
        // A null from the inner search is passed on, so callers can still tell a failed search
        // from an empty result.
        return searchResponse == null ? null : list;
    }

    /**
     * startPage and pageSize are only copied into the EsPage; the request must already carry its
     * own from and size. Unlike search, an IOException is not caught here and reaches the caller.
     */
    public <T> EsPage<T> searchPage(int startPage, int pageSize, SearchRequest request, Class<T> tClass) throws IOException {
        SearchResponse response = client.search(request);
        if (response.getHits() == null) {
            return null;
        } else {
            List<JSONObject> list = new ArrayList<>();
            response.getHits().forEach((item) -> list.add(JSON.parseObject(item.getSourceAsString())));
            List<T> listResult = new ArrayList<>();
            list.forEach((item) -> listResult.add(JSON.parseObject(JSON.toJSONString(item), tClass)));
            // getTotalHits counts every match of the query, not just this page. If the request
            // asks for 10 hits out of 57 matches, the list holds 10 items and the total is 57.
            return new EsPage<>(startPage, pageSize, response.getHits().getTotalHits(), listResult);
        }
    }
}
