package app.vpn;

import java.util.concurrent.ThreadFactory;

/**
 * native-errors 队列的 IO 线程工厂, 创建守护线程。
 */
public final class NativeErrorThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "native-errors-io");
        // Daemon thread, so pending queue IO never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }
}
