// Stand-in for the native engine (libselene): CameraRenderer's settings (LUT, optical flow, colour
// adjustments); it draws nothing.
package com.obtenor.selene.engine;

import com.obtenor.selene.core.ColorAdjustments;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.CameraRenderer", isInAndroidSdk = false)
public class ShadowCameraRenderer extends ShadowRefCounted {
    private boolean lutEnabled;
    private boolean opticalFlowEnabled;
    private ColorAdjustments colorAdjustments = new ColorAdjustments();

    @Implementation
    protected boolean getLutEnabled() {
        return lutEnabled;
    }

    @Implementation
    protected void setLutEnabled(boolean enabled) {
        lutEnabled = enabled;
    }

    @Implementation
    protected boolean getOpticalFlowEnabled() {
        return opticalFlowEnabled;
    }

    @Implementation
    protected void setOpticalFlowEnabled(boolean enabled) {
        opticalFlowEnabled = enabled;
    }

    @Implementation
    protected void setColorAdjustments(ColorAdjustments colorAdjustments) {
        this.colorAdjustments = new ColorAdjustments(colorAdjustments.getBrightness(), colorAdjustments.getContrast(),
                colorAdjustments.getSaturation(), colorAdjustments.getHighlights(), colorAdjustments.getShadows(),
                colorAdjustments.getTemperature(), colorAdjustments.getSharpening());
    }

    @Implementation
    protected ColorAdjustments getColorAdjustments() {
        return colorAdjustments;
    }
}
