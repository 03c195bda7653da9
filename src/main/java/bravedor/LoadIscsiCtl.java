/*
 * Tracks iSCSI targets by running the iscsictl listing, either locally through Runtime.exec or on
 * a node over an SSH session. Each row after the header becomes an IscsiTarget, keyed by its first
 * and second fields joined with "@". A constructor loads the first snapshot into two maps that
 * always share the same keys. Each later checkIscsiCtl call re-reads the listing, compares every
 * row with the stored entry, rebuilds the active and faulty lists, and forgets any stored key the
 * listing no longer shows. removeTarget forgets an entry and, when asked, first detaches it with
 * iscsictl -R.
 */
package bravedor;

import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoadIscsiCtl
{
    /**
     * Listing command used by both constructors and both checks; its first output line is always
     * discarded as a header.
     */
    private final String iscsiCtlCmd = "/usr/bin/iscsictl -L";
    /**
     * Prefix of the detach command; removeTarget appends the part of the key before "@", then " -p
     * " and the stored portal.
     */
    private String removeSystemCommand = "/usr/bin/iscsictl -R -t ";
    final boolean debugMe = false;
    /**
     * Key set of every remembered entry; the Boolean is always true and only presence matters, and
     * keys are added and removed together with targetDetails.
     */
    private HashMap<String,Boolean> targets = new HashMap<>();
    /**
     * Stored entry per key; for a known key the checks rewrite its status only on reconnection and
     * its path on every Connected row.
     */
    private HashMap<String,IscsiTarget> targetDetails = new HashMap<>();
    /**
     * Rebuilt on each checkIscsiCtl call and null before the first one, so the two list getters
     * need a check to have run.
     */
    private LinkedList<String> activeTargets;
    private LinkedList<String> faultyTargets;
    
    /**
     * Reads the local listing once and skips the first output line as a header. An IOException
     * is reported and leaves both maps empty.
     */
    public LoadIscsiCtl (){
        
        Runtime rt = Runtime.getRuntime();
                
        try {
            
            Process rsp = rt.exec(iscsiCtlCmd );
            
            BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getInputStream()));

            String iscsiCtlRow;
            
            iscsiCtlRow = br.readLine();

            if( iscsiCtlRow != null ){
                
                iscsiCtlRow = br.readLine();
            }
            
            while( iscsiCtlRow != null ){
                
                // Fields are split on runs of whitespace, and a row needs at least two fields or
                // building the key throws ArrayIndexOutOfBoundsException. Example: "tgtA portalA
                // Connected da3" gives key tgtA@portalA and path /dev/da3.
                String columns [] = iscsiCtlRow.split("\\s+");
                String iscsiTarget = columns[0]+"@"+columns[1];
                IscsiTarget ist;
                
                // Three fields means no device field, so the path is /dev/nonexisting; any count
                // other than three or four yields an all-ERROR entry, still stored under the row's
                // key.
                if( columns.length == 3 ){
                    
                    ist = new IscsiTarget( iscsiTarget, columns[1], columns[2], "/dev/nonexisting");
                    
                }else if( columns.length == 4 ){
                    
                    ist = new IscsiTarget( iscsiTarget, columns[1], columns[2], "/dev/"+columns[3]);                
                } else {
                
                    ist = new IscsiTarget( "ERROR", "ERROR", "ERROR", "/dev/nonexisting");                                
                }
                
                targets.put( iscsiTarget, true );
                targetDetails.put( iscsiTarget, ist);
                
                iscsiCtlRow = br.readLine();
            }
            
        } catch (IOException ex) {
            LogOut.getInstance().println("ERROR: could not read iscsi targets: " + ex);
        }
        
        // Printed even after a read failure, in which case the maps hold whatever rows were read
        // before it.
        LogOut.getInstance().println("initial iscsi config loaded");
        
    }
    
    /**
     * Same parsing as the local constructor, but the listing comes from executeCommand over the
     * node's SSH session; a null result gives an empty iterator and leaves both maps empty.
     */
    protected LoadIscsiCtl( RdNode rdNode ){
    
        Session curSession = DynamicDataSingleton.getInstance().getSession(rdNode);
        
        SshCommand sc = new SshCommand();
        
        ExtendedOutput eo = sc.executeCommand( null, curSession, iscsiCtlCmd );
        
        /*
         Proses buffer...
         */        
         Iterator<String> it = eo == null ? Collections.emptyIterator() : eo.getStdOut().iterator();
         if( it.hasNext() )
             it.next();

         while( it.hasNext() ){

         String columns [] = it.next().split("\\s+");         
         String iscsiTarget = columns[0]+"@"+columns[1];
         IscsiTarget ist;

         if( columns.length == 3 ){

         ist = new IscsiTarget( iscsiTarget, columns[1], columns[2], "/dev/nonexisting");

         }else if( columns.length == 4 ){

         ist = new IscsiTarget( iscsiTarget, columns[1], columns[2], "/dev/"+columns[3]);                
         } else {

         ist = new IscsiTarget( "ERROR", "ERROR", "ERROR", "/dev/nonexisting");                                
         }

         targets.put( iscsiTarget, true );

         targetDetails.put( iscsiTarget, ist);

         }
    
    
    }
    
    /**
     * Re-reads the local listing and reconciles it with the stored maps: each row lands in
     * activeTargets, faultyTargets or neither, and each remembered key absent from this listing is
     * forgotten through removeTarget with false, so nothing is detached.
     */
    public void checkIscsiCtl(){
        
        Runtime rt = Runtime.getRuntime();
        Process rsp = null;
        
        try {
            
            rsp = rt.exec( iscsiCtlCmd );
            
            BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getInputStream()));

            try {
                // Waits up to five seconds for the listing to exit; the boolean result is ignored,
                // reading proceeds either way, and an interrupt is only logged.
                rsp.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Logger.getLogger(LoadIscsiCtl.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            // Both lists start empty on every call, so they describe only this listing.
            activeTargets = new LinkedList<>();
            faultyTargets = new LinkedList<>();
            // Keys seen in this listing, used after the loop to find orphans.
            HashMap<String, Boolean> newTargets = new HashMap<>();
            
            String iscsiCtlRow;
            
            iscsiCtlRow = br.readLine();

            if( iscsiCtlRow != null )
                iscsiCtlRow = br.readLine();
                
            while( iscsiCtlRow != null ){
                
                String columns [] = iscsiCtlRow.split("\\s+");
                String iscsiTarget = columns[0]+"@"+columns[1];
                IscsiTarget ist;
                                
                if( columns.length == 3 ){
                    
                    ist = new IscsiTarget( iscsiTarget, columns[1], columns[2], "/dev/nonexisting");
                    
                }else if( columns.length == 4 ){
                    
                    ist = new IscsiTarget( iscsiTarget, columns[1], columns[2], "/dev/"+columns[3]);                
                } else {
                
                    ist = new IscsiTarget( "ERROR", "ERROR", "ERROR", "/dev/nonexisting");                                
                }
                
                // The stored status of a known entry is updated only when it becomes Connected, so
                // every check compares against the first status or the last Connected one.
                if( targetDetails.containsKey(iscsiTarget)){
                    
                    if( !targetDetails.get(iscsiTarget).getTargetStatus().equals(ist.getTargetStatus()) ){
                        
                        // Leaving Connected marks the key faulty while the stored status stays
                        // Connected, so the key is reported faulty again on every check until a
                        // Connected row returns.
                        if( targetDetails.get(iscsiTarget).getTargetStatus().equals("Connected") ){

                            faultyTargets.add(iscsiTarget);
                        }else{
                            
                            // Only a change to Connected makes the key active again and is written
                            // back; a change between two other statuses puts the key in neither
                            // list.
                            if( ist.getTargetStatus().equals("Connected") ){

                                activeTargets.add(iscsiTarget);
                                
                                targetDetails.get(iscsiTarget).setTargetStatus(ist.getTargetStatus());
                                targetDetails.get(iscsiTarget).setTargetPath("/dev/"+columns[3]);
                            }
                        }
                        
                        
                    }else{
                        // An unchanged status counts as active whatever that status is.
                        activeTargets.add(iscsiTarget);
                    }
                                        
                }else{
                    
                    // A key never seen before is stored and counted active regardless of its
                    // status.
                    targets.put( iscsiTarget, true );                                            
                    targetDetails.put( iscsiTarget, ist);                    
                    activeTargets.add(iscsiTarget);
                    
                    LogOut.getInstance().println("new target detected: " + iscsiTarget + " at " + columns[0] + "(" + columns[1] + ")" );
                                        
                }

                newTargets.put(iscsiTarget, true);
                
                // Every Connected row refreshes the stored path from its fourth field, for new and
                // known keys alike.
                if( ist.getTargetStatus().equals("Connected") )
                    targetDetails.get(iscsiTarget).setTargetPath("/dev/"+columns[3]);

                iscsiCtlRow = br.readLine();
            }     
        
            /*
             Check also for orphaned targets
             - targets contains all active targets ( even failed )
             - targetDetails contains status and location
             */

            LinkedList<String> targetsToKick = new LinkedList<>();
            
            // Orphans are collected first and removed after this loop, since removing from targets
            // while its key iterator is open would throw ConcurrentModificationException.
            Iterator<String> checkTargetsIterator = targets.keySet().iterator();

            while( checkTargetsIterator.hasNext() ){

                String curTarget = checkTargetsIterator.next();

                LogOut.getInstance().debugln("INFO: checking target "+curTarget);   


                // Example: stored keys a@p and b@p with only a@p listed makes b@p orphaned; it is
                // logged with its stored path and portal before removal.
                if( newTargets.get(curTarget) == null ){

                    LogOut.getInstance().println("WARNING: detected orphaned target "+curTarget+" at "+targetDetails.get(curTarget).getTargetPath()+"  (" + targetDetails.get(curTarget).getTargetPortal() + ")");
                    targetsToKick.add(curTarget);               
                }    
            }

            Iterator<String> ttki = targetsToKick.iterator();
            
            while( ttki.hasNext() )
                removeTarget( ttki.next(), false );

            LogOut.getInstance().debugln("targets: " + targets );        
            
        } catch (IOException ex) {
            LogOut.getInstance().println("ERROR: could not read iscsi targets: " + ex);
        } finally {
            // Closes the listing's pipes, and ends it should it still run.
            if( rsp != null )
                rsp.destroy();
        }
    }

    /**
     * Remote counterpart of the local check with the same reconciliation rules. When
     * executeCommand returns null the loop sees no rows, so every remembered key is treated as
     * orphaned and forgotten.
     */
    public void checkIscsiCtl( RdNode rdNode ){
    
        Session curSession = DynamicDataSingleton.getInstance().getSession(rdNode);
        
        SshCommand sc = new SshCommand();
        
        ExtendedOutput eo = sc.executeCommand( null, curSession, iscsiCtlCmd );
        
        /*
         Proses buffer...
         */        
         Iterator<String> it = eo == null ? Collections.emptyIterator() : eo.getStdOut().iterator();
    
        // Reset before parsing, as in the local check, so a null result still leaves empty lists
        // rather than stale ones.
        activeTargets = new LinkedList<>();
        faultyTargets = new LinkedList<>();
        HashMap<String, Boolean> newTargets = new HashMap<>();

        if( it.hasNext() )
            it.next();

        while( it.hasNext() ){
            
            String columns [] = it.next().split("\\s+");
            String iscsiTarget = columns[0]+"@"+columns[1];
            IscsiTarget ist;

            if( columns.length == 3 ){

                ist = new IscsiTarget( iscsiTarget, columns[1], columns[2], "/dev/nonexisting");

            }else if( columns.length == 4 ){

                ist = new IscsiTarget( iscsiTarget, columns[1], columns[2], "/dev/"+columns[3]);                
            } else {

                ist = new IscsiTarget( "ERROR", "ERROR", "ERROR", "/dev/nonexisting");                                
            }
            
            if( targetDetails.containsKey(iscsiTarget)){

                if( !targetDetails.get(iscsiTarget).getTargetStatus().equals(ist.getTargetStatus()) ){

                    // As in the local check, leaving Connected marks the key faulty and keeps the
                    // stored status Connected.
                    if( targetDetails.get(iscsiTarget).getTargetStatus().equals("Connected") ){

                        faultyTargets.add(iscsiTarget);
                    }else{

                        if( ist.getTargetStatus().equals("Connected") ){

                            activeTargets.add(iscsiTarget);

                            targetDetails.get(iscsiTarget).setTargetStatus(ist.getTargetStatus());
                            targetDetails.get(iscsiTarget).setTargetPath("/dev/"+columns[3]);
                        }
                    }


                }else{
                    activeTargets.add(iscsiTarget);
                }

            }else{

                targets.put( iscsiTarget, true );                                            
                targetDetails.put( iscsiTarget, ist);                    
                activeTargets.add(iscsiTarget);

                LogOut.getInstance().println("new target detected: " + iscsiTarget + " at " + columns[0] + "(" + columns[1] + ")" );

            }

            newTargets.put(iscsiTarget, true);

            if( ist.getTargetStatus().equals("Connected") )
                targetDetails.get(iscsiTarget).setTargetPath("/dev/"+columns[3]);

         } // end of proc buffer
    
            /*
             Check also for orphaned targets
             - targets contains all active targets ( even failed )
             - targetDetails contains status and location
             */

            LinkedList<String> targetsToKick = new LinkedList<>();
            
            // Collected before removal for the same iterator reason as in the local check.
            Iterator<String> checkTargetsIterator = targets.keySet().iterator();

            while( checkTargetsIterator.hasNext() ){

                String curTarget = checkTargetsIterator.next();

                LogOut.getInstance().debugln("INFO: checking target "+curTarget);   


                if( newTargets.get(curTarget) == null ){

                    LogOut.getInstance().println("WARNING: detected orphaned target "+curTarget+" at "+targetDetails.get(curTarget).getTargetPath()+"  (" + targetDetails.get(curTarget).getTargetPortal() + ")");
                    targetsToKick.add(curTarget);               
                }    
            }

            Iterator<String> ttki = targetsToKick.iterator();
            
            while( ttki.hasNext() )
                removeTarget( ttki.next(), false );

            LogOut.getInstance().debugln("targets: " + targets );        
        
    }

    /**
     * Returns the live map rather than a copy, so callers see later changes and their edits change
     * this object's state.
     */
    public HashMap<String,IscsiTarget> getTargetDetails(){
        return targetDetails;
    }
    
    /**
     * Iterates the list built by the latest check; throws NullPointerException if no check has run
     * yet.
     */
    public Iterator<String> getActiveTargets(){
        return activeTargets.iterator();
    }
    
    public Iterator<String> getFaultyTargets(){
        return faultyTargets.iterator();
    }
    
    /**
     * Iterator over the live key set; a check or removeTarget that changes targets before the next
     * call to next makes it throw ConcurrentModificationException.
     */
    public Iterator<String> getTargets(){
        
        return targets.keySet().iterator();
        
    }

    /**
     * curTarget must be a key of targetDetails, since its entry is read before anything is
     * removed. With removeFromSys true the entry is forgotten only if the detach process ends
     * within five seconds, whatever its exit code; otherwise both maps keep it.
     */
    public void removeTarget( String curTarget, boolean removeFromSys ){
        
        if( removeFromSys ){
            
            boolean commandSuccess = false;
            
            // Example: key tgtA@portalA whose stored portal is P builds "/usr/bin/iscsictl -R -t
            // tgtA -p P".
            String command = this.removeSystemCommand + targetDetails.get(curTarget).getTargetName().split("@")[0] + " -p " + targetDetails.get(curTarget).getTargetPortal();
            
            
            try {
                // Runtime.exec(String) splits the command on whitespace, so name and portal must
                // contain no spaces.
                Process p = Runtime.getRuntime().exec(command);
                
                commandSuccess = p.waitFor(5, TimeUnit.SECONDS);                
                // The three pipes are closed after the wait, whether or not it timed out.
                p.getInputStream().close();
                p.getErrorStream().close();
                p.getOutputStream().close();
                        
            } catch (IOException ex) {
                LogOut.getInstance().debugln(ex.toString() );
            } catch (InterruptedException ex) {
                LogOut.getInstance().debugln(ex.toString() );
            }
            
            
            if( commandSuccess ) {

                LogOut.getInstance().debugln("remove command: " + command );                

                LogOut.getInstance().println("ERROR: kicked out device "+targetDetails.get(curTarget).getTargetPath()+" at "+targetDetails.get(curTarget).getTargetPortal()+" from system");

                // targetDetails is removed last because the log lines before it still read the
                // entry.
                targets.remove(curTarget);
                
                LogOut.getInstance().println("INFO: removed target "+targetDetails.get(curTarget).getTargetPath()+" at "+targetDetails.get(curTarget).getTargetPortal()+" from memory");
                
                targetDetails.remove(curTarget);
            }                               
        }
        else{
            
            // Forgets the entry without running any command; the same removal order keeps the log
            // line able to read it.
            targets.remove(curTarget);
            
            LogOut.getInstance().println("INFO: removed target "+targetDetails.get(curTarget).getTargetPath()+" at "+targetDetails.get(curTarget).getTargetPortal()+" from memory");
            
            targetDetails.remove(curTarget);            
        }        
    }

    /**
     * Remote form of removeTarget: the detach command runs over the node's SSH session, and it
     * counts as succeeded only when executeCommand returns output with an empty standard-error
     * list.
     */
    public void removeTarget(String curTarget, boolean removeFromSys, RdNode rdNode) {

        if( removeFromSys ){
            
            boolean commandSuccess = false;
            
            String command = this.removeSystemCommand + targetDetails.get(curTarget).getTargetName().split("@")[0] + " -p " + targetDetails.get(curTarget).getTargetPortal();
            
            Session curSession = DynamicDataSingleton.getInstance().getSession(rdNode);
            SshCommand sc = new SshCommand();
            ExtendedOutput eo; 
            
            eo = sc.executeCommand( null, curSession, command );

            if( eo != null && eo.getErrOut().isEmpty() )
                commandSuccess = true;
            else
        	commandSuccess = false;
            
            
            if( commandSuccess ) {

                LogOut.getInstance().debugln("remove command: " + command );                

                LogOut.getInstance().println("ERROR: kicked out device "+targetDetails.get(curTarget).getTargetPath()+" at "+targetDetails.get(curTarget).getTargetPortal()+" from system");

                targets.remove(curTarget);
                
                LogOut.getInstance().println("INFO: removed target "+targetDetails.get(curTarget).getTargetPath()+" at "+targetDetails.get(curTarget).getTargetPortal()+" from memory");
                
                targetDetails.remove(curTarget);
            }                               
        }
        else{
            
            targets.remove(curTarget);
            
            LogOut.getInstance().println("INFO: removed target "+targetDetails.get(curTarget).getTargetPath()+" at "+targetDetails.get(curTarget).getTargetPortal()+" from memory");
            
            targetDetails.remove(curTarget);            
        }        
        
    }
}
