// Stand-in for Sentry's JsonObjectDeserializer.NextValue under this build's name (package-private in
// io.sentry:sentry 8.64.0, its method nextValue(), not f()): a JSON value reader callback.
package io.sentry;

import java.io.IOException;

public interface l0_2 {
    Object f() throws IOException;
}
