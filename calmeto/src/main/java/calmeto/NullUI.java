/*
 * Console host for headless runs that loads the settings, lets the factory register workers and
 * then starts them all. Log and debug text goes to standard output, fatal messages and stack
 * traces go to standard error, and heartbeats are dropped. canStart is always true and shouldStop
 * always false, so the workers are never told to stop.
 */
package calmeto;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.Properties;

public class NullUI implements UserInterface {

    @Override
    public void init(File settings) {
        try
        {
            try(FileInputStream in=new FileInputStream(settings))
            {
                data.load(in);
            }
            FTPSBaseClass.factory(data,this);
            // The workers start once the factory has made them, so none runs before its
            // constructor has set its fields.
            for(FTPSBaseClass exec:execs)
            {
                exec.start();
            }
        }
        catch(Exception ex)
        {
            // A load failure reaches this point before the factory runs, so no worker starts.
            this.fatal(ex);
        }    
    }

    @Override
    public void debug(String desc) {
        System.out.println(desc);
    }
    @Override
    public void log(String desc) {
        System.out.println(desc);
    }

    @Override
    public void fatal(String desc) {      
        System.err.println(desc);
    }
    @Override
    public void fatal(Exception ex1) {
        ex1.printStackTrace();
    }

    @Override
    public boolean canStart() {
        return true;
    }

    @Override
    public boolean shouldStop() {
        return false;
    }

    @Override
    public void heartbeat(String header, String message) {
        
    }

    LinkedList<FTPSBaseClass> execs=new LinkedList<FTPSBaseClass>();

    @Override
    public void addThreads(FTPSBaseClass exec) {
        // There is no start toggle: init starts each worker registered here.
        execs.add(exec);
    }
    Properties data = new Properties();
   
    @Override
    public Properties getCurrentSettings() {
        return data;
    }
    
}
