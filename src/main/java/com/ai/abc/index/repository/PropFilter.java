/*
 * Tells fastjson which properties to serialize: only those backed by an IndexColumn-annotated
 * field declared on the object's own class.
 */
package com.ai.abc.index.repository;

import com.ai.bss.global.index.annotations.IndexColumn;
import com.alibaba.fastjson.serializer.PropertyFilter;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropFilter implements PropertyFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyFilter.class);

    @Override
    public boolean apply(Object object, String name, Object value) {
        try {
            // getDeclaredField searches only the runtime class. Inherited fields and getter-only
            // properties therefore throw NoSuchFieldException, which is logged, and the property
            // is excluded.
            Field f = object.getClass().getDeclaredField(name);
            if (null == f) {
                return false;
            }
            if (f.isAnnotationPresent(IndexColumn.class)) {
                return true;
            }
        } catch (NoSuchFieldException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return false;
    }

}
