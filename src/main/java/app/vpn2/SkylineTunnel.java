/*
 * Manages an Android VPN interface and the native tunnel core that reads packets from it.
 * establishVpn opens a TUN through createTunBuilder and stores its descriptor in tunFd, startCore
 * sets the node and hands that descriptor to SkylineCore, and stopCore and tearDownVpn undo those
 * steps; close cancels the scope and then tears down. switchMode builds a TUN for the other
 * routing mode and keeps the old one open until the core runs on the new one. Node setup prefers
 * newer core entry points reached through lazily resolved reflective Methods and falls back to
 * older ones, recording unusable entries in static volatile flags that all instances share.
 * Failures are logged, added as Sentry breadcrumbs and sent through ErrorReporter, often with
 * network diagnostics attached.
 */
package app.vpn2;

import kotlin.ExceptionsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.torletra.skyline.core.SkylineCore;
import com.torletra.vpn.SystemVpnService;
import com.torletra.vpn.ErrorReporter;


import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import app.vpn2.util.IpLiterals;

import protector.SocketProtector;

public final class SkylineTunnel implements AutoCloseable {
   /**
    * Owning service: it supplies the VpnService.Builder and is the Context for package lookups,
    * system services, storage and every ErrorReporter call.
    */
   public final SystemVpnService vpnService;
   /**
    * Runs on the IO dispatcher with a Job of its own, so cancelling it in close() does not cancel
    * any parent job.
    */
   public final CoroutineScope scope;
   public final Lazy bypassRoutes;
   /**
    * Current TUN descriptor; null means no VPN is up. The synchronized methods read and replace
    * it, while isTunEstablished reads it without the lock.
    */
   public ParcelFileDescriptor tunFd;
   /**
    * Set when setNodeWithId cannot be invoked and never cleared in this class, so every later
    * applyNodeWithId call in the process goes straight to plain setNode.
    */
   public static volatile boolean nodeWithIdUnavailable;
   public static final Logger logger;
   public static final List domesticApps;
   public static final List dnsServers;
   /**
    * Computed on the first getValue and cast to Method; a null value is treated the same as a
    * missing entry.
    */
   public static final Lazy setNodeWithIdMethod;
   /**
    * Set when setNodeAddresses cannot be invoked; from then on setNodeAddresses skips the
    * reflective call and uses applyNodeWithId directly.
    */
   public static volatile boolean nodeAddressesUnavailable;
   public static final Lazy setNodeAddressesMethod;
   /**
    * Keys of the form coreCode:sanitizedMessage for core rejections already reported; capped at
    * eight entries, after which no more rejections are reported.
    */
   public static final Set reportedCoreErrors;
   public static volatile boolean updateRulesUnavailable;
   public static final Lazy updateRulesMethod;
   public static final Set seenDiagnostics;

