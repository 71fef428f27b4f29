/*
 * WebView that passes each scroll position change to an optional listener after the base class has
 * handled it, so a host can react to scrolling without its own subclass.
 */
package com.norsatix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

    private Callback mCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);

        // A listener is optional; scroll changes before setCallback are simply not reported.
        if (mCallback != null) {
            mCallback.onScrollChanged(newX, newY, oldX, oldY);
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void onScrollChanged(int newX, int newY, int oldX, int oldY);
    }

}
