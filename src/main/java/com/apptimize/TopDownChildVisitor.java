/*
 * Forwarding dispatcher bound to a TopDownVisitor, which installs it as its own delegate.
 */
package com.apptimize;

/**
 * Continues a top-down walk: runs its container on every child of the visited node.
 */
class TopDownChildVisitor extends ForwardingDispatcher {
    TopDownChildVisitor(TopDownVisitor container) {
        super(container);
    }
}
