package io.sentry.android.core;

public final class p0_2 {
   public final String a;
   public final boolean b;

   public p0_2(String text, boolean flag) {
      this.a = text;
      this.b = flag;
   }

   /**
    * Same fields as the other constructor, with parameters swapped so either argument order can be
    * used.
    */
   public p0_2(boolean value, String text) {
      this.b = value;
      this.a = text;
   }
}
