/*
 * Turns vertical drags over the wrapped list into refresh and load-more requests.
 * onInterceptTouchEvent records where the finger went down. It takes over the gesture once pull()
 * sees a drag past the touch slop at an edge of the list. onTouchEvent then shifts the list by
 * half the drag and, on a release past pullDistance, sets a busy flag, shows loadingView and calls
 * the listener. The flag stays set until the owner calls finishRefresh() or finishLoadMore(), and
 * while it is set, pull() ignores further pulls in that direction.
 */
package com.example.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cylatro.ralrilor.R;

/**
 * Wraps one scrolling view (a list) given in XML. Pulling down while the list is at its top calls
 * refresh(); pulling up while the list shows its end calls loadMore() once, not again until
 * finishLoadMore(). A "loading" line built here in code shows at the top or bottom meanwhile.
 */
public class PullToRefreshLayout extends FrameLayout {
    /**
     * May stay null; releases then only put the list back in place and call nothing.
     */
    private BaseRefreshListener listener;
    private TextView loadingView;
    private final int touchSlop;
    /**
     * Holds 60 dp in pixels, the drag a release must reach; with a density of 2 it is 120 px.
     */
    private final float pullDistance;
    /**
     * Y of the last ACTION_DOWN; every drag distance is measured from this point.
     */
    private float downY;
    private boolean refreshing;
    private boolean loadingMore;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = 60 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadingView = new TextView(getContext());
        loadingView.setText(R.string.loading);
        loadingView.setTextColor(Color.BLACK);
        loadingView.setBackgroundColor(Color.LTGRAY);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setPadding(0, touchSlop, 0, touchSlop);
        loadingView.setVisibility(GONE);
        // Added after the inflated children, so the list stays child 0 for pull() and
        // onTouchEvent, and this line draws over the list.
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRefreshListener(BaseRefreshListener listener) {
        this.listener = listener;
    }

    public void finishRefresh() {
        refreshing = false;
        updateLoadingView();
    }

    public void finishLoadMore() {
        loadingMore = false;
        updateLoadingView();
    }

    /**
     * With both flags set the line shows at the bottom. requestLayout is needed because editing
     * the gravity field alone does not move the view.
     */
    private void updateLoadingView() {
        ((LayoutParams) loadingView.getLayoutParams()).gravity = loadingMore ? Gravity.BOTTOM : Gravity.TOP;
        loadingView.setVisibility(refreshing || loadingMore ? VISIBLE : GONE);
        loadingView.requestLayout();
    }

    /** State.REFRESH for a pull down at the list's top, State.LOADMORE for a pull up at its end. */
    private int pull(float dy) {
        View content = getChildAt(0);
        // A positive dy means the finger moved down, and canScrollVertically(-1) being false means
        // the list is already at its top. The downward case is checked first, and 0 means no pull.
        if (dy > touchSlop && !refreshing && !content.canScrollVertically(-1)) {
            return State.REFRESH;
        }
        if (dy < -touchSlop && !loadingMore && !content.canScrollVertically(1)) {
            return State.LOADMORE;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down event can be handled by the list and never reach onTouchEvent, so the start point
        // is recorded here.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        // Returning true on a move takes the rest of the gesture from the list, so later moves and
        // the release arrive in onTouchEvent.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull(ev.getY() - downY) != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        // Worked out before the switch; on ACTION_DOWN the result goes unused because downY is
        // reset below.
        int pull = pull(dy);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves the list by half the drag, so a 200 px pull shifts it by 100 px; a drag that
            // no longer qualifies puts it back at 0.
            getChildAt(0).setTranslationY(pull != 0 ? dy / 2 : 0);
            break;
        case MotionEvent.ACTION_UP:
            getChildAt(0).setTranslationY(0);
            // A release short of pullDistance, or with no listener, only restores the list.
            if (listener == null || Math.abs(dy) < pullDistance) {
                break;
            }
            // The direction is judged again at release, from the down point to the final Y.
            if (pull == State.REFRESH) {
                refreshing = true;
                updateLoadingView();
                listener.refresh();
            } else if (pull == State.LOADMORE) {
                loadingMore = true;
                updateLoadingView();
                listener.loadMore();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            getChildAt(0).setTranslationY(0);
            break;
        }
        // Always true, so the layout keeps receiving the gesture it took over.
        return true;
    }
}
