/*
 * Stand-in for the VM's native side. The real VM cannot be had here, so this JVMTI agent
 * library, loaded into OpenJDK with -agentpath, implements the native methods of the management
 * API and the runtime classes, and does the VM's work through JNI and JVMTI where a job needs it.
 * The JVM binds the natives to the Java_* functions below because agent libraries are searched.
 */
#include <jni.h>
#include <jvmti.h>

#include <errno.h>
#include <net/if.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/sysinfo.h>
#include <time.h>
#include <unistd.h>

#define COUNT(a) ((int)(sizeof(a) / sizeof((a)[0])))

static jvmtiEnv *jvmti;
static int can_exceptions;   /* the VM can count throws */
static int can_methods;      /* the VM can see method entries and exits */

/* ---------------------------------------------------------------- helpers */

static void throw_new(JNIEnv *env, const char *cls, const char *fmt, ...) {
  char msg[512];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  jclass c = (*env)->FindClass(env, cls);
  if (c != NULL) {
    (*env)->ThrowNew(env, c, msg);
  }
}

static jlong now_ms(void) {
  struct timespec t;
  clock_gettime(CLOCK_REALTIME, &t);
  return (jlong)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static jlong now_ns(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return (jlong)t.tv_sec * 1000000000 + t.tv_nsec;
}

static jobject call_static(JNIEnv *env, const char *cls, const char *name, const char *sig) {
  jclass c = (*env)->FindClass(env, cls);
  return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, name, sig));
}

static jobject system_property(JNIEnv *env, const char *key) {
  jclass c = (*env)->FindClass(env, "java/lang/System");
  jmethodID m = (*env)->GetStaticMethodID(env, c, "getProperty",
                                          "(Ljava/lang/String;)Ljava/lang/String;");
  return (*env)->CallStaticObjectMethod(env, c, m, (*env)->NewStringUTF(env, key));
}

/* Runtime.getRuntime().<name>() */
static jlong runtime_long(JNIEnv *env, const char *name) {
  jobject rt = call_static(env, "java/lang/Runtime", "getRuntime", "()Ljava/lang/Runtime;");
  jclass c = (*env)->GetObjectClass(env, rt);
  return (*env)->CallLongMethod(env, rt, (*env)->GetMethodID(env, c, name, "()J"));
}

static jobjectArray string_array(JNIEnv *env, const char **s, int n) {
  jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0; i < n && a != NULL; i++) {
    (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, s[i]));
  }
  return a;
}

static void force_gc(void) {
  (*jvmti)->ForceGarbageCollection(jvmti);
}

/* ---------------------------------------------------------------- counters */

#define MEMLEAK_VERSION 1

static jlong *memleak_port;   /* the jrockit.memleak.port counter, in the VM's perf memory */

/* Creates a counter through jdk.internal.perf.Perf and returns where its value lives. */
static jlong *create_counter(JNIEnv *env, jobject perf, jmethodID create, const char *name,
                             int variability, int units, jlong value) {
  jobject bb = (*env)->CallObjectMethod(env, perf, create, (*env)->NewStringUTF(env, name),
                                        variability, units, value);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return NULL;
  }
  return (jlong *)(*env)->GetDirectBufferAddress(env, bb);
}

static void create_counters(JNIEnv *env) {
  jclass pc = (*env)->FindClass(env, "jdk/internal/perf/Perf");
  jobject perf = call_static(env, "jdk/internal/perf/Perf", "getPerf", "()Ljdk/internal/perf/Perf;");
  jmethodID create = (*env)->GetMethodID(env, pc, "createLong",
                                         "(Ljava/lang/String;IIJ)Ljava/nio/ByteBuffer;");
  /* variability: 1 constant, 3 variable; units: 1 none, 6 hertz */
  create_counter(env, perf, create, "jrockit.rt.counterFrequency", 1, 6, 1000000000);
  create_counter(env, perf, create, "jrockit.memleak.versions", 1, 1, MEMLEAK_VERSION);
  memleak_port = create_counter(env, perf, create, "jrockit.memleak.port", 3, 1, 0);
}

/* ---------------------------------------------------------------- logging */

static const char *log_levels[] = { "QUIET", "ERROR", "WARN", "INFO", "DEBUG", "TRACE" };

static const struct {
  const char *name, *alias;
  int level;
} log_modules[] = {
  { "memory", "gc", 2 },
  { "codegen", "opt", 2 },
  { "load", "class", 1 },
  { "thread", NULL, 2 },
  { "exceptions", NULL, 1 },
};

static int verbosity[COUNT(log_modules)];

JNIEXPORT jobjectArray JNICALL
Java_bea_jmapi_LoggingSystemImpl_getLogLevels(JNIEnv *env, jclass cls) {
  return string_array(env, log_levels, COUNT(log_levels));
}

JNIEXPORT jobjectArray JNICALL
Java_bea_jmapi_LoggingSystemImpl_getVerboseModules(JNIEnv *env, jclass cls, jobject logSys) {
  jclass mc = (*env)->FindClass(env, "bea/jmapi/LoggingModuleImpl");
  jmethodID ctor = (*env)->GetMethodID(env, mc, "<init>",
                                       "(Lcom/bea/jvm/LoggingSystem;[Ljava/lang/String;II)V");
  jobjectArray mods = (*env)->NewObjectArray(env, COUNT(log_modules),
                                             (*env)->FindClass(env, "com/bea/jvm/LoggingModule"), NULL);
  for (int i = 0; i < COUNT(log_modules); i++) {
    const char *names[] = { log_modules[i].name, log_modules[i].alias };
    jobjectArray aliases = string_array(env, names, log_modules[i].alias ? 2 : 1);
    (*env)->SetObjectArrayElement(env, mods, i,
        (*env)->NewObject(env, mc, ctor, logSys, aliases, i, log_modules[i].level));
  }
  return mods;
}

JNIEXPORT jint JNICALL
Java_bea_jmapi_LoggingModuleImpl_getVerbosity(JNIEnv *env, jclass cls, jint i) {
  return verbosity[i];
}

JNIEXPORT void JNICALL
Java_bea_jmapi_LoggingModuleImpl_setVerbosity(JNIEnv *env, jclass cls, jint i, jint level) {
  verbosity[i] = level;
}

/* ---------------------------------------------------------------- garbage collector */

static const struct {
  const char *name;
  jboolean generational, incremental, concurrent, parallel;
} strategies[] = {
  { "genpar", 1, 0, 0, 1 },      /* generational, parallel */
  { "gencon", 1, 0, 1, 0 },      /* generational, concurrent */
  { "singlepar", 0, 0, 0, 1 },   /* one space, parallel */
  { "singlecon", 0, 1, 1, 0 },   /* one space, concurrent and incremental */
};

static const char *heuristics[] = { "throughput", "pausetime" };

#define MIN_PAUSE 1000L       /* microseconds */
#define MAX_PAUSE 1000000L

static jrawMonitorID gc_lock;
static volatile int strategy, suggested = -1;
static int heuristic;
static jlong pause_target = 200000;
static jlong nursery = -1;
static jlong gc_count, gc_last_start = -1, gc_last_end = -1, gc_total_ns;
static jlong gc_start_ms, gc_start_ns;

/* The collections that the event thread has still to deliver, and to whom. */
#define GC_QUEUE 64
static jlong queue_start[GC_QUEUE], queue_end[GC_QUEUE];
static int queue_head, queue_tail;
static jobject gc_listener;           /* the collector, while it has listeners */
static jclass gc_event_class;
static jmethodID gc_event_ctor, gc_send_event;
static volatile int gc_deliver = 1;   /* cleared by GCControl.forceGCToExit */

