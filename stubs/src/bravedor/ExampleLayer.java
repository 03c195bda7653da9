package bravedor;

/**
 * Example for the README: builds a small storage layer (grinder g01, inspector i01, reaper r01
 * and pool g1 with a reaper disk and a cache partition) the way Devel.test3 does, and stores it
 * on the stand-in grinder g01 with BraveDorControl.setupGrinder.
 */
public class ExampleLayer {

    public static void main(String[] args) {
        BravedorStorageLayer rsl = build();
        BraveDorControl rdc = new BraveDorControl();
        RdGrinder grinder = (RdGrinder) rsl.getNodes(RdNode.Role.GRINDER).getFirst();
        rdc.setupGrinder(grinder, grinder.getMgmtIp());
        rdc.labelDisk(grinder, grinder.getDisks(RdDisk.Type.CACHEPART).getFirst());
        rdc.createIscsiInitiatorConf(grinder, (RdZpoolNfs) rsl.getNodes(RdNode.Role.ZPOOL).getFirst());
    }

    static BravedorStorageLayer build() {
        BravedorStorageLayer rsl = new BravedorStorageLayer(1, "example");

        RdGrinder grinder = new RdGrinder("g01", new RdIp("127.0.0.2"));
        grinder.setNetGw(new RdIp("127.0.0.1"));
        grinder.setNetDns(new RdIp("127.0.0.1"));
        grinder.addNic(new RdNic("em0", RdNic.Type.PHY, new RdIp("127.0.0.2")));
        RdNic em3 = new RdNic("em3", RdNic.Type.PHY, new RdIp("0.0.0.0"));
        RdNic em4 = new RdNic("em4", RdNic.Type.PHY, new RdIp("0.0.0.0"));
        RdNic lagg0 = new RdNic("lagg0", RdNic.Type.LAGG, new RdIp("0.0.0.0"));
        lagg0.addSlave(em3);
        lagg0.addSlave(em4);
        grinder.addNic(em3);
        grinder.addNic(em4);
        grinder.addNic(lagg0);
        RdInspector inspector = new RdInspector("i01", new RdIp("127.0.0.4"));
        RdReaper reaper = new RdReaper("r01", new RdIp("127.0.0.5"));
        RdZpoolNfs zpool = new RdZpoolNfs("g1", new RdIp("127.0.0.12"));
        zpool.addNic(new RdNic("em1", RdNic.Type.ZPOOL, new RdIp("127.0.0.12")));

        for (RdNode node : new RdNode[]{grinder, inspector, reaper, zpool}) {
            node.setRootPassword("bravedor");
            node.create(rsl);
        }

        RdDisk reaperDisk = new RdDisk("da1", RdDisk.Type.REAPERDISK, 0, 107374182400L);
        reaperDisk.setSerial(rsl.getNewDiskId(reaper, reaperDisk));
        reaper.addDisk(reaperDisk);
        RdIscsiTarget target = new RdIscsiTarget(reaperDisk, reaper.getMgmtIp());
        reaper.addIscsiTarget(target);
        zpool.addReaperDisk(target);

        RdDisk cachePart = new RdDisk("ada1", RdDisk.Type.CACHEPART, 1, 10737418240L);
        cachePart.setSerial(rsl.getNewDiskId(grinder, cachePart));
        grinder.addDisk(cachePart);
        zpool.addCachedisk(cachePart);

        RdZpoolDatasetNfs dataset = new RdZpoolDatasetNfs("data", zpool);
        dataset.setAllowedNetsIp("127.0.0.0");
        dataset.setAllowedNetsSubnet("255.0.0.0");
        zpool.addDataset(dataset);
        zpool.setCurGrinder(grinder);
        zpool.setCurInspector(inspector);
        return rsl;
    }
}
