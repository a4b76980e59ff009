// JNI side of com.elteren.heifrn.HeifRnModule: decodes the primary image of a HEIF file with libheif.
#include <jni.h>
#include <libheif/heif.h>
#include <vector>

namespace {

// The primary image of HEIF bytes; handle is null where libheif cannot read them.
struct PrimaryImage {
  std::vector<jbyte> bytes;
  heif_context* context = heif_context_alloc();
  heif_image_handle* handle = nullptr;

  PrimaryImage(JNIEnv* env, jbyteArray input) {
    if (input == nullptr) return;
    bytes.resize(env->GetArrayLength(input));
    env->GetByteArrayRegion(input, 0, bytes.size(), bytes.data());
    if (heif_context_read_from_memory_without_copy(context, bytes.data(), bytes.size(), nullptr).code != heif_error_Ok ||
        heif_context_get_primary_image_handle(context, &handle).code != heif_error_Ok) {
      handle = nullptr;
    }
  }

  ~PrimaryImage() {
    if (handle != nullptr) heif_image_handle_release(handle);
    heif_context_free(context);
  }
};

}  // namespace

extern "C" JNIEXPORT jintArray JNICALL
Java_com_elteren_heifrn_HeifRnModule_nativeHeifDecodeMeta(JNIEnv* env, jobject, jbyteArray input) {
  PrimaryImage image(env, input);
  if (image.handle == nullptr) return nullptr;
  jint meta[3] = {heif_image_handle_get_width(image.handle), heif_image_handle_get_height(image.handle),
                  heif_image_handle_has_alpha_channel(image.handle) ? 1 : 0};
  jintArray result = env->NewIntArray(3);
  env->SetIntArrayRegion(result, 0, 3, meta);
  return result;
}

// RGBA, 4 bytes a pixel, row after row without padding.
extern "C" JNIEXPORT jbyteArray JNICALL
Java_com_elteren_heifrn_HeifRnModule_nativeHeifDecodeRgba(JNIEnv* env, jobject, jbyteArray input) {
  PrimaryImage image(env, input);
  heif_image* decoded = nullptr;
  if (image.handle == nullptr ||
      heif_decode_image(image.handle, &decoded, heif_colorspace_RGB, heif_chroma_interleaved_RGBA, nullptr).code != heif_error_Ok) {
    return nullptr;
  }
  int width = heif_image_get_width(decoded, heif_channel_interleaved);
  int height = heif_image_get_height(decoded, heif_channel_interleaved);
  int stride = 0;
  const uint8_t* plane = heif_image_get_plane_readonly(decoded, heif_channel_interleaved, &stride);
  jbyteArray result = env->NewByteArray(width * height * 4);
  for (int y = 0; y < height; y++) {
    env->SetByteArrayRegion(result, y * width * 4, width * 4, reinterpret_cast<const jbyte*>(plane + y * stride));
  }
  heif_image_release(decoded);
  return result;
}
