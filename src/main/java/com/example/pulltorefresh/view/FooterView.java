/*
 * Footer contract: three state calls, two progress and scrollY callbacks, and getView returning
 * its View.
 */
package com.example.pulltorefresh.view;

import android.view.View;

public interface FooterView {

    void begin();

    void normal();

    void loading();

    void progress(float progress, float scrollY);

    void finishing(float progress, float scrollY);

    View getView();

}
