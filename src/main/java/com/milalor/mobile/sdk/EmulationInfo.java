/*
 * Gathers emulator evidence in one pass of detect: the core count, the ELF machine of the running
 * process, the JVM bitness, total memory from /proc/meminfo, the first CPU vendor line from
 * /proc/cpuinfo and the GL strings. The GL strings are copied as they stand from a renderer whose
 * fields must already be filled. The eight checks are packed by FlagEncoder in array order, and
 * durationMillis times the whole pass.
 */
package com.milalor.mobile.sdk;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Signs of an emulator: the build's names, the CPU, the process's machine type, the memory and
 * what the GL renderer reports. flags holds one bit per sign found (FlagEncoder).
 */
public final class EmulationInfo {
    public long flags;
    public int numCores;
    public int elfMachine;
    public int jreBitness;
    public long totalMemory;
    public String cpuVendor;
    public int glesCode;
    public String glesVendor;
    public String glesVersion;
    public String glesRenderer;
    public long durationMillis;

    public final void detect(WatermarkRenderer renderer) {
        long started = System.nanoTime();
        numCores = Runtime.getRuntime().availableProcessors();
        elfMachine = readElfMachine("/proc/self/exe");
        String model = System.getProperty("sun.arch.data.model");
        // Without sun.arch.data.model the bitness falls back to os.arch: a name containing 64,
        // such as aarch64, gives 64, and anything else gives 32.
        jreBitness = model != null ? Integer.parseInt(model) : (System.getProperty("os.arch", "").contains("64") ? 64 : 32);
        for (String line : DeviceDiagnostics.readFileLines("/proc/meminfo")) {
            if (line.startsWith("MemTotal:")) {
                // All non-digits are stripped and the kB value is turned into bytes: "MemTotal:
                // 3891224 kB" gives 3891224 × 1024 = 3984613376.
                totalMemory = Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024L;
            }
        }
        for (String line : DeviceDiagnostics.readFileLines("/proc/cpuinfo")) {
            int colon = line.indexOf(':');
            // Only the first line with one of the three keys is kept, because the null check stops
            // later lines from overriding it. Lines with no text before a colon are skipped.
            if (cpuVendor == null && colon > 0) {
                String key = line.substring(0, colon).trim();
                if (key.equals("vendor_id") || key.equals("CPU implementer") || key.equals("Hardware")) {
                    cpuVendor = line.substring(colon + 1).trim();
                }
            }
        }
        glesCode = renderer.code;
        glesVendor = renderer.vendor;
        glesVersion = renderer.version;
        glesRenderer = renderer.renderer;
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String hardware = String.valueOf(Build.HARDWARE);
        String gl = String.valueOf(glesRenderer);
        // Example: a fingerprint starting with generic and hardware named ranchu set entries 0 and
        // 3, which gives flags 9.
        flags = FlagEncoder.encode(new boolean[]{
                fingerprint.startsWith("generic") || fingerprint.startsWith("unknown"),
                String.valueOf(Build.MODEL).contains("Emulator") || String.valueOf(Build.MODEL).contains("Android SDK built for"),
                String.valueOf(Build.MANUFACTURER).contains("Genymotion"),
                hardware.contains("goldfish") || hardware.contains("ranchu"),
                String.valueOf(Build.PRODUCT).contains("sdk") || String.valueOf(Build.PRODUCT).contains("emulator"),
                gl.contains("Emulator") || gl.contains("SwiftShader"),
                new File("/dev/qemu_pipe").exists() || new File("/dev/socket/qemud").exists(),
                elfMachine == 3 || elfMachine == 62,
        });
        durationMillis = (System.nanoTime() - started) / 1_000_000L;
    }

    /** e_machine of an ELF file (3 x86, 62 x86-64, 40 ARM, 183 AArch64), or 0 if unreadable. */
    public static int readElfMachine(String path) {
        byte[] header = new byte[20];
        try (InputStream in = new FileInputStream(path)) {
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                // A file shorter than 20 bytes cannot hold e_machine, so it yields 0. The loop
                // covers reads that return fewer bytes than asked for.
                if (n < 0) return 0;
                read += n;
            }
        } catch (Exception e) {
            return 0;
        }
        if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F') return 0;
        // e_machine sits at offsets 18 and 19. A byte 5 equal to 2 marks a big-endian file, and
        // any other value is read as little-endian, so bytes 0xB7 0x00 give 183.
        return header[5] == 2 ? ((header[18] & 0xff) << 8) | (header[19] & 0xff) : (header[18] & 0xff) | ((header[19] & 0xff) << 8);
    }

    @Override
    public final String toString() {
        return "EmulationInfo{flags=" + flags + ", cores=" + numCores + ", elf=" + elfMachine + ", gles=" + glesRenderer + "}";
    }
}
