/*
 * Opens a root SSH session to a node's management address on port 22, using the node's stored root
 * password. A caller starts the thread, waits for it to finish, then reads getSession.
 */
package bravedor;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * This class is used to open ssh connections to a node in a separate thread.
 */
public class SshConnectionThread extends Thread {

    RdNode node;
    /**
     * Stays null if getSession throws. If connect fails, it is set but not connected.
     */
    Session session;

    public SshConnectionThread(RdNode node) {
        this.node = node;
    }

    @Override
    public void run() {
        try {
            JSch jsch = SshCommand.createJSch();
            session = jsch.getSession("root", node.getMgmtIp().getIpAddress(), 22);
            session.setPassword(node.getRootPassword());
            session.connect(5000);
        } catch (JSchException ex) {
            System.out.println("bravedor.SshConnectionThread.run(): could not connect to " + node);
            System.out.println(ex);
        }
    }

    public RdNode getNode() {
        return node;
    }

    public Session getSession() {
        return session;
    }
}
