/*
 * Stand-in for the Panther driver libraries that are not here (JDll_x64, EpromDll_x64,
 * DriverUsbCypress_x64, panther_x64, DriverF1Usb_x64, sf1_filter_calc_x64 and GatesDll_x64.dll):
 * an empty shared object, so that the project's System.loadLibrary and System.load calls succeed.
 * Their Java wrappers in stubs/java do the stand-in's work.
 */
