package bravedor;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Methods to execute and handle ssh commands for raw data.
 */
public class SshCommand {

    /**
     * Each session gets its own JSch whose host keys are checked against the running user's
     * ~/.ssh/known_hosts.
     */
    static JSch createJSch() throws JSchException {
        JSch jsch = new JSch();
        jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
        return jsch;
    }

    /**
     * uses session to execute ssh command and collects its standard and error
     * output. Returns null if the command could not be executed.
     *
     * @param prop
     * @param session
     * @param command
     * @return
     */
    public ExtendedOutput executeCommand(Properties prop, Session session, String command) {
        Channel channel = null;
        try {
            LogOut.getInstance().debugln("Executing SSH command: " + command);
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            BufferedReader br = new BufferedReader(new InputStreamReader(channel.getInputStream()));
            // Error output is collected while stdout is read, so neither stream can stall the other.
            ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
            ((ChannelExec) channel).setErrStream(errBytes);
            channel.connect(5000);
            String line;
            LinkedList<String> output = new LinkedList<>();
            LinkedList<String> outputErr = new LinkedList<>();
            while ((line = br.readLine()) != null) {
                output.add(line);
                LogOut.getInstance().debugln("SshCommandOutput: " + line);
            }
            BufferedReader brErr = new BufferedReader(new StringReader(errBytes.toString()));
            while ((line = brErr.readLine()) != null) {
                outputErr.add(line);
                LogOut.getInstance().debugln("SshCommandOutputErr: " + line);
            }
            return new ExtendedOutput(output, outputErr);
        } catch (JSchException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        } catch (Exception ex) {
            return null;
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }
}
