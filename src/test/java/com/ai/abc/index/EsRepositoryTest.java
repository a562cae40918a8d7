/*
 * Runs the index service and repository against one real loopback Elasticsearch node that
 * EsTestNode starts once per run. Before each test, fill drops both person indexes, rebuilds
 * "person" from the Person annotations and adds three documents. Each test then checks one
 * repository or service call, reading back either through the repository or straight through the
 * client's low-level REST endpoints. Only the fields marked as index columns are expected in
 * stored documents, and dates are expected as text in seconds precision.
 */
package com.ai.abc.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.abc.index.bean.EsPage;
import com.ai.abc.index.repository.EsRepository;
import com.ai.abc.index.service.CreateIndexService;
import com.ai.bss.global.index.annotations.GlobalIndex;
import com.ai.bss.global.index.annotations.Index;
import com.ai.bss.global.index.annotations.IndexColumn;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Creating an index and adding, updating, deleting, getting and searching its documents through
 * the beans that EsApplication builds, against EsTestNode.
 */
@SpringBootTest
class EsRepositoryTest {

    /**
     * Two indexes share the class: the no-argument createIndex uses the first, "person", and
     * createIndexMapsEachColumnType builds the second, "person_copy", explicitly.
     */
    @GlobalIndex(indexes = {
            @Index(name = "person", columnNames = {"id", "birthday", "age", "count", "userName"}, uniqueColumnName = "id"),
            @Index(name = "person_copy", columnNames = {"id", "age"}, uniqueColumnName = "id")})
    public static class Person {
        @IndexColumn
        public String id;
        @IndexColumn
        public Date birthday;
        @IndexColumn
        public Integer age;
        @IndexColumn
        public Long count;
        @IndexColumn
        public String userName;
        // Not an index column, so it must not reach the stored document.
        public String remark;
    }

    /**
     * Whole seconds, so a round trip through the seconds-only date format gives back an equal
     * Date.
     */
    private static final Date BIRTHDAY = new Date(1577934245000L);

    @Autowired
    private CreateIndexService createIndexService;

    @Autowired
    private EsRepository repository;

    @Autowired
    private RestHighLevelClient client;

    @DynamicPropertySource
    static void nodes(DynamicPropertyRegistry registry) {
        // Passed as a supplier, so the node starts only when the context first resolves the
        // property, before any bean connects.
        registry.add("spring.data.elasticsearch.nodes", EsTestNode::hostAndPort);
    }

    @AfterAll
    static void stopNode() throws IOException {
        // Stops the shared node after the last test of this class.
        EsTestNode.shutdown();
    }

    /**
     * Leaves birthday, count and remark null, which updateDataMergesNonNullFields relies on.
     */
    private static Person person(String id, String userName, Integer age) {
        Person person = new Person();
        person.id = id;
        person.userName = userName;
        person.age = age;
        return person;
    }

    private String perform(String method, String endpoint) throws IOException {
        // Sends a raw REST call through the client's low-level side and returns the response body
        // as text.
        return EntityUtils.toString(client.getLowLevelClient().performRequest(new Request(method, endpoint)).getEntity());
    }

    /**
     * A fresh "person" index holding three documents, refreshed so that they can be searched.
     */
    @BeforeEach
    void fill() throws IOException {
        // The wildcard removes both person and person_copy, so each test starts with no leftovers
        // from the one before.
        perform("DELETE", "/person*");
        assertTrue(createIndexService.createIndex(Person.class));
        Person first = person("1", "alice smith", 30);
        first.birthday = BIRTHDAY;
        first.count = 7L;
        first.remark = "not indexed";
        assertTrue(repository.addData(first));
        assertTrue(repository.addData(person("2", "bob jones", 40)));
        assertTrue(repository.addData(person("3", "carol smith", 50)));
        // Without a refresh, new documents are not yet visible to searches or delete-by-query,
        // though get-by-id already sees them.
        perform("POST", "/person/_refresh");
    }

    @Test
    void createIndexMapsEachColumnType() throws IOException {
        // Expected column types: id, the unique column, is a keyword, so it can be sorted and
        // matched exactly; userName, another String, is analysed text; Date, Integer and Long get
        // date, integer and long; remark is absent.
        JSONObject expected = JSON.parseObject("{\"id\":{\"type\":\"keyword\"},"
                + "\"birthday\":{\"type\":\"date\",\"format\":\"yyyy-MM-dd HH:mm:ss\"},"
                + "\"age\":{\"type\":\"integer\"},\"count\":{\"type\":\"long\"},"
                + "\"userName\":{\"type\":\"text\",\"analyzer\":\"standard\"}}");
        // In this Elasticsearch version the mapping sits under its type name, "content", which is
        // also the type used to get documents by id.
        assertEquals(expected, JSON.parseObject(perform("GET", "/person/_mapping"))
                .getJSONObject("person").getJSONObject("mappings").getJSONObject("content").getJSONObject("properties"));
        Index copy = Person.class.getAnnotation(GlobalIndex.class).indexes()[1];
        assertTrue(createIndexService.createIndex(Person.class, copy));
        // The shard count is a string in the settings response, so it is compared as "3".
        assertEquals("3", JSON.parseObject(perform("GET", "/person_copy/_settings"))
                .getJSONObject("person_copy").getJSONObject("settings").getJSONObject("index").getString("number_of_shards"));
    }

