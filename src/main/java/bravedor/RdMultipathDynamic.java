package bravedor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * The multipath devices of a node as "gmultipath status" reports them: name, state and
 * components.
 */
public class RdMultipathDynamic {

    private RdNodeDynamic rNodeD;
    private LinkedHashMap<String, String> stateByName = new LinkedHashMap<>();
    private LinkedHashMap<String, LinkedList<String>> componentsByName = new LinkedHashMap<>();

    public RdMultipathDynamic(RdNodeDynamic rNodeD) {
        this.rNodeD = rNodeD;
    }

    /**
     * A device line holds name, state and its first component; the lines below it that start
     * with blanks hold its further components. The header line is skipped.
     */
    protected synchronized void update(Iterator<String> shellOutput) {
        stateByName = new LinkedHashMap<>();
        componentsByName = new LinkedHashMap<>();
        LinkedList<String> components = null;

        while (shellOutput.hasNext()) {
            String line = shellOutput.next();
            String[] cols = line.trim().split("\\s+");

            if (line.trim().isEmpty() || cols[0].equals("Name")) {
                continue;
            }
            if (!Character.isWhitespace(line.charAt(0)) && cols.length >= 2) {
                components = new LinkedList<>();
                stateByName.put(cols[0], cols[1]);
                componentsByName.put(cols[0], components);
                if (cols.length > 2) {
                    components.add(line.trim().split("\\s+", 3)[2]);
                }
            } else if (components != null) {
                components.add(line.trim());
            }
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (String name : stateByName.keySet()) {
            sb.append(name).append(": ").append(stateByName.get(name)).append(' ').append(componentsByName.get(name)).append('\n');
        }
        return sb.toString();
    }
}
