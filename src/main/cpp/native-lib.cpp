#include <jni.h>
#include <node.h>

#include <cstring>
#include <string>
#include <vector>

// Runs Node on the calling thread until it exits and returns its exit code. Node expects its
// arguments in one contiguous block, as a process gets them.
extern "C" JNIEXPORT jint JNICALL
Java_com_selviza_cilltv_NodeRuntime_startNode(JNIEnv* env, jobject, jobjectArray arguments) {
    jsize argc = env->GetArrayLength(arguments);
    std::vector<std::string> values;
    size_t size = 0;
    for (jsize i = 0; i < argc; i++) {
        auto value = static_cast<jstring>(env->GetObjectArrayElement(arguments, i));
        const char* chars = env->GetStringUTFChars(value, nullptr);
        values.emplace_back(chars);
        size += values.back().size() + 1;
        env->ReleaseStringUTFChars(value, chars);
        env->DeleteLocalRef(value);
    }
    std::vector<char> block(size);
    std::vector<char*> argv;
    char* next = block.data();
    for (const auto& value : values) {
        std::memcpy(next, value.c_str(), value.size() + 1);
        argv.push_back(next);
        next += value.size() + 1;
    }
    argv.push_back(nullptr);
    return node::Start(argc, argv.data());
}
