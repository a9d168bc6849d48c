/*
 * libbreakpad: the native side of com.ralbelio.crashreport.GCrashReportInterface.
 *
 * It keeps the crash report settings (dump dir, app version, user id, application state, flags)
 * and the report address of the submit data config ("crash_report_url"). Reports are plain text:
 * "key: value" header lines, a blank line, then the content. Java crashes and the exceptions the
 * game reports are written into the dump dir and posted to the report address. A fatal signal
 * while the handler is installed leaves a native crash report in the dump dir; the next time the
 * handler is installed, the reports waiting there are posted and the accepted ones deleted.
 *
 * The JVM (or ART) handles some of these signals itself, such as implicit null checks, so a
 * signal goes first to the handler that was installed before ours. Only when that handler does
 * not return, and the runtime aborts instead, is the original signal reported, from SIGABRT.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FIELD_SIZE 512
#define REPORT_HEADER_SIZE 4096

static pthread_mutex_t settings_lock = PTHREAD_MUTEX_INITIALIZER;
/* Held while waiting reports are posted, so that no report is posted twice. */
static pthread_mutex_t posting_lock = PTHREAD_MUTEX_INITIALIZER;
static char dump_dir[FIELD_SIZE];
static char app_version[FIELD_SIZE];
static char user_id[FIELD_SIZE];
static char app_state[FIELD_SIZE];
static char report_host[FIELD_SIZE];
static char report_port[16];
static char report_path[FIELD_SIZE];
static int log_on = 0;
/* Kept as given; no key is configured, so reports are written in plain text. */
static int encrypt_on = 0;
static int report_count = 0;

static const int fatal_signals[] = {SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT};
#define FATAL_SIGNAL_COUNT (int) (sizeof(fatal_signals) / sizeof(fatal_signals[0]))
static struct sigaction previous_actions[FATAL_SIGNAL_COUNT];
static volatile sig_atomic_t handler_installed = 0;
/* The signal that is being passed to the previous handler, 0 when none, and its address. */
static volatile sig_atomic_t pending_signal = 0;
static void *volatile pending_address = NULL;

static void log_message(const char *message) {
    if (log_on) {
        fprintf(stderr, "breakpad: %s\n", message);
    }
}

static void copy_jstring(JNIEnv *env, jstring value, char *field) {
    pthread_mutex_lock(&settings_lock);
    field[0] = '\0';
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        strncpy(field, chars, FIELD_SIZE - 1);
        field[FIELD_SIZE - 1] = '\0';
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    pthread_mutex_unlock(&settings_lock);
}

static long long now_millis(void) {
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    return (long long) now.tv_sec * 1000 + now.tv_nsec / 1000000;
}

/* Async-signal-safe helpers for the signal handler. */
static size_t append(char *buffer, size_t used, size_t size, const char *text) {
    while (*text != '\0' && used + 1 < size) {
        buffer[used++] = *text++;
    }
    buffer[used] = '\0';
    return used;
}

static size_t append_number(char *buffer, size_t used, size_t size, long long number) {
    char digits[24];
    int count = 0;
    unsigned long long value = number < 0 ? (unsigned long long) -number : (unsigned long long) number;
    do {
        digits[count++] = (char) ('0' + value % 10);
        value /= 10;
    } while (value > 0);
    if (number < 0) {
        used = append(buffer, used, size, "-");
    }
    while (count > 0 && used + 1 < size) {
        buffer[used++] = digits[--count];
    }
    buffer[used] = '\0';
    return used;
}

static void write_all(int fd, const char *data, size_t length) {
    while (length > 0) {
        ssize_t written = write(fd, data, length);
        if (written <= 0) {
            return;
        }
        data += written;
        length -= (size_t) written;
    }
}

