/*
 * Runnable that performs a single poll of the node's peer server; a thrown exception is printed
 * and swallowed rather than propagated.
 */
package com.obterel.KX.manager.main;

import redundancy.RedundancyManager;

class PollTask3 implements Runnable {

    PollTask3(RedundantDbThread redundantdbthread, RedundancyManager node) {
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

    final RedundantDbThread owner;
    final RedundancyManager node;
}
