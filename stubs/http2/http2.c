/*
 * Replacement of the native library "http2" that com.telrolio.JNI loads (the original can't be had):
 * the eight JNI functions that com.telrolio.JNI declares, handing HTTP/2 to Debian's libnghttp2
 * and TLS to OpenSSL. http:// speaks HTTP/2 with prior knowledge (h2c); https:// uses TLS with
 * ALPN h2, the certificate checked by OpenSSL's default verification and against the host name.
 */
#include <jni.h>
#include <nghttp2/nghttp2.h>
#include <openssl/ssl.h>

#include <netdb.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_HEADERS 64

typedef struct {
    char *name, *value;
} header;

typedef struct stream {
    int32_t id;
    unsigned char *body, *upload;
    size_t len, pos, upload_len, upload_pos;
    int closed;
    struct stream *next;
} stream;

typedef struct {
    int fd;
    SSL_CTX *ctx;
    SSL *ssl;
    nghttp2_session *session;
    char scheme[8], authority[300], path[1024];
    header request[MAX_HEADERS], response[MAX_HEADERS];
    int nrequest, nresponse;
    stream *streams;
} http2;

static void clear(header *headers, int *n) {
    for (int i = 0; i < *n; i++) {
        free(headers[i].name);
        free(headers[i].value);
    }
    *n = 0;
}

/* Adds a header, or replaces the value of one with that name. */
static int add(header *headers, int *n, const char *name, size_t namelen, const char *value, size_t valuelen) {
    for (int i = 0; i < *n; i++)
        if (strlen(headers[i].name) == namelen && strncmp(headers[i].name, name, namelen) == 0) {
            free(headers[i].value);
            headers[i].value = strndup(value, valuelen);
            return 0;
        }
    if (*n == MAX_HEADERS) return -1;
    headers[*n].name = strndup(name, namelen);
    headers[*n].value = strndup(value, valuelen);
    (*n)++;
    return 0;
}

static const char *find(header *headers, int n, const char *name) {
    for (int i = 0; i < n; i++)
        if (strcmp(headers[i].name, name) == 0) return headers[i].value;
    return NULL;
}

static stream *stream_of(http2 *h, int32_t id) {
    for (stream *s = h->streams; s; s = s->next)
        if (s->id == id) return s;
    return NULL;
}

static ssize_t on_send(nghttp2_session *session, const uint8_t *data, size_t length, int flags, void *user_data) {
    http2 *h = user_data;
    ssize_t n = h->ssl ? SSL_write(h->ssl, data, (int) length) : send(h->fd, data, length, MSG_NOSIGNAL);
    return n > 0 ? n : NGHTTP2_ERR_CALLBACK_FAILURE;
}

static int on_begin_headers(nghttp2_session *session, const nghttp2_frame *frame, void *user_data) {
    http2 *h = user_data;
    if (frame->hd.type == NGHTTP2_HEADERS && frame->headers.cat == NGHTTP2_HCAT_RESPONSE)
        clear(h->response, &h->nresponse);
    return 0;
}

static int on_header(nghttp2_session *session, const nghttp2_frame *frame, const uint8_t *name, size_t namelen,
                     const uint8_t *value, size_t valuelen, uint8_t flags, void *user_data) {
    http2 *h = user_data;
    add(h->response, &h->nresponse, (const char *) name, namelen, (const char *) value, valuelen);
    return 0;
}

static int on_data(nghttp2_session *session, uint8_t flags, int32_t stream_id, const uint8_t *data, size_t len,
                   void *user_data) {
    stream *s = stream_of(user_data, stream_id);
    if (!s) return 0;
    unsigned char *body = realloc(s->body, s->len + len);
    if (!body) return NGHTTP2_ERR_CALLBACK_FAILURE;
    memcpy(body + s->len, data, len);
    s->body = body;
    s->len += len;
    return 0;
}

static int on_close(nghttp2_session *session, int32_t stream_id, uint32_t error_code, void *user_data) {
    stream *s = stream_of(user_data, stream_id);
    if (s) s->closed = 1;
    return 0;
}

static ssize_t on_upload(nghttp2_session *session, int32_t stream_id, uint8_t *buf, size_t length,
                         uint32_t *data_flags, nghttp2_data_source *source, void *user_data) {
    stream *s = source->ptr;
    size_t n = s->upload_len - s->upload_pos < length ? s->upload_len - s->upload_pos : length;
    memcpy(buf, s->upload + s->upload_pos, n);
    s->upload_pos += n;
    if (s->upload_pos == s->upload_len) *data_flags |= NGHTTP2_DATA_FLAG_EOF;
    return (ssize_t) n;
}

/* Sends what is pending, receives once and hands the bytes to nghttp2. */
static int run_once(http2 *h) {
    unsigned char buf[16384];
    if (nghttp2_session_send(h->session) != 0) return -1;
    ssize_t n = h->ssl ? SSL_read(h->ssl, buf, sizeof buf) : recv(h->fd, buf, sizeof buf, 0);
    if (n <= 0 || nghttp2_session_mem_recv(h->session, buf, (size_t) n) < 0) return -1;
    return nghttp2_session_send(h->session) == 0 ? 0 : -1;
}

