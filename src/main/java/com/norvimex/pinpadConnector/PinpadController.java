/*
 * Front controller that reads its pinpad settings, loads the device controller named in them and
 * forwards every call to it. initialize must run first, because it creates the delegate that all
 * other methods use. execute turns an event name and a map holding the DTO into one of the typed
 * calls, and logs and shows a message when that call fails. Cancel calls get an extra code, worked
 * out from an ISO code exclusion list and a default code that are both read at start-up.
 */
package com.norvimex.pinpadConnector;

import com.norvimex.pinpadConnector.adapter.IPOSPinpadController;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.util.InstanceUtil;
import com.norvimex.vtol.direct.util.PropertiesConfigurator;
import com.norvimex.vtol.direct.util.Utils4690;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PinpadController implements IPinpadController
{
	Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Null until initialize runs, so any call made before that throws NullPointerException.
	 */
	private IPOSPinpadController    pinpad;
	private Map                     config;
	/**
	 * Null when pinpad.isoCode.excluded is not set, and getCode then returns null for every ISO
	 * code.
	 */
	private List                    IsoCodeExcludedList;
    /**
     * Either null or a string of at most two characters that parses as an integer.
     */
    private String                  IsoCodeDefault;




	/**
	 * Picks the properties file by platform, merges it with the map passed in and reads the two
	 * ISO code settings. It then creates the class named by pinpad.className and returns whatever
	 * that class's own initialize returns. A missing or wrong class name fails here.
	 */
	public Object initialize(Object configurator)
	{
		logger.debug("Inicializando PinpadConnector...");

		String fileName = System.getProperty("pinpad.prop.file.name");
		
		// Both branches assign fileName, so the name taken from the system property is replaced on
		// every path.
		if (Utils4690.runsInOS4690())
		{
			fileName = "pinpad4690.properties";
		}
		else
		{
			fileName = "pinpad.properties";
		}
				
		PropertiesConfigurator pinpadConfigurator = new PropertiesConfigurator(fileName);
		config = pinpadConfigurator.getMergeConfig((Map)configurator);
		
		String IsoCodeExcluded = (String)this.config.get("pinpad.isoCode.excluded");
        if(IsoCodeExcluded != null)
        {
            // Only the whole value is trimmed, not each entry. So "05, 07" yields " 07", which
            // never matches "07".
            IsoCodeExcludedList = Arrays.asList(IsoCodeExcluded.trim().split(","));
        }
		
        this.IsoCodeDefault = (String)this.config.get("pinpad.isoCode.default");
        if(IsoCodeDefault != null)
        {
            // The length test lets "" through, but new Integer("") throws, so an empty value still
            // ends up null. Examples: "7" and "00" are kept, "123" is rejected by the length test,
            // and "A1" is rejected by the parse.
            if(IsoCodeDefault.length() >= 0 && IsoCodeDefault.length() <= 2 )
            {
                try
                {
                    // Parsed only to check the format. The value is kept as the original string.
                    new Integer(IsoCodeDefault);
                }
                catch(Exception e)
                {
                    logger.warn("IsoCodeDefault invalido2: " + IsoCodeDefault);
                    IsoCodeDefault = null;
                }
            }
            else
            {
                logger.warn("IsoCodeDefault invalido: " + IsoCodeDefault);
                IsoCodeDefault = null;
            }
        }
		
		String className    = (String)this.config.get("pinpad.className");
		
		logger.debug("className: " + className);
		
		this.pinpad = (IPOSPinpadController)InstanceUtil.getInstance(className);
		
		 
		// The caller gets the delegate's result, for example Boolean.TRUE from the dummy.
		return this.pinpad.initialize(config);
		
	}

	/**
	 * Returns null on every path. A command that matches no branch does nothing. A param that is
	 * not a Map, or a DTO of the wrong type, throws ClassCastException, which the catch below
	 * handles.
	 */
	public Object execute(String command, Object param)
	{
		try
		{
			
			Map params = (Map) param;
			if (command.equals(PinpadConstant.START_INJECT_KEYS_EVENT)) {
				this.startInjectKeys((PinpadInjectDTO) params.get(PinpadConstant.DTO_DATA));
			} else if (command.equals(PinpadConstant.INJECT_KEYS_EVENT)) {
				this.injectKeys((PinpadInjectDTO) params.get(PinpadConstant.DTO_DATA));
		    } else if (command.equals(PinpadConstant.READ_CARD_C51_EVENT)) {
		    	this.readCardOnly((PinpadReadCardDTO) params
		    			.get(PinpadConstant.DTO_DATA));
			} else if (command.equals(PinpadConstant.READ_CARD_EVENT)) {
				this.readCard((PinpadReadCardDTO) params.get(PinpadConstant.DTO_DATA));
			} else if (command.equals(PinpadConstant.CONFIRM_EVENT)) {
				this.confirm((PinpadConfirmDTO) params.get(PinpadConstant.DTO_DATA));
			} else if (command.equals(PinpadConstant.UPDATE_BINS)) {
				this.updateBins((PinpadUpdateBinsDTO) params.get(PinpadConstant.DTO_DATA));
			} else if (command.equals(PinpadConstant.CANCEL_EVENT)) {
				// With a null isoCode, getCode gives the default code only when the exclusion list
				// holds "*".
				this.cancelPayment(null,null,null);
			}
			
		}
		catch(Exception e)
		{
		    // Any failure, including one thrown by the delegate, is logged and shown on the pinpad
		    // rather than passed up to the caller.
		    logger.error("Error execute " + e, e);
			pinpad.showError("Error comunicacion con pinpad"); 
		}
		
		return null;
		
	}

	public void updateBins(PinpadUpdateBinsDTO dto) {
		this.pinpad.updateBins(dto);
	}

	public void injectKeys(PinpadInjectDTO dto) {
		this.pinpad.injectKeys(dto);
	}

	public void startInjectKeys(PinpadInjectDTO dto) {
		this.pinpad.startInjectKeys(dto);
	}

	public void cancelInjectKeys(String isoCode,String token) {
		// Sends the derived code first and then the raw isoCode, in the same order as
		// cancelPayment.
		this.pinpad.cancelInjectKeys(this.getCode(isoCode),isoCode,token);
	}

	
	public void readCard(PinpadReadCardDTO dto) {
		this.pinpad.readCard(dto);
	}

	public void confirm(PinpadConfirmDTO dto){
	    
		// Changes the caller's DTO, so "00" stays set on it after the call.
		if (dto.getIsoCode()==null) {
		    dto.setIsoCode("00");
		}
		this.pinpad.confirm(dto);
	}


	public void readCardOnly(PinpadReadCardDTO dto) {
		this.pinpad.readCardOnly(dto);
	}
	
	@Override
	public void cancelPayment(String isoCode,String token,String emvFullGradeIcc){
		this.pinpad.cancelPayment(this.getCode(isoCode),isoCode,token,emvFullGradeIcc);
	}

	
	/**
	 * Returns the default code when the exclusion list holds "*", or holds isoCode itself;
	 * otherwise null. Example with list ["05","07"] and default "00": "05" gives "00", "03" gives
	 * null, and null gives null.
	 */
	private String getCode(String isoCode)
    {
        String code = null;
        
        // no exclusion list configured
        if(this.IsoCodeExcludedList == null)
        {
            return code;
        }
        
        // The "*" wildcard wins over exact matches and ignores isoCode, including null.
        if(this.IsoCodeExcludedList.contains("*"))
        {
            code = this.IsoCodeDefault;
        }
        else if(isoCode != null && this.IsoCodeExcludedList.contains(isoCode))
        {
            code = this.IsoCodeDefault;
        }
    
        return code;
        
    }

    public void sendMessageZ1(PinpadDTO dto) {
        pinpad.sendMessageZ1(dto);
    }
    
    public void sendMessageZ5(PinpadDTO dto) {
    }
    
    public void sendMessageZ9(PinpadDTO dto) {
        pinpad.sendMessageZ9(dto);
    }
    
    public void injectKeyRSA(PinpadDTO dto) {
        pinpad.injectKeyRSA(dto);
    }
    
    public void sign(PinpadSignDTO signDTO){
        this.pinpad.sign(signDTO);
    }

    public void setListener(IListener listener)
    {
        this.pinpad.setListener(listener);
    }
    
    public void startUpdateBins(){
        this.pinpad.startUpdateBins();
    }

    public void setBinesID(String binesID){
        this.pinpad.setBinesID(binesID);
    }

    public void generalMessage(Map msg){
        this.pinpad.generalMessage(msg);
    }
    
    @Override
    public void keysValidation(PinpadDTO dto)
    {
    	pinpad.keysValidation(dto);
    }
    
    @Override
    public void transportKey()
    {
    	pinpad.transportKey();
    }
    
    @Override
    public void masterKeyInjection(PinpadDTO dto)
    {
    	pinpad.masterKeyInjection(dto);
    }
    
    @Override
    public void sendMessageCC1(PinpadDTO dto)
    {
    	pinpad.sendMessageCC1(dto);
    }
}
