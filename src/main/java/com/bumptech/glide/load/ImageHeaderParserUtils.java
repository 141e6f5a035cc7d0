package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {

   public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) throws IOException {
      if (is == null) {
         return -1;
      } else {
         InputStream toUse = is;
         if (!is.markSupported()) {
            toUse = new RecyclableBufferedInputStream(is, byteArrayPool);
         }

         toUse.mark(5242880);
         int size = parsers.size();

         for(int i = 0; i < size; ++i) {
            ImageHeaderParser parser = parsers.get(i);

            int result;
            try {
               result = parser.getOrientation(toUse, byteArrayPool);
            } finally {
               toUse.reset();
            }

            if (result != -1) {
               return result;
            }
         }

         return -1;
      }
   }

   public static ImageType getType(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) throws IOException {
      if (is == null) {
         return ImageType.UNKNOWN;
      } else {
         InputStream toUse = is;
         if (!is.markSupported()) {
            toUse = new RecyclableBufferedInputStream(is, byteArrayPool);
         }

         toUse.mark(5242880);
         int size = parsers.size();

         for(int i = 0; i < size; ++i) {
            ImageHeaderParser parser = parsers.get(i);
            ImageType type;
            ImageType result;
            try {
               type = parser.getType(toUse);
               result = ImageType.UNKNOWN;
            } finally {
               toUse.reset();
            }

            if (type != result) {
               return type;
            }
         }

         return ImageType.UNKNOWN;
      }
   }

   public static ImageType getType(List<ImageHeaderParser> parsers, ByteBuffer buffer) throws IOException {
      if (buffer == null) {
         return ImageType.UNKNOWN;
      } else {
         int size = parsers.size();

         for(int i = 0; i < size; ++i) {
            ImageType result = parsers.get(i).getType(buffer);
            if (result != ImageType.UNKNOWN) {
               return result;
            }
         }

         return ImageType.UNKNOWN;
      }
   }

   // This class stands in the build for Glide's own, whose ImageReader also asks these two forms for
   // file-descriptor sources. The stream is released, not closed, since closing it would close the
   // descriptor.
   public static ImageType getType(List<ImageHeaderParser> parsers, ParcelFileDescriptorRewinder rewinder, ArrayPool byteArrayPool) throws IOException {
      for (ImageHeaderParser parser : parsers) {
         RecyclableBufferedInputStream is = open(rewinder, byteArrayPool);
         try {
            ImageType type = parser.getType(is);
            if (type != ImageType.UNKNOWN) {
               return type;
            }
         } finally {
            is.release();
         }
      }
      return ImageType.UNKNOWN;
   }

   public static int getOrientation(List<ImageHeaderParser> parsers, ParcelFileDescriptorRewinder rewinder, ArrayPool byteArrayPool) throws IOException {
      for (ImageHeaderParser parser : parsers) {
         RecyclableBufferedInputStream is = open(rewinder, byteArrayPool);
         try {
            int orientation = parser.getOrientation(is, byteArrayPool);
            if (orientation != -1) {
               return orientation;
            }
         } finally {
            is.release();
         }
      }
      return -1;
   }

   private static RecyclableBufferedInputStream open(ParcelFileDescriptorRewinder rewinder, ArrayPool byteArrayPool) throws IOException {
      return new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
   }
}
