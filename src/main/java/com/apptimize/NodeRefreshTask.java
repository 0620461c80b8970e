/*
 * Runnable that calls refresh on one view node when the scheduler runs it.
 */
package com.apptimize;

class NodeRefreshTask
implements Runnable {
    final NodeOwner outer;
    final ViewNode node;

    NodeRefreshTask(NodeOwner outer, ViewNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
