/*
 * Stand-in for the Windows kernel (kernel32), which is not here: the four calls that
 * jna-platform's Kernel32 makes for the HAL's named mutex, as a named mutex over a locked file.
 * A handle is an open file descriptor (plus one, so that NULL stays the failure value); owning the
 * mutex is holding a POSIX write lock on the file, which, as a Windows mutex for its owner, a
 * process may take again while it holds it. The files live in $HAL_MUTEX_DIR, or /tmp.
 */
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <wchar.h>

#define WAIT_OBJECT_0 0x0
#define WAIT_TIMEOUT 0x102
#define WAIT_FAILED 0xFFFFFFFFu
#define INFINITE 0xFFFFFFFFu

static void mutex_path(const wchar_t *name, char *path, size_t size)
{
    const char *dir = getenv("HAL_MUTEX_DIR");
    size_t n = (size_t) snprintf(path, size, "%s/", dir != NULL ? dir : "/tmp");
    for (; *name != 0 && n < size - 8; name++)
        path[n++] = (*name > 32 && *name < 127 && *name != '/') ? (char) *name : '_';
    snprintf(path + n, size - n, ".mutex");
}

static void *to_handle(int fd)
{
    return fd < 0 ? NULL : (void *) (intptr_t) (fd + 1);
}

static int to_fd(void *handle)
{
    return (int) (intptr_t) handle - 1;
}

static int lock(void *handle, short type)
{
    struct flock region = { .l_type = type, .l_whence = SEEK_SET, .l_start = 0, .l_len = 0 };
    return fcntl(to_fd(handle), F_SETLK, &region);
}

void *OpenMutexW(uint32_t desiredAccess, int inheritHandle, const wchar_t *name)
{
    char path[4096];
    mutex_path(name, path, sizeof path);
    return to_handle(open(path, O_RDWR));
}

void *CreateMutexW(void *attributes, int initialOwner, const wchar_t *name)
{
    char path[4096];
    mutex_path(name, path, sizeof path);
    void *handle = to_handle(open(path, O_RDWR | O_CREAT, 0666));
    if (handle != NULL && initialOwner)
        lock(handle, F_WRLCK); /* an existing mutex is opened without ownership */
    return handle;
}

uint32_t WaitForSingleObject(void *handle, uint32_t milliseconds)
{
    if (handle == NULL)
        return WAIT_FAILED;
    for (;;)
    {
        if (lock(handle, F_WRLCK) == 0)
            return WAIT_OBJECT_0;
        if (milliseconds == 0)
            return WAIT_TIMEOUT;
        usleep(1000);
        if (milliseconds != INFINITE)
            milliseconds--;
    }
}

int ReleaseMutex(void *handle)
{
    return handle != NULL && lock(handle, F_UNLCK) == 0;
}
