// Stand-in for a Pigeon result type of the Sentry Flutter plugin (not served): handed to Dart as it is.
package pluginapi;

public final class PluginStatus {
}
