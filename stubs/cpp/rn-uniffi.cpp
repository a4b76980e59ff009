// Stand-in for the RnUniffi Rust crate's native library (librn-uniffi.so), which is built outside
// this project. The real crate installs its bindings into the JS runtime at the given pointer and
// removes them again; the stand-in host runs no JS, so this only keeps which runtimes hold them.
#include <jni.h>
#include <mutex>
#include <set>

static std::mutex lock;
static std::set<jlong> installedRuntimes;

extern "C" JNIEXPORT jboolean JNICALL
Java_com_brirovel_RnUniffiModule_nativeInstallRustCrate(JNIEnv *, jobject, jlong runtime, jobject) {
  std::lock_guard<std::mutex> guard(lock);
  installedRuntimes.insert(runtime);
  return JNI_TRUE;
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_brirovel_RnUniffiModule_nativeCleanupRustCrate(JNIEnv *, jobject, jlong runtime) {
  std::lock_guard<std::mutex> guard(lock);
  return installedRuntimes.erase(runtime) > 0 ? JNI_TRUE : JNI_FALSE;
}
