/*
 * Serializable marker shared by the banner and interstitial flow enums.
 */
package zalnelia.adsbase.base;

import java.io.Serializable;

public interface IAdsFlowType extends Serializable {
}
