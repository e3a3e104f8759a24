package com.dw.core.imageloader.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.dw.core.imageloader.engine.LoadEngine;
import com.dw.core.imageloader.request.RequestManager;

/**
 * Gives the RequestManager of a component, with the component's context (none for a null
 * component). Requests are not tied to the component's lifecycle: a result that arrives after it
 * is gone is still handed to its target.
 */
public class LifeCycleManager {

    public RequestManager getComponentRequestManager(LoadEngine engine, Activity activity) {
        return new RequestManager(engine, activity);
    }

    public RequestManager getComponentRequestManager(LoadEngine engine, Fragment fragment) {
        return new RequestManager(engine, fragment == null ? null : fragment.getActivity());
    }

    public RequestManager getComponentRequestManager(LoadEngine engine, androidx.fragment.app.Fragment fragment) {
        return new RequestManager(engine, fragment == null ? null : fragment.getContext());
    }

    public RequestManager getComponentRequestManager(LoadEngine engine, View view) {
        return new RequestManager(engine, view == null ? null : view.getContext());
    }
}
