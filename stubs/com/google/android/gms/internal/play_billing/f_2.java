// Stand-in for an internal Play Billing class the build renamed (billing 8.0.0's internal names are obfuscated):
// the base class of app.connection.ConnectionBase; nothing reads what it is built with.
package com.google.android.gms.internal.play_billing;

public class f_2 {

    public f_2(Object a, int b) {
    }
}
