package bravedor;

import java.io.Serializable;

/**
 * An IPv4 address with its netmask. Without a mask a /24 network is assumed.
 */
public class RdIp implements Serializable {

    private static final long serialVersionUID = 1000;

    private String ipAddress;
    private String ipMask;

    public RdIp(String ipAddress) {
        this(ipAddress, "255.255.255.0");
    }

    public RdIp(String ipAddress, String ipMask) {
        this.ipAddress = ipAddress;
        this.ipMask = ipMask;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getIpMask() {
        return ipMask;
    }

    @Override
    public String toString() {
        return ipAddress + "/" + ipMask;
    }
}
