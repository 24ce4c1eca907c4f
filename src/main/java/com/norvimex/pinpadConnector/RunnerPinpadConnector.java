/*
 * Stand-alone starter: it sets up log4j from a fixed directory, then creates a PinpadController
 * and initializes it with a new PosConfiguration. main discards the controller it gets back.
 */
package com.norvimex.pinpadConnector;

import com.norvimex.vtol.direct.entities.PosConfiguration;

import org.apache.log4j.xml.DOMConfigurator;

public class RunnerPinpadConnector
{
  
    public static void main(String[] args)
    {
        RunnerPinpadConnector.initialize();
    }
    
    
    public static PinpadController initialize()
    {
        String path = "C:/synthesis/vtolDirect/";
        String loggerFileConfig = "log4j.xml";
        
        // The directory is hard-coded, so log4j.xml must be in that exact folder.
        DOMConfigurator.configure(path + loggerFileConfig);
        
        PinpadController pinpadConnector = new PinpadController();
        
        pinpadConnector.initialize(new PosConfiguration());
        
        return pinpadConnector;
        
    }
}