static void close_connection(http2 *h) {
    if (h->session) {
        nghttp2_session_terminate_session(h->session, NGHTTP2_NO_ERROR);
        nghttp2_session_send(h->session);
        nghttp2_session_del(h->session);
        h->session = NULL;
    }
    if (h->ssl) {
        SSL_shutdown(h->ssl);
        SSL_free(h->ssl);
        h->ssl = NULL;
    }
    if (h->ctx) {
        SSL_CTX_free(h->ctx);
        h->ctx = NULL;
    }
    if (h->fd >= 0) close(h->fd);
    h->fd = -1;
}

static int connect_to(http2 *h, const char *uri) {
    const char *rest;
    if (strncmp(uri, "https://", 8) == 0) {
        strcpy(h->scheme, "https");
        rest = uri + 8;
    } else if (strncmp(uri, "http://", 7) == 0) {
        strcpy(h->scheme, "http");
        rest = uri + 7;
    } else {
        return -1;
    }
    size_t authority_len = strcspn(rest, "/?#");
    if (authority_len == 0 || authority_len >= sizeof h->authority) return -1;
    memcpy(h->authority, rest, authority_len);
    h->authority[authority_len] = '\0';
    snprintf(h->path, sizeof h->path, "%s%s", rest[authority_len] == '/' ? "" : "/", rest + authority_len);

    char host[300];
    const char *port = strcmp(h->scheme, "https") == 0 ? "443" : "80";
    strcpy(host, h->authority);
    char *colon = strrchr(host, ':');
    if (colon && !strchr(host, ']')) {
        *colon = '\0';
        port = h->authority + (colon - host) + 1;
    }

    struct addrinfo hints = {0}, *addresses;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addresses) != 0) return -1;
    for (struct addrinfo *a = addresses; a && h->fd < 0; a = a->ai_next) {
        h->fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (h->fd >= 0 && connect(h->fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(h->fd);
            h->fd = -1;
        }
    }
    freeaddrinfo(addresses);
    if (h->fd < 0) return -1;

    if (strcmp(h->scheme, "https") == 0) {
        const unsigned char *alpn;
        unsigned int alpn_len = 0;
        h->ctx = SSL_CTX_new(TLS_client_method());
        if (!h->ctx || SSL_CTX_set_default_verify_paths(h->ctx) != 1) return -1;
        SSL_CTX_set_verify(h->ctx, SSL_VERIFY_PEER, NULL);
        SSL_CTX_set_alpn_protos(h->ctx, (const unsigned char *) "\x02h2", 3);
        h->ssl = SSL_new(h->ctx);
        if (!h->ssl || SSL_set_fd(h->ssl, h->fd) != 1 || SSL_set_tlsext_host_name(h->ssl, host) != 1
            || SSL_set1_host(h->ssl, host) != 1 || SSL_connect(h->ssl) != 1) return -1;
        SSL_get0_alpn_selected(h->ssl, &alpn, &alpn_len);
        if (alpn_len != 2 || memcmp(alpn, "h2", 2) != 0) return -1;
    }

    nghttp2_session_callbacks *callbacks;
    if (nghttp2_session_callbacks_new(&callbacks) != 0) return -1;
    nghttp2_session_callbacks_set_send_callback(callbacks, on_send);
    nghttp2_session_callbacks_set_on_begin_headers_callback(callbacks, on_begin_headers);
    nghttp2_session_callbacks_set_on_header_callback(callbacks, on_header);
    nghttp2_session_callbacks_set_on_data_chunk_recv_callback(callbacks, on_data);
    nghttp2_session_callbacks_set_on_stream_close_callback(callbacks, on_close);
    int rv = nghttp2_session_client_new(&h->session, callbacks, h);
    nghttp2_session_callbacks_del(callbacks);
    if (rv != 0 || nghttp2_submit_settings(h->session, NGHTTP2_FLAG_NONE, NULL, 0) != 0) return -1;
    return nghttp2_session_send(h->session) == 0 ? 0 : -1;
}

