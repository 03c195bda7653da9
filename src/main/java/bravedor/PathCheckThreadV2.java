/*
 * Measures single-byte read latency at random offsets of one path from its own thread. The
 * constructor turns maxSector into a byte limit, and run draws checkCount offsets below it. For
 * each offset, run opens a fresh FileInputStream, skips to the offset, times one read() and closes
 * the stream. It appends the elapsed microseconds, or 0 when the read throws, to resultList.
 * getResult is read after run has ended or the thread was interrupted; it drops the extreme
 * samples and returns {min, max, mean}.
 */
package bravedor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PathCheckThreadV2 extends Thread{
    /**
     * Interrupting also calls stop, so run ends at once and getResult sees only the samples added
     * so far.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        this.stop();
    }
    
    private boolean debugMe =false;

    private int checkCount;
    /**
     * Holds bytes, not sectors: the constructor multiplies by 512, so 1000 sectors become 512000.
     */
    private long maxSector;
    private String pathToCheck;
    private LinkedList<Integer> resultList;
    private final int errorValue =0;
    
    private FileInputStream fis;

    public PathCheckThreadV2(String pathToCheck, int checkCount, long maxSector) {
        this.checkCount = checkCount;
        this.pathToCheck = pathToCheck;
        this.maxSector = maxSector*512;
        this.resultList = new LinkedList<>();
    }

    @Override
    public void run() {
        LinkedList<Long> randomPositions = new LinkedList<>();
        Random rand = new Random();
        for(int i=0;i<checkCount;i++) {
            // positive random byte offset below maxSector
            long randVal = -1;
            // Non-positive draws are rejected so the remainder is never negative; e.g. 1,234,567 %
            // 512000 gives 210,567, and 0 is still possible. A maxSector of 0 makes the modulo
            // throw ArithmeticException, ending run with no samples.
            while (randVal<=0) {
                randVal = rand.nextLong();
            }
            randVal %= maxSector;
            if (debugMe)System.out.println("randVal: "+randVal);
            randomPositions.add(randVal);
        }
        try {
            // A FileNotFoundException on any iteration ends the whole loop; samples from earlier
            // iterations stay in resultList.
            for(int checkCounter=0;checkCounter<checkCount;checkCounter++) {
                if (debugMe)System.out.println("new FIS"+checkCounter);
                if (debugMe) System.out.println("randomPos"+randomPositions.get(checkCounter));
                // Opening a new stream for every sample means each read starts from a freshly
                // opened file, not from where the previous one stopped.
                fis = new FileInputStream(pathToCheck);
                try {
                    // skip runs before startNano, so seeking is not timed; if skip throws, the
                    // read still runs and is timed from wherever the stream stands.
                    fis.skip(randomPositions.get(checkCounter));
                } catch (IOException ex) {
                    Logger.getLogger(PathCheckThread.class.getName()).log(Level.SEVERE, null, ex);
                }
                long startNano = System.nanoTime();
                boolean readError = false;
                try {
                    // Only one byte is read and discarded; at end of file read returns -1 without
                    // error and is timed like any other sample.
                    fis.read();
                } catch (IOException ex) {
                    readError = true;
                    Logger.getLogger(PathCheckThread.class.getName()).log(Level.SEVERE, null, ex);
                }
                long endNano = System.nanoTime();
                if (readError) {
                    resultList.add(errorValue);
                } else {
 
                    // Whole microseconds are kept, e.g. 2,500,000 ns becomes 2500.
                    long difMicros = (endNano - startNano) / 1000L;
                    resultList.add((int) difMicros);
                }
                
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(PathCheckThread.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PathCheckThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Drops the fastest and the slowest sample of resultList and returns {min, max, mean} of the
     * rest in microseconds, or {0, 0, 0} when none is left.
     */
    public int[] getResult() {
        int min = 0;
        int max = 0;
        int minPos = 0;
        int maxPos = 0;
        int curPos = 0;
        for(Iterator<Integer> it = resultList.iterator();it.hasNext();){
            if (debugMe) System.out.println("curPos: "+curPos);
            int val = it.next();
            if (debugMe) System.out.println("valDrop: "+val);
            // With 0 meaning "unset", the first value always becomes the minimum, and a 0 sample
            // is overwritten by any later value; ties keep the earliest position.
            if (val<min||min==0){min=val;minPos=curPos;}
            if (val>max) {max=val;maxPos=curPos;}
            curPos++;
        }
        // The larger index goes first so removing it leaves the smaller index valid; [5,3,9] drops
        // 9 at 2, then 3 at 1. If min and max share one position, for example a single sample,
        // nothing is dropped.
        if (minPos>maxPos) {
            int droppedMin = resultList.remove(minPos);
            if (debugMe)
                System.out.println("min: "+droppedMin);

            int droppedMax = resultList.remove(maxPos);
            if (debugMe)
            System.out.println("max: "+droppedMax);
        } else if(maxPos>minPos){
            int droppedMax = resultList.remove(maxPos);
            if (debugMe)
            System.out.println("max: "+droppedMax);

            int droppedMin = resultList.remove(minPos);
            if (debugMe)
            System.out.println("min: "+droppedMin);
        }
        
        Iterator<Integer> it = resultList.iterator();
        int[] result = new int[3];
        min = 0;
        max = 0;
        int sum = 0;
        int tries = 0;
        
        while (it.hasNext()){
            tries++;
            int val = it.next();
            if (debugMe)
                System.out.println("val: "+val);
            if (val<min||min==0) min=val;
            if (val>max) max=val;
            sum += val;
        }
        // Integer division rounds the mean down, e.g. [4,7] gives 5; two distinct samples are both
        // dropped and the empty list yields {0,0,0}.
        if (tries>0) {
                result[0]=min;
                result[1]=max;
                result[2]=sum/tries;
        } else {
                result[0]=0;
                result[1]=0;
                result[2]=0;
                
        }
        return result;
    }
}
