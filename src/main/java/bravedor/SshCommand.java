package bravedor;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Methods to execute and handle ssh commands for raw data.
 */
public class SshCommand {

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
        try {
            LogOut.getInstance().debugln("Executing SSH command: " + command);
            Channel channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            BufferedReader br = new BufferedReader(new InputStreamReader(channel.getInputStream()));
            BufferedReader brErr = new BufferedReader(new InputStreamReader(channel.getExtInputStream()));
            channel.connect(5000);
            String line;
            LinkedList<String> output = new LinkedList<>();
            LinkedList<String> outputErr = new LinkedList<>();
            while ((line = br.readLine()) != null) {
                output.add(line);
                LogOut.getInstance().debugln("SshCommandOutput: " + line);
            }
            while ((line = brErr.readLine()) != null) {
                outputErr.add(line);
                LogOut.getInstance().debugln("SshCommandOutputErr: " + line);
            }
            channel.disconnect();
            return new ExtendedOutput(output, outputErr);
        } catch (JSchException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        } catch (Exception ex) {
            return null;
        }
    }
}
