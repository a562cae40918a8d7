/*
 * Builds a DtoIndexInfo that locates one DTO instance in Elasticsearch. The index name and unique
 * column come from the first Index of the class's GlobalIndex annotation, and that column's value
 * is read reflectively as the document id.
 */
package com.ai.abc.index.util;

import com.ai.bss.global.index.annotations.GlobalIndex;
import com.ai.bss.global.index.annotations.Index;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

public class DtoEsUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DtoEsUtils.class);

    public static <T> DtoIndexInfo getDtoIndexInfo(T dto) {
        DtoIndexInfo dtoIndexInfo = new DtoIndexInfo();

        try {
            Class<?> dtoClazz = dto.getClass();
            // 取全局索引注解，使用其第一个索引定义
            GlobalIndex index = dtoClazz.getAnnotation(GlobalIndex.class);
            Index[] idxs = index.indexes();

            String indexName = idxs[0].name();

            String uniqueColumnName = idxs[0].uniqueColumnName();
            // 只在本类声明的属性中查找
            Field field = dtoClazz.getDeclaredField(uniqueColumnName);
            ReflectionUtils.makeAccessible(field);
            Object value = ReflectionUtils.getField(field, dto);

            dtoIndexInfo.setIndexName(indexName);
            dtoIndexInfo.setIndexType("content"); // 固定写为content
            // A null field value becomes the string "null" here.
            dtoIndexInfo.setPrimaryKeyValue(String.valueOf(value));

            return dtoIndexInfo;
        } catch (NoSuchFieldException e) {
            // Returns null when the unique column is inherited or absent, so callers must check; a
            // missing annotation throws NullPointerException, which is not caught.
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }
}