   public SkylineTunnel(SystemVpnService vpnService) {
      this.vpnService = vpnService;
      // The Job is created with no parent, so this scope has its own lifetime.
      this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(JobKt.Job(null)));
      // Smart mode's routes: the TUN's own subnet, where its DNS server 10.111.222.2 answers.
      this.bypassRoutes = LazyKt.lazy(() -> Collections.singletonList(new BypassRoute("10.111.222.0", 24)));
   }

   /**
    * A null descriptor maps to -1, so the result is false; otherwise only a descriptor number
    * above zero counts as established.
    */
   public final boolean isTunEstablished() {
      ParcelFileDescriptor fd = this.tunFd;
      return (fd != null ? fd.getFd() : -1) > 0;
   }

   /**
    * Requires an established VPN. Returns false with the old TUN and core untouched if the new TUN
    * cannot be built, false with everything torn down if the core fails on the new TUN, and true
    * once the core runs on the new TUN.
    */
   public final synchronized boolean switchMode(TunnelConfig config, int memLimitMB) {
      ParcelFileDescriptor oldFd = this.tunFd;
      if (oldFd == null) {
         logger.warning("switchMode 失败：VPN 未建立");
         return false;
      }
      logger.info("正在切换模式: global=" + config.global);
      Sentry.addBreadcrumb("switchMode: global=" + config.global);
      ParcelFileDescriptor newTun;
      Exception createErr;
      try {
         // The old descriptor is still open and the core still running here, so failing at this
         // point leaves the current mode in place.
         newTun = this.createTunBuilder(config.global).establish();
         createErr = null;
      } catch (Exception e) {
         createErr = e;
         newTun = null;
      }

      // A null newTun covers both a thrown exception and establish() returning null; createErr
      // tells the two apart for the reason text.
      if (newTun == null) {
         LinkedHashMap diagnostics = this.collectNetworkDiagnostics();
         String reason;
         if (createErr != null) {
            String message = createErr.getMessage();
            reason = "抛出异常: " + (message == null ? createErr.getClass().getSimpleName() : message);
         } else {
            reason = "establish 返回 null";
         }

         logger.log(Level.SEVERE, "switchMode: 新 TUN 建立失败（" + reason + "），保持原模式", createErr);
         Sentry.addBreadcrumb("switchMode diagnostics: " + diagnostics);
         String summary = "switchMode 新 TUN 建立失败: " + reason;
         Map pairs = MapsKt.mapOf(new Pair("global", String.valueOf(config.global)),
                 new Pair("exception", createErr != null ? createErr.getClass().getName() : "none"));
         // The report holds global and the exception class first, then the diagnostics keys in the
         // order they were collected.
         LinkedHashMap report = new LinkedHashMap(pairs);
         report.putAll(diagnostics);
         ErrorReporter.report(this.vpnService, "E3010", summary, "error", report);
         return false;
      }

      Sentry.addBreadcrumb("switchMode: new TUN established fd=" + newTun.getFd() + ", restarting core");

      try {
         // A failed stop is only logged; the restart on the new TUN is still attempted.
         this.stopCore();
      } catch (Exception e) {
         logger.log(Level.WARNING, "switchMode: 停止内核失败，继续在新 TUN 上重启", e);
      }

      // Must come before startCore, which reads this.tunFd to get the descriptor it passes to the
      // core.
      this.tunFd = newTun;

      try {
         this.startCore(config, memLimitMB);
      } catch (Exception e) {
         logger.log(Level.SEVERE, "switchMode: 内核在新 TUN 上启动失败，拆除隧道", e);
         Sentry.captureException(e);
         String message = e.getMessage();
         String summary = "switchMode 内核重启失败: " + (message == null ? e.getClass().getSimpleName() : message);
         ErrorReporter.report(this.vpnService, "E3001", summary, "error", MapsKt.mapOf(
                 new Pair("global", String.valueOf(config.global)),
                 new Pair("exception", e.getClass().getName()),
                 new Pair("stack", ExceptionsKt.stackTraceToString(e))));

         // Cleanup after a failed restart: stop the core, close both descriptors and clear tunFd,
         // so the service ends with no VPN at all rather than a half-switched one.
         try {
            this.stopCore();
         } catch (Exception ignored) {
         }

         try {
            newTun.close();
         } catch (IOException closeErr) {
            logger.log(Level.WARNING, "关闭 TUN fd 失败", closeErr);
         }

         try {
            oldFd.close();
         } catch (IOException closeErr) {
            logger.log(Level.WARNING, "关闭 TUN fd 失败", closeErr);
         }

         this.tunFd = null;
         return false;
      }

      // The old TUN is closed only after the core is running on the new one.
      try {
         oldFd.close();
      } catch (IOException closeErr) {
         logger.log(Level.WARNING, "关闭 TUN fd 失败", closeErr);
      }

      logger.info("模式已切换: global=" + config.global);
      Sentry.addBreadcrumb("switchMode: done global=" + config.global);
      return true;
   }

   /**
    * Collects string-valued facts for error reports. Each probe has its own try, so a failing
    * check is stored as check_failed:ExceptionClass rather than thrown, and rom_build is always
    * added last.
    */
   public final LinkedHashMap collectNetworkDiagnostics() {
      Context ctx = this.vpnService;
      LinkedHashMap diagnostics = new LinkedHashMap();

      try {
         // VpnService.prepare returns null when this app already holds VPN consent; a non-null
         // intent means consent is still needed.
         diagnostics.put("vpn_permission", VpnService.prepare(ctx) == null ? "granted" : "not_granted_or_revoked");
      } catch (Exception e) {
         diagnostics.put("vpn_permission", "check_failed:" + e.getClass().getSimpleName());
      }

      try {
         ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
         int myUid = android.os.Process.myUid();
         Network[] allNets;
         // A missing ConnectivityManager or network list becomes an empty array, so the loop does
         // nothing and vpn_transport_present is reported as false.
         if (cm == null || (allNets = cm.getAllNetworks()) == null) {
            allNets = new Network[0];
         }

         boolean vpnPresent = false;
         boolean vpnOwnedByUs = false;
         for (Network network : allNets) {
            if (cm != null) {
               NetworkCapabilities attrs = cm.getNetworkCapabilities(network);
               if (attrs != null && attrs.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                  vpnPresent = true;
                  // NetworkCapabilities.getOwnerUid exists only from API 30 (R); on older releases
                  // vpn_transport_owned_by_self stays false even for this app's own VPN.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && attrs.getOwnerUid() == myUid) {
                     vpnOwnedByUs = true;
                  }
               }
            }
         }

         diagnostics.put("vpn_transport_present", String.valueOf(vpnPresent));
         // The ownership key is written only when some VPN transport was seen.
         if (vpnPresent) {
            diagnostics.put("vpn_transport_owned_by_self", String.valueOf(vpnOwnedByUs));
         }

         Network actNet = cm != null ? cm.getActiveNetwork() : null;
         diagnostics.put("active_network_present", String.valueOf(actNet != null));
      } catch (Exception e) {
         // An exception anywhere in this block overwrites vpn_transport_present, and
         // active_network_present may then be absent from the map.
         diagnostics.put("vpn_transport_present", "check_failed:" + e.getClass().getSimpleName());
      }

      diagnostics.put("rom_build", Build.DISPLAY);
      return diagnostics;
   }

   @Override
   public final void close() {
      // The scope is cancelled before the descriptor is closed.
      CoroutineScopeKt.cancel(this.scope, null);
      this.tearDownVpn();
   }

   /**
    * Returns a configured builder without establishing it; callers call establish(). Throws
    * NameNotFoundException if the app's own package info cannot be read for the session label.
    */
   public final VpnService.Builder createTunBuilder(boolean global) throws PackageManager.NameNotFoundException {
      VpnService.Builder builder = this.vpnService.new Builder();
      Context ctx = this.vpnService;
      String session;
      // Locks on the service object while reading the application label that becomes the session
      // name.
      synchronized (ctx) {
         PackageManager pm = ctx.getApplicationContext().getPackageManager();
         ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
         session = pm.getApplicationLabel(appInfo).toString();
      }

      builder.setSession(session);
      builder.setMtu(1500);
      // The TUN gets an IPv4 address in a /24 and an IPv6 address in a /64.
      builder.addAddress("10.111.222.3", 24);
      builder.addAddress("2001:db8:111:222::3", 64);
      for (Object dns : dnsServers) {
         builder.addDnsServer((String) dns);
      }

      // Blocking mode makes reads on the TUN descriptor wait for packets instead of returning at
      // once.
      builder.setBlocking(true);

      try {
         // Keeps this app's own traffic off the TUN. A failure does not abort the build; it is
         // logged and reported once per exception class.
         builder.addDisallowedApplication(this.vpnService.getPackageName());
      } catch (Exception e) {
         logger.warning("addDisallowedApplication(self) failed: " + e.getMessage());
         Sentry.addBreadcrumb("addDisallowedApplication(self) failed: " + e.getMessage());
         ErrorReporter.reportOnce(this.vpnService, "addDisallowedApplication:" + e.getClass().getName(), "E3001",
                 "addDisallowedApplication failed", MapsKt.mapOf(
                         new Pair("where", "addDisallowedApplication(self)"),
                         new Pair("exception", e.getClass().getName())));
      }

      if (global) {
         logger.info("全局模式：不排除第三方 App，全部流量进入 TUN。");
      } else {
         // Each package is excluded on its own, so one that cannot be excluded (for example not
         // installed) is skipped without affecting the rest. The log line counts the whole list,
         // not the packages actually excluded.
         for (Object pkg : domesticApps) {
            try {
               builder.addDisallowedApplication((String) pkg);
            } catch (Exception ignored) {
            }
         }

         logger.info("智能模式：已排除 " + domesticApps.size() + " 个国内 App。");
      }

      ConnectivityManager cm = this.vpnService.getSystemService(ConnectivityManager.class);
      Network activeNetwork = cm != null ? cm.getActiveNetwork() : null;
      Sentry.addBreadcrumb("createTunBuilder: global=" + global + ", activeNetwork=" + activeNetwork);
      // The underlying network is the one active when the builder is made; it is not updated by
      // this class afterwards.
      builder.setUnderlyingNetworks(new Network[]{activeNetwork});
      builder.setMetered(false);
      if (global) {
         // Global mode sends all IPv4 traffic into the TUN.
         builder.addRoute("0.0.0.0", 0);
         logger.info("设置为全局 VPN，添加默认路由。");
      } else {
         for (Object element : (List) this.bypassRoutes.getValue()) {
            BypassRoute route = (BypassRoute) element;
            builder.addRoute(route.address, route.prefixLength);
         }

         logger.info("设置为非全局 VPN，仅添加保留子网路由。");
         builder.addRoute("198.18.0.0", 15);
         logger.info("智能模式：另加假地址段 198.18.0.0/15 路由。");
      }

      // Added in both modes: 2000::/3 covers every IPv6 address whose first three bits are 001,
      // from 2000:: to 3fff:ffff:….
      builder.addRoute("2000::", 3);
      return builder;
   }

   /**
    * Returns true immediately if a TUN already exists, whatever mode was asked for; otherwise
    * returns true only when establish() yields a descriptor. Failures return false after reporting
    * with diagnostics.
    */
   public final synchronized boolean establishVpn(boolean global) {
      logger.info("正在建立 VPN。");
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      Sentry.addBreadcrumb("establishVpn: globalFlag=" + global + ", device=" + manufacturer + "/" + model);
      if (this.tunFd != null) {
         logger.info("VPN 已建立。");
         return true;
      }

      boolean established = false;
      try {
         VpnService.Builder builder = this.createTunBuilder(global);
         Sentry.addBreadcrumb("establishVpn: calling builder.establish()");
         ParcelFileDescriptor descriptor = builder.establish();
         // Assigned even when null, so a failed establish leaves tunFd null and a later call tries
         // again.
         this.tunFd = descriptor;
         if (descriptor != null) {
            Sentry.addBreadcrumb("establishVpn: success, fd=" + descriptor.getFd());
            logger.info("VPN 已建立。");
            established = true;
         } else {
            LinkedHashMap diag = this.collectNetworkDiagnostics();
            Sentry.addBreadcrumb("establishVpn diagnostics: " + diag);
            int sdk = Build.VERSION.SDK_INT;
            String msg = "establishVpn: tunFd=null, device=" + manufacturer + "/" + model + "/API" + sdk;
            Sentry.captureMessage(msg, SentryLevel.ERROR);
            Map pairs = MapsKt.mapOf(
                    new Pair("device", manufacturer + "/" + model),
                    new Pair("sdk", String.valueOf(sdk)),
                    new Pair("global", String.valueOf(global)));
            LinkedHashMap report = new LinkedHashMap(pairs);
            report.putAll(diag);
            ErrorReporter.report(this.vpnService, "E3010", msg, "error", report);
            logger.severe("建立 VPN 失败：tunFd 为 null");
         }
      } catch (Exception e) {
         logger.log(Level.SEVERE, "建立 VPN 失败", e);
         LinkedHashMap diag = this.collectNetworkDiagnostics();
         Sentry.addBreadcrumb("establishVpn diagnostics: " + diag);
         Sentry.captureException(e);
         String message = e.getMessage();
         String summary = "establishVpn 抛出异常: " + (message == null ? e.getClass().getSimpleName() : message);
         Map pairs = MapsKt.mapOf(
                 new Pair("device", Build.MANUFACTURER + "/" + Build.MODEL),
                 new Pair("sdk", String.valueOf(Build.VERSION.SDK_INT)),
                 new Pair("exception", e.getClass().getName()),
                 new Pair("stack", ExceptionsKt.stackTraceToString(e)));
         LinkedHashMap report = new LinkedHashMap(pairs);
         report.putAll(diag);
         ErrorReporter.report(this.vpnService, "E3010", summary, "error", report);
      }

      return established;
   }

   /**
    * tunFd is cleared only after a successful close; if close throws, the field keeps the old
    * descriptor and the error is reported once per exception class.
    */
   public final synchronized void tearDownVpn() {
      logger.info("正在关闭 VPN。");

      try {
         ParcelFileDescriptor fd = this.tunFd;
         if (fd != null) {
            fd.close();
         }

         this.tunFd = null;
         logger.info("VPN 已关闭。");
      } catch (IOException e) {
         logger.log(Level.SEVERE, "关闭 VPN 接口失败", e);
         ErrorReporter.reportOnce(this.vpnService, "tunFdClose:" + e.getClass().getName(), "E3008",
                 "tun fd close failed", MapsKt.mapOf(
                         new Pair("where", "tearDownVpn"),
                         new Pair("exception", e.getClass().getName())));
      }
   }

   /**
    * Order matters: the VPN must exist (otherwise IllegalArgumentException), then the socket
    * protector is registered and the node set before SkylineCore.start receives the TUN
    * descriptor, mode and state directory.
    */
   public final synchronized void startCore(TunnelConfig config, int memLimitMB) {
      logger.info("正在连接隧道。");
      if (this.tunFd == null) {
         throw new IllegalArgumentException("必须先建立 VPN 才能连接隧道。");
      }

      logger.fine("启动 Skyline 核心，开始访问互联网...");
      SkylineCore.setSocketProtector(new SocketProtector(this));
      logger.info("SocketProtector 已注册");
      int fd = this.tunFd.getFd();
      String mode;
      if (config.global) {
         mode = "global";
      } else {
         mode = "smart";
      }

      this.setNodeAddresses(config.host, config.method, config.password, config.port, config.ipv6, config.nodeDomain,
              config.nodeId, config.deviceId);
      // Core state lives in a skyline folder under the no-backup files directory, created here if
      // missing.
      File dir = new File(this.vpnService.getNoBackupFilesDir(), "skyline");
      dir.mkdirs();
      String path = dir.getPath();
      // Mode is global or smart, following config.global.
      SkylineCore.start(mode, fd, path, memLimitMB);
      logger.info("Skyline 核心已启动: mode=" + mode + ", core=" + SkylineCore.version());
   }

   /**
    * Errors whose message contains service not started, in English or Chinese (case-sensitive),
    * are treated as an already stopped core and swallowed; any other error is reported as E3008
    * and rethrown wrapped in RuntimeException, which switchMode catches and logs.
    */
   public final synchronized void stopCore() {
      logger.info("断开隧道连接。");

      try {
         SkylineCore.stop();
         logger.info("隧道已停止。");
      } catch (Exception e) {
         String message = e.getMessage();
         boolean alreadyStopped = message != null
                 && (StringsKt.contains(message, "service not started", false) || StringsKt.contains(message, "服务未启动", false));
         if (!alreadyStopped) {
            logger.log(Level.SEVERE, "断开隧道连接失败", e);
            String summary = "SkylineCore.stop 失败: " + (message == null ? e.getClass().getSimpleName() : message);
            ErrorReporter.report(this.vpnService, "E3008", summary, "error",
                    MapsKt.mapOf(new Pair("exception", e.getClass().getName())));
            throw new RuntimeException(e);
         }

         logger.info("核心已处于停止状态（" + e.getMessage() + "），视为停止成功。");
      }
   }

   /**
    * Sends the node to the core. The newer setNodeAddresses entry is used only when it is
    * resolvable and the host is a real IPv4 or an IPv6 literal; otherwise, and on the fallbacks
    * below, applyNodeWithId gets the original host and id.
    */
   public final void setNodeAddresses(String ipv4, String method, String password, int port, String ipv6, String name, long nodeId, String deviceId) {
      try {
         String coreCode = null;
         Method addressesMethod;
         if (nodeAddressesUnavailable) {
            addressesMethod = null;
         } else {
            addressesMethod = (Method) setNodeAddressesMethod.getValue();
         }

         // a literal IPv4 outside the 198.18.0.0/15 fake-address range is sent as the node address
         boolean realIpv4;
         if (IpLiterals.isIpv4(ipv4)) {
            List parts = StringsKt.split(ipv4, new char[]{'.'}, false, 0);
            if (Integer.parseInt((String) parts.get(0)) == 198 && (Integer.parseInt((String) parts.get(1)) == 18
                    || Integer.parseInt((String) parts.get(1)) == 19)) {
               realIpv4 = false;
            } else {
               realIpv4 = true;
            }
         } else {
            realIpv4 = false;
         }

         String hostIpv6;
         if (realIpv4) {
            hostIpv6 = null;
         } else {
            // Only when the host is not a real IPv4 is it tried as IPv6; a null here, with no real
            // IPv4, sends the call to applyNodeWithId at the end.
            hostIpv6 = IpLiterals.ipv6OrNull(ipv4);
         }

         if (addressesMethod != null && (realIpv4 || hostIpv6 != null)) {
            long extendedNodeId;
            // Only ids 1 to 4294967295 are passed on; 0, negatives and larger ids become 0.
            // Example: 4294967296 becomes 0 and logs the warning below, while -5 becomes 0
            // silently.
            if (1L <= nodeId && nodeId < 4294967296L) {
               extendedNodeId = nodeId;
            } else {
               extendedNodeId = 0L;
            }

            if (nodeId > 4294967295L) {
               logger.warning("nodeId " + nodeId + " 超出 0..=4294967295，本次不带扩展");
            }

            // With a real IPv4 host, the IPv6 address comes from the separate ipv6 argument;
            // otherwise the host itself is the IPv6 address and no IPv4 is sent.
            String ipv6Address = realIpv4 ? IpLiterals.ipv6OrNull(ipv6) : hostIpv6;
            String ipv4Address = realIpv4 ? ipv4 : null;
            // Blank or whitespace-only names and device ids are sent as null.
            String trimmedName = StringsKt.trim((CharSequence) name).toString();
            if (trimmedName.length() == 0) {
               trimmedName = null;
            }

            String trimmedDeviceId = StringsKt.trim((CharSequence) deviceId).toString();
            if (trimmedDeviceId.length() == 0) {
               trimmedDeviceId = null;
            }

            // Names of the fields being sent, joined with / (for example ipv4/name); only the
            // names go into reports, never the values.
            String[] fieldNames = {
                    ipv4Address != null ? "ipv4" : null,
                    ipv6Address != null ? "ipv6" : null,
                    trimmedName != null ? "name" : null,
                    trimmedDeviceId != null ? "deviceId" : null};
            ArrayList presentFields = new ArrayList();
            for (String field : fieldNames) {
               if (field != null) {
                  presentFields.add(field);
               }
            }

            String fields = CollectionsKt.joinToString(presentFields, "/", "", "", -1, "...", null);

            try {
               // Static call with a null receiver; the argument order and types must match the
               // core signature, and a mismatch surfaces as the IllegalArgumentException handled
               // below.
               addressesMethod.invoke(null, ipv4Address, ipv6Address, trimmedName, port, method, password,
                       extendedNodeId, trimmedDeviceId);
               logger.info("节点已设置（新入口：" + (ipv4Address != null && ipv6Address != null
                       ? "IPv4 + IPv6" : ipv4Address != null ? "只有 IPv4" : "只有 IPv6") + "，nodeId="
                       + extendedNodeId + "，设备 ID " + (trimmedDeviceId != null ? "已带" : "未带") + "）");
               return;
            } catch (InvocationTargetException e) {
               // The core's own throwable is unwrapped; the cause is used when the target is null.
               Throwable target = e.getTargetException();
               if (target == null) {
                  target = e.getCause();
               }

               if (target instanceof Exception) {
                  String message = target.getMessage();
                  if (message == null) {
                     message = "";
                  }

                  // strip addresses, hosts and long ids before the message is reported
                  String sanitized;
                  try {
                     Pattern ipv4Pattern = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?");
                     String step1 = ipv4Pattern.matcher(message).replaceAll("[ip]");
                     Pattern ipv6Pattern = Pattern.compile("\\[?[0-9A-Fa-f]*:[0-9A-Fa-f:.]*:[0-9A-Fa-f.]*]?(:\\d+)?");
                     String step2 = ipv6Pattern.matcher(step1).replaceAll("[ip6]");
                     Pattern hostPattern = Pattern.compile("[A-Za-z0-9][A-Za-z0-9-]*(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}(:\\d+)?");
                     String step3 = hostPattern.matcher(step2).replaceAll("[host]");
                     Pattern idPattern = Pattern.compile("[A-Za-z0-9_-]{16,}");
                     sanitized = idPattern.matcher(step3).replaceAll("[id]");
                  } catch (Exception sanitizeErr) {
                     sanitized = "[sanitize failed]";
                  }

                  // The prefix test runs on the raw message, not the sanitized one; only these two
                  // rejections lead to a fallback.
                  if (message.startsWith("节点地址不合法")) {
                     coreCode = "bad_node_address";
                  } else if (message.startsWith("设备 ID 不合法")) {
                     coreCode = "bad_device_id";
                  }

                  if (coreCode == null) {
                     logger.warning("setNodeAddresses 失败（" + target.getClass().getSimpleName() + ": " + sanitized
                             + "），不是新入口特有的错误，不回落");
                     // Any other core exception propagates unchanged, with no fallback and without
                     // marking the entry unavailable.
                     throw target;
                  }

                  logger.warning("setNodeAddresses 被内核拒绝（" + coreCode + ": " + sanitized + "），回落 setNodeCompat");
                  // Identical sanitized rejections share one key, so each is reported at most once
                  // per process, and nothing more is reported once eight keys are stored.
                  String errorKey = coreCode + ":" + sanitized;
                  boolean firstReport = true;
                  synchronized (reportedCoreErrors) {
                     if (reportedCoreErrors.size() >= 8 || !reportedCoreErrors.add(errorKey)) {
                        firstReport = false;
                     }
                  }

                  if (firstReport) {
                     ErrorReporter.report(this.vpnService, "E2005",
                             "Core rejected the node address fields, setNode resent with the original fields",
                             "warning", MapsKt.mapOf(
                                     new Pair("where", "setNodeAddresses"),
                                     new Pair("core_code", coreCode),
                                     new Pair("core_error", sanitized),
                                     new Pair("exception", target.getClass().getName()),
                                     new Pair("fields", fields)));
                  }

                  // A rejection does not set nodeAddressesUnavailable, so the next call tries the
                  // new entry again.
                  this.applyNodeWithId(ipv4, port, method, password, nodeId);
               } else {
                  // Errors other than UnsatisfiedLinkError are wrapped and thrown; a missing
                  // native implementation marks the entry unusable for the rest of the process.
                  if (!(target instanceof UnsatisfiedLinkError)) {
                     throw new RuntimeException(target != null ? target : e);
                  }

                  nodeAddressesUnavailable = true;
                  logger.log(Level.WARNING, "setNodeAddresses 没有原生实现，回落 setNodeCompat", target);
                  this.reportFallback("setNodeAddresses", target);
                  this.applyNodeWithId(ipv4, port, method, password, nodeId);
               }
            } catch (IllegalAccessException e) {
               // Access or signature problems likewise disable the new entry for the process and
               // fall back to the original fields.
               nodeAddressesUnavailable = true;
               logger.log(Level.WARNING, "setNodeAddresses 无法访问，回落 setNodeCompat", e);
               this.reportFallback("setNodeAddresses", e);
               this.applyNodeWithId(ipv4, port, method, password, nodeId);
            } catch (IllegalArgumentException e) {
               nodeAddressesUnavailable = true;
               logger.log(Level.WARNING, "setNodeAddresses 参数签名不符，回落 setNodeCompat", e);
               this.reportFallback("setNodeAddresses", e);
               this.applyNodeWithId(ipv4, port, method, password, nodeId);
            }

            return;
         }

         this.applyNodeWithId(ipv4, port, method, password, nodeId);
      } catch (Throwable thrown) {
         // Rethrows checked exceptions from invoke or the core unchanged through a signature that
         // declares none.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Ids of zero or below, or above 4294967295, use plain setNode; ids in range use setNodeWithId
    * when it is available. Core exceptions from setNodeWithId propagate; only link, access or
    * signature failures fall back to setNode.
    */
   public final void applyNodeWithId(String ipv4, int port, String method, String password, long nodeId) {
      try {
         if (nodeId <= 0L) {
            SkylineCore.setNode(ipv4, port, method, password);
            return;
         }

         if (nodeId > 4294967295L) {
            logger.warning("nodeId " + nodeId + " 超出 0..=4294967295，本次不带扩展");
            SkylineCore.setNode(ipv4, port, method, password);
            return;
         }

         Method withIdMethod;
         if (nodeWithIdUnavailable) {
            withIdMethod = null;
         } else {
            withIdMethod = (Method) setNodeWithIdMethod.getValue();
         }

         if (withIdMethod == null) {
            SkylineCore.setNode(ipv4, port, method, password);
            return;
         }

         try {
            withIdMethod.invoke(null, ipv4, port, method, password, nodeId);
            logger.info("节点已设置（带 nodeId=" + nodeId + "）");
         } catch (InvocationTargetException e) {
            Throwable target = e.getTargetException();
            if (target == null) {
               target = e.getCause();
            }

            if (target instanceof Exception) {
               // A core-side exception is not a reason to fall back and does not set
               // nodeWithIdUnavailable.
               throw target;
            }

            if (!(target instanceof UnsatisfiedLinkError)) {
               throw new RuntimeException(target != null ? target : e);
            }

            nodeWithIdUnavailable = true;
            logger.log(Level.WARNING, "setNodeWithId 没有原生实现，回落 setNode", target);
            this.reportFallback("setNodeWithId", target);
            SkylineCore.setNode(ipv4, port, method, password);
         } catch (IllegalAccessException e) {
            nodeWithIdUnavailable = true;
            logger.log(Level.WARNING, "setNodeWithId 无法访问，回落 setNode", e);
            this.reportFallback("setNodeWithId", e);
            SkylineCore.setNode(ipv4, port, method, password);
         } catch (IllegalArgumentException e) {
            nodeWithIdUnavailable = true;
            logger.log(Level.WARNING, "setNodeWithId 参数签名不符，回落 setNode", e);
            this.reportFallback("setNodeWithId", e);
            SkylineCore.setNode(ipv4, port, method, password);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void reportFallback(String where, Throwable e) {
      // The tag combines the entry name and exception class and is passed to reportOnce as its
      // key.
      String tag = where + ":" + e.getClass().getName();
      String message = where + " unavailable, fell back";
      Map details = MapsKt.mapOf(
              new Pair("where", where),
              new Pair("exception", e.getClass().getName()));
      ErrorReporter.reportOnce(this.vpnService, tag, "E2005", message, details);
   }

   // rethrows any throwable without declaring it, as the core calls may throw checked exceptions
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast to an erased T lets a checked throwable escape undeclared; the method
      // never returns, so callers write throw sneakyThrow(x) to satisfy flow analysis.
      throw (T) thrown;
   }

   static {
      logger = Logger.getLogger(SkylineTunnel.class.getName());
      // Fixed list of twenty package names that smart mode keeps off the TUN.
      domesticApps = CollectionsKt.listOf(new String[]{"com.tencent.mm", "com.tencent.mobileqq", "com.eg.android.AlipayGphone", "com.taobao.taobao", "com.jingdong.app.mall", "com.xunmeng.pinduoduo", "com.ss.android.ugc.aweme", "com.smile.gifmaker", "com.baidu.BaiduMap", "com.sankuai.meituan", "me.ele", "com.sina.weibo", "com.tencent.qqlive", "com.youku.phone", "com.qiyi.video", "com.netease.cloudmusic", "tv.danmaku.bili", "com.ss.android.article.news", "com.zhihu.android", "ctrip.android.view"});
      // The only DNS server given to the TUN.
      dnsServers = Collections.singletonList("10.111.222.2");
      // Each Lazy is computed once, on its first getValue, not when the class loads.
      setNodeWithIdMethod = LazyKt.lazy(new pigeon.ServiceFactory(4));
      setNodeAddressesMethod = LazyKt.lazy(new pigeon.ServiceFactory(5));
      // Synchronized wrappers; setNodeAddresses also locks reportedCoreErrors itself so the size
      // check and add happen together.
      reportedCoreErrors = Collections.synchronizedSet(new HashSet<>());
      updateRulesMethod = LazyKt.lazy(new pigeon.ServiceFactory(6));
      seenDiagnostics = Collections.synchronizedSet(new HashSet<>());
   }
}
