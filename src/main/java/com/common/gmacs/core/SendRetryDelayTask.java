package com.common.gmacs.core;

/**
 * A further delayed retry after a failed retry.
 */
class SendRetryDelayTask implements Runnable {
    final SendRetryTask owner;

    SendRetryDelayTask(SendRetryTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.manager.retrySendMessage(owner.owner.message, owner.owner.listener);
    }
}
