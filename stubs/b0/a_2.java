// Stand-in for the receiver that kind 3 of e6.d_2 collects a flow into (not served): takes each value.
package b0;

public interface a_2 {

    void a(Object value);
}
