/*
 * Gathers a snapshot of device state into nested sorted maps: ADB and developer settings, a TCP
 * probe of two ports, sysfs attributes for each block device, space on the data partition, and
 * parsed /proc/cpuinfo, /proc/meminfo and getprop output. collectDiagnostics is the entry point
 * and calls each collector in turn inside its own try block, so a failure in one section only
 * affects that section's entry. The collectors share readFileLines, getSystemProperty and
 * putFileContent for raw reads. The three patterns split text lines into key and value, and lines
 * that don't match are kept verbatim under numbered _R- keys. All of this is blocking file,
 * process and socket I/O on the calling thread, which is why collectDiagnostics first relaxes
 * StrictMode for that thread.
 */
package com.milalor.mobile.sdk;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Pattern;

public abstract class DeviceDiagnostics
{
    /**
     * Splits a line at its first colon: group 1 is the key, which callers trim, and group 2 is the
     * value after any whitespace. A line with nothing after the colon doesn't match. For "model
     * name\t: ARMv8" the key is "model name" and the value is "ARMv8".
     */
    public static final Pattern CPU_LINE_PATTERN = Pattern.compile("^([^:]+):\\s*(.+)$");
    /**
     * Has the same shape as CPU_LINE_PATTERN; for "MemTotal:  3801234 kB" it yields key "MemTotal"
     * and value "3801234 kB", with the unit included.
     */
    public static final Pattern MEMINFO_LINE_PATTERN = Pattern.compile("^([^:]+):\\s*(.+)$");
    /**
     * Matches getprop output such as "[ro.build.type]: [user]". The key can't contain ']', and the
     * value may be empty, as in "[foo]: []".
     */
    public static final Pattern PROPERTY_LINE_PATTERN = Pattern.compile("^\\[([^\\]]+)\\]:\\s*\\[(.*)\\]$");

