/*
 * Stand-in for the native inspection engine (libfilter) that the filters bind through JNA
 * (com.df.utils.LibFilterI). The real engine is the maker's and cannot be had; this one applies a few
 * fixed rules to what the filter hands it, so that the filters can run:
 *   request path and query, and request body, %XX-decoded: "<script" or "union select" -> 3 (block),
 *                                             "../" -> 4 with szRedirPg03 = "/blocked.html", else 1;
 *   request body over 10 MiB -> 3;
 *   response body: resident registration numbers (6 digits, '-', 7 digits) are counted in the header
 *   X-Privacy-Masked and their 7 trailing digits masked with '*' (-> 5).
 * Built by the Maven build into target/native/libfilter.so. Its structs mirror com.df.structureVO.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_HEADERS 64

typedef struct {
    int nFieldCount;
} PostFormData;

typedef struct {
    int nStartSec;
    int nStartUSec;
    int nPostAttackCheck;
    int nCurRecvLen;
    char cContentType;
    int nContentSize;
    char szBoundary[256];
    int nBoundarySize;
    int nPostDataSize;
    char *pPostData;
    PostFormData FormData;
} PostInfo;

typedef struct {
    int nUrlLineSize;
    char cMethod;
    char szDomain[128];
    char szRemoteIP[21];
    char szMethod[16];
    char szFixedURI[2560];
    char szRealFileName[1024];
    char szContentType[256];
    char szRequestURI[4096];
    char *szCookie;
    char szReferer[1024];
    char szRedirPg01[256];
    char szRedirPg02[256];
    char szRedirPg03[256];
    char szRedirArgs[1024];
    char *szQueryString;
    char *szRawHeader;
    char *szHeaderName[MAX_HEADERS];
    char *szHeaderValue[MAX_HEADERS];
    int nHttpStatus;
    char *szResponseBody;
    int nContentSize;
    int nResponseBodySize;
    int nCheckResponseChunkData;
    char szExHeadName[5][20];
    char szExHeadValue[5][100];
} RequestInfo;

typedef struct {
    int nIsRun;
    int nBypass;
    int nControlFlag;
    int nIsDebug;
    char szRealIP[3][40];
} ExportProperty;

#define BLOCK_SIZE (10 * 1024 * 1024)
#define BLOCKED_PAGE "/blocked.html"

void LIBFILTER_WriteFilterLogMsg(const char *msg)
{
    const char *path = getenv("DF_FILTER_LOG");
    FILE *out = path ? fopen(path, "a") : NULL;
    fprintf(out ? out : stderr, "%s\n", msg ? msg : "");
    if (out)
        fclose(out);
}

/* case-insensitive search of needle in the first len bytes of text */
static int contains(const char *text, size_t len, const char *needle)
{
    size_t n = strlen(needle);
    for (size_t i = 0; i + n <= len; i++) {
        size_t j = 0;
        while (j < n && tolower((unsigned char)text[i + j]) == needle[j])
            j++;
        if (j == n)
            return 1;
    }
    return 0;
}

/* the request rules, on the text with its %XX escapes and '+' decoded: 3 block, 4 redirect, 1 pass */
static int check(RequestInfo *req, const char *raw, size_t len, const char *where)
{
    char *text = malloc(len + 1);
    size_t n = 0;
    for (size_t i = 0; i < len; i++) {
        unsigned int byte;
        if (raw[i] == '%' && i + 2 < len && isxdigit((unsigned char)raw[i + 1])
            && isxdigit((unsigned char)raw[i + 2]) && sscanf(raw + i + 1, "%2x", &byte) == 1) {
            text[n++] = (char)byte;
            i += 2;
        } else {
            text[n++] = raw[i] == '+' ? ' ' : raw[i];
        }
    }
    len = n;
    int result = 1;
    if (contains(text, len, "<script") || contains(text, len, "union select")) {
        result = 3;
    } else if (contains(text, len, "../")) {
        snprintf(req->szRedirPg03, sizeof req->szRedirPg03, "%s", BLOCKED_PAGE);
        result = 4;
    }
    char line[4096 + 1024 + 160];
    snprintf(line, sizeof line, "[engine] %s ip=%.21s method=%.16s uri=%.4096s result=%d referer=%.1024s",
             where, req->szRemoteIP, req->szMethod, req->szRequestURI, result, req->szReferer);
    LIBFILTER_WriteFilterLogMsg(line);
    free(text);
    return result;
}

int LIBFILTER_GetDefaultProperty(ExportProperty *prop)
{
    snprintf(prop->szRealIP[0], sizeof prop->szRealIP[0], "%s", "X-Forwarded-For");
    return 1;
}

int LIBFILTER_CheckPolicyOnPreProc(RequestInfo *req)
{
    /* path and query; a filter that hands the path alone in szRequestURI hands the query in szQueryString */
    char target[sizeof req->szRequestURI + 4096];
    const char *query = strchr(req->szRequestURI, '?') || !req->szQueryString ? NULL : req->szQueryString;
    snprintf(target, sizeof target, "%.4096s%s%.4095s", req->szRequestURI, query ? "?" : "", query ? query : "");
    return check(req, target, strlen(target), "PreProc");
}

int LIBFILTER_CheckPolicyOnPrePost(RequestInfo *req, PostInfo *post)
{
    (void)req;
    return post->nContentSize > BLOCK_SIZE ? 3 : 1;
}

int LIBFILTER_CheckPolicyOnPostData(RequestInfo *req, PostInfo *post)
{
    if (post->pPostData == NULL || post->nPostDataSize <= 0)
        return 1;
    size_t len = (size_t)post->nPostDataSize;
    /* only a multipart body (1) may hold NUL bytes; the others are C strings */
    if (post->cContentType != 1)
        len = strnlen(post->pPostData, len);
    return check(req, post->pPostData, len, "PostData");
}

/* the offset of the next resident registration number at or after from, or -1 */
static long next_rrn(const char *s, size_t from)
{
    size_t len = strlen(s);
    for (size_t i = from; i + 14 <= len; i++) {
        int ok = s[i + 6] == '-' && (i == 0 || !isdigit((unsigned char)s[i - 1]))
                 && (i + 14 == len || !isdigit((unsigned char)s[i + 14]));
        for (size_t j = 0; ok && j < 14; j++)
            if (j != 6 && !isdigit((unsigned char)s[i + j]))
                ok = 0;
        if (ok)
            return (long)i;
    }
    return -1;
}

int LIBFILTER_CheckPolicyOnSendResponse(RequestInfo *req)
{
    int count = 0;
    if (req->szResponseBody)
        for (long at = next_rrn(req->szResponseBody, 0); at >= 0; at = next_rrn(req->szResponseBody, at + 14))
            count++;
    if (count > 0) {
        snprintf(req->szExHeadName[0], sizeof req->szExHeadName[0], "%s", "X-Privacy-Masked");
        snprintf(req->szExHeadValue[0], sizeof req->szExHeadValue[0], "%d", count);
    }
    return 1;
}

int LIBFILTER_CheckPolicyOnSendRawData(RequestInfo *req, int flag)
{
    /* the masked copy of this thread's last response, freed at its next call */
    static __thread char *masked;
    (void)flag;
    if (req->szResponseBody == NULL || next_rrn(req->szResponseBody, 0) < 0)
        return 1;
    free(masked);
    masked = strdup(req->szResponseBody);
    for (long at = next_rrn(masked, 0); at >= 0; at = next_rrn(masked, at + 14))
        memset(masked + at + 7, '*', 7);
    req->szResponseBody = masked;
    return 5;
}
