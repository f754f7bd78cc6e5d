/*
 * Abstract JobService base holding a context and a NetworkApi that subclasses fill in. It also
 * defines the preference keys under which the stored service login is kept.
 */
package raldavik.de.cotrislauncher.util.jobservice;

import android.app.job.JobService;
import android.content.Context;

import raldavik.de.cotrislauncher.util.network.NetworkApi;

public abstract class GlobalJobService extends JobService {
    /**
     * Keys into the "other" shared preferences, which LicenseJobService.setLoginData reads.
     */
    public static final String SERVICE_ACCOUNT = "service_account";
    public static final String SERVICE_USER = "service_user";
    public static final String SERVICE_PASSWORD = "service_password";


    protected Context mContext;
    protected NetworkApi networkApi;

}
