package com.renvivel.common.concurrent;

import com.renvivel.common.PfCommons;

import java.util.concurrent.Executor;

/**
 * The thread a callback is called on; as an Executor it runs tasks there.
 */
public enum CallingThread implements Executor {
    /**
     * Whichever thread calls.
     */
    ANY {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    },
    MAIN {
        @Override
        public void execute(Runnable command) {
            PfCommons.post(command);
        }
    }
}
