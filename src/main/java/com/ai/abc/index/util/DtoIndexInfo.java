/*
 * Holds where a DTO document lives in Elasticsearch, as filled by DtoEsUtils.getDtoIndexInfo:
 * index name, mapping type and document id.
 */
package com.ai.abc.index.util;

public class DtoIndexInfo {
    // ES索引名
    private String indexName;

    // ES同一索引下GUID的值，即dto唯一标识
    private String primaryKeyValue;

    // ES类型，默认为content
    private String indexType = "content";

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(String primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getIndexType() {
        return indexType;
    }

    /**
     * The default "content" matches the mapping type CreateIndexService creates.
     */
    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }
}