static void JNICALL on_gc_start(jvmtiEnv *env) {
  gc_start_ms = now_ms();
  gc_start_ns = now_ns();
  if (suggested >= 0) {
    strategy = suggested;
    suggested = -1;
  }
}

/* No JNI here: the event thread is woken to deliver the event. */
static void JNICALL on_gc_finish(jvmtiEnv *env) {
  jlong end = now_ms();
  (*jvmti)->RawMonitorEnter(jvmti, gc_lock);
  gc_total_ns += now_ns() - gc_start_ns;
  gc_last_start = gc_start_ms;
  gc_last_end = end;
  gc_count++;
  if (gc_listener != NULL && gc_deliver && queue_tail - queue_head < GC_QUEUE) {
    queue_start[queue_tail % GC_QUEUE] = gc_start_ms;
    queue_end[queue_tail % GC_QUEUE] = end;
    queue_tail++;
    (*jvmti)->RawMonitorNotify(jvmti, gc_lock);
  }
  (*jvmti)->RawMonitorExit(jvmti, gc_lock);
}

static void JNICALL gc_event_thread(jvmtiEnv *env, JNIEnv *jni, void *arg) {
  (*jvmti)->RawMonitorEnter(jvmti, gc_lock);
  for (;;) {
    while (queue_head == queue_tail) {
      (*jvmti)->RawMonitorWait(jvmti, gc_lock, 0);
    }
    jlong start = queue_start[queue_head % GC_QUEUE], end = queue_end[queue_head % GC_QUEUE];
    queue_head++;
    jobject target = gc_listener != NULL ? (*jni)->NewLocalRef(jni, gc_listener) : NULL;
    (*jvmti)->RawMonitorExit(jvmti, gc_lock);
    if (target != NULL && gc_deliver) {
      jobject event = (*jni)->NewObject(jni, gc_event_class, gc_event_ctor, target, start, end);
      (*jni)->CallVoidMethod(jni, target, gc_send_event, event);
      (*jni)->ExceptionClear(jni);
      (*jni)->DeleteLocalRef(jni, event);
      (*jni)->DeleteLocalRef(jni, target);
    }
    (*jvmti)->RawMonitorEnter(jvmti, gc_lock);
  }
}

static void start_gc_event_thread(JNIEnv *env) {
  jclass tc = (*env)->FindClass(env, "java/lang/Thread");
  jobject t = (*env)->NewObject(env, tc, (*env)->GetMethodID(env, tc, "<init>", "(Ljava/lang/String;)V"),
                                (*env)->NewStringUTF(env, "VM GC Events"));
  (*jvmti)->RunAgentThread(jvmti, t, gc_event_thread, NULL, JVMTI_THREAD_NORM_PRIORITY);
}

JNIEXPORT jobjectArray JNICALL
Java_bea_jmapi_GarbageCollectorImpl_initStrategies(JNIEnv *env, jobject self) {
  jclass sc = (*env)->FindClass(env, "bea/jmapi/GCStrategyImpl");
  jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "(Ljava/lang/String;ZZZZ)V");
  jobjectArray a = (*env)->NewObjectArray(env, COUNT(strategies),
      (*env)->FindClass(env, "com/bea/jvm/GarbageCollectionStrategy"), NULL);
  for (int i = 0; i < COUNT(strategies); i++) {
    (*env)->SetObjectArrayElement(env, a, i, (*env)->NewObject(env, sc, ctor,
        (*env)->NewStringUTF(env, strategies[i].name), strategies[i].generational,
        strategies[i].incremental, strategies[i].concurrent, strategies[i].parallel));
  }
  return a;
}

JNIEXPORT jobjectArray JNICALL
Java_bea_jmapi_GarbageCollectorImpl_initHeuristics(JNIEnv *env, jobject self) {
  jclass hc = (*env)->FindClass(env, "bea/jmapi/GCHeuristicImpl");
  jmethodID ctor = (*env)->GetMethodID(env, hc, "<init>", "(Ljava/lang/String;)V");
  jobjectArray a = (*env)->NewObjectArray(env, COUNT(heuristics),
      (*env)->FindClass(env, "com/bea/jvm/GarbageCollectionHeuristic"), NULL);
  for (int i = 0; i < COUNT(heuristics); i++) {
    (*env)->SetObjectArrayElement(env, a, i,
        (*env)->NewObject(env, hc, ctor, (*env)->NewStringUTF(env, heuristics[i])));
  }
  return a;
}

JNIEXPORT jint JNICALL
Java_bea_jmapi_GarbageCollectorImpl_getStrategy0(JNIEnv *env, jobject self) {
  return strategy;
}

JNIEXPORT jint JNICALL
Java_bea_jmapi_GarbageCollectorImpl_getHeuristic0(JNIEnv *env, jobject self) {
  return heuristic;
}

JNIEXPORT void JNICALL
Java_bea_jmapi_GarbageCollectorImpl_suggestGCStrategy(JNIEnv *env, jobject self, jint i) {
  suggested = i;
}

