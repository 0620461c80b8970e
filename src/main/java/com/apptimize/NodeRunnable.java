package com.apptimize;

class NodeRunnable implements Runnable {

    final NodeOwner owner;
    final ViewNode node;

    NodeRunnable(NodeOwner owner, ViewNode node) {
        this.owner = owner;
        this.node = node;
    }

    @Override
    public void run() {
        node.process();
    }
}
