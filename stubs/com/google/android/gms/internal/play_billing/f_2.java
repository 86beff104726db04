// Stand-in for the Play services internal base class of app.connection.ConnectionBase (not in the AARs);
// nothing reads what it is built with.
package com.google.android.gms.internal.play_billing;

public class f_2 {

    public f_2(Object a, int b) {
    }
}
