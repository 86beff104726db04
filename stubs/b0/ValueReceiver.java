// Stand-in for the receiver kind 3 of e6.SharedSuspendLambda collects a flow into (merged by the build; no
// served jar has it): takes each value.
package b0;

public interface ValueReceiver {

    void receive(Object value);
}
