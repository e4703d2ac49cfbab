package fr.m2m.hal.platform;

import fr.m2m.hal.fw.tools.standard.IFwStandardTools;
import fr.multi2000.deviceextend.PantherDevice;

/**
 * Gives out one PlatformTools for the supplied device, created lazily on the first request and
 * then reused for all later requests.
 */
public class FwStandardTools implements IFwStandardTools
{
	private final PantherDevice pantherDevice;
	private PlatformTools tools;
	
	public FwStandardTools(PantherDevice device)
	{
		this.pantherDevice = device;
	}
	
	@Override
	public IPlatformTools getPlatformTools()
	{
		if (tools == null)
		{
			tools = new PlatformTools(pantherDevice);
		}
		
		return tools;
	}
}