static int32_t open_request(http2 *h, const unsigned char *body, size_t body_len) {
    nghttp2_nv nva[MAX_HEADERS + 4];
    size_t n = 0;
    const char *method = find(h->request, h->nrequest, ":method");
    const char *path = find(h->request, h->nrequest, ":path");
    const char *pseudo[4][2] = {{":method", method ? method : body_len ? "POST" : "GET"}, {":scheme", h->scheme},
                                {":authority", h->authority}, {":path", path ? path : h->path}};
    for (int i = 0; i < 4; i++)
        nva[n++] = (nghttp2_nv) {(uint8_t *) pseudo[i][0], (uint8_t *) pseudo[i][1], strlen(pseudo[i][0]),
                                 strlen(pseudo[i][1]), NGHTTP2_NV_FLAG_NONE};
    for (int i = 0; i < h->nrequest; i++)
        if (h->request[i].name[0] != ':')
            nva[n++] = (nghttp2_nv) {(uint8_t *) h->request[i].name, (uint8_t *) h->request[i].value,
                                     strlen(h->request[i].name), strlen(h->request[i].value), NGHTTP2_NV_FLAG_NONE};

    stream *s = calloc(1, sizeof *s);
    if (!s) return -1;
    nghttp2_data_provider upload = {.source.ptr = s, .read_callback = on_upload};
    if (body_len) {
        s->upload = malloc(body_len);
        memcpy(s->upload, body, body_len);
        s->upload_len = body_len;
    }
    s->id = nghttp2_submit_request(h->session, NULL, nva, n, body_len ? &upload : NULL, NULL);
    clear(h->request, &h->nrequest);
    if (s->id < 0) {
        free(s->upload);
        free(s);
        return -1;
    }
    s->next = h->streams;
    h->streams = s;
    return nghttp2_session_send(h->session) == 0 ? s->id : -1;
}

JNIEXPORT jlong JNICALL Java_com_telrolio_JNI_new_1HTTP2(JNIEnv *env, jclass cls) {
    http2 *h = calloc(1, sizeof *h);
    h->fd = -1;
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_telrolio_JNI_delete_1HTTP2(JNIEnv *env, jclass cls, jlong ptr) {
    http2 *h = (http2 *) (intptr_t) ptr;
    close_connection(h);
    clear(h->request, &h->nrequest);
    clear(h->response, &h->nresponse);
    while (h->streams) {
        stream *next = h->streams->next;
        free(h->streams->body);
        free(h->streams->upload);
        free(h->streams);
        h->streams = next;
    }
    free(h);
}

JNIEXPORT jint JNICALL Java_com_telrolio_JNI_HTTP2_1_1connect(JNIEnv *env, jclass cls, jlong ptr, jobject self,
                                                             jstring uri) {
    http2 *h = (http2 *) (intptr_t) ptr;
    if (!uri) return -1;
    close_connection(h);
    const char *chars = (*env)->GetStringUTFChars(env, uri, NULL);
    int rv = connect_to(h, chars);
    (*env)->ReleaseStringUTFChars(env, uri, chars);
    if (rv != 0) close_connection(h);
    return rv;
}

JNIEXPORT jint JNICALL Java_com_telrolio_JNI_HTTP2_1_1disconnect(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    close_connection((http2 *) (intptr_t) ptr);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_telrolio_JNI_HTTP2_1_1read(JNIEnv *env, jclass cls, jlong ptr, jobject self,
                                                          jint stream_id, jbyteArray buffer) {
    http2 *h = (http2 *) (intptr_t) ptr;
    stream *s = stream_of(h, stream_id);
    if (!s || !buffer) return -1;
    while (s->pos == s->len && !s->closed)
        if (!h->session || run_once(h) != 0) return -1;
    size_t n = s->len - s->pos;
    if (n > (size_t) (*env)->GetArrayLength(env, buffer)) n = (size_t) (*env)->GetArrayLength(env, buffer);
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) n, (const jbyte *) s->body + s->pos);
    s->pos += n;
    return (jint) n;
}

JNIEXPORT jint JNICALL Java_com_telrolio_JNI_HTTP2_1_1write(JNIEnv *env, jclass cls, jlong ptr, jobject self,
                                                           jint stream_id, jbyteArray buffer) {
    http2 *h = (http2 *) (intptr_t) ptr;
    if (stream_id != 0 || !h->session) return -1;
    jsize len = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
    jbyte *body = len ? (*env)->GetByteArrayElements(env, buffer, NULL) : NULL;
    int32_t id = open_request(h, (const unsigned char *) body, (size_t) len);
    if (body) (*env)->ReleaseByteArrayElements(env, buffer, body, JNI_ABORT);
    return id;
}

JNIEXPORT jint JNICALL Java_com_telrolio_JNI_HTTP2_1_1set(JNIEnv *env, jclass cls, jlong ptr, jobject self,
                                                         jstring key, jstring val) {
    http2 *h = (http2 *) (intptr_t) ptr;
    if (!key || !val) return -1;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL), *v = (*env)->GetStringUTFChars(env, val, NULL);
    int rv = add(h->request, &h->nrequest, k, strlen(k), v, strlen(v));
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, val, v);
    return rv;
}

JNIEXPORT jstring JNICALL Java_com_telrolio_JNI_HTTP2_1_1get(JNIEnv *env, jclass cls, jlong ptr, jobject self,
                                                            jstring key) {
    http2 *h = (http2 *) (intptr_t) ptr;
    if (!key) return NULL;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *value = find(h->response, h->nresponse, k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return value ? (*env)->NewStringUTF(env, value) : NULL;
}