JNIEXPORT jboolean JNICALL
Java_bea_jmapi_GarbageCollectorImpl_hasCompaction(JNIEnv *env, jobject self) {
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_bea_jmapi_GarbageCollectorImpl_isSelfOptimizing(JNIEnv *env, jobject self) {
  return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_GarbageCollectorImpl_getTotalGarbageCollectionCount(JNIEnv *env, jobject self) {
  return gc_count;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_GarbageCollectorImpl_getLastGCStart(JNIEnv *env, jobject self) {
  return gc_last_start;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_GarbageCollectorImpl_getLastGCEnd(JNIEnv *env, jobject self) {
  return gc_last_end;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_GarbageCollectorImpl_getTotalGarbageCollectionTime(JNIEnv *env, jobject self) {
  return gc_total_ns / 1000000;
}

/* The nursery starts as a quarter of the heap. */
JNIEXPORT jlong JNICALL
Java_bea_jmapi_GarbageCollectorImpl_getNurserySize0(JNIEnv *env, jobject self) {
  if (nursery < 0) {
    nursery = runtime_long(env, "totalMemory") / 4;
  }
  return nursery;
}

JNIEXPORT void JNICALL
Java_bea_jmapi_GarbageCollectorImpl_setNurserySize0(JNIEnv *env, jobject self, jlong size) {
  nursery = size;
}

JNIEXPORT void JNICALL
Java_bea_jmapi_GarbageCollectorImpl_setPauseTimeTarget0(JNIEnv *env, jobject self, jlong target) {
  if (!strategies[strategy].concurrent) {
    throw_new(env, "java/lang/UnsupportedOperationException",
              "pause time targets need a concurrent strategy, not %s", strategies[strategy].name);
    return;
  }
  pause_target = target < MIN_PAUSE ? MIN_PAUSE : target > MAX_PAUSE ? MAX_PAUSE : target;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_GarbageCollectorImpl_getPauseTimeTarget(JNIEnv *env, jobject self) {
  return pause_target;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_GarbageCollectorImpl_getMinPauseTimeTarget(JNIEnv *env, jobject self) {
  return MIN_PAUSE;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_GarbageCollectorImpl_getMaxPauseTimeTarget(JNIEnv *env, jobject self) {
  return MAX_PAUSE;
}

JNIEXPORT void JNICALL
Java_bea_jmapi_GarbageCollectorImpl_addedFirstListener(JNIEnv *env, jobject self) {
  (*jvmti)->RawMonitorEnter(jvmti, gc_lock);
  if (gc_event_class == NULL) {
    gc_event_class = (*env)->NewGlobalRef(env,
        (*env)->FindClass(env, "com/bea/jvm/event/GarbageCollectionEvent"));
    gc_event_ctor = (*env)->GetMethodID(env, gc_event_class, "<init>", "(Ljava/lang/Object;JJ)V");
    gc_send_event = (*env)->GetMethodID(env, (*env)->FindClass(env, "bea/jmapi/ListenerComponent"),
                                        "sendEvent", "(Ljava/lang/Object;)V");
  }
  gc_listener = (*env)->NewGlobalRef(env, self);
  (*jvmti)->RawMonitorExit(jvmti, gc_lock);
}

JNIEXPORT void JNICALL
Java_bea_jmapi_GarbageCollectorImpl_removedLastListener(JNIEnv *env, jobject self) {
  (*jvmti)->RawMonitorEnter(jvmti, gc_lock);
  if (gc_listener != NULL) {
    (*env)->DeleteGlobalRef(env, gc_listener);
    gc_listener = NULL;
  }
  queue_head = queue_tail;
  (*jvmti)->RawMonitorExit(jvmti, gc_lock);
}

JNIEXPORT void JNICALL
Java_jrockit_ext_GCControl_fullGC(JNIEnv *env, jclass cls) {
  force_gc();
}

JNIEXPORT void JNICALL
Java_jrockit_ext_GCControl_forceGCToExit(JNIEnv *env, jclass cls, jboolean kill) {
  gc_deliver = 0;
  if (kill) {
    _exit(1);
  }
}

JNIEXPORT void JNICALL
Java_jrockit_vm_GC_triggGC(JNIEnv *env, jclass cls, jboolean full) {
  force_gc();
}

/* ---------------------------------------------------------------- memory system */

static jlong suggested_heap;
static jboolean heap_locked, exit_on_oom;

JNIEXPORT jlong JNICALL
Java_bea_jmapi_MemorySystemImpl_getMaxHeapSize(JNIEnv *env, jobject self) {
  return runtime_long(env, "maxMemory");
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_MemorySystemImpl_getTotalHeapSize(JNIEnv *env, jobject self) {
  return runtime_long(env, "totalMemory");
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_MemorySystemImpl_getUsedHeapSize(JNIEnv *env, jobject self) {
  return runtime_long(env, "totalMemory") - runtime_long(env, "freeMemory");
}

/* ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getInit() */
JNIEXPORT jlong JNICALL
Java_bea_jmapi_MemorySystemImpl_getInitialHeapSize(JNIEnv *env, jobject self) {
  jobject bean = call_static(env, "java/lang/management/ManagementFactory", "getMemoryMXBean",
                             "()Ljava/lang/management/MemoryMXBean;");
  jclass bc = (*env)->FindClass(env, "java/lang/management/MemoryMXBean");
  jobject usage = (*env)->CallObjectMethod(env, bean, (*env)->GetMethodID(env, bc,
      "getHeapMemoryUsage", "()Ljava/lang/management/MemoryUsage;"));
  jclass uc = (*env)->GetObjectClass(env, usage);
  return (*env)->CallLongMethod(env, usage, (*env)->GetMethodID(env, uc, "getInit", "()J"));
}

JNIEXPORT void JNICALL
Java_bea_jmapi_MemorySystemImpl_suggestHeapSize(JNIEnv *env, jobject self, jlong size) {
  suggested_heap = size;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_MemorySystemImpl_getSuggestedHeapSize(JNIEnv *env, jobject self) {
  return suggested_heap;
}

JNIEXPORT void JNICALL
Java_bea_jmapi_MemorySystemImpl_setHeapSizeLocked(JNIEnv *env, jobject self, jboolean b) {
  heap_locked = b;
}

JNIEXPORT jboolean JNICALL
Java_bea_jmapi_MemorySystemImpl_isHeapSizeLocked(JNIEnv *env, jobject self) {
  return heap_locked;
}

JNIEXPORT void JNICALL
Java_bea_jmapi_MemorySystemImpl_setExitOnOutOfMemory(JNIEnv *env, jobject self, jboolean b) {
  exit_on_oom = b;
}

JNIEXPORT jboolean JNICALL
Java_bea_jmapi_MemorySystemImpl_isExitOnOutOfMemory(JNIEnv *env, jobject self) {
  return exit_on_oom;
}

/* ---------------------------------------------------------------- operating system, network */

JNIEXPORT jlong JNICALL
Java_bea_jmapi_OperatingSystemImpl_getTotalVirtualMemory(JNIEnv *env, jobject self) {
  struct sysinfo si;
  sysinfo(&si);
  return ((jlong)si.totalram + si.totalswap) * si.mem_unit;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_OperatingSystemImpl_getUsedVirtualMemory(JNIEnv *env, jobject self) {
  struct sysinfo si;
  sysinfo(&si);
  return ((jlong)si.totalram + si.totalswap - si.freeram - si.freeswap) * si.mem_unit;
}

static jfieldID nic_mac, nic_mtu;

JNIEXPORT void JNICALL
Java_bea_jmapi_NICImpl_initIDs(JNIEnv *env, jclass cls) {
  nic_mac = (*env)->GetFieldID(env, cls, "mac", "Ljava/lang/String;");
  nic_mtu = (*env)->GetFieldID(env, cls, "mtu", "J");
}

JNIEXPORT void JNICALL
Java_bea_jmapi_NICImpl_init(JNIEnv *env, jobject self, jint index) {
  struct ifreq req;
  memset(&req, 0, sizeof req);
  if (index < 0 || if_indextoname(index, req.ifr_name) == NULL) {
    return;
  }
  int s = socket(AF_INET, SOCK_DGRAM, 0);
  if (s < 0) {
    return;
  }
  if (ioctl(s, SIOCGIFHWADDR, &req) == 0) {
    unsigned char *b = (unsigned char *)req.ifr_hwaddr.sa_data;
    char mac[18];
    snprintf(mac, sizeof mac, "%02x:%02x:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3], b[4], b[5]);
    (*env)->SetObjectField(env, self, nic_mac, (*env)->NewStringUTF(env, mac));
  }
  if (ioctl(s, SIOCGIFMTU, &req) == 0) {
    (*env)->SetLongField(env, self, nic_mtu, req.ifr_mtu);
  }
  close(s);
}

/* ---------------------------------------------------------------- code generation */

JNIEXPORT jobject JNICALL
Java_bea_jmapi_JVMImpl_getCodeGenerationStrategy(JNIEnv *env, jobject self) {
  jclass cc = (*env)->FindClass(env, "bea/jmapi/CGStrategyImpl");
  jmethodID ctor = (*env)->GetMethodID(env, cc, "<init>", "(Ljava/lang/String;IZ)V");
  jstring info = system_property(env, "java.vm.info");
  const char *s = info != NULL ? (*env)->GetStringUTFChars(env, info, NULL) : NULL;
  int interpreted = s != NULL && strstr(s, "interpreted mode") != NULL;
  if (s != NULL) {
    (*env)->ReleaseStringUTFChars(env, info, s);
  }
  if (interpreted) {
    return (*env)->NewObject(env, cc, ctor, (*env)->NewStringUTF(env,
        "Interpreter only: bytecodes are interpreted, no code is generated"), 0, JNI_FALSE);
  }
  return (*env)->NewObject(env, cc, ctor, (*env)->NewStringUTF(env,
      "Optimizing: hot methods are compiled to optimized machine code"), 1, JNI_TRUE);
}

/* ---------------------------------------------------------------- exception profiling */

typedef struct {
  jclass cls;
  jboolean single, composite;
  jlong count;   /* throws of exactly this class, while counting is on */
} exception_entry;

static exception_entry *exceptions;
static int exception_count, exception_capacity;
static pthread_mutex_t exception_mutex = PTHREAD_MUTEX_INITIALIZER;

/* With the mutex held: the entry of the class, added if asked. */
static int exception_find(JNIEnv *env, jclass cls, int add) {
  for (int i = 0; i < exception_count; i++) {
    if ((*env)->IsSameObject(env, exceptions[i].cls, cls)) {
      return i;
    }
  }
  if (!add) {
    return -1;
  }
  if (exception_count == exception_capacity) {
    exception_capacity = exception_capacity ? 2 * exception_capacity : 64;
    exceptions = realloc(exceptions, exception_capacity * sizeof *exceptions);
  }
  exception_entry e = { (*env)->NewGlobalRef(env, cls), 0, 0, 0 };
  exceptions[exception_count] = e;
  return exception_count++;
}

static void JNICALL on_exception(jvmtiEnv *env, JNIEnv *jni, jthread thread, jmethodID method,
                                 jlocation location, jobject exception, jmethodID catch_method,
                                 jlocation catch_location) {
  jclass cls = (*jni)->GetObjectClass(jni, exception);
  pthread_mutex_lock(&exception_mutex);
  exceptions[exception_find(jni, cls, 1)].count++;
  pthread_mutex_unlock(&exception_mutex);
  (*jni)->DeleteLocalRef(jni, cls);
}

JNIEXPORT void JNICALL
Java_bea_jmapi_ExceptionProfileImpl_checkAvailable(JNIEnv *env, jobject self) {
  if (!can_exceptions) {
    throw_new(env, "com/bea/jvm/NotAvailableException", "the VM cannot count exceptions");
  }
}

static jboolean set_exception_toggle(JNIEnv *env, jclass cls, int composite, jboolean on) {
  int any = 0;
  pthread_mutex_lock(&exception_mutex);
  int i = exception_find(env, cls, 1);
  if (composite) {
    exceptions[i].composite = on;
  } else {
    exceptions[i].single = on;
  }
  for (i = 0; i < exception_count; i++) {
    any |= exceptions[i].single || exceptions[i].composite;
  }
  pthread_mutex_unlock(&exception_mutex);
  (*jvmti)->SetEventNotificationMode(jvmti, any ? JVMTI_ENABLE : JVMTI_DISABLE,
                                     JVMTI_EVENT_EXCEPTION, NULL);
  return on;
}

JNIEXPORT jboolean JNICALL
Java_bea_jmapi_ExceptionProfileImpl_setSingleEnabled0(JNIEnv *env, jobject self, jclass t, jboolean b) {
  return set_exception_toggle(env, t, 0, b);
}

JNIEXPORT jboolean JNICALL
Java_bea_jmapi_ExceptionProfileImpl_setCompositeEnabled0(JNIEnv *env, jobject self, jclass t, jboolean b) {
  return set_exception_toggle(env, t, 1, b);
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_ExceptionProfileImpl_getSingleCount0(JNIEnv *env, jobject self, jclass t) {
  pthread_mutex_lock(&exception_mutex);
  int i = exception_find(env, t, 0);
  jlong n = i < 0 ? 0 : exceptions[i].count;
  pthread_mutex_unlock(&exception_mutex);
  return n;
}

/* Marks the entries thrown of t or its subclasses; returns how many. */
static int exception_matches(JNIEnv *env, jclass t, char *match) {
  int n = 0;
  for (int i = 0; i < exception_count; i++) {
    match[i] = exceptions[i].count > 0 && (*env)->IsAssignableFrom(env, exceptions[i].cls, t);
    n += match[i];
  }
  return n;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_ExceptionProfileImpl_getCompositeCount0(JNIEnv *env, jobject self, jclass t) {
  jlong n = 0;
  pthread_mutex_lock(&exception_mutex);
  char *match = malloc(exception_count + 1);
  exception_matches(env, t, match);
  for (int i = 0; i < exception_count; i++) {
    n += match[i] ? exceptions[i].count : 0;
  }
  free(match);
  pthread_mutex_unlock(&exception_mutex);
  return n;
}

/* { Class[], long[] }: each thrown class that is t or a subclass, with its count. */
JNIEXPORT jobjectArray JNICALL
Java_bea_jmapi_ExceptionProfileImpl_getSingleCounts0(JNIEnv *env, jobject self, jclass t) {
  pthread_mutex_lock(&exception_mutex);
  char *match = malloc(exception_count + 1);
  int n = exception_matches(env, t, match);
  jobjectArray classes = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Class"), NULL);
  jlongArray counts = (*env)->NewLongArray(env, n);
  for (int i = 0, j = 0; i < exception_count; i++) {
    if (match[i]) {
      (*env)->SetObjectArrayElement(env, classes, j, exceptions[i].cls);
      (*env)->SetLongArrayRegion(env, counts, j++, 1, &exceptions[i].count);
    }
  }
  free(match);
  pthread_mutex_unlock(&exception_mutex);
  jobjectArray result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/Object"), NULL);
  (*env)->SetObjectArrayElement(env, result, 0, classes);
  (*env)->SetObjectArrayElement(env, result, 1, counts);
  return result;
}

/* ---------------------------------------------------------------- method profiling */

#define MAX_METHODS 1024
#define MAX_DEPTH 512

typedef struct {
  jmethodID method;
  volatile jboolean count_on, time_on;
  jlong invocations, nanos;
} method_entry;

static method_entry methods[MAX_METHODS];
static volatile int method_count;
static pthread_mutex_t method_mutex = PTHREAD_MUTEX_INITIALIZER;

/* The entries of profiled methods that the thread is in, with their entry times. */
static __thread struct { int entry; jlong start; } frames[MAX_DEPTH];
static __thread int depth;

static int method_find(jmethodID m) {
  for (int i = 0; i < method_count; i++) {
    if (methods[i].method == m) {
      return i;
    }
  }
  return -1;
}

static void JNICALL on_method_entry(jvmtiEnv *env, JNIEnv *jni, jthread thread, jmethodID m) {
  int i = method_find(m);
  if (i < 0) {
    return;
  }
  if (methods[i].count_on) {
    __sync_fetch_and_add(&methods[i].invocations, 1);
  }
  if (methods[i].time_on && depth < MAX_DEPTH) {
    frames[depth].entry = i;
    frames[depth++].start = now_ns();
  }
}

static void JNICALL on_method_exit(jvmtiEnv *env, JNIEnv *jni, jthread thread, jmethodID m,
                                   jboolean by_exception, jvalue value) {
  if (depth > 0 && methods[frames[depth - 1].entry].method == m) {
    depth--;
    __sync_fetch_and_add(&methods[frames[depth].entry].nanos, now_ns() - frames[depth].start);
  }
}

static int method_entry_of(JNIEnv *env, jobject method) {
  jmethodID m = (*env)->FromReflectedMethod(env, method);
  pthread_mutex_lock(&method_mutex);
  int i = method_find(m);
  if (i < 0 && method_count < MAX_METHODS) {
    methods[method_count].method = m;
    __sync_synchronize();
    i = method_count++;
  }
  pthread_mutex_unlock(&method_mutex);
  if (i < 0) {
    throw_new(env, "com/bea/jvm/NotAvailableException", "too many profiled methods");
  }
  return i;
}

JNIEXPORT void JNICALL
Java_bea_jmapi_MethodProfileImpl_checkApplicable(JNIEnv *env, jobject self, jobject method) {
  jint mods = 0;
  (*jvmti)->GetMethodModifiers(jvmti, (*env)->FromReflectedMethod(env, method), &mods);
  if (mods & 0x0500) {   /* ACC_NATIVE | ACC_ABSTRACT */
    jclass mc = (*env)->GetObjectClass(env, method);
    jstring s = (*env)->CallObjectMethod(env, method,
        (*env)->GetMethodID(env, mc, "toString", "()Ljava/lang/String;"));
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    throw_new(env, "com/bea/jvm/UnapplicableMethodException", "native or abstract: %s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
  } else if (!can_methods) {
    throw_new(env, "com/bea/jvm/NotAvailableException", "the VM cannot profile methods");
  }
}

static jboolean set_method_toggle(JNIEnv *env, jobject method, int timing, jboolean on) {
  int i = method_entry_of(env, method), any = 0;
  if (i < 0) {
    return JNI_FALSE;
  }
  pthread_mutex_lock(&method_mutex);
  if (timing) {
    methods[i].time_on = on;
  } else {
    methods[i].count_on = on;
  }
  for (i = 0; i < method_count; i++) {
    any |= methods[i].count_on || methods[i].time_on;
  }
  pthread_mutex_unlock(&method_mutex);
  jvmtiEventMode mode = any ? JVMTI_ENABLE : JVMTI_DISABLE;
  (*jvmti)->SetEventNotificationMode(jvmti, mode, JVMTI_EVENT_METHOD_ENTRY, NULL);
  (*jvmti)->SetEventNotificationMode(jvmti, mode, JVMTI_EVENT_METHOD_EXIT, NULL);
  return on;
}

JNIEXPORT jboolean JNICALL
Java_bea_jmapi_MethodProfileImpl_setInvocationCountEnabled0(JNIEnv *env, jobject self, jobject m, jboolean b) {
  return set_method_toggle(env, m, 0, b);
}

JNIEXPORT jboolean JNICALL
Java_bea_jmapi_MethodProfileImpl_setTimingEnabled0(JNIEnv *env, jobject self, jobject m, jboolean b) {
  return set_method_toggle(env, m, 1, b);
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_MethodProfileImpl_getInvocations0(JNIEnv *env, jobject self, jobject m) {
  int i = method_entry_of(env, m);
  return i < 0 ? 0 : methods[i].invocations;
}

JNIEXPORT jlong JNICALL
Java_bea_jmapi_MethodProfileImpl_getTiming0(JNIEnv *env, jobject self, jobject m) {
  int i = method_entry_of(env, m);
  return i < 0 ? 0 : methods[i].nanos;
}

/* ---------------------------------------------------------------- class library */

JNIEXPORT jobjectArray JNICALL
Java_bea_jmapi_ClassLibraryImpl_getAllClasses0(JNIEnv *env, jclass cls, jstring name) {
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  size_t len = strlen(n);
  char *want = malloc(len + 3);
  /* the signature of that binary name: an array's name is its signature but for '.' */
  snprintf(want, len + 3, n[0] == '[' ? "%s" : "L%s;", n);
  (*env)->ReleaseStringUTFChars(env, name, n);
  for (char *p = want; *p; p++) {
    if (*p == '.') {
      *p = '/';
    }
  }
  jint count = 0, found = 0;
  jclass *classes = NULL;
  (*jvmti)->GetLoadedClasses(jvmti, &count, &classes);
  for (int i = 0; i < count; i++) {
    char *sig = NULL;
    if ((*jvmti)->GetClassSignature(jvmti, classes[i], &sig, NULL) == JVMTI_ERROR_NONE
        && strcmp(sig, want) == 0) {
      classes[found++] = classes[i];
    } else {
      (*env)->DeleteLocalRef(env, classes[i]);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *)sig);
  }
  free(want);
  jobjectArray result = (*env)->NewObjectArray(env, found, (*env)->FindClass(env, "java/lang/Class"), NULL);
  for (int i = 0; i < found; i++) {
    (*env)->SetObjectArrayElement(env, result, i, classes[i]);
  }
  (*jvmti)->Deallocate(jvmti, (unsigned char *)classes);
  return result;
}

/* ---------------------------------------------------------------- diagnostic commands */

typedef struct {
  char *text;
  size_t length, capacity;
} buffer;

static void append(buffer *b, const char *fmt, ...) {
  va_list ap;
  va_start(ap, fmt);
  int n = vsnprintf(NULL, 0, fmt, ap);
  va_end(ap);
  if (b->length + n + 1 > b->capacity) {
    b->capacity = 2 * (b->length + n + 1);
    b->text = realloc(b->text, b->capacity);
  }
  va_start(ap, fmt);
  vsnprintf(b->text + b->length, n + 1, fmt, ap);
  va_end(ap);
  b->length += n;
}

typedef struct {
  const char *name, *description;
  char type;              /* I, J, D, Z or L */
  jboolean required;
  const char *def;        /* the default, or NULL */
} parameter;

typedef struct command command;
struct command {
  const char *name, *description;
  int hidden;
  const parameter *params;
  int param_count;
  /* values: one a parameter, its default where the line gives none; arg: a bare word, or NULL */
  void (*run)(JNIEnv *env, const command *c, char **values, const char *arg, buffer *out);
};

static void run_help(JNIEnv *, const command *, char **, const char *, buffer *);
static void run_systemgc(JNIEnv *, const command *, char **, const char *, buffer *);
static void run_memleakserver(JNIEnv *, const command *, char **, const char *, buffer *);
static void run_print_properties(JNIEnv *, const command *, char **, const char *, buffer *);

static const parameter systemgc_params[] = {
  { "full", "whether the collection takes the whole heap", 'Z', 0, "false" },
};

#define STR(x) #x
#define XSTR(x) STR(x)

static const parameter memleak_params[] = {
  { "action", "start or stop", 'L', 1, NULL },
  { "force", "whether a running server is stopped first", 'Z', 0, "false" },
  { "version", "the protocol version", 'I', 0, XSTR(MEMLEAK_VERSION) },
  { "port", "the TCP port, 0 for a free one", 'I', 0, "0" },
};

static const command commands[] = {
  { "help", "Lists the commands, or describes the one named.", 0, NULL, 0, run_help },
  { "runsystemgc", "Runs a garbage collection now.", 0,
    systemgc_params, COUNT(systemgc_params), run_systemgc },
  { "memleakserver", "Starts or stops the memory leak server on the loopback address.", 0,
    memleak_params, COUNT(memleak_params), run_memleakserver },
  { "print_properties", "Prints the system properties of the VM.", 1, NULL, 0, run_print_properties },
};

static const command *command_named(const char *name) {
  for (int i = 0; i < COUNT(commands); i++) {
    if (strcmp(commands[i].name, name) == 0) {
      return &commands[i];
    }
  }
  return NULL;
}

static const char *type_name(char type) {
  switch (type) {
    case 'I': return "int";
    case 'J': return "long";
    case 'D': return "double";
    case 'Z': return "boolean";
    default: return "string";
  }
}

static int valid_value(char type, const char *v) {
  char *end;
  switch (type) {
    case 'I': errno = 0; long l = strtol(v, &end, 10);
              return *v && !*end && !errno && l >= -2147483648L && l <= 2147483647L;
    case 'J': errno = 0; strtoll(v, &end, 10); return *v && !*end && !errno;
    case 'D': strtod(v, &end); return *v && !*end;
    case 'Z': return strcmp(v, "true") == 0 || strcmp(v, "false") == 0;
    default: return 1;
  }
}

/* Parses a command line in place: "name key=value key=\"a value\" ...". */
static const command *parse(JNIEnv *env, char *line, char **values, char **arg) {
  char *p = line + strspn(line, " ");
  char *name = p;
  p += strcspn(p, " ");
  if (*p) {
    *p++ = '\0';
  }
  const command *c = command_named(name);
  if (c == NULL) {
    throw_new(env, "java/lang/IllegalArgumentException", "Unknown command: %s", name);
    return NULL;
  }
  for (int i = 0; i < c->param_count; i++) {
    values[i] = NULL;
  }
  *arg = NULL;
  for (;;) {
    p += strspn(p, " ");
    if (!*p) {
      break;
    }
    char *token = p, *value = NULL;
    p += strcspn(p, " =");
    if (*p == '=') {
      *p++ = '\0';
      if (*p == '"') {
        value = ++p;
        p += strcspn(p, "\"");
      } else {
        value = p;
        p += strcspn(p, " ");
      }
    }
    if (*p) {
      *p++ = '\0';
    }
    if (value == NULL) {
      if (c->run != run_help || *arg != NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "Unexpected argument for %s: %s", c->name, token);
        return NULL;
      }
      *arg = token;
      continue;
    }
    int i = 0;
    while (i < c->param_count && strcmp(c->params[i].name, token) != 0) {
      i++;
    }
    if (i == c->param_count) {
      throw_new(env, "java/lang/IllegalArgumentException", "Unknown parameter for %s: %s", c->name, token);
      return NULL;
    }
    if (!valid_value(c->params[i].type, value)) {
      throw_new(env, "java/lang/IllegalArgumentException", "Parameter %s of %s takes a %s, not: %s",
                token, c->name, type_name(c->params[i].type), value);
      return NULL;
    }
    values[i] = value;
  }
  for (int i = 0; i < c->param_count; i++) {
    if (values[i] == NULL && c->params[i].required) {
      throw_new(env, "java/lang/IllegalArgumentException", "Missing parameter for %s: %s", c->name, c->params[i].name);
      return NULL;
    }
    if (values[i] == NULL) {
      values[i] = (char *)c->params[i].def;
    }
  }
  return c;
}

static void run_help(JNIEnv *env, const command *c, char **values, const char *arg, buffer *out) {
  if (arg == NULL) {
    for (int i = 0; i < COUNT(commands); i++) {
      if (!commands[i].hidden) {
        append(out, "%-16s %s\n", commands[i].name, commands[i].description);
      }
    }
    return;
  }
  const command *d = command_named(arg);
  if (d == NULL) {
    throw_new(env, "java/lang/IllegalArgumentException", "Unknown command: %s", arg);
    return;
  }
  append(out, "%s: %s\n", d->name, d->description);
  for (int i = 0; i < d->param_count; i++) {
    const parameter *p = &d->params[i];
    append(out, "\t%s - (%s%s%s) %s%s\n", p->name, type_name(p->type), p->def ? ", " : "",
           p->def ? p->def : "", p->description, p->required ? " (required)" : "");
  }
}

static void run_systemgc(JNIEnv *env, const command *c, char **values, const char *arg, buffer *out) {
  force_gc();
  append(out, strcmp(values[0], "true") == 0 ? "Full garbage collection done.\n"
                                              : "Garbage collection done.\n");
}

static int memleak_fd = -1;

static void run_memleakserver(JNIEnv *env, const command *c, char **values, const char *arg, buffer *out) {
  const char *action = values[0];
  int force = strcmp(values[1], "true") == 0, version = atoi(values[2]), port = atoi(values[3]);
  if (strcmp(action, "stop") == 0) {
    if (memleak_fd >= 0) {
      close(memleak_fd);
      memleak_fd = -1;
    }
    *memleak_port = 0;
    append(out, "Memleak server stopped.\n");
    return;
  }
  if (strcmp(action, "start") != 0) {
    throw_new(env, "java/lang/IllegalArgumentException", "action is start or stop, not: %s", action);
    return;
  }
  if (version != MEMLEAK_VERSION) {
    throw_new(env, "java/lang/IllegalArgumentException", "Unsupported protocol version: %d", version);
    return;
  }
  if (port < 0 || port > 65535) {
    throw_new(env, "java/lang/IllegalArgumentException", "Bad port: %d", port);
    return;
  }
  if (memleak_fd >= 0 && !force) {
    throw_new(env, "java/lang/IllegalStateException", "A memleak server is running on port %d",
              (int)*memleak_port);
    return;
  }
  if (memleak_fd >= 0) {
    close(memleak_fd);
    memleak_fd = -1;
    *memleak_port = 0;
  }
  struct sockaddr_in addr;
  socklen_t length = sizeof addr;
  memset(&addr, 0, sizeof addr);
  addr.sin_family = AF_INET;
  addr.sin_port = htons(port);
  addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
  int one = 1, fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
  setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
  if (bind(fd, (struct sockaddr *)&addr, sizeof addr) < 0 || listen(fd, 16) < 0) {
    jclass bc = (*env)->FindClass(env, "java/net/BindException");
    jobject cause = (*env)->NewObject(env, bc, (*env)->GetMethodID(env, bc, "<init>", "(Ljava/lang/String;)V"),
                                      (*env)->NewStringUTF(env, strerror(errno)));
    jclass rc = (*env)->FindClass(env, "java/lang/RuntimeException");
    (*env)->Throw(env, (*env)->NewObject(env, rc,
        (*env)->GetMethodID(env, rc, "<init>", "(Ljava/lang/String;Ljava/lang/Throwable;)V"),
        (*env)->NewStringUTF(env, "Could not start the memleak server"), cause));
    close(fd);
    return;
  }
  getsockname(fd, (struct sockaddr *)&addr, &length);
  memleak_fd = fd;
  *memleak_port = ntohs(addr.sin_port);
  append(out, "Memleak server started on port %d.\n", ntohs(addr.sin_port));
}

static void run_print_properties(JNIEnv *env, const command *c, char **values, const char *arg, buffer *out) {
  jobject props = call_static(env, "java/lang/System", "getProperties", "()Ljava/util/Properties;");
  jclass pc = (*env)->GetObjectClass(env, props);
  jmethodID get = (*env)->GetMethodID(env, pc, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  jobject keys = (*env)->CallObjectMethod(env, props,
      (*env)->GetMethodID(env, pc, "stringPropertyNames", "()Ljava/util/Set;"));
  jobjectArray array = (*env)->CallObjectMethod(env, keys, (*env)->GetMethodID(env,
      (*env)->FindClass(env, "java/util/Set"), "toArray", "()[Ljava/lang/Object;"));
  for (int i = 0, n = (*env)->GetArrayLength(env, array); i < n; i++) {
    jstring key = (*env)->GetObjectArrayElement(env, array, i);
    jstring value = (*env)->CallObjectMethod(env, props, get, key);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    append(out, "%s=%s\n", k, v ? v : "");
    (*env)->ReleaseStringUTFChars(env, key, k);
    if (v) {
      (*env)->ReleaseStringUTFChars(env, value, v);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, value);
  }
}

static const command *known_command(JNIEnv *env, jstring name) {
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  const command *c = command_named(n);
  if (c == NULL) {
    throw_new(env, "com/bea/jvm/NotAvailableException", "%s", n);
  }
  (*env)->ReleaseStringUTFChars(env, name, n);
  return c;
}

JNIEXPORT jobjectArray JNICALL
Java_bea_jmapi_DiagnosticCommandImpl_getAvailableCommandNames(JNIEnv *env, jobject self) {
  const char *names[COUNT(commands)];
  int n = 0;
  for (int i = 0; i < COUNT(commands); i++) {
    if (!commands[i].hidden) {
      names[n++] = commands[i].name;
    }
  }
  return string_array(env, names, n);
}

JNIEXPORT jstring JNICALL
Java_bea_jmapi_DiagnosticCommandImpl_getDescription(JNIEnv *env, jobject self, jstring name) {
  const command *c = known_command(env, name);
  return c != NULL ? (*env)->NewStringUTF(env, c->description) : NULL;
}

JNIEXPORT jobject JNICALL
Java_bea_jmapi_DiagnosticCommandImpl_getParameters(JNIEnv *env, jobject self, jstring name) {
  const command *c = known_command(env, name);
  if (c == NULL) {
    return NULL;
  }
  jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
  jobject list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
  jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
  jclass pc = (*env)->FindClass(env, "com/bea/jvm/DiagnosticCommand$Parameter");
  jmethodID ctor = (*env)->GetMethodID(env, pc, "<init>",
      "(Ljava/lang/String;Ljava/lang/String;IZLjava/lang/Object;)V");
  for (int i = 0; i < c->param_count; i++) {
    const parameter *p = &c->params[i];
    jobject def = NULL;
    if (p->def != NULL) {
      const char *boxes[][2] = { { "I", "java/lang/Integer" }, { "J", "java/lang/Long" },
                                 { "D", "java/lang/Double" }, { "Z", "java/lang/Boolean" } };
      def = (*env)->NewStringUTF(env, p->def);
      for (int b = 0; b < COUNT(boxes); b++) {
        if (boxes[b][0][0] == p->type) {
          char sig[64];
          snprintf(sig, sizeof sig, "(Ljava/lang/String;)L%s;", boxes[b][1]);
          jclass bc = (*env)->FindClass(env, boxes[b][1]);
          def = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "valueOf", sig), def);
        }
      }
    }
    jobject param = (*env)->NewObject(env, pc, ctor, (*env)->NewStringUTF(env, p->name),
        (*env)->NewStringUTF(env, p->description), (jint)p->type, p->required, def);
    (*env)->CallBooleanMethod(env, list, add, param);
  }
  return list;
}

JNIEXPORT void JNICALL
Java_bea_jmapi_DiagnosticCommandImpl_execute(JNIEnv *env, jobject self, jstring command_line, jobject os) {
  const char *s = (*env)->GetStringUTFChars(env, command_line, NULL);
  char *line = strdup(s);
  (*env)->ReleaseStringUTFChars(env, command_line, s);
  char *values[8], *arg;
  buffer out = { NULL, 0, 0 };
  const command *c = parse(env, line, values, &arg);
  if (c != NULL) {
    append(&out, "%s", "");
    c->run(env, c, values, arg, &out);
  }
  free(line);
  if (!(*env)->ExceptionCheck(env)) {
    /* os.write(text.getBytes(getDefaultEncoding())) */
    jstring text = (*env)->NewStringUTF(env, out.text);
    jclass dc = (*env)->FindClass(env, "com/bea/jvm/DiagnosticCommand");
    jobject encoding = (*env)->CallObjectMethod(env, self,
        (*env)->GetMethodID(env, dc, "getDefaultEncoding", "()Ljava/lang/String;"));
    jbyteArray bytes = (*env)->CallObjectMethod(env, text, (*env)->GetMethodID(env,
        (*env)->FindClass(env, "java/lang/String"), "getBytes", "(Ljava/lang/String;)[B"), encoding);
    if (!(*env)->ExceptionCheck(env)) {
      (*env)->CallVoidMethod(env, os, (*env)->GetMethodID(env,
          (*env)->FindClass(env, "java/io/OutputStream"), "write", "([B)V"), bytes);
    }
  }
  free(out.text);
}

/* The VM's standard output is System.out here. */
JNIEXPORT void JNICALL
Java_bea_jmapi_DiagnosticCommandImpl_executeDefault(JNIEnv *env, jobject self, jstring command_line) {
  jclass sc = (*env)->FindClass(env, "java/lang/System");
  jobject out = (*env)->GetStaticObjectField(env, sc,
      (*env)->GetStaticFieldID(env, sc, "out", "Ljava/io/PrintStream;"));
  Java_bea_jmapi_DiagnosticCommandImpl_execute(env, self, command_line, out);
  if (!(*env)->ExceptionCheck(env)) {
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env,
        (*env)->FindClass(env, "java/io/PrintStream"), "flush", "()V"));
  }
}

/* ---------------------------------------------------------------- pinning, file and socket I/O */

#define MAX_PINS 64
static __thread jobject pins[MAX_PINS];
static __thread int pin_count;

JNIEXPORT void JNICALL
Java_jrockit_vm_Threads_pinObject(JNIEnv *env, jclass cls, jobject obj) {
  if (pin_count < MAX_PINS) {
    pins[pin_count] = (*env)->NewGlobalRef(env, obj);
  }
  pin_count++;
}

JNIEXPORT void JNICALL
Java_jrockit_vm_Threads_unpinLastObject(JNIEnv *env, jclass cls) {
  if (pin_count > 0 && --pin_count < MAX_PINS && pins[pin_count] != NULL) {
    (*env)->DeleteGlobalRef(env, pins[pin_count]);
  }
}

static int fd_of(JNIEnv *env, jobject fdo) {
  jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
  return fdo != NULL ? (*env)->GetIntField(env, fdo, (*env)->GetFieldID(env, c, "fd", "I")) : -1;
}

/* Reads at most length bytes into buffer[offset..]; -1 at end of stream. */
static jint read_into(JNIEnv *env, int fd, jbyteArray buffer, jint offset, jint length,
                      const char *exception) {
  char *tmp = malloc(length);
  ssize_t n;
  do {
    n = read(fd, tmp, length);
  } while (n < 0 && errno == EINTR);
  if (n < 0) {
    throw_new(env, exception, "%s", strerror(errno));
  } else if (n > 0) {
    (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *)tmp);
  }
  free(tmp);
  return n == 0 ? -1 : (jint)n;
}

/* Writes all of buffer[offset..offset+length]; 0, or -1 with the exception thrown. */
static int write_from(JNIEnv *env, int fd, jbyteArray buffer, jint offset, jint length,
                      const char *exception) {
  char *tmp = malloc(length);
  (*env)->GetByteArrayRegion(env, buffer, offset, length, (jbyte *)tmp);
  for (jint done = 0; done < length && !(*env)->ExceptionCheck(env); ) {
    ssize_t n = send(fd, tmp + done, length - done, MSG_NOSIGNAL);
    if (n < 0 && errno == ENOTSOCK) {
      n = write(fd, tmp + done, length - done);
    }
    if (n >= 0) {
      done += n;
    } else if (errno == EAGAIN) {
      struct pollfd p = { fd, POLLOUT, 0 };
      poll(&p, 1, -1);
    } else if (errno != EINTR) {
      throw_new(env, exception, "%s", strerror(errno));
    }
  }
  free(tmp);
  return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL
Java_jrockit_io_FileNativeIO_readBytesPinned(JNIEnv *env, jclass cls, jobject fdo, jbyteArray buffer,
                                            jint offset, jint length) {
  int fd = fd_of(env, fdo);
  if (fd < 0) {
    throw_new(env, "java/io/IOException", "Stream Closed");
    return -1;
  }
  return read_into(env, fd, buffer, offset, length, "java/io/IOException");
}

JNIEXPORT void JNICALL
Java_jrockit_io_FileNativeIO_writeBytesPinned(JNIEnv *env, jclass cls, jobject fdo, jbyteArray bytes,
                                             jint offset, jint length, jboolean flush) {
  int fd = fd_of(env, fdo);
  if (fd < 0) {
    throw_new(env, "java/io/IOException", "Stream Closed");
  } else if (write_from(env, fd, bytes, offset, length, "java/io/IOException") == 0
             && flush && fsync(fd) < 0 && errno != EINVAL) {
    throw_new(env, "java/io/IOException", "%s", strerror(errno));
  }
}

JNIEXPORT jint JNICALL
Java_jrockit_net_SocketNativeIO_readBytesPinned(JNIEnv *env, jclass cls, jobject fdo, jbyteArray buffer,
                                               jint offset, jint length, jint timeout) {
  int fd = fd_of(env, fdo);
  if (fd < 0) {
    throw_new(env, "java/net/SocketException", "Socket closed");
    return -1;
  }
  struct pollfd p = { fd, POLLIN, 0 };
  int r;
  do {
    r = poll(&p, 1, timeout > 0 ? timeout : -1);
  } while (r < 0 && errno == EINTR);
  if (r == 0) {
    throw_new(env, "java/net/SocketTimeoutException", "Read timed out");
    return -1;
  }
  if (r < 0) {
    throw_new(env, "java/net/SocketException", "%s", strerror(errno));
    return -1;
  }
  return read_into(env, fd, buffer, offset, length, "java/net/SocketException");
}

JNIEXPORT void JNICALL
Java_jrockit_net_SocketNativeIO_writeBytesPinned(JNIEnv *env, jclass cls, jobject fdo, jbyteArray buffer,
                                                jint offset, jint length) {
  int fd = fd_of(env, fdo);
  if (fd < 0) {
    throw_new(env, "java/net/SocketException", "Socket closed");
    return;
  }
  write_from(env, fd, buffer, offset, length, "java/net/SocketException");
}

/* ---------------------------------------------------------------- finalization */

/*
 * Each registered object gets a java.lang.ref.FinalReference on the VM's own queue: the JDK's
 * collector and reference handler put it there once nothing else holds the object. The
 * registrations are the references that are not yet handed out.
 */
static jobject final_queue;
static jclass final_reference;
static jmethodID final_ctor, queue_poll, queue_remove;
static jfieldID referent;
static jobject *registrations;
static int registration_count, registration_capacity;
static pthread_mutex_t final_mutex = PTHREAD_MUTEX_INITIALIZER;

static void final_init(JNIEnv *env) {
  pthread_mutex_lock(&final_mutex);
  if (final_queue == NULL) {
    jclass qc = (*env)->FindClass(env, "java/lang/ref/ReferenceQueue");
    queue_poll = (*env)->GetMethodID(env, qc, "poll", "()Ljava/lang/ref/Reference;");
    queue_remove = (*env)->GetMethodID(env, qc, "remove", "()Ljava/lang/ref/Reference;");
    final_reference = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/ref/FinalReference"));
    final_ctor = (*env)->GetMethodID(env, final_reference, "<init>",
                                     "(Ljava/lang/Object;Ljava/lang/ref/ReferenceQueue;)V");
    referent = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/lang/ref/Reference"),
                                  "referent", "Ljava/lang/Object;");
    final_queue = (*env)->NewGlobalRef(env,
        (*env)->NewObject(env, qc, (*env)->GetMethodID(env, qc, "<init>", "()V")));
  }
  pthread_mutex_unlock(&final_mutex);
}

/* Hands out the object of a registration, or NULL if it was handed out before. */
static jobject take(JNIEnv *env, jobject reference) {
  int found = 0;
  pthread_mutex_lock(&final_mutex);
  for (int i = 0; i < registration_count && !found; i++) {
    if ((*env)->IsSameObject(env, registrations[i], reference)) {
      (*env)->DeleteGlobalRef(env, registrations[i]);
      registrations[i] = registrations[--registration_count];
      found = 1;
    }
  }
  pthread_mutex_unlock(&final_mutex);
  if (!found) {
    return NULL;
  }
  jobject obj = (*env)->GetObjectField(env, reference, referent);
  (*env)->SetObjectField(env, reference, referent, NULL);
  return obj;
}

JNIEXPORT void JNICALL
Java_jrockit_memory_Finalizer_register(JNIEnv *env, jclass cls, jobject obj) {
  final_init(env);
  jobject ref = (*env)->NewObject(env, final_reference, final_ctor, obj, final_queue);
  if (ref == NULL) {
    return;
  }
  pthread_mutex_lock(&final_mutex);
  if (registration_count == registration_capacity) {
    registration_capacity = registration_capacity ? 2 * registration_capacity : 64;
    registrations = realloc(registrations, registration_capacity * sizeof *registrations);
  }
  registrations[registration_count++] = (*env)->NewGlobalRef(env, ref);
  pthread_mutex_unlock(&final_mutex);
}

JNIEXPORT jobject JNICALL
Java_jrockit_memory_Finalizer_getPendingFinalizee(JNIEnv *env, jclass cls, jboolean from_gc) {
  final_init(env);
  for (;;) {
    jobject ref = (*env)->CallObjectMethod(env, final_queue, queue_poll);
    if (ref == NULL) {
      return NULL;
    }
    jobject obj = take(env, ref);
    if (obj != NULL) {
      return obj;
    }
  }
}

JNIEXPORT jint JNICALL
Java_jrockit_memory_Finalizer_getFinalizeeVectorSize(JNIEnv *env, jclass cls) {
  return 16;
}

JNIEXPORT jint JNICALL
Java_jrockit_memory_Finalizer_waitForFinalizees(JNIEnv *env, jclass cls, jobjectArray finalizees) {
  final_init(env);
  jint n = 0, size = (*env)->GetArrayLength(env, finalizees);
  while (n < size) {
    jobject ref = (*env)->CallObjectMethod(env, final_queue, n == 0 ? queue_remove : queue_poll);
    if ((*env)->ExceptionCheck(env)) {
      (*env)->ExceptionClear(env);
      return n;
    }
    if (ref == NULL) {
      break;
    }
    jobject obj = take(env, ref);
    if (obj != NULL) {
      (*env)->SetObjectArrayElement(env, finalizees, n++, obj);
    }
    (*env)->DeleteLocalRef(env, ref);
  }
  return n;
}

JNIEXPORT jobject JNICALL
Java_jrockit_memory_Finalizer_getUnfinalizedFinalizee(JNIEnv *env, jclass cls) {
  for (;;) {
    pthread_mutex_lock(&final_mutex);
    jobject ref = registration_count > 0
        ? (*env)->NewLocalRef(env, registrations[registration_count - 1]) : NULL;
    pthread_mutex_unlock(&final_mutex);
    if (ref == NULL) {
      return NULL;
    }
    jobject obj = take(env, ref);
    if (obj != NULL) {
      return obj;
    }
  }
}

JNIEXPORT void JNICALL
Java_jrockit_memory_Finalizer_runFinalizer(JNIEnv *env, jclass cls, jobject obj) {
  jclass oc = (*env)->FindClass(env, "java/lang/Object");
  (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, oc, "finalize", "()V"));
}

/* ---------------------------------------------------------------- start */

static void JNICALL on_vm_init(jvmtiEnv *env, JNIEnv *jni, jthread thread) {
  create_counters(jni);
  start_gc_event_thread(jni);
}

static int add_capabilities(void (*set)(jvmtiCapabilities *)) {
  jvmtiCapabilities caps;
  memset(&caps, 0, sizeof caps);
  set(&caps);
  return (*jvmti)->AddCapabilities(jvmti, &caps) == JVMTI_ERROR_NONE;
}

static void gc_caps(jvmtiCapabilities *c) { c->can_generate_garbage_collection_events = 1; }
static void exception_caps(jvmtiCapabilities *c) { c->can_generate_exception_events = 1; }
static void method_caps(jvmtiCapabilities *c) {
  c->can_generate_method_entry_events = 1;
  c->can_generate_method_exit_events = 1;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
  if ((*vm)->GetEnv(vm, (void **)&jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
    return JNI_ERR;
  }
  int can_gc = add_capabilities(gc_caps);
  can_exceptions = add_capabilities(exception_caps);
  can_methods = add_capabilities(method_caps);
  jvmtiEventCallbacks callbacks;
  memset(&callbacks, 0, sizeof callbacks);
  callbacks.VMInit = on_vm_init;
  callbacks.GarbageCollectionStart = on_gc_start;
  callbacks.GarbageCollectionFinish = on_gc_finish;
  callbacks.Exception = on_exception;
  callbacks.MethodEntry = on_method_entry;
  callbacks.MethodExit = on_method_exit;
  (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks);
  (*jvmti)->CreateRawMonitor(jvmti, "gc", &gc_lock);
  for (int i = 0; i < COUNT(log_modules); i++) {
    verbosity[i] = log_modules[i].level;
  }
  (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
  if (can_gc) {
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_GARBAGE_COLLECTION_START, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_GARBAGE_COLLECTION_FINISH, NULL);
  }
  return JNI_OK;
}
