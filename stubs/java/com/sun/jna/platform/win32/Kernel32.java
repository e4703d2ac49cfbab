/*
 * Stand-in for jna-platform's Kernel32 interface, for this machine only: the real one binds the
 * Windows kernel with the stdcall convention, which JNA refuses off Windows ("Unrecognized calling
 * convention: 63"). This one declares the four calls the HAL makes for its named mutex, with the
 * same Windows names, types and constants (the rest of jna-platform is the real one), bound with
 * the C convention to libkernel32.so from stubs/native.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.win32.W32APIOptions;

/**
 * The kernel calls of the HAL's named mutex.
 */
public interface Kernel32 extends Library, WinNT {
    Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);

    HANDLE OpenMutex(int dwDesiredAccess, boolean bInheritHandle, String lpName);

    HANDLE CreateMutex(WinBase.SECURITY_ATTRIBUTES lpMutexAttributes, boolean bInitialOwner, String lpName);

    int WaitForSingleObject(HANDLE hHandle, int dwMilliseconds);

    boolean ReleaseMutex(HANDLE hMutex);
}
