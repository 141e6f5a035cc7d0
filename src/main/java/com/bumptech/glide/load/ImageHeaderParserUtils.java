package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;

import pool.ArrayPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import stream.FaceViewModel;

public final class ImageHeaderParserUtils {

   public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) throws IOException {
      if (is == null) {
         return -1;
      } else {
         InputStream toUse = is;
         if (!is.markSupported()) {
            toUse = new FaceViewModel(is, byteArrayPool);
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

   public static ImageType getImageTypeFromStream(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) throws IOException {
      if (is == null) {
         return ImageType.UNKNOWN;
      } else {
         InputStream toUse = is;
         if (!is.markSupported()) {
            toUse = new FaceViewModel(is, byteArrayPool);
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

   public static ImageType getImageTypeFromBuffer(List<ImageHeaderParser> parsers, ByteBuffer buffer) throws IOException {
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
}
