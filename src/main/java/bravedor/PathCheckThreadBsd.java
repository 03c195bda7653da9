/*
 * Measures read latency by running dd for one 4096-byte block at a random block offset, checkCount
 * times in sequence, each process limited to checkTimeout seconds. An attempt records its elapsed
 * microseconds when dd exits in time with nothing on standard error, and otherwise records
 * errorValue, the timeout in microseconds. getResult trims one fastest and one slowest sample as
 * PathCheckThread does, and getErrorCount reports attempts that did not succeed. interrupt, called
 * from another thread, breaks the wait and kills the running dd.
 */
package bravedor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PathCheckThreadBsd extends Thread
{
       
    private final int checkTimeout;
    private boolean debugMe = false;
    private int checkCount;
    private long maxBlock;
    private String pathToCheck;
    private LinkedList<Integer> resultList;
    private int errorValue = 0;
    /**
     * Starts at checkCount and drops by one per successful read, so attempts never made after a
     * break or an exception still count as errors.
     */
    private int checkErrorCount;
    
    /**
     * Most recent dd process, kept so interrupt can kill it from another thread.
     */
    Process rsp;
    
    public PathCheckThreadBsd ( String pathToCheck, int checkCount, long maxBlock, int checkTimeout ){            
        
        this.checkCount = checkCount;
        this.pathToCheck = pathToCheck;
        this.maxBlock = maxBlock;
        this.checkTimeout = checkTimeout;
        this.resultList = new LinkedList<>();
        this.checkErrorCount = checkCount;
        // Seconds to microseconds: a 5 s timeout gives 5,000,000, the same unit as successful
        // samples, so a failure weighs as a full timeout in the mean.
        this.errorValue = (checkTimeout*1000)*1000;
    }
    
    @Override
    public void run(){
        
        LinkedList<Long> randomPositions = new LinkedList<>();        
        
        Random rand = new Random(); 
        
        for( int i = 0; i < this.checkCount; i++ ){
            
            long randVal = -1;
            
            // Redraws until positive; the remainder is a block index from 0 to maxBlock minus one,
            // and maxBlock must be positive.
            while( randVal <= 0 ){
                randVal = rand.nextLong();
            }
            
            randVal = randVal % this.maxBlock;
            
            LogOut.getInstance().debugln(this.pathToCheck+": randVal: "+randVal);
            
            randomPositions.add(randVal);
        }
        
        try {
            
            Runtime rt = Runtime.getRuntime();
            
            for( int checkCounter = 0; checkCounter < this.checkCount; checkCounter++ ){
                // checkCount holds number of attempts
                
                LogOut.getInstance().debugln(this.pathToCheck+": new FIS"+checkCounter );
                
                LogOut.getInstance().debugln(this.pathToCheck+": randomPos"+randomPositions.get(checkCounter));

                long startNano;
                
                // read one block at a random position with dd
                String[] command = {"/bin/dd", "if="+this.pathToCheck, "status=none", "of=/dev/null", "bs=4096", "count=1", "skip="+randomPositions.get(checkCounter)};

                LogOut.getInstance().debugln(this.pathToCheck+": executing command: "+String.join(" ", command));
                boolean comSuccess = false;
                                
                // Timing starts before the process is spawned, so each sample includes process
                // start-up as well as the read.
                startNano = System.nanoTime();
                rsp = rt.exec(command);
                // Only standard error is read; with status=none dd writes nothing there on
                // success.
                BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getErrorStream()));

                LogOut.getInstance().debugln(this.pathToCheck+": process running");

                try {
                    LogOut.getInstance().debugln(this.pathToCheck+this.pathToCheck+"process waitFor");
                    // false means dd did not exit within checkTimeout seconds; it is then killed
                    // and the attempt is recorded as errorValue.
                    comSuccess = rsp.waitFor(this.checkTimeout, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    // A stop request records this attempt once and ends the loop.
                    this.resultList.add(this.errorValue);
                    if(debugMe)
                        Logger.getLogger(PathCheckThreadBsd.class.getName()).log(Level.SEVERE, null, ex);
                    break;
                } finally {
                    // Also runs on the interrupt path, where comSuccess is still false.
                    if( !comSuccess )
                        rsp.destroyForcibly();
                }
                
                long endNano, difMicros;

                endNano = System.nanoTime();

                difMicros = ( endNano - startNano) / 1000;                
                
                boolean ddSuccess = false;
                
                // Success needs dd to have exited in time and the first standard-error line to be
                // null, meaning the stream was empty.
                if( comSuccess ){
                    
                    String line = br.readLine();
                    
                    if( line == null )
                        ddSuccess = true;
                    else {
                        ddSuccess = false;
                        LogOut.getInstance().debugln(this.pathToCheck+": dd error: "+line);
                    }
                }
                
                // Example: a 2.3 ms read adds 2300 and lowers checkErrorCount; a timeout with
                // checkTimeout 5 adds 5,000,000.
                if( ddSuccess ){
                    this.resultList.add( (int) difMicros );
                    this.checkErrorCount--;
                }else{
                    this.resultList.add( this.errorValue );                    
                }
            }
            
        } catch (FileNotFoundException ex) {
            // A failure to start dd adds one errorValue sample and ends the loop.
            this.resultList.add(this.errorValue);
            if(debugMe)
                Logger.getLogger(PathCheckThreadBsd.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            this.resultList.add(this.errorValue);
            if(debugMe)
                Logger.getLogger(PathCheckThreadBsd.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }
    
    /**
     * Same trimming as PathCheckThread.getResult; e.g. [800, 5,000,000, 900, 700] drops index 3
     * then index 1, leaving [800, 900] and giving {800, 900, 850}.
     */
    public int[] getResult(){
        
        Iterator<Integer> it;
        int min, max, minPos, maxPos, curPos;
        min=0; max=0; minPos=0; maxPos=0; curPos=0;
                        
        it = this.resultList.iterator();
        
        while( it.hasNext() ){
            
            LogOut.getInstance().debugln(this.pathToCheck+": curPos: "+curPos);
            
            int val = it.next();
            
            LogOut.getInstance().debugln(this.pathToCheck+": valDrop: "+val);
            
            if( val < min || min == 0 ){
                min = val;
                minPos = curPos;
            }
            
            if( val > max ){
                max = val;
                maxPos = curPos;
            }
            
            curPos++;
        }
        
        // Higher index removed first so the other index still names its element; equal positions,
        // as with one sample, drop nothing.
        if( minPos > maxPos ){
            
            LogOut.getInstance().debugln(this.pathToCheck+": min: "+this.resultList.remove(minPos));
            
            LogOut.getInstance().debugln(this.pathToCheck+": max: "+this.resultList.remove(maxPos));
            
        }else if( maxPos > minPos ){
            
            LogOut.getInstance().debugln(this.pathToCheck+": max: "+this.resultList.remove(maxPos));
            
            LogOut.getInstance().debugln(this.pathToCheck+": min: "+this.resultList.remove(minPos));
            
        }
        
        it = this.resultList.iterator();
        
        int result[] = new int[3];
        int tries; 
        // A long sum is needed: 500 samples of 5,000,000 total 2,500,000,000, past the int limit.
        long sum;
        min=0; max=0; sum=0; tries=0;
        
        while( it.hasNext() ){
            
            tries++;
            
            int val = it.next();
            
            LogOut.getInstance().debugln(this.pathToCheck+": val: "+val);
            
            if( val < min || min == 0 ){
                min = val;
            }
            
            if( val > max ){
                max = val;
            }
            
            sum += val;
        }
        if( tries > 0 ){
            result[0] = min;
            result[1] = max;
            result[2] = (int) (sum / tries);
        }else{
            result[0] = 0;
            result[1] = 0;
            result[2] = 0;
        }
        
        return result;
    }

    /**
     * Meaningful once run has ended; before that, pending attempts also count as errors.
     */
    public int getErrorCount() {
        return this.checkErrorCount;
    }
    
    /**
     * Called from another thread: the interrupt makes a pending waitFor in run throw
     * InterruptedException, so run records one errorValue and stops.
     */
    @Override
    public void interrupt(){
        
        LogOut.getInstance().debugln(this.pathToCheck+": interrupt invoked for "+this.pathToCheck);
        super.interrupt();
        // Kills the last dd process started, if any, then waits 100 ms.
        if( this.rsp != null )
            this.rsp.destroyForcibly();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            if(debugMe)
                Logger.getLogger(PathCheckThreadBsd.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
