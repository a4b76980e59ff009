// JNI side of com.elteren.heifrn.HeifRnModule: decodes the primary image of a HEIF file with libheif.
#include <jni.h>
#include <libheif/heif.h>
#include <cstring>
#include <vector>

namespace {

// Reads the primary image handle of the HEIF bytes, or returns nullptr where libheif cannot.
heif_image_handle* primaryHandle(JNIEnv* env, jbyteArray input, heif_context** ctx, std::vector<jbyte>& bytes) {
  if (input == nullptr) return nullptr;
  jsize length = env->GetArrayLength(input);
  bytes.resize(length);
  env->GetByteArrayRegion(input, 0, length, bytes.data());
  *ctx = heif_context_alloc();
  heif_image_handle* handle = nullptr;
  if (heif_context_read_from_memory_without_copy(*ctx, bytes.data(), bytes.size(), nullptr).code != heif_error_Ok ||
      heif_context_get_primary_image_handle(*ctx, &handle).code != heif_error_Ok) {
    return nullptr;
  }
  return handle;
}

}  // namespace

extern "C" JNIEXPORT jintArray JNICALL
Java_com_elteren_heifrn_HeifRnModule_nativeHeifDecodeMeta(JNIEnv* env, jobject, jbyteArray input) {
  std::vector<jbyte> bytes;
  heif_context* ctx = nullptr;
  heif_image_handle* handle = primaryHandle(env, input, &ctx, bytes);
  jintArray result = nullptr;
  if (handle != nullptr) {
    jint meta[3] = {heif_image_handle_get_width(handle), heif_image_handle_get_height(handle),
                    heif_image_handle_has_alpha_channel(handle) ? 1 : 0};
    result = env->NewIntArray(3);
    env->SetIntArrayRegion(result, 0, 3, meta);
    heif_image_handle_release(handle);
  }
  if (ctx != nullptr) heif_context_free(ctx);
  return result;
}

extern "C" JNIEXPORT jbyteArray JNICALL
Java_com_elteren_heifrn_HeifRnModule_nativeHeifDecodeRgba(JNIEnv* env, jobject, jbyteArray input) {
  std::vector<jbyte> bytes;
  heif_context* ctx = nullptr;
  heif_image_handle* handle = primaryHandle(env, input, &ctx, bytes);
  jbyteArray result = nullptr;
  heif_image* image = nullptr;
  if (handle != nullptr &&
      heif_decode_image(handle, &image, heif_colorspace_RGB, heif_chroma_interleaved_RGBA, nullptr).code == heif_error_Ok) {
    int width = heif_image_get_width(image, heif_channel_interleaved);
    int height = heif_image_get_height(image, heif_channel_interleaved);
    int stride = 0;
    const uint8_t* plane = heif_image_get_plane_readonly(image, heif_channel_interleaved, &stride);
    result = env->NewByteArray(width * height * 4);
    for (int y = 0; y < height; y++) {
      env->SetByteArrayRegion(result, y * width * 4, width * 4, reinterpret_cast<const jbyte*>(plane + y * stride));
    }
    heif_image_release(image);
  }
  if (handle != nullptr) heif_image_handle_release(handle);
  if (ctx != nullptr) heif_context_free(ctx);
  return result;
}
