/*
 * Vector of results; isWootOff is true if any element's flag is set, false when empty.
 */
package com.talnora.woot;

import java.util.Vector;

public class WootResultList extends Vector<WootResult> {

    public boolean isWootOff() {
        boolean rc = false;

        for (WootResult r : this) {
            if (r.isWootOff()) {
                rc = true;
            }
        }

        return rc;
    }
}
