// Stand-in for the blocking call that kind 9 of e6.SharedSuspendLambda runs on the IO dispatcher (merged by the
// build; no served jar has it).
package s1;

public interface BlockingCall {

    Object call(String argument);
}
