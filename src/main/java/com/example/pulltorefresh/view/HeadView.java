/*
 * Header contract matching FooterView method for method: state calls, progress and scrollY
 * callbacks, and its View.
 */
package com.example.pulltorefresh.view;

import android.view.View;

public interface HeadView {

    void begin();

    void normal();

    void loading();

    void progress(float progress, float scrollY);

    void finishing(float progress, float scrollY);

    View getView();

}
