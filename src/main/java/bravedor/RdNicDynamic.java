package bravedor;

import java.util.LinkedHashMap;

/**
 * Represens a nic and its current state: up, declared availabel, connected by
 * switch etc.
 */
public class RdNicDynamic {

    private RdNic nic;
    private boolean up = false; // determine if declared on interface system
    private boolean connected = false; // determines if PLUGGED
    private boolean existing = false; // determines if declared here
    private boolean degraded = false; // only interesting in LACP NICs

    private LinkedHashMap<RdNicDynamic, Boolean> slavePorts = new LinkedHashMap<>();

    // To find cidr for held netmask
    private static LinkedHashMap<String, String> netmaskToCidr = new LinkedHashMap<String, String>();

    public RdNicDynamic(RdNic nic) {
        this.nic = nic;
        netmaskToCidr.put("255.255.255.0", "24");
        netmaskToCidr.put("255.255.255.128", "25");
        netmaskToCidr.put("255.255.255.192", "26");
        netmaskToCidr.put("255.255.255.224", "27");
        netmaskToCidr.put("255.255.255.240", "28");
        netmaskToCidr.put("255.255.255.248", "29");
        netmaskToCidr.put("255.255.254.0", "23");
        netmaskToCidr.put("255.255.252.0", "22");
        netmaskToCidr.put("255.255.248.0", "21");
        netmaskToCidr.put("255.255.0.0", "16");
    }

    public static String getNetToCidr(String netmask) {
        return netmaskToCidr.get(netmask);
    }

    public RdNic getNic() {
        return this.nic;
    }

    public boolean isUp() {
        return up;
    }

    public void setUp(boolean up) {
        this.up = up;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isExisting() {
        return existing;
    }

    public void setExisting(boolean existing) {
        this.existing = existing;
    }

    public boolean isDegraded() {
        return degraded;
    }

    public void setDegraded(boolean degraded) {
        this.degraded = degraded;
    }

    /**
     * stores the information which slave port is currently active (needed for
     * alarms)
     *
     * @param rnd
     * @param active
     */
    protected void setSlavePort(RdNicDynamic rnd, boolean active) {
        slavePorts.put(rnd, active);
    }

    protected boolean isSlavePortActive(RdNicDynamic rnd) {
        if (slavePorts.get(rnd) != null) {
            if (slavePorts.get(rnd) == true) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return this.nic.toString() + " / existing: " + this.existing + " / up: " + this.up + " / connected: " + this.connected + " / degraded: " + degraded;
    }
}
