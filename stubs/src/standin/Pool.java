package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for FreeBSD storage nodes, for running and testing the tools here: one ZFS pool of
 * the stand-in cluster, its devices, its datasets and the node that has it imported.
 */
final class Pool {

    final String name;
    final List<String> data = new ArrayList<>();
    final List<String> cache = new ArrayList<>();
    /** Dataset name to its sharenfs value. */
    final Map<String, String> sharenfs = new LinkedHashMap<>();
    /** Datasets whose sharenfs value was set (source "local"). */
    final List<String> setLocally = new ArrayList<>();
    /** The node that has the pool imported, or null. */
    Node holder;

    Pool(String name) {
        this.name = name;
    }

    /** The source column of "zfs get" for a dataset. */
    String source(String dataset) {
        return setLocally.contains(dataset) ? "local" : "default";
    }
}
