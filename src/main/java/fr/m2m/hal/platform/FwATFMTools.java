/*
 * Gives out one PlatformTools for the supplied device, built on the first request and returned
 * again on every later request.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.fw.tools.atfm.IFwATFMTools;
import fr.multi2000.deviceextend.PantherDevice;

public class FwATFMTools implements IFwATFMTools
{
	private final PantherDevice pantherDevice;
	private PlatformTools tools;
	
	public FwATFMTools(PantherDevice device)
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
