// Stand-in for Firebase's ComponentFactory under this build's names (served as create(ComponentContainer)):
// the app-info collectors' factory.
package e3;

import b2.EventBuilder;

public interface AppInfoFactory {
    /** Builds the value from the components the container holds. */
    Object collectAppInfo(EventBuilder container);
}
