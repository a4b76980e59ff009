/*
 * Exposes HEIF decoding to React Native JavaScript through four promise-based methods. Each method
 * passes the input bytes to two native functions from the library loaded at class initialization.
 * One returns width, height and an alpha flag, and the other returns raw RGBA pixels. The base64
 * methods run on the calling thread and return base64 text. The file methods run on a three-thread
 * pool, write PNG or JPEG to disk and return the absolute output path. The pool is shut down when
 * the module is invalidated.
 */
package com.elteren.heifrn;

import android.graphics.Bitmap;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HeifRnModule extends ReactContextBaseJavaModule {
  /**
   * Shared by both file methods. Up to three conversions run at once, and further tasks wait in
   * the pool's queue.
   */
  private final ExecutorService decodeExecutor = Executors.newFixedThreadPool(3);

  static {
    // Runs once when the class is initialized, before any instance exists, so the native methods
    // at the bottom are bound before first use.
    System.loadLibrary("heifrn");
  }

  public HeifRnModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // The name JavaScript uses to look this module up.
    return "HeifRn";
  }

  @Override
  public void invalidate() {
    // Interrupts running conversions and discards queued ones before the module is torn down.
    decodeExecutor.shutdownNow();
    super.invalidate();
  }

  private static String stripFileScheme(String maybeFileUri) {
    if (maybeFileUri == null) return null;
    if (maybeFileUri.startsWith("file://")) {
      return maybeFileUri.substring("file://".length());
    }
    return maybeFileUri;
  }

  private static byte[] readFileBytes(String filePath) throws IOException {
    File f = new File(filePath);
    // Missing paths and directories are rejected up front with an IOException, which the callers
    // report as heif_rn_exception.
    if (!f.exists() || !f.isFile()) {
      throw new IOException("Source file does not exist");
    }
    FileInputStream fis = new FileInputStream(f);
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Reads in 16 KiB chunks until read returns -1. The whole file stays in memory because the
      // native decoders take a complete byte array.
      byte[] buf = new byte[16 * 1024];
      int read;
      while ((read = fis.read(buf)) != -1) {
        baos.write(buf, 0, read);
      }
      return baos.toByteArray();
    } finally {
      // Closing in finally releases the file handle even when a read throws.
      fis.close();
    }
  }

  /**
   * Runs on the thread the bridge calls it on, not on the decode pool.
   */
  @ReactMethod
  public void decodeToRgbaBase64(String inputBase64, Promise promise) {
    try {
      if (inputBase64 == null || inputBase64.isEmpty()) {
        promise.reject("heif_rn_invalid_input", "Empty base64 input");
        return;
      }

      // Malformed base64 makes decode throw IllegalArgumentException, which the catch below turns
      // into heif_rn_exception.
      byte[] heifBytes = Base64.decode(inputBase64, Base64.DEFAULT);
      // The meta array must hold at least three ints: width, height, and a flag where nonzero
      // means alpha. A shorter array counts as a decode failure.
      int[] meta = nativeHeifDecodeMeta(heifBytes);
      if (meta == null || meta.length < 3) {
        promise.reject("heif_rn_decode_failed", "libheif meta decode failed");
        return;
      }

      // Meta is checked first, so a header failure is reported before the full pixel decode runs.
      byte[] rgbaBytes = nativeHeifDecodeRgba(heifBytes);
      if (rgbaBytes == null || rgbaBytes.length == 0) {
        promise.reject("heif_rn_decode_failed", "libheif rgba decode failed");
        return;
      }

      // NO_WRAP keeps the base64 output on a single line.
      String rgbaBase64 = Base64.encodeToString(rgbaBytes, Base64.NO_WRAP);
      WritableMap result = Arguments.createMap();
      result.putInt("width", meta[0]);
      result.putInt("height", meta[1]);
      result.putString("rgbaBase64", rgbaBase64);
      result.putBoolean("hasAlpha", meta[2] != 0);
      result.putBoolean("isPrimary", true);
      promise.resolve(result);
    } catch (Exception e) {
      // Any thrown exception, including bad base64 input, is reported under this one code.
      promise.reject("heif_rn_exception", e);
    }
  }

  @ReactMethod
  public void decodeToPngBase64(String inputBase64, Promise promise) {
    try {
      if (inputBase64 == null || inputBase64.isEmpty()) {
        promise.reject("heif_rn_invalid_input", "Empty base64 input");
        return;
      }

      byte[] heifBytes = Base64.decode(inputBase64, Base64.DEFAULT);
      int[] meta = nativeHeifDecodeMeta(heifBytes);
      if (meta == null || meta.length < 3) {
        promise.reject("heif_rn_decode_failed", "libheif meta decode failed");
        return;
      }

      byte[] rgbaBytes = nativeHeifDecodeRgba(heifBytes);
      if (rgbaBytes == null || rgbaBytes.length == 0) {
        promise.reject("heif_rn_decode_failed", "libheif rgba decode failed");
        return;
      }

      int width = meta[0];
      int height = meta[1];
      // For example, 4032 x 3024 gives 12,192,768 pixels, so at least 48,771,072 bytes are needed.
      // Extra trailing bytes are ignored.
      int pixelCount = width * height;
      if (rgbaBytes.length < pixelCount * 4) {
        promise.reject("heif_rn_decode_failed", "Unexpected RGBA buffer length");
        return;
      }

      // Pack RGBA bytes into ARGB ints for Bitmap.
      int[] pixels = new int[pixelCount];
      // i walks pixels while j walks bytes four at a time. Masking with 0xFF undoes Java's signed
      // bytes, so a stored 0x80 reads as 128. For example, r=0x11, g=0x22, b=0x33, a=0xFF packs to
      // 0xFF112233.
      for (int i = 0, j = 0; i < pixelCount; i++, j += 4) {
        int r = rgbaBytes[j] & 0xFF;
        int g = rgbaBytes[j + 1] & 0xFF;
        int b = rgbaBytes[j + 2] & 0xFF;
        int a = rgbaBytes[j + 3] & 0xFF;
        pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
      }

      // ARGB_8888 matches the packed int layout, and pixels are taken in row order.
      Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Quality 100 has no effect on PNG, which is lossless.
      boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
      // Recycled right after compression, since the encoded bytes already sit in baos.
      bitmap.recycle();
      if (!ok) {
        promise.reject("heif_rn_encode_failed", "PNG encoding failed");
        return;
      }

      String pngBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
      WritableMap result = Arguments.createMap();
      result.putInt("width", width);
      result.putInt("height", height);
      result.putString("pngBase64", pngBase64);
      result.putBoolean("hasAlpha", meta[2] != 0);
      result.putBoolean("isPrimary", true);
      promise.resolve(result);
    } catch (Exception e) {
      promise.reject("heif_rn_exception", e);
    }
  }

  /**
   * The JavaScript call returns at once; decoding, writing and settling the promise happen on the
   * decode pool.
   */
  @ReactMethod
  public void decodeFileToPngFile(String sourcePath, String outputPath, Promise promise) {
    decodeExecutor.execute(() -> {
      try {
        String src = stripFileScheme(sourcePath);
        String dst = stripFileScheme(outputPath);
        if (src == null || src.isEmpty()) {
          promise.reject("heif_rn_invalid_input", "Empty sourcePath");
          return;
        }
        if (dst == null || dst.isEmpty()) {
          promise.reject("heif_rn_invalid_input", "Empty outputPath");
          return;
        }

        byte[] heifBytes = readFileBytes(src);
        int[] meta = nativeHeifDecodeMeta(heifBytes);
        if (meta == null || meta.length < 3) {
          promise.reject("heif_rn_decode_failed", "libheif meta decode failed");
          return;
        }

        byte[] rgbaBytes = nativeHeifDecodeRgba(heifBytes);
        if (rgbaBytes == null || rgbaBytes.length == 0) {
          promise.reject("heif_rn_decode_failed", "libheif rgba decode failed");
          return;
        }

        int width = meta[0];
        int height = meta[1];
        int pixelCount = width * height;
        if (rgbaBytes.length < pixelCount * 4) {
          promise.reject("heif_rn_decode_failed", "Unexpected RGBA buffer length");
          return;
        }

        // Pack RGBA bytes into ARGB ints for Bitmap.
        int[] pixels = new int[pixelCount];
        for (int i = 0, j = 0; i < pixelCount; i++, j += 4) {
          int r = rgbaBytes[j] & 0xFF;
          int g = rgbaBytes[j + 1] & 0xFF;
          int b = rgbaBytes[j + 2] & 0xFF;
          int a = rgbaBytes[j + 3] & 0xFF;
          pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }

        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File out = new File(dst);
        File parent = out.getParentFile();
        // Missing parent directories are created. If creation fails, opening the stream below
        // throws and the promise is rejected with heif_rn_exception.
        if (parent != null && !parent.exists()) {
          parent.mkdirs();
        }

        // Opening the stream truncates any existing file at this path.
        FileOutputStream fos = new FileOutputStream(out);
        boolean ok;
        try {
          ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
          bitmap.recycle();
          fos.close();
        }
        if (!ok) {
          promise.reject("heif_rn_encode_failed", "PNG encoding failed");
          return;
        }

        WritableMap result = Arguments.createMap();
        result.putInt("width", width);
        result.putInt("height", height);
        result.putString("filePath", out.getAbsolutePath());
        result.putBoolean("hasAlpha", meta[2] != 0);
        result.putBoolean("isPrimary", true);
        promise.resolve(result);
      } catch (Exception e) {
        promise.reject("heif_rn_exception", e);
      }
    });
  }

  /**
   * Same pipeline as decodeFileToPngFile, differing only in encoder, quality and the alpha flag it
   * reports.
   */
  @ReactMethod
  public void decodeFileToJpegFile(String sourcePath, String outputPath, Promise promise) {
    decodeExecutor.execute(() -> {
      try {
        String src = stripFileScheme(sourcePath);
        String dst = stripFileScheme(outputPath);
        if (src == null || src.isEmpty()) {
          promise.reject("heif_rn_invalid_input", "Empty sourcePath");
          return;
        }
        if (dst == null || dst.isEmpty()) {
          promise.reject("heif_rn_invalid_input", "Empty outputPath");
          return;
        }

        byte[] heifBytes = readFileBytes(src);
        int[] meta = nativeHeifDecodeMeta(heifBytes);
        if (meta == null || meta.length < 3) {
          promise.reject("heif_rn_decode_failed", "libheif meta decode failed");
          return;
        }

        byte[] rgbaBytes = nativeHeifDecodeRgba(heifBytes);
        if (rgbaBytes == null || rgbaBytes.length == 0) {
          promise.reject("heif_rn_decode_failed", "libheif rgba decode failed");
          return;
        }

        int width = meta[0];
        int height = meta[1];
        int pixelCount = width * height;
        if (rgbaBytes.length < pixelCount * 4) {
          promise.reject("heif_rn_decode_failed", "Unexpected RGBA buffer length");
          return;
        }

        // Pack RGBA bytes into ARGB ints for Bitmap.
        int[] pixels = new int[pixelCount];
        for (int i = 0, j = 0; i < pixelCount; i++, j += 4) {
          int r = rgbaBytes[j] & 0xFF;
          int g = rgbaBytes[j + 1] & 0xFF;
          int b = rgbaBytes[j + 2] & 0xFF;
          int a = rgbaBytes[j + 3] & 0xFF;
          pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }

        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File out = new File(dst);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
          parent.mkdirs();
        }

        FileOutputStream fos = new FileOutputStream(out);
        boolean ok;
        try {
          // Quality 92 of 100. JPEG has no alpha channel, so transparency from the source is not
          // kept.
          ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 92, fos);
        } finally {
          bitmap.recycle();
          fos.close();
        }
        if (!ok) {
          promise.reject("heif_rn_encode_failed", "JPEG encoding failed");
          return;
        }

        WritableMap result = Arguments.createMap();
        result.putInt("width", width);
        result.putInt("height", height);
        result.putString("filePath", out.getAbsolutePath());
        // Reported as false regardless of meta[2], because the written JPEG carries no alpha.
        result.putBoolean("hasAlpha", false);
        result.putBoolean("isPrimary", true);
        promise.resolve(result);
      } catch (Exception e) {
        promise.reject("heif_rn_exception", e);
      }
    });
  }

  /**
   * Implemented in the loaded native library; read above as width, height and alpha flag.
   */
  private native int[] nativeHeifDecodeMeta(byte[] inputBytes);
  /**
   * Implemented in the loaded native library; read above as four bytes per pixel in R, G, B, A
   * order.
   */
  private native byte[] nativeHeifDecodeRgba(byte[] inputBytes);
}
