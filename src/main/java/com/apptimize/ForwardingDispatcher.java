package com.apptimize;

/**
 * A dispatcher that passes its handler to the child nodes of a task.
 */
public class ForwardingDispatcher extends Dispatcher {
    private final NodeVisitor handler;

    public ForwardingDispatcher(NodeVisitor handler) {
        this.handler = handler;
    }

    @Override
    public void dispatch(Node task) {
        boolean firstOnly = Subscription.firstOnly;
        for(Node t : task.children()) {
            t.matches(handler);
            if (firstOnly) {
                break;
            }
        }
    }

}
