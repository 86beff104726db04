// Stand-in for DataStore's AtomicInt (its counter private there): the actor's count of messages still to handle.
package a4;

import java.util.concurrent.atomic.AtomicInteger;

public final class a_2 {

    public final AtomicInteger a = new AtomicInteger(0);
}
