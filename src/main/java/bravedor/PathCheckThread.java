/*
 * Measures read latency of a device or file on its own thread. run picks checkCount random byte
 * offsets below maxSector times 512, reads 512 bytes at each through one channel and records each
 * seek-plus-read time in microseconds. After the thread ends, getResult drops one fastest and one
 * slowest sample and returns minimum, maximum and integer mean of the rest.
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

public class PathCheckThread extends Thread
{
    
    @Override
    public void interrupt(){
        super.interrupt();
        super.stop();
    }
    
    private boolean debugMe = false;
    private int checkCount;
    private long maxSector;
    private String pathToCheck;
    private LinkedList<Integer> resultList;
    private final int errorValue = 0;
    private Path path;
    
    public PathCheckThread ( String pathToCheck, int checkCount, long maxSector ){            
        
        this.checkCount = checkCount;
        this.pathToCheck = pathToCheck;
        // The argument counts 512-byte sectors and the field holds bytes, e.g. 2048 sectors gives
        // 1,048,576; it must be positive, or the modulo in run throws ArithmeticException.
        this.maxSector = maxSector * 512;
        this.resultList = new LinkedList<>();
    }
    
    @Override
    public void run(){
        
        LinkedList<Long> randomPositions = new LinkedList<>();        
        
        Random rand = new Random(); 
        
        for( int i = 0; i < this.checkCount; i++ ){
            
            long randVal = -1;
            
            // Redraws until positive so the remainder is never negative; offsets range from 0 to
            // the byte limit minus one and need not be sector-aligned.
            while( randVal <= 0 ){
                randVal = rand.nextLong();
            }
            
            randVal = randVal % this.maxSector;
            
            if(debugMe)
                LogOut.getInstance().debugln("randVal: "+randVal);
            
            randomPositions.add(randVal);
        }
        
        this.path = Paths.get(pathToCheck);
        try (SeekableByteChannel sbc = Files.newByteChannel(path, StandardOpenOption.READ)) {
            
            
            for( int checkCounter = 0; checkCounter < this.checkCount; checkCounter++ ){
                // checkCount holds number of attempts
                
                if(debugMe)
                    LogOut.getInstance().debugln("new FIS"+checkCounter );
                
                if(debugMe)
                    LogOut.getInstance().debugln("randomPos"+randomPositions.get(checkCounter));

                ByteBuffer buffer = ByteBuffer.allocate(512);                
                long difMicros, startNano, endNano;
                                
                startNano = System.nanoTime();
                sbc.position(randomPositions.get(checkCounter));

                sbc.read(buffer);

                endNano = System.nanoTime();

                // Dividing nanoseconds by 1000 truncates, e.g. 1,234,567 ns becomes 1234
                // microseconds; the timing includes the seek.
                difMicros = ( endNano - startNano) / 1000;                
                                
                this.resultList.add( (int) difMicros );                
            }
            
        } catch (FileNotFoundException ex) {
            // A failure to open or read adds a single 0 sample and ends all remaining reads.
            this.resultList.add(0);
            LogOut.getInstance().debugln( ex.toString() );
        } catch (IOException ex) {
            this.resultList.add(0);
            LogOut.getInstance().debugln( ex.toString() );
        }        
    }
    
    /**
     * Meant to be read after run has finished; it removes two samples from resultList, so each
     * further call trims two more.
     */
    public int[] getResult(){
        
        Iterator<Integer> it;
        int min, max, minPos, maxPos, curPos;
        min=0; max=0; minPos=0; maxPos=0; curPos=0;
                        
        it = this.resultList.iterator();
        
        while( it.hasNext() ){
            
            if(debugMe)
                LogOut.getInstance().debugln("curPos: "+curPos);
            
            int val = it.next();
            
            if(debugMe)
                LogOut.getInstance().debugln("valDrop: "+val);
            
            // A min of 0 counts as unset, so a 0 sample stays the minimum only until the next
            // sample replaces it.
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
        
        // drop the fastest and the slowest sample, higher index first
        if( minPos > maxPos ){
            
            // Removing the higher index first keeps the lower index on the same element. Example:
            // [300, 120, 900, 200] has min at 1 and max at 2; removing 2 then 1 leaves [300, 200],
            // giving {200, 300, 250}.
            int droppedMin = this.resultList.remove(minPos);
            int droppedMax = this.resultList.remove(maxPos);
            if(debugMe)
                LogOut.getInstance().debugln("min: "+droppedMin);
            if(debugMe)
                LogOut.getInstance().debugln("max: "+droppedMax);
        }else if( maxPos > minPos ){
            
            int droppedMax = this.resultList.remove(maxPos);
            int droppedMin = this.resultList.remove(minPos);
            if(debugMe)
                LogOut.getInstance().debugln("max: "+droppedMax);
            if(debugMe)
                LogOut.getInstance().debugln("min: "+droppedMin);
        }
        
        // With only one sample, or all samples equal, both positions stay 0 and nothing is
        // dropped; an empty list yields three zeros.
        it = this.resultList.iterator();
        
        int result[] = new int[3];
        int sum, tries; 
        min=0; max=0; sum=0; tries=0;
        
        while( it.hasNext() ){
            
            tries++;
            
            int val = it.next();
            
            if(debugMe)
                LogOut.getInstance().debugln("val: "+val);
            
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
            result[2] = sum / tries;
        }else{
            result[0] = 0;
            result[1] = 0;
            result[2] = 0;
        }
        
        return result;
    }
}