    /**
     * Returns a map that always has ADB and Storage entries. CpuInfo, MemoryInfo and
     * SystemProperties are present only if their collector returned without throwing. Values are
     * nested TreeMaps, so keys iterate in string order.
     */
    public static TreeMap collectDiagnostics(Context appContext)
    {
        var diagnostics = new TreeMap<String, Object>();

        {
            var adb = new TreeMap<String, Object>();
            try
            {
                // Permits disk and network access on the calling thread, so the file reads,
                // getprop processes and port probes below don't trigger StrictMode penalties. The
                // relaxed policy remains set for this thread after the method returns.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                // This inner try has an empty catch. If getContentResolver fails, for example on a
                // null context, none of the three settings keys is written, but the property and
                // port checks still run.
                try
                {
                    final var contentResolver = appContext.getContentResolver();
                    try
                    {
                        // getInt returns the default 0 when the setting is absent. On an exception
                        // the message string goes under the same key, so consumers must accept
                        // either an Integer or a String.
                        adb.put("ADB_ENABLED", Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0));
                    }
                    catch (Exception ex)
                    {
                        adb.put("ADB_ENABLED", ex.getMessage());
                    }

                    try
                    {
                        adb.put("WIFI_ON", Settings.Global.getInt(contentResolver, Settings.Global.WIFI_ON, 0));
                    }
                    catch (Exception ex)
                    {
                        adb.put("WIFI_ON", ex.getMessage());
                    }

                    try
                    {
                        adb.put("DEVELOPMENT_SETTINGS_ENABLED", Settings.Global.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0));
                    }
                    catch (Exception ex)
                    {
                        adb.put("DEVELOPMENT_SETTINGS_ENABLED", ex.getMessage());
                    }
                }
                catch (Exception ignored)
                {
                }

                // getSystemProperty returns null when getprop prints nothing and an empty string
                // when it can't be run; both give false here. A value such as "mtp,adb" gives
                // true.
                var usbFunc = getSystemProperty("sys.usb.state");
                adb.put("isUsbAdbFunctionEnabled", usbFunc != null && usbFunc.contains("adb"));

                // Each probe can block for up to the 1000 ms connect timeout, so these two calls
                // alone can take about two seconds on this thread.
                adb.put("EmuClientPort", isPortOpen(5555));
                adb.put("EmuServerPort", isPortOpen(5037));

                {
                    // Empty and missing values are both stored as null, so WifiPort is either a
                    // non-empty port string or null.
                    var port = getSystemProperty("service.adb.tcp.port");
                    if (port == null || port.isEmpty())
                    {
                        port = null;
                    }
                    adb.put("WifiPort", port);
                }
            }
            catch (Exception ex)
            {
                // Keys written before the failure stay in the map alongside Error.
                adb.put("Error", ex.getMessage());

                Log.d("MILALOR", "Adb check", ex);
            }
            diagnostics.put("ADB", adb);
        }

        {
            try
            {
                // getStorageInfo records its own per-device and data-partition errors, so this
                // catch only sees failures outside them. Its message then replaces the whole
                // Storage map with a string.
                diagnostics.put("Storage", getStorageInfo());
            }
            catch (Exception ex)
            {
                diagnostics.put("Storage", ex.getMessage());
            }
        }

        {
            try
            {
                // getCpuInfo catches its own errors, so this catch only covers failures outside
                // it.
                diagnostics.put("CpuInfo", getCpuInfo());
            }
            catch (Exception ex)
            {
                Log.d("MILALOR", "CpuInfo check", ex);
            }
        }

        {
            try
            {
                // getMemoryInfo records its own errors under an Error key, so a failure caught
                // here leaves no MemoryInfo entry at all, only a log line.
                diagnostics.put("MemoryInfo", getMemoryInfo());
            }
            catch (Exception ex)
            {
                Log.d("MILALOR", "MemoryInfo check", ex);
            }
        }

        {
            try
            {
                // getSystemProperties declares IOException and InterruptedException, so a failed
                // getprop run or an interrupt while waiting lands here and the SystemProperties
                // key is left out.
                diagnostics.put("SystemProperties", getSystemProperties());
            }
            catch (Exception ex)
            {
                Log.d("MILALOR", "SystemProperties check", ex);
            }
        }

        return diagnostics;
    }

    /**
     * Builds one nested map per "processor" line, named processor0, processor1 and so on in file
     * order. Key lines before the first processor or after a blank line go to the top level.
     * TreeMap orders the names as strings, so processor10 sorts before processor2.
     */
    public static TreeMap getCpuInfo()
    {
        var cpuInfo = new TreeMap<String, Object>();
        try
        {
            // readFileLines returns an empty list instead of throwing when the file can't be read,
            // so that case yields only processor_count 0 and no Error key.
            var lines = readFileLines("/proc/cpuinfo");
            int processorCount = 0;
            int extraLineCount = 0;
            TreeMap<String, Object> currentProcessor = null;
            for (var line : lines)
            {
                if (line.isEmpty())
                {
                    // A blank line ends the current processor block, so key lines after it go to
                    // the top-level map until the next processor line.
                    currentProcessor = null;
                    continue;
                }
                var m = CPU_LINE_PATTERN.matcher(line);
                if (m.matches())
                {
                    var key = m.group(1).trim();
                    var value = m.group(2);

                    if ("processor".equals(key))
                    {
                        // The processor line's own value isn't stored. The map is named from
                        // processorCount, which counts processor lines rather than reading their
                        // numbers.
                        currentProcessor = new TreeMap<>();
                        cpuInfo.put("processor" + processorCount, currentProcessor);
                        processorCount++;
                    }
                    else if ("Features".equals(key) || "flags".equals(key))
                    {
                        // Feature lists are split on runs of whitespace into a String array, so
                        // "fp asimd aes" becomes three elements.
                        var flags = value.split("\\s+");
                        if (currentProcessor != null)
                        {
                            currentProcessor.put(key, flags);
                        }
                        else
                        {
                            cpuInfo.put(key, flags);
                        }
                    }
                    else
                    {
                        // A repeated key within the same map overwrites the earlier value.
                        if (currentProcessor != null)
                        {
                            currentProcessor.put(key, value);
                        }
                        else
                        {
                            cpuInfo.put(key, value);
                        }
                    }
                }
                else
                {
                    // The counter is shared by all blocks, so raw lines are numbered across the
                    // whole file. The first unmatched line under processor0 is _R-1, and the next
                    // one at the top level is _R-2.
                    extraLineCount++;
                    if (currentProcessor != null)
                    {
                        currentProcessor.put("_R-" + extraLineCount, line);
                    }
                    else
                    {
                        cpuInfo.put("_R-" + extraLineCount, line);
                    }
                }
            }

            // Written last and only on success; it equals the number of processor maps.
            cpuInfo.put("processor_count", processorCount);
        }
        catch (Exception ex)
        {
            // Entries parsed before the failure remain next to Error.
            cpuInfo.put("Error", ex.getMessage());
            Log.d("Milalor", "getCpuInfo()", ex);
        }
        return cpuInfo;
    }

    public static TreeMap getMemoryInfo()
    {
        var memInfo = new TreeMap<String, Object>();
        try
        {
            // As in getCpuInfo, an unreadable file gives an empty map rather than an Error entry.
            var lines = readFileLines("/proc/meminfo");
            int extraLineCount = 0;
            for (var line : lines)
            {
                var m = MEMINFO_LINE_PATTERN.matcher(line);
                if (m.matches())
                {
                    var key = m.group(1).trim();
                    var value = m.group(2);
                    // Values stay strings with their units, and a duplicate key keeps the last
                    // value.
                    memInfo.put(key, value);
                }
                else
                {
                    extraLineCount++;
                    // Blank or colon-free lines are kept verbatim under _R-1, _R-2 and so on, in
                    // order of appearance.
                    memInfo.put("_R-" + extraLineCount, line);
                }
            }
        }
        catch (Exception ex)
        {
            memInfo.put("Error", ex.getMessage());
            Log.d("Milalor", "getMemoryInfo()", ex);
        }
        return memInfo;
    }

    /**
     * Runs getprop without arguments and parses every output line. Unlike the other collectors,
     * I/O and interrupt failures propagate to the caller.
     */
    public static TreeMap getSystemProperties() throws IOException, InterruptedException
    {
        var properties = new TreeMap<String, Object>();
        int extraLineCount = 0;
        Process process = Runtime.getRuntime().exec("getprop");
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null)
        {
            // A failure while handling one line is logged, and the loop moves on to the next line.
            try
            {
                var m = PROPERTY_LINE_PATTERN.matcher(line);
                if (m.matches())
                {
                    var key = m.group(1);
                    var value = m.group(2);
                    properties.put(key, value);
                }
                else
                {
                    // Lines without the bracketed form are kept verbatim under _R-n.
                    extraLineCount++;
                    properties.put("_R-" + extraLineCount, line);
                }
            }
            catch (Exception ex)
            {
                Log.d("Milalor", "getSystemProperties()", ex);
            }
        }
        // All output is read to the end before waitFor, so the child can't stall on a full output
        // pipe while this thread waits for it to exit.
        reader.close();
        process.waitFor();
        return properties;
    }

    /**
     * Never returns null. When an IOException occurs it returns the lines read so far, and when
     * the file can't be opened it returns an empty list.
     */
    public static ArrayList<String> readFileLines(String filePath)
    {
        ArrayList<String> fileLines = new ArrayList<>();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(filePath));
            String line;
            while ((line = reader.readLine()) != null)
            {
                fileLines.add(line);
            }
        }
        catch (IOException ex)
        {
            Log.d("Milalor", "readFile()", ex);
        }
        finally
        {
            // reader stays null if the FileReader constructor failed, so close is only attempted
            // on an opened file.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        return fileLines;
    }

    /**
     * Returns the first line getprop prints for the property. The result is null if getprop prints
     * nothing, and the initial empty string if the command can't be started or read.
     */
    public static String getSystemProperty(final String property)
    {
        String result = "";
        try
        {
            Process process = Runtime.getRuntime().exec("getprop " + property);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result = reader.readLine();
            reader.close();
        }
        catch (IOException ex)
        {
            Log.d("Milalor", "getSystemProperty()", ex);
        }
        return result;
    }

    /**
     * Reports whether a TCP connection to the port succeeds within 1000 ms. A refusal, a timeout
     * or an unresolvable host each surface as an IOException and give false.
     */
    public static boolean isPortOpen(final int port)
    {
        Socket socket = new Socket();
        // The setting milalor.probe.host points the probe at another host (runs and tests: this machine).
        InetSocketAddress address = new InetSocketAddress(System.getProperty("milalor.probe.host", "10.0.2.2"), port);
        try
        {
            socket.connect(address, 1000);
            return true;
        }
        catch (IOException ex)
        {
            Log.d("Milalor", "isPortOpen()", ex);
            return false;
        }
        finally
        {
            // The socket is closed on both the true and false paths, including after the return
            // inside try.
            try
            {
                socket.close();
            }
            catch (IOException ex)
            {
                Log.d("Milalor", "isPortOpen()", ex);
            }
        }
    }

    /**
     * Returns one entry per candidate block device that exists under /sys/block and has at least
     * one readable attribute. The same map also holds totalBytes, availableBytes, freeBytes and
     * reservedBytes for the data partition.
     */
    public static TreeMap getStorageInfo()
    {

        var storage = new TreeMap<String, Object>();

        {

            // The candidate list is fixed at 81 names; devices with any other name are never
            // reported.
            ArrayList<String> candidates = new ArrayList<>();

            for (int i = 0; i <= 7; i++)
            {
                candidates.add("mmcblk" + i);
                candidates.add("mmcblk" + i + "p1");
            }
            candidates.add("mmcblk0boot0");
            candidates.add("mmcblk0boot1");
            candidates.add("mmcblk0rpmb");
            // i is a char, so "sd" + i appends the letter, giving sda and sda1 through sdh and
            // sdh1.
            for (var i = 'a'; i <= 'h'; i++)
            {
                var blockDeviceName = "sd" + i;
                candidates.add(blockDeviceName);
                candidates.add(blockDeviceName + "1");
            }
            candidates.add("nvme0n1");
            candidates.add("nvme0n1p1");
            for (int i = 0; i <= 15; i++)
            {
                candidates.add("dm-" + i);
            }
            for (int i = 0; i <= 15; i++)
            {
                candidates.add("loop" + i);
            }
            for (int i = 0; i <= 3; i++)
            {
                candidates.add("ram" + i);
                candidates.add("zram" + i);
            }
            candidates.add("vda");
            candidates.add("vdb");
            candidates.add("vda1");
            candidates.add("vdb1");

            final var candidatesArray = candidates.toArray(new String[0]);

            for (final var blockDeviceName : candidatesArray)
            {
                try
                {
                    var blockDeviceFile = new File("/sys/block/" + blockDeviceName);

                    // Names that aren't directories in sysfs are skipped silently, with no entry.
                    if (!blockDeviceFile.exists() || !blockDeviceFile.isDirectory())
                    {
                        continue;
                    }

                    var blockDeviceInfo = new TreeMap<String, Object>();

                    collectBlockDeviceInfo(blockDeviceInfo, blockDeviceName);

                    // A device directory where no attribute file could be read is left out rather
                    // than stored as an empty map.
                    if (blockDeviceInfo.isEmpty())
                    {
                        continue;
                    }

                    storage.put(blockDeviceName, blockDeviceInfo);
                }
                catch (Exception ex)
                {
                    // A failure for one device is stored under Error-<name>, and the loop
                    // continues with the next candidate.
                    storage.put("Error-" + blockDeviceName, ex.getMessage());
                }
            }
        }

        {
            try
            {
                File dataDir = Environment.getDataDirectory();
                StatFs stat = new StatFs(dataDir.getAbsolutePath());

                long blockSize = stat.getBlockSizeLong();
                long totalBlocks = stat.getBlockCountLong();
                long availableBlocks = stat.getAvailableBlocksLong();
                long freeBlocks = stat.getFreeBlocksLong();

                // Byte totals are block counts times block size; with 4096-byte blocks and 1000
                // free blocks, freeBytes is 4,096,000.
                long totalBytes = totalBlocks * blockSize;
                long availableBytes = availableBlocks * blockSize;
                long freeBytes = freeBlocks * blockSize;

                // Free blocks include those reserved for privileged use, while available blocks
                // exclude them, so the difference is the reserved space. With 1000 free and 900
                // available 4096-byte blocks, reservedBytes is 409,600.
                long reservedBytes = freeBytes - availableBytes;

                storage.put("totalBytes", totalBytes);
                storage.put("availableBytes", availableBytes);
                storage.put("freeBytes", freeBytes);
                storage.put("reservedBytes", reservedBytes);
            }
            catch (Exception ex)
            {
                // This Error key is separate from the per-device Error-<name> keys, so device
                // entries survive a StatFs failure.
                storage.put("Error", ex.getMessage());
            }
        }

        return storage;
    }

    // Reads the sysfs attributes of the block device, its device and its queue.
    public static void collectBlockDeviceInfo(TreeMap blockDeviceInfo, String blockDeviceName) {

        String blockDeviceRoot = "/sys/block/" + blockDeviceName;
        String deviceRoot = blockDeviceRoot + "/device";
        String queueRoot = blockDeviceRoot + "/queue";

        var blockDeviceRootDir = new File(blockDeviceRoot);
        // Repeats the caller's existence check, so a direct call for a missing device returns with
        // the map untouched.
        if (!blockDeviceRootDir.exists() || !blockDeviceRootDir.isDirectory())
        {
            return;
        }

        try {
            // size is the capacity in 512-byte sectors, stored as the raw string; 244277248
            // sectors is 125,069,950,976 bytes.
            putFileContent(blockDeviceInfo, "size_blocks", blockDeviceRoot + "/size");
            // uevent files span several lines, but putFileContent keeps only the first.
            putFileContent(blockDeviceInfo, "uevent_block", blockDeviceRoot + "/uevent");
            putFileContent(blockDeviceInfo, "stat", blockDeviceRoot + "/stat");
            putFileContent(blockDeviceInfo, "inflight", blockDeviceRoot + "/inflight");
            putFileContent(blockDeviceInfo, "alignment_offset", blockDeviceRoot + "/alignment_offset");

            // Which device attributes exist depends on the kind of device, so keys from this group
            // appear only where the file is present and readable.
            putFileContent(blockDeviceInfo, "name", deviceRoot + "/name");
            putFileContent(blockDeviceInfo, "manfid", deviceRoot + "/manfid");
            putFileContent(blockDeviceInfo, "oemid", deviceRoot + "/oemid");
            putFileContent(blockDeviceInfo, "fwrev", deviceRoot + "/fwrev");
            putFileContent(blockDeviceInfo, "prv", deviceRoot + "/prv");
            putFileContent(blockDeviceInfo, "date", deviceRoot + "/date");
            putFileContent(blockDeviceInfo, "cid", deviceRoot + "/cid");
            putFileContent(blockDeviceInfo, "csd", deviceRoot + "/csd");
            putFileContent(blockDeviceInfo, "ext_csd_rev", deviceRoot + "/ext_csd_rev");
            putFileContent(blockDeviceInfo, "serial", deviceRoot + "/serial");
            putFileContent(blockDeviceInfo, "hwrev", deviceRoot + "/hwrev");
            putFileContent(blockDeviceInfo, "type", deviceRoot + "/type");
            putFileContent(blockDeviceInfo, "index", deviceRoot + "/index");
            putFileContent(blockDeviceInfo, "model", deviceRoot + "/model");
            putFileContent(blockDeviceInfo, "vendor", deviceRoot + "/vendor");
            putFileContent(blockDeviceInfo, "rev", deviceRoot + "/rev");
            putFileContent(blockDeviceInfo, "id", deviceRoot + "/id");
            putFileContent(blockDeviceInfo, "wlun", deviceRoot + "/wlun");
            putFileContent(blockDeviceInfo, "uevent_device", deviceRoot + "/uevent");

            putFileContent(blockDeviceInfo, "logical_block_size", queueRoot + "/logical_block_size");
            putFileContent(blockDeviceInfo, "physical_block_size", queueRoot + "/physical_block_size");
            putFileContent(blockDeviceInfo, "minimum_io_size", queueRoot + "/minimum_io_size");
            putFileContent(blockDeviceInfo, "optimal_io_size", queueRoot + "/optimal_io_size");
            putFileContent(blockDeviceInfo, "hw_sector_size", queueRoot + "/hw_sector_size");
            putFileContent(blockDeviceInfo, "max_hw_sectors_kb", queueRoot + "/max_hw_sectors_kb");
            putFileContent(blockDeviceInfo, "max_sectors_kb", queueRoot + "/max_sectors_kb");
            putFileContent(blockDeviceInfo, "read_ahead_kb", queueRoot + "/read_ahead_kb");
            putFileContent(blockDeviceInfo, "write_cache", queueRoot + "/write_cache");
            putFileContent(blockDeviceInfo, "discard_granularity", queueRoot + "/discard_granularity");
            putFileContent(blockDeviceInfo, "discard_max_bytes", queueRoot + "/discard_max_bytes");
            putFileContent(blockDeviceInfo, "nr_requests", queueRoot + "/nr_requests");
            putFileContent(blockDeviceInfo, "depth", queueRoot + "/depth");
            putFileContent(blockDeviceInfo, "iostats", queueRoot + "/iostats");
            putFileContent(blockDeviceInfo, "rotational", queueRoot + "/rotational");
            putFileContent(blockDeviceInfo, "write_zeroes_max_bytes", queueRoot + "/write_zeroes_max_bytes");
            putFileContent(blockDeviceInfo, "disallow_write_zeroes", queueRoot + "/disallow_write_zeroes");
        }
        catch (Throwable e)
        {
            // Each putFileContent call catches its own errors, so one missing attribute never
            // stops the rest of the list.
            blockDeviceInfo.put("error", e.getMessage());
        }
    }

    // Stores the trimmed first line of the file under the key; any failure is ignored.
    public static void putFileContent(TreeMap blockDeviceInfo, String key, String path)
    {
        {
            BufferedReader reader = null;
            try
            {
                File file = new File(path);
                // A missing or unreadable attribute simply leaves the key absent.
                if (!file.exists() || !file.canRead())
                {
                    return;
                }

                reader = new BufferedReader(new FileReader(file));
                String line = reader.readLine();
                // An empty file also adds no key, so a key is present only with a value read from
                // the file.
                if (line == null)
                {
                    return;
                }
                // Leading and trailing whitespace is trimmed, so a line of only spaces is stored
                // as an empty string.
                blockDeviceInfo.put(key, line.trim());
            }
            catch (Throwable ignored)
            {
            }
            finally
            {
                // The reader is closed whether the read succeeded or failed, and errors from close
                // are ignored as well.
                try
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
                catch (Throwable ignored)
                {
                }
            }
        }
    }
}
