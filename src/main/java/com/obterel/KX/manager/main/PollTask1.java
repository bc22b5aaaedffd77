/*
 * Runs one poll of the given node's peer server as a Runnable, printing any exception's stack
 * trace instead of letting it reach the executing thread.
 */
package com.obterel.KX.manager.main;

import redundancy.RedundancyManager;

class PollTask1 implements Runnable {

    PollTask1(RedundantDbThread redundantdbthread, RedundancyManager node) {
        owner = redundantdbthread;
        this.node = node;
    }

    @Override
    public void run() {
        try {
            node.getPeerServer().poll();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    final RedundancyManager node;
    final RedundantDbThread owner;
}
