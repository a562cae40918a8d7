package com.ai.bss.global.index.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One index of a DTO: its name, the columns mapped into it and the column that gives the document id.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {

    String name();

    String[] columnNames();

    String uniqueColumnName();
}
