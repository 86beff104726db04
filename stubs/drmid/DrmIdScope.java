// Stand-in for the scope a DRM id step runs in (merged by the build; no served jar has it); kind 7 of
// e6.SharedSuspendLambda hands it to the step.
package drmid;

public interface DrmIdScope {
}
