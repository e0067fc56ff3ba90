/*
 * Base for tasks that fetch a URL; it stores the address, which subclasses may change, and shows
 * it in toString for logging.
 */
package rs.lib.n;

import rs.lib.u.Task;

/**
 * A task that loads its URL.
 */
public abstract class LoadTask extends Task {
    protected String myUrl;

    public LoadTask(String url) {
        myUrl = url;
    }

    public String getUrl() {
        return myUrl;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", url=" + myUrl;
    }
}
