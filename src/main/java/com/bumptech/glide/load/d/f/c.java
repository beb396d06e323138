package com.bumptech.glide.load.d.f;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Turns a drawable resource into bytes by handing it to one of two encoders, picked by the
 * drawable's runtime type.
 */
public final class c implements ResourceTranscoder<Drawable, byte[]> {
   private final BitmapPool a;
   private final ResourceTranscoder<Bitmap, byte[]> b;
   private final ResourceTranscoder<GifDrawable, byte[]> c;

   public c(BitmapPool a, ResourceTranscoder<Bitmap, byte[]> b, ResourceTranscoder<GifDrawable, byte[]> c) {
      this.a = a;
      this.b = b;
      this.c = c;
   }

   /**
    * Unchecked cast through the raw type; it is only called once the instanceof check on the
    * contained drawable has passed.
    */
   private static Resource<GifDrawable> a(Resource<Drawable> resource) {
      return (Resource<GifDrawable>) (Resource) resource;
   }

   @Override
   public Resource<byte[]> transcode(Resource<Drawable> resource, Options i) {
      Drawable drawable = resource.get();
      Resource<byte[]> result;
      if(drawable instanceof BitmapDrawable) {
         // A BitmapDrawable's bitmap is wrapped with the pool in a first, so the bitmap encoder b
         // gets a resource it can work with.
         result = this.b.transcode(BitmapResource.obtain(((BitmapDrawable)drawable).getBitmap(), this.a), i);
      } else {
         // Any drawable that is neither a BitmapDrawable nor a GifDrawable gives
         // null, not an exception.
         result = null;
         if(drawable instanceof GifDrawable) {
            result = this.c.transcode(a(resource), i);
         }
      }

      return result;
   }
}
