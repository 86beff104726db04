// Stand-in for Firebase's library-version component factory (not served).
package e3;

import b2.EventBuilder;

public interface AppInfoFactory {
    /** Builds the value from the components the container holds. */
    Object collectAppInfo(EventBuilder container);
}
