package com.bumptech.glide.load.d.f;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.b.u;
import com.bumptech.glide.load.i;

/**
 * Turns a drawable resource into bytes by handing it to one of two encoders, picked by the
 * drawable's runtime type.
 */
public final class c implements e<Drawable, byte[]> {
   private final com.bumptech.glide.load.b.a.e a;
   private final e<Bitmap, byte[]> b;
   private final e<com.bumptech.glide.load.d.e.c, byte[]> c;

   public c(com.bumptech.glide.load.b.a.e a, e<Bitmap, byte[]> b, e<com.bumptech.glide.load.d.e.c, byte[]> c) {
      this.a = a;
      this.b = b;
      this.c = c;
   }

   /**
    * Unchecked cast through the raw type; it is only called once the instanceof check on the
    * contained drawable has passed.
    */
   private static u<com.bumptech.glide.load.d.e.c> a(u<Drawable> resource) {
      return (u<com.bumptech.glide.load.d.e.c>) (u) resource;
   }

   @Override
   public u<byte[]> a(u<Drawable> resource, i i) {
      Drawable drawable = resource.d();
      u<byte[]> result;
      if(drawable instanceof BitmapDrawable) {
         // A BitmapDrawable's bitmap is wrapped with the pool in a first, so the bitmap encoder b
         // gets a resource it can work with.
         result = this.b.a(com.bumptech.glide.load.d.a.d.a(((BitmapDrawable)drawable).getBitmap(), this.a), i);
      } else {
         // Any drawable that is neither a BitmapDrawable nor a com.bumptech.glide.load.d.e.c gives
         // null, not an exception.
         result = null;
         if(drawable instanceof com.bumptech.glide.load.d.e.c) {
            result = this.c.a(a(resource), i);
         }
      }

      return result;
   }
}
