/*
 * Polls the node's peer server once when run, catching any exception and printing its stack trace
 * so the calling thread keeps going.
 */
package com.obterel.KX.manager.main;

import redundancy.RedundancyManager;

class PollTask2 implements Runnable {

    PollTask2(RedundantDbThread redundantdbthread, RedundancyManager node) {
        owner = redundantdbthread;
        this.node = node;
    }

    @Override
    public void run() {
        try {
            node.getPeerServer().poll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final RedundantDbThread owner;
    final RedundancyManager node;
}
