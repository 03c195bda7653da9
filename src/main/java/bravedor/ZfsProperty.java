/*
 * Holds the four columns of one zfs get row as the strings it was given, without parsing. The
 * property column has no getter and shows only through toString.
 */
package bravedor;

/**
 * One row of "zfs get": dataset name, property, value and source.
 */
public class ZfsProperty {

    private String name;
    private String property;
    private String value;
    private String source;

    public ZfsProperty(String name, String property, String value, String source) {
        this.name = name;
        this.property = property;
        this.value = value;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "ZfsProperty{" + "name=" + name + ", property=" + property + ", value=" + value + ", source=" + source + '}';
    }
}
