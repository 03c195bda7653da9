/*
 * Measures 512-byte random-read latency on one path from its own thread, using a single NIO
 * channel. run draws checkCount byte offsets below maxSector, which is stored in bytes, and opens
 * the path once for reading. For each offset it times a position call plus one read into a fresh
 * buffer and appends the elapsed microseconds to resultList. Any I/O failure appends a single 0
 * and ends the loop. getResult, called after run has ended or been stopped, drops the extreme
 * samples and reports {min, max, mean}.
 */
package bravedor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PathCheckThreadV3 extends Thread{
    /**
     * Interrupting also calls stop, ending run immediately; resultList keeps what it had.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        this.stop();
    }
    
    private boolean debugMe =false;

    private int checkCount;
    private long maxSector;
    private String pathToCheck;
    private LinkedList<Integer> resultList;
    private final int errorValue =0;
    
    private Path path;
    
    public PathCheckThreadV3(String pathToCheck, int checkCount, long maxSector) {
        this.checkCount = checkCount;
        this.pathToCheck = pathToCheck;
        // The sector count is turned into a byte limit here, so 2048 sectors give 1,048,576.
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
            // Only positive draws pass, so the remainder lies in [0, maxSector); a maxSector of 0
            // makes the modulo throw ArithmeticException before any sample.
            while (randVal<=0) {
                randVal = rand.nextLong();
            }
            randVal %= maxSector;
            if (debugMe)System.out.println("randVal: "+randVal);
            randomPositions.add(randVal);
        }
        path = Paths.get(pathToCheck);
        // try-with-resources closes the channel however the loop ends, including after an
        // exception.
        try (SeekableByteChannel sbc = Files.newByteChannel(path, StandardOpenOption.READ)) {
            
            for(int checkCounter=0;checkCounter<checkCount;checkCounter++) {
                if (debugMe)System.out.println("new FIS"+checkCounter);
                if (debugMe) System.out.println("randomPos"+randomPositions.get(checkCounter));
                

                ByteBuffer buffer = ByteBuffer.allocate(512);
                // The timed span covers both position and read; a position past the file's end is
                // allowed, and read then returns -1 at once.
                long startNano = System.nanoTime();
                sbc.position(randomPositions.get(checkCounter));
                // read may fill fewer than 512 bytes; the buffer is dropped and only the time is
                // kept.
                sbc.read(buffer);

                long endNano = System.nanoTime();
                
                long difMicros = (endNano - startNano) / 1000L;
                resultList.add((int) difMicros);
                
            }
            
        } catch (FileNotFoundException ex) {
            // A missing file from Files.newByteChannel arrives as an IOException subtype and lands
            // in the second catch. Either way exactly one 0 is appended, so a run that fails at
            // once leaves [0], which getResult reports as {0,0,0}.
            resultList.add(0);
            Logger.getLogger(PathCheckThreadV3.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            resultList.add(0);
            Logger.getLogger(PathCheckThreadV3.class.getName()).log(Level.SEVERE, null, ex);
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
            // 0 serves as "no minimum yet", so the first sample always sets it and a later nonzero
            // value replaces a 0 sample; ties keep the earliest position.
            if (val<min||min==0){min=val;minPos=curPos;}
            if (val>max) {max=val;maxPos=curPos;}
            curPos++;
        }
        // Removing the later index first keeps the earlier index valid; [7,2,8,4] drops 8 at 2,
        // then 2 at 1, leaving [7,4]. A shared position, as with one sample, drops nothing.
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
        // The mean rounds down, so [7,4] gives {4,7,5}; when trimming empties the list, {0,0,0} is
        // returned.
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