/* The header of a report, and the path of its file in the dump dir ("" without a dump dir). */
static size_t build_header(char *header, const char *type, long long millis, int handler, char *path) {
    size_t used = 0;
    size_t path_used = 0;
    int number = ++report_count;
    header[0] = '\0';
    path[0] = '\0';
    used = append(header, used, REPORT_HEADER_SIZE, "type: ");
    used = append(header, used, REPORT_HEADER_SIZE, type);
    used = append(header, used, REPORT_HEADER_SIZE, "\ntime: ");
    used = append_number(header, used, REPORT_HEADER_SIZE, millis);
    used = append(header, used, REPORT_HEADER_SIZE, "\napp_version: ");
    used = append(header, used, REPORT_HEADER_SIZE, app_version);
    used = append(header, used, REPORT_HEADER_SIZE, "\nuser_id: ");
    used = append(header, used, REPORT_HEADER_SIZE, user_id);
    used = append(header, used, REPORT_HEADER_SIZE, "\napp_state: ");
    used = append(header, used, REPORT_HEADER_SIZE, app_state);
    used = append(header, used, REPORT_HEADER_SIZE, "\ncrash_handler: ");
    used = append(header, used, REPORT_HEADER_SIZE, handler ? "installed" : "not installed");
    used = append(header, used, REPORT_HEADER_SIZE, "\n\n");
    if (dump_dir[0] != '\0') {
        path_used = append(path, path_used, FIELD_SIZE * 2, dump_dir);
        path_used = append(path, path_used, FIELD_SIZE * 2, "/");
        path_used = append(path, path_used, FIELD_SIZE * 2, type);
        path_used = append(path, path_used, FIELD_SIZE * 2, "-");
        path_used = append_number(path, path_used, FIELD_SIZE * 2, millis);
        path_used = append(path, path_used, FIELD_SIZE * 2, "-");
        path_used = append_number(path, path_used, FIELD_SIZE * 2, number);
        append(path, path_used, FIELD_SIZE * 2, ".txt");
    }
    return used;
}

static void write_report(const char *path, const char *header, size_t header_length, const char *content) {
    int fd;
    if (path[0] == '\0') {
        return;
    }
    fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (fd < 0) {
        return;
    }
    write_all(fd, header, header_length);
    write_all(fd, content, strlen(content));
    write_all(fd, "\n", 1);
    close(fd);
}

/* POSTs the report to the report address; returns the HTTP status, or -1. */
static int post_report(const char *header, const char *content) {
    struct addrinfo hints;
    struct addrinfo *address = NULL;
    char request[REPORT_HEADER_SIZE + FIELD_SIZE * 2];
    char response[64];
    int fd;
    int status = -1;
    size_t body_length = strlen(header) + strlen(content);
    ssize_t received;

    if (report_host[0] == '\0') {
        return -1;
    }
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(report_host, report_port, &hints, &address) != 0) {
        return -1;
    }
    fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
    if (fd >= 0 && connect(fd, address->ai_addr, address->ai_addrlen) == 0) {
        snprintf(request, sizeof(request),
                 "POST %s HTTP/1.1\r\nHost: %s:%s\r\nContent-Type: text/plain; charset=utf-8\r\n"
                 "Content-Length: %zu\r\nConnection: close\r\n\r\n",
                 report_path, report_host, report_port, body_length);
        write_all(fd, request, strlen(request));
        write_all(fd, header, strlen(header));
        write_all(fd, content, strlen(content));
        received = read(fd, response, sizeof(response) - 1);
        if (received > 0) {
            response[received] = '\0';
            sscanf(response, "HTTP/%*s %d", &status);
        }
    }
    if (fd >= 0) {
        close(fd);
    }
    freeaddrinfo(address);
    return status;
}

/* Writes a report of the type into the dump dir and posts it. */
static void report(JNIEnv *env, const char *type, jstring time_text, jstring content) {
    char header[REPORT_HEADER_SIZE];
    char path[FIELD_SIZE * 2];
    char message[FIELD_SIZE * 3];
    const char *chars = content == NULL ? NULL : (*env)->GetStringUTFChars(env, content, NULL);
    const char *text = chars == NULL ? "" : chars;
    size_t header_length;
    int status;

    pthread_mutex_lock(&settings_lock);
    header_length = build_header(header, type, now_millis(), handler_installed, path);
    if (time_text != NULL) {
        const char *time_chars = (*env)->GetStringUTFChars(env, time_text, NULL);
        /* The caller's own time (or id) of the event goes before the content. */
        snprintf(header + header_length - 1, sizeof(header) - header_length + 1, "event_time: %s\n\n", time_chars);
        header_length = strlen(header);
        (*env)->ReleaseStringUTFChars(env, time_text, time_chars);
    }
    write_report(path, header, header_length, text);
    pthread_mutex_unlock(&settings_lock);

    status = post_report(header, text);
    snprintf(message, sizeof(message), "%s report %s posted: %d", type, path, status);
    log_message(message);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, content, chars);
    }
}

