/*
 * Two int mode constants; REFRESH_STATE is an empty annotation retained only in source.
 */
package com.example.pulltorefresh;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class State {

    public static final int REFRESH = 10;
    public static final int LOADMORE = 11;

    @Retention(RetentionPolicy.SOURCE)
    public @interface REFRESH_STATE {

    }
}
