package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Hook on an object's view inflation (LayoutInflater, ViewGroup, Bundle): tells the view listeners of the call, the
 * activity it inflates for and the view it returns.
 */
class ViewInflateHook extends MethodListener {
    final ListenerRegistry registry;

    ViewInflateHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void beforeCall(Object target, Object[] args) {
        Context context = args.length > 0 && args[0] instanceof LayoutInflater
                ? ((LayoutInflater) args[0]).getContext() : null;
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        registry.dispatchHookInvoked(target, context instanceof Activity ? (Activity) context : null);
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        if (result instanceof View) registry.dispatchViewEvent(target, (View) result);
        registry.dispatchHookReturned(target);
    }

    @Override
    void finishCall(Object target) {
        registry.dispatchHookFinished(target);
    }
}
