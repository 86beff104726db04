// Stand-in for a Sentry JSON value reader callback under the name this build gives it (not in io.sentry:sentry).
package io.sentry;

import java.io.IOException;

public interface l0_2 {
    Object f() throws IOException;
}
