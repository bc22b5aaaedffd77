/*
 * Reads a signed license file and checks it against this application and this machine's network
 * adapters. refreshLicense reads license.keystore; loadLicenseKey verifies the signature with a
 * bundled public key ring and copies the application, serial number and hardware id features;
 * validateLicenseFields then checks them in order, ending with a hardware match against an id
 * built from MD5 hashes of physical adapter MACs. Only a successful hardware match sets verified,
 * and success publishes a LicenseEvent. A hardware mismatch schedules a retry on a timer with a
 * doubling delay, which is reset whenever the computed machine id changes.
 */
package com.obterel.KX.manager.main;

import com.verhas.licensor.License;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Timer;

import app.event.LicenseEvent;
import app.event.Log2;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.openpgp.PGPException;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class LicenseManager implements LicenseSource
{
    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach it.
     */
    private static LicenseManager instance = new LicenseManager();

    public static LicenseManager getInstance()
    {
        return instance;
    }

    private static final Logger logger = Log.getLogger(LicenseManager.class);
    private static final int SUCCESS = 0;
    private static final int NO_LICENSE_FILE = -1;
    private static final int ERROR_FORMAT = -2;
    private static final int ERROR_IO = -3;
    private static final int ERROR_MODEL_MISMATCH = -106;
    private static final int ERROR_NODE_NUMBER = -107;
    private static final int ERROR_SERIAL_EMPTY = -108;
    private static final int ERROR_HARDWARE_MISMATCH = -201;
    private static final String APP_NAME = "KE Manager";
    private static final String KEYSTORE_FILE_NAME = "license.keystore";
    /**
     * Set once in the static block from whether the Jetty logger was obtained, so the two always
     * hold opposite values. Together they pick the machine-id and hardware-matching scheme.
     */
    private static final boolean loggerAvailable;
    private static final boolean loggerMissing;
    /**
     * Cached result of the last getMachineId call; a change in its value resets the retry delay.
     */
    private String machineId = null;
    private boolean verified = false;
    private String application;
    private String serialNumber = "";
    private int maxNodes = 0;
    private int nodeNumber = 0;
    private String hardwareId = null;
    /**
     * Remembers the previous refresh result so the same failure is logged only once, not on every
     * retry.
     */
    private int lastResult = 0;
    /**
     * Timer(String) creates a non-daemon thread, and it runs every scheduled LicenseCheckTask in
     * turn.
     */
    private Timer timer = new Timer("Soft License");

    /*
     * 2 seconds
     */
    private static final long INITIAL_RETRY_DELAY = 2 * 1000;

    /**
     * Starts at 2000 ms and grows on each hardware mismatch; see refreshLicense.
     */
    private long retryDelayMillis = INITIAL_RETRY_DELAY;

    static
    {
        loggerAvailable = (logger != null);
        loggerMissing = (logger == null);
    }

    /**
     * Usable IPv4 addresses of this host, pushed by CrossPlatformIpChangeMonitor whenever they
     * change.
     */
    private volatile InetAddress[] ipv4List = new InetAddress[0];

    private LicenseManager()
    {
    }

    /** Takes the addresses the IP monitor knows at this moment. */
    public void init()
    {
        InetAddress[] addrs = CrossPlatformIpChangeMonitor.getAllNetAddrs();
        if (addrs != null)
        {
            setIpv4List(addrs);
        }
    }

    public void setIpv4List(InetAddress[] addrs)
    {
        ipv4List = addrs.clone();
    }

    public InetAddress[] getAddresses()
    {
        return ipv4List.clone();
    }

    @Override
    public void start()
    {
        checkLicense();
    }

    /** Cancels pending retries; the timer thread is not a daemon and would keep the JVM alive. */
    @Override
    public void stop()
    {
        timer.cancel();
    }

    @Override
    public int getStatus()
    {
        if (verified)
        {
            return SUCCESS;
        }
        return lastResult != SUCCESS ? lastResult : NO_LICENSE_FILE;
    }

    @Override
    public boolean isReady()
    {
        return verified;
    }

    @Override
    public void onLicenseChanged()
    {
    }

    @Override
    public boolean isVerified()
    {
        return verified;
    }

    public String getApplication()
    {
        return application;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public int getMaxNodes()
    {
        return maxNodes;
    }

    public int getNodeNumber()
    {
        return nodeNumber;
    }

    @Override
    public int getCheckResult()
    {
        return 0;
    }

    @Override
    public String getLicenseInfo()
    {
        // Returns "" until a license is verified, otherwise
        // serial;application;maxNodes;nodeNumber, for example "S1;KE Manager;0;0".
        return isVerified() && serialNumber != null ? serialNumber + ";" + application + ";" + maxNodes + ";" + nodeNumber : "";
    }

    @Override
    public void checkLicense()
    {
        if ((this.refreshLicense()) == SUCCESS)
        {
            return;
        }
    }

    @Override
    public int refreshLicense()
    {
        // Every call re-reads the file, so a license installed or replaced on disk is picked up on
        // the next refresh.
        int res = readKeystoreFile();

        if (res != SUCCESS && res != lastResult)
        {
            // Codes above -40 are -1, -2 and -3 (no file, format, I/O) and share one message; the
            // lower, field-specific codes get their own messages.
            if (res > -40)
            {
                Log2.error(LicenseManager.class, "Cannot find the KVM over IP authentication file.");
            }
            else
            {
                switch (res)
                {
                    case ERROR_HARDWARE_MISMATCH:
                        Log2.error(LicenseManager.class, "Found License file: Hardware is not matched.");
                        break;
                    case ERROR_SERIAL_EMPTY:
                        Log2.error(LicenseManager.class, "Found License file: Serial number is empty.");
                        break;
                    case ERROR_NODE_NUMBER:
                        Log2.error(LicenseManager.class, "Found License file: Node number error.");
                        break;
                    case ERROR_MODEL_MISMATCH:
                        Log2.error(LicenseManager.class, "Found License file: Model names don't match.");
                        break;
                    default:
                        Log2.error(LicenseManager.class, "Authentication file error. Check the authentication file and try again.");
                        break;
                }
            }
        }
        // LicenseCheckTask calls back into this method, so a persistent mismatch keeps
        // rescheduling itself. The delay runs 2 s, 4 s and so on up to 2048000 ms; that is still
        // below 3600000, so it doubles once more to 4096000 ms and then stays there.
        if (res == ERROR_HARDWARE_MISMATCH)
        {
            // if hardware mismatched, try again later
            timer.schedule(new LicenseCheckTask(this), retryDelayMillis);
            if (retryDelayMillis < 3600000)
            {
                // double the retry time up to one hour
                retryDelayMillis *= 2;
            }
        }
        lastResult = res;
        return res;
    }

    private int readKeystoreFile()
    {
        // A relative name, so the file is resolved against the process working directory.
        File keystoreFile = new File(KEYSTORE_FILE_NAME);

        if (!keystoreFile.exists())
        {
            return NO_LICENSE_FILE;
        }

        try
        {
            FileInputStream fis = new FileInputStream(keystoreFile);
            StringWriter sw = new StringWriter();
            IOUtils.copy(fis, sw, "US-ASCII");

            return loadLicenseKey(sw.toString());
        }
        catch (IOException e)
        {
            return ERROR_IO;
        }
    }

    /**
     * Clears verified and serialNumber before parsing, so any failure leaves the manager
     * unverified. It returns NO_LICENSE_FILE when the signature does not verify or the key ring or
     * PGP data cannot be processed.
     */
    private int loadLicenseKey(String anyScriptKey)
    {
        // expected digest of the public key ring resource (placeholder)
        byte[] pubring = new byte[64];

        String licenseKey = anyScriptKey;
        int res = NO_LICENSE_FILE;
        final String _pubringResourseName = "lickey/pubring.gpg";

        verified = false;

        serialNumber = "";

        try
        {
            License license = new License();
            license.loadKeyRingFromResource(_pubringResourseName, pubring);
            license.setLicenseEncoded(licenseKey);

            // Fields are copied only from a license whose signature checked out; otherwise
            // application and hardwareId keep their earlier values.
            if (license.isVerified())
            {
                application = license.getFeature("application");
                serialNumber = license.getFeature("serialno");
                hardwareId = license.getFeature("hardwareid");
                res = loadLicense();
            }
        }
        catch (IOException | PGPException | RuntimeException e)
        {
            return res;
        }
        return res;
    }

    /**
     * On success, logs the serial number and publishes a LicenseEvent carrying getLicenseInfo on
     * the shared message bus.
     */
    private int loadLicense()
    {
        int res = validateLicenseFields();

        if (res != 0)
        {
            return res;
        }

        logger.info("Found License key:");
        logger.info("    Serial Number: " + serialNumber);

        ServerMain.getMessageBus().enqueue(new LicenseEvent(getLicenseInfo()));
        return 0;
    }

    /**
     * Checks run in a fixed order and the first failure is returned. The hardware check comes last
     * because it is the only step that sets verified.
     */
    private int validateLicenseFields()
    {
        if (!APP_NAME.equals(application))
        {
            return ERROR_MODEL_MISMATCH;
        }

        if (serialNumber == null || serialNumber.trim().isEmpty())
        {
            return ERROR_SERIAL_EMPTY;
        }

        if (nodeNumber < 0)
        {
            return ERROR_NODE_NUMBER;
        }

        if (loggerAvailable)
        {
            return matchHardwareIdList();
        }
        else
        {
            return matchHardwareId();
        }
    }

    /**
     * getMachineId is called for its side effect of refreshing the cached machineId, which is then
     * compared case-insensitively with the trimmed hardwareId.
     */
    private int matchHardwareId()
    {
        if (getMachineId() != null && !machineId.isEmpty() &&
            hardwareId != null && machineId.equalsIgnoreCase(hardwareId.trim()))
        {
            verified = true;
            return 0;
        }

        return ERROR_HARDWARE_MISMATCH;
    }

    /**
     * Both ids are comma-separated lists and any overlap is enough. For example, a hardwareId of
     * "CCKMAA, CCKMBB" matches a machineId of "CCKMbb", and empty entries in the license list are
     * skipped.
     */
    private int matchHardwareIdList()
    {
        if (getMachineId() == null || machineId.isEmpty() || hardwareId == null)
        {
            return ERROR_HARDWARE_MISMATCH;
        }

        String aKey[] = hardwareId.split(",");
        String aMachine[] = machineId.split(",");

        for (String s : aKey)
        {
            s = s.trim();
            s = s.toUpperCase();
            if (s.isEmpty())
            {
                continue;
            }
            for (String m : aMachine)
            {
                if (s.equalsIgnoreCase(m.trim()))
                {
                    verified = true;
                    return 0;
                }
            }
        }
        return ERROR_HARDWARE_MISMATCH;
    }

    /**
     * Writes the text to license.keystore before validating it, so an invalid license still
     * replaces the stored file. It returns the license info only when loading succeeds and
     * verifies, and "" otherwise. The file is deleted only when loading throws.
     */
    public String installLicense(InputStream is)
    {
        StringWriter sw;
        try
        {
            sw = new StringWriter();
            IOUtils.copy(is, sw, "US-ASCII");
            String licenseText = sw.toString();
            /*
                Throws FileNotFoundException if the file exists but is a directory rather than a 
                regular file, does not exist but cannot be created, or cannot be opened for any other reason
             */
            PrintWriter writer = new PrintWriter(KEYSTORE_FILE_NAME);
            writer.print(licenseText);
            writer.close();

            try
            {
                int res = loadLicenseKey(licenseText);

                if (res == SUCCESS && isVerified())
                {
                    return getLicenseInfo();
                }
                else
                {
                    return "";
                }
            }
            catch (Exception ex)
            {
                try
                {
                    File f = new File(KEYSTORE_FILE_NAME);
                    f.delete();
                }
                catch (Exception e)
                {
                    return "";
                }
                return "";
            }

        }
        catch (IOException ex)
        {
            return "";
        }

    }

    /**
     * A null id from any scheme becomes "". When the id differs from the cached one, the retry
     * delay restarts at 2 s, so a newly added adapter is retried quickly.
     */
    public String getMachineId()
    {
        String s;
        if (loggerAvailable)
        {
            if (loggerMissing)
            {
                s = getInterfaceIds();
            }
            else
            {
                s = getSortedInterfaceIds();
            }
        }
        else
        {
            s = getMd5MachineId();
        }

        if (s == null)
        {
            s = "";
        }

        if (!s.equals(machineId))
        {
            // machine id has been updated, reset retry time
            retryDelayMillis = INITIAL_RETRY_DELAY;
            machineId = s;
        }
        return machineId;
    }

    /**
     * An I/O failure while enumerating adapters yields "", which never matches a hardware id.
     */
    private String getMd5MachineId()
    {
        String s;

        try
        {
            s = computeMd5MachineId();
        }
        catch (IOException ex)
        {
            s = "";
        }

        return s;
    }

    private String getInterfaceIds()
    {
        String s;
        try
        {
            s = buildInterfaceIds();
        }
        catch (SocketException ex)
        {
            s = "";
        }

        return s;
    }

    /**
     * An enumeration failure yields "", so hardware matching fails instead of throwing.
     */
    private String getSortedInterfaceIds()
    {
        String s;
        try
        {
            s = computeSortedInterfaceIds();
        }
        catch (SocketException ex)
        {
            s = "";
        }

        return s;
    }

    private String buildInterfaceIds() throws SocketException
    {
        ArrayList<String> macs = new ArrayList<>();
        String adapterKey;

        for (Enumeration<NetworkInterface> adapters = NetworkInterface.getNetworkInterfaces();
            adapters.hasMoreElements();)
        {
            NetworkInterface ad = adapters.nextElement();

            if (isPhysicalInterface(ad))
            {
                adapterKey = toHex(ad.getHardwareAddress());
                if (adapterKey != null && !adapterKey.isEmpty())
                {
                    macs.add(adapterKey);
                }
            }
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0, numMacs = macs.size(); i < numMacs; i++)
        {
            String s = String.format("CCKM%s%s", macs.get(i), i < numMacs - 1 ? ", " : "");
            sb.append(s);
        }
        return sb.toString();
    }

    private String computeMd5MachineId() throws SocketException
    {
        String macStr;

        ArrayList<String> macs = new ArrayList<>();

        for (Enumeration<NetworkInterface> adapters = NetworkInterface.getNetworkInterfaces();
            adapters.hasMoreElements();)
        {
            NetworkInterface ad = adapters.nextElement();
            if (isPhysicalInterface(ad))
            {
                macStr = toHex(ad.getHardwareAddress());
                if (macStr != null && !macStr.isEmpty())
                {
                    macs.add(macStr);
                }
            }
        }

        // Sorting makes the hash independent of the order in which the operating system lists
        // adapters.
        Collections.sort(macs, new MacComparator(this));
        MD5Digest md5 = new MD5Digest();

        md5.reset();

        for (String s : macs)
        {
            String ss = "ATEN" + s;
            md5.update(ss.getBytes(), 0, ss.length());
        }

        byte[] hash = new byte[16];
        md5.doFinal(hash, 0);

        // fold 16 byte hash value into 8 byte result by bitwise XOR
        byte[] result = new byte[8];

        for (int i = 0; i < 8; i++)
        {
            // Folds the 16-byte digest to 8 bytes by XORing byte i with byte 8+i and the constant
            // 0x5A; the result is "CCKM" followed by 16 hex digits.
            result[i] = (byte) (hash[i] ^ hash[8 + i] ^ 0x5A);
        }

        return "CCKM" + toHex(result);
    }

    /**
     * Hashes each adapter separately with the same prefix and fold as computeMd5MachineId, then
     * sorts and joins the ids. Two adapters give "CCKM<16 hex>, CCKM<16 hex>", which
     * matchHardwareIdList splits on commas.
     */
    private String computeSortedInterfaceIds() throws SocketException
    {
        String macStr;

        ArrayList<String> macs = new ArrayList<>();

        for (Enumeration<NetworkInterface> adapters = NetworkInterface.getNetworkInterfaces();
            adapters.hasMoreElements();)
        {
            NetworkInterface ad = adapters.nextElement();

            if (isPhysicalInterface(ad))
            {
                macStr = toHex(ad.getHardwareAddress());
                if (macStr != null && !macStr.isEmpty())
                {
                    MD5Digest md5 = new MD5Digest();

                    md5.reset();
                    macStr = "ATEN" + macStr;
                    md5.update(macStr.getBytes(), 0, macStr.length());

                    byte[] hash = new byte[16];
                    md5.doFinal(hash, 0);

                    // fold 16 byte hash value into 8 byte result by bitwise XOR
                    byte[] result = new byte[8];

                    for (int i = 0; i < 8; i++)
                    {
                        result[i] = (byte) (hash[i] ^ hash[8 + i] ^ 0x5A);
                    }

                    String s = toHex(result);
                    macs.add(s);
                }
            }
        }

        Collections.sort(macs, new HashComparator(this));

        StringBuilder sb = new StringBuilder();

        for (int i = 0, numMacs = macs.size(); i < numMacs; i++)
        {
            String s1 = String.format("CCKM%s%s", macs.get(i), i < numMacs - 1 ? ", " : "");
            sb.append(s1);
        }

        return sb.toString();
    }

    /**
     * Keeps only adapters that are not loopback, not virtual subinterfaces and not point-to-point,
     * so tunnels and aliases do not change the machine id.
     */
    private boolean isPhysicalInterface(NetworkInterface iface) throws SocketException
    {
        return !(iface.isLoopback() || iface.isVirtual()) &&
            !iface.isPointToPoint();
    }

    /**
     * Emits two uppercase hex digits per byte, so {0x0A, (byte) 0xFF} becomes "0AFF"; a null
     * array, as returned for adapters without a hardware address, gives "".
     */
    private String toHex(byte[] bytes)
    {
        StringBuilder sb;

        if (bytes != null)
        {
            sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++)
            {
                sb.append(String.format("%02X", bytes[i]));
            }
            return sb.toString().toUpperCase();
        }
        return "";
    }
}
