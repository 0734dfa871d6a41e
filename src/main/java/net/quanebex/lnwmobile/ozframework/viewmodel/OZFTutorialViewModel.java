/*
 * Gives the tutorial screen the application version and the last version recorded as seen, which
 * is stored in the client configure model, so a caller can compare them and update the stored
 * value. It holds no state of its own, which is why destroyInstance and refreshData do nothing.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;

public class OZFTutorialViewModel extends OZFViewModel {

    private final static String TAG = OZFTutorialViewModel.class.getSimpleName();

    private final static OZFSystemModel mSystemModel;
    private final static OZFClientConfigureModel mClientConfigureModel;

    static {
        mSystemModel = OZFModelManager.sharedInstance().getSystemModel();
        mClientConfigureModel = OZFModelManager.sharedInstance().getClientConfigureModel();
    }

    static public OZFTutorialViewModel createInstance() {
        return new OZFTutorialViewModel();
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public void refreshData() {

    }

    public String getCurrentVersion() {
        return mSystemModel.getApplicationVersion();
    }

    public String getTutorialLastSeenVersion() {
        return mClientConfigureModel.getLastVersion();
    }

    /**
     * Persists through the shared configure model, so later instances read the same value.
     */
    public void setTutorialLastSeenVersion(String version) {
        mClientConfigureModel.setLastVersion(version);
    }
}
