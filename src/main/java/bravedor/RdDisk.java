package bravedor;

import java.io.Serializable;

/**
 * Static data of a disk or partition. Its serial has eight digits and names the device on the
 * grinder: label/&lt;serial&gt; or multipath/&lt;serial&gt;.
 */
public class RdDisk implements Serializable {

    private static final long serialVersionUID = 1000;

    private String name;
    private Type type;
    private int partitionNo;
    private long size;
    private int serial;

    protected enum Type {

        CACHEDISK, CACHEPART, REAPERDISK, ANY
    }

    public RdDisk(String name, Type type, int partitionNo, long size) {
        this.name = name;
        this.type = type;
        this.partitionNo = partitionNo;
        this.size = size;
    }

    protected String getName() {
        return name;
    }

    protected Type getType() {
        return type;
    }

    protected int getSerial() {
        return serial;
    }

    protected void setSerial(int serial) {
        this.serial = serial;
    }

    @Override
    public String toString() {
        return name + "/" + type + " (" + serial + ", " + size + " bytes)";
    }
}