/* Posts each native crash report waiting in the dump dir; the ones the server accepts are deleted. */
static void *post_waiting_reports(void *unused) {
    char dir_path[FIELD_SIZE];
    char path[FIELD_SIZE * 2];
    DIR *dir;
    struct dirent *entry;

    pthread_mutex_lock(&settings_lock);
    strcpy(dir_path, dump_dir);
    pthread_mutex_unlock(&settings_lock);
    pthread_mutex_lock(&posting_lock);
    dir = dir_path[0] == '\0' ? NULL : opendir(dir_path);
    if (dir == NULL) {
        pthread_mutex_unlock(&posting_lock);
        return NULL;
    }
    while ((entry = readdir(dir)) != NULL) {
        size_t length = strlen(entry->d_name);
        FILE *file;
        char *text;
        long size;
        if (strncmp(entry->d_name, "native_crash-", 13) != 0 || strcmp(entry->d_name + length - 4, ".txt") != 0) {
            continue;
        }
        snprintf(path, sizeof(path), "%s/%s", dir_path, entry->d_name);
        file = fopen(path, "rb");
        if (file == NULL) {
            continue;
        }
        fseek(file, 0, SEEK_END);
        size = ftell(file);
        rewind(file);
        text = malloc((size_t) size + 1);
        text[fread(text, 1, (size_t) size, file)] = '\0';
        fclose(file);
        if (post_report("", text) == 200) {
            unlink(path);
        }
        free(text);
    }
    closedir(dir);
    pthread_mutex_unlock(&posting_lock);
    return NULL;
}

static int signal_index(int signal_number) {
    int i = 0;
    while (i < FATAL_SIGNAL_COUNT - 1 && fatal_signals[i] != signal_number) {
        i++;
    }
    return i;
}

static void write_native_report(int signal_number, void *fault_address) {
    char header[REPORT_HEADER_SIZE];
    char content[128];
    char path[FIELD_SIZE * 2];
    size_t used = 0;
    size_t header_length = build_header(header, "native_crash", now_millis(), 1, path);
    used = append(content, used, sizeof(content), "signal: ");
    used = append_number(content, used, sizeof(content), signal_number);
    used = append(content, used, sizeof(content), "\nfault_address: ");
    append_number(content, used, sizeof(content), (long long) (size_t) fault_address);
    write_report(path, header, header_length, content);
}

static void call_previous(int signal_number, siginfo_t *info, void *context, struct sigaction *previous) {
    if (previous->sa_flags & SA_SIGINFO) {
        previous->sa_sigaction(signal_number, info, context);
    } else {
        previous->sa_handler(signal_number);
    }
}

static void crash_handler(int signal_number, siginfo_t *info, void *context) {
    struct sigaction *previous = &previous_actions[signal_index(signal_number)];

    if (previous->sa_handler == SIG_IGN) {
        return;
    }
    if (signal_number != SIGABRT && previous->sa_handler != SIG_DFL) {
        /* The runtime's own handler first: it returns when the signal was its own. */
        pending_signal = signal_number;
        pending_address = info->si_addr;
        call_previous(signal_number, info, context, previous);
        pending_signal = 0;
        return;
    }
    /* A fatal signal, or the abort of a runtime that could not handle one. */
    if (pending_signal != 0) {
        write_native_report(pending_signal, pending_address);
    } else {
        write_native_report(signal_number, info->si_addr);
    }
    sigaction(signal_number, previous, NULL);
    if (previous->sa_handler == SIG_DFL) {
        raise(signal_number);
    } else {
        call_previous(signal_number, info, context, previous);
    }
}

