package com.apptimize;

class NodeRunnable2
implements Runnable {
    final NodeOwner outer;
    final ViewNode node;

    NodeRunnable2(NodeOwner outer, ViewNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
