// Stand-in for the OAID Flutter plugin's Pigeon host API (not served): answers getOAID through the
// callback with an Outcome holding the id or the failure.
package oaid;

import kotlin.jvm.functions.Function1;

public interface OaidApi {

    void getOAID(Function1 callback);
}
