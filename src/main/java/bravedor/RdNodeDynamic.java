package bravedor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Contains all data an RDNode can hold from SHELL commands and interface queries.
 */
public class RdNodeDynamic {

    DynamicDataSingleton dds = DynamicDataSingleton.getInstance();

    private RdNode node;
    /* given the nic name I can find the RdNicDynamic with nic status */
    private LinkedHashMap<String, RdNicDynamic> nicByString = new LinkedHashMap<>();
    /* given device (e.g. /dev/da1) you can get iscsi target with report def.*/
    private LinkedHashMap<String, IscsiTarget> iscsiTgtByString = new LinkedHashMap<>();

    /* Container to map RdIscsiTarget to IscsiTarget from LoadIscsiCtl */
    private LinkedHashMap<RdIscsiTarget, LinkedList<IscsiTarget>> rdIscsiTgtToIscsiTgt = new LinkedHashMap<>();

    private RdMultipathDynamic rmd;

    public RdNodeDynamic(RdNode node) {
        this.node = node;
        rmd = new RdMultipathDynamic(this);
    }

    public RdNode getNode() {
        return node;
    }

    protected void setNic(RdNicDynamic rnd) {
        dds.setNicDynamic(rnd);
        this.nicByString.put(rnd.getNic().getName(), rnd);
    }

    /**
     * Returns a dynamic object for that nic.
     *
     * @param name
     * @return
     */
    protected RdNicDynamic getNicByName(String name) {

        return nicByString.get(name);

    }

    /**
     * Updates the IscsiTarget information.
     *
     * @param lit
     */
    protected void updateIscsiTgt(LoadIscsiCtl lit) {
        iscsiTgtByString = new LinkedHashMap<>();
        Iterator<String> litIt = lit.getTargets();

        while (litIt.hasNext()) {
            String tgt = litIt.next();
            iscsiTgtByString.put(lit.getTargetDetails().get(tgt).getTargetPath(), lit.getTargetDetails().get(tgt));
        }
    }

    /**
     * Passes the shell output to the multipath object, so that it can update
     * the internal states of all multi paths.
     *
     * @param shellOutput
     */
    protected void updateMultipath(Iterator<String> shellOutput) {
        rmd.update(shellOutput);
    }

    protected RdMultipathDynamic getMultipathDynamic() {
        return rmd;
    }

    /**
     * Returns the iscsi target by device name (da1, da2 etc).
     *
     * @param deviceName
     * @return
     */
    protected IscsiTarget getIscsiTgtByDevice(String deviceName) {
        return iscsiTgtByString.get(deviceName);
    }

    /**
     * returns the nodes name to be displayed in jtree
     *
     * @return
     */
    public String getJtreeText() {
        return node.getName() + " (" + node.getSerialNo() + ")";
    }
}