JNIEXPORT jint JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_InvokeCrashHandler(JNIEnv *env, jclass type) {
    int i;
    pthread_t poster;
    if (!handler_installed) {
        for (i = 0; i < FATAL_SIGNAL_COUNT; i++) {
            struct sigaction action;
            if (sigaction(fatal_signals[i], NULL, &previous_actions[i]) != 0) {
                return -1;
            }
            action = previous_actions[i];
            action.sa_sigaction = crash_handler;
            action.sa_flags = (previous_actions[i].sa_flags | SA_SIGINFO) & ~SA_RESETHAND;
            sigaction(fatal_signals[i], &action, NULL);
        }
        handler_installed = 1;
        log_message("crash handler installed");
    }
    /* Reports of an earlier crash go out on their own thread, so the start does not wait for them. */
    if (pthread_create(&poster, NULL, post_waiting_reports, NULL) == 0) {
        pthread_detach(poster);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_GCrashReleaseExceptionHandler(JNIEnv *env, jclass type) {
    int i;
    if (!handler_installed) {
        return;
    }
    for (i = 0; i < FATAL_SIGNAL_COUNT; i++) {
        sigaction(fatal_signals[i], &previous_actions[i], NULL);
    }
    handler_installed = 0;
    log_message("crash handler released");
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_SetDumpSaveDir(JNIEnv *env, jclass type, jstring dir) {
    copy_jstring(env, dir, dump_dir);
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_SetNativeCrashLogFlag(JNIEnv *env, jclass type, jboolean on) {
    log_on = on;
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_SetAppVersion(JNIEnv *env, jclass type, jstring version) {
    copy_jstring(env, version, app_version);
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_GCrashEnableEncryptCrashLog(JNIEnv *env, jclass type, jboolean enabled) {
    encrypt_on = enabled;
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_UpdateApplicationState(JNIEnv *env, jclass type, jstring state) {
    copy_jstring(env, state, app_state);
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_GCrashSetUserID(JNIEnv *env, jclass type, jstring id) {
    copy_jstring(env, id, user_id);
}

/*
 * Reads "crash_report_url" ("http://HOST[:PORT]/PATH") from the JSON config: 0 when found,
 * -1 otherwise.
 */
JNIEXPORT jint JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_InitCrashSubmitDataConfig(JNIEnv *env, jclass type, jstring content) {
    const char *config;
    const char *key;
    char url[FIELD_SIZE];
    char host[FIELD_SIZE];
    char port[16] = "80";
    char path[FIELD_SIZE] = "/";
    int found = 0;

    if (content == NULL) {
        return -1;
    }
    config = (*env)->GetStringUTFChars(env, content, NULL);
    key = strstr(config, "\"crash_report_url\"");
    if (key != NULL && sscanf(key, "\"crash_report_url\" : \"%511[^\"]\"", url) == 1) {
        found = sscanf(url, "http://%511[^:/]:%15[0-9]%511s", host, port, path) >= 2
                || sscanf(url, "http://%511[^:/]%511s", host, path) >= 1;
    }
    (*env)->ReleaseStringUTFChars(env, content, config);
    if (!found) {
        log_message("no crash_report_url in the submit data config");
        return -1;
    }
    pthread_mutex_lock(&settings_lock);
    strcpy(report_host, host);
    strcpy(report_port, port);
    strcpy(report_path, path);
    pthread_mutex_unlock(&settings_lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_ExceptionHappened(JNIEnv *env, jclass type, jstring time_text, jstring info) {
    report(env, "exception", time_text, info);
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_BlueprintExceptionHappened(JNIEnv *env, jclass type, jstring info) {
    report(env, "blueprint_exception", NULL, info);
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_JavaCrashContent(JNIEnv *env, jclass type, jstring text, jstring time_text) {
    report(env, "java_crash", time_text, text);
}

JNIEXPORT void JNICALL Java_com_ralbelio_crashreport_GCrashReportInterface_TestNativeCrashFunc(JNIEnv *env, jclass type) {
    volatile int *nowhere = NULL;
    *nowhere = 1;
}
