/*
 * Converts a drawable resource to bytes by dispatching on the drawable's runtime type. A
 * BitmapDrawable's bitmap goes to the bitmap transcoder, and a GifDrawable resource goes as it is
 * to the GIF transcoder, each with the caller's options. The pool and both transcoders are fixed
 * at construction and shared by every call.
 */
package com.bumptech.glide.load.resource.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
   /**
    * Only the BitmapDrawable branch uses the pool, to wrap the drawable's bitmap in a resource.
    */
   private final BitmapPool bitmapPool;
   private final ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder;
   private final ResourceTranscoder<GifDrawable, byte[]> gifDrawableBytesTranscoder;

   public DrawableBytesTranscoder(BitmapPool bitmapPool, ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder, ResourceTranscoder<GifDrawable, byte[]> gifDrawableBytesTranscoder) {
      this.bitmapPool = bitmapPool;
      this.bitmapBytesTranscoder = bitmapBytesTranscoder;
      this.gifDrawableBytesTranscoder = gifDrawableBytesTranscoder;
   }

   /**
    * Reinterprets the drawable resource as a GIF resource through the raw type, so nothing is
    * checked at the cast. It is only called after the drawable has passed the GifDrawable test.
    */
   private static Resource<GifDrawable> toGifDrawableResource(Resource<Drawable> resource) {
      return (Resource<GifDrawable>) (Resource) resource;
   }

   @Override
   public Resource<byte[]> transcode(Resource<Drawable> resource, Options options) {
      Drawable drawable = resource.get();
      Resource<byte[]> result;
      if(drawable instanceof BitmapDrawable) {
         // A BitmapDrawable's bitmap is wrapped with the pool first, so the bitmap encoder gets
         // a resource it can work with.
         result = this.bitmapBytesTranscoder.transcode(BitmapResource.obtain(((BitmapDrawable)drawable).getBitmap(), this.bitmapPool), options);
      } else {
         // Any drawable that is neither a BitmapDrawable nor a GifDrawable gives
         // null, not an exception.
         result = null;
         if(drawable instanceof GifDrawable) {
            result = this.gifDrawableBytesTranscoder.transcode(toGifDrawableResource(resource), options);
         }
      }

      return result;
   }
}
