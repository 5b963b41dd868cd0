/*
 * Base for checkers that produce a WootResultList for checkUrl: subclasses implement
 * check(callback, notify), while the no-argument check passes a do-nothing analytics callback with
 * notify true. The two handlers given at construction are kept for subclasses, and lastResultList
 * holds the latest list, which logResult appends to a stats file.
 */
package com.talnora.woot;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;

public abstract class WootChecker {
    private static final String TAG = "WootChecker";
    protected String checkUrl;
    /**
     * Must be set, through setLastResult or a subclass, before logResult runs, since that method
     * iterates it.
     */
    protected WootResultList lastResultList;
    protected ResultHandler gotResultHandler;
    protected ResultHandler newItemHandler;
    protected Logger log;

    public WootChecker(ResultHandler gotResultHandler, ResultHandler newItemHandler) {
        this.gotResultHandler = gotResultHandler;
        this.newItemHandler = newItemHandler;
        log = Logger.getLogger(TAG);
    }

    public String getCheckUrl() {
        return checkUrl;
    }

    public void setCheckUrl(String checkUrl) {
        this.checkUrl = checkUrl;
    }

    public WootResultList getLastResultList() {
        return lastResultList;
    }

    public void setLastResult(WootResultList lastResult) {
        this.lastResultList = lastResult;
    }

    public final WootResultList check() throws Exception {
        return check(new EmptyAnalyticsCallback(), true);
    }

    public abstract WootResultList check(AnalyticsCallback analyticsCallback, boolean notify) throws Exception;

    /**
     * Writes one line per result to stats.txt in the working directory, e.g. a new MAIN item
     * priced "$9.99" named "Lamp" gives date|MAIN|true|$9.99|Lamp; append mode keeps earlier lines
     * and creates the file if missing.
     */
    protected void logResult() {
        // Append to the stats file, which is closed however the writing ends
        try (FileWriter fstream = new FileWriter("stats.txt", true);
             BufferedWriter out = new BufferedWriter(fstream)) {
            Date now = new Date();
            Iterator<WootResult> iterator = lastResultList.iterator();
            while (iterator.hasNext()) {
                WootResult r = iterator.next();
                StringBuffer line = new StringBuffer();
                line.append(now.toString()).append('|');
                line.append(r.getType()).append('|');
                line.append(r.isNew()).append('|');
                line.append(r.getAmount()).append('|');
                line.append(r.getItemName()).append('\n');
                out.write(line.toString());
            }
        } catch (Exception e) {  // Catch exception if any
            System.err.println("Error: " + e.getMessage());
        }
    }

    public static abstract class AnalyticsCallback {
        public abstract void reportCheckAttempt(String category, String action, String label);
    }

    /**
     * Ignores every report; the no-argument check uses it.
     */
    private class EmptyAnalyticsCallback extends AnalyticsCallback {
        @Override
        public void reportCheckAttempt(String category, String action, String label) {

        }
    }
}
