// Stand-in for the blocking call that kind 9 of e6.d_2 runs on the IO dispatcher (not served).
package s1;

public interface b_2 {

    Object a(String argument);
}
