// Stand-in for a Pigeon result type of a Flutter plugin (not served): handed to Dart as it is.
package pigeon;

public final class RulesResult {
}
