package fr.m2m.hal;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformUiHelper;

import java.io.File;
import java.util.Optional;

/**
 * Entry point that the host application loads: it creates a live platform, or a platform that only
 * reviews recorded acquisitions.
 */
public interface IPlatformBuilder {
    /**
     * uiHelperOpt may be empty; temporary files go under tmpRootRealSystem on hardware and
     * tmpRootPCEmu in emulation.
     */
    IPlatform createPlatform(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu, EnumPlatform enumPlatform, EnumMuxUS muxUS, Optional<IPlatformUiHelper> uiHelperOpt);

    /**
     * The result only reads recordings and drives no hardware.
     */
    IPlatformFrameServices createPlatformForReviewOnly(EnumPlatform enumPlatform);
}
