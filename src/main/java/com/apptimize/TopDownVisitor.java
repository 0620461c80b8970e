/*
 * Wraps a context visitor; its delegate, set after super() because it needs this, is a
 * TopDownChildVisitor.
 */
package com.apptimize;

public class TopDownVisitor extends DelegatingVisitor {
    public TopDownVisitor(NodeVisitor context) {
        super(context, null);
        this.delegate = new TopDownChildVisitor(this);
    }
}
