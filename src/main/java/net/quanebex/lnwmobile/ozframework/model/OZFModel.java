/*
 * Base for models that keep a thread-safe set of delegates. Subclasses call getDelegates to get a
 * copy they can iterate while other threads add or remove delegates. The HashSet ignores a
 * duplicate registration of the same delegate and gives no fixed notification order.
 */
package net.quanebex.lnwmobile.ozframework.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Master Model
 */

public abstract class OZFModel {

    private final Set<OZFModelDelegate> mDelegates = Collections.synchronizedSet( new HashSet<OZFModelDelegate>() );


    public abstract void destroy();

    public static OZFModel createInstance() {
        return null;
    }

    public List<OZFModelDelegate> getDelegates() {
        synchronized (mDelegates) {
            return new ArrayList<>(mDelegates);
        }
    }

    public void addDelegate(OZFModelDelegate delegate) {
        synchronized (this.mDelegates) {
            mDelegates.add(delegate);
        }
    }

    public void removeDelegate(OZFModelDelegate delegate) {
        synchronized (this.mDelegates) {
            mDelegates.remove(delegate);
        }
    }
}
