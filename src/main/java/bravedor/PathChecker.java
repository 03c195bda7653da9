/*
 * Runs one latency-probe thread per path listed in a config file, waits a fixed time, then writes
 * each path's min, max and mean to a report file. main picks a constructor from the argument
 * count, and the constructor does all the work. It reads the config line by line, starting a
 * thread for each usable line with a short pause after every read, and then sleeps checkTimeout
 * seconds. It then walks the targets in config order, interrupting any thread still alive before
 * reading its getResult. The report is written as ASCII with CRLF line ends.
 */
package bravedor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PathChecker {

    String configFile;
    String performanceFile;
    PrintWriter performanceLog;

    int checkCount;
    long maxSector;
    int checkTimeout;
    
    /**
     * Pause in milliseconds after each config line, blank ones included, so threads start
     * staggered and earlier targets get slightly longer to run.
     */
    int threadStartWaitMillis = 100;
    
    boolean debugMe = false;
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        //parameters: configFile performanceFile checkCount maxSector checkTimeout
        if (args.length==5) new PathChecker(
                args[0],
                args[1],
                Integer.parseInt(args[2]),
                Long.parseLong(args[3]),
                Integer.parseInt(args[4])
                );
        else if(args.length==6&&args[5].equals("BSD")) new PathChecker(
            args[0],
            args[1],
            Integer.parseInt(args[2]),
            Long.parseLong(args[3]),
            Integer.parseInt(args[4]),
                args[5]
        );
        
    }
    
    /**
     * maxSector is passed on as given and checkTimeout is in seconds. Because all work happens
     * here, constructing the object blocks the caller for at least checkTimeout seconds plus 100
     * ms per config line.
     */
    public PathChecker(String configFile, String performanceFile, int checkCount, long maxSector, int checkTimeout) {
        
        this.configFile = configFile;
        this.performanceFile = performanceFile;
        this.checkCount = checkCount;
        this.maxSector = maxSector;
        this.checkTimeout = checkTimeout;
        HashMap<String,Thread> threadCtl = new HashMap<>();
        // Maps each thread to itself as its concrete type, giving typed access to getResult from
        // the Thread found in threadCtl.
        HashMap<Thread,PathCheckThread> threadToObject = new HashMap<>();
        LinkedList<String> targets = new LinkedList<>();
        
        try (BufferedReader in = new BufferedReader(new FileReader(configFile))) {
            String line = in.readLine();
            while (line!=null) {
                // Only empty lines are skipped; any other text, whitespace included, is taken as a
                // path. A repeated path replaces the earlier map entries, so both report rows come
                // from the last thread started for it, and the earlier thread is never
                // interrupted.
                if (!line.equals("")) {
                    PathCheckThread pct = new PathCheckThread(line,checkCount,maxSector);
                    threadCtl.put(line,pct);
                    threadToObject.put(pct,pct);
                    targets.add(line);
                    pct.start();
                }
                line = in.readLine();
                Thread.sleep(threadStartWaitMillis);
            }
                // With three lines and checkTimeout 10, the first thread gets about 10.3 s and the
                // last about 10.1 s before results are read.
                Thread.sleep(checkTimeout*1000);
            // The report is opened only after the wait, so a config file that cannot be read
            // leaves no report file created or truncated.
            performanceLog = new PrintWriter(new OutputStreamWriter(new FileOutputStream(performanceFile),"ASCII"));
            Iterator<String> it = targets.iterator();
            while (it.hasNext()) {
                String checkTarget = it.next();
                Thread ct = threadCtl.get(checkTarget);
                PathCheckThread pct = threadToObject.get(ct);
                // getResult follows right after interrupt without waiting for the thread to end,
                // so it summarises whatever has been recorded by then.
                if (ct.isAlive())ct.interrupt();
                int[] result = pct.getResult();
                // Each row reads path=min;max;mean, e.g. /dev/sda=120;980;410 followed by CRLF.
                performanceLog.print(
                        checkTarget+
                        "="+
                        result[0]+
                        ";"+
                        result[1]+
                        ";"+
                        result[2]+
                        "\r\n");
            }
            performanceLog.flush();
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PathChecker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(PathChecker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PathChecker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(PathChecker.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (performanceLog != null) performanceLog.close();
        }
        
        
    }

    /**
     * Chosen by a sixth argument of BSD. It builds PathCheckThreadBsd, which also receives
     * checkTimeout, and names each thread after its path; the start, wait and report sequence is
     * otherwise the same.
     */
    public PathChecker(String configFile, String performanceFile, int checkCount, long maxSector, int checkTimeout, String freeBSD) {
        
        this.configFile = configFile;
        this.performanceFile = performanceFile;
        this.checkCount = checkCount;
        this.maxSector = maxSector;
        this.checkTimeout = checkTimeout;
        HashMap<String,Thread> threadCtl = new HashMap<>();
        HashMap<Thread,PathCheckThreadBsd> threadToObject = new HashMap<>();
        LinkedList<String> targets = new LinkedList<>();
        
        try (BufferedReader in = new BufferedReader(new FileReader(configFile))) {
            if (debugMe) System.out.println("CP10");
            String line = in.readLine();
            while (line!=null) {
                // Lines of two characters or fewer, blank lines included, are skipped rather than
                // probed.
                if (line.length()>2) {
                    PathCheckThreadBsd pct = new PathCheckThreadBsd(line,checkCount,maxSector,checkTimeout);
                    pct.setName(line);
                    threadCtl.put(line,pct);
                    threadToObject.put(pct,pct);
                    targets.add(line);
                    if (debugMe) System.out.println("CP15");
                    pct.start();
                    if (debugMe) System.out.println("CP18");
                }
                line = in.readLine();
                if (debugMe) System.out.println("CP19");
                Thread.sleep(threadStartWaitMillis);
            }
            if (debugMe) System.out.println("CP20");
                Thread.sleep(this.checkTimeout*1000);
            performanceLog = new PrintWriter(new OutputStreamWriter(new FileOutputStream(performanceFile),"ASCII"));
            Iterator<String> it = targets.iterator();
            while (it.hasNext()) {
                String checkTarget = it.next();
                Thread ct = threadCtl.get(checkTarget);
                PathCheckThreadBsd pct = threadToObject.get(ct);
                if (debugMe) System.out.println("CP34");
                // As above, getResult is read straight after interrupt with no wait for the thread
                // to finish.
                if (ct.isAlive()) {
                if (debugMe) System.out.println("CP342");
                    if (debugMe) System.out.println("terminating thread "+ct.getName());
                    ct.interrupt();
                if (debugMe) System.out.println("CP348");
                }
                
                if (debugMe) System.out.println("thread "+ct.getName()+" terminated!");
                int[] result = pct.getResult();
                performanceLog.print(
                        checkTarget+
                        "="+
                        result[0]+
                        ";"+
                        result[1]+
                        ";"+
                        result[2]+
                        "\r\n");
            }
            performanceLog.flush();
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PathChecker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(PathChecker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PathChecker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(PathChecker.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (performanceLog != null) performanceLog.close();
        }
        
        
    }
    
}
