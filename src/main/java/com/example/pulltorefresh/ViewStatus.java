/*
 * Four status constants numbered 0 to 3; VIEW_STATUS is an empty annotation retained only in
 * source, not class files.
 */
package com.example.pulltorefresh;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ViewStatus {
    public static final int CONTENT_STATUS = 0;
    public static final int LOADING_STATUS = 1;
    public static final int EMPTY_STATUS = 2;
    public static final int ERROR_STATUS = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface VIEW_STATUS {

    }
}
