/*
 * Writes timestamped lines to standard output through one shared instance; debug lines appear only
 * while the static debugMe flag is set.
 */
package bravedor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogOut {
 
    Date dateTmp = new Date( System.currentTimeMillis() );
    SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    private static LogOut instance = new LogOut();
    public static boolean debugMe = false; 
    
    private LogOut(){}
    
    public static LogOut getInstance(){
        
        return instance;
    }
    
    public synchronized void println( String message ){
    
        String printString = "[" + getDateTS() + "] " + message;
        
        System.out.println( printString );
    }
    
    public synchronized void debugln(String message){
    
        if( debugMe ){
            String printString = "[" + getDateTS() + "] DEBUG: " + message;
            
            System.out.println( printString );
        }
    }
    
    /**
     * Reuses one Date and one SimpleDateFormat; println and debugln call it while holding the
     * instance lock.
     */
    public String getDateTS(){
    
        dateTmp.setTime(System.currentTimeMillis());
        
        return dateFormat.format(dateTmp);
        
    }
}
