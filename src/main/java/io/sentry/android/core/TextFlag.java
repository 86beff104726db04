/*
 * Immutable pair of a string and a boolean, set once through either constructor.
 */
package io.sentry.android.core;

public final class TextFlag {
   /**
    * Both fields are public and final and are read directly.
    */
   public final String text;
   public final boolean flag;

   public TextFlag(String text, boolean flag) {
      this.text = text;
      this.flag = flag;
   }

   /**
    * Same fields as the other constructor, with parameters swapped so either argument order can be
    * used.
    */
   public TextFlag(boolean flag, String text) {
      this.flag = flag;
      this.text = text;
   }
}
