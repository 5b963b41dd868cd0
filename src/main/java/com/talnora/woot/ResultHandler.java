/*
 * Callback that takes a WootResult; start simply forwards it to the subclass's run.
 */
package com.talnora.woot;

public abstract class ResultHandler {

    public void start(WootResult result) {
        run(result);
    }

    public abstract void run(WootResult result);
}
