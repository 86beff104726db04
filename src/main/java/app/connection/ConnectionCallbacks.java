/*
 * Declares a final subclass of ApiHandle that adds no members of its own.
 */
package app.connection;

import apiclient.ApiHandle;

public final class ConnectionCallbacks extends ApiHandle {}
