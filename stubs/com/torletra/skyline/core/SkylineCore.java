// Stand-in for the native proxy core (a native library that is not served). It forwards no
// traffic: it keeps the state its callers give it (node, mode, descriptor, work dir, memory
// limit, running) and status() reports that state. Like the core, stop(), resetNetwork() and
// updateRules() fail with "服务未启动" while it is idle, and start() needs a node first.
package com.torletra.skyline.core;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkylineCore {

    public static Protector protector;
    public static String host;
    public static String ipv6;
    public static String name;
    public static String deviceId;
    public static int port;
    public static String method;
    public static String password;
    public static long nodeId;
    public static String mode;
    public static int fd = -1;
    public static String workDir;
    public static int memLimitMB;
    public static boolean running;
    public static int rulesChecks;

    private SkylineCore() {
    }

    public static String version() {
        return "stand-in";
    }

    public static synchronized void setSocketProtector(Protector p) {
        protector = p;
    }

    public static synchronized void setNode(String host, int port, String method, String password) {
        setNodeWithId(host, port, method, password, 0L);
    }

    public static synchronized void setNodeWithId(String host, int port, String method, String password, long nodeId) {
        setNodeAddresses(host, null, null, port, method, password, nodeId, null);
    }

    public static synchronized void setNodeAddresses(String ipv4, String ipv6, String name, int port, String method,
            String password, long nodeId, String deviceId) {
        if ((ipv4 == null || ipv4.isEmpty()) && (ipv6 == null || ipv6.isEmpty())) {
            throw new IllegalArgumentException("节点地址不合法: 没有地址");
        }
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("节点地址不合法: 端口 " + port);
        }
        SkylineCore.host = ipv4;
        SkylineCore.ipv6 = ipv6;
        SkylineCore.name = name;
        SkylineCore.port = port;
        SkylineCore.method = method;
        SkylineCore.password = password;
        SkylineCore.nodeId = nodeId;
        SkylineCore.deviceId = deviceId;
    }

    public static synchronized void start(String mode, int fd, String workDir, int memLimitMB) {
        if (host == null && ipv6 == null) {
            throw new IllegalStateException("没有节点");
        }
        if (fd <= 0) {
            throw new IllegalStateException("TUN 描述符无效: " + fd);
        }
        SkylineCore.mode = mode;
        SkylineCore.fd = fd;
        SkylineCore.workDir = workDir;
        SkylineCore.memLimitMB = memLimitMB;
        running = true;
    }

    public static synchronized void stop() {
        requireRunning();
        running = false;
        fd = -1;
    }

    public static synchronized void resetNetwork() {
        requireRunning();
    }

    public static synchronized void updateRules() {
        requireRunning();
        rulesChecks++;
    }

    public static void releaseMemory() {
        System.gc();
    }

    public static synchronized String status() {
        try {
            JSONObject status = new JSONObject()
                    .put("running", running)
                    .put("mode", mode)
                    .put("fd", fd)
                    .put("host", host)
                    .put("ipv6", ipv6)
                    .put("port", port)
                    .put("method", method)
                    .put("nodeId", nodeId)
                    .put("name", name)
                    .put("deviceId", deviceId)
                    .put("memLimitMB", memLimitMB);
            return status.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static void requireRunning() {
        if (!running) {
            throw new IllegalStateException("服务未启动");
        }
    }
}
