/*
 * Subclass of j_2 for Android that works on SSL sockets through a list of m_2 instances built once
 * in the constructor, keeping only those whose a() returns true. Socket setup in e and protocol
 * lookup in g both delegate to the first kept entry whose b accepts the socket, and do nothing or
 * return null when none does. Cleartext permission for a host comes from Android's
 * NetworkSecurityPolicy, and a_3 creates an instance only when f is true.
 */
package m9;

import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import n9.k_2;
import n9.l_2;
import n9.m_2;

import q6.n_2;

public final class a_2 extends j_2 {
   public static final a_3 e = new a_3(null);
   /**
    * Computed once at class load; true only when j_2.a.h() returns true and the device runs API
    * level 29 or higher.
    */
   private static final boolean f = j_2.a.h() && Build.VERSION.SDK_INT >= 29;
   private final List d;

   public a_2() {
      m_2[] providers = new m_2[4];
      providers[0] = n9.c_2.a.a();
      providers[1] = new l_2(n9.h_2.f.d());
      providers[2] = new l_2(k_2.a.a());
      providers[3] = new l_2(n9.i_2.a.a());
      Iterable candidates = (Iterable) n_2.n(providers);
      ArrayList supported = new ArrayList<>();

      // Filtered once, so the array order above decides which entry wins in e and g.
      for (Object element : candidates) {
         if (((m_2) element).a()) {
            supported.add(element);
         }
      }

      d = supported;
   }

   public static final boolean p() {
      return f;
   }

   @Override
   public p9.c_2 c(X509TrustManager trustManager)
   {
      d7.l_2.e(trustManager, "trustManager");
      p9.c_2 certificateCleaner = n9.d_2.d.a(trustManager);
      // Falls back to the superclass result when n9.d_2.d.a returns null for this trust manager.
      return certificateCleaner == null ? super.c(trustManager) : certificateCleaner;
   }

   @Override
   public void e(SSLSocket sslSocket, String hostname, List protocolList)
   {
      d7.l_2.e(sslSocket, "sslSocket");
      d7.l_2.e(protocolList, "protocols");
      Iterator iterator = d.iterator();

      Object match = null;
      while (iterator.hasNext()) {
         Object element = iterator.next();
         if (((m_2) element).b(sslSocket)) {
            match = element;
            break;
         }
      }

      m_2 adapter = (m_2) match;
      // With no matching entry the socket is left unchanged.
      if (adapter != null) {
         adapter.d(sslSocket, hostname, protocolList);
      }
   }

   @Override
   public String g(SSLSocket sslSocket)
   {
      d7.l_2.e(sslSocket, "sslSocket");
      Iterator iterator = d.iterator();

      Object match = null;
      while (iterator.hasNext()) {
         Object element = iterator.next();
         if (((m_2) element).b(sslSocket)) {
            match = element;
            break;
         }
      }
      m_2 adapter = (m_2) match;
      String selectedProtocol = adapter != null ? adapter.c(sslSocket) : null;

      return selectedProtocol;
   }

   @Override
   public boolean i(String hostname)
   {
      d7.l_2.e(hostname, "hostname");
      return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
   }

   public static final class a_3 {
      private a_3() {
      }

      public final j_2 a() {
         j_2 platform;
         // Returns null instead of an instance when f is false, so callers must check for null.
         if (b()) {
            platform = new a_2();
         } else {
            platform = null;
         }

         return platform;
      }

      public final boolean b() {
         return a_2.p();
      }

      public a_3(d7.g_2 constructorMarker) {
         this();
      }
   }
}