    @Test
    void addDataStoresOnlyIndexColumnsWithFormattedDates() throws IOException {
        Map<String, Object> source = client.get(new GetRequest("person", "content", "1"), RequestOptions.DEFAULT).getSourceAsMap();
        // Formatting here also uses the JVM's default time zone, so the test holds whatever the
        // zone is.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(BIRTHDAY), source.get("birthday"));
        assertEquals("alice smith", source.get("userName"));
        assertFalse(source.containsKey("remark"));
    }

    @Test
    void searchByIdReturnsNewInstanceOrNull() throws IOException {
        Person key = person("1", null, null);
        Person found = repository.searchById(key);
        assertNotSame(key, found);
        assertEquals("alice smith", found.userName);
        assertEquals(BIRTHDAY, found.birthday);
        assertEquals(7L, found.count);
        // An id with no stored document yields null, not an exception.
        assertNull(repository.searchById(person("9", null, null)));
    }

    @Test
    void updateDataMergesNonNullFields() throws IOException {
        // Only age is set; the null fields must leave the stored userName unchanged.
        assertTrue(repository.updateData(person("1", null, 31)));
        Person found = repository.searchById(person("1", null, null));
        assertEquals(31, found.age);
        assertEquals("alice smith", found.userName);
    }

    @Test
    void deleteByDtoIsFalseForMissingDocument() throws IOException {
        assertTrue(repository.deleteByDto(person("2", null, null)));
        // A second delete of the same id finds nothing and reports false.
        assertFalse(repository.deleteByDto(person("2", null, null)));
    }

    @Test
    void deleteByQueryDeletesOnlyMatches() throws IOException {
        // The standard analyzer splits "alice smith" and "carol smith" into words, so "smith"
        // matches ids 1 and 3 but not "bob jones"; delete-by-query needs the reindex module that
        // EsTestNode loads.
        assertTrue(repository.deleteByQuery("person", "{\"query\":{\"match\":{\"userName\":\"smith\"}}}"));
        assertNull(repository.searchById(person("1", null, null)));
        assertNull(repository.searchById(person("3", null, null)));
        assertEquals("bob jones", repository.searchById(person("2", null, null)).userName);
        // An unknown index yields false rather than an exception.
        assertFalse(repository.deleteByQuery("nosuchindex", "{\"query\":{\"match_all\":{}}}"));
    }

    @Test
    void queryByJsonReturnsBodyOrNull() {
        // A term query on the keyword id matches only the exact value "2".
        String body = repository.queryByJson("person", JSON.parseObject("{\"query\":{\"term\":{\"id\":\"2\"}}}"));
        JSONObject hits = JSON.parseObject(body).getJSONObject("hits");
        // In this version hits.total is a plain number, not an object.
        assertEquals(1, hits.getIntValue("total"));
        assertEquals("bob jones", hits.getJSONArray("hits").getJSONObject(0).getJSONObject("_source").getString("userName"));
        // A query type Elasticsearch rejects yields null instead of a body.
        assertNull(repository.queryByJson("person", JSON.parseObject("{\"query\":{\"nosuchquery\":{}}}")));
    }

    @Test
    void searchReturnsMatchingSourcesAndBeans() {
        SearchRequest request = new SearchRequest("person")
                .source(new SearchSourceBuilder().query(QueryBuilders.matchQuery("userName", "smith")).sort("id"));
        List<JSONObject> sources = repository.search(request);
        assertEquals(2, sources.size());
        assertEquals("1", sources.get(0).getString("id"));
        List<Person> beans = repository.search(request, Person.class);
        assertEquals("carol smith", beans.get(1).userName);
        assertEquals(2, beans.size());
    }

    @Test
    void searchPageHoldsTotalAndOnlyThePage() throws IOException {
        // From 2, size 2 over ids 1, 2, 3 skips two documents and leaves only id 3; this matches
        // page 2 of size 2, since (2 - 1) * 2 = 2.
        SearchRequest request = new SearchRequest("person").source(new SearchSourceBuilder().from(2).size(2).sort("id"));
        EsPage<Person> page = repository.searchPage(2, 2, request, Person.class);
        assertEquals(2, page.getStartPage());
        assertEquals(2, page.getPageSize());
        // The total counts every matching document, 3, not the 1 on this page.
        assertEquals(3, page.getTotalCount());
        assertEquals(1, page.getList().size());
        assertEquals("3", page.getList().get(0).id);
    }
}
