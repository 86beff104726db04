// Stand-in for Sentry's JsonObjectDeserializer.NextValue (package-private in io.sentry:sentry 8.64.0): a JSON
// value reader callback.
package io.sentry;

import java.io.IOException;

public interface NextValue {
    Object nextValue() throws IOException;
}
