/*
 * Measures random-read latency on one path from its own thread. run picks checkCount random byte
 * offsets below maxSector sectors of 512 bytes and opens a FileInputStream once. For each offset
 * it times a channel seek plus a 512-byte read, appending the elapsed microseconds, or 0 on a
 * failed read, to resultList. getResult is read after run has ended or been stopped; it drops the
 * extreme samples and summarises what resultList holds, which is the only state the two share.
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

public class PathCheckThreadV1 extends Thread{
    /**
     * Interrupting also calls stop, so run ends wherever it has got to, even in the middle of a
     * read; samples already in resultList remain for getResult.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        this.stop();
    }
    
    private boolean debugMe =false;

    private int checkCount;
    private int maxSector;
    private String pathToCheck;
    private LinkedList<Integer> resultList;
    /**
     * Value stored for a failed read; getResult averages it like any other sample.
     */
    private final int errorValue =0;
    
    private FileInputStream fis;

    public PathCheckThreadV1(String pathToCheck, int checkCount, int maxSector) {
        this.checkCount = checkCount;
        this.pathToCheck = pathToCheck;
        this.maxSector = maxSector;
        this.resultList = new LinkedList<>();
    }

    @Override
    public void run() {
        LinkedList<Long> randomPositions = new LinkedList<>();
        Random rand = new Random();
        for(int i=0;i<checkCount;i++) {
            // Offsets are bytes below maxSector*512, taken as a long.
            randomPositions.add(rand.nextLong(maxSector*512L));
        }
        // A missing path, or an IOException from positioning or closing, ends run here; samples
        // gathered before that stay in resultList.
        try {
            fis = new FileInputStream(pathToCheck);
            try {
                if (fis.markSupported()) {
                    fis.reset();
                }
                // One byte is read before the loop, so the stream's first read happens outside any
                // timed sample.
                fis.mark(4);
                fis.read();
            } catch (IOException ex) {
                Logger.getLogger(PathCheckThreadV1.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            for(int checkCounter=0;checkCounter<checkCount;checkCounter++) {

                // startNano is taken before position, so each sample covers both the seek and the
                // read.
                long startNano = System.nanoTime();
                fis.getChannel().position(randomPositions.get(checkCounter));
                if (debugMe) System.out.println("randomPos"+randomPositions.get(checkCounter));
                boolean readError = false;
                try {
                    // The bytes land in a throwaway array; only the time is kept, and a short read
                    // at end of file is not an error.
                    fis.read(new byte[512],0,512);
                } catch (IOException ex) {
                    readError = true;
                    Logger.getLogger(PathCheckThreadV1.class.getName()).log(Level.SEVERE, null, ex);
                }
                long endNano = System.nanoTime();
                if (readError) {
                    resultList.add(errorValue);
                } else {

                    // Nanoseconds become whole microseconds, e.g. 1,234,567 ns gives 1234; the int
                    // cast keeps values up to about 2147 seconds.
                    long difMicros = (endNano - startNano) / 1000L;
                    System.out.println("difNano: "+difMicros);
                    resultList.add((int) difMicros);
                }
            }
            fis.close();
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PathCheckThreadV1.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PathCheckThreadV1.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Drops the fastest and the slowest sample of resultList and returns {min, max, mean} of the
     * rest, or {0, 0, 0} when none is left.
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
            // Zero doubles as "unset", so the first value always becomes the minimum and a 0
            // sample is replaced by any later value; ties keep the earliest position. For [5,3,9]
            // this finds min 3 at 1 and max 9 at 2.
            if (val<min||min==0){min=val;minPos=curPos;}
            if (val>max) {max=val;maxPos=curPos;}
            curPos++;
        }
        // The higher index is removed first so the lower one still points at the same element;
        // [5,3,9] loses 9, then 3, leaving [5]. When both land on one position, as with a single
        // sample or all-equal samples, nothing is dropped.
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
        // The mean uses integer division, so [5,6] gives 5; two distinct samples such as [3,9] are
        // both dropped, leaving nothing, which returns {0,0,0}.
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
